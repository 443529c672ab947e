package com.mobile.myeye.mainpage.menu.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mobile.myeye.R;

/**
 * The main page: the launcher activity. It hosts the device list page, which it names by class
 * so that it builds without it, and hands back presses to it first.
 */
public class MainPageActivity extends FragmentActivity {
    static final String DEVICE_LIST = "com.mobile.myeye.mainpage.maindevlist.view.DeviceListFragment";

    /** A page that uses a back press itself: handleBackPressed is true when the host may go on. */
    public interface BackHandler {
        boolean handleBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);
        if (savedInstanceState == null) {
            try {
                Fragment page = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), DEVICE_LIST);
                getSupportFragmentManager().beginTransaction().add(R.id.main_container, page, DEVICE_LIST).commitNow();
            } catch (Fragment.InstantiationException e) {
                // A build without the device list page shows the page empty.
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment page = getSupportFragmentManager().findFragmentByTag(DEVICE_LIST);
        if (page instanceof BackHandler && !((BackHandler) page).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
