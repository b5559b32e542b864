/*
 * Loads further pages of employers into a company list shown by a pager fragment, and reports that
 * a company was viewed. Paging state lives in the adapter's filter: addMoreCompanies advances it
 * and builds the request from its map. The callbacks then append the results, cap the total when a
 * page comes back empty, or roll the page back on failure. Requests are tied to the fragment
 * lifecycle and stop at detach.
 */
package com.taltenor.poslovi.presenter;

import android.widget.Toast;

import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.Employers;
import com.taltenor.poslovi.fragment.company.CompaniesPagerFragment;
import com.taltenor.poslovi.fragment.company.CompanyAdapter;
import com.taltenor.poslovi.services.retrofit.CompanyViewedService;
import com.taltenor.poslovi.services.retrofit.EmployersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CompaniesPagerFragmentPresenter extends BasePresenter  {

    protected static final String TAG = "CPFPresenter";

    private CompaniesPagerFragment companiesPagerFragment;

    public CompaniesPagerFragmentPresenter(CompaniesPagerFragment companiesPagerFragment) {
        // The fragment must already be attached, since its Activity becomes the base context.
        super(companiesPagerFragment.getActivity());
        this.companiesPagerFragment = companiesPagerFragment;
    }


    /**
     * The filter's page is advanced before the request, so the filter map asks for the next page.
     * It is stepped back if the request fails, so the next attempt asks for the same page.
     */
    public void addMoreCompanies(final CompanyAdapter companyAdapter) {
        companyAdapter.getFilter().nextPage();

        // The toast shows before the request is made, so it appears even if the request later
        // fails.
        Toast.makeText(companiesPagerFragment.getContext(), R.string.loading_more_companies, Toast.LENGTH_SHORT).show();
        ServiceGenerator.getInstance().createService(EmployersService.class, companiesPagerFragment.getActivity())
                .getEmployers(companyAdapter.getFilter().getFilterMap())
                .compose(RxLifecycle.bindUntilFragmentEvent(companiesPagerFragment.lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Employers>() {

                    @Override
                    public void onError(Throwable error) {
                        // No message reaches the user here; the failure is logged and the page
                        // rolled back. For example, a request for page 3 sets the filter back to
                        // 2, so the next call asks for 3 again.
                        Utils.INSTANCE.logException(TAG + " -> addMoreCompanies(): " + error.getMessage());
                        companyAdapter.getFilter().setPage(companyAdapter.getFilter().getPage() - 1);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Employers employers) {
                        // A null response leaves the page advanced and the list unchanged.
                        if (employers != null) {
                            try {
                                List<Employer> detailedEmployers = employers.getEmployers();

                                if(detailedEmployers != null && detailedEmployers.size() > 0) {
                                    companyAdapter.addMoreCompanies(detailedEmployers);
                                } else {
                                    // no more pages: cap the total at what is already loaded
                                    companyAdapter.getEmployers().setFoundRows(companyAdapter.getEmployers().getEmployers().size());
                                }
                                // The fragment is refreshed in both branches, so an empty page
                                // still refreshes the view with the capped total.
                                companiesPagerFragment.notifyDataSetChanged();
                            } catch (Exception e) {
                                // Any exception while adding rows is only logged, and the page
                                // stays advanced.
                                Utils.INSTANCE.logException(TAG + " -> addMoreCompanies(): " + e.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * All three callbacks are empty, so the result and any error are ignored. company must not be
     * null, because its id is read at once.
     */
    public void sendCompanyViewedEvent(Employer company) {
        ServiceGenerator.getInstance().createService(CompanyViewedService.class, companiesPagerFragment.getActivity())
                .viewed(company.getId())
                .compose(RxLifecycle.bindUntilFragmentEvent(companiesPagerFragment.lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }

                });
    }


}
