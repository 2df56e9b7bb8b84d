/*
 * Gives fragments a fixed life cycle: the view is inflated from getLayoutId(), initViews() fills
 * it, and lazyFetchData() loads data the first time the fragment resumes with that view, so a
 * fragment rebuilt from the back stack loads again. Subclasses look up views with findView, which
 * works only while a view exists. The loading HUD is reused and the message dialog is replaced on
 * each call, and both are closed in onDestroy. Each toast replaces the one still showing.
 */
package com.zentetec.light.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.zentetec.light.common.dialog.MsgDialogFragment;

/**
 * Inflates getLayoutId() as the fragment's view and runs initViews() once that view exists.
 * lazyFetchData() runs on the first resume after each view is made. Holds one loading HUD, one
 * message dialog and one toast.
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG_MSG_DIALOG = "MsgDialogFragment";

    private View mRootView;
    /**
     * Cleared in onDestroyView, so each new view gets one lazyFetchData() call rather than one per
     * fragment instance.
     */
    private boolean isDataFetched = false;
    private KProgressHUD hud;
    private MsgDialogFragment mMsgDialog;
    private Toast mToast;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void lazyFetchData();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes of the same view, such as returning from another screen, skip the fetch.
        if (!isDataFetched) {
            isDataFetched = true;
            lazyFetchData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDataFetched = false;
        // After this, findView cannot be used until onCreateView runs again.
        mRootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hud != null) {
            hud.dismiss();
        }
        dismissMsgDialog();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) mRootView.findViewById(id);
    }

    public void showLoading(String message, String msgDetail, boolean flag) {
        // The HUD is built once, on first use, from the host activity. Later calls only change its
        // labels and whether it can be cancelled.
        if (hud == null) {
            hud = KProgressHUD.create(requireActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f);
        }
        hud.setLabel(message);
        hud.setDetailsLabel(msgDetail);
        hud.setCancellable(flag);
        hud.show();
    }

    public void dismissLoading() {
        if (hud != null) {
            hud.dismiss();
        }
    }

    public void toastMsg(String msg) {
        toastMsg(msg, true);
    }

    /** A short toast when isShort, else a long one (as the app's activity BaseActivity.toastMsg). */
    public void toastMsg(String msg, boolean isShort) {
        if (TextUtils.isEmpty(msg) || getContext() == null) {
            return;
        }
        // Cancelling the previous toast makes a new message replace it at once instead of queueing
        // behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getContext(), msg, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        mToast.show();
    }

    public void showMsgDialog(String title, String msg, DialogInterface.OnClickListener yesListener,
                              DialogInterface.OnClickListener noListener) {
        // The dialog can be cancelled only when a no listener is given. The empty button texts
        // make MsgDialogFragment use the system OK and Cancel labels.
        showMsgDialog(title, msg, yesListener, noListener, noListener != null, "", "");
    }

    public void showMsgDialog(String title, String msg, DialogInterface.OnClickListener yesListener,
                              DialogInterface.OnClickListener noListener, boolean cancel, String OK, String Cancel) {
        // Only one message dialog is kept: a dialog still showing is closed before the new one
        // replaces it. Every dialog shown here has the info icon.
        dismissMsgDialog();
        mMsgDialog = MsgDialogFragment.newInstance(title, msg, cancel, true, OK, Cancel);
        mMsgDialog.setOkClickListener(yesListener);
        mMsgDialog.setCancelClickListener(noListener);
        mMsgDialog.show(getChildFragmentManager(), TAG_MSG_DIALOG);
    }

    private void dismissMsgDialog() {
        if (mMsgDialog != null && mMsgDialog.isAdded()) {
            // dismissAllowingStateLoss lets this run from onDestroy, after the fragment state has
            // been saved, without the exception a plain dismiss would throw.
            mMsgDialog.dismissAllowingStateLoss();
        }
        mMsgDialog = null;
    }
}
