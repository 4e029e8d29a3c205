/*
 * Tests drive MainActivity's WebViewClient and WebChromeClient callbacks by hand under
 * Robolectric. Each test launches the activity, loads pages through the base class's helpers, and
 * then calls the callbacks directly. It reads the results back from the WebView's shadow, from
 * MainActivity's static scrollY and recentItems fields, from the action bar, from shared
 * preferences and from the recorded messages.
 */
package org.zalmera.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** The WebView's client in MainActivity. */
public class WebPageTest extends AppTestBase {

    @Test
    public void linkLoadsWithRefererAndLoadingImageHidesOnlyWhenAllThreeCame() {
        MainActivity activity = launch().get();
        WebView webView = activity.webView;
        loadPage(activity, START_URL);
        assertEquals(View.GONE, activity.refreshImage.getVisibility());
        // A nonzero scroll position is set first, so that the later check for 0 shows that
        // following a link resets it.
        MainActivity.scrollY = 300;

        // A true result means the client loads the URL itself, with the current page as its
        // Referer header, as the next two checks confirm.
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(webView, FORUM));
        assertEquals(FORUM, shadowOf(webView).getLastLoadedUrl());
        assertEquals(START_URL, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(0, MainActivity.scrollY);
        assertEquals(View.VISIBLE, activity.refreshImage.getVisibility());

        // Start, finish and commit-visible arrive and the image still shows; only the chrome
        // client's progress of 100 hides it, so no client callback alone does.
        activity.webViewClient.onPageStarted(webView, FORUM, null);
        activity.webViewClient.onPageFinished(webView, FORUM);
        activity.webViewClient.onPageCommitVisible(webView, FORUM);
        assertEquals(View.VISIBLE, activity.refreshImage.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.refreshImage.getVisibility());
    }

    @Test
    public void finishedPagesGoToRecentOnceWithTitleAndCookie() {
        MainActivity activity = launch().get();
        // The cookie is set before FORUM loads, so the finished load can copy it into the
        // "storage" preferences under "cookie".
        CookieManager.getInstance().setCookie(FORUM, "sid=42");
        // The fragment is loaded here, yet recentItems is expected to hold START_URL without it.
        loadPage(activity, START_URL + "#top");
        loadPage(activity, FORUM);
        finishLoad(activity);

        // The list is newest first: two loads give two entries, with FORUM at index 0.
        assertEquals(2, MainActivity.recentItems.size());
        assertEquals(FORUM, MainActivity.recentItems.get(0).url);
        assertEquals(START_URL, MainActivity.recentItems.get(1).url);
        assertEquals(FORUM, activity.getSupportActionBar().getTitle().toString());
        assertEquals("sid=42", app.getSharedPreferences("storage", 0).getString("cookie", null));

        // a page reached by back is not added, and the flag covers that page only
        activity.onBackPressed();
        finishLoad(activity);
        assertEquals(2, MainActivity.recentItems.size());
        // A fresh page after the back step raises the count from 2 to 3.
        loadPage(activity, FORUM + "&page=2");
        assertEquals(3, MainActivity.recentItems.size());
    }

    @Test
    public void loadErrorsGiveTheirMessages() {
        MainActivity activity = launch().get();
        // Error code -2 and its description are expected back as "error -2: " followed by the
        // text.
        activity.webViewClient.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", START_URL);
        SslCertificate certificate = new SslCertificate("zalmera.org", "CA", "", "");
        int[] kinds = {SslError.SSL_DATE_INVALID, SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH,
                SslError.SSL_INVALID, SslError.SSL_NOTYETVALID, SslError.SSL_UNTRUSTED};
        for (int kind : kinds) {
            // SslErrorHandler has no public constructor, so the shadow framework builds a new one
            // for each kind.
            SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
            activity.webViewClient.onReceivedSslError(activity.webView, handler, new SslError(kind, certificate, START_URL));
            // Every SSL error kind must cancel its handler rather than proceed with the load.
            assertTrue(shadowOf(handler).wasCancelCalled());
        }
        // One message is expected per error, in call order, and each SSL kind has its own text.
        assertEquals(java.util.Arrays.asList(
                "Portal: error -2: net::ERR_NAME_NOT_RESOLVED",
                "Portal: SslError: сертификат больше не действителен.",
                "Portal: SslError: истёк срок действия сертификата",
                "Portal: SslError: несоответствие имени хоста сертификата.",
                "Portal: SslError: сертификат недействителен.",
                "Portal: SslError: сертификат еще не действителен.",
                "Portal: SslError: центр сертификации не является доверенным"), messages());
    }
}
