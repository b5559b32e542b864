/*
 * Builds the navigation drawer's contents: a header showing either a sign-in panel or the
 * logged-in user's name, and a menu list whose adapter is switched between a logged-in and a
 * logged-out variant to match the session. The session is rechecked on resume, on init(), and each
 * time the drawer closes, so the header and menu follow login changes made elsewhere. The host
 * activity, which must be a TaltenorMainActivity, calls setUp after its views exist to tie an
 * ActionBarDrawerToggle to its toolbar and drawer layout. Each opening of the drawer fetches a
 * logged-in user's saved jobs and writes their count into the adapter and a tagged badge view.
 */
package com.taltenor.poslovi.fragment.menu;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.LoginActivity;
import com.taltenor.poslovi.ProfileActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.SavedJobs;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.services.retrofit.JobOffersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NavigationDrawerFragment extends TaltenorFragment {

    private LinearLayout signInPanel;
    private RelativeLayout profilePanel;
    private TextView txtProfileName;
    /**
     * Null until the first setUpMenuAdapter call, which only ever assigns a LoggedinMenuAdapter or
     * a LoggedOutMenuAdapter.
     */
    private BaseMenuAdapter menuAdapter;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;

    private ListView menuListView;

    /**
     * The drawer view found in setUp; isDrawerOpen and closeDrawer pass it to the DrawerLayout, so
     * it stays null until setUp runs.
     */
    private View mFragmentContainerView;

    private ViewGroup viewGroup;

    /**
     * setSavedJobsCount searches the fragment's view for this tag; if no view carries it, only the
     * adapter's count changes.
     */
    private static final String SAVED_JOBS_BADGE_TAG = "SAVED_JOBS_BADGE_TAG";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the root is kept in viewGroup so later badge lookups can
        // search it.
        viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_menu, null);
        menuListView = viewGroup.findViewById(R.id.menu_list);
        signInPanel = viewGroup.findViewById(R.id.sign_in_panel);
        profilePanel = viewGroup.findViewById(R.id.profile_panel);
        txtProfileName = viewGroup.findViewById(R.id.profile_name);
        setUpMenuAdapter();
        // setUpHeader repeats showHeaderView and setUpMenuAdapter; the repeated adapter setup
        // keeps the adapter just created because its type already matches the session.
        setUpHeader();
        return viewGroup;
    }

    @Override
    public void onResume() {
        super.onResume();
        showHeaderView();
        // Rechecks the session on every resume so the header and menu match a login state that
        // changed while the fragment was hidden.
        setUpMenuAdapter();
    }


    /**
     * Lets the host refresh the header and menu outside the lifecycle callbacks.
     */
    public void init() {
        showHeaderView();
        setUpMenuAdapter();
    }

    private void setUpHeader() {
        setUpHeaderListeners();
        showHeaderView();
        setUpMenuAdapter();
    }

    private void setUpHeaderListeners() {
        signInPanel.setOnClickListener(v -> {
            closeDrawer();
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // Started through the activity with request code 17, so the result reaches the
            // activity's onActivityResult, not this fragment's.
            getActivity().startActivityForResult(intent, 17);
        });

        profilePanel.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(getActivity(), ProfileActivity.class));
        });
    }

    private void showHeaderView() {
        // After either branch exactly one of the two header panels is visible.
        if (SessionManager.Companion.getInstance(getContext()).isLoggedIn()) {
            User user = SessionManager.Companion.getInstance(getContext()).getUser();
            txtProfileName.setText(user.getFullName());
            signInPanel.setVisibility(View.GONE);
            profilePanel.setVisibility(View.VISIBLE);
        } else {
            profilePanel.setVisibility(View.GONE);
            signInPanel.setVisibility(View.VISIBLE);
        }
    }

    private void setUpMenuAdapter() {
        if (SessionManager.Companion.getInstance(getContext()).isLoggedIn()) {
            // The adapter is replaced only when it is missing or of the other variant; an
            // unchanged session keeps the same instance and whatever count or highlight was set on
            // it.
            if (menuAdapter == null || menuAdapter instanceof LoggedOutMenuAdapter) {
                menuAdapter = new LoggedinMenuAdapter(this);
            }
        } else {
            if (menuAdapter == null || menuAdapter instanceof LoggedinMenuAdapter) {
                menuAdapter = new LoggedOutMenuAdapter(this);

            }
        }
        // Reattached on every call, even when unchanged; the adapter also serves as the item click
        // listener.
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(menuAdapter);
    }

    /**
     * Needs menuAdapter, so onCreateView must have run. A count of 3 shows "3" on the badge; a
     * count of 0 writes "0" and hides it.
     */
    public void setSavedJobsCount(int count) {
        menuAdapter.setSavedJobsCount(count);
        TextView badgeTextView = (TextView) viewGroup.findViewWithTag(SAVED_JOBS_BADGE_TAG);
        if (badgeTextView != null) {
            badgeTextView.setText(String.valueOf(count));
            if (count != 0) {
                badgeTextView.setVisibility(View.VISIBLE);
            } else {
                badgeTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setHighlightedMenuItem(int position) {
        if (menuAdapter != null) {
            menuAdapter.setHighlightedMenuItem(position);
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, while mDrawerLayout is still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Call after the activity's views exist. The activity must be an TaltenorMainActivity, and
     * fragmentId must name the view that slides in as the drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);

        mDrawerLayout = drawerLayout;

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, ((TaltenorMainActivity) getActivity()).getToolbar(),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment is detached; the isAdded check
                // keeps getActivity() from being used when it has no activity.
                if (!isAdded()) {
                    return;
                }
                // Refreshes the menu and header in case an action taken from the drawer changed
                // the session, then has the activity rebuild its options menu.
                setUpMenuAdapter();
                showHeaderView();
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                updateSavedJobsCount();
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // syncState is posted so it runs after the layout has handled pending work, letting the
        // toggle's indicator match the drawer's restored open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // setDrawerListener replaces any earlier listener rather than adding one.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Assumes setUp has run, since mDrawerToggle is assigned only there.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void closeDrawer() {
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public void updateSavedJobsCount() {
        // Only a logged-in user is queried; otherwise the badge and adapter count are left as they
        // were.
        if (SessionManager.Companion.getInstance(getContext()).isLoggedIn()) {
            // The request uses the session user's token, runs on the IO scheduler and delivers on
            // the main thread, and the subscription ends when the activity is destroyed.
            ServiceGenerator
                    .getInstance()
                    .createService(JobOffersService.class, getActivity())
                    .getSavedJobs(SessionManager.Companion.getInstance(getContext()).getUser().getToken(), null)
                    .compose(RxLifecycle.bindUntilActivityEvent(((TaltenorMainActivity) getActivity()).lifecycle(), ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SavedJobs>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(SavedJobs savedJobs) {
                            // Drops the result if the activity is gone or finishing, or if the
                            // response is null.
                            if (getActivity() == null || getActivity().isFinishing() || savedJobs == null) {
                                return;
                            }
                            // A missing saved-jobs list is shown as a count of zero.
                            if (savedJobs.getSaveJobOffers() != null) {
                                setSavedJobsCount(savedJobs.getSaveJobOffers().size());
                            } else {
                                setSavedJobsCount(0);
                            }
                        }
                    });
        }
    }
}
