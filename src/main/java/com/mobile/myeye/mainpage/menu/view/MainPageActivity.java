/*
 * The launcher activity: it hosts the device list fragment in main_container and asks that
 * fragment first about back presses. After recreation it reuses the fragment the manager restored,
 * otherwise it adds a new one.
 */
package com.mobile.myeye.mainpage.menu.view;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.mobile.myeye.R;
import com.mobile.myeye.mainpage.maindevlist.view.DeviceListFragment;

/** The main page: the launcher activity. It hosts the device list page and hands back presses to it first. */
public class MainPageActivity extends FragmentActivity {
    private DeviceListFragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);
        page = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (page == null) {
            page = new DeviceListFragment();
            // commitNow attaches the fragment right away, so the loadBannerAd call that follows
            // reaches a fragment that is already added.
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, page).commitNow();
        }
        // The page's banner: its container stays hidden until an ad shows.
        page.loadBannerAd(0);
    }

    @Override
    public void onBackPressed() {
        // The activity's own back handling runs only when the page returns true; a false result
        // means the page consumed the press.
        if (page.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
