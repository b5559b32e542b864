/*
 * Lets the user choose which of one contact's numbers and other data to use when recommending a
 * job offer, then records and submits the recommendation. onCreateView shows a progress bar and
 * checks SEND_SMS and READ_CONTACTS. Once both are granted, ContactsLoader builds a
 * ContactDataAdapter in the background, and onPostExecute binds it, sets the send button and wires
 * its click listener. A click saves the recommendation locally, posts it as JSON through Retrofit
 * and RxJava, and trims the local table. A response status of 1 texts each selected phone and
 * returns to the contacts list, flagging it to reload.
 */
package com.taltenor.poslovi.fragment.jobrecommendation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solvidor.module.util.EventHelper;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.contactsprovider.ContactsProviderHelper;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.db.TJobsRecommendation;
import com.taltenor.poslovi.domain.Contact;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobRecommendation;
import com.taltenor.poslovi.domain.RecommendationResponse;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.services.retrofit.JobRecommendationService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.ImageUtil;
import com.taltenor.poslovi.util.JSONUtils;
import com.taltenor.poslovi.util.PhoneStateUtil;
import com.taltenor.poslovi.util.UserEmailFetcher;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactFragment extends TaltenorFragment {
	protected static final String TAG = "ContactFragment";
	
	/**
	 * The caller sets this before the fragment is shown; with null, the loader returns false and
	 * the progress bar stays up.
	 */
	Contact contact;
	ContactsFragment contactsFragment;
	
	private LinearLayout progress;
	private LinearLayout content;
	private TextView txtContactName;
	private ListView listContactData;
	private ContactDataAdapter contactDataAdapter;
	private Button btnSendRecommendation;
	private ImageView imgContact;
	private JobOffer jobOffer;
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private AsyncTask contactsLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EventHelper.Companion.getInstance().logCustomLog("f8","contact_fragment","Job Recommendation Contact Fragment");
		View view = inflater.inflate(R.layout.fragment_contact, null);
		
		progress = view.findViewById(R.id.progress);
				
		content = view.findViewById(R.id.fragment_content);
		
		btnSendRecommendation = view.findViewById(R.id.send_recommendation_button);
		txtContactName = view.findViewById(R.id.contact_name);
		
		listContactData = view.findViewById(R.id.contact_data);
		
		imgContact = view.findViewById(R.id.contact_image);
		
		progress.setVisibility(View.VISIBLE);
		
		// Loading starts only once both permissions are confirmed, either here or in
		// onRequestPermissionsResult.
		checkSMSPermission();
		setMainActivityTitle(getResources().getString(R.string.recommend_job));
				
		return view;
	}
	
	private void checkSMSPermission() {
		if (
			ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
		) {
			presentContact();
		} else { //Permission not granted
			// Request code 12 is matched in onRequestPermissionsResult, and the grant results
			// follow this array's order, READ_CONTACTS first, then SEND_SMS.
			requestPermissions(
				new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS}, 
				12
			);
		}		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		//Checking if requestCode is the SMS permission request code, in case multiple permission for different things needs to be requested.
		if (requestCode == 12) {
		   	// Both grants are required; on denial only the progress bar is hidden, the content
		   	// stays hidden, and nothing can be sent.
		   	if (grantResults.length > 0
		        && grantResults[0] == PackageManager.PERMISSION_GRANTED
		        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
		   		presentContact();
		   	} else {
		    	progress.setVisibility(View.GONE);
		        //Permission denied, ban sending recommendation.
		   	}
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		String fragmentMode = getResources().getString(R.string.contact_fragment_mode);
		sendScreenView(fragmentMode);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// ContactsLoader.onPostExecute checks this flag, so a load that finishes after destruction
		// leaves the views alone.
		isActive = false;
		
		// cancel(true) may interrupt doInBackground while it is still reading the contact.
		if(contactsLoader != null && !contactsLoader.isCancelled()) {
			contactsLoader.cancel(true);
		}
	}
	
	public void removeProgressAndShowContent() {
		progress.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
	}
	
	public void setEnabledSendButton(boolean isEnabled) {
		btnSendRecommendation.setEnabled(isEnabled);
	}
	
	/**
	 * Called from onPostExecute on the main thread, once the adapter has been built in the
	 * background.
	 */
	private void setContactData() {
		txtContactName.setText(contact.getName());
		listContactData.setAdapter(contactDataAdapter);
		listContactData.setOnItemClickListener(contactDataAdapter);
		// The photo lookup needs a Context, so it is skipped when the fragment is detached.
		if(getActivity() != null) {
			imgContact.setImageBitmap(ImageUtil.getContactBitmapFromURI(getActivity(), contact.getPhotoURI()));
		}
	}
	
	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	public JobOffer getJobOffer() {
		return jobOffer;
	}

	public void setJobOffer(JobOffer jobOffer) {
		this.jobOffer = jobOffer;
	}
	
	public JobRecommendation createJobRecommendation() {
		JobRecommendation jobRecommendation = new JobRecommendation();
		// The sender is identified by the device's ANDROID_ID and an email from UserEmailFetcher;
		// the contact and offer are the ones set on this fragment.
		jobRecommendation.setAndroidId(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
		jobRecommendation.setUserEmail(UserEmailFetcher.getEmail(getActivity()));
		jobRecommendation.setContact(contact);
		jobRecommendation.setJobOffer(jobOffer);
		
		return jobRecommendation;
	}
	
	private void hideContentAndShowProgressBar() {
		content.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}

	private void presentContact() {
		contactsLoader = new ContactsLoader().execute();
	}
	
	private void setupListeners() {
		btnSendRecommendation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Content stays hidden for the whole request. It returns through
				// removeProgressAndShowContent on a non-1 status or an error, while status 1
				// leaves the screen.
				hideContentAndShowProgressBar();
				
				DatabaseOpenHelper databaseOpenHelper = null;
				try {
					databaseOpenHelper = new DatabaseOpenHelper(getActivity());
                    final JobRecommendation jobRecommendation = createJobRecommendation();
                    // The local record is saved before the request goes out, so it is kept even if
                    // the server call fails.
                    databaseOpenHelper.saveJobRecommendation(jobRecommendation);

					JSONObject jsonObject = JSONUtils.createJobRecommendationJSON(jobRecommendation);
					RequestBody body = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            jsonObject.toString()
                    );
					
					// The request runs on the io scheduler and reports on the main thread; binding
					// to DETACH drops the callbacks once the fragment detaches.
					ServiceGenerator.getInstance().createService(JobRecommendationService.class, getActivity())
					.recommendJob(body)
					.compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<RecommendationResponse>() {
						
						@Override
						public void onNext(RecommendationResponse recommendationResponse) {
						  	// Returns early when the screen is gone or finishing, because
						  	// everything below touches views and the activity.
						  	if (getActivity() == null || getActivity().isFinishing() || recommendationResponse == null) {
								return;
							}
							if (getActivity() != null) {
								try {
									int status = recommendationResponse.getStatus();
									int phoneCount = jobRecommendation.getContact().getSelectedPhones().size();
									// Only status 1 sends SMS and leaves the screen. Any other
									// status shows the contact again, so the user can retry.
									if (status == 1) {

										if (phoneCount > 0) {
											// Each selected number gets its own SMS, all with the
											// same text built by sendSMSMessage.
											for(String number: contact.getSelectedPhones()) {
												sendSMSMessage(number);
											}
										}
										
										setEnabledSendButton(false);

										sendEvent("custom_share_contact", "button_click", "preporuci");

										Toast.makeText(getActivity(), R.string.job_recommendation_successful, Toast.LENGTH_LONG).show();
										// Tells the contacts list to reload its contacts before
										// the back press returns to it.
										contactsFragment.setLoadContacts(true);
										getActivity().onBackPressed();
									} else {
										removeProgressAndShowContent();
										Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									// Any failure in this block, including one from SmsManager, is
									// logged and reported to the user as an SMS failure.
									Log.e(TAG, "Exception while sending SMS", e);
									Utils.INSTANCE.logException(TAG + " -> setupListeners(): Exception while sending SMS");
									Toast.makeText(getActivity(), R.string.sending_sms_failed, Toast.LENGTH_LONG).show();
								}
							} 	
						}
						
						@Override
						public void onError(Throwable e) {
							removeProgressAndShowContent();
							// The message depends on connectivity: server_error when online,
							// otherwise a hint to check the connection.
							Toast.makeText(getActivity(), Util.isOnline(getActivity()) ? R.string.server_error : R.string.check_your_conectivity, Toast.LENGTH_LONG).show();
						}
						
						@Override
						public void onCompleted() {}
					});


					// This runs right after subscribing, not after the response. Whenever the
					// count exceeds ten, the single oldest row by timestamp is deleted, so 11 rows
					// become 10.
					int recommendationRowsCount = databaseOpenHelper.getTableRowsCount("contact_jobs_recommendation", TJobsRecommendation.Column.id.name());
					if (recommendationRowsCount > 10) {

						databaseOpenHelper.deleteOldestTableRow("contact_jobs_recommendation", TJobsRecommendation.Column.timestamp.name());
					}

					// The helper is closed while the request may still be in flight; the callbacks
					// above don't use it.
					databaseOpenHelper.close();
					sendEvent("custom_share_contact_detaljno", "button_press", "preporucite_dugme");
				} catch (Exception e) {                    
					Log.e(TAG, "Exception while saving a contact job recommendation!", e);
					Utils.INSTANCE.logException(TAG + " -> setupListeners(): Exception while saving a contact job recommendation!");
					// The helper is null if its constructor threw, so it is closed only when it
					// exists.
					if (databaseOpenHelper != null) {
						databaseOpenHelper.close();
					}
                }
			}
		});
	}

	final void sendSMSMessage(final String number) {
	    // The text is the check_out_job_offer string, a space, then the offer's SMS share link, or
	    // its web link when the share link is null.
	    String text = getActivity().getString(R.string.check_out_job_offer)
	            + " " + (jobOffer.getSmsShareLink() != null? jobOffer.getSmsShareLink() : jobOffer.getWeb());
	
	    SmsManager smsManager = SmsManager.getDefault();
	    // No sent or delivery intents are passed, so the outcome of each message is not reported
	    // back.
	    smsManager.sendTextMessage(number, null, text, null, null);
	}
	
	/**
	 * Loads the contact off the main thread and then binds it on the main thread; presentContact
	 * starts it only after permissions are granted.
	 */
	protected class ContactsLoader extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(final Void... arg0) {
			// Returns false when the fragment has no activity or no contact, so onPostExecute does
			// nothing.
			if(getActivity() != null && contact != null) {
				// A contact without a recommendation is replaced by a fresh lookup in the contacts
				// provider.
				if(!contact.getHasJobRecommendation()) {
					ContactsProviderHelper contactsProviderHelper = new ContactsProviderHelper();
					contact = contactsProviderHelper.getContactById(getActivity().getContentResolver(), contact);
				}
				
				// The adapter is only built here; it is attached to the list in onPostExecute, on
				// the main thread.
				contactDataAdapter = new ContactDataAdapter(contact.getContactData().getAllContactDataItems(), 
						(TaltenorMainActivity) getActivity(), 
						PhoneStateUtil.deviceHasSMSAbility(getActivity()));
				
				return true;
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Skipped when the fragment was destroyed or nothing loaded, and the progress bar then
			// stays visible.
			if(isActive && result) {
				setContactData();
				// Send starts enabled only if some data item already comes preselected.
				setEnabledSendButton(contact.getContactData().getAllContactSelectedDataItems().size() > 0);
				// Listeners are wired only after the data is bound, so the button can't fire
				// before the contact is loaded.
				setupListeners();
				removeProgressAndShowContent();
			}
		}
	}
	
	@Override
	public void searchAppButtonClicked() {}

	public ContactsFragment getContactsFragment() {
		return contactsFragment;
	}

	public void setContactsFragment(ContactsFragment contactsFragment) {
		this.contactsFragment = contactsFragment;
	}
}
