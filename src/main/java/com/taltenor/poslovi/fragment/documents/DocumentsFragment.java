/*
 * Shows the logged-in user's documents and lets them tick some for deletion or add new ones
 * through a floating button. onCreateView shows the spinner and asks the presenter for the
 * documents; showDocuments then installs a fresh DocumentsAdapter and resets to add mode. As rows
 * are ticked the adapter calls adjustLayout, which swaps the button between add and delete and the
 * counter between the total and the selected count. The delete handler reads the selections back
 * from the adapter's Documents.
 */
package com.taltenor.poslovi.fragment.documents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Documents;
import com.taltenor.poslovi.fragment.UploadDocumentsBaseFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.presenter.DocumentsPresenter;

public class DocumentsFragment extends UploadDocumentsBaseFragment {

    private static final String TAG = "DocumentsFragment";

    private FloatingActionButton fabAdd;

    private ListView documentsList;

    private LinearLayout progress;
    private LinearLayout content;

    private DocumentsAdapter documentsAdapter;

    private TextView txtItemCounter;
    private TextView txtNoDocuments;
    private TextView txtTitle;

    public DocumentsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        EventHelper.Companion.getInstance().logCustomLog("f1", "documents_fragment", "Documents Fragment");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_documents, container, false);

        progress = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.fragment_content);
        fabAdd = view.findViewById(R.id.fab);
        documentsList = view.findViewById(R.id.documents_list);
        txtTitle = view.findViewById(R.id.title);
        txtItemCounter = view.findViewById(R.id.item_counter);
        txtNoDocuments = view.findViewById(R.id.no_documents);

        // The presenter and the upload receiver are fields inherited from the base fragment; the
        // presenter is built with this fragment and must exist before the getDocuments call below.
        documentsPresenter = new DocumentsPresenter(this);

        mUploadResultReceiver = new UploadResultReceiver();

        // Content and the button stay hidden until the documents arrive.
        showProgress(true);

        fabAdd.setOnClickListener(new DisplayChooserDialogOnClickListener());

        documentsPresenter.getDocuments(super.getLoggedInUser());

        ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.DOCUMENTS.getPosition(getActivity().getApplication()));
        setMainActivityTitle(getResources().getString(R.string.documents));

        return view;
    }

    @Override
    public void showDocuments(Documents documents) {
        // A new adapter is made on every load, so earlier selections are dropped. It must be
        // assigned before adjustLayout, whose zero branch reads the total count from it.
        documentsAdapter = new DocumentsAdapter(documents, this);
        documentsList.setAdapter(documentsAdapter );
        // Starts in add mode with nothing selected, which also sets the counter to the total.
        adjustLayout(0);
        txtItemCounter.setVisibility(View.VISIBLE);
        txtItemCounter.setText(String.valueOf(documents.getDocumentsNumber()));
        // With zero documents the empty-state text replaces the list.
        if (documents.getDocumentsNumber() == 0) {
            txtNoDocuments.setVisibility(View.VISIBLE);
            documentsList.setVisibility(View.GONE);
        } else {
            txtNoDocuments.setVisibility(View.GONE);
            documentsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showProgress(final boolean show) {
        // true hides the content and the button and shows the progress view; false reverses all
        // three.
        if (show) {
            content.setVisibility(View.GONE);
            fabAdd.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            fabAdd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshDocuments() {
        documentsPresenter.getDocuments(getLoggedInUser());
    }

    /**
     * For example, with 5 documents and 2 ticked, the button shows the trash icon and deletes on
     * click, the title reads the remove text and the counter shows 2. Unticking both brings back
     * the add icon, an empty title and a counter of 5. Each call replaces the button's click
     * listener.
     */
    public void adjustLayout(Integer selectedDocumentsCount) {
        if (selectedDocumentsCount > 0) {
            fabAdd.setImageResource(R.drawable.trash_icon);
            fabAdd.setOnClickListener(new DeleteDocumentsOnClickListener());
            txtTitle.setText(R.string.remove_documents);
            txtItemCounter.setText(selectedDocumentsCount.toString());
        } else {
            fabAdd.setImageResource(R.drawable.ic_add);
            fabAdd.setOnClickListener(new DisplayChooserDialogOnClickListener());
            txtTitle.setText("");
            txtItemCounter.setText(String.valueOf(documentsAdapter.getDocuments().getDocumentsNumber()));
        }
    }

    private class DeleteDocumentsOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // A null or empty selection only shows a toast asking for at least one document;
            // otherwise the spinner is shown before the presenter's delete request.
            if (documentsAdapter.getDocuments().getSelectedDocuments() != null && documentsAdapter.getDocuments().getSelectedDocuments().size() > 0) {
                showProgress(true);
                documentsPresenter.deleteDocuments(getLoggedInUser(), documentsAdapter.getDocuments().getSelectedDocuments());
            } else {
                Toast.makeText(getActivity(), R.string.select_at_least_one_document, Toast.LENGTH_LONG).show();
            }
        }
    }
}
