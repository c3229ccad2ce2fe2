package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the support library's MediaRouteButton: a plain Button that shows its text;
 * CastButtonFactory makes its click start or end the cast session.
 */
public class MediaRouteButton extends Button {

    /**
     * Shows text as a plain Button; the library's version extends View.
     */
    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
