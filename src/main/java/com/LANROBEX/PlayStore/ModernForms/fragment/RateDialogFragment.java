/*
 * Builds the rating prompt as an AlertDialog in onCreateDialog. Both choice handlers go through
 * saveChoice, which reads the first UseTimeObject from the default Realm, sets one flag on an
 * unmanaged copy and writes the copy back. After saving, the rate handler calls openStorePage,
 * which tries the store app's market link and falls back to the web listing.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.LANROBEX.PlayStore.ModernForms.Objects.UseTimeObject;
import com.LANROBEX.PlayStore.ModernForms.R;

import io.realm.Realm;

/**
 * Asks the user to rate the app. Rate Now records the like in UseTimeObject and opens the store
 * page; No, Thanks records never; Later only closes the dialog.
 */
public class RateDialogFragment extends DialogFragment {

    public static RateDialogFragment getInstance() {
        return new RateDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate, (dialog, which) -> {
                    // The choice is stored before the user is sent to the store page.
                    saveChoice(true);
                    openStorePage();
                })
                .setNeutralButton(R.string.rate_dialog_later, null)
                .setNegativeButton(R.string.rate_dialog_never, (dialog, which) -> saveChoice(false))
                .create();
    }

    /**
     * Writes like (or never) into the same UseTimeObject that MainActivity counts days in.
     */
    private void saveChoice(boolean like) {
        Realm realm = Realm.getDefaultInstance();
        // Only the first UseTimeObject is updated; when none is stored, the method returns without
        // creating one.
        UseTimeObject useTimeObject = realm.where(UseTimeObject.class).findFirst();
        if (useTimeObject == null) {
            realm.close();
            return;
        }
        // The setters run on an unmanaged copy, so they need no transaction; copyToRealmOrUpdate
        // then writes the copy back over the stored object.
        useTimeObject = realm.copyFromRealm(useTimeObject);
        if (like) {
            useTimeObject.setLike(true);
        } else {
            useTimeObject.setNerver(true);
        }
        // A transaction already open on this thread is joined rather than begun again, since Realm
        // rejects nested transactions; the commit below ends the transaction in either case.
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        realm.copyToRealmOrUpdate(useTimeObject);
        realm.commitTransaction();
        // Each call opens and closes its own Realm instance.
        realm.close();
    }

    private void openStorePage() {
        String packageName = requireContext().getPackageName();
        try {
            // The market scheme is handled by an installed store app; when no app handles it,
            // ActivityNotFoundException sends the user to the same listing on the web.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
