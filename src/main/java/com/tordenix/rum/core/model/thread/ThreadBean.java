package com.tordenix.rum.core.model.thread;

// TODO(#6): one thread's name, state and stack.
public class ThreadBean {
    public final String name;

    public ThreadBean(Thread thread) {
        this.name = thread.getName();
    }
}
