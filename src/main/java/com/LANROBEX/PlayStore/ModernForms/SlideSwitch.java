/*
 * Draws a horizontal slide switch whose knob carries a "REMOVE" label, and reports on/off changes
 * through a listener. All geometry comes from the measured width: the height is a third of it and
 * the knob radius a sixth. For example, a width of 600 gives a radius of 100, a height of 200, and
 * a track from 100 to 500 with the knob's x held between 100 and 400. During a drag the knob
 * follows the finger; on release it snaps to whichever half the finger is in.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

//这个是滑动删除的代码
public class SlideSwitch extends View {

    private static final String TAG = "SlideSwitch";
    private Paint mPaint;

    public interface OnStateChangedListener {
        void onStateChanged(boolean isOn);
    }

    OnStateChangedListener onStateChangedListener;

    public SlideSwitch(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public SlideSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    float curX, viewWidth;
    boolean isOn = false;
    float centerY, radius, lineStart, lineEnd, lineWidth;
    final int SCALE = 6;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The knob's x is the finger's x minus one radius; any value is accepted here because
        // onDraw clamps it into the track.
        curX = ev.getX() - radius;

        if (ev.getAction() == MotionEvent.ACTION_UP) {

            // Only release decides the state: the right half of the view turns it on, the left
            // half turns it off.
            if (ev.getX() > viewWidth / 2) {

                curX = lineEnd - radius;

                // The listener fires only on an actual change and before isOn is updated, so a
                // listener reading isOn() still sees the old state.
                if (false == isOn) {
                    Log.d(TAG, "onTouchEvent: onStateChangedListener =" + onStateChangedListener);
                    if (onStateChangedListener != null) {
                        onStateChangedListener.onStateChanged(true);
                    }
                    isOn = true;
                }

            } else {
                curX = lineStart;

                if (true == isOn) {
                    if (onStateChangedListener != null) {
                        onStateChangedListener.onStateChanged(false);
                    }
                    isOn = false;
                }

            }
        }

        postInvalidate();

        // Returning true claims the gesture, so the view keeps getting move and up events after
        // the first down.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height = width * 2 / 6, a third of the width, using integer division on the measured
        // width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * 2 / SCALE);

        viewWidth = getMeasuredWidth();

        radius = viewWidth / SCALE;
        lineWidth = radius * 2;
        // Every measure puts the knob at the side matching isOn, overwriting any earlier setCurX.
        curX = isOn ? radius * (SCALE - 2) : radius;
        centerY = getMeasuredWidth() / SCALE;
        lineStart = radius;
        lineEnd = radius * (SCALE - 1);
    }

    public void setCurX(float curX) {
        this.curX = curX;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        // Sets only the flag: it neither redraws nor calls the listener, and the knob moves to the
        // matching side on the next measure pass.
        isOn = on;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clamps the knob into [lineStart, lineEnd - radius], e.g. 100 to 400 at width 600,
        // whatever the touch position was.
        curX = curX > lineEnd - radius ? (lineEnd - radius) : curX;
        curX = curX < lineStart ? lineStart : curX;

        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeWidth(lineWidth);
        mPaint.setColor(Color.RED);
        // The track is red to the left of the knob and gray to its right, with round end caps
        // drawn as circles of radius lineWidth / 2.
        canvas.drawLine(lineStart, centerY, curX, centerY, mPaint);

        mPaint.setColor(Color.GRAY);
        canvas.drawLine(curX, centerY, lineEnd, centerY, mPaint);

        mPaint.setStyle(Style.FILL);
        mPaint.setColor(Color.GRAY);
        canvas.drawCircle(lineEnd, centerY, lineWidth / 2, mPaint);

        mPaint.setColor(Color.RED);
        canvas.drawCircle(lineStart, centerY, lineWidth / 2, mPaint);

        mPaint.setColor(Color.LTGRAY);
        // The knob is a pill made of two circles at curX and curX + radius joined by a rectangle,
        // spanning curX - radius to curX + 2 * radius, with the label drawn at half the radius in
        // size.
        canvas.drawCircle(curX, centerY, radius, mPaint);

            canvas.drawRect(curX, 0, curX + radius, centerY * 2, mPaint);
            canvas.drawCircle(curX + radius, centerY, radius, mPaint);
            mPaint.setColor(Color.RED);
            mPaint.setTextSize(radius /2);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText("REMOVE", curX - radius / 2, centerY + radius / 8, mPaint);

    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.onStateChangedListener = listener;
    }

}
