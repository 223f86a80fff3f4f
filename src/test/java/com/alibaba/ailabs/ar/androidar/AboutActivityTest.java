/*
 * Checks that the about screen's toolbar shows the expected title text with a navigation icon and
 * the up display option, and that the title is drawn in white.
 */
package com.alibaba.ailabs.ar.androidar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsItsWhiteTitleWithBackArrow() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_about);
        assertEquals("关于火眼", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Toolbar gives no public handle on its title view, so the loop searches its children for
        // the TextView whose text equals the title. If none matches, title stays null and the
        // colour check fails with a NullPointerException rather than an assertion error.
        TextView title = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && "关于火眼".contentEquals(((TextView) child).getText())) {
                title = (TextView) child;
            }
        }
        assertEquals(Color.WHITE, title.getCurrentTextColor());
    }
}
