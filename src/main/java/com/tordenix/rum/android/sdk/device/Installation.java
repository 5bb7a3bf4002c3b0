/*
 * Resolves a per-install identifier and caches it in a static field after the first successful
 * lookup. getInstallationId reads or creates an INSTALLATION file in the app's files directory
 * through a replaceable reader, calling it through FileUtils.callWithFileLock with timeoutMillis.
 * When there is no files directory, or the lookup gives a null or empty result, a "fallback-"
 * prefixed random UUID is used instead and kept in memory. Tests can replace the static fields,
 * and reset restores their defaults.
 */
package com.tordenix.rum.android.sdk.device;

import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.UUID;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

public final class Installation {
  public static final String TAG = "Installation";

  /**
   * Once this is non-empty, later calls return it without touching the file, even if the file
   * changes afterwards.
   */
  @VisibleForTesting @Nullable public static String installationId;

  /**
   * Created at most once by generateFallbackId and reused until reset clears it.
   */
  @VisibleForTesting @Nullable public static volatile String fallbackId;

  @VisibleForTesting public static final String FILE_NAME = "INSTALLATION";
  @VisibleForTesting public static long timeoutMillis = 1000L;
  public static final Charset UTF8 = Charset.forName("UTF-8");
  /**
   * Creates the file with a new UUID when it is absent, and otherwise returns its whole contents.
   * An existing empty file gives "", which getInstallationId treats as a failure.
   */
  public static final InstallationIdReader DEFAULT_READER =
      new InstallationIdReader() {
        @Override
        public @Nullable String readId(@NonNull final File installationFile) throws Exception {
          if (!installationFile.exists()) {
            return writeNewIdToFile(installationFile);
          } else {
            return readIdFromFile(installationFile);
          }
        }
      };
  @VisibleForTesting public static InstallationIdReader reader = DEFAULT_READER;

  public static synchronized String getInstallationId(@NonNull final Context context)
      throws RuntimeException {
    if (!TextUtils.isEmpty(installationId)) {
      return installationId;
    }
    final File filesDir = context.getFilesDir();
    // Without a files directory the id is kept in memory only
    if (filesDir == null) {
      installationId = generateFallbackId();
      return installationId;
    }
    final File installationFile = new File(filesDir, FILE_NAME);
    final String resolvedInstallationId =
        FileUtils.callWithFileLock(
            installationFile.getAbsolutePath(),
            () -> reader.readId(installationFile),
            null,
            timeoutMillis);
    // A null or empty result from the locked call, including an empty file, falls back to the
    // in-memory id.
    if (TextUtils.isEmpty(resolvedInstallationId)) {
      Logger.e(TAG, "Unable to resolve persisted installation id, using in-memory fallback");
      installationId = generateFallbackId();
      return installationId;
    }

    installationId = resolvedInstallationId;
    return installationId;
  }

  @VisibleForTesting
  @NonNull
  public static String readIdFromFile(@NonNull final File installationFile) throws IOException {
    try (RandomAccessFile installationIdInFile = new RandomAccessFile(installationFile, "r")) {
      // The whole file, sized by its length cast to int, becomes the id, with nothing trimmed.
      final byte[] bytes = new byte[(int) installationIdInFile.length()];
      installationIdInFile.readFully(bytes);

      return new String(bytes, UTF8);
    }
  }

  @VisibleForTesting
  @NonNull
  public static String writeNewIdToFile(@NonNull final File installationFile) throws IOException {
    // FileOutputStream creates the file or truncates an existing one, then writes the 36-character
    // UUID text.
    try (FileOutputStream installationFileOS = new FileOutputStream(installationFile)) {
      final String newInstallationId = UUID.randomUUID().toString();
      installationFileOS.write(newInstallationId.getBytes(UTF8));
      installationFileOS.flush();
      return newInstallationId;
    }
  }

  @VisibleForTesting
  public static void reset() {
    installationId = null;
    fallbackId = null;
    timeoutMillis = 1000L;
    reader = DEFAULT_READER;
  }

  @NonNull
  public static synchronized String generateFallbackId() {
    if (!TextUtils.isEmpty(fallbackId)) {
      return fallbackId;
    }
    fallbackId = new StringBuilder("fallback-").append(UUID.randomUUID()).toString();
    return fallbackId;
  }

  @VisibleForTesting
  public static void setTimeoutMillis(final long timeoutMillis) {
    Installation.timeoutMillis = timeoutMillis;
  }

  @VisibleForTesting
  public static void setReader(@NonNull final InstallationIdReader reader) {
    Installation.reader = reader;
  }

  @VisibleForTesting
  public interface InstallationIdReader {
    @Nullable
    String readId(@NonNull File installationFile) throws Exception;
  }
}
