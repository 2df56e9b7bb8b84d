/*
 * Checks two pages that wrap ProgressWebView, by reading the last URL the web view loaded. One is
 * the terms of use, opened from the login screen. The other is the lamp locator, opened from the
 * reminder a signed-in user sees for a UVC fan whose lamp is at end of life.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.ProgressWebView;
import com.LANROBEX.PlayStore.ModernForms.R;

import org.junit.Test;

import standin.FanServer;

/** The web pages, each loading the address it is given. */
public class WebPagesTest extends AppTest {
    @Test
    public void termsOfUseFromTheLoginScreen() {
        LoginActivity login = startApp();
        click(login.findViewById(R.id.tv_terms_of_service));
        TermsOfServiceActivity terms = next(login, TermsOfServiceActivity.class);
        ProgressWebView web = terms.findViewById(R.id.web_terms_of_service);
        assertEquals(login.getString(R.string.url_terms_of_use), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void lampLocatorFromTheUvcReminder() {
        FanServer fan = ownedFan("AA:BB:CC:00:52:01", EMAIL, "Lamp");
        // These two fan states make the app show the lamp reminder after sign-in.
        fan.set("isUvcFan", true);
        fan.set("uvcLampAtEol", true);
        MainActivity main = signedIn();
        // The reminder is found by its where-to-buy view among all dialog fragments. getDialog is
        // checked for null first, since a fragment's dialog may not exist yet.
        waitUntil("the lamp reminder", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().findViewById(R.id.tv_where_to_buy) != null));
        // This repeats the wait's search, now returning the dialog; get succeeds because the wait
        // just found one.
        Dialog reminder = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                .map(f -> ((DialogFragment) f).getDialog())
                .filter(d -> d.findViewById(R.id.tv_where_to_buy) != null).findFirst().get();
        click(reminder.findViewById(R.id.tv_where_to_buy));
        WebviewActivity page = next(main, WebviewActivity.class);
        ProgressWebView web = page.findViewById(R.id.web_view_progress);
        // A literal URL is compared here, whereas the terms test reads its URL from a string
        // resource.
        assertEquals("https://www.fanmaker.example/locator/", shadowOf(web).getLastLoadedUrl());
    }
}
