/*
 * Advice screens without a banner map their category to a navigation-menu highlight, clearing it
 * for three known categories.
 */
package com.taltenor.poslovi.fragment;

import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.domain.AdviceCategory;

public class AbstractAdviceFragment extends TaltenorFragment {

	protected AdviceCategory adviceCategory;
	
	
	/**
	 * Requires adviceCategory to be set and a TaltenorMainActivity host; ids 7, 8 and 9 all pass
	 * -1, and any other id throws.
	 */
	protected void setHighlightedMenuItem() {
		switch (adviceCategory.getId()) {
		case 7:
			((TaltenorMainActivity) getActivity())
					.setHighlightedMenuItem(-1);
			break;
		case 8:
			((TaltenorMainActivity) getActivity())
					.setHighlightedMenuItem(-1);
			break;
		case 9:
			((TaltenorMainActivity) getActivity())
					.setHighlightedMenuItem(-1);
			break;
		default:
			throw new IllegalStateException(
					"Undefined advice category id:" + adviceCategory.getId());
		}
	}
	
	
	
}
