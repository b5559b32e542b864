/*
 * Main screen of the app: it hosts one content fragment at a time in main_content, with a toolbar
 * and a navigation drawer around it. On first creation it logs a one-off event when the installed
 * version code changes, asks for a push token and registers it with the server, lets launch extras
 * switch the service base URL, and asks the presenter to check the terms, all before it picks the
 * first fragment. The first fragment comes from the launching intent: a notification's settings or
 * filter, the launcher icon, or a viewed link sorted by UrlHelper. When the device is offline, a
 * blocking dialog is shown instead, and onResume loads the fragment once the connection is back.
 * Log-out hides the content behind a progress view, deletes the push token on the server, and then
 * either clears every sign-in and reloads the latest jobs or restores the screen.
 */
package com.taltenor.poslovi;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;

import com.lorlerex.domain.NotificationSettings;
import com.lorlerex.interfaces.ITokenListener;
import com.lorlerex.session.SessionManager;
import com.lorlerex.utils.BaseUtilKt;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.gson.Gson;
import com.solvidor.module.token.TokenHelper;
import com.solvidor.module.util.EventHelper;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.dialog.InformationDialog;
import com.taltenor.poslovi.dialog.WebViewDialog;
import com.taltenor.poslovi.domain.Employers;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.domain.ServerResponse;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.company.CompaniesMode;
import com.taltenor.poslovi.fragment.company.CompanyAdapter;
import com.taltenor.poslovi.fragment.company.CompanyFragment;
import com.taltenor.poslovi.fragment.job.JobFragment;
import com.taltenor.poslovi.fragment.job.JobsAdapter;
import com.taltenor.poslovi.fragment.job.JobsFragment;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.fragment.jobapplications.JobApplicationsFragment;
import com.taltenor.poslovi.fragment.menu.NavigationDrawerFragment;
import com.taltenor.poslovi.presenter.TaltenorMainActivityPresenter;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.notifications.NotificationHelper;
import com.taltenor.poslovi.services.retrofit.FirebaseService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.PreferencesManager;
import com.taltenor.poslovi.util.PrefsUtil;
import com.taltenor.poslovi.util.UrlHelper;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Extends RxAppCompatActivity so that lifecycle() can bind the log-out request until the DESTROY
 * event, which drops a late server response after the activity is gone.
 */
public class TaltenorMainActivity extends RxAppCompatActivity {

    private static final String TAG = "TaltenorMainActivity";

    /**
     * If the fragment in main_content implements this, onBackPressed notifies it before the
     * default back handling runs. If the fragment finishes the activity from here, the default
     * handling is skipped.
     */
    public interface OnBackPressedListener {
        void onBackPressed();
    }

    /**
     * Set by the first back press on a root screen (empty back stack, drawer closed) in onKeyDown.
     * While it is true, the next back press goes to the default handling and leaves. It is reset
     * whenever a fragment is shown or the drawer is closed by back, so the two presses must be
     * consecutive on the same screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private Toolbar toolbar;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private RelativeLayout progressBar;
    /**
     * Created once in onCreate and not cancelable, so the user must pick settings or exit.
     * onCreate shows it when the first load happens offline, and onResume uses its showing state
     * as the sign that the first fragment is still pending.
     */
    private AlertDialog noInternetDialog;
    /**
     * Created lazily on the first showInformationDialog call and reused by every later call.
     */
    private InformationDialog informationDialog;
    /**
     * Created in onCreate before any fragment is chosen, because the e-mail confirmation link path
     * in showFragment() calls it.
     */
    private TaltenorMainActivityPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventHelper.Companion.getInstance().logCustomLog("a1", "main_activity", "Main Activity");
        AppEventsLogger.activateApp(getApplication());

        setContentView(R.layout.activity_main);

        // Compares the installed version code with the one stored under "VersionCode". The stored
        // default is 0, so a first install counts as a change too. Example: stored 41, installed
        // 42, so 42 is stored and the event is logged once; on the next launch both values are 42
        // and nothing is logged.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int newVersionCode = pinfo.versionCode;
            int oldVersionCode = PreferencesManager.getInstance(this)
                    .getIntValue("VersionCode", 0);
            if (newVersionCode != oldVersionCode) {
                PreferencesManager.getInstance(this)
                        .setIntValue("VersionCode", newVersionCode);
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "first_after_update");
                EventHelper.Companion.log( "first_after_update", bundle);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is not expected to fail; if it does, only the
            // version event is skipped and startup continues.
            e.printStackTrace();
        }

        // The token is sent only when the device is online, the user is logged in and
        // "TokenSentToServer" is not yet true. That limits registration to once per login, because
        // logOut clears the flag. A token error is ignored here.
        TokenHelper.INSTANCE.requestToken(new ITokenListener() {
            @Override
            public void onTokenReady(String token) {
                if (Util.isOnline(TaltenorMainActivity.this)
                        && SessionManager.Companion.getInstance(TaltenorMainActivity.this).isLoggedIn()
                        && !PreferencesManager.getInstance(TaltenorMainActivity.this)
                        .getBooleanValue("TokenSentToServer", false)) {
                    NotificationHelper.sendRegistrationToServer(token, TaltenorMainActivity.this);
                }
            }

            @Override
            public void onTokenError() {

            }
        });

        // Runs before any fragment is chosen, so a switched base URL is already in place for the
        // first requests.
        checkTestMode(getIntent());

        presenter = new TaltenorMainActivityPresenter(this);
        presenter.checkTermsAndConditions();

        progressBar = findViewById(R.id.progressBar);

        // Set up the toolbar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar set on the line above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // "Settings" opens the system settings screen; coming back triggers onResume, which checks
        // the connection again. "Exit" finishes the activity.
        noInternetDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_no_internet_title)
                .setMessage(R.string.dialog_no_internet_message)
                .setNegativeButton(R.string.dialog_no_internet_button_settings, (d, w) -> startActivity(new Intent(Settings.ACTION_SETTINGS)))
                .setPositiveButton(R.string.dialog_no_internet_button_exit, (d, w) -> finish())
                .setCancelable(false)
                .create();
        // The buttons are colored in the show listener, because AlertDialog only exposes its
        // buttons once the dialog has been built and shown.
        noInternetDialog.setOnShowListener(d -> {
            noInternetDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    getResources().getColor(R.color.taltenor_orange));
            noInternetDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    getResources().getColor(R.color.taltenor_orange));
        });

        // Set up the drawer.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer is set up against drawer_layout first; only then is the saved-jobs count
        // refreshed on it.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));
        mNavigationDrawerFragment.updateSavedJobsCount();

        // Only a fresh start chooses a fragment. After recreation the FragmentManager restores the
        // previous one, so main_content is just made visible again, since splashScreenOn or logOut
        // may have hidden it.
        if (savedInstanceState == null) {
            PrefsUtil.setShouldShowSplashScreen(true, this);

            if (Util.isOnline(this))
                showFragment();
            else
                noInternetDialog.show();
        } else {
            findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        }

        // The mail picker opens only while no account name is stored under "gmail".
        // onActivityResult stores the picked name under that key, so the picker does not open
        // again on later launches.
        if (Utils.INSTANCE.isGoogleServicesAvailable(this) && PreferencesManager
                .getInstance(this).getStringValue("gmail", "").isEmpty())
            Utils.INSTANCE.openMailPicker(this);
    }

    /**
     * Missing extras become empty strings, so the equalsIgnoreCase checks never see a missing
     * value. A type of "test" with status "true" switches the base URL to the given endpoint, but
     * only when its host passes isOwnHost. A type of "test" with any other status sets the fixed
     * default base URL again. Any other type changes nothing.
     */
    private void checkTestMode(Intent intent) {
        if (intent != null) {
            String type = intent.hasExtra("type") ? intent.getStringExtra("type") : "";
            String status = intent.hasExtra("status") ? intent.getStringExtra("status") : "";
            String endpoint = intent.hasExtra("endpoint") ? intent.getStringExtra("endpoint") : "";

            if(type.equalsIgnoreCase("test")) {
                if(status.equalsIgnoreCase("true")) {
                    // Any app can start this activity, so only an endpoint on the app's own hosts
                    // is taken.
                    if (ServiceGenerator.getInstance().isOwnHost(Uri.parse(endpoint).getHost(), this)) {
                        ServiceGenerator.getInstance().setBaseUrl(endpoint, this);
                        // The dialog shows the base URL read back from ServiceGenerator, which is
                        // the value it actually stored, not the raw extra.
                        displayCustomDialog("Uspesno ste ukljucili test mod!",ServiceGenerator.getInstance().getBaseUrl(this));
                    }

                } else {
                    ServiceGenerator.getInstance().setBaseUrl("https://jobs.example/WS/", this);
                    displayCustomDialog("Uspesno ste iskljucili test mod!",ServiceGenerator.getInstance().getBaseUrl(this));
                }
            }
        }
    }

    /**
     * A cancelable dialog whose single neutral button has no listener, so pressing it only
     * dismisses the dialog.
     */
    private void displayCustomDialog(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(true);

        builder.setNeutralButton("Ok", null);

        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Util.isOnline(this)) {
            if (noInternetDialog.isShowing()) {
                noInternetDialog.dismiss();
                showFragment();
            }
        } else {
            noInternetDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The current fragment sees back first. isFinishing() is checked afterwards, so a fragment
        // that finished the activity does not also trigger a back-stack pop.
        if (getCurrentFragment() instanceof OnBackPressedListener) {
            ((OnBackPressedListener) getCurrentFragment()).onBackPressed();
        }
        if (!isFinishing()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Forwards the hardware search key to the current fragment. Returning false keeps the
        // system search UI from opening.
        getCurrentFragment().hardwareSearchClicked();
        return false;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setTitle(String text) {
        getSupportActionBar().setTitle(text);
    }

    public void setHighlightedMenuItem(int item) {
        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.setHighlightedMenuItem(item);
    }

    public void closeNavigationDrawer() {
        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.closeDrawer();
    }

    /**
     * Casts whatever sits in main_content to TaltenorFragment. The result is null while no
     * fragment has been added yet.
     */
    public TaltenorFragment getCurrentFragment() {
        return (TaltenorFragment) getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Resetting the flag means a back press on the new screen starts the two-press count from
     * zero.
     */
    public void showFragment(TaltenorFragment fragment, boolean clearBackStack,
                             boolean addToBackStack) {
        doubleBackToExitPressedOnce = false;

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (clearBackStack) {
                // popBackStack() only queues one asynchronous pop, so it is called once per entry.
                // Example: 3 entries give 3 queued pops, and the replace below then lands on an
                // empty stack.
                int entryCount = getSupportFragmentManager().getBackStackEntryCount();
                if (entryCount >= 1) {
                    for (int i = 0; i < entryCount; i++) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            }

            // Replaces whatever is in main_content; with addToBackStack false, back cannot return
            // to the previous fragment.
            transaction.replace(R.id.main_content, fragment);

            if (addToBackStack)
                transaction.addToBackStack(null);

            transaction.commit();
        } catch (Exception ex) {
            // Any failure, for example committing after the state has been saved, is printed and
            // swallowed, so the fragment is simply not shown.
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the app bar and content and shows only the splash view; splashScreenOff reverses these
     * three steps.
     */
    public void splashScreenOn() {
        findViewById(R.id.app_bar).setVisibility(View.GONE);
        findViewById(R.id.main_content).setVisibility(View.GONE);
        findViewById(R.id.splash_screen).setVisibility(View.VISIBLE);
    }

    public void splashScreenOff() {
        findViewById(R.id.splash_screen).setVisibility(View.GONE);
        findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        findViewById(R.id.app_bar).setVisibility(View.VISIBLE);
    }

    /**
     * Latest jobs are loaded from the last saved search filter. The back stack is cleared and the
     * screen is not added to it, so this is a root screen and back on it reaches the two-press
     * exit in onKeyDown.
     */
    public void loadLatestJobs() {
        JobsFragment fragment = new JobsFragment();
        fragment.setMode(JobsMode.LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER);
        fragment.setFrom("comesFromMain");

        showFragment(fragment, true, false);
    }

    /**
     * The saved filter supplies both the search criteria and the toolbar title, through its
     * description.
     */
    public void loadJobsByNotificationFilter(SavedJobOfferFilter filter) {
        JobsFragment fragment = new JobsFragment();
        fragment.setMode(JobsMode.LOAD_JOBS_BY_SEARCH_FILTER);
        fragment.setFrom("comesFromMain");
        fragment.setFilter(filter.getFilter());
        fragment.setTitle(filter.getDescription());

        showFragment(fragment, true, false);
    }

    /**
     * Picks the first screen from the launching intent. A "settings" JSON extra is turned into a
     * filter; a "filter" extra overrides it when both are present. Only without either does the
     * intent action decide: the launcher icon and any unknown action load the latest jobs, and a
     * viewed link is matched by the UrlHelper checks in the order written, where the first match
     * wins.
     */
    private void showFragment() {
        SavedJobOfferFilter savedJobOfferFilter = null;
        if (getIntent() != null && getIntent().hasExtra("settings")) {
            NotificationSettings settings = new Gson().fromJson(getIntent().getStringExtra("settings"), NotificationSettings.class);
            // Built from the notification settings' categories, cities and companies, with no
            // position. The notification value becomes a publish-date filter through
            // NotificationHelper.
            JobOffersFilter jobOffersFilter = new JobOffersFilter(1, 30, settings.getCategories(), settings.getCities(),
                    settings.getCompanies(), null, JobsMode.LOAD_JOBS_BY_SEARCH_FILTER, NotificationHelper.createPublishDateFilter(settings.getNotifications()));
            String searchTitle = getIntent().getStringExtra("search_title");
            if (searchTitle == null)
                searchTitle = "";
            // Id -1 is passed for a filter made on the fly. A missing "search_title" becomes an
            // empty description.
            savedJobOfferFilter = new SavedJobOfferFilter(-1, searchTitle, jobOffersFilter);
        }
        if (getIntent() != null && getIntent().getSerializableExtra("filter") != null) {
            savedJobOfferFilter = (SavedJobOfferFilter) getIntent().getSerializableExtra("filter");
        }
        if (savedJobOfferFilter != null) {
            loadJobsByNotificationFilter(savedJobOfferFilter);
        } else if (isIconLaunched()) {
            loadLatestJobs();
        } else if (isLinkLaunched()) {
            // The e-mail confirmation link is passed to the presenter, and no fragment is chosen
            // on this path.
            if (UrlHelper.shouldConfirmEmail(getIntentDataString())) presenter.confirmEmail(getIntentDataString());
            else if (UrlHelper.isIntentForSingleJob(getIntentDataString())) showSingleJob();
            else if (UrlHelper.isIntentForSingleEmployer(getIntentDataString())) showSingleEmployer();
            else if (UrlHelper.isIntentForJobsSearch(getIntentDataString())) showJobsSearch();
            else if (UrlHelper.isIntentForMyApplications(getIntentDataString())) {
                // This branch turns the splash off itself before showing the job applications
                // screen, with a cleared back stack.
                splashScreenOff();
                showFragment(new JobApplicationsFragment(), true, false);
            }
        } else {
            loadLatestJobs();
        }
    }

    /**
     * True for a link opened from outside, such as a browser or another app.
     */
    private boolean isLinkLaunched() {
        return Intent.ACTION_VIEW.equals(getIntent().getAction());
    }

    private boolean isIconLaunched() {
        return Intent.ACTION_MAIN.equals(getIntent().getAction());
    }

    /**
     * When the URL cannot be parsed (a null pair), this falls back to the latest jobs. The parsed
     * position goes into the filter, the city name is set on it separately, and the
     * SavedJobOfferFilter exists only to derive the title from the city name.
     */
    private void showJobsSearch() {
        JobsFragment fragment = new JobsFragment();
        Pair<String, String> cityNameAndPosition = getCityNameAndPosition();
        if (cityNameAndPosition != null) {
            fragment.setMode(JobsMode.LOAD_JOBS_BY_SEARCH_FILTER);
            fragment.setFrom("comesFromMain");
            JobOffersFilter jobOffersFilter = new JobOffersFilter(1, 30, null, null,
                    null, cityNameAndPosition.second, JobsMode.LOAD_JOBS_BY_SEARCH_FILTER, null);
            jobOffersFilter.setCityName(cityNameAndPosition.first);
            SavedJobOfferFilter savedJobOfferFilter = new SavedJobOfferFilter(-1, cityNameAndPosition.first, jobOffersFilter);
            fragment.setFilter(jobOffersFilter);
            fragment.setTitle(savedJobOfferFilter.getDescription());
            showFragment(fragment, true, false);
        } else {
            loadLatestJobs();
        }
    }

    /**
     * Takes the part of the link after "oglasi-za-posao", or after a "?" when there is one. Its
     * first character is dropped as the hyphen that follows the marker. Example: "-beograd/java"
     * gives city "beograd" and position "java"; "-novi-sad/java-developer" gives city "novi sad"
     * and position "java-developer", because hyphens are replaced only in the city. With neither
     * "-" nor "/", both parts stay empty but the pair is still returned.
     */
    private Pair<String, String> getCityNameAndPosition() {
        String prosledjenUrl = getIntentDataString();
        String searchPart = "";
        Pair<String, String> cityNameAndPosition = new Pair<String, String>("", "");
        try {
            searchPart = prosledjenUrl.substring(prosledjenUrl.indexOf("oglasi-za-posao") + "oglasi-za-posao".length());
            if (searchPart.contains("?"))
                searchPart = searchPart.substring(searchPart.indexOf("?") + 1);

            String cityName = "";
            String position = "";
            if (searchPart.contains("-") && searchPart.contains("/")) {
                position = searchPart.substring(searchPart.indexOf("/") + 1);
                cityName = searchPart.substring(1, searchPart.indexOf("/"));
            } else if (searchPart.contains("-")) {
                cityName = searchPart.substring(1);
            } else if (searchPart.contains("/")) {
                position = searchPart.substring(searchPart.indexOf("/") + 1);
            }

            if (cityName.contains("-"))
                cityName = cityName.replaceAll("-", " ");
            cityNameAndPosition = new Pair<String, String>(cityName, position);
        } catch (Exception ex) {
            // Any parsing failure, such as a link with no data string, is reported with the URL
            // attached. The method then returns null, which makes showJobsSearch fall back to the
            // latest jobs.
            Utils.INSTANCE.logException(new Exception("Aplikacija je pukla kada je probala da otvori: " + prosledjenUrl));
            cityNameAndPosition = null;
        }
        return cityNameAndPosition;
    }

    /**
     * Opens one job from the link URL. No job list is passed, the position is 0, and the adapter
     * gets a JobOffers with a null list and a found-row count of 1, together with the single-job
     * mode. The back stack is cleared.
     */
    private void showSingleJob() {
        JobFragment fragment = new JobFragment();

        fragment.setFrom("comesFromActivity");
        fragment.setJobs(null);
        fragment.setPosition(0);
        fragment.setMode(JobsMode.SHOW_SINGLE_JOB);
        fragment.setSingleJobURL(getIntentDataString());

        JobOffers jobOffers = new JobOffers();
        jobOffers.setJobOffers(null);
        jobOffers.setFoundRows(1);

        fragment.setJobAdapter(new JobsAdapter(jobOffers, this,
                (JobsFragment) null, JobsMode.SHOW_SINGLE_JOB, null));

        showFragment(fragment, true, false);
    }

    /**
     * The employer counterpart of showSingleJob: an Employers object with a null list and one
     * found row, position 0, and the link URL as the company to load.
     */
    private void showSingleEmployer() {
        Employers employers = new Employers();
        employers.setFoundRows(1);
        employers.setEmployers(null);

        CompanyFragment fragment = new CompanyFragment();
        fragment.setEmployers(employers);
        fragment.setPosition(0);
        fragment.setMode(CompaniesMode.SHOW_SINGLE_COMPANY);
        fragment.setSingleCompanyURL(getIntentDataString());

        fragment.setCompanyAdapter(new CompanyAdapter(employers, null, this));

        showFragment(fragment, true, false);
    }

    private String getIntentDataString() {
        return getIntent().getDataString();
    }

    /**
     * Null-checked like the other drawer calls, so a call before the drawer is set up does
     * nothing.
     */
    public void setMenuSavedJobsCount(int count) {
        if (mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.setSavedJobsCount(count);
    }

    public void showInformationDialog() {
        if (informationDialog == null)
            informationDialog = new InformationDialog(this);
        informationDialog.show();
    }

    /**
     * Shows the terms dialog. The 20 is passed to setPadding, which takes pixels, not dp.
     * "Prihvatam" hands acceptance to the presenter, while "Ne prihvatam" starts logOut, so
     * declining the terms also signs the user out.
     */
    public void showTosDialog() {
        TextView textView = new TextView(this);
        int dialogPadding = 20;
        textView.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding);

        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.gdpr_info));

        String termsStrongText = "Uslove korišćenja";
        String gdprStrongText = "Obaveštenje o obradi podataka o ličnosti";

        // Each setClickableText call returns the updated builder, which is then passed into the
        // next call, so both links end up in the text. The two phrases must appear in gdpr_info
        // exactly as written to become clickable.
        text = Util.setClickableText(textView, text, termsStrongText, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new WebViewDialog(TaltenorMainActivity.this,
                        "https://jobs.example/privatnost-uslovi#uslovi-koriscenja").show();
            }
        });

        text = Util.setClickableText(textView, text, gdprStrongText, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new WebViewDialog(TaltenorMainActivity.this,
                        "https://jobs.example/privatnost-uslovi#obavestenje-o-privatnosti").show();
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.gdpr_dialog_title))
                .setView(textView)
                .setPositiveButton("Prihvatam", (d, which) -> {
                    presenter.acceptTermsAndConditions();
                })
                .setNegativeButton("Ne prihvatam", (d, which) -> logOut())
                .create();

        // As with the no-internet dialog, the button colors can only be set once the dialog is
        // showing.
        dialog.setOnShowListener(d -> {
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(TaltenorMainActivity.this, R.color.primary_color));

            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(TaltenorMainActivity.this, R.color.primary_color_dark));
        });

        dialog.show();
    }

    /**
     * Hides the content and shows the progress view while a fresh token is fetched and deleted on
     * the server. The request runs on the io scheduler, and its result is handled on the main
     * thread.
     */
    public void logOut() {

        findViewById(R.id.main_content).setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        TokenHelper.INSTANCE.requestToken(new ITokenListener() {
            @Override
            public void onTokenReady(String token) {
                ServiceGenerator.getInstance()
                        .createService(FirebaseService.class, TaltenorMainActivity.this)
                        .deleteToken(TokenHelper.INSTANCE.getDeleteEndpoint(), token)
                        .compose(RxLifecycle.bindUntilActivityEvent(lifecycle(), ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<ServerResponse>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!isFinishing())
                                    logOutFailed();
                            }

                            @Override
                            public void onNext(ServerResponse serverResponse) {
                                // The sign-outs run only on a successful response from a live
                                // activity. Facebook is signed out only if its SDK is initialized,
                                // and Google only if the application's client exists and is
                                // connected.
                                if (!isFinishing() && serverResponse.isSuccessful()) {
                                    if (FacebookSdk.isInitialized())
                                        LoginManager.getInstance().logOut();

                                    TaltenorApplication app = ((TaltenorApplication) getApplication());
                                    if (app.getGoogleApiClient() != null && app.getGoogleApiClient().isConnected())
                                        Auth.GoogleSignInApi.signOut(app.getGoogleApiClient());

                                    SessionManager.Companion.getInstance(TaltenorMainActivity.this).logoutUser();
                                    PreferencesManager.getInstance(TaltenorMainActivity.this)
                                            .setBooleanValue("TokenSentToServer", false);
                                    EventHelper.Companion.getInstance().setUserId(null);
                                    if (mNavigationDrawerFragment != null)
                                        mNavigationDrawerFragment.init();
                                    // The drawer is rebuilt for the signed-out state before the
                                    // screen is replaced by the latest jobs.
                                    loadLatestJobs();
                                    Toast.makeText(TaltenorMainActivity.this,
                                            R.string.sign_out_successful, Toast.LENGTH_SHORT).show();
                                } else if (!isFinishing()) {
                                    // An unsuccessful response takes the same path as a network
                                    // error.
                                    logOutFailed();
                                }
                            }
                        });
                // NOTIFY SERVER IF USER LOGGED IN
                if (Util.isOnline(TaltenorMainActivity.this)
                        && SessionManager.Companion.getInstance(TaltenorMainActivity.this).isLoggedIn()
                        && !PreferencesManager.getInstance(TaltenorMainActivity.this)
                        .getBooleanValue("TokenSentToServer", false)) {
                    // Runs right after subscribing, before the delete response arrives, while the
                    // session is still logged in.
                    NotificationHelper.sendRegistrationToServer(token, TaltenorMainActivity.this);
                }
            }

            @Override
            public void onTokenError() {
                // Without a token there is nothing to delete, so the screen is restored as for any
                // other failure.
                logOutFailed();
            }
        });
    }

    // A sign-out that fails leaves the user signed in, with the screen shown again.
    private void logOutFailed() {
        findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // The message tells a server failure (device online) apart from lost connectivity (device
        // offline).
        Toast.makeText(this, Util.isOnline(this) ? R.string.server_error : R.string.check_your_conectivity, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back event; repeats from holding the key fall through to the
        // default handling. An open drawer is closed and the press is consumed. Back-stack entries
        // and an armed second press both go to the default handling. Otherwise the flag is armed
        // and a hint is shown. Example: on the latest-jobs screen, the first press shows the toast
        // and the second one leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mNavigationDrawerFragment.isDrawerOpen()) {
                mNavigationDrawerFragment.closeDrawer();

                doubleBackToExitPressedOnce = false;
                return true;
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                return super.onKeyDown(keyCode, event);
            } else if (doubleBackToExitPressedOnce) {
                return super.onKeyDown(keyCode, event);
            }

            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.press_back_button_to_exit),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 17 with RESULT_OK reloads the latest jobs.
        if (requestCode == 17 &&
                resultCode == RESULT_OK) {
            loadLatestJobs();
        } else if (requestCode == BaseUtilKt.CODE_READ_GOOGLE_ACC &&
                resultCode == RESULT_OK) {
            // On an OK result from the mail picker, the chosen account name is stored under
            // "gmail", which stops onCreate from opening the picker again.
            final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            PreferencesManager.getInstance(this).setStringValue("gmail", accountName);
        }
    }
}
