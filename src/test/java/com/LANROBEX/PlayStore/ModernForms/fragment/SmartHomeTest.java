/*
 * Signs in, opens the integrations list through the menu entry, and for each of the three
 * integrations opens its page and checks that the steps text names that integration's app. It then
 * taps download, checks that a VIEW intent for that app's market page was started, and goes back
 * to the list for the next one.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.junit.Test;

/** The Google Home, Alexa and SmartThings pages of the integrations, and their store links. */
public class SmartHomeTest extends AppTest {
    @Test
    public void eachPageShowsItsStepsAndOpensItsAppInTheStore() {
        MainActivity main = signedIn();
        openMenuEntry(main, R.id.button4);
        // The three arrays are matched by index: the image at i must lead to steps that mention
        // steps[i] and to the store page of apps[i].
        int[] images = {R.id.integration_google_imageview, R.id.integration_amazon_imageview, R.id.integration_samsung_imageview};
        String[] steps = {"Google Assistant App", "Amazon Alexa App", "Samsung SmartThings App"};
        String[] apps = {"com.google.android.apps.googleassistant", "com.amazon.dee.app", "com.samsung.android.oneconnect"};
        for (int i = 0; i < images.length; i++) {
            click(onPage(main, images[i]));
            waitForPage(main, SmartHomeFragment.class);
            assertTrue(((TextView) onPage(main, R.id.smart_steps_field)).getText().toString().contains(steps[i]));
            click(onPage(main, R.id.smart_download_button));
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("market://details?id=" + apps[i], view.getDataString());
            main.onBackPressed();
            waitForPage(main, IntegrationFragment.class);
        }
    }
}
