/*
 * A snapshot of a thread taken once in the constructor; state holds the Thread.State name, such as
 * "RUNNABLE".
 */
package com.tordenix.rum.core.model.thread;

/**
 * One thread as seen when it was captured: its name, id, state and stack.
 */
public class ThreadBean {
    public final String name;
    public final long id;
    public final String state;
    public final StackTraceElement[] stack;

    public ThreadBean(Thread thread) {
        this.name = thread.getName();
        this.id = thread.getId();
        this.state = thread.getState().name();
        this.stack = thread.getStackTrace();
    }
}
