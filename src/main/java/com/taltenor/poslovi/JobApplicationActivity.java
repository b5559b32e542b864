/*
 * Shows one job application: a header with its status and dates, the job offer page in a WebView,
 * and three tabs (statistics, documents, note) that slide up over the lower part of the screen.
 * onCreate binds the views, reads the "id" and "status" extras and asks JobApplicationPresenter
 * for the application. The presenter answers through the JobApplicationPresenterI callbacks, which
 * fill the header, graphs, document grid and note. tabOpened is shared by openTab, closeTab,
 * onBackPressed and the WebView scroll listener. The tab and note clicks read mApplication, so
 * they expect showJobApplication to have run first.
 */
package com.taltenor.poslovi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.solvidor.module.util.EventHelper;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.adapters.ApplicationDocumentsAdapter;
import com.taltenor.poslovi.domain.Document;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.StatisticData;
import com.taltenor.poslovi.presenter.JobApplicationPresenter;
import com.taltenor.poslovi.services.authentication.HttpBasicAuthentication;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.Util;
import com.taltenor.poslovi.views.ObservableWebView;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the presenter's view and as the single click listener for the three tab headers and the
 * note button.
 */
public class JobApplicationActivity extends RxAppCompatActivity implements JobApplicationPresenter.JobApplicationPresenterI, View.OnClickListener {

    /**
     * Log tag used by the WebView error handlers.
     */
    private static final String TAG = "JobApplicationActivity";

    /**
     * Full-screen spinner, shown while the application loads and again while the job page loads in
     * the WebView.
     */
    private LinearLayout progress;
    private ProgressBar progressStatistic, progressDocuments, progressNote;
    private ConstraintLayout progressDownload;
    private Guideline guideSeparator;
    private ConstraintLayout tabHolderCL;
    private ConstraintLayout statisticTab, documentsTab, noteTab;

    private TextView txtStatus;
    private TextView txtApplyDate;
    private TextView txtExpireDate;
    private TextView txtStatisticTab;
    private TextView txtDocumentTab;
    private TextView txtNoteTab;
    private TextView txtStatistic;
    private TextView txtNote;
    private TextView txtExternalJob;

    private ConstraintLayout statisticWrap;
    private ConstraintLayout documentWrap;
    private ConstraintLayout noteWrap;
    private ObservableWebView webView;
    private ImageView imgStatisticTab;
    private ImageView imgDocumentTab;
    private ImageView imgNoteTab;
    private ConstraintLayout contentCL;
    private ScrollView statisticSV;
    private RecyclerView recyclerDocuments;
    private EditText editNote;
    private Button btnNote;
    private BarChart graphExperience;
    private BarChart graphEducation;

    /**
     * Set only by showJobApplication and null before that, yet onClick and displayNote dereference
     * it.
     */
    private JobApplication mApplication;
    /**
     * From the "id" extra; -1 means the extra was absent, and onCreate then finishes the activity.
     */
    private int applicationId;
    private JobApplicationPresenter presenter;
    /**
     * 0 when no tab is open, otherwise one of STATS, DOCS or NOTE; the constants start at 1 so
     * that 0 can mean none.
     */
    private int tabOpened = 0;
    /**
     * From the "status" extra (default 0); it overrides the server's status and decides whether
     * statistics and documents are fetched.
     */
    private int status;
    /**
     * Kept as fields because the x-axis formatters read them later, each time the chart draws its
     * labels.
     */
    private ArrayList<StatisticData.StatisticPoint> expStats;
    private ArrayList<StatisticData.StatisticPoint> eduStats;
    /**
     * Tab identifiers compared against tabOpened in openTab and closeTab.
     */
    private static final int STATS = 1;
    private static final int DOCS = 2;
    private static final int NOTE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records that this screen was opened, through the shared event helper.
        EventHelper.Companion.getInstance().logCustomLog("a8", "detaljno_konkurisanje", "Job Application Activity");
        setContentView(R.layout.activity_application);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        contentCL = findViewById(R.id.contentCL);
        progress = findViewById(R.id.progress);
        progressStatistic = findViewById(R.id.progressStatistic);
        progressDocuments = findViewById(R.id.progressDocuments);
        progressNote = findViewById(R.id.progressNote);
        progressDownload = findViewById(R.id.progressDownload);
        guideSeparator = findViewById(R.id.guideSeparator);
        tabHolderCL = findViewById(R.id.tabHolderCL);
        statisticTab = findViewById(R.id.statisticTab);
        documentsTab = findViewById(R.id.documentsTab);
        noteTab = findViewById(R.id.noteCL);
        txtStatus = findViewById(R.id.txtStatus);
        txtApplyDate = findViewById(R.id.txtApplyDate);
        txtExpireDate = findViewById(R.id.txtExpireDate);

        txtStatisticTab = findViewById(R.id.txtStatisticTab);
        txtDocumentTab = findViewById(R.id.txtDocumentTab);
        txtNoteTab = findViewById(R.id.txtNoteTab);
        txtStatistic = findViewById(R.id.txtStatistic);
        txtNote = findViewById(R.id.txtNote);
        txtExternalJob = findViewById(R.id.txtExternalJob);

        statisticWrap = findViewById(R.id.statisticWrap);
        documentWrap = findViewById(R.id.documentWrap);
        noteWrap = findViewById(R.id.noteWrap);
        webView = findViewById(R.id.web_view);
        imgStatisticTab = findViewById(R.id.imgStatisticTab);
        imgDocumentTab = findViewById(R.id.imgDocumentTab);
        imgNoteTab = findViewById(R.id.imgNoteTab);
        statisticSV = findViewById(R.id.statisticSV);
        recyclerDocuments = findViewById(R.id.recyclerDocuments);
        editNote = findViewById(R.id.editNote);
        btnNote = findViewById(R.id.btnNote);
        graphExperience = findViewById(R.id.graphExperience);
        graphEducation = findViewById(R.id.graphEducation);

        // Lets a long note scroll inside its TextView instead of being cut off.
        txtNote.setMovementMethod(new ScrollingMovementMethod());
        // Documents are laid out in a three-column grid.
        recyclerDocuments.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerDocuments.setHasFixedSize(true);

        // Tints the spinner inside the download overlay orange; MULTIPLY blends the colour into
        // the drawable's own shading.
        ProgressBar progressbar = progressDownload.findViewById(R.id.progressBar);
        progressbar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.taltenor_orange), PorterDuff.Mode.MULTIPLY);

        // All four clickable views route to onClick, which tells them apart by view id.
        statisticWrap.setOnClickListener(this);
        documentWrap.setOnClickListener(this);
        noteWrap.setOnClickListener(this);
        btnNote.setOnClickListener(this);

        applicationId = getIntent().getIntExtra("id", -1);
        status = getIntent().getIntExtra("status", 0);

        // The presenter receives this activity as its callback target.
        presenter = new JobApplicationPresenter(this);
        // The main spinner covers the content before the request goes out, so the empty layout is
        // never shown.
        showMainProgress(true);
        if (applicationId > -1) {
            presenter.getApplication(applicationId);
        } else
            finish();
    }

    @Override
    public void showMainProgress(boolean turnedOn) {
        if (turnedOn) {
            progress.setVisibility(View.VISIBLE);
            contentCL.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            contentCL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showTabProgress(boolean turnedOn) {
        // The spinner of each tab; while the note is being saved its button gives way to the spinner.
        progressStatistic.setVisibility(turnedOn ? View.VISIBLE : View.GONE);
        progressDocuments.setVisibility(turnedOn ? View.VISIBLE : View.GONE);
        progressNote.setVisibility(turnedOn ? View.VISIBLE : View.GONE);
        btnNote.setVisibility(turnedOn ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A null application is ignored, so the screen keeps whatever progress state it already had.
     */
    @Override
    public void showJobApplication(final JobApplication application) {
        if (application != null) {
            mApplication = application;
            // The status passed by the caller replaces the one from the server, so the label and
            // the later tab checks agree.
            mApplication.setStatus(status);
            txtStatus.setText(JobApplication.Status.getStatus(application.getStatus()).stringId);
            // The application date arrives in seconds and is scaled to milliseconds in long
            // arithmetic, e.g. 2,000,000,000 s becomes 2,000,000,000,000 ms without int overflow.
            txtApplyDate.setText(Util.getDate(application.getApplicationDate().longValue() * 1000L));
            // displayNote calls isEmpty on the notes, so getNotes() must not return null.
            displayNote();
        }
    }

    @Override
    public void showDocuments(ArrayList<Document> documents) {
        progressDocuments.setVisibility(View.GONE);
        recyclerDocuments.setVisibility(View.VISIBLE);
        ApplicationDocumentsAdapter documentsAdapter = new ApplicationDocumentsAdapter(this, presenter, documents);
        recyclerDocuments.setAdapter(documentsAdapter);
    }

    @Override
    public void openDocument(File document) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the receiving app open the URI; setFlags replaces any flags already
        // on the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus a fixed suffix; FileProvider.getUriForFile throws
        // IllegalArgumentException when no provider is registered under that authority.
        intent.setData(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".my.package.name.provider", document));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles the file's type; the user gets a dialog whose
            // OK button only dismisses it.
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.my_application_cannot_open_file_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alert.show();
        }
    }

    @Override
    public void showDownloadProgress(boolean turnedOn) {
        // Toggles the overlay that covers the screen while a document downloads.
        progressDownload.setVisibility(turnedOn ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateNote() {
        displayNote();
        progressNote.setVisibility(View.GONE);
        btnNote.setVisibility(View.VISIBLE);
    }

    @Override
    public void showStatistic(StatisticData statistic) {
        statisticSV.setVisibility(View.VISIBLE);
        progressStatistic.setVisibility(View.GONE);
        // Graphs are drawn only when the user answered the experience and education questions;
        // otherwise a fixed message replaces them.
        if (statistic.isAnswered()) {
            displayEduGraph(statistic);
            displayExpGraph(statistic);
            // Fills the summary text with the number of applicants and the user's own experience
            // and education values.
            txtStatistic.setText(String.format(getString(R.string.my_application_statistic_pre_text), statistic.getBroj_prijavljenih(), String.valueOf(statistic.getUserExperience()), String.valueOf(statistic.getUserEducation())));
        } else {
            txtStatistic.setText(R.string.my_application_statistic_no_stats);
            graphEducation.setVisibility(View.GONE);
            graphExperience.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a single-set bar chart in which bar i has x = i and height = the i-th point's value,
     * so every x position doubles as a list index.
     */
    private void displayExpGraph(StatisticData statistic) {
        List<BarEntry> entries = new ArrayList<>();

        expStats = statistic.getExperience();
        for (int i = 0; i < expStats.size(); i++) {
            entries.add(new BarEntry(i, expStats.get(i).getValue().floatValue()));
        }

        BarDataSet dataSet = new BarDataSet(entries, "Radno iskustvo");
        dataSet.setColor(Color.parseColor("#b8c9d3"));
        dataSet.setHighLightColor(Color.parseColor("#0074B8"));
        BarData data = new BarData(dataSet);
        // With bars one unit apart, a width of 0.9 leaves a gap of 0.1 between neighbours.
        data.setBarWidth(0.9f);
        data.setValueTextSize(10);
        graphExperience.setData(data);
        graphExperience.setDrawValueAboveBar(true);
        graphExperience.setFitBars(false);
        graphExperience.setTouchEnabled(true);
        graphExperience.setDragXEnabled(true);
        graphExperience.setDragYEnabled(false);
        graphExperience.setScaleEnabled(false); //if set to true, both x and y axis can be scaled simultaneously
        graphExperience.setVisibleXRangeMaximum(5); // allow 5 values to be displayed at once on the x-axis, not more
        graphExperience.setDrawGridBackground(false);
        graphExperience.setDoubleTapToZoomEnabled(false);
        graphExperience.getDescription().setText("Radno iskustvo");
        // Centres the title using the chart's width at the moment of this call, 30 px from the
        // top.
        graphExperience.getDescription().setPosition(graphExperience.getWidth() / 2, 30f);
        graphExperience.getDescription().setTextAlign(Paint.Align.CENTER);
        graphExperience.getDescription().setTypeface(Typeface.DEFAULT_BOLD);
        graphExperience.getDescription().setTextSize(10);
        graphExperience.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Labels sit under the bars at -60 degrees so that long category names fit.
        graphExperience.getXAxis().setLabelRotationAngle(-60f);
        // Granularity 1 keeps labels on whole x values, so the formatter's (int) cast always lands
        // on a bar's index.
        graphExperience.getXAxis().setGranularity(1f);
        graphExperience.getXAxis().setDrawGridLines(false);
        graphExperience.getXAxis().setTextSize(8);
        graphExperience.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Turns an x position back into the name of that category; an x outside the list
                // would throw IndexOutOfBoundsException.
                return expStats.get((int) value).getName();
            }
        });
        // Both axes start at zero, so bars rise from a shared baseline; the right axis draws no
        // labels of its own.
        graphExperience.getAxisLeft().setAxisMinimum(0);
        graphExperience.getAxisRight().setDrawLabels(false);
        graphExperience.getAxisRight().setAxisMinimum(0);
        graphExperience.getLegend().setEnabled(false);
        graphExperience.setHighlightPerDragEnabled(false);
        graphExperience.setHighlightPerTapEnabled(false);
        // The bar of the user's own answer (its index is its x position) is highlighted in data
        // set 0, drawn in the highlight colour. Tap and drag highlighting are off above, so this
        // highlight stays put.
        graphExperience.highlightValue(indexOfAnswer(expStats, statistic.getOdabrano_iskustvo()), 0, -1);
        // Makes the chart recompute its bounds and redraw after all the settings above.
        graphExperience.notifyDataSetChanged();
    }

    /**
     * Built the same way as the experience chart; only the data, the title and the answer used for
     * the highlight differ.
     */
    private void displayEduGraph(StatisticData statistic) {
        List<BarEntry> entries = new ArrayList<>();

        eduStats = statistic.getEducation();
        for (int i = 0; i < eduStats.size(); i++) {
            entries.add(new BarEntry(i, eduStats.get(i).getValue().floatValue()));
        }

        BarDataSet dataSet = new BarDataSet(entries, "Obrazovanje");
        dataSet.setColor(Color.parseColor("#b8c9d3"));
        dataSet.setHighLightColor(Color.parseColor("#0074B8"));
        BarData data = new BarData(dataSet);
        data.setBarWidth(0.9f);
        data.setValueTextSize(10);
        graphEducation.setData(data);
        graphEducation.setDrawValueAboveBar(true);
        graphEducation.setFitBars(false);

        graphEducation.setTouchEnabled(true);
        graphEducation.setDragXEnabled(true);
        graphEducation.setDragYEnabled(false);
        graphEducation.setScaleEnabled(false); //if set to true, both x and y axis can be scaled simultaneously
        graphEducation.setVisibleXRangeMaximum(5); // allow 5 values to be displayed at once on the x-axis, not more
        graphEducation.setDrawGridBackground(false);
        graphEducation.setDoubleTapToZoomEnabled(false);
        graphEducation.getDescription().setText("Obrazovanje");
        graphEducation.getDescription().setPosition(graphEducation.getWidth() / 2, 30f);
        graphEducation.getDescription().setTextAlign(Paint.Align.CENTER);
        graphEducation.getDescription().setTypeface(Typeface.DEFAULT_BOLD);
        graphEducation.getDescription().setTextSize(10);
        graphEducation.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        graphEducation.getXAxis().setLabelRotationAngle(-60f);
        graphEducation.getXAxis().setGranularity(1f);
        graphEducation.getXAxis().setDrawGridLines(false);
        graphEducation.getXAxis().setTextSize(8);
        graphEducation.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Maps an x position to an education category name, relying on granularity 1 just
                // as the experience chart does.
                return eduStats.get((int) value).getName();
            }
        });
        graphEducation.getAxisLeft().setAxisMinimum(0);
        graphEducation.getAxisRight().setDrawLabels(false);
        graphEducation.getAxisRight().setAxisMinimum(0);
        graphEducation.getLegend().setEnabled(false);
        graphEducation.setHighlightPerDragEnabled(false);
        graphEducation.setHighlightPerTapEnabled(false);
        // Marks the bar of the user's own education answer by its x index in data set 0. Tap and
        // drag highlighting are off, so it cannot be moved or cleared.
        graphEducation.highlightValue(indexOfAnswer(eduStats, statistic.getOdabrano_obrazovanje()), 0, -1);
        graphEducation.notifyDataSetChanged();
    }

    /** The index (x position) of the entry named as the answer, ignoring case; -1 when none is. */
    private static int indexOfAnswer(List<StatisticData.StatisticPoint> points, String answer) {
        for (int i = 0; i < points.size(); i++) {
            // equalsIgnoreCase returns false for a null answer, so a null answer gives -1, and
            // with duplicate names the first match wins, e.g. names ["A", "b"] with answer "B"
            // give 1.
            if (points.get(i).getName().equalsIgnoreCase(answer)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void showJobOffer(JobOffer job) {
        if (job != null) {
            setJobWebView(job);
            txtExpireDate.setText(Util.getDate(job.getExpiryDate()));
        }
    }

    /**
     * Loads the offer page and keeps every link the user taps out of the WebView itself.
     */
    private void setJobWebView(final JobOffer job) {
        // Clears any previous page before the new one loads, and the main spinner covers the
        // WebView until onPageFinished.
        webView.loadUrl(null);
        webView.clearView();
        progress.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the app's own API host gets the shared basic-auth credentials.
                if (ServiceGenerator.getInstance().isOwnHost(host, view.getContext())) {
                    // Credentials come from the static fields of HttpBasicAuthentication.
                    handler.proceed(HttpBasicAuthentication.username, HttpBasicAuthentication.password);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires once loading ends, including after the error page has been loaded, so the
                // spinner never stays up.
                JobApplicationActivity.this.progress.setVisibility(View.GONE);
                JobApplicationActivity.this.webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Designed offers open FullScreenActivity with the offer's design link and type,
                // not the tapped URL.
                if (checkIfDesignedJobOffer(url)) {
                    Intent i = new Intent(JobApplicationActivity.this, FullScreenActivity.class);
                    i.putExtra("URL", job.getDesignLink());
                    i.putExtra("type", job.getType());
                    startActivity(i);
                } else {
                    // Any other link goes to whatever app handles it; when none does, the failure
                    // is only logged.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No app opens " + url, e);
                    }
                }
                // Returning true means the WebView itself never follows a tapped link.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stops the failed load and shows a bundled error page read through
                // Util.readFileAsString.
                view.stopLoading();
                try {
                    view.loadDataWithBaseURL(null, Util.readFileAsString(JobApplicationActivity.this, "data_not_loaded_error.html"), "text/html", "utf-8", null);
                } catch (Exception e) {
                    Log.e(TAG, "Exception while parsing banner HTML", e);
                    // A failure to read that page is both logged locally and reported through
                    // Utils.logException.
                    Utils.INSTANCE.logException(TAG + " -> onReceivedError(): Exception while parsing banner HTML");
                }
            }
        });
        // Enabled before loadUrl below, so scripts on the first page run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // Closes an open tab when one scroll step moves more than 20 px vertically, e.g.
                // oldt 100 to t 130 closes it, while 100 to 110 does not.
                if (tabOpened > 0 && Math.abs(t - oldt) > 20)
                    closeTab(true);
            }
        });
        webView.loadUrl(job.getLink());
    }

    /**
     * A plain substring test, so any URL that contains that path fragment counts as a designed
     * offer.
     */
    private boolean checkIfDesignedJobOffer(String url) {
        return url.contains("v5/job_offers");
    }

    @Override
    public void onClick(View view) {
        // The note button toggles between edit mode and save; the statistics and documents tabs
        // open first and then either fetch data or show the external-job text.
        switch (view.getId()) {
            case R.id.btnNote:
                // Editing is under way: the text is stored in mApplication before the request, so
                // updateNote's redraw already shows the new note.
                if (editNote.getVisibility() == View.VISIBLE) {
                    progressNote.setVisibility(View.VISIBLE);
                    btnNote.setVisibility(View.INVISIBLE);
                    mApplication.setNotes(editNote.getText().toString());
                    presenter.saveNote(mApplication.getTableId(), mApplication.getNotes());
                } else {
                    // Enters edit mode with the current note and the cursor at its end, e.g. a
                    // 12-character note gives selection 12.
                    editNote.setText(mApplication.getNotes());
                    editNote.setSelection(mApplication.getNotes().length());
                    txtNote.setVisibility(View.GONE);
                    editNote.setVisibility(View.VISIBLE);
                    btnNote.setText(R.string.save);
                }
                break;
            case R.id.statisticWrap:
                openTab(STATS);
                // Applications made on the employer's own site have no statistics here, so the tab
                // body is hidden and the external-job text is shown instead.
                if (status == JobApplication.Status.EMPLOYER_WEBSITE_VISITED.status) {
                    txtExternalJob.setVisibility(View.VISIBLE);
                    statisticTab.setVisibility(View.GONE);
                } else {
                    // Statistics are requested by the application's table id.
                    presenter.getStatistic(mApplication.getTableId());
                }
                break;
            case R.id.documentWrap:
                openTab(DOCS);
                if (status == JobApplication.Status.EMPLOYER_WEBSITE_VISITED.status) {
                    txtExternalJob.setVisibility(View.VISIBLE);
                    documentsTab.setVisibility(View.GONE);
                } else {
                    // Documents are requested by the id from the intent, unlike statistics, which
                    // use the table id.
                    presenter.getDocuments(applicationId);
                }
                break;
            case R.id.noteWrap:
                // The note tab needs no request; its content comes from displayNote.
                openTab(NOTE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open tab, and only a back press with no tab open leaves the screen.
        if (tabOpened > 0)
            closeTab(true);
        else
            super.onBackPressed();
    }

    /**
     * Resets the open tab's header to its default colour and icon; with closeAll the whole tab
     * area collapses as well. When no tab is open only the keyboard is hidden.
     */
    private void closeTab(boolean closeAll) {
        switch (tabOpened) {
            case STATS:
                statisticTab.setVisibility(View.GONE);
                txtStatisticTab.setTextColor(getResources().getColor(R.color.my_application_tab_default_color));
                imgStatisticTab.setImageResource(R.drawable.statistika);
                break;
            case DOCS:
                documentsTab.setVisibility(View.GONE);
                txtDocumentTab.setTextColor(getResources().getColor(R.color.my_application_tab_default_color));
                imgDocumentTab.setImageResource(R.drawable.dokumenti);
                break;
            case NOTE:
                noteTab.setVisibility(View.GONE);
                txtNoteTab.setTextColor(getResources().getColor(R.color.my_application_tab_default_color));
                imgNoteTab.setImageResource(R.drawable.beleska);
                break;
        }
        tabOpened = 0;
        // openTab passes false when switching tabs, so the holder stays visible and only the old
        // tab's body goes.
        if (closeAll) {
            tabHolderCL.setVisibility(View.GONE);
            // 0.85 gives most of the screen back to the upper content once the tab area collapses.
            guideSeparator.setGuidelinePercent(0.85f);
        }
        // Hides the keyboard on every close, since the note editor may have had focus.
        hideKeyboard(this);
    }

    private void openTab(int tab) {
        // Does nothing when the tab is already open.
        if (tabOpened != tab) {
            closeTab(false);
            tabOpened = tab;
            // Moves the separator up to 45% so the tab area gets the lower part of the screen.
            guideSeparator.setGuidelinePercent(0.45f);
            tabHolderCL.setVisibility(View.VISIBLE);
            // Hidden on every switch; onClick shows it again only for external applications.
            txtExternalJob.setVisibility(View.GONE);
            switch (tab) {
                case STATS:
                    statisticTab.setVisibility(View.VISIBLE);
                    // The content stays invisible behind a spinner until showStatistic delivers
                    // the data.
                    statisticSV.setVisibility(View.INVISIBLE);
                    progressStatistic.setVisibility(View.VISIBLE);
                    txtStatisticTab.setTextColor(getResources().getColor(R.color.taltenor_orange));
                    imgStatisticTab.setImageResource(R.drawable.statistika_active);
                    statisticWrap.requestFocus();
                    break;
                case DOCS:
                    documentsTab.setVisibility(View.VISIBLE);
                    // The grid stays invisible behind a spinner until showDocuments delivers the
                    // list.
                    recyclerDocuments.setVisibility(View.INVISIBLE);
                    progressDocuments.setVisibility(View.VISIBLE);
                    txtDocumentTab.setTextColor(getResources().getColor(R.color.taltenor_orange));
                    imgDocumentTab.setImageResource(R.drawable.dokumenti_active);
                    documentWrap.requestFocus();
                    break;
                case NOTE:
                    noteTab.setVisibility(View.VISIBLE);
                    txtNoteTab.setTextColor(getResources().getColor(R.color.taltenor_orange));
                    imgNoteTab.setImageResource(R.drawable.beleska_active);
                    noteWrap.requestFocus();
                    break;
            }
        }
    }

    /**
     * An empty note leaves the text view hidden and the button set to save; a non-empty note
     * switches to read mode with a change button.
     */
    private void displayNote() {
        // isEmpty requires notes to be non-null.
        if (mApplication.getNotes().isEmpty()) {
            txtNote.setText("");
            txtNote.setVisibility(View.GONE);
            editNote.setText("");
            btnNote.setText(R.string.save);
        } else {
            txtNote.setText(mApplication.getNotes());
            editNote.setVisibility(View.GONE);
            txtNote.setVisibility(View.VISIBLE);
            btnNote.setText(R.string.change);
        }
    }

    private void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 asks for the keyboard to hide unconditionally.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 11: {
                // Fewer than two results, e.g. the empty arrays of a cancelled request, fall
                // through to the denial toast.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permisija dozvoljena. Sada možete skinuti dokumente", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permisija nije dozvoljena pa se ne mogu skinuti dokumenti", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
