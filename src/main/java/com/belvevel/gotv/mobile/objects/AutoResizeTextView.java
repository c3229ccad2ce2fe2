/*
 * Shrinks the text in 1px steps until a StaticLayout, built with the view's paint, width and line
 * spacing, fits the inner height and any line limit. FitText runs on every size change and text
 * change and always starts from the size captured at construction, so the text grows back when the
 * view gets larger or the text shorter.
 */
package com.belvevel.gotv.mobile.objects;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that lowers its text size, from the size set in the layout down to 10sp, until the
 * text fits its bounds (and its maxLines, when set).
 */
public class AutoResizeTextView extends AppCompatTextView {
    /**
     * Ceiling in pixels. It is read before FitText ever calls setTextSize, because after that
     * getTextSize returns the fitted size.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        FitText(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        FitText(getWidth(), getHeight());
    }

    private void FitText(int pWidth, int pHeight) {
        int xWidth = pWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int xHeight = pHeight - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Not laid out yet (also while the TextView constructor sets the first text).
        if (xWidth <= 0 || xHeight <= 0 || maxTextSize == 0) {
            return;
        }
        float xMinSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        TextPaint xPaint = new TextPaint(getPaint());
        float xSize = maxTextSize;
        // When nothing fits, the loop exits at the first size at or below the minimum. From 20.5px
        // with a 10px minimum it tries 20.5, 19.5 … 10.5 and ends at 9.5.
        while (xSize > xMinSize) {
            xPaint.setTextSize(xSize);
            StaticLayout xLayout = new StaticLayout(getText(), xPaint, xWidth, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), false);
            // getMaxLines() is -1 when no line limit is set, so then only the height decides.
            boolean xLinesFit = getMaxLines() < 0 || xLayout.getLineCount() <= getMaxLines();
            if (xLinesFit && xLayout.getHeight() <= xHeight) {
                break;
            }
            xSize -= 1;
        }
        if (xSize != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, xSize);
        }
    }
}
