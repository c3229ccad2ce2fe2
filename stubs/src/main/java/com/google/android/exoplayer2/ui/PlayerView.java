package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in for ExoPlayer's PlayerView: holds its player, its resize mode and whether its controller
 * is shown; draws nothing. Its controller never shows or hides by itself, so auto-show and the
 * timeout are not kept.
 */
public class PlayerView extends FrameLayout {

    private Player player;
    private int resizeMode;
    private boolean controllerVisible;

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

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void showController() {
        controllerVisible = true;
    }

    public void hideController() {
        controllerVisible = false;
    }

    public boolean isControllerVisible() {
        return controllerVisible;
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }
}
