/*
 * Tests MainActivity's sections, settings, navigation and intents through Robolectric. Each test
 * starts from launch() after resetApp has reset the static state. It then inspects the WebView's
 * shadow, the recorded starts and the saved preferences. Page changes are replayed with loadPage
 * or finishLoad because the shadow WebView runs no page callbacks itself.
 */
package org.zalmera.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsHomeWithStartPageAndSavedSettings() {
        // With no firstAppRunning value saved, launch treats this as the first run.
        settings().edit().putBoolean("enabledService", true).putBoolean("enableNotificationSound", false)
                .putBoolean("enableDebugging", true).putInt("refreshInterval", 10).putInt("remindInterval", 3).commit();

        MainActivity activity = launch().get();

        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.settingsScroll.getVisibility());
        // Launch loads MainActivity.currentUrl, which resetApp set to START_URL.
        assertEquals(START_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // The loading image stays up because no page load has finished.
        assertEquals(View.VISIBLE, activity.refreshImage.getVisibility());
        assertEquals("Zalmera", activity.getSupportActionBar().getTitle().toString());
        assertTrue(((Switch) activity.findViewById(R.id.switchEnableNotifications)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switchNotificationSound)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switchEnableDebugging)).isChecked());
        // Each bar shows one less than its saved value: refreshInterval 10 gives progress 9 and
        // "10м.", and remindInterval 3 gives progress 2 and "3ч.".
        assertEquals(9, ((SeekBar) activity.findViewById(R.id.seekBarRefreshInterval)).getProgress());
        assertEquals("10м.", ((TextView) activity.findViewById(R.id.textRefreshIntervalProgress)).getText().toString());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBarRemindInterval)).getProgress());
        assertEquals("3ч.", ((TextView) activity.findViewById(R.id.textRemindIntervalProgress)).getText().toString());
        // first run: the battery exemption is asked for, and the service is started
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void settingsSwitchesSaveAtOnceAndSeekBarsSaveWhenLetGo() {
        // Saving firstAppRunning as false keeps launch from asking for the battery exemption, so
        // the request checked below comes from the switch clicks.
        settings().edit().putBoolean("firstAppRunning", false).putBoolean("enabledService", false)
                .putBoolean("enableNotificationSound", false).putBoolean("enableDebugging", false).commit();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.action_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.settingsScroll.getVisibility());
        // No service is started while enabledService is false.
        assertEquals(null, shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.switchEnableNotifications).performClick();
        activity.findViewById(R.id.switchNotificationSound).performClick();
        activity.findViewById(R.id.switchEnableDebugging).performClick();
        // Each click flips a switch that saves its key at once.
        assertTrue(settings().getBoolean("enabledService", false));
        assertTrue(settings().getBoolean("enableNotificationSound", false));
        assertTrue(settings().getBoolean("enableDebugging", false));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        SeekBar refresh = activity.findViewById(R.id.seekBarRefreshInterval);
        SeekBar remind = activity.findViewById(R.id.seekBarRemindInterval);
        // Dragging to the middle gives progress above 4, so more than 5 minutes, and the value is
        // saved when the drag ends.
        drag(refresh, refresh.getWidth() / 2);
        int minutes = refresh.getProgress() + 1;
        assertTrue(minutes > 5);
        assertEquals(minutes + "м.", ((TextView) activity.findViewById(R.id.textRefreshIntervalProgress)).getText().toString());
        assertEquals(minutes, settings().getInt("refreshInterval", 0));
        // Dragging to the last pixel sets the maximum of 24 hours, while refreshInterval must keep
        // what the first drag saved.
        drag(remind, remind.getWidth() - 1);
        assertEquals("24ч.", ((TextView) activity.findViewById(R.id.textRemindIntervalProgress)).getText().toString());
        assertEquals(24, settings().getInt("remindInterval", 0));
        assertEquals(minutes, settings().getInt("refreshInterval", 0));

        activity.findViewById(R.id.buttonOpenBatterySettings).performClick();
        // The battery settings button's start is read from the application's shadow, not the
        // activity's.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Down, move and up at the same x, 10 ms apart, form one complete drag, with up last because
     * that is the step the bars save on.
     */
    static void drag(SeekBar bar, float x) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void homeMenuShowsForwardOnlyWhenPossibleAndActsOnWebView() {
        MainActivity activity = launch().get();
        loadPage(activity, START_URL);
        loadPage(activity, FORUM);
        Menu menu = new RoboMenu(activity);
        // A fresh RoboMenu is built each time because onCreateOptionsMenu decides the forward
        // item's visibility when the menu is made.
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_forward).isVisible());

        // On the home section, back steps back in the WebView history, after which forward becomes
        // possible.
        activity.onBackPressed();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_forward).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_forward);
        assertEquals(1, shadowOf(activity.webView).getGoForwardInvocations());
        assertEquals(FORUM, activity.webView.getUrl());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // Refreshing shows the loading image again until a load finishes.
        assertEquals(View.VISIBLE, activity.refreshImage.getVisibility());
    }

    @Test
    public void backGoesBackOnHomeElseSecondPressExits() {
        MainActivity activity = launch().get();
        loadPage(activity, START_URL);
        loadPage(activity, FORUM);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        // A history step sets navigatingHistory, which resetApp clears before each test.
        assertTrue(MainActivity.navigatingHistory);

        // Outside the home section back never touches the WebView: the first press only warns, and
        // the second kills the process.
        activity.findViewById(R.id.action_settings).performClick();
        activity.onBackPressed();
        assertEquals("Нажмите «Назад» ещё раз, чтобы выйти", messages().get(0));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        activity.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void viewIntentOpensWebUrlOnceOtherwiseReloadsCurrentPage() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.action_settings).performClick();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://zalmera.org/index.php?v=Messages&id=7"));
        // newIntent delivers the view intent to the running activity, which loads its URL, leaves
        // settings for section 1 and shows the WebView.
        controller.newIntent(view);
        assertEquals("https://zalmera.org/index.php?v=Messages&id=7", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(1, MainActivity.currentSection);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        activity.webViewClient.shouldOverrideUrlLoading(activity.webView, FORUM);
        // The same intent given a second time does not open its URL again, and a mailto link is
        // not loaded either, so the last loaded URL stays FORUM.
        controller.newIntent(view);
        assertEquals(FORUM, shadowOf(activity.webView).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:admin@zalmera.org")));
        assertEquals(FORUM, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void recreationRestoresUrlAndScroll() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        loadPage(activity, FORUM);
        activity.webView.scrollTo(0, 300);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The statics are set back so that the restored URL and scroll can only come from the
        // saved Bundle.
        MainActivity.currentUrl = START_URL;
        MainActivity.scrollY = 0;

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup(state) hands the saved Bundle to both onCreate and onRestoreInstanceState.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class, intent).setup(state).get();
        assertEquals(FORUM, shadowOf(recreated.webView).getLastLoadedUrl());
        assertEquals(300, recreated.webView.getScrollY());
    }
}
