/*
 * Backs a company list that grows as the user scrolls: it wraps a CompanyAdapter and fetches the
 * next page of employers for the same filter in the background, then appends each batch. Loading
 * goes on only while every batch is a full page of 30, and batches are dropped once an item has
 * been clicked.
 */
package com.taltenor.poslovi.fragment.company;

import android.view.View;
import android.widget.AdapterView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.Employers;
import com.taltenor.poslovi.services.filters.EmployersFilter;
import com.taltenor.poslovi.services.retrofit.EmployersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;

import java.util.List;

public class EndlessCompanyAdapter extends EndlessAdapter implements AdapterView.OnItemClickListener {

    private TaltenorMainActivity activity;
    private EmployersFilter filter;
    private List<Employer> newEmployers;
    /**
     * Once a click sets it, nothing shown here resets it, so every later batch is discarded in
     * appendCachedData.
     */
    public boolean clickedBeforeNewWereAdded = false;

    public EndlessCompanyAdapter(Employers employers, TaltenorMainActivity activity, EmployersFilter filter) {
        // The pending row appears only when the first batch is a full page; a shorter list means
        // there is nothing more to fetch.
        super(activity, new CompanyAdapter(employers, filter, activity), R.layout.pending, shouldTryToLoadMoreData(employers.getEmployers()));
        this.activity = activity;
        this.filter = filter;
    }

    public static boolean shouldTryToLoadMoreData(List<Employer> employers) {
        return employers.size() >= 30;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickedBeforeNewWereAdded = true;
        ((CompanyAdapter) getWrappedAdapter()).onItemClick(parent, view, position, id);
    }

    @Override
    protected void appendCachedData() {
        if (!clickedBeforeNewWereAdded) {
            CompanyAdapter adapter = (CompanyAdapter) getWrappedAdapter();
            adapter.addMoreCompanies(newEmployers);
            }
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
    }

    @Override
    protected boolean cacheInBackground() {
        // Moves the filter to the next page before its map is turned into the request.
        filter.nextPage();

        try {
            Employers result = ServiceGenerator.getInstance().createService(EmployersService.class, activity)
                    .getEmployersSync(filter.getFilterMap())
                    .execute()
                    .body();
            newEmployers = result.getEmployers();
            // A full batch of 30 keeps loading enabled, while a batch of, say, 12 ends it.
            return newEmployers.size() >= 30;
        } catch (Exception e) {
            Utils.INSTANCE.logException("EndlessCompanyAdapter -> cacheInBackground(): " + e.getMessage());
            // The base adapter then ends loading and appends no batch.
            throw new RuntimeException(e);
        }
    }
}
