package org.zalmera.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsHomeWithStartPageAndSavedSettings() {
        settings().edit().putBoolean("enabledService", true).putBoolean("enableNotificationSound", false)
                .putBoolean("enableDebugging", true).putInt("refreshInterval", 10).putInt("remindInterval", 3).commit();

        MainActivity activity = launch().get();

        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.settingsScroll.getVisibility());
        assertEquals(START_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.refreshImage.getVisibility());
        assertEquals("Zalmera", activity.getSupportActionBar().getTitle().toString());
        assertTrue(((Switch) activity.findViewById(R.id.switchEnableNotifications)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switchNotificationSound)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switchEnableDebugging)).isChecked());
        assertEquals(9, ((SeekBar) activity.findViewById(R.id.seekBarRefreshInterval)).getProgress());
        assertEquals("10м.", ((TextView) activity.findViewById(R.id.textRefreshIntervalProgress)).getText().toString());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBarRemindInterval)).getProgress());
        assertEquals("3ч.", ((TextView) activity.findViewById(R.id.textRemindIntervalProgress)).getText().toString());
        // first run: the battery exemption is asked for, and the service is started
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
    }
}
