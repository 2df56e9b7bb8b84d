package com.LANROBEX.PlayStore.ModernForms.action;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import java.util.List;

/**
 * Base for UI actions that run against a Context. The stored context can be replaced at run time
 * through execute(Context).
 */
public abstract class BaseAction {

    private Context context;

    /**
     * Falls back to the application context. openView only acts on a MainActivity, so actions
     * built this way must be run through execute(Context) with the activity.
     */
    public BaseAction() {
        this(MyApplication.getContext());
    }

    public BaseAction(Context context) {
        super();
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public abstract void execute();

    /**
     * Replaces the stored context before running, so later getContext() calls see the new one.
     */
    public void execute(Context context) {
        this.context = context;
        execute();
    }

    static void broadcastEvent(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Does nothing unless the context is a MainActivity. Otherwise it clears all fragments and the
     * back stack (the back stack only while the state is not saved), then shows the fragment in
     * the extra frame layout.
     */
    static void openView(Context context, Fragment fragment) {
        if (context instanceof MainActivity) {
            MainActivity _activity = (MainActivity) context;
            removeAllFragments(_activity);
            FragmentManager fm = _activity.getSupportFragmentManager();
            // popBackStack has no state-loss form and throws once the state is saved, so the back
            // stack is cleared only before that.
            if (!fm.isStateSaved()) {
                int count = fm.getBackStackEntryCount();
                for (int i = 0; i < count; ++i) {
                    // Flag 1 is POP_BACK_STACK_INCLUSIVE. With a null name it pops every entry.
                    fm.popBackStack(null, 1);
                }
                _activity.getSupportFragmentManager().popBackStack(null, 1);
            }
            FragmentTransaction transaction = _activity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.replace(R.id.main_extra_framelayout, fragment);
            // Allowing state loss lets the switch happen even after the activity has saved its
            // state.
            transaction.commitAllowingStateLoss();
        }
    }

    static void removeAllFragments(MainActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        List<Fragment> frags = fm.getFragments();
        // With no fragments, the transaction is never committed.
        if (!frags.isEmpty()) {
            for (Fragment frag : frags) {
                trans.remove(frag);
            }
            trans.commitAllowingStateLoss();
        }
    }
}
