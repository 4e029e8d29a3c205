/*
 * Tests the recent-pages section, which lists the pages held in MainActivity.recentItems.
 * openRecent records two loads through loadPage and opens the section with the places button. The
 * tests then tap, long-press and clear the list, and read the WebView shadow, the recorded starts,
 * the clipboard and the toasts.
 */
package org.zalmera.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** The recent section. */
public class RecentTest extends AppTestBase {

    MainActivity openRecent() {
        MainActivity activity = launch().get();
        loadPage(activity, START_URL);
        loadPage(activity, FORUM);
        activity.findViewById(R.id.action_places).performClick();
        // Idled so the section switch has run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recentSectionListsPagesAndTapOpensOne() {
        MainActivity activity = openRecent();
        ListView list = activity.recentList;
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getCount());
        // The newest page comes first, so row 0 is FORUM, and its title equals the URL because
        // Robolectric's WebView reports the URL as the title.
        View first = list.getChildAt(0);
        assertEquals(FORUM, ((TextView) first.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(FORUM, ((TextView) first.findViewById(R.id.textUrl)).getText().toString());

        View second = list.getChildAt(1);
        // Tapping row 1 loads START_URL and returns to section 1, with the WebView shown and the
        // list hidden.
        list.performItemClick(second, 1, list.getItemIdAtPosition(1));
        assertEquals(START_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(1, MainActivity.currentSection);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void longPressMenuSharesAndCopiesTheUrl() {
        MainActivity activity = openRecent();
        ListView list = activity.recentList;
        long now = SystemClock.uptimeMillis();
        // The ACTION_DOWN at (40, 30) must come first; the long press then places popupAnchor at
        // that point, as the asserts below check.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 30, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(40f, activity.popupAnchor.getX(), 0f);
        assertEquals(30f, activity.popupAnchor.getY(), 0f);
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.action_recent_link_share));
        // Share starts a chooser whose EXTRA_INTENT carries the URL as EXTRA_TEXT, and other
        // recorded starts are passed over.
        Intent chooser = nextStartedActivity(Intent.ACTION_CHOOSER);
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FORUM, shared.getStringExtra(Intent.EXTRA_TEXT));

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.action_recent_link_copy));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(FORUM, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Ссылка скопирована", messages().get(messages().size() - 1));
    }

    @Test
    public void clearRecentEmptiesListAndShowsEmptyText() {
        MainActivity activity = openRecent();
        // Clearing empties recentItems, clears the WebView history as well, and shows emptyText in
        // place of the list.
        shadowOf(activity).clickMenuItem(R.id.action_clear_recent);

        assertEquals(0, MainActivity.recentItems.size());
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        assertEquals(View.GONE, activity.recentList.getVisibility());
        assertEquals(View.VISIBLE, activity.emptyText.getVisibility());
        assertEquals("Недавних страниц нет", activity.emptyText.getText().toString());
        assertEquals("Список недавних страниц очищен", messages().get(0));
    }
}
