/*
 * Shows and edits a user's notification settings: an on/off checkbox, a daily, weekly or monthly
 * frequency, and city and category filters chosen in list dialogs. onCreateView hides the content
 * behind a progress view and asks a SettingsPresenter for the settings; showSettings fills the
 * controls and installs the filter and frequency listeners once a Settings object arrives. Every
 * edit goes through setChangesMade, which restyles the save button. saveChanges sends the settings
 * only when changes exist and settings are loaded, turning the checkbox and radio state into a
 * number of days.
 */
package com.taltenor.poslovi.fragment.settings;

import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvidor.module.util.EventHelper;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.dialog.NotificationsFilterListDialogNew;
import com.taltenor.poslovi.dialog.OptionsListAdapter;
import com.taltenor.poslovi.domain.Category;
import com.taltenor.poslovi.domain.City;
import com.taltenor.poslovi.domain.Settings;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.presenter.SettingsPresenter;
import com.taltenor.poslovi.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends TaltenorFragment {

    private SettingsPresenter settingsPresenter;
    private LinearLayout progress;
    private RelativeLayout content;
    private Button btnSave;
    private CheckBox checkBoxNotifications;
    private RadioButton radioDaily;
    private RadioButton radioWeekly;
    private RadioButton radioMonthly;
    private RadioGroup radioGroup;
    private LinearLayout selectCityView;
    private LinearLayout selectCategoryView;
    /**
     * Working copy for the city dialog, cloned afresh on each opening; the dialog's selections
     * reach settings only when OK copies them back by index.
     */
    private List<City> cities = new ArrayList<>();
    private List<Category> categories = new ArrayList<>();
    private Settings settings;
    /**
     * Set by any edit and cleared on load and on save; saveChanges does nothing while it is false.
     */
    private boolean changesMade;
    private TextView txtSelectCity;
    private TextView txtSelectCategory;

    private static final String TAG = "SettingsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventHelper.Companion.getInstance().logCustomLog("f9", "settings_fragment", "Settings Fragment");
        View view = inflater.inflate(R.layout.fragment_settings, null);
        progress = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.fragment_content);
        btnSave = view.findViewById(R.id.save_button);
        checkBoxNotifications = view.findViewById(R.id.settings_notifications_checkbox);
        radioDaily = view.findViewById(R.id.daily);
        radioWeekly = view.findViewById(R.id.weekly);
        radioMonthly = view.findViewById(R.id.monthly);
        radioGroup = view.findViewById(R.id.radioFrequency);
        selectCityView = view.findViewById(R.id.select_city_view);
        selectCategoryView = view.findViewById(R.id.select_category_view);
        txtSelectCity = view.findViewById(R.id.select_city_label);
        txtSelectCategory = view.findViewById(R.id.select_category_label);
        btnSave.setOnClickListener(v -> saveChanges());
        checkBoxNotifications.setOnClickListener(v -> settingsNotificationsCheckboxClicked());

        progress.setVisibility(View.VISIBLE);
        settingsPresenter = new SettingsPresenter(this);
        // Besides showing the progress view, showProgress(true) hides the content until the
        // presenter delivers the settings.
        showProgress(true);
        settingsPresenter.getSettings(getLoggedInUser());
        firstOnCreateCall = false;
        // Must follow the btnSave lookup, since it restyles that button.
        setChangesMade(false);

        ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.SETTINGS.getPosition(getActivity().getApplication()));
        setMainActivityTitle(getResources().getString(R.string.settings));
        return view;
    }

    public void showSettings(Settings settings) {
        this.settings = settings;
        setButtonLabels();
        // Listeners are installed only once settings exist, because they read and write settings;
        // until then the city and category rows have no click handlers.
        setUpListeners();
        // DISABLED only greys the controls; every other setting checks the checkbox and selects
        // the matching frequency button.
        if (settings.getNotificationSetting().equals(Settings.NotificationSetting.DISABLED)) {
            enableControls(false);
        } else {
            checkBoxNotifications.setChecked(true);
            enableControls(true);
            setNotificationFrequencyButtons(settings.getNotificationSetting());
        }
    }

    /**
     * Selects at most one button; a setting other than these three leaves the group as it was.
     */
    private void setNotificationFrequencyButtons(Settings.NotificationSetting notificationSetting) {
        if (notificationSetting.equals(Settings.NotificationSetting.DAILY)) {
            radioDaily.setChecked(true);
        }
        if (notificationSetting.equals(Settings.NotificationSetting.WEEKLY)) {
            radioWeekly.setChecked(true);
        }
        if (notificationSetting.equals(Settings.NotificationSetting.MONTHLY)) {
            radioMonthly.setChecked(true);
        }

    }

    private void settingsNotificationsCheckboxClicked() {
        setChangesMade(true);
        // Checking enables the controls with monthly as the default; unchecking also clears every
        // city and category selection in settings, refreshes both labels and empties the radio
        // group.
        if (checkBoxNotifications.isChecked()) {
            enableControls(true);
            radioMonthly.setChecked(true);
        } else {
            enableControls(false);
            deselectOptions();
            setButtonLabels();
            radioGroup.clearCheck();
        }
    }

    private void deselectOptions() {
        settings.deselectAllCities();
        settings.deselectCategories();
    }

    private void setUpListeners() {

        selectCityView.setOnClickListener(v -> {
            cities.clear();
            cities = City.cloneCityList(settings.getCities());

            OptionsListAdapter<City> adapter = new OptionsListAdapter<>(cities);
            NotificationsFilterListDialogNew notificationsFilterListDialog = new NotificationsFilterListDialogNew(getActivity(), adapter);
            notificationsFilterListDialog.setTitle(R.string.select_city_town);
            notificationsFilterListDialog.setFilterHint(R.string.filter_text_hint_city);
            notificationsFilterListDialog.show();
            notificationsFilterListDialog.getOkButton().setOnClickListener(okButton -> {
                setChangesMade(true);
                // Copies selections back by position, so the clone must keep the order and size of
                // settings.getCities().
                for (int i = 0; i < cities.size(); i++) {
                    settings.getCities().get(i).setIsSelected(cities.get(i).getIsSelected());
                }
                setSelectCityLabel();
                enableControls(true);
                // Confirming the dialog turns notifications on with a monthly default, even if no
                // city is selected.
                if (!checkBoxNotifications.isChecked()) {
                    checkBoxNotifications.setChecked(true);
                    radioMonthly.setChecked(true);
                }
                notificationsFilterListDialog.dismiss();
            });
        });

        selectCategoryView.setOnClickListener(v -> {
            categories.clear();
            categories = Category.cloneCategoryList(settings.getCategories());

            OptionsListAdapter<Category> adapter = new OptionsListAdapter<>(categories);
            NotificationsFilterListDialogNew notificationsFilterListDialog = new NotificationsFilterListDialogNew(getActivity(), adapter);
            notificationsFilterListDialog.setTitle(R.string.select_category);
            notificationsFilterListDialog.setFilterHint(R.string.filter_text_hint_category);
            notificationsFilterListDialog.show();
            notificationsFilterListDialog.getOkButton().setOnClickListener(okButton -> {
                setChangesMade(true);
                for (int i = 0; i < categories.size(); i++) {
                    settings.getCategories().get(i).setIsSelected(categories.get(i).getIsSelected());
                }
                setSelectCategoryLabel();
                enableControls(true);
                if (!checkBoxNotifications.isChecked()) {
                    checkBoxNotifications.setChecked(true);
                    radioMonthly.setChecked(true);
                }
                notificationsFilterListDialog.dismiss();
            });
        });

        radioDaily.setOnClickListener(v -> {
            // Only an enabled button counts as a change.
            if (v.isEnabled()) {
                setChangesMade(true);
            }
        });

        radioWeekly.setOnClickListener(v -> {
            if (v.isEnabled()) {
                setChangesMade(true);
            }
        });

        radioMonthly.setOnClickListener(v -> {
            if (v.isEnabled()) {
                setChangesMade(true);
            }
        });

    }

    private void saveChanges() {
        // Ignored until a change is made and settings are loaded. changesMade is cleared as soon
        // as the request is sent, so saving again needs another edit.
        if (changesMade && settings != null) {
            settings.setNotifications(createNotificationsParam());
            showProgress(true);
            settingsPresenter.saveSettings(getLoggedInUser(), settings);
            changesMade = false;
            btnSave.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pressed_state_active_color));
        }
    }

    private void setChangesMade(boolean changes) {
        if (changes) {
            changesMade = true;
            btnSave.setBackgroundResource(R.drawable.main_button_selector);
        } else {
            changesMade = false;
            btnSave.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pressed_state_active_color));
        }
    }

    /**
     * Unchecked gives 0; checked gives the frequency in days: daily 1, weekly 7, monthly 30. For
     * example, checked with weekly selected returns 7; checked with no button selected returns
     * null.
     */
    private Integer createNotificationsParam() {
        if (!checkBoxNotifications.isChecked()) {
            return 0;
        }

        Integer notificationSetting = null;
        int checkedId = radioGroup.getCheckedRadioButtonId();
        // -1 is RadioGroup's value when no button is checked.
        if (checkedId == -1) {
            notificationSetting = null;
        } else if (checkedId == R.id.daily) {
            notificationSetting = 1;
        } else if (checkedId == R.id.weekly) {
            notificationSetting = 7;
        } else if (checkedId == R.id.monthly) {
            notificationSetting = 30;
        } else {
            // Reached only if the group holds a button other than the three handled above.
            throw new IllegalStateException("Unknown radio button id!");
        }
        return notificationSetting;
    }

    private void setSelectCityLabel() {
        // With any city checked the label lists the checked cities through Util.getCheckedString;
        // otherwise it shows the select-city prompt.
        if (Util.isAnyChecked(settings.getCitiesChecked())) {
            txtSelectCity.setText(Util.getCheckedString(settings.getCities(), settings.getCitiesChecked()));
        } else {
            txtSelectCity.setText(getResources().getString(R.string.select_city_town));
        }
    }

    private void setSelectCategoryLabel() {
        if (Util.isAnyChecked(settings.getCategoriesChecked())) {
            txtSelectCategory.setText(Util.getCheckedString(settings.getCategories(), settings.getCategoriesChecked()));
        } else {
            txtSelectCategory.setText(getResources().getString(R.string.select_category));
        }
    }

    private void setButtonLabels() {
        setSelectCityLabel();
        setSelectCategoryLabel();
    }

    /**
     * Only recolors the city and category labels, so their dialogs still open while disabled, and
     * confirming one enables the controls again.
     */
    private void enableControls(boolean enable) {
        if (enable) {
            txtSelectCity.setTextColor(getTextColorDrawable(R.drawable.search_select_text_color_selector));
            txtSelectCategory.setTextColor(getTextColorDrawable(R.drawable.search_select_text_color_selector));
        } else {
            txtSelectCity.setTextColor(ContextCompat.getColor(getActivity(), R.color.search_filter_text_color_disabled));
            txtSelectCategory.setTextColor(ContextCompat.getColor(getActivity(), R.color.search_filter_text_color_disabled));
        }
        radioDaily.setEnabled(enable);
        radioWeekly.setEnabled(enable);
        radioMonthly.setEnabled(enable);
    }

    /**
     * Parses a color-state-list XML resource; the parser is closed by try-with-resources, and any
     * failure is logged and reported before null is returned.
     */
    public ColorStateList getTextColorDrawable(int res) {
        ColorStateList colors;
        try (XmlResourceParser parser = getResources().getXml(res)) {
            colors = ColorStateList.createFromXml(getResources(), parser);
        } catch (Exception e) {
            Log.e(TAG, "Error on loading or parsing xml with id: " + res, e);
            Utils.INSTANCE.logException(TAG + "-> getTextColorDrawable(): Error on loading or parsing xml with id: " + res);
            colors = null;
        }
        return colors;
    }

    /**
     * Either branch leaves exactly one of the progress and content views visible.
     */
    public void showProgress(final boolean show) {
        if (show) {
            content.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

}
