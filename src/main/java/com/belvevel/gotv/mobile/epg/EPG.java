/*
 * A custom View draws the guide from an EPGData and scrolls it through the View's own scroll
 * position. Gestures pass through a GestureDetector: a drag moves the scroll position directly, a
 * fling starts the Scroller that computeScroll advances frame by frame, and a tap is mapped to an
 * EPGClickListener callback. Callers set the data, then call recalculateAndRedraw, which computes
 * timeStart and timeEnd; xOf, timeAt and clampX all depend on those two values, which are 0 until
 * then. Channel logos load lazily through Picasso into a map keyed by URL, and each arriving
 * bitmap triggers a redraw.
 */
package com.belvevel.gotv.mobile.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.belvevel.gotv.mobile.epg.domain.EPGChannel;
import com.belvevel.gotv.mobile.epg.domain.EPGEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The programme guide. Content coordinates (before scrolling), all sizes in dp times the display
 * density: a time bar of TIME_BAR_HEIGHT on top and a channel column of CHANNEL_WIDTH on the left,
 * both fixed on screen; channel i's row spans y TIME_BAR_HEIGHT + i * ROW_HEIGHT over ROW_HEIGHT;
 * an event's box spans x CHANNEL_WIDTH + (start - timeStart) / 60000 * PX_PER_MINUTE to the same at
 * its end, timeStart being the earliest start in the data. The reset button is a square of
 * RESET_SIZE whose bottom-right corner is RESET_MARGIN from the view's bottom-right corner.
 */
public class EPG extends View {

    /**
     * Sizes are in dp; the constructor converts them once into the pixel fields below.
     */
    private static final int TIME_BAR_HEIGHT = 30;
    private static final int CHANNEL_WIDTH = 90;
    private static final int ROW_HEIGHT = 64;
    /**
     * At density 1, an hour is 300 px wide and a 30-minute show is 150 px wide.
     */
    private static final int PX_PER_MINUTE = 5;
    private static final int RESET_SIZE = 48;
    private static final int RESET_MARGIN = 16;
    private static final int PADDING = 4;
    private static final int TEXT_SIZE = 13;
    // After a reset, the present time sits this long after the timeline's left edge.
    private static final long NOW_OFFSET = 30 * 60000L;
    /**
     * The time bar gets a label every 30 minutes.
     */
    private static final long LABEL_STEP = 30 * 60000L;
    private static final int ANIMATION_MS = 600;

    /**
     * Colours are ARGB ints passed straight to Paint.setColor.
     */
    private static final int COLOR_BACKGROUND = 0xFF1C1C1C;
    private static final int COLOR_CHANNEL = 0xFF2A2A2A;
    private static final int COLOR_EVENT = 0xFF383838;
    private static final int COLOR_EVENT_CURRENT = 0xFF3D6E99;
    private static final int COLOR_TIME_BAR = 0xFF111111;
    private static final int COLOR_TEXT = 0xFFEEEEEE;
    private static final int COLOR_NOW = 0xFFE53935;
    private static final int COLOR_RESET = 0xE03D6E99;

    private final float density;
    /**
     * Pixel sizes computed once from the display density; all drawing and hit-testing use these
     * instead of the dp constants.
     */
    private final int timeBarHeight, channelWidth, rowHeight, resetSize, resetMargin, padding;
    private final float pxPerMinute;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * SimpleDateFormat is not thread-safe, but it is used only in onDraw, which runs on the UI
     * thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final Map<String, Bitmap> imageCache = new HashMap<>();
    // Picasso keeps targets weakly, so they are held here until the cache is cleared.
    private final Map<String, Target> imageTargets = new HashMap<>();

    private EPGClickListener clickListener;
    private EPGData epgData;
    /**
     * The earliest event start and latest event end across all channels, set in
     * recalculateAndRedraw; they give the content width its bounds.
     */
    private long timeStart, timeEnd;

    public EPG(Context context) {
        this(context, null);
    }

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
        // At density 2, for example, channelWidth becomes 180 px and rowHeight 128 px.
        density = context.getResources().getDisplayMetrics().density;
        timeBarHeight = dp(TIME_BAR_HEIGHT);
        channelWidth = dp(CHANNEL_WIDTH);
        rowHeight = dp(ROW_HEIGHT);
        resetSize = dp(RESET_SIZE);
        resetMargin = dp(RESET_MARGIN);
        padding = dp(PADDING);
        pxPerMinute = PX_PER_MINUTE * density;
        // The size is in sp, so the text follows the user's font-scale setting.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE, context.getResources().getDisplayMetrics()));
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any fling in progress. Returning true makes the view claim the
                // gesture so that later move and up events arrive.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old finger position minus the new one, so adding it moves the
                // content along with the finger; the result is clamped to the content bounds.
                scrollTo(clampX(getScrollX() + Math.round(distanceX)), clampY(getScrollY() + Math.round(distanceY)));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because the scroll offset grows opposite to the finger's
                // motion. clampX(Integer.MAX_VALUE) and clampY(Integer.MAX_VALUE) give the maximum
                // scroll positions.
                scroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY), 0, clampX(Integer.MAX_VALUE), 0, clampY(Integer.MAX_VALUE));
                postInvalidateOnAnimation();
                return true;
            }
        });
        // With long-press detection on, a slow tap would fire a long press and never reach
        // onSingleTapUp.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setEPGClickListener(EPGClickListener listener) {
        clickListener = listener;
    }

    /**
     * Only stores the data; nothing is measured or redrawn until recalculateAndRedraw runs.
     */
    public void setEPGData(EPGData data) {
        epgData = data;
    }

    /**
     * Takes the time span from the data and scrolls the timeline to the present time, keeping the
     * vertical position.
     */
    public void recalculateAndRedraw(boolean withAnimation) {
        // With no data the span stays 0..0, so clampX allows no horizontal scroll.
        timeStart = 0;
        timeEnd = 0;
        if (hasData()) {
            timeStart = Long.MAX_VALUE;
            timeEnd = Long.MIN_VALUE;
            for (int i = 0; i < epgData.getChannelCount(); i++) {
                for (EPGEvent xEvent : epgData.getEvents(i)) {
                    timeStart = Math.min(timeStart, xEvent.getStart());
                    timeEnd = Math.max(timeEnd, xEvent.getEnd());
                }
            }
            // This branch is reached when channels exist but none has events; the span then
            // collapses to the present time.
            if (timeStart > timeEnd) {
                timeStart = timeEnd = System.currentTimeMillis();
            }
        }
        scroller.forceFinished(true);
        // Example at density 1: with timeStart at 18:00 and now at 20:00, xOf(19:30) = 90 + 90 * 5
        // = 540. Subtracting channelWidth gives scrollX 450, so 19:30 lines up with the column's
        // right edge and now appears 150 px further right.
        int x = clampX(Math.round(xOf(System.currentTimeMillis() - NOW_OFFSET)) - channelWidth);
        // The vertical position is kept but clamped again, because the new data may have fewer
        // rows.
        int y = clampY(getScrollY());
        if (withAnimation) {
            // The Scroller only computes positions; computeScroll applies them on each animation
            // frame.
            scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), ANIMATION_MS);
            postInvalidateOnAnimation();
        } else {
            scrollTo(x, y);
        }
        invalidate();
    }

    public void clearEPGImageCache() {
        for (Target xTarget : imageTargets.values()) {
            Picasso.with(getContext()).cancelRequest(xTarget);
        }
        imageTargets.clear();
        imageCache.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while a fling or animated reset is still running; each
        // step is clamped, and the next frame is requested.
        if (scroller.computeScrollOffset()) {
            scrollTo(clampX(scroller.getCurrX()), clampY(scroller.getCurrY()));
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the maximum scroll, so the current offset is clamped again.
        scrollTo(clampX(getScrollX()), clampY(getScrollY()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(COLOR_BACKGROUND);
        if (!hasData()) {
            return;
        }
        // The canvas is already translated by the scroll, so fixed parts are drawn at sx/sy.
        int sx = getScrollX(), sy = getScrollY(), w = getWidth(), h = getHeight();
        // Row i is on screen when its content span (timeBarHeight + i * rowHeight over rowHeight)
        // meets sy + timeBarHeight to sy + h; solving gives these bounds. Example: sy 100, h 600,
        // rowHeight 64, timeBarHeight 30 gives rows 1 to 10.
        int first = Math.max(0, sy / rowHeight);
        int last = Math.min(epgData.getChannelCount() - 1, (sy + h - timeBarHeight) / rowHeight);
        // The visible time range starts at the channel column's right edge, not at the view's left
        // edge.
        long visibleStart = timeAt(sx + channelWidth), visibleEnd = timeAt(sx + w);
        // Offset from a centre line to the text baseline; ascent is negative, so the text's height
        // is split evenly around that centre.
        float textY = (paint.descent() - paint.ascent()) / 2 - paint.descent();

        // Events, clipped to their boxes; the one on now in its own colour.
        for (int i = first; i <= last; i++) {
            float top = rowTop(i);
            for (EPGEvent xEvent : epgData.getEvents(i)) {
                // Events wholly outside the visible time range are skipped.
                if (xEvent.getEnd() < visibleStart || xEvent.getStart() > visibleEnd) {
                    continue;
                }
                // The 1 px inset on each side leaves a visible gap between neighbouring boxes and
                // rows.
                rect.set(xOf(xEvent.getStart()) + 1, top + 1, xOf(xEvent.getEnd()) - 1, top + rowHeight - 1);
                paint.setColor(xEvent.isCurrent() ? COLOR_EVENT_CURRENT : COLOR_EVENT);
                canvas.drawRect(rect, paint);
                canvas.save();
                canvas.clipRect(rect);
                paint.setColor(COLOR_TEXT);
                // The title starts at the later of the box's left edge and the column's edge, so a
                // long show still shows its title after scrolling past its start.
                canvas.drawText(xEvent.getTitle() == null ? "" : xEvent.getTitle(), Math.max(rect.left, sx + channelWidth) + padding, rect.centerY() + textY, paint);
                canvas.restore();
            }
        }

        // The present time.
        float nowX = xOf(System.currentTimeMillis());
        // The now line is drawn only when it falls within the visible timeline, so it never
        // crosses the channel column.
        if (nowX >= sx + channelWidth && nowX <= sx + w) {
            paint.setColor(COLOR_NOW);
            paint.setStrokeWidth(2 * density);
            canvas.drawLine(nowX, sy + timeBarHeight, nowX, sy + h, paint);
        }

        // Channel column: logo above, name below.
        for (int i = first; i <= last; i++) {
            // The channel column is drawn after the events so it covers boxes scrolled underneath
            // it; the time bar drawn later covers both.
            EPGChannel xChannel = epgData.getChannel(i);
            float top = rowTop(i);
            rect.set(sx, top + 1, sx + channelWidth - 1, top + rowHeight - 1);
            paint.setColor(COLOR_CHANNEL);
            canvas.drawRect(rect, paint);
            float nameHeight = paint.descent() - paint.ascent();
            // Returns null until Picasso delivers the bitmap; the first call for a URL starts the
            // load.
            Bitmap xLogo = getLogo(xChannel.getImageURL());
            if (xLogo != null && xLogo.getWidth() > 0 && xLogo.getHeight() > 0) {
                float boxW = channelWidth - 2 * padding, boxH = rowHeight - 2 * padding - nameHeight;
                // Fits the logo inside the box while keeping its aspect ratio. Example at density
                // 1 with a 15 px text height: the box is 82 by 41, and a 200 by 100 logo scales by
                // 0.41 to 82 by 41.
                float scale = Math.min(boxW / xLogo.getWidth(), boxH / xLogo.getHeight());
                float lw = xLogo.getWidth() * scale, lh = xLogo.getHeight() * scale;
                float left = sx + (channelWidth - lw) / 2, logoTop = top + padding + (boxH - lh) / 2;
                rect.set(left, logoTop, left + lw, logoTop + lh);
                canvas.drawBitmap(xLogo, null, rect, paint);
            }
            paint.setColor(COLOR_TEXT);
            // Names wider than the column minus padding are cut and end with an ellipsis.
            CharSequence xName = TextUtils.ellipsize(xChannel.getName() == null ? "" : xChannel.getName(), paint, channelWidth - 2 * padding, TextUtils.TruncateAt.END);
            // The name is centred horizontally, with its baseline set so the descent ends at the
            // bottom padding.
            canvas.drawText(xName, 0, xName.length(), sx + (channelWidth - paint.measureText(xName, 0, xName.length())) / 2, top + rowHeight - padding - paint.descent(), paint);
        }

        // Time bar with a label every half hour, and its corner over the channel column.
        paint.setColor(COLOR_TIME_BAR);
        canvas.drawRect(sx, sy, sx + w, sy + timeBarHeight, paint);
        paint.setColor(COLOR_TEXT);
        // The first label is visibleStart rounded down to a multiple of LABEL_STEP in epoch
        // milliseconds. A label partly left of the timeline is covered by the corner drawn next.
        for (long t = (visibleStart / LABEL_STEP) * LABEL_STEP; t <= visibleEnd; t += LABEL_STEP) {
            canvas.drawText(timeFormat.format(new Date(t)), xOf(t) + padding, sy + timeBarHeight / 2f + textY, paint);
        }
        paint.setColor(COLOR_TIME_BAR);
        // Covers the labels that slide under the channel column.
        canvas.drawRect(sx, sy, sx + channelWidth, sy + timeBarHeight, paint);

        // Reset button: a clock face.
        float cx = sx + w - resetMargin - resetSize / 2f, cy = sy + h - resetMargin - resetSize / 2f;
        paint.setColor(COLOR_RESET);
        canvas.drawCircle(cx, cy, resetSize / 2f, paint);
        paint.setColor(COLOR_TEXT);
        paint.setStrokeWidth(2 * density);
        // The paint is shared with every fill in this method, so the style is returned to FILL
        // after the outlines are drawn.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, resetSize / 4f, paint);
        canvas.drawLine(cx, cy, cx, cy - resetSize / 6f, paint);
        canvas.drawLine(cx, cy, cx + resetSize / 8f, cy, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Maps a tap (view coordinates) to the reset button, a channel cell or an event box.
     */
    private void onTap(float x, float y) {
        // x and y are view coordinates; the scroll is added below wherever content positions are
        // needed.
        if (clickListener == null || !hasData()) {
            return;
        }
        int w = getWidth(), h = getHeight();
        // The same square the reset button is drawn in; it is checked first because it lies over
        // rows and events.
        if (x >= w - resetMargin - resetSize && x < w - resetMargin && y >= h - resetMargin - resetSize && y < h - resetMargin) {
            clickListener.onResetButtonClicked();
            return;
        }
        if (y < timeBarHeight) {
            return;
        }
        // Example: y 200 and scrollY 100, with timeBarHeight 30 and rowHeight 64, give (200 + 100
        // - 30) / 64 = 4.
        int row = (int) ((y + getScrollY() - timeBarHeight) / rowHeight);
        if (row >= epgData.getChannelCount()) {
            return;
        }
        EPGChannel xChannel = epgData.getChannel(row);
        // The channel column is fixed on screen, so the raw x is compared without the scroll.
        if (x < channelWidth) {
            clickListener.onChannelClicked(row, xChannel);
            return;
        }
        long t = timeAt(x + getScrollX());
        List<EPGEvent> xEvents = epgData.getEvents(row);
        // A linear scan in which start is inclusive and end exclusive; a tap in a gap between
        // shows matches nothing. The index i is the position in getEvents(row).
        for (int i = 0; i < xEvents.size(); i++) {
            if (t >= xEvents.get(i).getStart() && t < xEvents.get(i).getEnd()) {
                clickListener.onEventClicked(row, i, xEvents.get(i), xChannel);
                return;
            }
        }
    }

    private Bitmap getLogo(final String url) {
        Bitmap xBitmap = imageCache.get(url);
        // An entry in imageTargets marks a URL as requested, so each URL is loaded at most once,
        // and a failed load is not retried until clearEPGImageCache runs.
        if (xBitmap == null && !TextUtils.isEmpty(url) && !imageTargets.containsKey(url)) {
            Target xTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Picasso calls targets on the main thread, so the cache can be updated and
                    // the view invalidated directly.
                    imageCache.put(url, bitmap);
                    invalidate();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            imageTargets.put(url, xTarget);
            Picasso.with(getContext()).load(url).into(xTarget);
        }
        return xBitmap;
    }

    private boolean hasData() {
        return epgData != null && epgData.hasData();
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    private float rowTop(int position) {
        return timeBarHeight + position * rowHeight;
    }

    private float xOf(long time) {
        // Example at density 1: an event 90 minutes after timeStart sits at 90 + 90 * 5 = 540 px.
        return channelWidth + (time - timeStart) / 60000f * pxPerMinute;
    }

    private long timeAt(float x) {
        // Inverse of xOf: x 540 at density 1 gives timeStart plus 90 minutes.
        return timeStart + (long) ((x - channelWidth) / pxPerMinute * 60000f);
    }

    private int clampX(int x) {
        // Maximum scroll is the content width minus the view width, and never less than 0.
        // Example: content 2000 px in a 1080 px view allows scrollX up to 920.
        int content = hasData() ? Math.round(xOf(timeEnd)) : 0;
        return Math.max(0, Math.min(x, content - getWidth()));
    }

    private int clampY(int y) {
        // Content height is the top of the row after the last one, which is the bottom of the last
        // row.
        int content = hasData() ? Math.round(rowTop(epgData.getChannelCount())) : 0;
        return Math.max(0, Math.min(y, content - getHeight()));
    }
}
