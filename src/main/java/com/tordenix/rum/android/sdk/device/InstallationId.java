package com.tordenix.rum.android.sdk.device;

import android.content.Context;

import bk.d_2;
import bk.e_2;
import bk.g_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.UUID;

public final class InstallationId {

    public static final String FILE_NAME = "INSTALLATION";

    public static final Charset UTF8 = Charset.forName("UTF-8");

    @e_2
    public static String installationId;

    /**
     * Synchronized so concurrent first calls cannot both create the file. The id is cached after
     * the first success, and a failure leaves the cache null so the next call retries. Any error
     * is rethrown wrapped in a RuntimeException.
     */
    public static synchronized String getOrCreateInstallationId(@d_2 final Context context)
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
                throw new RuntimeException(exc);
            }
        }
        return installationId;
    }

    @d_2
    @g_2
    public static String writeNewInstallationId(@d_2 final File file) throws IOException {
        try (final OutputStream stream = new FileOutputStream(file)) {
            final String id = UUID.randomUUID().toString();
            stream.write(id.getBytes(UTF8));
            stream.flush();
            return id;
        }
    }

    @d_2
    @g_2
    public static String readInstallationFile(@d_2 final File file) throws IOException {

        try (final RandomAccessFile f = new RandomAccessFile(file, "r")) {
            // The whole file content becomes the id, without trimming.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, UTF8);
        }
    }
}
