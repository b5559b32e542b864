/*
 * Runs a three-page job application for the JobOffer passed in the "job_offer" intent extra:
 * personal data, documents, then questions. The fragments call back into clicked() to move forward
 * one tab and into pressed() to submit. Submitting reads each page's data through the adapter's
 * cached fragments, checks it, fills a JobApplication and hands it to JobApplyingPresenter with
 * the session user. Tab icons show progress: tabs before the selected one are done, the selected
 * one is active and later ones are still to do. showProgress switches between a progress view and
 * the content.
 */
package com.taltenor.poslovi;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.google.android.material.tabs.TabLayout;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.domain.Documents;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.Question;
import com.taltenor.poslovi.fragment.jobapplication.ApplyDocumentsFragment;
import com.taltenor.poslovi.fragment.jobapplication.PersonalDataFragment;
import com.taltenor.poslovi.fragment.jobapplication.QuestionsFragment;
import com.taltenor.poslovi.presenter.JobApplyingPresenter;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;

public class ApplyingActivity extends RxAppCompatActivity implements QuestionsFragment.ApplyButtonListener, ApplyDocumentsFragment.NextButtonListener, PersonalDataFragment.NextButtonListener {

    private JobOffer jobOffer;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private JobApplyingPresenter jobApplyingPresenter;
    /**
     * Time in elapsedRealtime milliseconds of the last clicked() call that was accepted; it starts
     * at 0, so a first click is not throttled.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventHelper.Companion.getInstance().logCustomLog("a2","applying_activity","Applying Activity");
        setContentView(R.layout.activity_applying);

        // Without a JobOffer there is nothing to apply for, so the activity shows an error and
        // finishes. The return keeps the rest of onCreate from running with a null offer.
        jobOffer = (JobOffer) getIntent().getSerializableExtra("job_offer");
        if (jobOffer == null) {
            Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setTitle(jobOffer.getTitle());
        jobApplyingPresenter = new JobApplyingPresenter(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // Only onPageSelected does work, so swiping between pages also updates the tab icons.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener does not fire for the first page shown, so the starting icons are set here
        // by hand.
        setTabSelected(0);
        showProgress(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Reads which tab the TabLayout reports as selected rather than using position. For example,
     * with tab 1 selected the person icon is done, the attach icon is active and the selection
     * icon is still to do.
     */
    private void setTabSelected(int position) {
        if (mTabLayout.getTabAt(0).isSelected()) {
            mTabLayout.getTabAt(0).setIcon(R.drawable.person_icon_active);
            mTabLayout.getTabAt(1).setIcon(R.drawable.attach_icon_todo);
            mTabLayout.getTabAt(2).setIcon(R.drawable.selection_icon_todo);
        } else if (mTabLayout.getTabAt(1).isSelected()) {
            mTabLayout.getTabAt(0).setIcon(R.drawable.person_icon_done);
            mTabLayout.getTabAt(1).setIcon(R.drawable.attach_icon_active);
            mTabLayout.getTabAt(2).setIcon(R.drawable.selection_icon_todo);
        } else if (mTabLayout.getTabAt(2).isSelected()) {
            mTabLayout.getTabAt(0).setIcon(R.drawable.person_icon_done);
            mTabLayout.getTabAt(1).setIcon(R.drawable.attach_icon_done);
            mTabLayout.getTabAt(2).setIcon(R.drawable.selection_icon_active);
        }
    }

    public void onApplyJobButtonPressed() {
        // The spinner goes up first, and each failed check below hides it again before returning.
        // When every check passes, it is still showing at the point the request is handed to the
        // presenter.
        showProgress(true);
        // getItem returns the adapter's cached fragment and creates it on first use, so these
        // casts depend on the page order: 0 personal data, 1 documents, 2 questions.
        if (!((PersonalDataFragment) mSectionsPagerAdapter.getItem(0)).isDataValid()) {
            mViewPager.setCurrentItem(0, true);
            Toast.makeText(this, R.string.alert_dialog_verification_of_data_failed_message, Toast.LENGTH_LONG).show();
            showProgress(false);
            return;
        }

        User applyUserData = ((PersonalDataFragment) mSectionsPagerAdapter.getItem(0)).getUser();
        // The session user is updated in place with the email and names from the form, and that
        // same object is what gets sent to the presenter.
        User user = SessionManager.Companion.getInstance(this).getUser();
        changeUserApplyData(applyUserData, user);
        Documents documents = ((ApplyDocumentsFragment) mSectionsPagerAdapter.getItem(1)).getDocuments();
        // At least one document or biography must be selected. With 0 documents and 0 biographies
        // the sum is 0, so a toast is shown and the pager jumps to the documents page.
        if (documents == null || documents.selectedDocumentsCount() + documents.selectedBiographiesCount() == 0) {
            sendEvent("ekran_konkurisanje", "toast_prikazan", "nije-dodat-dokument");
            Toast.makeText(this, R.string.please_select_at_least_one_document, Toast.LENGTH_LONG).show();
            mViewPager.setCurrentItem(1, true);
            showProgress(false);
            return;
        }

        // No more than one biography is allowed, whatever the document count; choosing 2
        // biographies is rejected.
        if (documents.selectedBiographiesCount() > 1) {
            sendEvent("ekran_konkurisanje", "toast_prikazan", "izabrano-vise-biografija");
            Toast.makeText(this, R.string.please_select_just_one_cv, Toast.LENGTH_LONG).show();
            mViewPager.setCurrentItem(1, true);
            showProgress(false);
            return;
        }

        ArrayList<Question> questions = ((QuestionsFragment) mSectionsPagerAdapter.getItem(2)).getQuestions();
        // Holds one entry per CONSENT question, in question order: the entered comment if the
        // answer is yes, otherwise an empty string. For example, consent answers of yes with "a"
        // and then no give ["a", ""]. Other question types add nothing.
        ArrayList<String> newsletterSelected = new ArrayList<>();

        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            if (q.getType() == Question.Type.CONSENT.type) {
                if (q.getSingleSelectedAnswer().isYes()) {
                    newsletterSelected.add(q.getEnteredComment());
                } else {
                    newsletterSelected.add("");
                }
            }

        }

        // The application carries the questions, documents and offer id; the user is passed to
        // apply() separately.
        JobApplication jobApplication = new JobApplication();
        jobApplication.setQuestions(questions);
        jobApplication.setDocuments(documents);
        jobApplication.setJobOfferId(jobOffer.getId());
        jobApplyingPresenter.apply(user, jobApplication, newsletterSelected);

    }

    public void sendEvent(String screenName, String action, String label) {
        Util.sendEvent(this, screenName, action, label, true);
    }

    public void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void changeUserApplyData(User applyUserData, User user) {
        user.setEmail(applyUserData.getEmail());
        user.setFirstName(applyUserData.getFirstName());
        user.setLastName(applyUserData.getLastName());
    }

    /**
     * Makes one instance of each page fragment lazily and keeps it, so later getItem calls and the
     * submit code get the same objects. Any position other than 0 or 1 gives the questions page.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        private QuestionsFragment questionsFragment;
        private ApplyDocumentsFragment uploadDocumentsFragment;
        private PersonalDataFragment personalDataFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (personalDataFragment == null) {
                    personalDataFragment = new PersonalDataFragment();
                }
                return personalDataFragment;
            } else if (position == 1) {
                if (uploadDocumentsFragment == null) {
                    uploadDocumentsFragment = new ApplyDocumentsFragment();
                }
                return uploadDocumentsFragment;
            } else {
                if (questionsFragment == null) {
                    // Reads the offer from the intent again when extras exist before building the
                    // questions page for its id.
                    if (getIntent().getExtras() != null) {
                        jobOffer = (JobOffer) getIntent().getSerializableExtra("job_offer");
                    }
                    questionsFragment = QuestionsFragment.newInstance(jobOffer.getId());
                }
                return questionsFragment;
            }
        }

        @Override
        public Parcelable saveState() {
            // Empties the state the base adapter saved, so no page fragment state is carried into
            // a restored instance.
            Bundle bundle = (Bundle) super.saveState();
            if (bundle != null) {
                bundle.clear();
            }
            return bundle;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty, so the tabs show only the icons set by setTabSelected and
            // clicked().
            return "";
        }
    }

    /**
     * Shows either the progress view or the main content, never both, by setting one to VISIBLE
     * and the other to GONE.
     */
    public void showProgress(final boolean show) {
        if (show) {
            findViewById(R.id.main_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.main_content).setVisibility(View.GONE);
        } else {
            findViewById(R.id.main_progress).setVisibility(View.GONE);
            findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void pressed() {
        // Submitting through this callback runs the same checks as onApplyJobButtonPressed.
        onApplyJobButtonPressed();
    }

    @Override
    public void clicked() {
        // Calls less than 1000 ms after the last accepted one are dropped. If the last one was at
        // 5000, a call at 5600 is ignored and a call at 6100 is accepted. It moves tab 0 to 1 or
        // tab 1 to 2; on tab 2 only the timestamp changes.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        if (mTabLayout.getTabAt(0).isSelected()) {
            mTabLayout.getTabAt(1).select();

            mTabLayout.getTabAt(0).setIcon(R.drawable.person_icon_done);
            mTabLayout.getTabAt(1).setIcon(R.drawable.attach_icon_active);
            mTabLayout.getTabAt(2).setIcon(R.drawable.selection_icon_todo);
        } else if (mTabLayout.getTabAt(1).isSelected()) {
            mTabLayout.getTabAt(2).select();

            mTabLayout.getTabAt(0).setIcon(R.drawable.person_icon_done);
            mTabLayout.getTabAt(1).setIcon(R.drawable.attach_icon_done);
            mTabLayout.getTabAt(2).setIcon(R.drawable.selection_icon_active);
        }
    }

}
