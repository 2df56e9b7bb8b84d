package com.LANROBEX.PlayStore.ModernForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.activity.LoginActivity;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.fragment.DeviceInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.DevicesFragment;
import com.LANROBEX.PlayStore.ModernForms.service.UpdateDataService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Cloud;
import standin.FanServer;
import standin.FirmwareHost;

/**
 * The app as it starts here: Robolectric creates MyApplication from the manifest, then the test starts
 * the launcher activity with the launcher intent. Each test begins with an empty cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "Secret123";

    private final List<ActivityController<?>> started = new ArrayList<>();
    private final List<FanServer> fans = new ArrayList<>();
    private FirmwareHost firmwareHost;

    @Before
    public void emptyCloudAndBoundService() {
        Cloud.reset();
        // Android creates a bound service and hands its binder to the client; Robolectric leaves that to us.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UpdateDataService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.buildService(UpdateDataService.class, intent).create().get().onBind(intent));
    }

    @After
    public void closeActivitiesAndFans() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (FanServer fan : fans) {
            fan.stop();
        }
        System.setProperty("fan.ap.address", "127.0.0.1:1");
        if (firmwareHost != null) {
            firmwareHost.stop();
            System.setProperty("firmware.host.url", "http://127.0.0.1:1");
        }
    }

    /** The firmware host stand-in on a free loopback port, where the setting firmware.host.url points. */
    protected FirmwareHost firmwareHost() {
        try {
            firmwareHost = new FirmwareHost();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("firmware.host.url", firmwareHost.getBaseUrl());
        return firmwareHost;
    }

    /** A list laid out on a large screen, so that every row is bound. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 4000);
        return list;
    }

    /** A list's rows, laid out. */
    protected static List<View> items(RecyclerView list) {
        laidOut(list);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i));
        }
        return views;
    }

    /** The row whose text view textId shows text, or null. */
    protected static View item(RecyclerView list, int textId, String text) {
        for (View v : items(list)) {
            TextView label = v.findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) {
                return v;
            }
        }
        return null;
    }

    /** The row whose text view textId shows text, once the list shows it. */
    protected static View row(RecyclerView list, int textId, String text) {
        waitUntil("a row " + text, () -> item(list, textId, text) != null);
        return item(list, textId, text);
    }

    /** The text field of a dialog. */
    protected static EditText editText(AlertDialog dialog) {
        List<View> all = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        throw new AssertionError("no text field in the dialog");
    }

    private static void collect(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /** A fan stand-in on a free loopback port, with a home network "Home" (password "wifipass1"). */
    protected FanServer fan(String mac) {
        try {
            FanServer fan = new FanServer(mac);
            fan.addNetwork("Home", -40, "wifipass1");
            fans.add(fan);
            return fan;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The fan's access point (10.10.10.1 in the code) is this fan: the setting of Hosts.fanAp(). */
    protected static void atAccessPoint(FanServer fan) {
        System.setProperty("fan.ap.address", fan.getAddress());
    }

    /** A fan already set up by the user: it was given the home network and joined the cloud under owner. */
    protected FanServer ownedFan(String mac, String owner, String name) {
        FanServer fan = fan(mac);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + fan.getAddress() + "/config-write-uap").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(new JSONObject().put("owner", owner).put("federatedIdentity", "us-east-1:" + owner)
                    .put("deviceName", name).put("SSID", "Home").put("PASSWORD", "wifipass1").put("DHCP", true)
                    .toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
        return fan;
    }

    /** Runs the main looper until done holds, while the app's background threads work. */
    protected static void waitUntil(String what, BooleanSupplier done) {
        waitFor(what, done, Duration.ZERO, 15000);
    }

    /** Like waitUntil, but the main looper's clock runs on, so delayed posts (polls, scans) come due. */
    public static void waitAdvancing(String what, BooleanSupplier done) {
        waitFor(what, done, Duration.ofMillis(250), 30000);
    }

    private static void waitFor(String what, BooleanSupplier done, Duration step, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            later(step);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Time passes on the main thread: its delayed work (the app's batched sends, timers...) runs. */
    protected static void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Taps the menu button, then an entry of the menu (R.id.button4 integrations, 5 settings, 6 users, 7 FAQ, 9 log out). */
    protected static void openMenuEntry(MainActivity main, int entry) {
        click(main.findViewById(R.id.main_settings_button));
        click(main.findViewById(R.id.settings_menu_framelayout).findViewById(entry));
    }

    /** Settings, then an entry of the settings page (R.id.button2 devices, button3 app info, button10 account, bt_advanced...). */
    protected static void openSettingsEntry(MainActivity main, int entry) {
        openMenuEntry(main, R.id.button5);
        click(onPage(main, entry));
    }

    /** Settings, Devices, then the first device: its info page. */
    protected static DeviceInfoFragment openDeviceInfo(MainActivity main) {
        openSettingsEntry(main, R.id.button2);
        waitAdvancing("the device list", () -> page(main) instanceof DevicesFragment
                && !items(page(main).getView().findViewById(R.id.devices_main_recyclerview)).isEmpty());
        click(items(page(main).getView().findViewById(R.id.devices_main_recyclerview)).get(0));
        waitAdvancing("the device info page", () -> page(main) instanceof DeviceInfoFragment);
        return (DeviceInfoFragment) page(main);
    }

    /** The page shown in MainActivity's extra frame. */
    protected static Fragment page(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_extra_framelayout);
    }

    /** A view of the page shown in the extra frame, once it shows. */
    protected static View onPage(MainActivity main, int id) {
        View[] found = new View[1];
        waitUntil("the page's view", () -> {
            Fragment page = page(main);
            found[0] = page == null || page.getView() == null ? null : page.getView().findViewById(id);
            return found[0] != null;
        });
        return found[0];
    }

    protected static void waitForPage(MainActivity main, Class<? extends Fragment> type) {
        try {
            waitUntil(type.getSimpleName(), () -> type.isInstance(page(main)) && page(main).getView() != null);
        } catch (AssertionError e) {
            StringBuilder stack = new StringBuilder();
            for (int i = 0; i < main.getSupportFragmentManager().getBackStackEntryCount(); i++) {
                stack.append(main.getSupportFragmentManager().getBackStackEntryAt(i).getName()).append(' ');
            }
            throw new AssertionError(e.getMessage() + " on " + page(main) + ", back stack " + stack
                    + ", last toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Starts the activity of the intent, as Android would, and keeps it to be closed after the test. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The launcher activity that the manifest names, started by the launcher intent. */
    protected LoginActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return start(LoginActivity.class, launch);
    }

    /** The next activity that activity started, itself started. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Types the email and password on the login screen, ticks the terms and taps Log in. */
    protected static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        CheckBox terms = login.findViewById(R.id.checkbox_terms);
        if (!terms.isChecked()) {
            terms.performClick();
        }
        click(login.findViewById(R.id.login_login_button));
    }

    /** A user of the cloud who signs in from the app's start and lands on MainActivity. */
    protected MainActivity signedIn() {
        Cloud.get().addUser(EMAIL, PASSWORD, "Ann");
        LoginActivity login = startApp();
        logIn(login, EMAIL, PASSWORD);
        waitUntil("MainActivity to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = next(login, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A tap: the project's OnSingleClickListener and OnClickUtils ignore taps that follow too soon. */
    public static void click(View view) {
        try {
            Thread.sleep(650);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
