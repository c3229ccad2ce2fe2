package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the support library's MediaRouteButton: a plain View; CastButtonFactory makes its
 * click start or end the cast session.
 */
public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
