/*
 * Checks under Robolectric that the application has started with avatar enabled. It then builds
 * the launcher activity and reads the labels of its three tabs by their tags.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndLauncherShowsItsThreeTabs() {
        assertTrue(Application.getInstance() != null && Application.isAvatarEnabled());

        // `setup()` runs create, start and resume, so the tabs are built before they are read.
        AvatarLauncher launcher = Robolectric.buildActivity(AvatarLauncher.class).setup().get();

        // Robolectric's TabActivity keeps the tabs in a TabHost of its own.
        ShadowTabHost tabs = shadowOf(launcher.getTabHost());
        assertEquals("Packages", label(tabs.getSpecByTag("TAB_TAG_1")));
        assertEquals("Cloud", label(tabs.getSpecByTag("TAB_TAG_2")));
        assertEquals("Debug", label(tabs.getSpecByTag("TAB_TAG_3")));
    }

    /**
     * The label is read through the shadow, because `TabHost.TabSpec` itself offers no getter for
     * its indicator.
     */
    private static String label(TabHost.TabSpec spec) {
        return shadowOf(spec).getIndicatorLabel();
    }
}
