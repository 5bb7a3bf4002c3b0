package com.tordenix.rum.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.tordenix.rum.RumTestCase;
import com.tordenix.rum.android.sdk.appcontext.AppContextHelper;
import com.tordenix.rum.android.sdk.context.AppContext;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.device.Installation;
import com.tordenix.rum.android.sdk.model.DeviceDetails;
import com.tordenix.rum.android.sdk.model.DeviceProfile;
import com.tordenix.rum.android.sdk.util.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class DeviceContextTest extends RumTestCase {

    @Test
    public void deviceInfoReadsTheProfileAndDetails() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4);
        // A sticky broadcast stays available after it is sent, so later readers of the battery
        // state get level 3 of scale 4.
        app.sendStickyBroadcast(battery);

        DeviceInfo info = DeviceInfo.getInstance(app);
        DeviceProfile profile = info.getDeviceProfile();
        DeviceDetails details = info.getDeviceDetails();

        assertEquals(Installation.getInstallationId(app), profile.installationId);
        assertNotNull(profile.model);
        // The resolution is the text form WIDTHxHEIGHT in pixels.
        assertTrue(profile.resolution.matches("\\d+x\\d+"));
        assertEquals("Android", details.osName);
        // 3 of 4 is 75 percent.
        assertEquals(75f, details.batteryLevel, 0.001);
        assertTrue(details.totalMemory >= 0);
    }

    @Test
    public void theSdkStartsListenersThatFollowOrientationPowerSavingAndBrightness() {
        start();
        AppContext context = AppContextHelper.getInstance(app).getContextInfo();
        assertEquals("PORTRAIT", context.getOrientation());
        assertNotNull(context.getProcessorCount());
        assertNotNull(context.getLocales());

        // The landscape qualifier, power save mode and brightness change only after start, so the
        // values read afterwards must come from the listeners it started.
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        // Runs the queued broadcast and content observer work before the context is read again.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("LANDSCAPE", context.getOrientation());
        assertEquals(Boolean.TRUE, context.getPowerSavingMode());
        // The maximum raw brightness, 255, is reported as 1.0.
        assertEquals(1f, context.getBrightnessLevel(), 0.001);
    }

    @Test
    public void theInstallationIdIsReadBackFromItsFile() {
        String id = Installation.getInstallationId(app);
        // Clears the in-memory id, so the next call must read the id back from the file.
        Installation.reset();

        assertEquals(id, Installation.getInstallationId(app));
        assertTrue(new File(app.getFilesDir(), Installation.FILE_NAME).exists());
    }

    @Test
    public void aLockHeldPastTheTimeoutGivesTheInMemoryFallback() throws Exception {
        // Another thread asks for the id while this thread holds the installation file's lock.
        // With the 50 ms timeout, it gives up and gets a fallback id instead of waiting.
        File file = new File(app.getFilesDir(), Installation.FILE_NAME);
        String[] inner = new String[1];
        Installation.setTimeoutMillis(50);

        FileUtils.callWithFileLock(file.getAbsolutePath(), () -> {
            Thread other = new Thread(() -> inner[0] = Installation.getInstallationId(app));
            other.start();
            // Joining inside the locked call keeps the lock held until the other thread has
            // finished.
            other.join();
            return null;
        }, null, 1000);

        assertTrue(inner[0].startsWith("fallback-"));
        // No installation file is created when the fallback is used.
        assertTrue(!file.exists());
    }
}
