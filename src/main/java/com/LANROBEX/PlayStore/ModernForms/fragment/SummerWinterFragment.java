/*
 * Lets the user pick between a summer and a winter mode, then returns the choice to MainActivity
 * on OK or reports a cancel. The starting choice is the boolean passed to newInstance, which
 * onCreate reads into isWinter. The two mode buttons flip isWinter and call updateSelections to
 * restyle both halves. onViewCreated applies the first styling once all views exist, and the OK
 * and Cancel handlers reach the host only while mContext is a MainActivity.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;

public class SummerWinterFragment extends Fragment {
    private static final String PARAMS_IS_WINTER = "is_winter";

    Button summerButton;
    Button winterButton;
    TextView summerMode;
    TextView summerDetail;
    TextView winterMode;
    TextView winterDetail;

    Button cancelButton;
    Button okButton;

    ImageView summerIcon;
    ImageView winterIcon;

    View mView;
    Context mContext;

    /**
     * Current choice, where false means summer. It stays false when there are no arguments or the
     * key is absent. Toggles live only in this field, so a recreated fragment reads the argument
     * value again in onCreate.
     */
    boolean isWinter = false;

    public SummerWinterFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the starting mode in the arguments; newInstance(true) makes onCreate set isWinter to
     * true, and the first updateSelections highlights winter.
     */
    public static SummerWinterFragment newInstance(boolean params1) {
        SummerWinterFragment fragment = new SummerWinterFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAMS_IS_WINTER, params1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isWinter = getArguments().getBoolean(PARAMS_IS_WINTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_summer_winter, container, false);
        summerButton = (Button)mView.findViewById(R.id.sw_summer_button);
        winterButton = (Button)mView.findViewById(R.id.sw_winter_button);
        cancelButton = (Button)mView.findViewById(R.id.sw_cancel_button);
        okButton = (Button)mView.findViewById(R.id.sw_ok_button);

        summerMode = (TextView)mView.findViewById(R.id.sw_summermode_textview);
        winterMode = (TextView)mView.findViewById(R.id.sw_wintermode_textview);
        summerDetail = (TextView)mView.findViewById(R.id.sw_summerdetail_textview);
        winterDetail = (TextView)mView.findViewById(R.id.sw_winterdetail_textview);

        summerIcon = (ImageView)mView.findViewById(R.id.sw_summer_icon);
        winterIcon = (ImageView)mView.findViewById(R.id.sw_winter_icon);

        // Switches only when the mode actually changes, so tapping the side that is already
        // selected leaves the views untouched.
        summerButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (isWinter) {
                    isWinter = false;
                    updateSelections();
                }
            }
        });

        winterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!isWinter) {
                    isWinter = true;
                    updateSelections();
                }
            }
        });

        cancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // While detached, mContext is null and the tap is ignored.
                if (mContext instanceof MainActivity) {
                    MainActivity activity = (MainActivity)mContext;
                    activity.didClickCancelFanSwitch();
                }
            }
        });

        // Sends the current isWinter, so the host receives the last toggled value rather than the
        // argument given to newInstance.
        okButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mContext instanceof MainActivity) {
                    MainActivity activity = (MainActivity)mContext;
                    activity.didClickOKFanSwithWithOption(isWinter);
                }
            }
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updateSelections uses every view field, so it must run after onCreateView has assigned
        // them; calling it earlier would throw NullPointerException.
        updateSelections();
    }

    /**
     * Both branches set all eight properties: both button backgrounds, both icons and all four
     * text colors. The result therefore never depends on the previous styling. The selected button
     * gets #3100ffff, cyan at alpha 0x31 of 0xff, and the other turns transparent. The selected
     * side's texts take #EFB211 for winter or #00ffff for summer, and the other side's texts turn
     * white.
     */
    public void updateSelections() {
        if (isWinter) {
            summerButton.setBackgroundColor(Color.TRANSPARENT);
            winterButton.setBackgroundColor(Color.parseColor("#3100ffff"));
            summerIcon.setImageDrawable(getResources().getDrawable(R.drawable.winter_mode_inactive));
            winterIcon.setImageDrawable(getResources().getDrawable(R.drawable.summer_mode_active));
            summerDetail.setTextColor(Color.parseColor("#ffffff"));
            summerMode.setTextColor(Color.parseColor("#ffffff"));
            winterDetail.setTextColor(Color.parseColor("#EFB211"));
            winterMode.setTextColor(Color.parseColor("#EFB211"));
        } else {
            winterButton.setBackgroundColor(Color.TRANSPARENT);
            summerButton.setBackgroundColor(Color.parseColor("#3100ffff"));
            summerIcon.setImageDrawable(getResources().getDrawable(R.drawable.winter_mode_active));
            winterIcon.setImageDrawable(getResources().getDrawable(R.drawable.summer_mode_icon_inactive));
            winterDetail.setTextColor(Color.parseColor("#ffffff"));
            winterMode.setTextColor(Color.parseColor("#ffffff"));
            summerDetail.setTextColor(Color.parseColor("#00ffff"));
            summerMode.setTextColor(Color.parseColor("#00ffff"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needed by the OK and Cancel handlers for the host check; cleared in onDetach.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
