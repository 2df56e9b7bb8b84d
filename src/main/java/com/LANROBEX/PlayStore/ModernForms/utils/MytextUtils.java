/*
 * Renders text into a TextView, cut to a pixel budget and optionally followed by a clickable,
 * colored, non-underlined suffix. Both public methods run the same steps: measure the screen,
 * ellipsize the text with the view's own paint, span the suffix, then set the text. The helpers
 * turn a fixed 20 dp side margin into pixels and read the activity's display width.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;

import io.reactivex.functions.Consumer;

public class MytextUtils {
    /**
     * Does nothing when strs is empty, so the view keeps whatever text it had. When showAll is
     * empty the text is set with no span and no movement method.
     */
    public static void renderDesc(Activity context, TextView textView, String strs, String showAll, final Consumer<Boolean> click) {
        if (TextUtils.isEmpty(strs)) {
            return;
        }
        // The pixel budget is the screen width minus a 20 dp margin on each side, times 2.5. For
        // example, 1080 px at density 3 gives (1080 - 120) * 2.5 = 2400 px.
        int width = (int) ((getDeviceWidth(context) - dp2px(20) * 2) * 2.5);

        //limit the text to about two and a half lines
        String ellipsis = strs;
        // Text that already fits in width comes back unchanged. Longer text is cut at the end with
        // an ellipsis, measured as one line with the view's paint.
        ellipsis = (String) TextUtils.ellipsize(ellipsis, textView.getPaint(), width, TextUtils.TruncateAt.END);
        boolean isBlank = TextUtils.isEmpty(showAll);
        String linkString = isBlank ? ellipsis : ellipsis + showAll;
        SpannableString html_content = new SpannableString(linkString);
        if (!isBlank) {
            // The span runs from the end of the shortened text to the end of the whole string, so
            // only the appended suffix is clickable.
            html_content.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#18dce3"));
                    ds.setAntiAlias(true);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View view) {
                    try {
                        // Consumer.accept declares a checked exception, so it is caught and
                        // printed here rather than thrown out of the click handler.
                        click.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, ellipsis.length(), linkString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan,
            // so the suffix would not respond.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        textView.setText(html_content);
    }

    /**
     * Uses the same width, color and span steps as renderDesc, but as separate code, so a change
     * to one does not reach the other.
     */
    public static void renderForSecTitle(Activity context, TextView textView, String strs, String showAll, final Consumer<Boolean> click) {
        if (TextUtils.isEmpty(strs)) {
            return;
        }
        int width = (int) ((getDeviceWidth(context) - dp2px(20) * 2) * 2.5);

        String ellipsis = strs;
        ellipsis = (String) TextUtils.ellipsize(ellipsis, textView.getPaint(), width, TextUtils.TruncateAt.END);
        boolean isBlank = TextUtils.isEmpty(showAll);
        String linkString = isBlank ? ellipsis : ellipsis + showAll;
        SpannableString html_content = new SpannableString(linkString);
        if (!isBlank) {
            html_content.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#18dce3"));
                    ds.setAntiAlias(true);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View view) {
                    try {
                        click.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, ellipsis.length(), linkString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        textView.setText(html_content);
    }

    private static int getDeviceWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        return width;
    }

    private static int dp2px(float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, MyApplication.getContext().getResources().getDisplayMetrics());
    }

}
