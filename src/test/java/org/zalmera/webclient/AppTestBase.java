/*
 * Shared setup for the app's Robolectric tests. Before each test, resetApp puts the static fields
 * of MainActivity and BackgroundService back, because statics outlive a single test. The launch,
 * startPortal and page-load helpers then work on the application held in app. finishLoad replays
 * the WebView callbacks that Robolectric never fires by itself, so tests call it after any URL
 * change they want the activity to notice.
 */
package org.zalmera.webclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.zalmera.portal.PortalStub;

/** Starts the app as its launcher does; the app's static state is set back before each test. */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    public static final String START_URL = "https://zalmera.org/index.php?v=Diary";
    public static final String FORUM = "https://zalmera.org/index.php?v=Forum";

    public Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.recentItems.clear();
        MainActivity.defaultTitle = "Zalmera";
        MainActivity.currentUrl = START_URL;
        MainActivity.scrollX = 0;
        MainActivity.scrollY = 0;
        MainActivity.navigatingHistory = false;
        // Section 1 goes with the visible WebView in the tests.
        MainActivity.currentSection = 1;
        // Zeroed so that one test's fetch or notification times never carry into the next.
        BackgroundService.lastRefreshTime = 0;
        BackgroundService.lastNotifyTime = 0;
    }

    public SharedPreferences settings() {
        // Mode 0 is Context.MODE_PRIVATE, and "settings" is the file the app reads its switches
        // and intervals from.
        return app.getSharedPreferences("settings", 0);
    }

    public ActivityController<MainActivity> launch() {
        // The package's launcher intent gives MainActivity the same intent a home-screen tap
        // sends.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs work that setup posted to the main looper, so callers see a finished start.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Starts the portal's stand-in on a free port with stubs/portal.json, and points the app's setting at it. */
    public HttpServer startPortal() throws IOException {
        HttpServer portal = PortalStub.start(0, Path.of("stubs/portal.json"));
        // The URL goes into the "storage" file, not "settings", and must be committed before the
        // app or service reads it.
        app.getSharedPreferences("storage", 0).edit().putString("notificationApiUrl", "http://127.0.0.1:"
                + portal.getAddress().getPort() + "/index.php?v=NotificationApi&version=4").commit();
        return portal;
    }

    /** The next activity started with this action, passing over the others. */
    public Intent nextStartedActivity(String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Requires a matching start to be recorded; starts with other actions are consumed and
        // lost to later calls.
        while (!action.equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** The texts of the messages (toasts) given so far, oldest first. */
    public List<String> messages() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast text is read from the shadow's private "text" field by reflection.
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    /** A new page in the WebView's history, then its load. */
    public static void loadPage(MainActivity activity, String url) {
        // Pushing a history entry changes getUrl, which finishLoad then passes to each callback.
        shadowOf(activity.webView).pushEntryToHistory(url);
        finishLoad(activity);
    }

    /** What a load of the WebView's url calls, in its order; Robolectric's WebView gives the url as the page title. */
    public static void finishLoad(MainActivity activity) {
        WebView webView = activity.webView;
        String url = webView.getUrl();
        activity.webViewClient.onPageStarted(webView, url, null);
        activity.webViewClient.onPageCommitVisible(webView, url);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        activity.webViewClient.onPageFinished(webView, url);
    }
}
