/*
 * Robolectric tests of the settings panel in MainActivity's drawer. They open it with the drawer's
 * settings button, change its switch and seek bars, and check the label texts and what
 * PropertiesService holds after save or reset. Views are looked up by id on the launched activity,
 * so openSettings needs a launch first.
 */
package com.zalsadex.paywastnews.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.service.PropertiesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity activity;

    private void openSettings() {
        activity.findViewById(R.id.left_drawer_settings_button).performClick();
        // These frames let the work of the click run before any settings view is read.
        Launcher.frames(1000);
    }

    private SeekBar bar(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void saveStoresTheSettingsAndSetsTheOpenArticlesFontSize() throws Exception {
        Launcher.server();
        activity = Launcher.launch();
        // An article is opened first so the test can check that saving also changes the font size
        // of the article's WebView.
        Launcher.openTopItem(activity);
        openSettings();

        ((Switch) activity.findViewById(R.id.settings_auto_update_switch)).setChecked(false);
        // Progress 50 on the period bar reads as 8 minutes and on the font bar as size 21; after
        // save, the stored values must equal what the labels show.
        bar(R.id.settings_update_period_duration_bar).setProgress(50);
        bar(R.id.settings_font_size_bar).setProgress(50);
        assertEquals("Update every 8 minutes", text(R.id.settings_update_period_duration_text));
        assertEquals("Font size: 21", text(R.id.settings_font_size_text));
        activity.findViewById(R.id.settings_save_button).performClick();
        Launcher.frames(1000);

        assertFalse(PropertiesService.getUpdateEnabled());
        assertEquals(8, PropertiesService.getUpdatePeriod());
        assertEquals(21, PropertiesService.getFontSize());
        assertEquals(21, ((WebView) activity.findViewById(R.id.article_web_view)).getSettings().getDefaultFontSize());
        // Saving must also close the drawer on the end side.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
    }

    @Test
    public void theBarsShowTheStoredSettingsAndResetClearsEverySetting() {
        // These values are stored before launch; the bars must open at them, with period 15 at
        // progress 100 and font size 12 at progress 0.
        PropertiesService.setUpdatePeriod(15);
        PropertiesService.setFontSize(12);
        PropertiesService.setAdUnitId("unit");
        activity = Launcher.launch();
        openSettings();

        assertEquals(100, bar(R.id.settings_update_period_duration_bar).getProgress());
        assertEquals(0, bar(R.id.settings_font_size_bar).getProgress());
        assertEquals("Update every 15 minutes", text(R.id.settings_update_period_duration_text));
        assertEquals("Font size: 12", text(R.id.settings_font_size_text));

        // Reset clears every stored setting, the ad unit included. It moves the bars back to the
        // defaults: period 10 at progress 64, font size 15 at progress 17, and auto update on.
        activity.findViewById(R.id.settings_reset_button).performClick();
        assertEquals(10, PropertiesService.getUpdatePeriod());
        assertNull(PropertiesService.getAdUnitId());
        assertEquals(64, bar(R.id.settings_update_period_duration_bar).getProgress());
        assertEquals(17, bar(R.id.settings_font_size_bar).getProgress());
        assertEquals("Update every 10 minutes", text(R.id.settings_update_period_duration_text));
        assertEquals("Font size: 15", text(R.id.settings_font_size_text));
        assertTrue(((Switch) activity.findViewById(R.id.settings_auto_update_switch)).isChecked());
    }
}
