package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.ixtazo.twpublishing.R;

/**
 * Archive grid cell (cover, date, download/open button, progress) that can be checked, as a grid in
 * multiple-choice mode needs. A checked cell is drawn with a tinted overlay.
 */
public class CheckableCellLayout extends RelativeLayout implements Checkable {

    private static final int CHECKED_OVERLAY_COLOR = 0x6633B5E5;

    private boolean mChecked;
    private Paint mCheckedPaint;

    public CheckableCellLayout(Context context) {
        this(context, R.layout.checkable_cell_layout);
    }

    public CheckableCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, R.layout.checkable_cell_layout);
    }

    /**
     * For subclasses that fill the cell with their own layout.
     */
    protected CheckableCellLayout(Context context, int layoutResId) {
        super(context);
        init(context, layoutResId);
    }

    private void init(Context context, int layoutResId) {
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        mCheckedPaint = new Paint();
        mCheckedPaint.setColor(CHECKED_OVERLAY_COLOR);
        setWillNotDraw(false);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mChecked) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mCheckedPaint);
        }
    }
}
