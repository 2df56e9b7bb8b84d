/*
 * Inflates the first add-device step and starts an endless left-slide animation on its animation
 * image.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddDeviceStepOne#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddDeviceStepOne extends Fragment  {

    public static AddDeviceStepOne newInstance() {
        AddDeviceStepOne fragment = new AddDeviceStepOne();
        return fragment;
    }
    public AddDeviceStepOne() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_add_device_step_one, container, false);
        ImageView animationImage = mView.findViewById(R.id.step_one_animation);

        ImageView imageView = mView.findViewById(R.id.step_one_arrow_image);
        ConstraintLayout constraintLayout = mView.findViewById(R.id.step_one_constraintlayout);

        // Converts 100dp to whole pixels for the current density, so a density of 2.0 gives 200
        // and 2.625 gives 262.5, rounded to 263.
        float px= Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100,
                getResources().getDisplayMetrics()
        ));
        // Moves the image from its own position to px pixels left with no vertical change. Each
        // pass lasts 1500 ms after a 500 ms start offset, and with an infinite repeat count it
        // jumps back and plays again until the view is gone.
        TranslateAnimation animate = new TranslateAnimation(0,-px,0,0);
        animate.setDuration(1500);
        animate.setStartOffset(500);
        animate.setRepeatCount(Animation.INFINITE);
        animationImage.startAnimation(animate);
        return mView;
    }
}
