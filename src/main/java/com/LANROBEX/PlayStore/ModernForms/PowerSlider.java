/*
 * Draws a power level as an arc of 61 ticks on the left half of a circle centred on the middle of
 * the view's right edge, with a round knob on the tick that matches the current 0–100 power, and
 * lets the user drag along the arc to change it. A touch must start on a tick. onTouchEvent then
 * turns each down and move into a power through updateSliderState, which reports it to
 * PowerSetCompletionHandler.powerHasBeenSet. On release, checkTheState snaps the value for G
 * devices, switches off at zero and reports through both handler methods. Each change calls
 * invalidate, so onDraw repaints from the shared power and isOn fields.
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

public class PowerSlider extends View {
    private static final String TAG = "PowerSlider";
    /**
     * Knob radius in pixels (16dp), set only in onDraw, so checkSlide adds no hit margin until the
     * first draw.
     */
    private int px;
    private boolean isOn=false;
    private int power=0;
    /**
     * Angular step between ticks; drawn ticks use multiples 7 to 67 of it, so the arc spans 60
     * steps, or 60π/70 radians.
     */
    private double angle=Math.PI/70;
    private boolean isHolding=false;
    /**
     * When true, checkTheState snaps a released drag to either 0 or 100.
     */
    private boolean isGDevice=false;
    private PowerSetCompletionHandler mPowerCompletion;
    public void setmPowerCompletion(PowerSetCompletionHandler mPowerCompletion) {
        this.mPowerCompletion = mPowerCompletion;
    }
    /**
     * powerHasBeenSet fires on each down and move and again on release, while powerUpLatest fires
     * only on release, after any snapping.
     */
    public interface PowerSetCompletionHandler{
        void powerHasBeenSet(int power,boolean isOn);
        void powerUpLatest(int power,boolean isOn);
    }
    public PowerSlider(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // end points of the segment the knob is drawn on
        double x1=0;
        double x2=0;
        double y1=0;
        double y2=0;
        Resources r= getResources();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float strokeWidth =  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics()));
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStrokeWidth(strokeWidth);
        int flag=0;
        // Each i gives one tick at screen angle i·angle+π/2 around (width, height/2), between
        // radii 0.92·width and 0.76·width; since y grows downwards, i=7 is the bottom end (power
        // 0) and i=67 the top (power 100).
        for (int i=7;i<=67;i++){
            double lineX1 =getWidth() +(getWidth()-getWidth ()*0.08)*Math.cos(angle*i+Math.PI/2) ;
            double lineY1=(getHeight()/2+(getWidth()-getWidth ()*0.08)*Math.sin(angle*i+Math.PI/2));
            double lineX2 =getWidth() +(getWidth()-getWidth ()*0.24)*Math.cos(angle*i+Math.PI/2) ;
            double lineY2=(getHeight()/2+(getWidth()-getWidth ()*0.24)*Math.sin(angle*i+Math.PI/2));
            if(isOn) {
                // Constants.powerColors must hold at least 61 colours, one per tick.
                paint.setColor(Constants.powerColors[i-7]);
                // Tick percentage, e.g. i=37 gives 50.0; ticks above power are dimmed, and the
                // first tick at or above power gets the knob, so power 51 puts the knob on i=38
                // (51.67).
                double d = (i-7)/ (double) 60 * 100;
                if(d>power){
                    paint.setAlpha(40);
                    if(flag==0){
                        x1=lineX1;
                        y1=lineY1;
                        x2=lineX2;
                        y2=lineY2;
                        flag=1;
                    }
                }
                else if(d==power){
                    if(flag==0){
                        x1=lineX1;
                        y1=lineY1;
                        x2=lineX2;
                        y2=lineY2;
                        flag=1;
                    }
                }
            }
            else{
                // When off, every tick is translucent white and the knob sits on the bottom tick.
                paint.setColor(Color.parseColor("#80ffffff"));
                if(i==7){
                    x1=lineX1;
                    y1=lineY1;
                    x2=lineX2;
                    y2=lineY2;
                    flag=1;
                }
            }
            canvas.drawLine((float)lineX1,(float)lineY1,(float)lineX2,(float)lineY2,paint);
        }
        Paint bgPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        px =  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics()));
        bgPaint.setColor(Color.parseColor("#CCFFFFFF"));
        // The knob is centred on the midpoint of the chosen tick.
        canvas.drawCircle((float) ((x1+x2)/2), (float) ((y1+y2)/2), px, bgPaint);
    }
    /**
     * Called on release. For G devices a power below 50 becomes 0 and 50 or more becomes 100; then
     * any power of 0 or less switches the slider off, and both callbacks receive the final value.
     */
    private void checkTheState(){
        if(isGDevice){
            if(power<50){
                power=0;
            }else{
                power=100;
            }
        }
        if(power<=0){
            isOn=false;
        }
        if(mPowerCompletion !=null){
            mPowerCompletion.powerHasBeenSet(power,isOn);
            mPowerCompletion.powerUpLatest(power,isOn);
        }
    }

    /**
     * Converts a touch point into power by its angle around (width, height/2): mX grows leftwards
     * and mY upwards, acos gives 0..π, and the sign of mY extends the angle below the centre.
     */
    private void updateSliderState(int x, int y){
        int mY=getHeight()/2-y;
        int mX=getWidth()-x;
        double Angle = Math.acos(mX / Math.sqrt(Math.pow(mX, 2) + Math.pow(mY, 2)));
        if(mY<0){
            Angle = -Angle;
        }
        // The bottom tick lies at 7·angle−π/2 = −0.4π, which maps to 0, and the divisor is 61
        // steps: a touch on the middle tick i=37 (angle 2π/70) gives 30/61 = 0.49, so power 49,
        // and the top tick gives 60/61, so power 98. A touch exactly at the centre gives NaN, so
        // no branch runs and power is unchanged.
        double newResult = (Angle - (angle*7-Math.PI/2))/(Math.PI-angle*9);
        if(newResult >=0&& newResult <=1){
            this.power = (int) (newResult*100);
        }else if(newResult <=0){
            this.power = 0;
        }else if(newResult >=1){
            this.power = 100;
        }
        if(mPowerCompletion !=null){
            mPowerCompletion.powerHasBeenSet(power,isOn);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event and its result is returned; for a down it is true because
        // mListener.onDown returns true.
        boolean a=mDetector.onTouchEvent(event);
        int mY=(int)event.getY()-getHeight()/2;
        int mX=(int)event.getX()-getWidth();
        // mR is only logged.
        int mR;
        if(isTablet(getContext())){
             mR =getWidth()-px*5;
        }else{
            mR =getWidth()-px*3;
        }
        Log.d(TAG, "dY =" + mY + ",dX =" + mX + ",dR =" + mR);
        // a touch may only start on the slider; moves and lifts are handled anywhere
        if(checkSlide(event.getX(),event.getY())||(event.getAction()!=MotionEvent.ACTION_DOWN)) {
            switch (event.getAction()){
                // A down on the arc switches the slider on before computing power, so
                // powerHasBeenSet reports isOn as true.
                case MotionEvent.ACTION_DOWN:{
                    isOn=true;
                    isHolding=true;
                    updateSliderState((int) event.getX(),(int) event.getY());
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    updateSliderState((int) event.getX(),(int) event.getY());
                    break;
                }
                // Release ends the hold and applies snapping and the off-at-zero rule; other
                // actions, such as cancel, only cause a redraw.
                case MotionEvent.ACTION_UP:{
                    isHolding=false;
                    checkTheState();
                    break;
                }
                default:break;
            }
            invalidate();
            return a;
        }
        else {
            return false;
        }
    }
    /**
     * Hit test: true when the point lies within px of the bounding box of any tick at steps 8 to
     * 68, one step above the drawn ticks 7 to 67.
     */
    private  boolean checkSlide(float x,float y){
        double x1 =0;
        double x2 = 0;
        double y1 = 0;
        double y2 = 0;
        for (int i=8;i<=68;i++){
            x1 =getWidth() +(getWidth()-getWidth ()*0.08)*Math.cos(angle*i+Math.PI/2) ;
            y1=(getHeight()/2+(getWidth()-getWidth ()*0.08)*Math.sin(angle*i+Math.PI/2));
            x2 =getWidth() +(getWidth()-getWidth ()*0.24)*Math.cos(angle*i+Math.PI/2) ;
            y2=(getHeight()/2+(getWidth()-getWidth ()*0.24)*Math.sin(angle*i+Math.PI/2));
            Log.d(TAG, "checkSlide: x1="+x1+",y1="+y1+",x2="+x2+",y2="+y2);
            if((Math.min(x1,x2)-px)<x&&x<(Math.max(x1,x2)+px)&&(Math.min(y1,y2)-px)<y&&y<(Math.max(y1,y2)+px)){
                return true;
            }
        }
        return false;
    }
    public void setOnState(boolean b){
        this.isOn =b;
        invalidate();
    }
    public boolean getIsOn(){
        return isOn;
    }
    public boolean getIsHolding(){
        return isHolding;
    }
    public int getPower() {
        return power;
    }

    /**
     * Sets power without notifying the handler; only a redraw follows.
     */
    public void setCurrentPower(int mPower){
        this.power = mPower;
        invalidate();
    }
    public void setGStatePower(boolean b, int mPower){
        this.isOn =b;
        this.power = mPower;
        invalidate();
    }
    /**
     * Takes effect at the next release and does not redraw.
     */
    public void setisGDevice(boolean mGDevice){
        this.isGDevice =mGDevice;
    }
    /**
     * Custom View Detector
     */
    GestureDetector mDetector = new GestureDetector(getContext(), new mListener());
    /**
     * Only onDown is overridden; the mDetector field built with this listener is created after the
     * View constructor, so getContext() is already available.
     */
    class  mListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true; // claim the gesture so later events are delivered
        }
    }
    /**
     * Affects only the mR value that onTouchEvent logs; a large or bigger screen layout counts
     * only when AppUtils.isNotLargePhone() also returns true.
     */
    private boolean isTablet(Context context) {
        return  AppUtils.isNotLargePhone() &&(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
