package com.taltenor.poslovi.fragment.job;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvidor.module.util.EventHelper;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.db.TSavedJobSearch;
import com.taltenor.poslovi.dialog.OptionsListAdapter;
import com.taltenor.poslovi.dialog.SearchFilterListDialog;
import com.taltenor.poslovi.domain.Category;
import com.taltenor.poslovi.domain.City;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.presenter.SearchJobsFragmentPresenter;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.filters.JobOffersFilterValues;
import com.taltenor.poslovi.services.filters.PublishDateFilter;
import com.taltenor.poslovi.util.ExpandableListView;
import com.taltenor.poslovi.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * This fragment handles screen on which user specifies filter for job offers search
 */
public class SearchJobsFragment extends TaltenorFragment {
  
  private static final String TAG = "SearchJobsFragment";

  // TextView which displays label of button for employer selection
  private TextView txtSelectEmployer;

  // TextView which displays label of button for city selection
  private TextView txtSelectCity;

  // TextView which displays label of button for category selection
  private TextView txtSelectCategory;

  // TextView which displays label of button for date selection
  private TextView txtSelectJobPublishDate;

  // Label that displays number of saved job offer searches
  private TextView txtItemCounter;

  // Text field (edit text) for search by job offer title
  private EditText editPosition;

  // List of previous searches
  private ExpandableListView listPreviousSearches;

  // Root view for select employer button
  private LinearLayout viewSelectEmployer;

  // Root view for select category button
  private LinearLayout viewSelectCategory;

  // Root view for select city button
  private LinearLayout viewSelectCity;

  // Root view for select publish date button
  private LinearLayout viewSelectJobPublishDate;

  // Button that starts job offer search
  private Button btnSearch;

  // Panel that holds list of previous searches (it's visible only if user has saved searches)
  private LinearLayout panelPreviousSearches;

  // Adapter of previous searches list
  private SavedJobsSearchesAdapter savedJobSearchesAdapter;

  // All categories
  private List<Category> allCategories;

  // All employers
  private List<Employer> allEmployers;

  // All cities
  private List<City> allCities;

  // All categories checked by user
  private boolean[] categoriesChecked;

  // All employers checked by user
  private boolean[] employersChecked;

  // All cities checked by user
  private boolean[] citiesChecked;

  // Selected publish date filter
  private PublishDateFilter dateFilter;

  private LinearLayout progress;

  private RelativeLayout content;

  private SearchJobsFragmentPresenter searchJobsFragmentPresenter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    EventHelper.Companion.getInstance().logCustomLog("f5","search_jobs_fragment","Search Jobs Fragment");
    // Inflating with a null parent means the root's layout params are not resolved against the
    // container.
    View rootView = inflater.inflate(R.layout.fragment_jobs_search, null);
    
    // initialize views
    progress = rootView.findViewById(R.id.progress);
    panelPreviousSearches = rootView.findViewById(R.id.previous_searches_panel);
    content = rootView.findViewById(R.id.fragment_content);
    txtSelectEmployer = rootView.findViewById(R.id.select_employer_label);
    txtSelectCity = rootView.findViewById(R.id.select_city_label);
    txtSelectCategory = rootView.findViewById(R.id.select_category_label);
    txtSelectJobPublishDate = rootView.findViewById(R.id.select_job_publish_date_label);
    txtItemCounter = rootView.findViewById(R.id.item_counter);
    editPosition = rootView.findViewById(R.id.position_edit_text);
    listPreviousSearches = rootView.findViewById(R.id.previous_job_searches_list_view);
    viewSelectEmployer = rootView.findViewById(R.id.select_employer_view);
    viewSelectCategory = rootView.findViewById(R.id.select_category_view);
    viewSelectCity = rootView.findViewById(R.id.select_city_view);
    viewSelectJobPublishDate = rootView.findViewById(R.id.select_job_publish_date);
    btnSearch = rootView.findViewById(R.id.search_button);

    setUpListeners();

    // show progress view
    showProgress(true);
    
    setMainActivityTitle(getResources().getString(R.string.job_offers));
    // Labels are set before any data arrives. On a recreated view they show the selections kept in
    // fields; on the first call dateFilter is still null, so the publish date label shows its
    // default.
    setButtonLabels();

    searchJobsFragmentPresenter = new SearchJobsFragmentPresenter(this);

    /*
    get job offers filter data from presenter on first call,
    otherwise only load previous searches
     */
    if(firstOnCreateCall) {
      searchJobsFragmentPresenter.getSearchJobsFilterData();
    }else{
      searchJobsFragmentPresenter.loadPreviousSearches();
    }
    firstOnCreateCall = false;

    // set highlighted menu item in nav drawer
    ((TaltenorMainActivity)getActivity()).setHighlightedMenuItem(
        BaseMenuAdapter.MenuPosition.JOBS.getPosition(getActivity().getApplication()));
    
    return rootView;
  }

  private void setButtonLabels(){
    setSelectEmployerLabel();
    setSelectCityLabel();
    setSelectCategoryLabel();
    setSelectPublishDateLabel();
  }

  private void setSelectEmployerLabel() {
    if(Util.isAnyChecked(employersChecked)){
      txtSelectEmployer.setText(Util.getCheckedString(allEmployers, employersChecked));
    }else{
      txtSelectEmployer.setText(getResources().getString(R.string.select_employer));
    }
  }

  private void setSelectCityLabel(){
    if(Util.isAnyChecked(citiesChecked)){
      txtSelectCity.setText(Util.getCheckedString(allCities, citiesChecked));
    }else{
      txtSelectCity.setText(getResources().getString(R.string.select_city_town));
    }
  }

  private void setSelectCategoryLabel() {
    if(Util.isAnyChecked(categoriesChecked)){
      txtSelectCategory.setText(Util.getCheckedString(allCategories, categoriesChecked));
    }else{
      txtSelectCategory.setText(getResources().getString(R.string.select_category));
    }
  }

  private void setSelectPublishDateLabel(){
    if(dateFilter == null){
      txtSelectJobPublishDate.setText(R.string.select_publish_date);
    }else{
      txtSelectJobPublishDate.setText(getResources().getString(dateFilter.getStringId()));
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    
    sendScreenView(getResources().getString(R.string.job_search_fragment_mode));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    
    isActive = false;
  }

  @Override
  public void onPause() {
    super.onPause();

    // hide keyboard
    final InputMethodManager imm = (InputMethodManager) getActivity()
        .getSystemService(Activity.INPUT_METHOD_SERVICE);
    // The keyboard is hidden on pause so it does not stay open over the next screen.
    imm.hideSoftInputFromWindow(editPosition.getWindowToken(), 0);

  }

  /**
   * Sets adapter for ListView of previous searches
   */
  private void setUpPreviousSearchesAdapter() {

    // The adapter is also the item click listener, so clicks on saved searches are handled by the
    // adapter.
    listPreviousSearches.setAdapter(savedJobSearchesAdapter);
    listPreviousSearches.setOnItemClickListener(savedJobSearchesAdapter);

    // This line sets list view to its expanded height
    listPreviousSearches.setExpanded(true);
  }

  /**
   * Sets up listeners of filter views and search button
   */
  private void setUpListeners(){

    editPosition.setOnFocusChangeListener((view, hasFocus) -> {
      if(hasFocus){
        sendEvent("ekran_pretrage_oglasa", "text_field_focus_gained","tekst_pretrage");
      }
    });

    // set click on employer select button
    viewSelectEmployer.setOnClickListener(view -> {
      // A null list means the filter data has not been loaded yet. Going back avoids opening a
      // dialog with no options.
      if (allEmployers == null) {
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
        return;
      }

      final OptionsListAdapter<Employer> adapter = new OptionsListAdapter<>(allEmployers);
      final SearchFilterListDialog dialog = new SearchFilterListDialog<>(
          getActivity(), adapter, employersChecked);

      // set dialog options
      dialog.setTitle(R.string.select_employer);
      dialog.setFilterHint(R.string.filter_text_hint_employer);

      // show dialog
      dialog.show();

      // set click on OK button of dialog
      dialog.getOkButton().setOnClickListener(okButton -> {

        // save checked items from dialog
        for(int i = 0; i < allEmployers.size(); i++){
          Boolean isSelected = allEmployers.get(i).getIsSelected();
          employersChecked[i] = (isSelected == null ? false : isSelected);
        }

        setSelectEmployerLabel();
        dialog.dismiss();
      });

      sendEvent("ekran_pretrage_oglasa", "button_press","izbor_kompanije");
    });

    // set click on category select button
    viewSelectCategory.setOnClickListener(view -> {
      if (allCategories == null) {
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
        return;
      }

      final OptionsListAdapter<Category> adapter = new OptionsListAdapter<>(allCategories);
      final SearchFilterListDialog dialog = new SearchFilterListDialog<>(
          getActivity(), adapter, categoriesChecked);

      // set dialog options
      dialog.setTitle(R.string.select_category);
      dialog.setFilterHint(R.string.filter_text_hint_category);

      // show dialog
      dialog.show();

      // set click on OK button of dialog
      dialog.getOkButton().setOnClickListener(okButton -> {

        // save checked options from dialog
        for(int i = 0; i < allCategories.size(); i++){
          Boolean isSelected = allCategories.get(i).getIsSelected();
          categoriesChecked[i] = (isSelected == null ? false : isSelected);
        }

        setSelectCategoryLabel();

        dialog.dismiss();
      });

      sendEvent("ekran_pretrage_oglasa", "button_press","izbor_oblasi");
    });

    // set click on city select button
    viewSelectCity.setOnClickListener(view -> {
      if (allCities == null) {
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
        return;
      }

      final OptionsListAdapter<City> adapter = new OptionsListAdapter<>(allCities);
      final SearchFilterListDialog dialog = new SearchFilterListDialog<>(
          getActivity(), adapter, citiesChecked);

      // set dialog options
      dialog.setTitle(R.string.select_city_town);
      dialog.setFilterHint(R.string.filter_text_hint_city);

      // show dialog
      dialog.show();

      // set click on ok button of dialog
      dialog.getOkButton().setOnClickListener(okButton -> {

        // save checked items in dialog
        for(int i = 0; i < allCities.size(); i++){
          Boolean isSelected = allCities.get(i).getIsSelected();
          citiesChecked[i] = (isSelected == null ? false : isSelected);
        }

        setSelectCityLabel();
        dialog.dismiss();
      });

      sendEvent("ekran_pretrage_oglasa", "button_press", "izbor_grada");
    });

    // set click on select publish date button
    viewSelectJobPublishDate.setOnClickListener(view -> {
      final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
      builderSingle.setTitle(R.string.select_publish_date_filter_label)
          .setItems(getPublishDateStringList(PublishDateFilter.getPublishDateStringIdList()),
              (dialogInterface, i) -> {
                // i is a position in the list built from getPublishDateStringIdList(), so
                // createPublishDate receives an index in that same order.
                dateFilter = PublishDateFilter.createPublishDate(i);

                setSelectPublishDateLabel();
              });

      sendEvent("ekran_pretrage_oglasa", "button_press","izbor_vremena_postavljanja_oglasa");

      Util.createAndShowOKDialog(builderSingle, getActivity());
    });

    // set search button click
    btnSearch.setOnClickListener(view -> {
      // allEmployers, allCities and allCategories are always assigned together in
      // setJobOffersFilterValues. So a null here means the filter data has not arrived, and the
      // screen is left instead of searching.
      if (allEmployers == null) {
        if (getActivity() != null) {
          getActivity().onBackPressed();
        }
        return;
      }

      sendEvent("ekran_pretrage_oglasa", "button_press","pretraga");

      // show progress bar (dialog)
      showProgress(true);

      String position = editPosition.getText().toString().trim();

      try {
        // Special characters are stripped before encoding. If encoding throws, the search
        // continues with the stripped but unencoded text. UTF-8 is a charset every Java platform
        // must support.
        position = Util.removeServiceSpecialChars(position);

        // encode using UTF-8, so that string can be passed as parameter of service call
        position = URLEncoder.encode(position, "utf-8");
      } catch (UnsupportedEncodingException e) {
        exceptionWhileParsingInput(e);
        Utils.INSTANCE.logException("SearchJobsFragment-> Pretraga oglasa: " + e.getMessage());
      }

      // create filter variable that will be passed to new fragment
      final List<Integer> employerIds = Util.selectedIds(allEmployers, employersChecked);
      final List<Integer> cityIds = Util.selectedIds(allCities, citiesChecked);
      final List<Integer> categoryIds = Util.selectedIds(allCategories, categoriesChecked);
      final JobOffersFilter filter = new JobOffersFilter(1, 30,
          categoryIds, cityIds, employerIds, position, JobsMode.LOAD_JOBS_BY_SEARCH_FILTER,
          dateFilter);

      SavedJobOfferFilter savedFilter = null;

      /*
      save new job search if user has specified at least one filter parameter in search,
      otherwise, treat this as call to load all job offers
       */
      if (!filter.isEmpty()) {

        // These lists give names for the description, while the id lists above go into the filter.
        // Both are taken from the same checked arrays.
        final List<Employer> employers = Util.selectedEmployers(allEmployers, employersChecked);
        final List<City> cities = Util.selectedCities(allCities, citiesChecked);
        final List<Category> categories = Util.selectedCategories(allCategories, categoriesChecked);

        String date = null;
        if(dateFilter != null){
          date = getActivity().getResources().getString(dateFilter.getStringId());
        }

        // The description is built from the trimmed, cleaned text before URL encoding, so the
        // saved title stays readable. The filter itself carries the encoded value.
        final String description = Util.createJobOfferFilterDescription(
            (Util.removeServiceSpecialChars(editPosition.getText().toString().trim())),
            employers, cities, categories, date);

        savedFilter = new SavedJobOfferFilter(0, description, filter);
        ((SavedJobsSearchesAdapter) listPreviousSearches.getAdapter()).addSavedJobOfferFilter(savedFilter);
        saveJobOfferFilter(savedFilter);
      }

      // start fragment that loads job offers based on search filter
      final JobsFragment fragment = new JobsFragment();
      fragment.setMode(JobsMode.LOAD_JOBS_BY_SEARCH_FILTER);
      fragment.setFrom("comesFromSearch");
      // savedFilter is non-null only when the filter is not empty, so this check must stay in step
      // with the one above that creates it. Otherwise getDescription() below would hit a null.
      if (!filter.isEmpty()){
        // set filter for job offers loading
        fragment.setFilter(filter);

        // set description of filter as title of new fragment
        fragment.setTitle(savedFilter.getDescription());
      }

      ((TaltenorMainActivity)getActivity()).showFragment(fragment, false, true);
    });
  }

  /**
   * Save job offer filter to local database
   */
  private void saveJobOfferFilter(SavedJobOfferFilter savedJobOfferFilter) {

    DatabaseOpenHelper databaseHelper = null;
    try {
      // remove identical saved job searches from database
      databaseHelper = new DatabaseOpenHelper(getActivity());
      // An identical earlier search is removed first, so repeating a search leaves one row with a
      // new timestamp rather than a duplicate.
      databaseHelper.deleteIdenticalJobSearches(savedJobOfferFilter);

      // save new job search_edit_text_icon
      databaseHelper.saveJobSearch(savedJobOfferFilter);

      // limit num of rows in table to 10 by deleting oldest row
      if (databaseHelper.getTableRowsCount(
          "saved_job_search", TSavedJobSearch.Column.id.name()) > 10) {
        databaseHelper.deleteOldestTableRow(
            "saved_job_search", TSavedJobSearch.Column.timestamp.name());
      }

      databaseHelper.close();

    } catch (Exception e) {
      // Database errors are only logged here, so the search still opens even if saving it failed.
      // The entry already added to the list adapter stays on screen.
      Log.e(TAG, "Exception while saving new job search_edit_text_icon!", e);
      Utils.INSTANCE.logException("SearchJobsFragment-> saveJobOfferFilter(): Exception while saving new job search_edit_text_icon!");

      if (databaseHelper != null) {
        // The helper is closed on both the success path and the failure path. It is null only if
        // the constructor threw.
        databaseHelper.close();
      }
    }
  }

  /**
   * Returns list of strings which represent publish date filters
   * @param dateFilterIds array of string id's
   */
  private CharSequence[] getPublishDateStringList(int[] dateFilterIds){

    // The result keeps the order of the id array, which the date dialog relies on to map a picked
    // position back to a filter.
    final CharSequence[] filters = new CharSequence[dateFilterIds.length];

    for(int i = 0; i < dateFilterIds.length; i++){
      filters[i] = getActivity().getResources().getString(dateFilterIds[i]);
    }

    return filters;
  }

  /**
   * Set job offer filter values on the screen
   */
  public void setJobOffersFilterValues(JobOffersFilterValues jobOffersFilterValues) {

    // onDestroy clears isActive, so results that arrive after the fragment is destroyed are
    // dropped instead of touching its views.
    if (!isActive) {
      return;
    }

    allEmployers = jobOffersFilterValues.getEmployers();
    // The checked arrays are recreated whenever new values arrive, which clears earlier
    // selections. Each one is sized to its list so that index i refers to the same item in both.
    employersChecked = new boolean[allEmployers.size()];

    allCities = jobOffersFilterValues.getCities();
    citiesChecked = new boolean[allCities.size()];

    allCategories = jobOffersFilterValues.getCategories();
    categoriesChecked = new boolean[allCategories.size()];

    setButtonLabels();

    setPreviousSearchesPanel(jobOffersFilterValues);
  }

  /**
   * Set panel with previous searches or hide panel if there are no previous searches
   * @param jobOffersFilterValues values for above panel
   */
  public void setPreviousSearchesPanel(JobOffersFilterValues jobOffersFilterValues){

    List<SavedJobOfferFilter> previousSearches = jobOffersFilterValues.getPreviousSearches();
    setPreviousSearchItemCount(previousSearches);
    savedJobSearchesAdapter = new SavedJobsSearchesAdapter(previousSearches,
        (TaltenorMainActivity)getActivity(), this);
    setUpPreviousSearchesAdapter();

    // The panel is shown only when there is at least one saved search.
    if(savedJobSearchesAdapter.getCount() == 0){
      showPreviousSearchesPanel(false);
    }else{
      showPreviousSearchesPanel(true);
    }
  }

  /**
   * Set number of items on "previous searches" panel
   * @param previousSearches previous searches
   */
  public void setPreviousSearchItemCount(List<SavedJobOfferFilter> previousSearches) {
    // The counter is updated only for a non-empty list. For an empty list the panel is hidden by
    // setPreviousSearchesPanel, so the stale counter is not visible.
    if (previousSearches != null && previousSearches.size() > 0) {
      txtItemCounter.setText(Integer.toString(previousSearches.size()));
      txtItemCounter.setVisibility(TextView.VISIBLE);
    }
  }

  /**
   * Show/Hide progress bar
   * @param show if true then progress circle is shown (it's hidden otherwise)
   */
  public void showProgress(boolean show) {
    if (show) {
      progress.setVisibility(LinearLayout.VISIBLE);
      content.setVisibility(RelativeLayout.GONE);
    } else {
      progress.setVisibility(LinearLayout.GONE);
      content.setVisibility(RelativeLayout.VISIBLE);
    }
  }

  /**
   * Show/Hide "previous searches" button and list of searches
   * @param show if true the show panel, other hide it
   */
  public void showPreviousSearchesPanel(Boolean show){
    if(show){
      panelPreviousSearches.setVisibility(LinearLayout.VISIBLE);
    }else{
      panelPreviousSearches.setVisibility(LinearLayout.GONE);
    }
  }

  @Override
  public void searchAppButtonClicked() { }
}
