package com.LANROBEX.PlayStore.ModernForms;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The pages the settings menu of MainActivity opens (jobs J47-J54), reached as a user taps. */
public abstract class SettingsMenuPages extends AppTest {

    /** Taps the settings button, then an entry of the menu (R.id.button4 integrations, 5 settings, 7 FAQ). */
    protected static void openMenuEntry(MainActivity main, int entry) {
        click(main.findViewById(R.id.main_settings_button));
        click(main.findViewById(R.id.settings_menu_framelayout).findViewById(entry));
    }

    /** Settings, then an entry of the settings page (R.id.button2 devices, button3 app info, bt_advanced). */
    protected static void openSettingsEntry(MainActivity main, int entry) {
        openMenuEntry(main, R.id.button5);
        click(onPage(main, entry));
    }

    /** Time passes on the main thread: its delayed work (the app's batched sends...) runs. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A view of the page shown in the extra frame. */
    protected static View onPage(MainActivity main, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = page(main).getView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    protected static Fragment page(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_extra_framelayout);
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

    /** The row of a list whose text view (textId) shows text, once the list shows it. */
    protected static View row(RecyclerView list, int textId, String text) {
        View[] found = new View[1];
        waitUntil("a row " + text, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(textId);
                if (label != null && text.contentEquals(label.getText())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
