/*
 * Base for screens that can show a banner, where bannerType chooses the kind and only "google" is
 * acted on. A delayed background thread checks the fragment's isActive flag and a one-shot flag
 * before loading the hide animation.
 */
package com.taltenor.poslovi.fragment;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.taltenor.poslovi.R;

public abstract class BannerFragment extends TaltenorFragment {

	protected String bannerType = null; 
	protected boolean banerAnimationStarted = false;
	protected abstract String getBannerHTML();

	protected abstract void setOnScrollListener();
	

	public String getBannerType() {
		return bannerType;
	}

	public void setBannerType(String bannerType) {
		this.bannerType = bannerType;
	}

	protected void showGoogleBanner() {
	};

	/**
	 * Does nothing when detached or when bannerType is anything other than "google", including
	 * null.
	 */
	protected void showBanner() {
		if (getActivity() != null) {
			if ("google".equals(this.bannerType)) {
				showGoogleBanner();
			} 
		}
	};
	
	/**
	 * Waits visibilityPeriod milliseconds off the UI thread before acting.
	 */
	public class BannerAnimationStarter extends Thread {

		private long visibilityPeriod;

		public BannerAnimationStarter(long visibilityPeriod) {
			this.visibilityPeriod = visibilityPeriod;
		}

		@Override
		public void run() {
			// An interrupt only cuts the wait short; the checks below still run.
			try {
				sleep(visibilityPeriod);
			} catch (InterruptedException e) {

			}

			// Setting the flag stops later starters on this fragment from passing this check.
			if (isActive && !banerAnimationStarted) {
				banerAnimationStarted = true;
				Animation mHideBannerAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.banner_animation);
				mHideBannerAnimation
						.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (isActive) {
							getActivity()
									.runOnUiThread(
											() -> getActivity());
						}
					}
				});
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							"google".equals(bannerType);
						}
					}
				});

			}
		}
	}
}
