/*
 * Draws a level control made of 61 radial ticks on an arc centred at the view's left edge,
 * mid-height, with a round knob on the tick that marks the current value, and turns touches on
 * that arc into a level. onTouchEvent takes a gesture only when ACTION_DOWN lands near a tick.
 * updateSliderState then maps each touch angle to holdingValue, which onDraw shows while isHolding
 * is set. On release snapToLevel rounds holdingValue to a level or to off and reports it through
 * LevelSetCompletionHandler. The level, on-state and palette setters each force a redraw.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;

public class LevelSlider extends View {
    GestureDetector mDetector;
    /**
     * When off, every tick is drawn dim white with the knob on the last tick. A touch down turns
     * it on, and snapToLevel may turn it off again.
     */
    private boolean isOn = false;
    /**
     * Picks Constants.heatColors over coolColors for the tick colours while on.
     */
    private boolean isHot = false;
    /**
     * True from ACTION_DOWN until release. While set, onDraw uses holdingValue instead of level *
     * 10 as the lit threshold.
     */
    private boolean isHolding = false;
    /**
     * Knob radius in pixels, written by onDraw and reused by checkSlide as the hit margin, so it
     * is 0 until the first draw.
     */
    private int px;
    /**
     * Drag position from 0 to 61, larger toward the top of the arc. It keeps its last value when a
     * touch falls outside the arc's angular range.
     */
    private int holdingValue = 0;
    /**
     * Compared against ticks as level * 10, so levels 1 to 6 give thresholds 10 to 60.
     */
    private int level = 0;
    /**
     * Angular step in radians between neighbouring ticks: tick i lies at angle * i - π/2 in screen
     * coordinates, where y grows downward.
     */
    private double angle = 0.04487989505128276;
    /**
     * Selects the three-level snapping in snapToLevel (2, 4 or 6) instead of six levels plus off.
     */
    private boolean mIsNature;
    private static final String TAG = "LevelSlider";
    public void setmLevelCompletion(LevelSetCompletionHandler mLevelCompletion) {
        this.mLevelCompletion = mLevelCompletion;
    }

    private LevelSetCompletionHandler mLevelCompletion;

    public interface LevelSetCompletionHandler {
        void levelHasBeenSet(int level, boolean isOn);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public boolean getIsHot() {
        return isHot;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Resources r = getResources();
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int strokeWidth = (int) Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, r.getDisplayMetrics()));
        mPaint.setColor(Color.parseColor("#ffffff"));
        mPaint.setStrokeWidth(strokeWidth);

        double lx1 = 0;
        double ly1 = 0;
        double lx2 = 0;
        double ly2 = 0;
        boolean canSetLevelForDraw = false;
        // Ticks 3 to 63 give 61 lines, so both palettes need at least 61 entries indexed by i - 3.
        // Each tick runs radially from 0.76 to 0.92 of the width out from (0, height/2).
        for (int i = 3; i <= 63; i++) {
            double x1 = (this.getWidth() * 0.92) * Math.cos(angle * i - Math.PI / 2);
            double y1 = this.getHeight() / 2 + (this.getWidth() * 0.92) * Math.sin(angle * i - Math.PI / 2);
            double x2 = (this.getWidth() * 0.76) * Math.cos(angle * i - Math.PI / 2);
            double y2 = this.getHeight() / 2 + (this.getWidth() * 0.76) * Math.sin(angle * i - Math.PI / 2);
            if (isOn) {
                if (isHot) {
                    mPaint.setColor(Constants.heatColors[i - 3]);
                    if(isHolding) {
                        // A tick is lit when 62 - i is at most the threshold, so lit ticks fill
                        // from the bottom end upward. The first lit tick, the one with the
                        // smallest i, holds the knob. setColor on the next pass resets the alpha
                        // lowered here.
                        if (62 - i > holdingValue) {
                            mPaint.setAlpha(40);
                        } else if (62 - i <= holdingValue && !canSetLevelForDraw) {
                            lx1 = x1;
                            ly1 = y1;
                            lx2 = x2;
                            ly2 = y2;
                            canSetLevelForDraw = true;
                        }
                    }else {
                        // Worked case: at level 3 the threshold is 30, so ticks 3 to 31 fade to
                        // alpha 40 and tick 32 is the first lit one, carrying the knob. Level 6
                        // lights every tick and puts the knob at tick 3.
                        if (62 - i > level * 10) {
                            mPaint.setAlpha(40);
                        } else if (62 - i <= level * 10 && !canSetLevelForDraw) {
                            lx1 = x1;
                            ly1 = y1;
                            lx2 = x2;
                            ly2 = y2;
                            canSetLevelForDraw = true;
                        }
                    }
                } else {
                    // Same threshold logic as the hot branch, using the cool palette.
                    mPaint.setColor(Constants.coolColors[i - 3]);
                    if(isHolding) {
                        if (62 - i > holdingValue) {
                            mPaint.setAlpha(40);
                        } else if (62 - i <= holdingValue && !canSetLevelForDraw) {
                            lx1 = x1;
                            ly1 = y1;
                            lx2 = x2;
                            ly2 = y2;
                            canSetLevelForDraw = true;
                        }
                    }else {
                        if (62 - i > level * 10) {
                            mPaint.setAlpha(40);
                        } else if (62 - i <= level * 10 && !canSetLevelForDraw) {
                            lx1 = x1;
                            ly1 = y1;
                            lx2 = x2;
                            ly2 = y2;
                            canSetLevelForDraw = true;
                        }
                    }
                }
            }else {
                // When off, the knob is parked on the last tick, i = 63.
                mPaint.setColor(Color.parseColor("#80ffffff"));
                if(i == 63){
                    lx1 = x1;
                    ly1 = y1;
                    lx2 = x2;
                    ly2 = y2;
                    canSetLevelForDraw = true;
                }
            }
            canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, mPaint);
        }

        Paint mPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        px = (int) Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, r.getDisplayMetrics()));
        mPaint1.setColor(Color.parseColor("#CCFFFFFF"));
        // The knob is centred on the midpoint of the chosen tick.
        canvas.drawCircle((float) ((lx2+lx1) / 2), (float) ((ly2+ly1) / 2), px, mPaint1);
    }

    /**
     * Converts a touch point to holdingValue by its angle around (0, height/2). acos of x over the
     * distance gives the angle from the x axis, negated for touches below the centre. l rescales
     * that angle to 0 at the lower end of the span and 1 at the upper end, and only values in [0,
     * 1] are stored, times 61 and truncated. A touch level with the centre gives angle 0, l about
     * 0.46 and holdingValue about 28. A touch exactly on the centre gives 0/0 = NaN, which fails
     * the range test.
     */
    private void updateSliderState(int x, int y){
        int delta_y = this.getHeight()/2 - y;
        double angle = Math.acos(x / Math.sqrt(Math.pow(x, 2) + Math.pow(delta_y, 2)));
        if(delta_y < 0){
            angle = -angle;
        }
        double l = (angle - (-Math.PI/2 + this.angle*7)) / (Math.PI - this.angle*9);
        if(l >= 0 && l <= 1){
            holdingValue = (int)(l * 61);
        }
    }

    /**
     * Rounds holdingValue to a level at the end of a drag, then reports level and isOn to the
     * handler if one is set. In nature mode, 0–24 gives 2 and switches on, 25–44 gives 4, and 45
     * up gives 6. Otherwise, below 5 switches off and keeps the old level. Bands of ten centred on
     * 10 to 50 give levels 1 to 5, and 55 up gives 6, so 37 gives 4 and the knob redraws at
     * threshold 40.
     */
    private void snapToLevel(){
        if(mIsNature){
            if(holdingValue >= 0 && holdingValue < 25){
                level = 2;
                isOn = true;
            }else if(holdingValue >= 25 && holdingValue < 45){
                level = 4;
            }else if(holdingValue >= 45){
                level = 6;
            }
        }else {
            if (holdingValue < 5) {
                isOn = false;
            } else if (holdingValue >= 5 && holdingValue < 15) {
                level = 1;
            } else if (holdingValue >= 15 && holdingValue < 25) {
                level = 2;
            } else if (holdingValue >= 25 && holdingValue < 35) {
                level = 3;
            } else if (holdingValue >= 35 && holdingValue < 45) {
                level = 4;
            } else if (holdingValue >= 45 && holdingValue < 55) {
                level = 5;
            } else if (holdingValue >= 55) {
                level = 6;
            }
        }
        if (mLevelCompletion != null) {
            mLevelCompletion.levelHasBeenSet(level, isOn);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider consumes no touches.
        if (!isEnabled()) {
            return false;
        }
        // The listener's onDown returns true, so ACTION_DOWN reports handled, which keeps the rest
        // of the gesture coming to this view. This result is also what the method returns.
        boolean result = mDetector.onTouchEvent(event);

        int yCenterSpring = (int) ((this.getHeight()) / 2);
        int xCenterSpring = (int) event.getX();

        int sliderSize = 0;
        if (isTablet(getContext())) {
            sliderSize = (int) (this.getWidth());
        }else {
            sliderSize = (int) (this.getWidth());
        }

        // A gesture starts only when the down event lands within px of some tick. Later events of
        // a started gesture are handled wherever they fall.
        boolean isSlide = checkSlide(event.getX(), event.getY());
        if(!isSlide && event.getAction() == MotionEvent.ACTION_DOWN){
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing switches the slider on and shows holdingValue at once.
                isHolding = true;
                isOn = true;
                updateSliderState((int)event.getX(), (int)event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isHolding = false;
                // Lets the parent intercept touches again before the level is settled.
                getParent().requestDisallowInterceptTouchEvent(false);
                snapToLevel();
                break;
            case MotionEvent.ACTION_MOVE:
                updateSliderState((int)event.getX(), (int)event.getY());
                break;
        }
        // Redraws after every event so the knob follows the finger, then jumps to the snapped
        // level.
        invalidate();
        return result;
    }

    /**
     * Hit-tests a point against each tick's bounding box, widened by px on every side, and stops
     * at the first hit. It scans ticks 2 to 62, one step toward the top from the drawn 3 to 63,
     * and logs each box checked.
     */
    private boolean checkSlide(float x, float y){
        for (int i = 2; i <= 62; i++) {
            double x1 = (this.getWidth() * 0.92) * Math.cos(angle * i - Math.PI / 2);
            double y1 = this.getHeight() / 2 + (this.getWidth() * 0.92) * Math.sin(angle * i - Math.PI / 2);
            double x2 = (this.getWidth() * 0.76) * Math.cos(angle * i - Math.PI / 2);
            double y2 = this.getHeight() / 2 + (this.getWidth() * 0.76) * Math.sin(angle * i - Math.PI / 2);
            Log.d(TAG, "checkSlide: x1=" + x1 + ",y1=" + y1 + ",x2=" + x2 + ",y2=" + y2);
            double left_x = Math.min(x1, x2);
            double right_x = Math.max(x1, x2) + px;
            double top_y = Math.min(y1, y2) - px;
            double boottom_y = Math.max(y1, y2) + px;
            if(left_x - px < x && x < right_x && top_y < y && y< boottom_y){
                return true;
            }
        }
        return false;
    }

    /**
     * Claims every down event so the detector reports it handled.
     */
    class mListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Two-argument constructor used for layout inflation. It creates the detector that
     * onTouchEvent needs.
     */
    public LevelSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(getContext(), new mListener());
    }

    public void setIsNature(boolean isNature){
        this.mIsNature = isNature;
    }

    /**
     * Sets the state from outside without calling the completion handler.
     */
    public void setOnState(boolean onState){
        isOn = onState;
        invalidate();
    }

    /**
     * snapToLevel produces 1 to 6, and onDraw reads this as threshold level * 10.
     */
    public void setCurrentLevel(int currentLevel){
        level = currentLevel;
        invalidate();
    }

    public void setIsHot(boolean isHot){
        this.isHot = isHot;
        invalidate();
    }

    public boolean getIsOn(){
        return isOn;
    }

    public int getLevel(){
        return level;
    }

    /**
     * Counts as a tablet when AppUtils.isNotLargePhone() is true and the screen size class is
     * LARGE or bigger.
     */
    private boolean isTablet(Context context) {
        return AppUtils.isNotLargePhone() && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
