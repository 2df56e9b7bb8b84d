package com.LANROBEX.PlayStore.ModernForms;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

/** The account screens: dialogs, forms and the account page, reached as a user taps. */
public abstract class AccountScreens extends AppTest {

    @After
    public void noMachineAccounts() {
        GoogleSignIn.setMachineAccount(null, null, null);
        LoginManager.setMachineAccount(null, null, null);
    }

    /** The text (title and message) of the dialog shown last, once it shows and says part. */
    protected static String dialogSays(String part) {
        String[] text = new String[1];
        waitUntil("a dialog saying " + part, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                return false;
            }
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            text[0] = (title == null ? "" : title.getText() + "\n") + (message == null ? "" : message.getText());
            return text[0].contains(part);
        });
        return text[0];
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE...) of the dialog shown last. */
    protected static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        click(button);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Menu, Settings, Account: the account page in the extra frame. */
    protected static void openAccount(MainActivity main) {
        openSettingsEntry(main, R.id.button10);
        onPage(main, R.id.account_delete_button);
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
}
