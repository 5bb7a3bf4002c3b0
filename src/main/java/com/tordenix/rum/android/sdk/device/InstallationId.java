/*
 * Gives each app install a random UUID that persists across launches, kept in a file named
 * INSTALLATION in the app's files directory. getOrCreateInstallationId caches the value in a
 * static field. On the first call it writes a new UUID if the file is absent, or reads the
 * existing file otherwise. The method is synchronized, so concurrent first calls cannot both
 * create an id. A failure is rethrown as RuntimeException and leaves the cache null, so the next
 * call tries again.
 */
package com.tordenix.rum.android.sdk.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.UUID;

public final class InstallationId {

    public static final String FILE_NAME = "INSTALLATION";

    /**
     * Used for both writing and reading, so the stored bytes decode back to the same string.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");

    @Nullable
    public static String installationId;

    public static synchronized String getOrCreateInstallationId(@NonNull final Context context)
            throws RuntimeException {
        if (installationId == null) {
            final File installationFile = new File(context.getFilesDir(), FILE_NAME);
            try {
                if (!installationFile.exists()) {
                    installationId = writeNewInstallationId(installationFile);
                } else {
                    installationId = readInstallationFile(installationFile);
                }
            } catch (final Throwable exc) {
                // Every failure, checked or not, reaches the caller as a RuntimeException.
                // installationId is not assigned, so a later call retries the file.
                throw new RuntimeException(exc);
            }
        }
        return installationId;
    }

    @NonNull
    @VisibleForTesting
    public static String writeNewInstallationId(@NonNull final File file) throws IOException {
        // FileOutputStream creates or truncates the file, and try-with-resources closes it even
        // when the write throws.
        try (final OutputStream stream = new FileOutputStream(file)) {
            // UUID.toString gives 36 characters: 32 hex digits in groups of 8-4-4-4-12, joined by
            // hyphens.
            final String id = UUID.randomUUID().toString();
            stream.write(id.getBytes(UTF8));
            stream.flush();
            return id;
        }
    }

    @NonNull
    @VisibleForTesting
    public static String readInstallationFile(@NonNull final File file) throws IOException {

        try (final RandomAccessFile f = new RandomAccessFile(file, "r")) {
            // Reads the whole file into one array sized by its length. The content is returned
            // as-is, with no trimming.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, UTF8);
        }
    }
}
