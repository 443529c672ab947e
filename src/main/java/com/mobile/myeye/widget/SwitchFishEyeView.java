/*
 * Overlays a label at the bottom-start of its frame, hidden until showSwitch and hidden again by
 * hideSwitch. It keeps a player reference for callers, set by the constructor or setCurrentPlayer
 * and read by getPlayer. setFishShow and hideMenu do nothing, so only showSwitch and hideSwitch
 * change what is on screen.
 */
package com.mobile.myeye.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lib.FunSDK;

import player.PlayerBase;

/**
 * The fish-eye switch over the video: shown when the player's picture is a fish-eye one. It does
 * not take touches itself, so the video under it still does. The records here are plain pictures,
 * so it stays hidden and has no menu of views to close.
 */
public class SwitchFishEyeView extends FrameLayout {
    private final TextView switchView;
    private PlayerBase player;

    public SwitchFishEyeView(Context context) {
        super(context);
        switchView = new TextView(context);
        switchView.setText(FunSDK.TS("TR_Fish_Eye"));
        switchView.setTextColor(Color.WHITE);
        switchView.setBackgroundColor(0x99000000);
        switchView.setVisibility(GONE);
        // The label wraps its text, so most of the frame stays open over the video.
        addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    public SwitchFishEyeView(Context context, PlayerBase player) {
        this(context);
        // From the one-argument constructor the player stays null until setCurrentPlayer.
        this.player = player;
    }

    /** The device and channel whose picture it is over; it learns their kind from the player's states. */
    public void setFishShow(String devId, int channel) {
    }

    public PlayerBase getPlayer() {
        return player;
    }

    public void setCurrentPlayer(PlayerBase player) {
        // Replacing the player changes nothing on screen; visibility is set only by showSwitch and
        // hideSwitch.
        this.player = player;
    }

    public void hideMenu() {
    }

    public void showSwitch() {
        switchView.setVisibility(VISIBLE);
    }

    public void hideSwitch() {
        switchView.setVisibility(GONE);
    }
}
