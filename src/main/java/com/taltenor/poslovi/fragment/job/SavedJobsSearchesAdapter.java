/*
 * Binds a list of saved search filters for SearchJobsFragment, one row per filter with its
 * description and a delete button. The list is stored by reference, so addSavedJobOfferFilter and
 * deletions change the caller's list as well. Deleting a row removes the filter from the list,
 * refreshes the view and deletes the stored entry through DatabaseOpenHelper, then tells
 * SearchJobsFragment whether to keep the panel open and the new count. Clicking a row opens a
 * JobsFragment that loads jobs by that row's filter.
 */
package com.taltenor.poslovi.fragment.job;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;

import java.util.List;

public class SavedJobsSearchesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public static final String TAG = "SavedJobsSearchesA";
    private List<SavedJobOfferFilter> savedJobOfferFilters;
    private TaltenorMainActivity activity;
    private SearchJobsFragment searchJobsFragment;

    public SavedJobsSearchesAdapter(List<SavedJobOfferFilter> savedJobOfferFilters, TaltenorMainActivity activity, SearchJobsFragment searchJobsFragment) {
        this.savedJobOfferFilters = savedJobOfferFilters;
        this.activity = activity;
        this.searchJobsFragment = searchJobsFragment;
    }

    @Override
    public int getCount() {
        return savedJobOfferFilters.size();
    }

    @Override
    public Object getItem(int position) {
        return savedJobOfferFilters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row gets id 0, so rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SavedJobOfferFilter savedJobOfferFilter = (SavedJobOfferFilter) getItem(position);
        ViewHolder holder;

        // A recycled row reuses the ViewHolder stored in its tag, which skips the findViewById
        // lookups.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.previous_job_search_list_item, parent, false);
            holder = new ViewHolder();

            holder.savedSearchDescription = convertView.findViewById(R.id.previous_search_title);
            holder.removeSavedSearchButton = convertView.findViewById(R.id.delete_previous_search_button);

            convertView.setTag(holder);
        }

        holder.savedSearchDescription.setText(savedJobOfferFilter.getDescription());
        // The listener is set again on every bind, so a recycled button deletes the filter now
        // shown in its row.
        holder.removeSavedSearchButton.setOnClickListener(v -> {
            // The row leaves the list before the database call, so if deletion throws, the row is
            // already gone; the error is logged and the helper closed in the catch.
            savedJobOfferFilters.remove(savedJobOfferFilter);
            notifyDataSetChanged();

            // db starts as null so the catch block closes the helper only if its constructor
            // succeeded.
            DatabaseOpenHelper db = null;
            try {
                db = new DatabaseOpenHelper(activity);
                db.deleteSavedJobOffer(savedJobOfferFilter);
                db.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception while deleting saved job!", e);
                Utils.INSTANCE.logException(TAG + "-> removeSavedSearchButton(): Exception while deleting saved job!");
                if (db != null) {
                    db.close();
                }
            }

            // Deleting the last filter hides the panel; otherwise the panel stays open and gets
            // the remaining list to update its count.
            if (getCount() == 0) {
                searchJobsFragment.showPreviousSearchesPanel(false);
            } else {
                searchJobsFragment.showPreviousSearchesPanel(true);

                searchJobsFragment.setPreviousSearchItemCount(savedJobOfferFilters);
            }
        });

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The new JobsFragment is given search mode, the "comesFromSearch" origin, the description
        // as title and the stored filter before it is shown.
        JobsFragment jobsFragment = new JobsFragment();
        jobsFragment.setMode(JobsMode.LOAD_JOBS_BY_SEARCH_FILTER);
        jobsFragment.setFrom("comesFromSearch");
        SavedJobOfferFilter clickedItem = (SavedJobOfferFilter) getItem(position);
        jobsFragment.setTitle(clickedItem.getDescription());
        jobsFragment.setFilter(clickedItem.getFilter());
        activity.showFragment(jobsFragment, false, true);
    }

    public void addSavedJobOfferFilter(SavedJobOfferFilter filter) {
        // Inserting at index 0 lists the newest filter first.
        savedJobOfferFilters.add(0, filter);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        View removeSavedSearchButton;
        TextView savedSearchDescription;
    }
}
