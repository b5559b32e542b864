/*
 * Supplies the ViewPager pages, one CompanyFragment per employer in the shared Employers list.
 * Each page gets the same Employers and CompanyAdapter plus its own index. The count is read from
 * the live list, so appended employers become new pages after notifyDataSetChanged.
 */
package com.taltenor.poslovi.fragment.company;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.taltenor.poslovi.domain.Employers;

public class CompaniesFragmentsAdapter extends FragmentStatePagerAdapter {

    private Employers employers;
    private CompanyAdapter companyAdapter;

    public CompaniesFragmentsAdapter(FragmentManager mgr, Employers employers, CompanyAdapter companyAdapter) {
        super(mgr);
        this.employers = employers;
        this.companyAdapter = companyAdapter;
    }

    @Override
    public Fragment getItem(int position) {

        CompanyFragment companyFragment = new CompanyFragment();
        companyFragment.setEmployers(employers);
        companyFragment.setCompanyAdapter(companyAdapter);
        companyFragment.setPosition(position);

        return companyFragment;
    }

    @Override
    public int getCount() {
        // The count follows the list's current size, so it grows when
        // CompanyAdapter.addMoreCompanies replaces the list.
        return employers.getEmployers().size();
    }

    @Override
    public Parcelable saveState() {
        // Clearing the saved bundle means no page fragment state is kept, and pages are rebuilt
        // through getItem after restoration.
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            bundle.clear();
        }
        return bundle;
    }
}
