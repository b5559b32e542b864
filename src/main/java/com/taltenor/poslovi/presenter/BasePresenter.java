/*
 * Shared base for the screen presenters below: it keeps the Context it was built with and turns a
 * failed request into feedback for the user. handleError first tries to read a structured error
 * body from an HTTP failure and show it as a toast. Any other failure, or a body that cannot be
 * read, falls through to a generic toast and logging. When the device is online inside an
 * Activity, it then either closes the screen or shows an error popup.
 */
package com.taltenor.poslovi.presenter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.ParamError;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.Util;

import java.io.IOException;

import retrofit2.HttpException;

public class BasePresenter {

    protected static final String TAG = "BasePresenter";
    /**
     * Set once by the constructor and used by subclasses for toasts; handleError works on the
     * context passed to it instead.
     */
    protected Context context;

    public BasePresenter(Context context) {
        this.context = context;
    }

    /**
     * Nothing happens when context is null. endPoint is only used as a label for the error popup.
     */
    protected void handleError(Throwable error, Context context, String endPoint) {
        if(context != null){
            if (error instanceof HttpException) {
                HttpException httpException = (HttpException) error;
                try {
                    com.taltenor.poslovi.domain.Error errorObject = com.taltenor.poslovi.domain.Error.convertToError(httpException);
                    if(errorObject.getParamErrorList() != null && errorObject.getParamErrorList().size() > 0){
                        // only the first parameter error is shown
                        for(ParamError paramError: errorObject.getParamErrorList()){
                            Toast.makeText(context, paramError.getMessage(), Toast.LENGTH_SHORT).show();
                            break;
                        }

                    }else {
                        Toast.makeText(context, errorObject.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // Returning here skips the generic toast and popup, so a readable server error
                    // produces exactly one toast.
                    return;
                } catch (IOException e) {

                    // A body that cannot be read or parsed is only logged, and control falls
                    // through to the generic handling below.
                    Log.e(TAG, e.getMessage());
                    Utils.INSTANCE.logException(TAG + " -> handleError(): " + e.getMessage());
                }catch (Throwable e) {
                    Log.e(TAG, e.getMessage());
                    Utils.INSTANCE.logException(TAG + " -> handleError(): " + e.getMessage());
                }
            }

            // Connectivity picks the text: online means the server failed, offline asks the user
            // to check the connection.
            Toast.makeText(context, Util.isOnline(context) ? R.string.server_error : R.string.check_your_conectivity, Toast.LENGTH_LONG).show();
            if(error != null && error.getMessage() != null) {
                Utils.INSTANCE.logException(TAG + " -> handleError(): " + error.getMessage());
            }

            // isOnline is asked again here, so the toast above and this branch can disagree if
            // connectivity changes in between.
            if(Util.isOnline(context) && context instanceof Activity) {
                // The comparison ignores case. Only the two fixed base URLs, the same host over
                // https or http, close the Activity; any other base URL gets a popup naming the
                // endpoint.
                if(ServiceGenerator.getInstance().getBaseUrl(context).equalsIgnoreCase("https://app.example/ServiceWS/") || ServiceGenerator.getInstance().getBaseUrl(context).equalsIgnoreCase("http://app.example/ServiceWS/")) {
                    ((Activity)context).finish();
                } else {
                    Util.showErrorPopup((Activity) context, endPoint, error);
                }
            }

        }
    }
}
