/*
 * Uploads a chosen document to the server under the signed-in user's token and reports the outcome
 * as a Status. For content URIs, the display name must pass the extension and directory checks
 * before the data is copied into the app's files dir. File URIs go straight to the upload. The
 * private uploadDocument(File, Context) applies a size limit, posts a multipart request with
 * OkHttp and maps the response code to a Status.
 */
package com.taltenor.poslovi.services.mediator;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.services.authentication.HttpBasicAuthentication;
import com.taltenor.poslovi.services.retrofit.DocumentsService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.Util;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.UnknownHostException;

public class DocumentMediator {

    public static final String TAG = "DocumentsFragment";
    /**
     * Captured once at construction from the session; its token is placed in the upload URL path.
     */
    private User user;
    private DocumentsService documentsService;

    public DocumentMediator(Context context) {
        SessionManager sessionManager = SessionManager.Companion.getInstance(context);
        this.user = sessionManager.getUser();
    }

    /**
     * Outcome of an upload; stringId names the string resource that UploadDocumentService shows as
     * the notification title.
     */
    public enum Status {
        STATUS_UPLOAD_SUCCESSFUL(R.string.status_upload_successful),
        STATUS_UPLOAD_ERROR_FILE_TOO_LARGE(R.string.status_upload_error_file_too_large),
        STATUS_UPLOAD_ERROR(R.string.status_upload_error),
        STATUS_UPLOAD_ERROR_UNSUPPORTED_FILE_TYPE(R.string.status_upload_error_unsupported_file_type);

        public int stringId;

        Status(int id){
            stringId=id;
        }
    }

    /**
     * A null URI counts as an unsupported type. Other URIs accepted by Util.isContent are first
     * copied into the private files dir under their display name. File URIs are uploaded straight
     * from their path.
     */
    public Status uploadDocument(Context context, Uri documentUri) {
        if (documentUri == null) {
            return Status.STATUS_UPLOAD_ERROR_UNSUPPORTED_FILE_TYPE;
        }
        if (Util.isContent(documentUri)) {
            try (InputStream input = context.getContentResolver().openInputStream(documentUri)) {
                File dir = context.getFilesDir();
                String fileName = getFileName(context, documentUri);
                // getFileName gives null when the provider returns no row, so nothing is copied.
                if (fileName == null) {
                    return Status.STATUS_UPLOAD_ERROR_UNSUPPORTED_FILE_TYPE;
                }
                if (!validateFileExtension(fileName)) {
                    return Status.STATUS_UPLOAD_ERROR_UNSUPPORTED_FILE_TYPE;
                }
                File file = new File(dir, fileName);
                // Rejects display names whose path resolves outside the files dir, such as
                // "../x.pdf", before any byte is written.
                if (!isInsideDirectory(dir, file)) {
                    return Status.STATUS_UPLOAD_ERROR_UNSUPPORTED_FILE_TYPE;
                }

                // The copy overwrites any earlier file with the same name in the files dir and is
                // not deleted after the upload.
                writeFile(file, input);
                return uploadDocument(file, context);

            } catch (Throwable t) {
                // Any failure while opening, naming or copying the content ends here as
                // STATUS_UPLOAD_ERROR, including an IOException from the canonical-path check.
                Log.e(getClass().getSimpleName(), "Error writing bitmap", t);
                Utils.INSTANCE.logException(TAG + " -> uploadDocument(): Error writing bitmap");
                return Status.STATUS_UPLOAD_ERROR;
            }
        } else if (Util.isFile(documentUri)) {
            //TODO: validate file extension
            String pathFile = documentUri.getPath();
            // A file URI without a path part gives null here and is reported as an unsupported
            // type.
            if (pathFile == null) {
                return Status.STATUS_UPLOAD_ERROR_UNSUPPORTED_FILE_TYPE;
            } else {
                return uploadDocument(new File(pathFile), context);
            }
        } else {
            return Status.STATUS_UPLOAD_ERROR_UNSUPPORTED_FILE_TYPE;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added trailing
     * separator makes /data/files2/a.pdf fail for dir /data/files, which a bare prefix test would
     * accept.
     */
    private boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    private boolean validateFileExtension(String fileName) {
        // Takes the text after the last dot, so "report.final.PDF" gives "PDF", which lower-cases
        // to match pdf. "notes" has no dot and fails, and "notes." gives an empty extension that
        // matches nothing.
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return false;
        } else {
            String ext = fileName.substring(index + 1);
            for (SupportedFileTypeExtensions supportedFileTypeExtensions : SupportedFileTypeExtensions.values()) {
                if (ext.toLowerCase().equals(supportedFileTypeExtensions.name().toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    private Status uploadDocument(File file, Context context) {
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and the test is strict, so a file of
        // exactly that size is reported as too large.
        if (file.length() < 10 * 1024 * 1024) { // 10MB
            try {
                MediaType mediaType = MediaType.parse("multipart/form-data");
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                        .build();
                Request request = new Request.Builder()
                        .url(ServiceGenerator.getInstance().getBaseUrl(context) + "v2" + "/user/" + user.getToken() + "/file")
                        .post(requestBody)
                        .build();

                OkHttpClient client = new OkHttpClient();
                // OkHttp calls authenticate after a 401 challenge and repeats the request with
                // Basic credentials from HttpBasicAuthentication. Returning null from
                // authenticateProxy gives up on proxy challenges.
                client.setAuthenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Proxy proxy, Response response) {
                        String credential = Credentials.basic(HttpBasicAuthentication.username, HttpBasicAuthentication.password);
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }

                    @Override
                    public Request authenticateProxy(Proxy proxy, Response response) {
                        return null;
                    }
                });

                // Synchronous call, so the caller's thread blocks until the server answers.
                Response response = client.newCall(request).execute();
                // The body is closed at once to free the connection, since only the status code is
                // used. Any code other than 200, including other 2xx codes, falls through to
                // STATUS_UPLOAD_ERROR.
                response.body().close();
                if (response.code() == 200) {
                    return Status.STATUS_UPLOAD_SUCCESSFUL;
                }
            } catch (UnknownHostException | UnsupportedEncodingException e) {
                Log.e(TAG, "Error: " + e.getLocalizedMessage());
                Utils.INSTANCE.logException(TAG + " -> uploadDocument(): " + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e(TAG, "Other Error: " + e.getLocalizedMessage());
                Utils.INSTANCE.logException(TAG + " -> uploadDocument(): " + e.getLocalizedMessage());
            }
            return Status.STATUS_UPLOAD_ERROR;
        } else {
            return Status.STATUS_UPLOAD_ERROR_FILE_TOO_LARGE;
        }
    }

    private void writeFile(File file, InputStream input) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        // Copies in 1 MiB chunks until read returns -1 at end of stream. FileOutputStream
        // truncates any existing file first, and closing the buffered stream also closes fos.
        byte[] buf = new byte[1024 * 1024];
        int bytesRead;
        try {
            while ((bytesRead = input.read(buf)) > 0) {
                bos.write(buf, 0, bytesRead);
            }
            bos.flush();
        } finally {
            bos.close();
        }
    }

    private String getFileName(Context context, Uri fileUri) {
        // A null projection returns all columns, and only the first row's DISPLAY_NAME is read. A
        // null cursor or an empty result gives null.
        try (Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                return cursor.getString(nameIndex);
            }
        }
        return null;
    }

    /**
     * The constant names are the accepted extensions, matched case-insensitively by
     * validateFileExtension, so adding a constant makes that extension accepted.
     */
    public enum SupportedFileTypeExtensions {
        txt, rtf, doc, odt, jpg, jpeg, pdf, docx, pages, png, bmp, gif, xls, xlsx
    }

}
