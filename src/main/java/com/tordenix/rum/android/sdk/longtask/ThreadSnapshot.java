package com.tordenix.rum.android.sdk.longtask;

import android.annotation.SuppressLint;

import com.tordenix.rum.android.sdk.thread.ThreadBeanConverter;
import com.tordenix.rum.core.model.thread.ThreadBean;

/**
 * Thread snapshot containing thread beans and the timestamp at capture time.
 */
@SuppressLint("SoonBlockedPrivateApi")
public class ThreadSnapshot {
  public String label;

  /**
   * One bean per captured thread, in the order they were given.
   */
  public final ThreadBean[] threads;
  /**
   * Boxed, but never null, because both constructors take a primitive timestamp.
   */
  public final Long timestamp;

  public ThreadSnapshot(Thread[] threads, long timestamp) {
    this.threads = toThreadBeans(threads);
    this.timestamp = timestamp;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Returns the thread beans captured in this snapshot.
   *
   * @return Array of ThreadBean objects
   */
  public ThreadBean[] getThreads() {
    return threads;
  }

  /**
   * Returns the timestamp when this snapshot was captured.
   *
   * @return Timestamp of the capture
   */
  public long getTimestamp() {
    return timestamp;
  }

  // Helper method to convert Thread[] to ThreadBean[]
  public final ThreadBean[] toThreadBeans(Thread[] threads) {
    ThreadBean[] threadBeans = new ThreadBean[threads.length];
    for (int i = 0; i < threads.length; i++) {
      threadBeans[i] = new ThreadBean(threads[i]);
    }
    return threadBeans;
  }

  /**
   * Snapshot of a single thread, converted by ThreadBeanConverter.
   */
  public ThreadSnapshot(Thread thread, long timestamp) {
    this.threads = ThreadBeanConverter.convert(thread);
    this.timestamp = timestamp;
  }
}
