/*
 * Submits a job application from ApplyingActivity, then records the user's consents against the
 * created application. apply packs the user's name and email, the selected documents, at most one
 * biography id and the answered questions into an ApplicationBody, and posts it for the job offer.
 * Only after the server returns the created application does it send the consents with the
 * returned id, then close the activity with RESULT_OK. A failed submission leaves the activity
 * open with its spinner hidden.
 */
package com.taltenor.poslovi.presenter;

import android.app.Activity;
import android.widget.Toast;

import com.lorlerex.domain.User;
import com.google.gson.Gson;
import com.taltenor.poslovi.ApplyingActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.Question;
import com.taltenor.poslovi.services.retrofit.JobApplicationsService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JobApplyingPresenter extends BasePresenter {

    private ApplyingActivity applyingActivity;
    protected static final String TAG = "JobApplyingPresenter";

    public JobApplyingPresenter(ApplyingActivity applyingActivity) {
        super(applyingActivity);
        this.applyingActivity = applyingActivity;
    }

    /**
     * A null user returns with no request and no progress change. jobApplication, its documents
     * and its offer id are all dereferenced here, so none of them may be null.
     */
    public void apply(User user, JobApplication jobApplication, ArrayList<String> consents) {

        if (user == null)
            return;

        ServiceGenerator.getInstance().createService(JobApplicationsService.class, applyingActivity)
                .apply(jobApplication.getJobOfferId().toString(), new ApplicationBody(user.getFullName(), user.getEmail(),
                        jobApplication.getDocuments().getSelectedDocuments(),
                        createBiographyID(jobApplication.getDocuments().getSelectedBiographies()),
                        jobApplication.getQuestions()))
                .compose(RxLifecycle.bindUntilActivityEvent(applyingActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobApplication>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(e, applyingActivity, "POST v5/job/{job_id}/application");
                        applyingActivity.showProgress(false);
                    }

                    @Override
                    public void onNext(JobApplication data) {
                        // The consent answers go to the stored application; not bound to the
                        // screen, which closes below.
                        ServiceGenerator.getInstance().createService(JobApplicationsService.class, applyingActivity)
                                .sendApplicationConsent(user.getToken(), consents, data.getId())
                                .subscribeOn(Schedulers.newThread())
                                .subscribe(response -> {}, error -> {});
                        // The consent call has empty success and error handlers, so the screen
                        // closes whether or not the consents were stored.
                        applyingActivity.sendEvent("ekran_konkurisanje", "toast_prikazan", "uspesno-prosledjena-prijava");
                        Toast.makeText(applyingActivity, R.string.application_successful, Toast.LENGTH_LONG).show();
                        // RESULT_OK tells the calling screen the application went through. It is
                        // set before finish so that it is delivered with the result.
                        applyingActivity.setResult(Activity.RESULT_OK);
                        applyingActivity.finish();

                    }
                });
    }

    private Map<String, String> createDocumentsIDs(List<Long> selectedDocuments) {
        Map<String, String> documentsIDs = new HashMap<>();
        for (int i = 0; i < selectedDocuments.size(); i++) {
            documentsIDs.put("cv_id[" + i + "]", selectedDocuments.get(i).toString());
        }
        return documentsIDs;
    }

    /**
     * Sends a biography id only when exactly one is selected: [42] gives "42", while [] and [42,
     * 7] both give an empty string.
     */
    private String createBiographyID(List<Long> selectedBiographies) {
        if (selectedBiographies.size() == 0) {
            return "";
        } else if(selectedBiographies.size() > 1) {
            return "";
        } else {
            return selectedBiographies.get(0).toString();
        }
    }


    /**
     * Request body for apply. As toString shows, Gson writes these field names, including cv_id
     * and bio_id, as the JSON keys.
     */
    public class ApplicationBody {
        public String name;
        public String email;
        public List<Long> cv_id;
        public String bio_id;
        public ArrayList<Question> questionsAndAnswers;

        public ApplicationBody(String name, String email, List<Long> cv_id, String bio_id, ArrayList<Question> questionsAndAnswers) {
            this.name = name;
            this.email = email;
            this.cv_id = cv_id;
            this.bio_id = bio_id;
            this.questionsAndAnswers = questionsAndAnswers;
        }

        /**
         * Builds a fresh default Gson on each call, so the keys match the field names exactly.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

    }

}
