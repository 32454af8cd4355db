package com.zalsadex.paywastnews.activity;

import static org.junit.Assert.assertTrue;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.fragment.HomeFragment;
import com.zalsadex.paywastnews.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity activity = Launcher.launch(Launcher.launcherIntent()).get();

        assertTrue(activity.findViewById(R.id.drawer_layout) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HomeFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer) instanceof SettingsFragment);
    }
}
