/*
 * Checks a document the user picked and uploads it, showing progress, success or failure in a
 * full-screen dialog. Callers set the uri and the current document count before showing it.
 * onCreate builds the views and the cancel confirmation, then calls checkFile, which validates the
 * uri, copies content into the cache when needed, checks the extension and size, and passes the
 * file to uploadFile. Upload callbacks report through onUploadProgress, onUploadSuccessful and
 * onUploadFailed, which post their view changes to the UI thread. The uploading flag decides
 * whether back and cancel ask for confirmation or simply close.
 */
package com.taltenor.poslovi.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.lorlerex.session.SessionManager;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.services.mediator.DocumentMediator;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.FileUploadController;
import com.taltenor.poslovi.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import okhttp3.Response;

import org.json.JSONObject;

public class UploadFileDialog extends Dialog implements View.OnClickListener {

    // Error code 10 - bad path.
    private static final String ERROR_CODE_BAD_PATH = "10";

    // Error code 11 - too many documents uploaded, must delete some.
    private static final String ERROR_CODE_FILE_LIMIT = "11";

    // Error code 12 - unsupported file type (invalid file extension).
    private static final String ERROR_CODE_UNSUPPORTED_FILE_TYPE = "12";

    // Error code 13 - empty file.
    private static final String ERROR_CODE_EMPTY_FILE = "13";

    // Error code 14 - file size over 10 mb.
    private static final String ERROR_CODE_FILE_SIZE_LIMIT = "14";

    // Error code 15 - file could not be read.
    private static final String ERROR_CODE_FILE_CORRUPT = "15";

    // Error code 16 - errors reported by the server.
    private static final String ERROR_CODE_SERVER_ERROR = "16";

    // Error code 17 - response could not be read.
    private static final String ERROR_CODE_UNREADABLE_RESPONSE = "17";

    // Error code 18 - request errors with no details.
    private static final String ERROR_CODE_REQUEST_FAILED = "18";

    // Error code 19 - request errors with details.
    private static final String ERROR_CODE_REQUEST_ERROR_DETAIL = "19";

    /**
     * A fixed id, so each new upload notification replaces the previous one rather than stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    private TextView progressMessage;
    private Button btnUploadRetry, btnUploadCancel;
    private NumberProgressBar progressUpload;
    private AlertDialog cancelDialog;
    private ImageView imgCheck;

    // Track this file URI for retry purposes.
    private Uri fileUri;

    /**
     * True from onUploadStarted until success or failure; it decides whether back and cancel ask
     * for confirmation or just close the dialog.
     */
    private boolean uploading = false;

    private UploadFileDialogI mListener;
    private Activity mActivity;
    /**
     * Left at 0 when never set, which always passes the document limit check in checkFile.
     */
    private int documentsCount;

    public interface UploadFileDialogI {
        void refreshDocuments();
    }

    public UploadFileDialog(final Activity context) {
        super(context, R.style.full_screen_dialog);

        mActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_file);

        progressMessage = findViewById(R.id.progressMessage);
        progressUpload = findViewById(R.id.progressUpload);
        btnUploadCancel = findViewById(R.id.btnUploadCancel);
        btnUploadRetry = findViewById(R.id.btnUploadRetry);
        imgCheck = findViewById(R.id.imgCheck);

        btnUploadRetry.setOnClickListener(this);
        btnUploadCancel.setOnClickListener(this);

        cancelDialog = new AlertDialog.Builder(mActivity)
                .setMessage(mActivity.getString(R.string.upload_cancel_message))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only while uploading does yes cancel all requests in the shared
                        // FileUploadController and close both dialogs. If the upload has already
                        // ended, the upload dialog stays open.
                        if (uploading) {
                            FileUploadController.getInstance()
                                    .cancelAll(getContext());

                            dialogInterface.dismiss();
                            dismiss();
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        // Validation and upload start as soon as the dialog is created, so setFileUri and
        // setDocumentsCount must be called before show. A uri left null fails with code 10.
        checkFile(fileUri);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnUploadCancel:
                // The cancel button follows the same path as the back key.
                onBackPressed();

                break;
            case R.id.btnUploadRetry:
                retryUpload();

                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (uploading) {
            displayCancelAlert();
        } else {
            dismiss();
        }
    }

    /**
     * Touches views directly; its only caller, checkFile, runs from onCreate and from the retry
     * click. Resetting here means a retry starts from zero progress with the orange status text.
     */
    private void onUploadStarted() {
        uploading = true;

        // Display cancel button, hide retry button and check mark.
        btnUploadCancel.setVisibility(View.VISIBLE);
        btnUploadRetry.setVisibility(View.GONE);
        imgCheck.setVisibility(View.INVISIBLE);

        // Reset previous progress and messages.
        progressUpload.setProgress(0);
        progressMessage.setText(mActivity.getString(R.string.document_upload));
        progressMessage.setTextColor(mActivity.getResources().getColor(R.color.taltenor_orange));
    }

    /**
     * The bar is updated through runOnUI because this is called from the upload library's progress
     * callback.
     */
    private void onUploadProgress(final int progress) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (progressUpload != null) {
                    progressUpload.setProgress(progress);
                }
            }
        });
    }

    /**
     * The listener refresh and the notification run on the callback's thread before the view
     * changes are posted. The dialog then closes itself 1500 ms after showing the check mark.
     */
    private void onUploadSuccessful() {
        uploading = false;

        if (mListener != null) {
            mListener.refreshDocuments();
        }

        postNotification(mActivity.getString(R.string.status_upload_successful));

        runOnUI(new Runnable() {
            @Override
            public void run() {
                btnUploadCancel.setVisibility(View.GONE);
                imgCheck.setVisibility(View.VISIBLE);
                progressMessage.setText(mActivity.getString(R.string.status_upload_successful));
                progressMessage.setTextColor(mActivity.getResources().getColor(R.color.job_delivered));

                // Close the upload dialog with a small delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 1500);
            }
        });

        // Any cancel confirmation still open is closed, since nothing is left to cancel.
        if (cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
    }

    /**
     * Logs the code as a document_upload event and shows it under the message, for example the
     * too-large text followed by "[Error code: 14]". Retry appears only when the message equals
     * the generic status_upload_error text, which uploadFile passes for codes 17 and 18. Messages
     * prefixed with the server's detail never match.
     */
    private void onUploadFailed(final String message, final String errorCode) {
        uploading = false;

        EventHelper.Companion.log(
                "document_upload",
                "error_code", errorCode
        );

        runOnUI(() -> {
            progressUpload.setProgress(0);
            progressMessage.setText(message + "\n[Error code: " + errorCode + "]");
            progressMessage.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));

            if (message.equalsIgnoreCase(
                    mActivity.getString(R.string.status_upload_error)
            )) {
                btnUploadRetry.setVisibility(View.VISIBLE);
            }

            if (cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
        });
    }

    /**
     * Stores the uri for retryUpload and resets the view before any check, so even an immediate
     * failure replaces the last status. The checks run in order: null uri, document count, then
     * name, extension and size for the matching uri kind.
     */
    private void checkFile(Uri fileUri) {
        this.fileUri = fileUri;

        onUploadStarted();

        if (fileUri == null) {
            onUploadFailed(
                    mActivity.getString(R.string.status_upload_error_bad_path),
                    ERROR_CODE_BAD_PATH
            );

            return;
        }

        // Users with 15 or more documents get code 11; a count of 14 still passes.
        if (documentsCount > 14) {
            onUploadFailed(
                    mActivity.getString(R.string.status_upload_error_files_limit),
                    ERROR_CODE_FILE_LIMIT
            );

            return;
        }

        // Uris passing Util.isContent are read through the ContentResolver and copied into the
        // cache directory; Util.isFile uris are opened by path. A uri matching neither stays in
        // the started state with no upload.
        if (Util.isContent(fileUri)) {
            // The try-with-resources closes the provider stream. Any exception from opening,
            // querying or copying becomes code 15.
            try (InputStream input = mActivity.getContentResolver().openInputStream(fileUri)) {
                File cacheDir = mActivity.getCacheDir();

                String fileName = getFileName(mActivity, fileUri);
                // getFileName returns null when the provider's query yields no row.
                if (fileName == null) {
                    onUploadFailed(
                            mActivity.getString(R.string.status_upload_error_unsupported_file_type),
                            ERROR_CODE_UNSUPPORTED_FILE_TYPE
                    );

                    return;
                }

                // The extension is checked on the display name before anything is written, so
                // rejected files are never copied. URL-encoding below turns a '/' in the name into
                // %2F, which keeps the copy a single file in the cache directory; "my cv.pdf"
                // becomes "my+cv.pdf".
                if (!validateFileExtension(fileName)) {
                    onUploadFailed(
                            mActivity.getString(R.string.status_upload_error_unsupported_file_type),
                            ERROR_CODE_UNSUPPORTED_FILE_TYPE
                    );

                    return;
                }

                // Copy the content into a cache file named after the encoded document name.
                File documentFile = new File(cacheDir, URLEncoder.encode(fileName, "UTF-8"));

                // Copying first means the size checks measure the bytes actually read from the
                // provider.
                writeFile(documentFile, input);

                // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. A file of exactly that size is
                // rejected because the test is >=.
                if (documentFile.length() == 0) {
                    onUploadFailed(
                            mActivity.getString(R.string.status_upload_error_zero_size),
                            ERROR_CODE_EMPTY_FILE
                    );
                } else if (documentFile.length() >= 10 * 1024 * 1024) {
                    onUploadFailed(
                            mActivity.getString(R.string.status_upload_error_file_too_large),
                            ERROR_CODE_FILE_SIZE_LIMIT
                    );
                } else {
                    uploadFile(documentFile);
                }
            } catch (Exception e) {
                onUploadFailed(
                        mActivity.getString(R.string.status_upload_error_deleted),
                        ERROR_CODE_FILE_CORRUPT
                );
            }
        } else if (Util.isFile(fileUri)) {
            try {
                // For file uris the path is used as it is; only its last segment goes to the
                // extension check.
                String fileName = fileUri.getPath();
                if (fileName == null) {
                    onUploadFailed(
                            mActivity.getString(R.string.status_upload_error_unsupported_file_type),
                            ERROR_CODE_UNSUPPORTED_FILE_TYPE
                    );

                    return;
                }

                File documentFile = new File(fileName);

                if (!validateFileExtension(documentFile.getName())) {
                    onUploadFailed(
                            mActivity.getString(R.string.status_upload_error_unsupported_file_type),
                            ERROR_CODE_UNSUPPORTED_FILE_TYPE
                    );

                    return;
                }

                // File.length() returns 0 for a file that does not exist, so a deleted file
                // reports code 13 here rather than 15.
                if (documentFile.length() == 0) {
                    onUploadFailed(
                            mActivity.getString(R.string.status_upload_error_zero_size),
                            ERROR_CODE_EMPTY_FILE
                    );
                } else if (documentFile.length() >= 10 * 1024 * 1024) {
                    onUploadFailed(
                            mActivity.getString(R.string.status_upload_error_file_too_large),
                            ERROR_CODE_FILE_SIZE_LIMIT
                    );
                } else {
                    uploadFile(documentFile);
                }
            } catch (Exception e) {
                onUploadFailed(
                        mActivity.getString(R.string.status_upload_error_deleted),
                        ERROR_CODE_FILE_CORRUPT
                );
            }
        }
    }

    private void uploadFile(File documentFile) {
        FileUploadController.getInstance()
                .resetHeaderMap(getContext());

        // The user token is passed as part of the upload URL.
        FileUploadController.getInstance()
                .uploadFile(
                        documentFile,
                        ServiceGenerator.getInstance()
                                .getBaseUrl(mActivity)
                                + "v2/user/"
                                + SessionManager.Companion.getInstance(mActivity)
                                .getUser()
                                .getToken()
                                + "/file",
                        new UploadProgressListener() {
                            @Override
                            public void onProgress(long progress, long total) {
                                // Converts bytes sent into a percentage; for example, 512 of 2048
                                // gives 25.
                                onUploadProgress(
                                        (int) (((float) progress / (float) total) * 100F)
                                );
                            }
                        },
                        new OkHttpResponseListener() {
                            @Override
                            public void onResponse(Response response) {
                                // Responses that arrive after the activity starts finishing are
                                // ignored and change nothing in the dialog.
                                if (mActivity != null && !mActivity.isFinishing()) {
                                    try {
                                        JSONObject object = new JSONObject(
                                                response.body().string()
                                        );

                                        // A body without an error key takes neither branch, so the
                                        // dialog stays in its uploading state. error false means
                                        // success; true shows the server's message with code 16.
                                        if (object.has("error")) {
                                            if (!object.getBoolean("error")) {
                                                onUploadSuccessful();
                                            } else {
                                                String message = object.getString("message");
                                                onUploadFailed(
                                                        "Greška: " + message,
                                                        ERROR_CODE_SERVER_ERROR
                                                );
                                            }
                                        }
                                    } catch (Exception e) {
                                        // If the body cannot be read or parsed as JSON, the result
                                        // is code 17 with the generic message, which brings back
                                        // the retry button.
                                        onUploadFailed(
                                                mActivity.getString(R.string.status_upload_error),
                                                ERROR_CODE_UNREADABLE_RESPONSE
                                        );
                                    }
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                // An empty error detail gives the generic message and code 18 with
                                // retry. Otherwise the detail is shown with code 19 and no retry.
                                if (anError.getErrorDetail().isEmpty()) {
                                    onUploadFailed(
                                            mActivity.getString(R.string.status_upload_error),
                                            ERROR_CODE_REQUEST_FAILED
                                    );
                                } else {
                                    onUploadFailed(
                                            "Greška: " + anError.getErrorDetail(),
                                            ERROR_CODE_REQUEST_ERROR_DETAIL
                                    );
                                }
                            }
                        }
                );
    }

    private void retryUpload() {
        // Repeats the whole check with the stored uri, so a content uri is copied into the cache
        // again.
        checkFile(fileUri);
    }

    private void displayCancelAlert() {
        if (!cancelDialog.isShowing()) {
            cancelDialog.show();
        }
    }

    /**
     * Copies in 1 MB chunks until read returns -1 at the end of the stream (or 0). Closing the
     * buffered stream in finally also closes the file stream; the input stream is left for the
     * caller to close.
     */
    private void writeFile(File documentFile, InputStream input) throws IOException {
        int count;

        FileOutputStream output = new FileOutputStream(documentFile);
        BufferedOutputStream bOutput = new BufferedOutputStream(output);

        byte[] data = new byte[1024 * 1024];
        try {
            while ((count = input.read(data)) > 0) {
                bOutput.write(data, 0, count);
            }

            bOutput.flush();
        } finally {
            bOutput.close();
        }
    }

    private String getFileName(Context context, Uri uri) {
        String result = null;

        // The query uses no projection, and the display name is read from the first row only; the
        // cursor is closed before returning.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

        if (cursor.moveToFirst()) {
            result = cursor.getString(nameIndex);
        }
        cursor.close();

        return result;
    }

    private boolean validateFileExtension(String fileName) {
        // Only the text after the last dot counts, compared without regard to case with the
        // constant names of SupportedFileTypeExtensions: "CV.Final.PDF" yields "PDF" and would
        // match a constant named pdf. A name without a dot fails, and a trailing dot gives an
        // empty extension.
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return false;
        }

        String extension = fileName.substring(index + 1);
        for (DocumentMediator.SupportedFileTypeExtensions extensions
                : DocumentMediator.SupportedFileTypeExtensions.values()) {
            if (extension.toLowerCase().equals(extensions.name().toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts with the fixed NOTIFICATION_ID, and auto-cancel removes the notification when it is
     * tapped. On API 26 and up the default channel is created on every call, which Android allows
     * for an id that already exists.
     */
    private void postNotification(String status) {
        NotificationManager notificationManager = (NotificationManager)
                mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    mActivity
            ).setContentTitle(
                    status
            ).setAutoCancel(
                    true
            ).setSmallIcon(
                    android.R.drawable.stat_sys_upload_done
            ).setContentIntent(
                    PendingIntent.getActivity(
                            mActivity, 0, new Intent(), 0
                    )
            ).setContentText(
                    ""
            ).setTicker(
                    status
            );

            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(
                        mActivity.getString(R.string.default_notification_channel_id),
                        mActivity.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                channel.setLightColor(Color.GREEN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(channel);
                mBuilder.setChannelId(mActivity.getString(R.string.default_notification_channel_id));
            }

            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    private void runOnUI(Runnable runnable) {
        // Work posted after the activity starts finishing is dropped, so late callbacks leave the
        // views untouched.
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(runnable);
        }
    }

    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * Must be set before show, because onCreate starts checkFile with this value.
     */
    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * The number of documents the user already has, compared with the limit in checkFile.
     */
    public void setDocumentsCount(int count) {
        this.documentsCount = count;
    }

    /**
     * Optional; it receives refreshDocuments after a successful upload.
     */
    public void setListener(UploadFileDialogI listener) {
        mListener = listener;
    }
}
