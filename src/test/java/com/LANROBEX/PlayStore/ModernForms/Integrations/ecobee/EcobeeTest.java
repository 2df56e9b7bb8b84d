/*
 * Exercises the thermostat integration end to end: before each test an EcobeeApi server with one
 * thermostat, Hallway, is started and the ecobee.api.url property pointed at it, then the test
 * signs in and links through the PIN page. The helpers chain the page flow: link yields the
 * thermostat list, openHallway and openHallwayLoaded open a thermostat's fan settings, and
 * reopenWithAssistSaved goes back and in again to show Assist was stored. The tests cover picking
 * fans, Assist and Power modes, token refresh, an unreachable API, and an answer arriving while
 * the activity is in the background.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.fragment.IntegrationFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import standin.Cloud;
import standin.EcobeeApi;

/** The ecobee integration, from the integrations page. */
public class EcobeeTest extends AppTest {
    /**
     * The API server of the current test, created in ecobeeApi and stopped in stopEcobee.
     */
    private EcobeeApi ecobee;

    @Before
    public void ecobeeApi() throws IOException {
        ecobee = new EcobeeApi();
        ecobee.addThermostat("Hallway", "411");
        System.setProperty("ecobee.api.url", ecobee.getBaseUrl());
    }

    @After
    public void stopEcobee() {
        ecobee.stop();
        // Points the property at port 1 on loopback after each test, as AppTest does with its own
        // host properties.
        System.setProperty("ecobee.api.url", "http://127.0.0.1:1");
    }

    /** Integrations → ecobee → PIN → done linking: the thermostat list. */
    private RecyclerView link(MainActivity main) {
        openMenuEntry(main, R.id.button4);
        click(onPage(main, R.id.integration_ecobee_imageview));
        waitForPage(main, EcobeeCodeFragment.class);
        TextView pin = (TextView) onPage(main, R.id.lbl_pin_code);
        String placeholder = main.getString(R.string.label_pin_empty);
        // The PIN label may first show the label_pin_empty placeholder or nothing; only a
        // different, non-empty text means the PIN arrived.
        waitUntil("the PIN", () -> pin.getText().length() > 0 && !placeholder.contentEquals(pin.getText()));
        click(onPage(main, R.id.btn_done_linking));
        waitForPage(main, EcobeeDeviceListFragment.class);
        return (RecyclerView) onPage(main, R.id.ecobee_device_recycler);
    }

    /** Taps the thermostat "Hallway" in the list: its fan settings page. */
    private static void openHallway(MainActivity main, RecyclerView thermostats) {
        click(row(thermostats, R.id.txt_ecboee_device_name, "Hallway").findViewById(R.id.txt_ecboee_device_name));
        waitForPage(main, EcobeeFanSettingsFragment.class);
    }

    /** Back to the thermostat list and into Hallway's fan settings again, which load with Assist on. */
    private static void reopenWithAssistSaved(MainActivity main) {
        main.onBackPressed();
        waitForPage(main, EcobeeDeviceListFragment.class);
        openHallway(main, (RecyclerView) onPage(main, R.id.ecobee_device_recycler));
        waitUntil("the settings loaded", () -> onPage(main, R.id.detail_assist_mode).getVisibility() == View.VISIBLE);
    }

    /** Into Hallway's fan settings, waiting until the cloud's answer has loaded them (it stores the fan ids). */
    private static void openHallwayLoaded(MainActivity main, RecyclerView thermostats) {
        // Clearing the ids first makes the wait below meaningful: they turn non-null only once the
        // cloud's answer for this thermostat has loaded.
        EcobeeManager.getInstance(main).setSelectedFanIds(null);
        openHallway(main, thermostats);
        waitUntil("the settings loaded", () -> EcobeeManager.getInstance(main).getSelectedFanIds() != null);
    }

    private static void backToIntegrations(MainActivity main) {
        // Each back press pops one page, so this works from any depth below the integrations page.
        while (!(page(main) instanceof IntegrationFragment)) {
            main.onBackPressed();
        }
    }

    private static void answer(int button) {
        // Uses the AndroidX AlertDialog's getButton; unlike AccountScreens.press this takes only
        // that dialog type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(button));
    }

    @Test
    public void linksPicksFansSavesSettingsAndUnlinks() throws Exception {
        // The fan is owned by the signed-in email, so it can appear as Porch in the fan picker.
        ownedFan("AA:BB:CC:00:47:01", EMAIL, "Porch");
        MainActivity main = signedIn();
        RecyclerView thermostats = link(main);
        JSONObject link = Cloud.get().ecobeeLink(EMAIL);
        // Linking stores both tokens in the Cloud under the user's email.
        assertFalse(link.getString("accessToken").isEmpty());
        assertFalse(link.getString("refreshToken").isEmpty());

        openHallway(main, thermostats);
        click(onPage(main, R.id.layout_add_remove_fan));
        waitForPage(main, EcobeeFanPickerFragment.class);
        RecyclerView fans = (RecyclerView) onPage(main, R.id.ecobee_fan_picker_recycler);
        click(row(fans, R.id.device_item_textview3, "Porch"));
        click(onPage(main, R.id.bt_ecobee_save));
        waitForPage(main, EcobeeFanSettingsFragment.class);
        // the thermostat's fans as the cloud gives them back
        row((RecyclerView) onPage(main, R.id.ecobee_fan_recycler), R.id.device_item_textview3, "Porch");
        // Assist's detail section is hidden before the switch is tapped; reopenWithAssistSaved
        // later waits for it to be visible.
        assertEquals(View.GONE, onPage(main, R.id.detail_assist_mode).getVisibility());
        click(onPage(main, R.id.switch_assist_mode));

        reopenWithAssistSaved(main);
        // Porch is still listed after reopening, so the picked fans survived the Assist change.
        row((RecyclerView) onPage(main, R.id.ecobee_fan_recycler), R.id.device_item_textview3, "Porch");

        main.onBackPressed();
        waitForPage(main, EcobeeDeviceListFragment.class);
        click(onPage(main, R.id.txt_disconnect_ecobee));
        // Confirms the disconnect dialog; the Cloud's link record for the email then goes away.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the link removed", () -> Cloud.get().ecobeeLink(EMAIL) == null);
    }

    /** A thermostat whose fans were never picked: its settings page shows no fans, and Assist is saved. */
    @Test
    public void assistIsSavedForAThermostatWithNoFansSaved() {
        MainActivity main = signedIn();
        openHallwayLoaded(main, link(main));
        // No fans were ever picked, so the loaded ids are an empty array rather than the null that
        // openHallwayLoaded uses for not loaded.
        assertEquals(0, EcobeeManager.getInstance(main).getSelectedFanIds().length);
        assertEquals(0, ((RecyclerView) onPage(main, R.id.ecobee_fan_recycler)).getAdapter().getItemCount());
        click(onPage(main, R.id.switch_assist_mode));

        reopenWithAssistSaved(main);
    }

    /** Switching Power mode on while Assist is on saves Assist off: the page opens again without it. */
    @Test
    public void powerModeTurnsAssistOffAndItStaysOff() {
        MainActivity main = signedIn();
        openHallwayLoaded(main, link(main));
        click(onPage(main, R.id.switch_assist_mode));
        reopenWithAssistSaved(main);

        // Power mode is switched on while Assist is on; leaving and reopening below shows whether
        // Assist was saved off.
        click(onPage(main, R.id.switch_power_mode));
        main.onBackPressed();
        waitForPage(main, EcobeeDeviceListFragment.class);
        openHallwayLoaded(main, (RecyclerView) onPage(main, R.id.ecobee_device_recycler));
        // A hidden detail section means Assist came back off.
        assertEquals(View.GONE, onPage(main, R.id.detail_assist_mode).getVisibility());
    }

    /** An expired access token is refreshed, the new tokens kept in the cloud; with no API the list stays empty. */
    @Test
    public void expiredTokenIsRefreshedAndUnreachableApiGivesNoThermostats() throws Exception {
        MainActivity main = signedIn();
        link(main);
        // Kept to tell whether the refresh below replaced the token in the Cloud.
        String before = Cloud.get().ecobeeLink(EMAIL).getString("refreshToken");
        backToIntegrations(main);

        // expireAccessTokens makes the current access token expired on the server, so the list
        // loads only after the app refreshes it.
        ecobee.expireAccessTokens();
        click(onPage(main, R.id.integration_ecobee_imageview));
        waitForPage(main, EcobeeDeviceListFragment.class);
        // Hallway appears, so the list loaded with the refreshed token.
        row((RecyclerView) onPage(main, R.id.ecobee_device_recycler), R.id.txt_ecboee_device_name, "Hallway");
        waitUntil("new tokens kept", () -> !before.equals(Cloud.get().ecobeeLink(EMAIL).optString("refreshToken")));

        backToIntegrations(main);
        // With the server stopped the API is unreachable; the list page still opens, and once its
        // adapter is set it has no rows.
        ecobee.stop();
        click(onPage(main, R.id.integration_ecobee_imageview));
        waitForPage(main, EcobeeDeviceListFragment.class);
        RecyclerView list = (RecyclerView) onPage(main, R.id.ecobee_device_recycler);
        // Waiting for an adapter tells a list that answered empty from one that has not answered
        // yet.
        waitUntil("the list answered", () -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The link's answer comes while the app is in the background: no page opens then; back, a tap opens the list. */
    @Test
    public void anAnswerThatComesInTheBackgroundOpensNoPage() {
        MainActivity main = signedIn();
        link(main);
        backToIntegrations(main);

        // the cloud answers only once the app is in the background
        PausedExecutorService cloudCalls = new PausedExecutorService();
        // AsyncTasks started by the tap queue on this executor and do not run until runAll.
        ShadowPausedAsyncTask.overrideExecutor(cloudCalls);
        click(onPage(main, R.id.integration_ecobee_imageview));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        // After onSaveInstanceState a FragmentManager refuses plain commits, so the answer arrives
        // in exactly the state where no page may open.
        instrumentation.callActivityOnSaveInstanceState(main, new Bundle());
        // The override is dropped before runAll, so later AsyncTasks go back to the default
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // At least one queued call ran, yet the integrations page is still the one shown.
        assertTrue(cloudCalls.runAll() > 0);
        assertTrue(page(main) instanceof IntegrationFragment);

        // Back in the foreground, a fresh tap opens the thermostat list as usual.
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        click(onPage(main, R.id.integration_ecobee_imageview));
        waitForPage(main, EcobeeDeviceListFragment.class);
    }
}
