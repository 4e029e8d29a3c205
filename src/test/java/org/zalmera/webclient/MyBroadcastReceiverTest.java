/*
 * Sends broadcasts to the app and reads which service, if any, was asked to start. The broadcast
 * helper idles the main looper so the receivers run, then takes the next recorded service start.
 */
package org.zalmera.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The receiver starts the service on boot, unlock and every minute while notifications are on. */
public class MyBroadcastReceiverTest extends AppTestBase {

    String broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Returns null when no service start was recorded.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootUnlockAndTimeTickStartTheServiceWhenNotificationsAreOn() {
        settings().edit().putBoolean("enabledService", true).commit();
        // The service is created first because the TIME_TICK receiver exists only while the
        // service lives, as the check after destroy shows.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        assertEquals(BackgroundService.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BackgroundService.class.getName(), broadcast(Intent.ACTION_USER_PRESENT));
        assertEquals(BackgroundService.class.getName(), broadcast(Intent.ACTION_TIME_TICK));

        service.destroy();
        // Destroying the service must unregister its TIME_TICK receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
        settings().edit().putBoolean("enabledService", false).commit();
        // With notifications off, boot and unlock start nothing.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertNull(broadcast(Intent.ACTION_USER_PRESENT));
    }

    @Test
    public void unknownActionOnlyGivesItsDebugMessage() {
        settings().edit().putBoolean("enabledService", true).putBoolean("enableDebugging", true).commit();
        // onReceive is called directly; with debugging on it toasts the received action, then an
        // unknown-action message, and starts nothing.
        new MyBroadcastReceiver().onReceive(app, new Intent("org.zalmera.UNKNOWN"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("Zalmera: org.zalmera.UNKNOWN broadcast received",
                "Zalmera: unknown broadcast received - org.zalmera.UNKNOWN"), messages());
    }
}
