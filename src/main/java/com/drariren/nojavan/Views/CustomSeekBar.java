/*
 * A seek bar that paints its current progress value as white, centered text over the thumb, after
 * the normal bar has been drawn. The constructor reads the thumb size and text size from dimension
 * resources, and onDraw combines them with the padding, thumb offset, progress and max to place
 * the text.
 */
package com.drariren.nojavan.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.drariren.nojavan.R;

public class CustomSeekBar extends AppCompatSeekBar {

    private TextPaint mTextPaint;

    private int mThumbSize;


    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThumbSize = getResources().getDimensionPixelSize(R.dimen.thumb_size);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.thumb_text_size));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String progressStr = String.valueOf(getProgress());

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(progressStr,0,progressStr.length(),bounds);

        int startPadding = getPaddingLeft() - getThumbOffset();
        int endPadding = getPaddingRight() - getThumbOffset();
        int trackWidth = getWidth() - startPadding - endPadding;


        // The text x is the thumb's left edge plus an offset that runs from half a thumb down to
        // minus half a thumb as percent goes from 0 to 1; for example, a thumb of 40 at percent
        // 0.25 gives an offset of 40 × 0.25 = 10.
        float percent = ((float) getProgress()) / getMax();
        float thumbLeft = startPadding + (trackWidth * percent);
        float scale = 0.5f - percent;
        float xOffset = mThumbSize * scale;
        // Half the text height is added to the view's vertical center so the glyphs sit centered
        // on the bar.
        canvas.drawText(progressStr, thumbLeft + xOffset,
                getHeight() / 2f + bounds.height() / 2f, mTextPaint);

    }
}
