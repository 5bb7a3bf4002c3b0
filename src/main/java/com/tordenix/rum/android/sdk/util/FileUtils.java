/*
 * Serializes work on a file across threads and processes. It first takes an in-process
 * ReentrantLock kept per path, then an OS lock on a sibling ".lock" file. It runs the callable and
 * releases both locks in reverse order. Both waits share one deadline.
 */
package com.tordenix.rum.android.sdk.util;

import com.tordenix.rum.android.sdk.log.Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class FileUtils {
    public static final String TAG = "FileUtils";
    public static final long RETRY_MILLIS = 10;
    /**
     * One lock per path string, made on first use and shared by every later caller of that path.
     */
    public static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    /**
     * Runs the callable while holding a lock on "path.lock", against other threads and other
     * processes. Returns defaultValue when the lock is not had within timeoutMillis or the callable
     * throws.
     */
    public static <T> T callWithFileLock(String path, Callable<T> callable, T defaultValue, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // The thread lock comes first because a FileLock belongs to the whole process: a second
        // tryLock on the file from this process throws OverlappingFileLockException instead of
        // waiting.
        ReentrantLock threadLock = LOCKS.computeIfAbsent(path, key -> new ReentrantLock());
        try {
            if (!threadLock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) {
                Logger.e(TAG, "timed out waiting for %s", path);
                return defaultValue;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return defaultValue;
        }
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(path + ".lock"), "rw");
             FileChannel channel = lockFile.getChannel()) {
            FileLock fileLock = channel.tryLock();
            // tryLock returns null while another process holds the lock, so it is retried every
            // RETRY_MILLIS. With timeoutMillis 100 and 60 ms already spent on the thread lock,
            // about 40 ms remain here.
            while (fileLock == null) {
                if (System.currentTimeMillis() >= deadline) {
                    Logger.e(TAG, "timed out locking %s", path);
                    return defaultValue;
                }
                Thread.sleep(RETRY_MILLIS);
                fileLock = channel.tryLock();
            }
            try {
                return callable.call();
            } finally {
                fileLock.release();
            }
        } catch (Exception e) {
            Logger.e(TAG, "call under lock of %s failed: %s", path, e);
            return defaultValue;
        } finally {
            // Runs on every path after the thread lock is taken, including the timeout returns,
            // and only after the file lock and channel are closed.
            threadLock.unlock();
        }
    }
}
