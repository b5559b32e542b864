/*
 * Drives the screen for one job application: it loads the application and then its job offer,
 * fills the documents, note and statistics tabs, and downloads attached documents into the public
 * Downloads folder. Each request is a Retrofit service call built by ServiceGenerator. It runs on
 * a new thread, delivers on the main thread, and is unsubscribed when the activity is destroyed.
 * Results reach the activity through the JobApplicationPresenterI callbacks, after a check that
 * the activity is still alive. On the main path getApplication must run first, because only its
 * success starts the offer request that hides the main spinner.
 */
package com.taltenor.poslovi.presenter;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.taltenor.poslovi.domain.Document;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.ServerResponse;
import com.taltenor.poslovi.domain.StatisticData;
import com.taltenor.poslovi.services.retrofit.DocumentsService;
import com.taltenor.poslovi.services.retrofit.JobApplicationsService;
import com.taltenor.poslovi.services.retrofit.JobOffersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Keeps the activity twice: once as the base presenter's context and once as the listener that
 * receives results.
 */
public class JobApplicationPresenter extends BasePresenter {

    protected static final String TAG = "JobApplicationPresenter";
    /**
     * The owning activity: every request is bound to its lifecycle, and every callback checks
     * isFinishing on it before touching the UI.
     */
    private RxAppCompatActivity mActivity;
    /**
     * Null when the activity does not implement JobApplicationPresenterI. Every success path
     * checks it first, so in that case results are dropped without error.
     */
    private JobApplicationPresenterI mListener;

    /**
     * Callbacks run on the main thread; each progress method takes true to show its spinner and
     * false to hide it.
     */
    public interface JobApplicationPresenterI {
        void showJobApplication(JobApplication jobApplication);

        void showJobOffer(JobOffer job);

        void showDocuments(ArrayList<Document> documents);

        void updateNote();

        void showStatistic(StatisticData data);

        void showDownloadProgress(boolean enabled);

        void openDocument(File file);

        void showMainProgress(boolean enabled);

        void showTabProgress(boolean enabled);
    }

    public JobApplicationPresenter(RxAppCompatActivity activity) {
        super(activity);
        mActivity = activity;
        // The cast only happens when the activity implements the interface, so any other
        // RxAppCompatActivity leaves mListener null instead of throwing ClassCastException.
        if (mActivity instanceof JobApplicationPresenterI) {
            mListener = (JobApplicationPresenterI) activity;
        }
    }

    /**
     * First step of the main load chain. Its success shows the application and starts getJob, and
     * the main spinner is only hidden after both requests succeed.
     */
    public void getApplication(int application_id) {
        // Binding until DESTROY unsubscribes the chain when the activity is destroyed, so no
        // callback reaches a dead screen. The HTTP call runs on a fresh thread, and observeOn
        // moves the callbacks to the main thread.
        ServiceGenerator.getInstance().createService(JobApplicationsService.class, mActivity)
                .getApplication(application_id)
                .compose(RxLifecycle.bindUntilActivityEvent(mActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobApplication>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed application load is reported and then closes the activity,
                        // since the screen has nothing to show without it.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            handleError(e, mActivity, "GET v3/job/{job_id}/application");
                            mActivity.finish();
                        }
                    }

                    @Override
                    public void onNext(JobApplication jobOfferApplicationData) {
                        if (mActivity != null && !mActivity.isFinishing() && mListener != null) {
                            mListener.showJobApplication(jobOfferApplicationData);
                            // The offer id comes from the loaded application, so the offer request
                            // cannot start any earlier than this.
                            getJob(jobOfferApplicationData.getJobOfferId());
                        }

                    }
                });
    }

    /**
     * Second step of the main chain, reached only from getApplication's onNext.
     */
    private void getJob(int id) {
        ServiceGenerator.getInstance().createService(JobOffersService.class, mActivity)
                .getJobOffer(id)
                .compose(RxLifecycle.bindUntilActivityEvent(mActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobOffer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed offer load also closes the activity, the same as a failed
                        // application load.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            handleError(e, mActivity, "GET v2/job_offers/{id}");
                            mActivity.finish();
                        }

                    }

                    @Override
                    public void onNext(JobOffer jobOffer) {
                        if (mActivity != null && !mActivity.isFinishing() && mListener != null) {
                            mListener.showJobOffer(jobOffer);
                            // The main spinner is hidden here rather than in getApplication, so it
                            // stays visible until both the application and its offer are on
                            // screen.
                            mListener.showMainProgress(false);
                        }
                    }
                });
    }

    /**
     * Loads the documents tab. The tab spinner is hidden here on success and by tabRequestFailed
     * on failure.
     */
    public void getDocuments(Integer applicationId) {
        ServiceGenerator.getInstance().createService(JobApplicationsService.class, mActivity)
                .getDocuments(applicationId)
                .compose(RxLifecycle.bindUntilActivityEvent(mActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<Document>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        tabRequestFailed(e, "GET v5/application_documents/{id}");
                    }

                    @Override
                    public void onNext(ArrayList<Document> documents) {
                        if (mActivity != null && !mActivity.isFinishing() && mListener != null) {
                            mListener.showDocuments(documents);
                            mListener.showTabProgress(false);
                        }
                    }
                });
    }


    /**
     * Posts the note for the given application. The listener is told to refresh the note, and the
     * tab spinner is hidden, only when the server response reports success.
     */
    public void saveNote(Integer application_id, String note) {

        ServiceGenerator.getInstance().createService(JobApplicationsService.class, mActivity)
                .saveNote(application_id, note)
                .compose(RxLifecycle.bindUntilActivityEvent(mActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ServerResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        tabRequestFailed(e, "POST v5/application_save_note");
                    }

                    @Override
                    public void onNext(ServerResponse response) {
                        if (mActivity != null && !mActivity.isFinishing() && mListener != null && response.isSuccessful()) {
                            mListener.updateNote();
                            mListener.showTabProgress(false);
                        }
                    }
                });
    }

    /**
     * Loads statistics for the given id and passes them to showStatistic.
     */
    public void getStatistic(Integer table_id) {
        ServiceGenerator.getInstance().createService(JobApplicationsService.class, mActivity)
                .getStatistic(table_id)
                .compose(RxLifecycle.bindUntilActivityEvent(mActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatisticData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        tabRequestFailed(e, "GET v5/application_statistic/{id}");
                    }

                    @Override
                    public void onNext(StatisticData data) {
                        if (mActivity != null && !mActivity.isFinishing() && mListener != null) {
                            mListener.showStatistic(data);
                        }
                    }
                });
    }

    /**
     * A tab's request failed: the user is told, and the tab's spinner goes.
     */
    private void tabRequestFailed(Throwable e, String endPoint) {
        // Shared by getDocuments, saveNote and getStatistic, so all three tabs report failures
        // through handleError with their own endpoint label.
        if (mActivity != null && !mActivity.isFinishing()) {
            handleError(e, mActivity, endPoint);
            if (mListener != null)
                mListener.showTabProgress(false);
        }
    }

    /**
     * Each download writes and opens the file under its own name, so a second download started
     * before the first ends does not take over the first one's file.
     */
    public void downloadDocument(final String url, final String fileName) {

        // The spinner is turned on before the request, so it stays up through both the download
        // and the disk write until onNext or onError hides it.
        if (mListener != null) {
            mListener.showDownloadProgress(true);
        }

        // flatMap hands the response body to getWriteToDiskObservable. That observable runs the
        // write on the io scheduler and emits true or false, so the file is written off the main
        // thread before the result is delivered here.
        ServiceGenerator.getInstance().createService(DocumentsService.class, mActivity)
                .downloadFile(url)
                .flatMap(body -> getWriteToDiskObservable(body, fileName))
                .compose(RxLifecycle.bindUntilActivityEvent(mActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network failures end here, and so does a false write result, which
                        // onNext reroutes to this method.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            Toast.makeText(mActivity, "Greska prilikom preuzimanja dokumenta. Probajte ponovo.", Toast.LENGTH_SHORT).show();
                            if (mListener != null)
                                mListener.showDownloadProgress(false);
                        }
                    }

                    @Override
                    public void onNext(Boolean response) {

                        if (response) {
                            // download finished. open it
                            if (mActivity != null && !mActivity.isFinishing() && mListener != null) {
                                // This path is built the same way writeResponseBodyToDisk builds
                                // it, as the Downloads folder plus fileName, so the two must
                                // change together or the opened file will not be the written one.
                                mListener.openDocument(new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOWNLOADS), fileName));
                                mListener.showDownloadProgress(false);

                            }
                        } else {
                            // A false result means the write failed. It is turned into an error so
                            // the user sees the same message and the spinner is hidden.
                            onError(new Throwable("error"));
                        }
                    }
                });
    }

    /**
     * Wraps the blocking write so it runs only when subscribed, on Schedulers.io. It emits one
     * Boolean and then completes. A disk failure therefore arrives as false rather than as an
     * error, because writeResponseBodyToDisk catches IOException itself.
     */
    private Observable<Boolean> getWriteToDiskObservable(final ResponseBody response, final String fileName) {
        return Observable.<Boolean>create(subscriber -> {
            boolean downloaded = writeResponseBodyToDisk(response, fileName);

            subscriber.onNext(downloaded);
            subscriber.onCompleted();
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Streams the body into Downloads/fileName. It returns true only after every byte is written
     * and flushed; any IOException, including one raised while closing the streams, yields false.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, String fileName) {
        try {

            File folder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // mkdir's result is not checked. If the folder still does not exist, opening the
            // FileOutputStream throws and the method returns false.
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = new File(folder, fileName);
            // Rejects a name that resolves outside Downloads, such as "../x.pdf", before any
            // stream is opened, so nothing is written in that case.
            if (!isInsideFolder(folder, file)) {
                Log.d(TAG, "error downloading");
                return false;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // The body is copied 4096 bytes at a time, so the whole document is never held in
                // memory.
                byte[] buffer = new byte[4096];

                // contentLength only feeds the progress log. OkHttp reports -1 when the length is
                // unknown, and the loop stops on read returning -1 either way.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;

                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                // The flush happens before returning true. The finally block still closes both
                // streams, and if a close throws, the outer catch replaces the true with false.
                outputStream.flush();

                return true;
            } catch (IOException e) {
                Log.d(TAG, "error downloading");
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "error downloading");
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. Appending the
     * separator to base makes a sibling such as Downloads2/a.pdf fail, where a bare Downloads
     * prefix would match it. An IOException from getCanonicalPath reaches the outer catch and
     * yields false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
