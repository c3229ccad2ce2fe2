package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/** Stand-in for ExoPlayer's PlayerView: holds its player; draws nothing and has no controller. */
public class PlayerView extends FrameLayout {

    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Ignored here, unlike ExoPlayer, where it sets how video fits the view.
     */
    public void setResizeMode(int resizeMode) {
    }

    public void showController() {
    }

    public void hideController() {
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }
}
