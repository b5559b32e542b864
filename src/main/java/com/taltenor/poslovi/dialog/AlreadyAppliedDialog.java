/*
 * Shows a full-screen yes/no confirmation. The yes button notifies the listener given through
 * setListener and then dismisses, while the no button only dismisses. The listener is read at
 * click time, so it may be set before or after the dialog is shown.
 */
package com.taltenor.poslovi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.taltenor.poslovi.R;

public class AlreadyAppliedDialog extends Dialog {

    private AlreadyAppliedDialogI mListener;
    private Activity mActivity;

    public interface AlreadyAppliedDialogI {
        void onYesClicked();
    }

    public AlreadyAppliedDialog(final Activity context) {
        super(context, R.style.full_screen_dialog);

        mActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_already_applied);


        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, yes behaves like no; when there is one, the callback runs
                // before the dialog closes.
                if(mListener != null) mListener.onYesClicked();
                dismiss();
            }
        });

        findViewById(R.id.btnNO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setListener(final AlreadyAppliedDialogI listener) {
        mListener = listener;
    }
}
