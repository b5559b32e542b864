/*
 * Base fragment for the app's screens hosted by TaltenorMainActivity. It dispatches toolbar menu
 * actions to overridable hooks, looks up the session, logs analytics and toggles between progress
 * or splash views and content. Loading and parsing failures are logged, reported with a toast, and
 * may close the hosting activity.
 */
package com.taltenor.poslovi.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.util.PrefsUtil;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.components.support.RxFragment;

import org.json.JSONObject;

public class TaltenorFragment extends RxFragment {

	protected boolean firstOnCreateCall = true;
	protected static final String TAG = "TaltenorFragment";
	/**
	 * Read by BannerFragment's delayed thread to decide whether to continue.
	 */
	protected boolean isActive = true;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	
	
	/**
	 * Reached from the search menu item in onOptionsItemSelected, so any fragment whose menu shows
	 * that item must override it.
	 */
	public void searchAppButtonClicked() {
		throw new UnsupportedOperationException("Subclasses must override this method");
	
	}
	
	public void hardwareSearchClicked() {
	}
	

	public void refreshItemClicked() {

	}
	
	/**
	 * Looks up the session through the host activity on every call rather than caching it.
	 */
	public User getLoggedInUser(){
		return SessionManager.Companion.getInstance(getActivity()).getUser();
	}
	
	public Boolean isLoggedIn(){
		return SessionManager.Companion.getInstance(getActivity()).isLoggedIn();
	}
	
	/**
	 * The drawer is closed before any item is handled, even for ids passed on to the superclass.
	 * The three handled ids return true to consume the event.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (getActivity() instanceof TaltenorMainActivity) {
			((TaltenorMainActivity) getActivity()).closeNavigationDrawer();
		}
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refreshItemClicked();
			return true;
		case R.id.action_search:
			searchAppButtonClicked();
			return true;
		case R.id.menu_item_share:
			shareButtonClicked();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void shareButtonClicked(){
		
	}
	
	/**
	 * Tags each event with the current login state from isLoggedIn().
	 */
	public void sendEvent(String category, String action, String label){
		Util.sendEvent(this.getContext(), category, 
		        action, label, isLoggedIn());
	}

	/**
	 * Logged as a "select_content" event carrying the name under the "screen_name" key.
	 */
	public void sendScreenView(String screen_name){
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", screen_name);
		EventHelper.Companion.log("select_content", bundle);
	}

	/**
	 * Throws rather than silently skipping when hosted by another activity.
	 */
	protected void setMainActivityTitle(String title) {
		if (getActivity() instanceof TaltenorMainActivity) {
			((TaltenorMainActivity) getActivity()).setTitle(title);
		} else {
			throw new IllegalStateException("The title can set only on TaltenorMainActivity");
		}

	}

	/**
	 * Does nothing once the fragment is detached; otherwise it casts the host to
	 * TaltenorMainActivity without checking.
	 */
	protected void removeProgressOrSplashScreenAndShowContent(View progressView, View contentView) {
		if (getActivity() != null) {
			((TaltenorMainActivity) getActivity()).splashScreenOff();
			progressView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The splash shows only while the preference flag is set, and the flag is cleared right away,
	 * so it appears once. Otherwise both the progress and content views become visible.
	 */
	protected void showProgressOrSplashScreen(View progressView, View contentView) {

		if (PrefsUtil.shouldShowSplashScreen(getActivity())) {
			((TaltenorMainActivity) getActivity()).splashScreenOn();
			PrefsUtil.setShouldShowSplashScreen(false, getActivity());
		} else {
			contentView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any of the three arguments may be null. When online, the failure is treated as a server
	 * error and the activity closes; when offline, a connectivity hint is shown. A detached or
	 * finishing activity gets no toast.
	 */
	public void exceptionWhileLoading(Exception e, JSONObject json, String status) {
		log(e, json, status);

		if (getActivity() != null && !getActivity().isFinishing()) {
			int errorMsg = Util.isOnline(getActivity()) ? R.string.server_error
					: R.string.check_your_conectivity;
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
			// the screen is closed only on a server error, not when offline
			if (Util.isOnline(getActivity())) {
				getActivity().finish();		
			}				
		}
	}
	
	/**
	 * Unlike load errors, a parsing failure closes the activity whenever it is still running,
	 * regardless of connectivity.
	 */
	protected void exceptionWhileParsingInput(Exception e) {
		Log.e(TAG, "Exception while parsing input", e);
		if (getActivity() != null && !getActivity().isFinishing()) {
			Toast.makeText(getActivity(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}
	
	/**
	 * Writes each non-null part as its own error line.
	 */
	private void log(Exception e, JSONObject json, String status) {
		if (e != null) {
			Log.e(TAG, "Exception while deserializing jobs", e);
		}
		if (json != null) {
			Log.e(TAG, "JSONObject: " + json);
		}
		if (status != null) {
			Log.e(TAG, "AjaxStatus: " + status);
		}
	}

}
