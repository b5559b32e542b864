/*
 * Base for screens that let the user pick a file and upload it as a document. A click listener
 * starts a storage-permission check, which either requests permissions or opens a system file
 * chooser. The picked file's URI, with the presenter's current document count, goes to an
 * UploadFileDialog that reports back to this fragment. documentsPresenter and
 * mUploadResultReceiver are not set here and must be assigned before the result arrives or the
 * receiver is registered.
 */
package com.taltenor.poslovi.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltenor.poslovi.dialog.UploadFileDialog;
import com.taltenor.poslovi.domain.Documents;
import com.taltenor.poslovi.presenter.DocumentsPresenter;

public abstract class UploadDocumentsBaseFragment extends TaltenorFragment
		implements UploadFileDialog.UploadFileDialogI {

	protected UploadFileDialog uploadFileDialog;
	protected DocumentsPresenter documentsPresenter;
	protected UploadResultReceiver mUploadResultReceiver;

	public abstract void showProgress(boolean show);

	public abstract void showDocuments(Documents documents);

	/**
	 * Requests both permissions only when both are denied; if either is granted, the chooser opens
	 * directly. Request code 11 links the request to onRequestPermissionsResult.
	 */
	private void permissionCheck() {
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE }, 11);
		} else {
			displayChooserDialog();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == 11) {
			// Only the first result, the write permission, is checked, and on denial nothing
			// further happens.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				displayChooserDialog();
		}
	}

	private void displayChooserDialog() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Accepts any MIME type but only openable content; the result comes back under request
		// code 10.
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, "Choose document."),
				10);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 10) {
			// A cancelled pick is ignored, since data is only read on RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {
				uploadFileDialog = new UploadFileDialog(getActivity());
				uploadFileDialog.setDocumentsCount(documentsPresenter
						.getDocumentsCount());
				uploadFileDialog.setFileUri(data.getData());
				uploadFileDialog.setListener(this);
				uploadFileDialog.show();
			}
		}
	}
	
	public class DisplayChooserDialogOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			permissionCheck();
		}
	}

	public class UploadResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity();
		}
	}


	/**
	 * mUploadResultReceiver must already be assigned; it then receives only local broadcasts
	 * carrying this action.
	 */
	protected void registerUploadResultReceiver() {
		IntentFilter statusIntentFilter = new IntentFilter(
				"com.taltenor.poslovi.services.intentservice.UploadDocumentService.RESPONSE");
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(getActivity());
		lbm.registerReceiver(mUploadResultReceiver, statusIntentFilter);
	}
}
