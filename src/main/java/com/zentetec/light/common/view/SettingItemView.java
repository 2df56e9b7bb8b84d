/*
 * Builds a settings row in code: the constructors read the XML attributes into a SettingItemBean,
 * and initView turns the bean into views. The view is vertical, holding a horizontal row above an
 * optional divider. Every row gets a name, a description, an indicator image and a switch; the
 * setting type only decides which of the last two is visible. After construction only the
 * description text, the switch state and the switch listener can be changed.
 */
package com.zentetec.light.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.LANROBEX.PlayStore.ModernForms.R;

/**
 * One row of a settings list: a name, a description (after the name or at the right end), and by
 * SettingType an indicator image, a switch or nothing, with an optional divider at the bottom.
 * It is set up from the XML attributes through a SettingItemBean.
 */
public class SettingItemView extends LinearLayout {

    private TextView mNameView;
    private TextView mDescView;
    private ImageView mIndicatorView;
    private SwitchCompat mSwitch;
    private View mDividerView;

    public SettingItemView(Context context) {
        this(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // The attributes are fully read into the bean before any child view exists, so initView
        // can read every value in any order.
        initView(readBean(context, attrs));
    }

    private SettingItemBean readBean(Context context, AttributeSet attrs) {
        // Each optional attribute is copied only when hasValue reports it, so a missing one leaves
        // the bean value unset and initView's own default applies.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView);
        String name = a.getString(R.styleable.SettingItemView_name);
        // With no settingType attribute the row is TEXT_INDICATOR and shows the indicator image. A
        // missing name becomes "", so the name view gets empty text rather than null.
        SettingItemBean bean = new SettingItemBean(
                a.getInt(R.styleable.SettingItemView_settingType, SettingType.TEXT_INDICATOR),
                name == null ? "" : name);
        if (a.hasValue(R.styleable.SettingItemView_nameSize)) {
            bean.setNameSize(a.getDimensionPixelSize(R.styleable.SettingItemView_nameSize, 0));
        }
        if (a.hasValue(R.styleable.SettingItemView_nameColor)) {
            bean.setNameColor(a.getColor(R.styleable.SettingItemView_nameColor, Color.BLACK));
        }
        if (a.hasValue(R.styleable.SettingItemView_nameMarginLeft)) {
            bean.setNameMarginLeft(a.getDimensionPixelSize(R.styleable.SettingItemView_nameMarginLeft, 0));
        }
        // The description and indicator drawable are copied even when missing, so the bean may
        // hold null for them; a null drawable leaves the image empty.
        bean.setDesc(a.getString(R.styleable.SettingItemView_desc));
        if (a.hasValue(R.styleable.SettingItemView_descSize)) {
            bean.setDescSize(a.getDimensionPixelSize(R.styleable.SettingItemView_descSize, 0));
        }
        if (a.hasValue(R.styleable.SettingItemView_descColor)) {
            bean.setDescColor(a.getColor(R.styleable.SettingItemView_descColor, Color.GRAY));
        }
        if (a.hasValue(R.styleable.SettingItemView_descPosition)) {
            bean.setDescPosition(a.getInt(R.styleable.SettingItemView_descPosition, DescPosition.RIGHT_OF_PARENT));
        }
        if (a.hasValue(R.styleable.SettingItemView_descMarginLeft)) {
            bean.setDescMarginLeft(a.getDimensionPixelSize(R.styleable.SettingItemView_descMarginLeft, 0));
        }
        bean.setIndicatorDrawable(a.getDrawable(R.styleable.SettingItemView_indicatorDrawable));
        if (a.hasValue(R.styleable.SettingItemView_indicatorMarginRight)) {
            bean.setIndicatorMarginRight(a.getDimensionPixelSize(R.styleable.SettingItemView_indicatorMarginRight, 0));
        }
        if (a.hasValue(R.styleable.SettingItemView_indicatorDrawablePadding)) {
            bean.setIndicatorDrawablePadding(a.getDimensionPixelSize(R.styleable.SettingItemView_indicatorDrawablePadding, 0));
        }
        if (a.hasValue(R.styleable.SettingItemView_isSwitchChecked)) {
            bean.setSwitchChecked(a.getBoolean(R.styleable.SettingItemView_isSwitchChecked, false));
        }
        if (a.hasValue(R.styleable.SettingItemView_switchMarginRight)) {
            bean.setSwitchMarginRight(a.getDimensionPixelSize(R.styleable.SettingItemView_switchMarginRight, 0));
        }
        if (a.hasValue(R.styleable.SettingItemView_isDividerEnable)) {
            bean.setDividerEnable(a.getBoolean(R.styleable.SettingItemView_isDividerEnable, false));
        }
        if (a.hasValue(R.styleable.SettingItemView_dividerWidth)) {
            bean.setDividerWidth(a.getDimensionPixelSize(R.styleable.SettingItemView_dividerWidth, 1));
        }
        if (a.hasValue(R.styleable.SettingItemView_dividerColor)) {
            bean.setDividerColor(a.getColor(R.styleable.SettingItemView_dividerColor, Color.LTGRAY));
        }
        if (a.hasValue(R.styleable.SettingItemView_dividerMarginLeft)) {
            bean.setDividerMarginLeft(a.getDimensionPixelSize(R.styleable.SettingItemView_dividerMarginLeft, 0));
        }
        if (a.hasValue(R.styleable.SettingItemView_dividerMarginRight)) {
            bean.setDividerMarginRight(a.getDimensionPixelSize(R.styleable.SettingItemView_dividerMarginRight, 0));
        }
        // The TypedArray must be recycled once all values are read, and it must not be read after
        // that.
        a.recycle();
        return bean;
    }

    private void initView(SettingItemBean bean) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A height of 0 with weight 1 gives the row all the height the divider does not use.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        mNameView = newTextView(context, bean.getName(), bean.getNameSize(), bean.getNameColor());
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.leftMargin = valueOf(bean.getNameMarginLeft(), 0);
        row.addView(mNameView, nameParams);

        mDescView = newTextView(context, bean.getDesc(), bean.getDescSize(), bean.getDescColor());
        LayoutParams descParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descParams.leftMargin = valueOf(bean.getDescMarginLeft(), 0);
        View space = new View(context);
        // The weighted empty space takes all spare width. With AFTER_NAME the description sits
        // right after the name and the space follows. Otherwise the space comes first and pushes
        // the description to the right, next to the indicator or switch.
        if (valueOf(bean.getDescPosition(), DescPosition.RIGHT_OF_PARENT) == DescPosition.AFTER_NAME) {
            row.addView(mDescView, descParams);
            row.addView(space, new LayoutParams(0, 0, 1));
        } else {
            row.addView(space, new LayoutParams(0, 0, 1));
            row.addView(mDescView, descParams);
        }

        mIndicatorView = new ImageView(context);
        mIndicatorView.setImageDrawable(bean.getIndicatorDrawable());
        // The same padding goes on all four sides; for example, 8 px around the image makes the
        // view 16 px wider and 16 px taller.
        int indicatorPadding = valueOf(bean.getIndicatorDrawablePadding(), 0);
        mIndicatorView.setPadding(indicatorPadding, indicatorPadding, indicatorPadding, indicatorPadding);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.rightMargin = valueOf(bean.getIndicatorMarginRight(), 0);
        row.addView(mIndicatorView, indicatorParams);

        mSwitch = new SwitchCompat(context);
        mSwitch.setChecked(valueOf(bean.isSwitchChecked(), false));
        LayoutParams switchParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switchParams.rightMargin = valueOf(bean.getSwitchMarginRight(), 0);
        row.addView(mSwitch, switchParams);

        // TEXT_INDICATOR hides the switch and SWITCH_ONLY hides the image. Any other type hides
        // both, leaving only the name and description.
        int type = bean.getSettingType();
        mIndicatorView.setVisibility(type == SettingType.TEXT_INDICATOR ? VISIBLE : GONE);
        mSwitch.setVisibility(type == SettingType.SWITCH_ONLY ? VISIBLE : GONE);

        mDividerView = new View(context);
        mDividerView.setBackgroundColor(valueOf(bean.getDividerColor(), Color.LTGRAY));
        // The dividerWidth attribute sets the line's height, 1 px when unset. The divider is shown
        // only when isDividerEnable is true.
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, valueOf(bean.getDividerWidth(), 1));
        dividerParams.leftMargin = valueOf(bean.getDividerMarginLeft(), 0);
        dividerParams.rightMargin = valueOf(bean.getDividerMarginRight(), 0);
        addView(mDividerView, dividerParams);
        mDividerView.setVisibility(valueOf(bean.isDividerEnable(), false) ? VISIBLE : GONE);
    }

    private static TextView newTextView(Context context, String text, Integer size, Integer color) {
        TextView textView = new TextView(context);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        if (size != null) {
            // Sizes come from getDimensionPixelSize, so they are set in pixels to avoid scaling
            // them a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (color != null) {
            textView.setTextColor(color);
        }
        return textView;
    }

    /**
     * Fills in a default for an unset bean value: valueOf(null, 0) gives 0, while valueOf(12, 0)
     * gives 12.
     */
    private static <T> T valueOf(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    public String getDesc() {
        // Returns what is on screen, including any text set later through setDesc, rather than the
        // XML value.
        return mDescView.getText().toString();
    }

    public void setDesc(String desc) {
        mDescView.setText(desc);
    }

    public void setSwitchChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }

    /**
     * The listener is attached even when the type hides the switch. Only a visible switch can be
     * toggled by the user, but setSwitchChecked also calls the listener when the state changes.
     */
    public void setSWOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }
}
