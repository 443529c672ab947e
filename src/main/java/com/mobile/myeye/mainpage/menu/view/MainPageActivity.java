package com.mobile.myeye.mainpage.menu.view;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.mobile.myeye.R;

/** The main page: the launcher activity. */
public class MainPageActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);
    }
}
