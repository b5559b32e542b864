/*
 * Menu for signed-out users, with three rows: job offers, companies and information. A tap opens
 * the jobs list loaded by the last saved search filter, a companies list, or the information
 * dialog, and then closes the drawer. The two list entries also move the highlight.
 */
package com.taltenor.poslovi.fragment.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.taltenor.poslovi.R;
import com.taltenor.poslovi.fragment.company.CompaniesFragment;
import com.taltenor.poslovi.fragment.job.JobsFragment;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.services.filters.EmployersFilter;

public class LoggedOutMenuAdapter extends BaseMenuAdapter {

    public LoggedOutMenuAdapter(NavigationDrawerFragment navigationDrawerFragment) {
        super(navigationDrawerFragment);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Positions outside 0 to 2 return convertView unchanged.
        switch (position) {

            case 0:
                convertView = createMenuItemView(R.string.job_offers, position);
                break;

            case 1:
                convertView = createMenuItemView(R.string.companies, position);
                break;

            case 2:
                convertView = createMenuItemView(R.string.information, position);
                break;
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        switch (position) {

            case 0:

                JobsFragment jobsFragment = new JobsFragment();
                jobsFragment.setMode(JobsMode.LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER);
                jobsFragment.setFrom("comesFromMain");
                getTaltenorMainActivity().showFragment(jobsFragment, true, false);
                // While logged out, JOBS resolves to 0, which is this row.
                setHighlightedMenuItem(MenuPosition.JOBS.getPosition(getTaltenorApplication()));
                break;

            case 1:

                CompaniesFragment companiesFragment = new CompaniesFragment();
                // Each tap starts the companies list with a new EmployersFilter.
                companiesFragment.setFilter(new EmployersFilter(1, 30, null, null, null));
                getTaltenorMainActivity().showFragment(companiesFragment, false, true);
                setHighlightedMenuItem(position);
                break;

            case 2:

                // Opens a dialog, so the highlight stays on the current screen's row.
                getTaltenorMainActivity().showInformationDialog();
                break;

            default:
                throw new IllegalStateException("Undefined logged out menu item:" + position);
        }

        // Reached after every handled row; an unknown position throws first.
        navigationDrawerFragment.closeDrawer();
    }
}
