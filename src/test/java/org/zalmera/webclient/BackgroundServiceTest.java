/*
 * Tests BackgroundService in two ways. One test runs the started service against the local portal
 * server on its own NotificationFetcher thread. The others call the static handleResponse directly
 * with JSON text, which posts notifications and toasts without any network. Results are read from
 * the shadow NotificationManager and, through messages(), from the toasts; debugging must be on
 * for the progress toasts that awaitFetch and soundMessages look for.
 */
package org.zalmera.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import app.recent.NotificationFetcher;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** BackgroundService against the portal's stand-in, and a posted notification's tap. */
public class BackgroundServiceTest extends AppTestBase {

    /**
     * A status 0 answer with one channel and two notifications, which handleResponse turns into
     * two active notifications.
     */
    static final String RESPONSE = "{\"status\":0,\"channels\":[{\"id\":\"diary\",\"name\":\"Дневник\",\"description\":\"Записи\",\"importance\":3}],"
            + "\"notifications\":[{\"id\":1,\"title\":\"A\",\"text\":\"a\",\"url\":\"https://zalmera.org/index.php?v=Diary&id=1\",\"channel\":\"diary\"},"
            + "{\"id\":2,\"title\":\"B\",\"text\":\"b\",\"url\":\"https://zalmera.org/index.php?v=Diary&id=2\",\"channel\":\"diary\"}]}";

    NotificationManager manager() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Waits for the fetcher thread's last message, given with debugging on. */
    List<Notification> awaitFetch() throws InterruptedException {
        // Polls every 50 ms, up to 200 times (about 10 s), since the fetcher runs off the test
        // thread; after that it returns whatever has been posted.
        for (int i = 0; i < 200 && !"Zalmera: BackgroundService is still working".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
        }
        return shadowOf(manager()).getAllNotifications();
    }

    int soundMessages() {
        int count = 0;
        for (String message : messages()) {
            // Counts toasts that report a sound uri; with debugging on there is one per sound.
            count += message.startsWith("Zalmera: notification uri is ") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startedServiceFetchesOncePerIntervalAndPostsWhatThePortalAnswers() throws Exception {
        HttpServer portal = startPortal();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // System.out is captured so that the request headers the fetcher prints can be checked,
        // and the finally block puts it back.
        System.setOut(new PrintStream(seen, true, "UTF-8"));
        try {
            settings().edit().putBoolean("enableNotificationSound", true).putBoolean("enableDebugging", true).commit();
            MainActivity activity = launch().get();
            // The cookie set on the start page must reach the service's request, as the later
            // check for "Cookie: sid=42" shows.
            CookieManager.getInstance().setCookie(START_URL, "sid=42");
            finishLoad(activity);

            Intent start = shadowOf(app).getNextStartedService();
            BackgroundService service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1).get();
            List<Notification> posted = awaitFetch();
            // A second start inside the refresh interval must not fetch again, which the single
            // "trying to receive data" toast proves.
            service.onStartCommand(start, 0, 2);

            // Channels and notification id 101 come from the portal's stubs/portal.json answer,
            // not from RESPONSE.
            assertEquals(2, shadowOf(manager()).getNotificationChannels().size());
            assertEquals(2, posted.size());
            Notification first = shadowOf(manager()).getNotification(101);
            assertEquals("Новая запись", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("В дневнике появилась новая запись", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("diary", first.getChannelId());
            // the sound (told with debugging on) goes with the first notification only
            assertEquals(1, soundMessages());
            assertEquals(1, Collections.frequency(messages(), "Zalmera: trying to receive data..."));
            assertTrue(seen.toString("UTF-8").contains("Cookie: sid=42"));
            // the fetcher's thread ends once its messages have had their time
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof NotificationFetcher) {
                    thread.join(5000);
                    assertFalse(thread.isAlive());
                }
            }

            // the tap opens MainActivity on the notification's url
            first.contentIntent.send();
            Intent tap = nextStartedActivity(Intent.ACTION_VIEW);
            MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            assertEquals("https://zalmera.org/index.php?v=Diary&id=101", shadowOf(opened.webView).getLastLoadedUrl());
            assertEquals(View.VISIBLE, opened.webView.getVisibility());
        } finally {
            System.setOut(out);
            portal.stop(0);
        }
    }

    @Test
    public void shownNotificationIsPostedAgainOnlyAfterRemindInterval() {
        settings().edit().putBoolean("enableNotificationSound", false).putBoolean("enableDebugging", true)
                .putInt("remindInterval", 2).commit();
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        BackgroundService.handleResponse(service, RESPONSE);
        assertEquals(2, manager().getActiveNotifications().length);
        assertEquals(0, soundMessages());

        // After cancelAll the same ids still count as shown, so a repeated answer posts nothing
        // until the remind interval has passed.
        manager().cancelAll();
        BackgroundService.handleResponse(service, RESPONSE);
        assertEquals(0, manager().getActiveNotifications().length);
        // Moving lastNotifyTime back by 120 is enough for the remind interval of 2 set above, so
        // the same two notifications are posted again.
        BackgroundService.lastNotifyTime -= 120;
        BackgroundService.handleResponse(service, RESPONSE);
        assertEquals(2, manager().getActiveNotifications().length);
    }

    @Test
    public void otherStatusesAndBrokenAnswersGiveTheirMessages() {
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // Statuses 1, 2, 3 and an unknown one each give one toast, and status 3 adds its
        // androidAppUrl on a new line. The first "<html>" gives nothing while debugging is off.
        BackgroundService.handleResponse(service, "{\"status\":1}");
        BackgroundService.handleResponse(service, "{\"status\":2}");
        BackgroundService.handleResponse(service, "{\"status\":3,\"androidAppUrl\":\"https://zalmera.org/app\"}");
        BackgroundService.handleResponse(service, "{\"status\":9}");
        BackgroundService.handleResponse(service, "<html>");
        assertEquals(Arrays.asList(
                "Zalmera: Произошла ошибка на стороне сервера",
                "Zalmera: Сервер сообщил о некорректном запросе",
                "Zalmera: Эта программа использует API, не поддерживаемый сервером\nАктуальная версия: https://zalmera.org/app",
                "Zalmera: Сервер прислал неизвестный код статуса"), messages());

        settings().edit().putBoolean("enableDebugging", true).commit();
        // With debugging on, the same unparsable answer adds an exception toast as the fifth
        // message.
        BackgroundService.handleResponse(service, "<html>");
        assertTrue(messages().get(4).startsWith("Zalmera: Exception - "));
    }
}
