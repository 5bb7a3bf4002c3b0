/*
 * Takes ThreadBean snapshots of live threads and renders them as a text dump, one block per thread
 * in capture order.
 */
package com.tordenix.rum.android.sdk.thread;

import android.os.Looper;

import com.tordenix.rum.core.model.thread.ThreadBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread dumps for the ANR report: the main thread first, then every other live thread but the
 * one that captures (its stack would only show the capture).
 */
public class ThreadInspector {

    /**
     * If the capturing thread is main, main is still listed, once; the loop skips both main and
     * current, so neither appears twice.
     */
    public static ThreadBean[] captureThreads(Thread current) {
        Thread main = Looper.getMainLooper().getThread();
        List<ThreadBean> beans = new ArrayList<>();
        beans.add(new ThreadBean(main));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != main && thread != current) {
                beans.add(new ThreadBean(thread));
            }
        }
        return beans.toArray(new ThreadBean[0]);
    }

    public static String formatThreads(ThreadBean[] beans) {
        StringBuilder dump = new StringBuilder();
        for (ThreadBean bean : beans) {
            // formatThread already ends in a newline, so this extra one leaves a blank line
            // between thread blocks.
            dump.append(formatThread(bean)).append('\n');
        }
        return dump.toString();
    }

    /**
     * "name" tid=id STATE, then one "\tat frame" line per stack frame.
     */
    public static String formatThread(ThreadBean bean) {
        StringBuilder text = new StringBuilder();
        text.append('"').append(bean.name).append("\" tid=").append(bean.id)
                .append(' ').append(bean.state).append('\n');
        for (StackTraceElement frame : bean.stack) {
            // Each frame is printed through StackTraceElement's own toString.
            text.append("\tat ").append(frame).append('\n');
        }
        return text.toString();
    }
}
