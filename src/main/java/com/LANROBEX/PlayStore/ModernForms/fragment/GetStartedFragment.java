/*
 * Shows a start screen with a looping slide hint and passes a fling on the screen to the host
 * activity. onCreateView inflates the layout, slides one image left again and again, and sends
 * every touch on the root view to a GestureDetector whose onFling calls didSwipeAwayView on the
 * LoginActivity.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;

public class GetStartedFragment extends Fragment {
    /**
     * Root view from onCreateView; its touch listener feeds the gesture detector.
     */
    View mView;

    public static GetStartedFragment newInstance() {
        GetStartedFragment fragment = new GetStartedFragment();
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        mView = inflater.inflate(R.layout.fragment_get_started, container, false);


        final ImageView stepOneAnimation;
        final ImageView stepOneArrowAnimation;
        final ConstraintLayout animationContainer;

        stepOneAnimation = mView.findViewById(R.id.step_one_animation2);
        stepOneArrowAnimation = mView.findViewById(R.id.step_one_arrow_image2);
        animationContainer = mView.findViewById(R.id.frameLayout28);

        // Moves the image from its own position to 100 px left in absolute pixels with no vertical
        // motion, taking 1.5 s per pass after a 0.5 s start offset and repeating without end.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, -100f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(1500L);
        anim.setStartOffset(500L);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setRepeatCount(Animation.INFINITE);
        stepOneAnimation.startAnimation(anim);

        final GestureDetector gesture = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {

                    public static final String TAG = "Gesture:";

                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true claims the gesture; otherwise the detector ignores the
                        // later events and onFling never fires.
                        return true;
                    }


                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        Log.i(TAG, "onFling has been called!");

                        // A null activity after detach is skipped; a host that is not a
                        // LoginActivity makes the cast throw ClassCastException.
                        LoginActivity loginActivity = (LoginActivity) getActivity();
                        if (loginActivity != null) {
                            loginActivity.didSwipeAwayView();
                        }

                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });

        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Every touch on the root view goes to the detector, and its result tells the view
                // whether the event was consumed.
                return gesture.onTouchEvent(e);
            }
        });

        return mView;
    }
}
