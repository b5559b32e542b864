/*
 * Pages through employers one company at a time, starting from the row that was tapped.
 * newInstance stores the position, employers and filter as arguments, and onCreate reads them back
 * into a CompanyAdapter that calls this fragment back when employers are appended. onCreateView
 * wires a ViewPager to CompaniesFragmentsAdapter and sets the title and the viewed event for the
 * current page. When the user lands on the last loaded page and the server reports more rows, the
 * presenter loads more into the adapter, and onDataSetChanged then refreshes the pager.
 */
package com.taltenor.poslovi.fragment.company;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.Employers;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.presenter.CompaniesPagerFragmentPresenter;
import com.taltenor.poslovi.services.filters.EmployersFilter;

public class CompaniesPagerFragment extends TaltenorFragment implements CompanyAdapter.CompanyAdapterI {

    private static final String KEY_POSITION = "POSITION";
    private static final String KEY_EMPLOYERS = "EMPLOYERS";
    private static final String KEY_EMPLOYERS_FILTER = "EMPLOYERS_FILTER";

    private int position;
    private Employers employers;
    private CompanyAdapter companyAdapter;
    private EmployersFilter filter;
    private PagerAdapter pagerAdapter;

    public CompaniesPagerFragment() {
    }

    public static CompaniesPagerFragment newInstance(int position, Employers employers, EmployersFilter filter) {

        CompaniesPagerFragment companiesPagerFragment = new CompaniesPagerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putSerializable(KEY_EMPLOYERS, employers);
        args.putSerializable(KEY_EMPLOYERS_FILTER, filter);
        companiesPagerFragment.setArguments(args);

        return companiesPagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the position is 0 and employers is null, while onCreateView reads
        // employers directly, so instances are expected to come from newInstance.
        position = (getArguments() != null) ? getArguments().getInt(KEY_POSITION) : 0;
        employers = (getArguments() != null) ? (Employers)getArguments().getSerializable(KEY_EMPLOYERS) : null;
        filter = (getArguments() != null) ? (EmployersFilter) getArguments().getSerializable(KEY_EMPLOYERS_FILTER) : null;
        companyAdapter = new CompanyAdapter(employers, filter, (TaltenorMainActivity) getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_companies_pager, container, false);
        ViewPager pager = result.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter = buildAdapter());
        // The initial page is set before the listener is attached, so the first page's load check,
        // title and event are handled below instead of through onPageSelected.
        pager.setCurrentItem(position);
        final CompaniesPagerFragmentPresenter presenter = new CompaniesPagerFragmentPresenter(this);
        // Example: with 20 employers loaded and foundRows 45, position 19 equals 20 - 1 and 19 <
        // 44, so more are requested; once all 45 are loaded, position 44 fails 44 < 44 and nothing
        // is requested.
        if (position == employers.getEmployers().size() - 1 && companyAdapter.shouldAddMoreCompanies(position)) {
            presenter.addMoreCompanies(companyAdapter);
        }
        setMainActivityTitle(employers.getEmployers().get(position).getName());
        presenter.sendCompanyViewedEvent(employers.getEmployers().get(position));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                if (position == employers.getEmployers().size() - 1 && companyAdapter.shouldAddMoreCompanies(position)) {
                    presenter.addMoreCompanies(companyAdapter);
                }

                setMainActivityTitle(employers.getEmployers().get(position).getName());
                presenter.sendCompanyViewedEvent(employers.getEmployers().get(position));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return result;
    }

    private PagerAdapter buildAdapter() {
        return (new CompaniesFragmentsAdapter(getChildFragmentManager(), employers, companyAdapter));
    }

    /**
     * Called through onDataSetChanged after CompanyAdapter merges new employers, so the pager
     * re-reads its count from the shared list.
     */
    public void notifyDataSetChanged() {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        notifyDataSetChanged();
    }
}
