/*
 * Robolectric tests of the settings screen against the backend `server`. Each test signs the demo
 * user in, starts the activity with `AccountsTest.start`, and opens settings from the drawer. It
 * then changes the notification checkbox, the frequency radio buttons and the city and category
 * choices in the filter list dialog, and saves. Results are checked on the server's user record
 * and, in the first test, on a freshly reopened settings screen. `activity` has to be set by the
 * test before `openSettings`, `save` or `choose` are used.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.clickMenu;
import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.AccountsTest.start;
import static com.taltenor.poslovi.AccountsTest.toast;
import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltenor.poslovi.dialog.NotificationsFilterListDialogNew;
import com.taltenor.poslovi.fragment.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends BackendTest {

    private Store.User marko;
    /**
     * Assigned by each test after signing in; the helpers read it.
     */
    private TaltenorMainActivity activity;

    @Before
    public void setUp() throws Exception {
        marko = server.store().userByEmail(DEMO_EMAIL);
    }

    /** Drawer → settings, once they are loaded. */
    private View openSettings() {
        // The current fragment before the click is remembered so that a reopen waits for a new
        // SettingsFragment instead of returning the old view.
        Object before = activity.getCurrentFragment();
        clickMenu(activity, R.string.settings);
        waitUntil("the settings", () -> activity.getCurrentFragment() instanceof SettingsFragment && activity.getCurrentFragment() != before
                && activity.getCurrentFragment().getView() != null
                && activity.getCurrentFragment().getView().findViewById(R.id.fragment_content).getVisibility() == View.VISIBLE);
        return activity.getCurrentFragment().getView();
    }

    /** Opens the city or category list, ticks the named rows and presses OK. */
    private void choose(View settings, int rowId, String... names) {
        settings.findViewById(rowId).performClick();
        // The row click shows the dialog, which is taken as the latest dialog.
        NotificationsFilterListDialogNew<?> dialog = (NotificationsFilterListDialogNew<?>) ShadowDialog.getLatestDialog();
        // Idling lets the RecyclerView lay out its rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.filtered_list);
        for (String name : names) {
            // Only rows that are currently attached are searched, so a name outside them is not
            // ticked; each click toggles the box, so naming a row that is already ticked unticks
            // it.
            for (int i = 0; i < list.getChildCount(); i++) {
                CheckBox row = (CheckBox) list.getChildAt(i);
                if (row.getText().toString().equals(name)) {
                    row.performClick();
                }
            }
        }
        dialog.getOkButton().performClick();
        // OK has to close the dialog; the chosen names then appear in the settings labels.
        assertFalse(dialog.isShowing());
    }

    private void save(View settings) {
        settings.findViewById(R.id.save_button).performClick();
        // The save is finished only once the success toast shows, and the server record is read
        // after that.
        waitUntil("the saved settings", () -> activity.getString(R.string.settings_saved_successfully).equals(toast()));
    }

    private static String text(View settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsChangedAreSavedAndShownOnReload() {
        signIn(marko);
        activity = start(launcherIntent()).get();
        View settings = openSettings();
        // These are the demo user's defaults: notifications on, daily, and no city chosen.
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_notifications_checkbox)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.daily)).isChecked());
        assertEquals(activity.getString(R.string.select_city_town), text(settings, R.id.select_city_label));

        // The frequency change is made before the dialogs so that all three edits go out in one
        // save.
        settings.findViewById(R.id.weekly).performClick();
        choose(settings, R.id.select_city_view, "Novi Sad", "Niš");
        choose(settings, R.id.select_category_view, "IT i telekomunikacije");
        assertTrue(text(settings, R.id.select_city_label).contains("Novi Sad"));
        save(settings);
        // The test expects the weekly choice to be stored as 7, the two cities and the one
        // category as the store ids below.
        assertEquals(7, marko.notifications);
        assertEquals(Set.of(2, 3), marko.settingsCities);
        assertEquals(Set.of(1), marko.settingsCategories);

        // Reopening forces the screen to load the saved values again from the server.
        settings = openSettings();
        assertTrue(((RadioButton) settings.findViewById(R.id.weekly)).isChecked());
        String cities = text(settings, R.id.select_city_label);
        assertTrue(cities, cities.contains("Novi Sad") && cities.contains("Niš") && !cities.contains("Beograd"));
        assertEquals("IT i telekomunikacije", text(settings, R.id.select_category_label));
    }

    @Test
    public void turningNotificationsOffClearsCitiesAndCategories() {
        // Cities and a category are seeded first so that turning notifications off has something
        // to clear.
        marko.settingsCities.addAll(List.of(1, 4));
        marko.settingsCategories.add(2);
        signIn(marko);
        activity = start(launcherIntent()).get();
        View settings = openSettings();
        assertTrue(text(settings, R.id.select_city_label).contains("Beograd"));

        // Unticking clears the city label at once and disables the frequency choices, before any
        // save.
        settings.findViewById(R.id.settings_notifications_checkbox).performClick();
        assertEquals(activity.getString(R.string.select_city_town), text(settings, R.id.select_city_label));
        assertFalse(settings.findViewById(R.id.daily).isEnabled());
        save(settings);
        // After the save the server holds 0 for notifications and empty city and category sets.
        assertEquals(0, marko.notifications);
        assertTrue(marko.settingsCities.isEmpty() && marko.settingsCategories.isEmpty());
    }
}
