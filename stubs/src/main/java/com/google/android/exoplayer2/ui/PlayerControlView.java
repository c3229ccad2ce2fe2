package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/** Stand-in for ExoPlayer's PlayerControlView: draws nothing and controls nothing. */
public class PlayerControlView extends FrameLayout {

    public PlayerControlView(Context context) {
        super(context);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the player, which ExoPlayer's view would control.
     */
    public void setPlayer(Player player) {
    }
}
