package com.LANROBEX.PlayStore.ModernForms.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ActivityUtils {

    /**
     * 替换FragMent
     *
     * @param activity         FragMentActivity
     * @param frameId          容器的Id
     * @param fragment         frgment对象
     * @param addToBackStack   是否将fragment加入回退栈
     * @param tag              back的tag
     * @param allowingLoseSate 是否允许失去状态，如果是true，用 commitAllowingStateLoss
     */
    public static void replaceFragment(FragmentActivity activity, int frameId, Fragment fragment,
                                       boolean addToBackStack, String tag, boolean allowingLoseSate) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(frameId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        if (allowingLoseSate) {
            try {
                // commit allowing state loss
                transaction.commitAllowingStateLoss();
                // Runs the replace at once, so the fragment is attached when this returns. An
                // IllegalStateException from either call is swallowed.
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
                // ignored: the state may already have been saved
            }
        } else {
            // A plain commit throws if the activity state is already saved, and it runs later, not
            // at once.
            transaction.commit();
        }
    }
}
