/*
 * Binds a list of job offers to list rows, shows read, applied and deadline state per row, and
 * lets the user save or unsave a job through the server. Rows are built in getView through a
 * ViewHolder kept as the view's tag, and each holder remembers the job it currently shows. A tap
 * on the save icon goes to onSaveJobClicked, which runs the request on the io scheduler and
 * applies the answer on the main thread. When the user is logged out, the holder is kept and login
 * is started, and saveJobAfterLogin replays the tap. The JobOffers object is shared with the pager
 * fragment opened on item click, so appends and removals here are notified to both.
 */
package com.taltenor.poslovi.fragment.job;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.LoginActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.domain.ServerResponse;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.retrofit.JobOffersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts both as the list adapter and as its item-click listener, so the same instance should be
 * registered for both roles.
 */
public class JobsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Serializable {

    public static final String TAG = "JobsAdapter";

    private static final long serialVersionUID = 1L;

    /**
     * Mutated in place by appends and removals, and the same object is handed to
     * JobsPagerFragment, so both screens see one list.
     */
    private JobOffers jobOffers;
    /**
     * Ids of jobs already opened; while null, every row is drawn as unread.
     */
    private List<Integer> readJobsIds;
    private TaltenorMainActivity activity;


    /**
     * Only one of these two fragments is set, depending on the constructor used; the other stays
     * null.
     */
    private JobsPagerFragment jobsPagerFragment;
    private JobsFragment jobsFragment;

    /**
     * In LOAD_SAVED_JOBS mode a successfully unsaved job is also removed from the list.
     */
    private JobsMode mode;
    private JobOffersFilter filter;
    /**
     * Row whose save icon was tapped while logged out; saveJobAfterLogin replays that tap.
     */
    private ViewHolder holderToSave;

    /**
     * List-screen constructor: jobsPagerFragment stays null, so appends notify only this adapter.
     */
    public JobsAdapter(JobOffers jobOffers, TaltenorMainActivity activity,
                       JobsFragment jobsFragment, JobsMode mode, JobOffersFilter filter) {
        this.jobOffers = jobOffers;
        this.activity = activity;
        this.jobsFragment = jobsFragment;
        this.mode = mode;
        this.filter = filter;
    }

    /**
     * Pager constructor: jobsFragment stays null.
     */
    public JobsAdapter(JobOffers jobOffers,
                       TaltenorMainActivity activity,
                       JobsPagerFragment jobsPagerFragment, JobsMode mode, JobOffersFilter filter) {
        this.jobOffers = jobOffers;
        this.activity = activity;
        this.mode = mode;
        this.jobsPagerFragment = jobsPagerFragment;
        this.filter = filter;
    }

    /**
     * Redraws visible rows so their read colours and backgrounds follow the new id list.
     */
    public void setReadOffers(List<Integer> readOffers) {
        this.readJobsIds = readOffers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Row count is the size of the wrapped list, so jobOffers and its inner list must be
        // non-null before the list is shown.
        return jobOffers.getJobOffers().size();
    }

    @Override
    public Object getItem(int position) {
        return jobOffers.getJobOffers().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; onItemClick relies on the position instead.
        return 0;
    }

    public JobOffersFilter getFilter() {
        return filter;
    }

    public void setFilter(JobOffersFilter filter) {
        this.filter = filter;
    }

    public boolean shouldAddMoreJobs(int currentPosition) {
        // foundRows is the server's total. With 25 found, position 23 gives 23 < 24, true, and
        // position 24 gives false, so no more pages are requested.
        return currentPosition < jobOffers.getFoundRows() - 1; // currentPosition for server starts with 0, but for UI this is +1 more
    }

    public JobOffers getJobOffers() {
        return jobOffers;
    }

    public void setJobOffers(JobOffers jobOffers) {
        // Does not notify; the caller must call notifyDataSetChanged or notifyBothDataChanged
        // afterwards.
        this.jobOffers = jobOffers;
    }

    /**
     * Keeps the current order and appends only new jobs that are not equal to one already present.
     * For example, [A, B] plus [B, C] gives [A, B, C]. Each contains check is linear, so a merge
     * costs about n times m comparisons.
     */
    public void appendNewlyLoadedJobs(List<JobOffer> additionalJobOffers) {
        // A null or empty page changes nothing and triggers no redraw.
        if (additionalJobOffers == null || additionalJobOffers.size() == 0) {
            return;
        }

        // merge two object
        ArrayList<JobOffer> result = new ArrayList<>();
        for (JobOffer job : jobOffers.getJobOffers()) {
            result.add(job);
        }
        for (JobOffer job : additionalJobOffers) {
            if (!result.contains(job)) {
                result.add(job);
            }
        }

        // The merged list is put into the same JobOffers object rather than a new one, so the
        // pager fragment holding that object sees it too.
        jobOffers.setJobOffers(result);

        notifyDataSetChanged();

        if (jobsPagerFragment != null) {
            jobsPagerFragment.notifyDataSetChanged();

        }
    }

    /**
     * Unlike appendNewlyLoadedJobs, this asks the pager to refresh its data as well as redraw.
     */
    public void notifyBothDataChanged() {
        notifyDataSetChanged();

        if (jobsPagerFragment != null) {
            jobsPagerFragment.notifyAndRefreshData();
        }
    }

    /**
     * A recycled row reuses the holder stored in its tag; only a new row is inflated and has its
     * child views looked up.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        JobOffer job = (JobOffer) getItem(position);

        final ViewHolder viewHolder;
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.job_list_item_common, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.jobName = view.findViewById(R.id.job_name);
            viewHolder.employerName = view.findViewById(R.id.employer_name);
            viewHolder.location = view.findViewById(R.id.location);
            viewHolder.deadlineLabel = view.findViewById(R.id.deadline_label);
            viewHolder.deadlineImage = view.findViewById(R.id.deadline_icon);
            viewHolder.newMark = view.findViewById(R.id.new_mark);
            viewHolder.saveToggleButton = view.findViewById(R.id.save_toggle_button);

            viewHolder.progressSave = view.findViewById(R.id.progressSave);
            viewHolder.appliedTxt = view.findViewById(R.id.appliedTxt);

            // The spinner is tinted once per inflated row, not on every bind.
            viewHolder.progressSave.getIndeterminateDrawable().setColorFilter(
                    activity.getResources().getColor(R.color.taltenor_orange), android.graphics.PorterDuff.Mode.SRC_IN);

            view.setTag(viewHolder);
        }

        // init variables
        clearAllFieldsAndHideOnesThatAreNotAlwaysInUI(viewHolder);

        // Jel apliciran ili ne
        if (job.getAlreadyApplied()!=null && job.getAlreadyApplied()) {
            // A null applied flag counts as not applied, so the label is hidden.
            viewHolder.appliedTxt.setVisibility(View.VISIBLE);
        } else {
            viewHolder.appliedTxt.setVisibility(View.GONE);
        }

        // set name of job
        viewHolder.jobName.setText(job.getTitle());

        // employer name - can be anonymous
        if (job.getEmployer() != null) {
            // An anonymous job has no employer, and its name text is cleared instead.
            viewHolder.employerName.setText(job.getEmployer().getName());
        } else {
            viewHolder.employerName.setText(null);
        }

        // location, e.g. city
        viewHolder.location.setText(job.getLocation());

        // must find out what to show on deadline position depending on deadline state:
        // 1. expired
        // 2. expires
        // 3. until position is filled
        // 4. or specific date
        if (job.getExpiryDate() != null) {
            // An expiry of 0 shows only the "until filled" text, without the deadline icon.
            if (job.getExpiryDate() == 0) { // until position is filled
                viewHolder.deadlineLabel.setVisibility(View.VISIBLE);
                viewHolder.deadlineLabel.setText(activity.getResources().getString(R.string.until_position_is_filled));
            } else {
                viewHolder.deadlineImage.setVisibility(View.VISIBLE);
                viewHolder.deadlineLabel.setVisibility(View.VISIBLE);

                // set deadline by default to specific date
                String dateStr = Util.getDate(job.getExpiryDate());
                // The formatted date is the default and is replaced below when the job has expired
                // or is about to.
                viewHolder.deadlineLabel.setText(dateStr);

                // expired
                long currentTimeInMillis = System.currentTimeMillis();
                // Expired only once a full day has passed since the expiry time. With expiry T, at
                // T+10h the first test fails and the second sees a negative gap below two days, so
                // the row says "expires". At T+25h it says "expired". Both day products fit in an
                // int.
                if (currentTimeInMillis > job.getExpiryDate() + 24 * 60 * 60 * 1000) {  // event has expired
                    viewHolder.deadlineLabel.setText(activity.getResources().getString(R.string.expired));
                } else if (job.getExpiryDate() - currentTimeInMillis < 2 * 24 * 60 * 60 * 1000) {   // event will expire within 2 days (normally within one day, but can be within 2 days)
                    viewHolder.deadlineLabel.setText(activity.getResources().getString(R.string.expires));
                }
            }
        }

        // check out if job is already read
        viewHolder.isPremium = job.getPremium();
        // Both branches set colour and background, so a recycled row never keeps the previous
        // job's read look.
        if (readJobsIds != null && readJobsIds.contains(job.getId())) {
            viewHolder.jobName.setTextColor(ContextCompat.getColor(activity, R.color.job_name_read_color));
            view.setBackgroundResource(R.drawable.job_list_item_read_selector);
        } else {
            viewHolder.jobName.setTextColor(ContextCompat.getColor(activity, R.color.job_name_unread_color));
            view.setBackgroundResource(R.drawable.job_list_item_selector);
        }

        // Lets a later tap on the save icon act on the job this row shows now.
        viewHolder.jobOffer = job;
        viewHolder.saveToggleButton.setImageResource(job.getSaved() ? R.drawable.like_icon_enable : R.drawable.like_icon_disable);

        // A fresh listener replaces the one from the row's previous binding, so it always refers
        // to this holder.
        viewHolder.saveToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveJobClicked(viewHolder);
            }
        });

        return view;
    }

    /**
     * Resets views that only some jobs fill, so a recycled row shows none of the previous job's
     * deadline or marks. The new mark is always hidden here and nothing in this adapter shows it
     * again.
     */
    private void clearAllFieldsAndHideOnesThatAreNotAlwaysInUI(ViewHolder viewHolder) {
        viewHolder.jobName.setText(null);
        viewHolder.employerName.setText(null);
        viewHolder.location.setText(null);

        viewHolder.deadlineLabel.setText(null);
        viewHolder.deadlineLabel.setVisibility(View.GONE);
        viewHolder.deadlineImage.setVisibility(View.GONE);

        viewHolder.newMark.setVisibility(View.GONE);
    }


    private void onSaveJobClicked(final ViewHolder holder) {
        boolean isUserLoggedIn = SessionManager.Companion.getInstance(activity).isLoggedIn();
        if (isUserLoggedIn) {
            // The row can be scrolled away and rebound to another job before the answer comes, so
            // the answer is applied to the job tapped, and the icon follows the job shown now.
            final JobOffer jobOffer = holder.jobOffer;
            // The icon is swapped for a spinner until the answer arrives; each callback path that
            // runs to its end restores them.
            holder.saveToggleButton.setVisibility(View.INVISIBLE);
            holder.progressSave.setVisibility(View.VISIBLE);

            // The current saved flag picks the request: saved jobs are unsaved and unsaved jobs
            // are saved. The saving flag makes onItemClick ignore taps on this job until the
            // answer comes.
            if (holder.jobOffer.getSaved() == true) {
                // delete from saved jobs
                holder.jobOffer.setSaving(true);

                // The request runs on the io scheduler while the callbacks run on the main thread,
                // where touching views is allowed.
                JobOffersService jobOffersService = ServiceGenerator.getInstance().createService(JobOffersService.class, activity);
                jobOffersService.unsaveJob(holder.jobOffer.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<ServerResponse>() {
                            @Override
                            public void onCompleted() {
                            }


                            @Override
                            public void onError(Throwable e) {
                                // On failure the job becomes clickable again and the icon returns.
                                // The toast is shown only while the activity is still alive.
                                jobOffer.setSaving(false);
                                holder.saveToggleButton.setVisibility(View.VISIBLE);
                                holder.progressSave.setVisibility(View.GONE);

                                if (activity != null && !activity.isFinishing()) {
                                    Toast.makeText(activity, R.string.job_unsuccessfully_saved, Toast.LENGTH_SHORT).show();
                                }
                            }


                            @Override
                            public void onNext(ServerResponse serverResponse) {
                                // The saving flag is cleared before the finishing check, so the
                                // job is clickable again even when the screen is closing. In that
                                // case the icon and spinner are left as they are.
                                jobOffer.setSaving(false);

                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                if (serverResponse.isSuccessful()) {
                                    jobOffer.setSaved(false);

                                    holder.saveToggleButton.setImageResource(holder.jobOffer.getSaved() ? R.drawable.like_icon_enable : R.drawable.like_icon_disable);
                                    Toast.makeText(activity, R.string.job_successfully_deleted_from_saved_jobs_list, Toast.LENGTH_SHORT).show();

                                    // In saved-jobs mode the unsaved job leaves the shared list,
                                    // removed by equality, and both this list and the pager are
                                    // refreshed.
                                    if (mode == JobsMode.LOAD_SAVED_JOBS) {
                                        jobOffers.getJobOffers().remove(jobOffer);
                                        notifyBothDataChanged();
                                    }
                                } else {
                                    Toast.makeText(activity, R.string.job_unsuccessfully_saved, Toast.LENGTH_SHORT).show();
                                }

                                holder.saveToggleButton.setVisibility(View.VISIBLE);
                                holder.progressSave.setVisibility(View.GONE);
                            }
                        });
            } else {
                holder.jobOffer.setSaving(true);

                // save job
                JobOffersService jobOffersService = ServiceGenerator.getInstance().createService(JobOffersService.class, activity);
                jobOffersService.saveJob(holder.jobOffer.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<ServerResponse>() {
                            @Override
                            public void onCompleted() {
                            }


                            @Override
                            public void onError(Throwable e) {
                                jobOffer.setSaving(false);
                                holder.saveToggleButton.setVisibility(View.VISIBLE);
                                holder.progressSave.setVisibility(View.GONE);

                                Toast.makeText(activity, R.string.job_unsuccessfully_saved, Toast.LENGTH_SHORT).show();
                            }


                            @Override
                            public void onNext(ServerResponse serverResponse) {
                                jobOffer.setSaving(false);

                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                if (serverResponse.isSuccessful()) {
                                    // A successful save changes only the job's flag and the icon;
                                    // the list itself is left unchanged in every mode.
                                    jobOffer.setSaved(true);

                                    holder.saveToggleButton.setImageResource(holder.jobOffer.getSaved() ? R.drawable.like_icon_enable : R.drawable.like_icon_disable);
                                    Toast.makeText(activity, R.string.job_successfully_saved, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, R.string.job_unsuccessfully_saved, Toast.LENGTH_SHORT).show();
                                }

                                holder.saveToggleButton.setVisibility(View.VISIBLE);
                                holder.progressSave.setVisibility(View.GONE);
                            }
                        });
            }

        } else {
            // mark view holder because after login must continue process
            holderToSave = holder;

            // show toast that must login to save job
            Toast.makeText(activity, R.string.login_to_save_job, Toast.LENGTH_LONG).show();
            // Login is started through jobsFragment, so its result goes to that fragment under
            // request code 15. Calling saveJobAfterLogin afterwards replays the tap.
            Intent intent = new Intent(activity, LoginActivity.class);
            jobsFragment.startActivityForResult(intent, 15);
        }
    }

    /**
     * Re-runs the save tap for the kept holder. If the session is still logged out, login starts
     * again. The request acts on the job the holder shows at that moment, which may differ from
     * the job originally tapped if the row was recycled.
     */
    public void saveJobAfterLogin() {
        if (holderToSave != null) {
            onSaveJobClicked(holderToSave);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the shared list. Taps on a job whose save request is still running
        // are ignored.
        JobOffer jobOffer = jobOffers.getJobOffers().get(position);
        if(!jobOffer.isSaving()) {
            // The pager receives the same JobOffers, read ids, mode and filter, so it pages over
            // the very list this adapter shows.
            JobsPagerFragment fragment = JobsPagerFragment.newInstance(position, jobOffers, mode, readJobsIds, filter);
            activity.showFragment(fragment, false, true);
        }
    }

    /**
     * Cached child views of one row plus the job currently bound to it; an instance lives in the
     * row view's tag.
     */
    static class ViewHolder {

        TextView jobName;
        TextView employerName;

        TextView location;
        TextView appliedTxt;

        TextView deadlineLabel;
        ImageView deadlineImage;

        ImageView newMark;

        ImageView saveToggleButton;

        ProgressBar progressSave;

        Boolean isPremium;
        JobOffer jobOffer;

    }
}
