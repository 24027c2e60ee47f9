/*
 * Stand-in for the circleprogress library's DonutProgress, which no registry reached here serves:
 * a view that draws a ring filled to progress/max, with its text in the middle. Only the members
 * OverlayWaitScreen calls are here.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private int mMax = 100;
    private float mProgress;
    private String mText = "";
    private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRingBounds = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    /**
     * Here attrs goes only to View and no styled attributes are read, unlike the library, which
     * takes its colours, widths and text settings from layout XML.
     */
    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(Color.rgb(0x00, 0x96, 0x88));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Any max is kept here, zero or negative too, where the library ignores a max that is not
     * above zero.
     */
    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        mRingPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        mTextPaint.setTextSize(size / 5);

        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        mRingBounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(mRingBounds, 0, 360, false, mRingPaint);
        canvas.drawArc(mRingBounds, -90, 360 * Math.min(mProgress, mMax) / mMax, false, mProgressPaint);

        float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, getWidth() / 2f, baseline, mTextPaint);
    }
}
