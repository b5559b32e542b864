/*
 * A plain dialog with no title bar that shows the information layout and closes on its close
 * button.
 */
package com.taltenor.poslovi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.taltenor.poslovi.R;

/**
 * Information about the app and its terms of use.
 */
public class InformationDialog extends Dialog {

    public InformationDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is set, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_information);

        findViewById(R.id.information_close_button).setOnClickListener(v -> dismiss());
    }
}
