package com.tordenix.rum.android.sdk.thread;

import com.tordenix.rum.core.model.thread.ThreadBean;

// TODO(#6): thread dumps, the main thread first.
public class ThreadInspector {

    public static ThreadBean[] captureThreads(Thread current) {
        return new ThreadBean[0];
    }

    public static String formatThreads(ThreadBean[] beans) {
        return "";
    }

    public static String formatThread(ThreadBean bean) {
        return bean.name;
    }
}
