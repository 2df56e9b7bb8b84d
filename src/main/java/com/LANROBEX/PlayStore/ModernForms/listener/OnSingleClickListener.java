/*
 * Runs onSingleClick only when at least 600 ms have passed since the previous click; suppressed
 * clicks also reset the timer, so steady rapid tapping never fires.
 */
package com.LANROBEX.PlayStore.ModernForms.listener;

import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        Long now = System.currentTimeMillis();
        if (now - lastClickTime >= 600) {
            onSingleClick(v);
        }
        lastClickTime = now;
    }

    /**
     * 单一点击
     */
    public abstract void onSingleClick(View v);
}
