/*
 * Loads and deletes the signed-in user's documents for an upload fragment and keeps the count the
 * server reported. Both requests carry the user's token, run on a new thread, deliver on the main
 * thread and end when the fragment detaches. On success each one reverses the returned list,
 * stores the count and hands the documents to the fragment before hiding progress.
 */
package com.taltenor.poslovi.presenter;

import android.widget.Toast;

import com.lorlerex.domain.User;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Documents;
import com.taltenor.poslovi.fragment.UploadDocumentsBaseFragment;
import com.taltenor.poslovi.services.retrofit.DocumentsService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.Collections;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DocumentsPresenter extends BasePresenter {

    /**
     * Updated from each successful load or delete response; it stays 0 until one arrives.
     */
    private int documentsCount;
    private UploadDocumentsBaseFragment documentsFragment;
    private DocumentsService documentsService;

    public DocumentsPresenter(UploadDocumentsBaseFragment documentsFragment) {
        super(documentsFragment.getActivity());
        this.documentsFragment = documentsFragment;
    }

    public int getDocumentsCount() {
        return documentsCount;
    }


    /**
     * Does nothing for a null user.
     */
    public void getDocuments(User user) {
        if(user != null) {
            documentsService = ServiceGenerator.getInstance().createService(DocumentsService.class, documentsFragment.getActivity());
            documentsService.getDocuments(user.getToken())
                    .compose(RxLifecycle.bindUntilFragmentEvent(documentsFragment.lifecycle(), FragmentEvent.DETACH))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Documents>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Callbacks are skipped once the fragment has no Activity or its
                            // Activity is finishing.
                            if (documentsFragment.getActivity() != null && !documentsFragment.getActivity().isFinishing()) {
                                handleError(error, documentsFragment.getActivity(), "v4/user/{user_id}/file_list");
                                documentsFragment.showProgress(false);
                            }
                        }

                        @Override
                        public void onNext(Documents documents) {
                            if (documentsFragment.getActivity() != null && !documentsFragment.getActivity().isFinishing()) {
                                // The list is reversed in place before display, so the server's
                                // order is shown backwards; for example, [a, b, c] is shown as [c,
                                // b, a].
                                Collections.reverse(documents.documents);
                                // The count comes from the response, not from the list size.
                                documentsCount = documents.getDocumentsNumber();
                                documentsFragment.showDocuments(documents);
                                documentsFragment.showProgress(false);
                            }
                        }
                    });
        }
    }

    public void deleteDocuments(User user, List<Long> selectedDocuments) {
        if(user != null) {
            documentsService = ServiceGenerator.getInstance().createService(DocumentsService.class, documentsFragment.getActivity());
            // The selected ids go out as a single string: the output of Util.stringifyList wrapped
            // in square brackets.
            documentsService.deleteDocuments(user.getToken(), "["+ Util.stringifyList(selectedDocuments)+"]")
                    .subscribeOn(Schedulers.newThread())
                    .compose(RxLifecycle.bindUntilFragmentEvent(documentsFragment.lifecycle(), FragmentEvent.DETACH))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Documents>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable error) {
                            // A failed delete goes through the shared handler with its own
                            // endpoint label.
                            handleError(error, documentsFragment.getActivity(), "DELETE v4/user/{user_id}/file_list");
                            documentsFragment.showProgress(false);
                        }

                        @Override
                        public void onNext(Documents documents) {
                            Collections.reverse(documents.documents);
                            documentsCount = documents.getDocumentsNumber();
                            documentsFragment.showDocuments(documents);
                            documentsFragment.showProgress(false);
                            // The toast uses the context stored at construction.
                            Toast.makeText(context, R.string.document_deleted, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
