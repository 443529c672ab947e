/*
 * Base for fragments that build their view in onFragmentCreated and fill it in initData.
 * onCreateView calls the two in that order, after context and screenWidth are set, so both methods
 * can use those fields.
 */
package com.mobile.myeye.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A page part: onFragmentCreated makes its view, then initData fills it; screenWidth is in pixels. */
public abstract class BaseFragment extends Fragment {
    public View rootView;
    public Context context;
    public int screenWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        rootView = onFragmentCreated(inflater, container, savedInstanceState);
        // initData runs once rootView is assigned, before the view is returned to the system.
        initData();
        return rootView;
    }

    public abstract View onFragmentCreated(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initData();
}
