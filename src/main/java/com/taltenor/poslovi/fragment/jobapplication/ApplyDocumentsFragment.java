/*
 * Shows the user's uploaded documents and CVs as a selectable list during a job application, with
 * a loading panel until data arrives. onCreateView binds the views, creates the documents
 * presenter and upload receiver, picks a list or grid layout from the column-count argument,
 * requests the logged-in user's documents and shows progress. showDocuments then merges documents
 * and biographies into one list with heading rows and hands it to
 * ApplyDocumentsRecyclerViewAdapter. The adapter reads the stored Documents back through
 * getDocuments. The next button forwards to the host activity, which must implement
 * NextButtonListener.
 */
package com.taltenor.poslovi.fragment.jobapplication;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenor.poslovi.ApplyingActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Document;
import com.taltenor.poslovi.domain.Documents;
import com.taltenor.poslovi.fragment.UploadDocumentsBaseFragment;
import com.taltenor.poslovi.presenter.DocumentsPresenter;

import java.util.ArrayList;
import java.util.List;

public class ApplyDocumentsFragment extends UploadDocumentsBaseFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment has no arguments, and any value of 1 or less gives a single-column
     * list.
     */
    private int mColumnCount = 1;
    private NextButtonListener mCallback;
    private LinearLayout progress;
    private FrameLayout content;
    private TextView txtTitle, txtNoDocuments;
    private ImageView floatingAddDocuments;
    private RecyclerView recyclerView;
    private Documents documents;

    public ApplyDocumentsFragment() {
    }

    /**
     * The column count goes into the arguments rather than a field, so onCreate can read it again
     * when the system recreates the fragment.
     */
    public static ApplyDocumentsFragment newInstance(int columnCount) {
        ApplyDocumentsFragment fragment = new ApplyDocumentsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apply_documents, container, false);

        ((ApplyingActivity) getActivity()).hideSoftKeyboard();
        progress = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.content_upload_documents);
        txtTitle = view.findViewById(R.id.title);
        txtNoDocuments = view.findViewById(R.id.no_documents);
        floatingAddDocuments = view.findViewById(R.id.add_documents_fab);
        recyclerView = view.findViewById(R.id.recyclerview_upload_list);

        txtTitle.setText(R.string.add_documents);

        // mCallback is set in onAttach and cleared in onDetach, so this click depends on the
        // fragment still being attached.
        view.findViewById(R.id.fab).setOnClickListener(v -> {
            mCallback.clicked();
        });

        // FAB add new document
        floatingAddDocuments.setOnClickListener(new DisplayChooserDialogOnClickListener());

        // The presenter is handed this fragment as its view. A new presenter and a new upload
        // receiver are made each time the view is created.
        documentsPresenter = new DocumentsPresenter(this);
        mUploadResultReceiver = new UploadResultReceiver();

        // Set the layout manager
        Context context = recyclerView.getContext();
        // Example: newInstance(2) gives a two-column GridLayoutManager, while newInstance(1) or
        // newInstance(0) gives a vertical LinearLayoutManager.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        documentsPresenter.getDocuments(getLoggedInUser());

        // Progress is shown after the request is sent, and the content stays hidden until
        // showProgress(false) is called.
        showProgress(true);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clearer message when the host activity does not implement
        // NextButtonListener.
        try {
            mCallback = (NextButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NextButtonListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void showDocuments(Documents documents) {
        // Kept so that the adapter can ask, through getDocuments, how many biographies are
        // selected.
        this.documents = documents;

        Document documentHeadlineHeading = new Document();
        documentHeadlineHeading.setIsSectionSeparator(true);
        documentHeadlineHeading.setName(getResources().getString(R.string.job_application_attachment_files_heading));
        // Section headings get the ID 0
        documentHeadlineHeading.setId(Double.valueOf(00.00 + 0.1d).longValue());

        // The copy holds the same Document objects, so selection changes made by the adapter also
        // show up in the stored Documents.
        List<Document> combinedDocuments = new ArrayList<>(documents.getDocuments());
        // The attachments heading goes first only when there are documents. The CV heading and its
        // biographies follow after all documents.
        if (documents.getDocuments().size() > 0) {
            combinedDocuments.add(0, documentHeadlineHeading);
        }
        if (documents.getBiographiesNumber() > 0) {
            Document biographyHeadlineHeading = new Document();
            biographyHeadlineHeading.setIsSectionSeparator(true);
            biographyHeadlineHeading.setName(getResources().getString(R.string.job_application_attachment_cv_heading));
            // Section headings get the ID 0
            biographyHeadlineHeading.setId(Double.valueOf(00.00 + 0.2d).longValue());
            combinedDocuments.add(biographyHeadlineHeading);
            combinedDocuments.addAll(documents.getBiographies());
        }
        // With exactly one document and no CVs the list is [heading, document], so index 1 is that
        // document and it is preselected.
        if (documents.getDocuments().size() == 1 && documents.getBiographiesNumber() == 0) {
            combinedDocuments.get(1).setIsSelected(true);
        }

        ApplyDocumentsRecyclerViewAdapter adapter = new ApplyDocumentsRecyclerViewAdapter(this, combinedDocuments);
        recyclerView.setAdapter(adapter);

        // When both counts are zero there is nothing to select, so the placeholder text replaces
        // the list.
        if ((documents.getDocumentsNumber() + documents.getBiographiesNumber()) == 0) {
            txtNoDocuments.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            txtNoDocuments.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showProgress(final boolean show) {

        if (show) { // show progress
            progress.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        } else { // hide progress
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    public Documents getDocuments() {
        return documents;
    }

    public void setDocuments(Documents documents) {
        this.documents = documents;
    }

    /**
     * Requests the documents again for the logged-in user without switching the progress panel on.
     */
    @Override
    public void refreshDocuments() {
        documentsPresenter.getDocuments(getLoggedInUser());
    }

    public interface NextButtonListener {
        void clicked();
    }
}
