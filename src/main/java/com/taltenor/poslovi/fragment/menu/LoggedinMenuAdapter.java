/*
 * Menu for signed-in users, with eight rows in the order of MenuPosition's logged-in indexes.
 * Every tap first resets the stored last-viewed job, then opens the chosen screen or dialog,
 * updates the highlight where a screen changes, and closes the drawer. Sign out goes through the
 * activity's logOut and returns the highlight to the jobs row.
 */
package com.taltenor.poslovi.fragment.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.taltenor.poslovi.R;
import com.taltenor.poslovi.fragment.company.CompaniesFragment;
import com.taltenor.poslovi.fragment.documents.DocumentsFragment;
import com.taltenor.poslovi.fragment.job.JobsFragment;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.fragment.job.SavedJobsFragment;
import com.taltenor.poslovi.fragment.jobapplications.JobApplicationsFragment;
import com.taltenor.poslovi.fragment.settings.SettingsFragment;
import com.taltenor.poslovi.services.filters.EmployersFilter;
import com.taltenor.poslovi.util.PreferencesManager;

public class LoggedinMenuAdapter extends BaseMenuAdapter {

    public LoggedinMenuAdapter(NavigationDrawerFragment navigationDrawerFragment) {
        super(navigationDrawerFragment);
    }

    @Override
    public int getCount() {
        // Matches the eight MenuPosition entries and their logged-in indexes 0 to 7.
        return 8;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        switch (position) {

            case 0:
                convertView = createMenuItemView(R.string.job_offers, position);
                break;
            case 1:
                // Using R.string.saved is what makes createMenuItemView add the saved-jobs badge
                // to this row.
                convertView = createMenuItemView(R.string.saved, position);
                break;
            case 2:
                convertView = createMenuItemView(R.string.documents, position);
                break;
            case 3:
                convertView = createMenuItemView(R.string.applications, position);
                break;
            case 4:
                convertView = createMenuItemView(R.string.companies, position);
                break;
            case 5:
                convertView = createMenuItemView(R.string.settings, position);
                break;
            case 6:
                convertView = createMenuItemView(R.string.information, position);
                break;
            case 7:
                convertView = createMenuItemView(R.string.sign_out, position);
                break;
        }

        return convertView;
    }

    /**
     * Callback triggered when a navigation drawer menu item is selected
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Runs for every row, including information and sign out.
        PreferencesManager.getInstance(getTaltenorMainActivity()).setIntValue("LastViewedJob", -1);

        switch (position) {

            case 0:
                // This branch does not change the highlight.
                showJobsFragment();
                break;

            case 1:
                SavedJobsFragment savedJobsFragment = new SavedJobsFragment();
                getTaltenorMainActivity().showFragment(savedJobsFragment, false, true);
                // While logged in, SAVED_JOBS gives 1, which is this row; if the session reports
                // logged out, it gives -1 and no row is highlighted.
                setHighlightedMenuItem(MenuPosition.SAVED_JOBS.getPosition(getTaltenorApplication()));
                break;

            case 2:

                DocumentsFragment documentsFragment = new DocumentsFragment();
                getTaltenorMainActivity().showFragment(documentsFragment, false, true);
                setHighlightedMenuItem(MenuPosition.DOCUMENTS.getPosition(getTaltenorApplication()));
                break;

            case 3:

                JobApplicationsFragment jobApplicationsFragment = new JobApplicationsFragment();
                getTaltenorMainActivity().showFragment(jobApplicationsFragment, false, true);
                setHighlightedMenuItem(MenuPosition.APPLICATIONS.getPosition(getTaltenorApplication()));
                break;

            case 4:

                CompaniesFragment companiesFragment = new CompaniesFragment();
                companiesFragment.setFilter(new EmployersFilter(1, 30, null, null, null));
                getTaltenorMainActivity().showFragment(companiesFragment, false, true);
                setHighlightedMenuItem(position);
                break;

            case 5:

                SettingsFragment settingsFragment = new SettingsFragment();
                getTaltenorMainActivity().showFragment(settingsFragment, false, true);
                setHighlightedMenuItem(position);
                break;

            case 6:
                getTaltenorMainActivity().showInformationDialog();
                break;

            case 7:
                logOut();
                // JOBS is 0 in both menus, so the highlight lands on the first row whatever login
                // state logOut leaves.
                setHighlightedMenuItem(MenuPosition.JOBS.getPosition(getTaltenorApplication()));
                break;

            default:
                throw new IllegalStateException("Undefined logged in menu item:" + position);
        }

        navigationDrawerFragment.closeDrawer();
    }

    private void logOut() {
        getTaltenorMainActivity().logOut();
    }

    /**
     * Same jobs screen setup as the logged-out menu's first row, but without the highlight update.
     */
    private void showJobsFragment() {

        JobsFragment jobsFragment = new JobsFragment();
        jobsFragment.setMode(JobsMode.LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER);
        jobsFragment.setFrom("comesFromMain");
        getTaltenorMainActivity().showFragment(jobsFragment, true, false);
    }
}
