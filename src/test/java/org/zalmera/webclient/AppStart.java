/*
 * Drives one whole run of the app and prints what it shows instead of asserting. It chains the
 * base class helpers: startPortal serves notifications locally, launch opens MainActivity,
 * finishLoad plays a page load, and the recorded service intent is built into a real
 * BackgroundService. Order matters: the portal must run and the setting be saved before launch,
 * and the cookie must be set before finishLoad so that the service can send it later.
 */
package org.zalmera.webclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: does the host's part under Robolectric. Starts the portal's stand-in,
 * points the app at it, launches MainActivity through its launcher intent, prints what the screen
 * shows, saves a picture of it to target/screen.png, then starts the BackgroundService that the
 * app asked for and prints the notifications posted.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        HttpServer portal = startPortal();
        // With notifications on, launch asks for BackgroundService, and that request is picked up
        // after the page load.
        settings().edit().putBoolean("enabledService", true).commit();

        MainActivity activity = launch().get();
        System.out.println("Section: " + MainActivity.currentSection + " (" + activity.getSupportActionBar().getTitle() + ")");
        System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Loading image shown: " + (activity.refreshImage.getVisibility() == View.VISIBLE));
        for (int id : new int[] {R.id.switchEnableNotifications, R.id.switchNotificationSound, R.id.switchEnableDebugging}) {
            Switch setting = activity.findViewById(id);
            System.out.println("Setting \"" + setting.getText() + "\": " + setting.isChecked());
        }
        System.out.println("Refresh interval: " + ((TextView) activity.findViewById(R.id.textRefreshIntervalProgress)).getText()
                + " (bar " + ((SeekBar) activity.findViewById(R.id.seekBarRefreshInterval)).getProgress() + ")");
        System.out.println("Remind interval: " + ((TextView) activity.findViewById(R.id.textRemindIntervalProgress)).getText()
                + " (bar " + ((SeekBar) activity.findViewById(R.id.seekBarRemindInterval)).getProgress() + ")");
        // Drains every recorded activity start; as a first run, this includes the battery
        // exemption request.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Activity asked for: " + started.getAction());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets draw
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, so target must already exist there, as it
        // does in a Maven run.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png (" + picture.getWidth() + "x" + picture.getHeight() + ")");

        // the host's part: the WebView finishes the start page, whose session cookie the portal set
        CookieManager.getInstance().setCookie(MainActivity.currentUrl, "PHPSESSID=zalmera-start");
        finishLoad(activity);
        System.out.println("Page finished: title " + activity.getSupportActionBar().getTitle() + ", recent pages "
                + MainActivity.recentItems.size() + ", loading image shown: " + (activity.refreshImage.getVisibility() == View.VISIBLE));

        // the host's part: Robolectric only records startService
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Service asked for: " + service.getComponent().getShortClassName());
        // The service is built from the intent MainActivity recorded; startCommand(0, 1) passes
        // flags 0 and start id 1, and the fetch then runs on a NotificationFetcher thread.
        Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Polls every 100 ms, at most 100 times (about 10 s), until two notifications are posted,
        // because the fetch answers off the test thread.
        for (int i = 0; i < 100 && posted.size() < 2; i++) {
            Thread.sleep(100);
            posted = shadowOf(manager).getAllNotifications();
        }
        for (Notification notification : posted) {
            System.out.println("Notification [" + notification.getChannelId() + "] "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                    + shadowOf(notification.contentIntent).getSavedIntent().getData());
        }
        // Runs work still queued on the main looper before the toasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (String message : messages()) {
            System.out.println("Message: " + message);
        }
        // A delay of 0 stops the server and frees its port at once.
        portal.stop(0);
    }
}
