/*
 * Loads a job application's questions and then its required consents, passing both to the
 * questions fragment. The two requests run one after the other, with the consents request started
 * from the questions' onNext. Progress is hidden after the consents are added, or when either
 * request fails. Both subscriptions end when the fragment detaches.
 */
package com.taltenor.poslovi.presenter;

import com.taltenor.poslovi.domain.GDPR;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.fragment.jobapplication.QuestionsFragment;
import com.taltenor.poslovi.services.retrofit.JobApplicationsService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QuestionsFragmentPresenter extends BasePresenter {

    private JobApplicationsService jobsService;
    private QuestionsFragment questionsFragment;

    public QuestionsFragmentPresenter(QuestionsFragment questionsFragment) {
        super(questionsFragment.getActivity());
        this.questionsFragment = questionsFragment;
        // Created once, from the fragment's Activity at construction, and shared by both requests.
        this.jobsService = ServiceGenerator.getInstance().createService(JobApplicationsService.class, questionsFragment.getActivity());
    }

    public void getJobApplication(final Integer jobOfferId) {
        // jobOfferId must be non-null because it is turned into a String here. The consents
        // request receives the same id as an Integer.
        jobsService.getQuestions(jobOfferId.toString())
                .subscribeOn(Schedulers.newThread())
                .compose(RxLifecycle.bindUntilFragmentEvent(questionsFragment.lifecycle(), FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobApplication>() {
                    @Override
                    public void onError(Throwable e) {

                        // A failure here means consents are never requested; progress is hidden
                        // right away.
                        handleError(e, questionsFragment.getActivity(), "GET v3/job/{job_id}/application");
                        questionsFragment.showProgress(false);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(JobApplication jobApplication) {
                        questionsFragment.showQuestions(jobApplication);
                        // Progress stays visible between showing the questions and receiving the
                        // consents.
                        getJobApplicationConsents(jobOfferId);
                    }
                });
    }

    private void getJobApplicationConsents(Integer jobOfferId) {
        jobsService.getApplicationGDPR(jobOfferId)
                .subscribeOn(Schedulers.newThread())
                .compose(RxLifecycle.bindUntilFragmentEvent(questionsFragment.lifecycle(), FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GDPR>() {
                    @Override
                    public void onError(Throwable e) {

                        // Questions already shown stay on screen when this request fails; only
                        // progress is hidden.
                        handleError(e, questionsFragment.getActivity(), "GET v5/required_consents/application");
                        questionsFragment.showProgress(false);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(GDPR gdprQuestions) {
                        questionsFragment.addGdprQuestions(gdprQuestions);
                        // On the success path this is the only place progress is hidden, after
                        // both questions and consents are displayed.
                        questionsFragment.showProgress(false);
                    }
                });
    }
}
