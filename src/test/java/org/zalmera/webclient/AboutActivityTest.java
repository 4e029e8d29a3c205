/*
 * Checks that the settings menu opens AboutActivity and that its up arrow closes it. The recorded
 * intent is replayed into a separately built AboutActivity, since Robolectric only records the
 * start.
 */
package org.zalmera.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends AppTestBase {

    @Test
    public void settingsMenuOpensAboutWhoseUpArrowClosesIt() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.action_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops starts queued by launch, such as the battery request, so the next recorded start
        // is the one the menu click makes.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        Toolbar toolbar = about.findViewById(R.id.toolbar);
        // Setting the action bar title and reading it back from R.id.toolbar proves the toolbar
        // serves as the support action bar.
        about.getSupportActionBar().setTitle("Toolbar");
        assertEquals("Toolbar", toolbar.getTitle().toString());
        String text = ((TextView) about.findViewById(R.id.textAbout)).getText().toString();
        assertTrue(text.endsWith("\n\nВерсия: 2.5\norg.zalmera.webclient"));

        // The toolbar draws its up arrow as an ImageButton child, so every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(about.isFinishing());
    }
}
