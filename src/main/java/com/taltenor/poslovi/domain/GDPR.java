/*
 * Holds consent information and a list of consents as a plain mutable bean with no conversion or
 * checks.
 */
package com.taltenor.poslovi.domain;

import java.util.ArrayList;

public class GDPR {

	private ConsentInfo info;
	private ArrayList<Consent> consents;

    public ConsentInfo getInfo() {
        return info;
    }

    public void setInfo(ConsentInfo info) {
        this.info = info;
    }

	public ArrayList<Consent> getConsents() {
		return consents;
	}

	public void setConsents(ArrayList<Consent> consents) {
		this.consents = consents;
	}
}
