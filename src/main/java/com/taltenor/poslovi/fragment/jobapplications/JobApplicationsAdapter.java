/*
 * Feeds a ListView from a JobApplications object's list, which it reads and grows in place. Each
 * row is inflated once and then reused through a ViewHolder stored in the view's tag. Each row
 * shows the company, title, date, location, and a status string and colour. Tapping a row opens
 * JobApplicationActivity for that application. New pages are appended without duplicates, and then
 * the list is refreshed.
 */
package com.taltenor.poslovi.fragment.jobapplications;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.taltenor.poslovi.JobApplicationActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.JobApplications;
import com.taltenor.poslovi.util.Util;

import java.util.List;

/**
 * Adapter for Job Applications List View
 */
public class JobApplicationsAdapter extends BaseAdapter {

    public static final String TAG = "JobApplicationsAdapter";

    /**
     * Appended items go into this object's own list, so its holder sees the growth too.
     */
    private JobApplications jobApplications;
    private JobApplicationsFragment jobApplicationsFragment;

    public JobApplicationsAdapter(JobApplications jobApplications, JobApplicationsFragment jobApplicationsFragment) {
        this.jobApplications = jobApplications;
        this.jobApplicationsFragment = jobApplicationsFragment;
    }

    @Override
    public int getCount() {
        return jobApplications.getJobApplications().size();
    }

    @Override
    public Object getItem(int position) {
        return jobApplications.getJobApplications().get(position);
    }

    /**
     * Row ids come from the application's id rather than its position.
     */
    @Override
    public long getItemId(int position) {
        JobApplication jobApplication = jobApplications.getJobApplications().get(position);
        return jobApplication.getId();
    }

    /**
     * Caches the row's text views so reused rows skip findViewById.
     */
    static class ViewHolder {
        TextView company;
        TextView jobTitle;
        TextView applicationDate;
        TextView location;
        TextView status;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        final JobApplication jobApplication = (JobApplication) getItem(position);
        // A recycled row already carries its holder in its tag; otherwise a row is inflated and
        // tagged with a new holder.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) jobApplicationsFragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.job_application_list_item, parent, false);
            holder = new ViewHolder();
            holder.company = view.findViewById(R.id.company_title);
            holder.jobTitle = view.findViewById(R.id.job_title);
            holder.applicationDate = view.findViewById(R.id.application_date);
            holder.location = view.findViewById(R.id.location);
            holder.status = view.findViewById(R.id.status);
            view.setTag(holder);
        }

        holder.company.setText(jobApplication.getCompany());
        holder.jobTitle.setText(jobApplication.getJobTitle());

        // The stored date is multiplied by 1000, so it is in seconds and Util.getDate receives
        // milliseconds. The long literal makes the product long: 3,000,000 seconds gives
        // 3,000,000,000 ms, which is above int's maximum.
        holder.applicationDate.setText(Util.getDate(jobApplication.getApplicationDate() * 1000L));

        holder.location.setText(jobApplication.getLocation());

        // The status code is mapped through JobApplication.Status.getStatus to a string resource
        // here and to a colour resource below.
        holder.status.setText(jobApplicationsFragment.getResources()
                .getString(JobApplication.Status.getStatus(jobApplication.getStatus()).stringId));
        holder.status.setTextColor(ContextCompat.getColor(jobApplicationsFragment.getContext(),
                JobApplication.Status.getStatus(jobApplication.getStatus()).colorId));

        // A new listener is set on every bind, replacing the old one, so a recycled row opens the
        // application it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target activity receives the application id under "id" and its status code
                // under "status".
                jobApplicationsFragment
                        .startActivity(
                                new Intent(jobApplicationsFragment.getContext(), JobApplicationActivity.class)
                                        .putExtra("id", jobApplication.getId())
                                        .putExtra("status", jobApplication.getStatus())
                        );
            }
        });

        return view;
    }

    /**
     * A null list is ignored. contains relies on JobApplication's equals, so items already in the
     * list are skipped. The adapter is notified even when nothing was added.
     */
    public void appendNewlyLoadedJobApplications(@Nullable List<JobApplication> jobApplicationsList) {

        if (jobApplicationsList == null) {
            return;
        }

        for (JobApplication jobApplication : jobApplicationsList) {
            if (!jobApplications.getJobApplications().contains(jobApplication)) {
                jobApplications.getJobApplications().add(jobApplication);
            }
        }

        notifyDataSetChanged();
    }
}
