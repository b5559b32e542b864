/*
 * Collects a company search and starts it. The typed name, cleaned of service-special characters
 * and URL-encoded, goes into an EmployersFilter together with the HR toggle, for page 1 with 30
 * rows, and a CompaniesFragment is opened with that filter. The rest of the code sends analytics
 * events on focus, toggle and search, sets the menu highlight and title, and hides the keyboard on
 * pause.
 */
package com.taltenor.poslovi.fragment.company;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.solvidor.module.util.EventHelper;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.services.filters.EmployersFilter;
import com.taltenor.poslovi.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchCompaniesFragment extends TaltenorFragment {
    private static final String TAG = "SearchCompanyFragment";

    private EditText editCompany;
    private ToggleButton toggleHr;
    private Button btnSearch;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For event Logs
        EventHelper.Companion.getInstance().logCustomLog("f3", "search_companies_fragment", "Search Companies Fragment");

        // The view is inflated without a parent, so the root layout's own layout parameters are
        // not applied against the container.
        View view = inflater.inflate(R.layout.fragment_company_search, null);
        editCompany = view.findViewById(R.id.company_edit_text);
        toggleHr = view.findViewById(R.id.include_hr_toggle_button);
        btnSearch = view.findViewById(R.id.search_button);

        setUpListeners();

        TaltenorMainActivity taltenorMainActivity = (TaltenorMainActivity)  getActivity();
        taltenorMainActivity.setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.COMPANIES.getPosition(getActivity().getApplication()));
        setMainActivityTitle(getResources().getString(R.string.search_employers));

        return view;
    }

    private void setUpListeners() {
        editCompany.setOnFocusChangeListener((view, hasFocus) -> {
            // Only gaining focus is reported, not losing it.
            if (hasFocus) {
                sendEvent("ekran_pretrage_kompanija", "text_field_focus_gained", "tekst_pretrage");
            }
        });
        toggleHr.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Only switching the toggle on is reported, not switching it off.
            if (checked) {
                sendEvent("ekran_pretrage_kompanija", "button_press", "hr_dugme");
            }
        });
        btnSearch.setOnClickListener(view -> {
            // Trimmed first, so a name made only of spaces becomes empty.
            String companyName = editCompany.getText().toString().trim();
            String companyNameEncoded = null;
            try {
                // The filter takes both the cleaned name and its encoded form; if encoding throws,
                // the encoded form stays null and the search still runs with the raw name.
                companyName = Util.removeServiceSpecialChars(companyName);
                companyNameEncoded = URLEncoder.encode(companyName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                exceptionWhileParsingInput(e);
                Utils.INSTANCE.logException("SearchCompanyFragment-> companySearchButton(): " + e.getMessage());
            }
            Boolean hr = toggleHr.isChecked();
            // A page size of 30 is the same full-page size that EndlessCompanyAdapter checks
            // before it loads more.
            EmployersFilter filter = new EmployersFilter(1, 30, companyName, hr, companyNameEncoded);
            sendEvent("ekran_pretrage_kompanija", "button_press", "pretrazi");

            CompaniesFragment companiesFragment = new CompaniesFragment();
            companiesFragment.setFilter(filter);
            ((TaltenorMainActivity)getActivity()).showFragment(companiesFragment, false, true);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // For screen view
        sendScreenView(getResources().getString(R.string.search_company_fragment_mode));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard the name field may have opened before the screen goes to the
        // background.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editCompany.getWindowToken(), 0);

    }

    @Override
    public void searchAppButtonClicked() {
    }
}
