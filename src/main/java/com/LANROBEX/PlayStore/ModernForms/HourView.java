/*
 * Draws a day's schedule as draggable circles over a 24-column hour grid and lets the user change
 * or delete each point by touch. onDraw places each WeeklySchedule across by hour and minute
 * increment, and up or down by brightness or fan speed. It also rebuilds the hit lists thumbViews
 * and allDeletes in the same order as allThumbs. onTouchEvent uses those lists to pick a thumb,
 * drag its value or remove it. Touch handling runs only while ShadowManager allows control, and a
 * long press on a thumb switches into delete mode.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.Objects.WeeklySchedule;

import java.util.ArrayList;
import java.util.HashMap;

public class HourView extends View
{
	private static final String TAG = "HourView";
	/**
	 * Holds the caller's list itself, so a delete made here also removes the item from that list.
	 */
	ArrayList<WeeklySchedule> allThumbs = new ArrayList<WeeklySchedule>();
	boolean isLight = true;
	/**
	 * Each map holds the "X", "Y" and "R" of one drawn circle; index i matches allThumbs index i,
	 * which inCircle relies on.
	 */
	ArrayList<HashMap<String, Float>> thumbViews = new ArrayList<HashMap<String, Float>>();
	/**
	 * Filled only in editing mode, with one entry per thumb, so its indexes also match allThumbs.
	 */
	ArrayList<HashMap<String, Float>> allDeletes = new ArrayList<HashMap<String, Float>>();
	boolean gotCircle = false;
	boolean isEditing = false;
	WeeklySchedule currentEdit;
	WeeklySchedule currentDelete;
	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * view's context here.
	 */
	GestureDetector mDetector = new GestureDetector(this.getContext(), new mListener());


	public HourView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public void setThumbs(ArrayList<WeeklySchedule> thumbs)
	{
		this.allThumbs = thumbs;
		invalidate();
	}
	
	public void setIsLight(boolean isLight)
	{
		this.isLight = isLight;
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Resources resources = getResources();
		Paint cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		float strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)0.5, resources.getDisplayMetrics()));
	    // Each hour column is 75dp wide and the thumb radius is 18.75dp, both rounded to whole
	    // pixels.
	    float boxHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)50*1.5f, resources.getDisplayMetrics()));
		float thumbRadii = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)25/2 *1.5f, resources.getDisplayMetrics()));
	    
		cPaint.setStrokeWidth(strokeWidth);
		
		for (int i = 0; i < 24; i++)
		{
			cPaint.setColor(Color.parseColor("#ffffffff"));
			// Lines are offset by one thumb radius so that a thumb at minute zero is centred on
			// its hour line.
			canvas.drawLine(thumbRadii+boxHeight*i, 0, thumbRadii+boxHeight*i, getHeight(), cPaint);
		}

		// Hit areas are rebuilt on every draw so that they always match the current positions.
		thumbViews = new ArrayList<HashMap<String, Float>>();
		allDeletes = new ArrayList<HashMap<String, Float>>();
		for (WeeklySchedule weeklySchedule : allThumbs)
		{
			cPaint.setColor(Color.WHITE);
			cPaint.setStrokeWidth(1);
			cPaint.setStyle(Paint.Style.FILL);
			float backgroundHeight = getHeight() - thumbRadii*1;
			float preVal;
			if (isLight)
				preVal = weeklySchedule.getBrightness();
			else
				preVal = weeklySchedule.getSpeed()*16.66f;
			
			// A value of 100 maps to the top and 0 maps to backgroundHeight; with height 300 and
			// radius 19 that is 281, so brightness 50 sits at y 140.5.
			float finalYIdx = backgroundHeight * ( (100 - preVal)/100 ) ;
			float correction = finalYIdx - thumbRadii;
			// Pushes a thumb down until it sits a full radius below the top edge; brightness 100
			// at y 0 moves to y 19.
			if (correction < 0)
				finalYIdx += -correction;
			float finalXIdx = boxHeight*weeklySchedule.getHour() + thumbRadii;
			// Half past sits in the middle of the column, later minutes one radius right of it and
			// earlier nonzero minutes one radius left, which gives three positions within an hour.
			if (weeklySchedule.getIncrement() == 30)
				finalXIdx = finalXIdx + boxHeight/2;
			else if (weeklySchedule.getIncrement() > 30)
				finalXIdx = finalXIdx + boxHeight/2 + thumbRadii;
			else if (weeklySchedule.getIncrement() < 30 && weeklySchedule.getIncrement() > 0)
				finalXIdx = finalXIdx + boxHeight/2 - thumbRadii;
			canvas.drawCircle(finalXIdx, finalYIdx, thumbRadii, cPaint);
			
			if (isEditing)
			{
				Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				deletePaint.setColor(Color.parseColor("#ffffff"));
				deletePaint.setTextSize(thumbRadii/1.75f);
				deletePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				deletePaint.setTextAlign(Paint.Align.CENTER);
				
				HashMap<String, Float> deleteHitArea = new HashMap<String, Float>();
				// Near the bottom the delete button goes above the thumb, otherwise below it
				if (finalYIdx > getHeight() - getHeight()*0.25)
				{
					cPaint.setColor(Color.BLACK);
					canvas.drawCircle(finalXIdx, finalYIdx-2.25f*thumbRadii, thumbRadii, cPaint);
					canvas.drawText("Delete", finalXIdx, finalYIdx-2.25f*thumbRadii-(deletePaint.descent() + deletePaint.ascent()) / 2, deletePaint);
					deleteHitArea.put("Y", finalYIdx-2.25f*thumbRadii);
				}
				else
				{
					cPaint.setColor(Color.BLACK);
					canvas.drawCircle(finalXIdx, finalYIdx+2.25f*thumbRadii, thumbRadii, cPaint);
					canvas.drawText("Delete", finalXIdx, finalYIdx+2.25f*thumbRadii-(deletePaint.descent() + deletePaint.ascent()) / 2, deletePaint);
					deleteHitArea.put("Y", finalYIdx+2.25f*thumbRadii);
				}
				deleteHitArea.put("X", finalXIdx);
				deleteHitArea.put("R", thumbRadii);
				allDeletes.add(deleteHitArea);
			}
			
			HashMap<String, Float> thumbHitArea = new HashMap<String, Float>();
			thumbHitArea.put("X", finalXIdx);
			thumbHitArea.put("Y", finalYIdx);
			thumbHitArea.put("R", thumbRadii);
			thumbViews.add(thumbHitArea);
			
			Paint tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			tPaint.setStyle(Paint.Style.STROKE);
			tPaint.setStrokeWidth(4.0f);
			tPaint.setShader(new LinearGradient(finalXIdx, finalYIdx-thumbRadii*2, finalXIdx, finalYIdx+thumbRadii*2, Color.BLACK, Color.YELLOW, Shader.TileMode.MIRROR) );
			canvas.drawCircle(finalXIdx, finalYIdx, thumbRadii, tPaint);

			Paint cPaintN = new Paint(Paint.ANTI_ALIAS_FLAG);
			cPaintN.setColor(Color.parseColor("#18DCE3"));
			cPaintN.setTextSize(thumbRadii/2);
			cPaintN.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			cPaintN.setTextAlign(Paint.Align.CENTER);
			
			if (isLight)
			{
				// A value of 0 shows OFF instead of a number, and the speed branch below does the
				// same.
				if (weeklySchedule.getBrightness() > 0)
					canvas.drawText(weeklySchedule.getBrightness() + "%", finalXIdx, finalYIdx-(cPaintN.descent() + cPaintN.ascent()) / 2, cPaintN);
				else
					canvas.drawText("OFF", finalXIdx, finalYIdx-(cPaintN.descent() + cPaintN.ascent()) / 2, cPaintN);
			}
			else
			{
				if (weeklySchedule.getSpeed() > 0)
					canvas.drawText(String.valueOf(weeklySchedule.getSpeed()), finalXIdx, finalYIdx-(cPaintN.descent() + cPaintN.ascent()) / 2, cPaintN);
				else
					canvas.drawText("OFF", finalXIdx, finalYIdx-(cPaintN.descent() + cPaintN.ascent()) / 2, cPaintN);
			}
		
		}

		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the detector first; because mListener.onDown returns true, the
		// detector keeps following the gesture and can report long presses.
		boolean result = mDetector.onTouchEvent(event);
		if(ShadowManager.getInstance().getCanControl()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					int Xevent = (int) event.getX();
					int Yevent = (int) event.getY();
					if (isEditing) {
						// In delete mode, a tap on a delete circle removes that thumb and
						// broadcasts it locally as "AThumbHasBeenDeleted", with a one-item list
						// under "DeleteThumbs". A tap on a thumb leaves delete mode.
						if (inDelete(Xevent, Yevent)) {
						/*Confirm delete*/
							if (currentDelete != null) {
								allThumbs.remove(currentDelete);
								Intent intent = new Intent("AThumbHasBeenDeleted");
								ArrayList<WeeklySchedule> deleteList = new ArrayList<WeeklySchedule>();
								deleteList.add(currentDelete);
								intent.putExtra("DeleteThumbs", deleteList);
								LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
								currentDelete = null;
							}
						} else if (inCircle(Xevent, Yevent)) {
							currentEdit = null;
							isEditing = false;
						}
					} else {
						// inCircle also sets currentEdit, which the move case then drags, and the
						// parent is told not to intercept so that scrolling does not take over the
						// drag.
						gotCircle = inCircle(Xevent, Yevent);
						if (gotCircle) {
							getParent().requestDisallowInterceptTouchEvent(true);
						}
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					int Xevent = (int) event.getX();
					int Yevent = (int) event.getY();
					if (!isEditing) {
						if (gotCircle && currentEdit != null) {
							// Dragging is off while in delete mode.
							updateWeekelyScheduleWithValue(Yevent);
						}
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Lifting the finger ends the drag, clears the selection and gives touch
					// interception back to the parent.
					getParent().requestDisallowInterceptTouchEvent(false);
					currentEdit = null;
					currentDelete = null;
					gotCircle = false;
					break;
				}
			}
		}
			// Redraws after every event so that dragged values and hit areas update at once.
			invalidate();
			return result;
	}
	
	private void updateWeekelyScheduleWithValue(int y)
	{
		if (currentEdit == null)
			return;
		int bgH = getHeight();
		// Clamps y to the view so the computed percentage stays within 0 to 100.
		if (y > bgH) y = bgH;
		if (y < 0) y = 0;
		if (isLight)
		{
			// For example, height 300 and y 75 give 225/300*100 = 75 percent.
			currentEdit.setBrightness((int)((float)(bgH-y)/(float)bgH*100));
		}
		else
		{
			// Maps the percentage to speed steps: above 84 is 6, 69–84 is 5, 53–68 is 4, 47–52 is
			// 3, 31–46 is 2, 15–30 is 1, and 14 or below is 0, so 60 gives 4.
			int calSpeed = (int)((float)(bgH-y)/(float)bgH*100);
			if (calSpeed > 84)
				currentEdit.setSpeed(6);
			else if (calSpeed <= 84 && calSpeed > 68)
				currentEdit.setSpeed(5);
			else if (calSpeed <= 68 && calSpeed > 52)
				currentEdit.setSpeed(4);
			else if (calSpeed <= 52 && calSpeed > 46)
				currentEdit.setSpeed(3);
			else if (calSpeed <= 46 && calSpeed > 30)
				currentEdit.setSpeed(2);
			else if (calSpeed <= 30 && calSpeed > 14)
				currentEdit.setSpeed(1);
			else if (calSpeed <= 14)
				currentEdit.setSpeed(0);
		}
	}
	
	private boolean inCircle(float x, float y)
	{
		for (HashMap<String, Float> hitArea : thumbViews)
		{
			float xx = hitArea.get("X");
			float yy = hitArea.get("Y");
			float rr = hitArea.get("R");
			// A hit must be strictly inside the circle, and where circles overlap the first match
			// in list order wins.
			if (Math.pow(x - xx, 2) + Math.pow(y - yy, 2) < Math.pow(rr, 2))
			{
				currentEdit = allThumbs.get(thumbViews.indexOf(hitArea));
				return true;
			}
		}
		return false;
	}
	
	private boolean inDelete(float x, float y)
	{
		if (allDeletes.size() > 0)
		{
			for (HashMap<String, Float> hitArea : allDeletes)
			{
				float xx = hitArea.get("X");
				float yy = hitArea.get("Y");
				float rr = hitArea.get("R");
				if (Math.pow(x - xx, 2) + Math.pow(y - yy, 2) < Math.pow(rr, 2))
				{
					// Records the thumb that owns the touched delete circle, using the shared
					// index.
					currentDelete = allThumbs.get(allDeletes.indexOf(hitArea));
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Turns a long press into delete mode when the press began on a thumb, and leaves delete mode
	 * otherwise.
	 */
	class mListener extends GestureDetector.SimpleOnGestureListener {
		
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	    
	    @Override
	    public void onLongPress(MotionEvent e) {
	    	if (gotCircle)
	    	{
	    		isEditing = true;
	    		invalidate();
	    	}
	    	else
	    	{
	    		isEditing = false;
	    		invalidate();
	    	}
	    }

	}
}
