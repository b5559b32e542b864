/*
 * Shows a job offer's application questions in a RecyclerView and only lets the user apply once
 * every required question is answered. On the first view creation a presenter is built and asked
 * for the application by job offer id. showQuestions stores the application and builds a new
 * adapter. addGdprQuestions appends GDPR rows to that same question list. Later view creations
 * rebind the stored application without a new request. The apply button validates the list with
 * checkIfAnswered and, on success, notifies the host activity through ApplyButtonListener, which
 * onAttach requires the activity to implement.
 */
package com.taltenor.poslovi.fragment.jobapplication;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenor.poslovi.ApplyingActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Answer;
import com.taltenor.poslovi.domain.Consent;
import com.taltenor.poslovi.domain.GDPR;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.Question;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.presenter.QuestionsFragmentPresenter;

import java.util.ArrayList;

public class QuestionsFragment extends TaltenorFragment {

    /**
     * Key under which newInstance stores the job offer id and onCreate reads it back.
     */
    private static final String ARG_JOB_OFFER_ID = "job_offer_id";

    /**
     * Stays null when the fragment has no arguments, and is then passed to the presenter as null.
     */
    private Integer jobOfferId;
    /**
     * Null until showQuestions or setJobApplication supplies it; apply clicks are ignored while it
     * is null, and addGdprQuestions appends to its question list.
     */
    private JobApplication jobApplication;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private ApplyButtonListener mCallback;

    private QuestionsFragmentPresenter questionsFragmentPresenter;

    private LinearLayout progress;
    private RelativeLayout content;

    private TextView txtTitle;
    private Button btnApplyJob;
    private RecyclerView recyclerView;


    public QuestionsFragment() {
        // Required empty public constructor
    }

    public interface ApplyButtonListener {
        void pressed();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param jobOfferId ID od job offer
     * @return A new instance of fragment QuestionsFragment.
     */
    public static QuestionsFragment newInstance(Integer jobOfferId) {
        QuestionsFragment fragment = new QuestionsFragment();
        Bundle args = new Bundle();
        // putInt unboxes the Integer, so a null id throws NullPointerException here.
        args.putInt(ARG_JOB_OFFER_ID, jobOfferId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 if the key is absent from the bundle.
            jobOfferId = getArguments().getInt(ARG_JOB_OFFER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_questions, container, false);

        ((ApplyingActivity) getActivity()).hideSoftKeyboard();

        progress = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.questions_content);
        txtTitle = view.findViewById(R.id.title);
        btnApplyJob = view.findViewById(R.id.apply_job_button);
        recyclerView = view.findViewById(R.id.recyclerview_questions_answers_list);

        txtTitle.setText(R.string.application_questions);

        // Set the layout manager
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The content stays hidden behind the progress view until showProgress(false) runs, which
        // this class does only when restoring an already loaded application.
        showProgress(true);

        btnApplyJob.setOnClickListener(v -> {
            if(jobApplication != null) {
                // checkIfAnswered sets the error flag on each unanswered required question, so the
                // adapter refresh lets it rebind those rows with their flags.
                if (!checkIfAnswered(jobApplication.getQuestions())) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                    sendEvent("ekran_konkurisanje", "toast_prikazan", "nije-odgovoreno-obavezno-pitanje");
                    Toast.makeText(getContext(), R.string.please_answer_all_questions, Toast.LENGTH_LONG).show();
                } else {
                    mCallback.pressed();
                }
            }
        });

        // when the fragment is created make new request for data
        if(firstOnCreateCall) {
            questionsFragmentPresenter = new QuestionsFragmentPresenter(this);
            questionsFragmentPresenter.getJobApplication(jobOfferId);
        } else if (jobApplication != null) {
            QuestionsAnswersRecyclerViewAdapter adapter = new QuestionsAnswersRecyclerViewAdapter(getActivity(), jobApplication);
            recyclerView.setAdapter(adapter);
            showProgress(false);
        }

        // Cleared after every view creation so that only the first one starts a request.
        firstOnCreateCall = false;

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails if the host activity does not implement ApplyButtonListener, and the
            // exception is rethrown with a message naming that activity.
            mCallback = (ApplyButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ApplyButtonListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the fragment keeps no reference to the activity once detached.
        mCallback = null;
    }

    public void showQuestions(JobApplication jobApplication) {
        this.jobApplication = jobApplication;
        // Each call builds a new adapter that replaces any earlier one.
        QuestionsAnswersRecyclerViewAdapter adapter = new QuestionsAnswersRecyclerViewAdapter(getActivity(), jobApplication);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Needs jobApplication to be set first, since it appends to that application's list. It adds
     * one optional CONSENT question per consent, then one GDPR info question, then one TEXT
     * question holding the privacy text, in that order.
     */
    public void addGdprQuestions(GDPR gdpr) {
        // consents
        for(int i = 0; i < gdpr.getConsents().size(); i++) {
            Consent gdprConsent = gdpr.getConsents().get(i);

            Question question = new Question();
            question.setRequired(false);
            question.setType(Question.Type.CONSENT.type);
            question.setText(gdprConsent.getTitle());
            // Each consent starts with answer id 1, "no", selected. It uses the consent text as
            // the comment label and stores the consent type in the entered comment.
            question.setSingleSelectedAnswer(new Answer(1, "no"));
            question.setCommentLabel(gdprConsent.getText());
            question.setEnteredComment(gdprConsent.getType());

            jobApplication.getQuestions().add(question);
        }

        // info
        Question question = new Question();
        question.setRequired(false);
        question.setType(Question.Type.GDPR.type);
        question.setText(gdpr.getInfo().getTitle());
        question.setCommentLabel(gdpr.getInfo().getText());

        jobApplication.getQuestions().add(question);

        // privacy text
        Question gdprPrivacyText = new Question();
        gdprPrivacyText.setRequired(false);
        gdprPrivacyText.setType(Question.Type.TEXT.type);
        gdprPrivacyText.setText(getString(R.string.application_privacy_text));

        jobApplication.getQuestions().add(gdprPrivacyText);

        // The adapter is only notified if one is attached; otherwise the added questions show up
        // when an adapter is next built from the same application.
        if(recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void showProgress(final boolean show) {
        if (show) {
            progress.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    public ArrayList<Question> getQuestions() {
        return jobApplication.getQuestions();
    }

    /**
     * Returns false for a null list. Otherwise it checks every question instead of stopping at the
     * first miss, so all unanswered ones get flagged. A required REGULAR or MULTISELECT question
     * needs a selected answer, a required OPEN question needs a non-empty comment, and a required
     * SEMIOPEN question needs both. Other types, such as CONSENT, GDPR and TEXT, are never
     * flagged. Example: a required SEMIOPEN question with one answer and an empty comment is
     * flagged, and the result is false. Flags set earlier are never cleared here.
     */
    private boolean checkIfAnswered(ArrayList<Question> questions) {
        if(questions == null) {
            return false;
        }

        boolean allQuestionsAnswered = true;

        for(Question question : questions) {
            if(question.getRequired()) { // if question is required
                if(question.getType() == Question.Type.REGULAR.type
                        || question.getType() == Question.Type.MULTISELECT.type
                        || question.getType() == Question.Type.SEMIOPEN.type) { // and still is not answered
                    if(question.getSelectedAnswers().isEmpty()) {
                        question.setError(true);
                        allQuestionsAnswered = false;
                    }
                }
                if(question.getType() == Question.Type.OPEN.type
                        || question.getType() == Question.Type.SEMIOPEN.type) { // and still is not open-answered
                    if(question.getEnteredComment().isEmpty()) {
                        question.setError(true);
                        allQuestionsAnswered = false;
                    }
                }
            }
        }

        return allQuestionsAnswered;
    }

    public JobApplication getJobApplication() {
        return jobApplication;
    }

    public void setJobApplication(JobApplication jobApplication) {
        this.jobApplication = jobApplication;
    }
}
