/*
 * Shows the list of employers that match an EmployersFilter. On the first view creation with a
 * filter set, it fetches employers from EmployersService on an IO thread and receives them on the
 * main thread. It then builds an EndlessCompanyAdapter and attaches it to the ListView. On later
 * view creations it reattaches the existing adapter through RecreateListTask instead of fetching
 * again. setFilter must be called before the first onCreateView for any loading to start, and both
 * network subscriptions end when the fragment detaches.
 */
package com.taltenor.poslovi.fragment.company;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solvidor.module.util.EventHelper;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.BannerSettings;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.Employers;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.services.filters.EmployersFilter;
import com.taltenor.poslovi.services.retrofit.BannerCheckService;
import com.taltenor.poslovi.services.retrofit.EmployersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CompaniesFragment extends TaltenorFragment {

    public final static String TAG = "CompaniesFragment";
    private EmployersFilter filter;
    private ListView companiesList;
    private EndlessCompanyAdapter endlessCompanyAdapter;
    private LinearLayout progress;
    private LinearLayout content;

    public CompaniesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        EventHelper.Companion.getInstance().logCustomLog("f2", "companies_fragment", "Companies Fragment");
        View view = inflater.inflate(R.layout.fragment_companies, null);

        progress = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.fragment_content);
        companiesList = view.findViewById(R.id.companies_list);

        // Returning early leaves the inflated layout with its default visibility and skips
        // loading, menu highlighting and the title.
        if (getActivity() == null || getActivity().isFinishing()) {
            return view;
        }
        // firstOnCreateCall is cleared below, so when the view is rebuilt (for example on
        // returning from the back stack), the else branch reuses the adapter already built instead
        // of requesting the list again.
        if (firstOnCreateCall && filter != null) {
            startLoadingCompanies();
        } else {
            recreateListAndSetScrollPosition();
        }
        // Both branches finish asynchronously, so setting the spinner visible here, after they
        // start, still happens before their callbacks call hideProgressAndshowContent.
        progress.setVisibility(View.VISIBLE);
        firstOnCreateCall = false;
        ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.COMPANIES.getPosition(getActivity().getApplication()));
        setMainActivityTitle(getResources().getString(R.string.companies));

        return view;
    }

    @Override
    public void hardwareSearchClicked() {
        searchAppButtonClicked();
    }

    private void recreateListAndSetScrollPosition() {
        new RecreateListTask().execute();
    }

    private void startLoadingCompanies() {
        ServiceGenerator.getInstance().createService(EmployersService.class, getActivity()).getEmployers(filter.getFilterMap())
                .compose(RxLifecycle.<Employers>bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Employers>() {
                    @Override
                    public void onCompleted() {

                    }
                    @Override
                    public void onError(Throwable e) {
                        // Only the message of the original throwable is carried into the new
                        // Exception, and the other two arguments are passed as null.
                        exceptionWhileLoading(new Exception(e.getMessage()), null, null);
                    }
                    @Override
                    public void onNext(Employers employers) {
                        if (getActivity() == null || getActivity().isFinishing() || employers == null || getActivity() == null) {
                            return;
                        }
                        try {
                            List<Employer> employerList = employers.getEmployers();
                            // A null or empty result counts as no matches: the user gets a toast
                            // and is sent back one screen, and no adapter is built.
                            if (employerList == null || employerList.size() == 0) {
                                hideProgressAndshowContent();
                                Toast.makeText(getActivity(), R.string.no_results_for_this_companies_search, Toast.LENGTH_LONG).show();
                                getActivity().onBackPressed();
                                return;
                            }
                            // The adapter receives the full response and the filter, so it can
                            // request further pages with the same criteria.
                            endlessCompanyAdapter = new EndlessCompanyAdapter(employers, (TaltenorMainActivity) getActivity(), filter);

                            initCompaniesList();
                            hideProgressAndshowContent();
                        } catch (Exception e) {
                            Utils.INSTANCE.logException("CompaniesFragment -> startLoadingCompanies(): " + e.getMessage());
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        sendScreenView(getResources().getString(R.string.companies_fragment_mode));

        // The adapter exists only after a successful load, so its flag is reset on every start
        // once a list has been shown.
        if (null != endlessCompanyAdapter) {
            endlessCompanyAdapter.clickedBeforeNewWereAdded = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true); // pozovi onCreateOptionsMenu
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing isActive makes a RecreateListTask that is still pending skip touching this
        // fragment's views.
        isActive = false;
    }

    public void setFilter(EmployersFilter filter) {
        this.filter = filter;
    }

    @Override
    public void searchAppButtonClicked() {
        SearchCompaniesFragment searchCompaniesFragment = new SearchCompaniesFragment();
        if (getActivity() != null) {
            ((TaltenorMainActivity) getActivity()).showFragment(searchCompaniesFragment, false, true);
        }

    }

    private void hideProgressAndshowContent() {
        progress.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        // The banner check starts only once content is shown, is dropped when the fragment
        // detaches, and its errors are ignored.
        ServiceGenerator.getInstance().createService(BannerCheckService.class, getActivity()).check()
                .compose(RxLifecycle.<BannerSettings.BannerType>bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BannerSettings.BannerType>() {
                    @Override
                    public void onCompleted() {

                    }
                    @Override
                    public void onError(Throwable e) {

                    }
                    @Override
                    public void onNext(BannerSettings.BannerType bannerType) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                    }
                });
    }

    private void initCompaniesList() {
        // The same adapter serves as the data source and the click handler for the rows.
        companiesList.setAdapter(endlessCompanyAdapter);
        companiesList.setOnItemClickListener(endlessCompanyAdapter);
    }

    /**
     * Unless the fragment was destroyed in the meantime, reattaches the existing adapter on the main
     * thread, as views may only be touched there, then shows the content.
     */
    protected class RecreateListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // No background work is done; returning null only causes onPostExecute to run later on
            // the main thread.
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            // isActive is set to false in onDestroy.
            if (!isActive) {
                return;
            }
            initCompaniesList();
            hideProgressAndshowContent();
        }
    }
}
