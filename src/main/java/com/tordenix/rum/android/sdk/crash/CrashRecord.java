/*
 * Holds a crashed thread and its throwable and, at construction, turns them into a report: a
 * one-element array holding a map with the thread id, thread name and full printed stack trace
 * under call_stack keys. setThread and setThrowable change only the fields; the report stays as
 * built in the constructor.
 */
package com.tordenix.rum.android.sdk.crash;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class CrashRecord {

  public String label;

  public Thread thread;
  public Throwable throwable;
  public Object[] report;

  public CrashRecord(Thread thread, Throwable throwable) {
    this.thread = thread;
    this.throwable = throwable;
    this.report = buildReport(thread, throwable);
  }

  public void setThread(Thread thread) {
    this.thread = thread;
  }

  public Object[] getReport() {
    return report;
  }

  public Thread getThread() {
    return thread;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  public final String formatStackTrace(Thread thread, Throwable throwable) {
    StringWriter sw = new StringWriter();
    PrintWriter printWriter = new PrintWriter(sw);
    // printStackTrace writes the whole chain, including causes, into the in-memory writer.
    throwable.printStackTrace(printWriter);
    return sw.toString();
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public final Object[] buildReport(Thread thread, Throwable throwable) {
    try {
      Object[] threads = new Object[1];
      HashMap<String, Object> threadHashMap = new HashMap<>();
      threads[0] = threadHashMap;
      threadHashMap.put("call_stack.thread.id", thread.getId());
      threadHashMap.put("call_stack.thread.name", thread.getName());
      threadHashMap.put("call_stack.info", formatStackTrace(thread, throwable));
      return threads;
    } catch (Throwable t) {
      // A null thread or throwable, or any other failure, is logged and yields an empty array
      // instead of propagating out of the constructor.
      Log.e("Crash", t.getMessage(), t);
      return new Object[0];
    }
  }
}
