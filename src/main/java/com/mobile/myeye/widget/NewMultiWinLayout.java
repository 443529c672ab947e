/*
 * Arranges player surfaces in one window, or in two rows of two for any other count, rebuilding
 * every window when the count or the players change. place detaches each surface from its old
 * parent before adding it to its window. selected indexes windows and players together; a tap on
 * another filled window moves it and reports through OnMultiWndListener, while a repeat tap or a
 * tap on an empty window goes to MultiWinClickListener. setViewCount tells OnPageChangeListener
 * when the count changed.
 */
package com.mobile.myeye.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import player.PlayerBase;

/**
 * The video windows of the playback screen: one, or four in two rows, each showing a player's
 * surface. A tap on another window selects it; a tap on the selected one or on an empty one is
 * told to the click listener.
 */
public class NewMultiWinLayout extends LinearLayout {
    /** A tap on the selected window, or on an empty one (which can take a device when allowed). */
    public interface MultiWinClickListener {
        void onWindowClick(int index, boolean empty);
    }

    /** The selected window moved (from is -1 when new players came). */
    public interface OnMultiWndListener {
        void onSelectedChanged(int from, int to);
    }

    /** The layout turned to one window or to several. */
    public interface OnPageChangeListener {
        void onPageChanged(boolean single);
    }

    /**
     * Start as empty arrays so place and mark can run before any players arrive.
     */
    private FrameLayout[] windows = new FrameLayout[0];
    private PlayerBase[] players = new PlayerBase[0];
    private int viewCount, selected;
    private boolean canAdd;
    private MultiWinClickListener clickListener;
    private OnMultiWndListener wndListener;
    private OnPageChangeListener pageListener;

    public NewMultiWinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);
    }

    public void setViewCount(int count) {
        boolean changed = count != viewCount;
        viewCount = count;
        // The selection returns to the first window here without a call to OnMultiWndListener.
        selected = 0;
        place();
        // Told only when the count differs: 4 then 1 reports single, 1 then 1 reports nothing.
        if (changed && pageListener != null) pageListener.onPageChanged(isSingleWnd());
    }

    public void initPlayers(PlayerBase[] players) {
        resetPlayers(players, true);
    }

    /** Shows new players in the windows from the first; canAdd lets an empty window take a device. */
    public void resetPlayers(PlayerBase[] players, boolean canAdd) {
        // Players past the last window are detached but not shown; windows past the last player
        // are empty.
        this.players = players;
        this.canAdd = canAdd;
        selected = 0;
        place();
        // from -1 marks that the players themselves changed, not only the selection.
        if (wndListener != null) wndListener.onSelectedChanged(-1, 0);
    }

    private void place() {
        for (PlayerBase player : players) {
            // Android refuses to add a view that still has a parent, so each surface is taken out
            // of its old window first.
            if (player.getSurface().getParent() != null) ((ViewGroup) player.getSurface().getParent()).removeView(player.getSurface());
        }
        removeAllViews();
        // Any count but 1 gives the 2×2 grid, so 2, 4 or 9 all show four windows.
        int side = viewCount == 1 ? 1 : 2;
        windows = new FrameLayout[side * side];
        for (int row = 0; row < side; row++) {
            LinearLayout line = new LinearLayout(getContext());
            // Zero height with weight 1 splits the height evenly between rows; the windows split
            // each row's width the same way.
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            for (int col = 0; col < side; col++) {
                final int index = row * side + col;
                FrameLayout window = new FrameLayout(getContext());
                window.setPadding(2, 2, 2, 2);
                window.setOnClickListener(v -> onWindowTapped(index));
                // Window i shows players[i]; with two players, windows 2 and 3 are empty and get
                // the + only when canAdd is set.
                if (index < players.length) {
                    window.addView(players[index].getSurface(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                } else if (canAdd) {
                    TextView add = new TextView(getContext());
                    add.setText("+");
                    add.setTextSize(30);
                    add.setTextColor(Color.LTGRAY);
                    add.setGravity(Gravity.CENTER);
                    window.addView(add, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                windows[index] = window;
                line.addView(window, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
        mark();
    }

    private void mark() {
        // The highlight shows only with more than one window; a single window stays black.
        for (int i = 0; i < windows.length; i++) windows[i].setBackgroundColor(i == selected && windows.length > 1 ? 0xFF1E88E5 : Color.BLACK);
    }

    private void onWindowTapped(int index) {
        boolean empty = index >= players.length;
        if (empty || index == selected) {
            // An empty window reaches the listener only when canAdd is set; a tap on the selected
            // window always does.
            if (clickListener != null && (!empty || canAdd)) clickListener.onWindowClick(index, empty);
            return;
        }
        int from = selected;
        selected = index;
        mark();
        // from is the window selected before the tap, so the listener can move focus from one
        // player to the other.
        if (wndListener != null) wndListener.onSelectedChanged(from, index);
    }

    public int getSelectedId() {
        return selected;
    }

    public boolean isSingleWnd() {
        return viewCount == 1;
    }

    public void setMultiWinClickListener(MultiWinClickListener listener) {
        clickListener = listener;
    }

    public void setOnMultiWndListener(OnMultiWndListener listener) {
        wndListener = listener;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageListener = listener;
    }
}
