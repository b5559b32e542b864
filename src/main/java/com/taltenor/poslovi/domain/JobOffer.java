/*
 * Represents one job offer read from JSON through Gson, with annotations mapping JSON keys onto
 * fields, plus a few derived views. Several getters rewrite their own field the first time they
 * are read. Link-type strings that lack an http or https prefix are URL-decoded and given one,
 * premium is derived from the integer flag, and a missing employer is built from the company name
 * and id. Equality and hashing use the id alone. In contrast, updated compares the stored content
 * fields, so its result depends on which getters have already rewritten them.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JobOffer implements Serializable {

	/**
	 * Integer codes for the type field; isDesigned treats any code other than REGULAR as designed.
	 */
	public class JobOfferType {
		public static final int REGULAR = 1;
		public static final int PDF = 2;
		public static final int IMAGE = 3;
	}

	private static final long serialVersionUID = 1L;
	@SerializedName("job_offer_id")
	private Integer id;
	private String title;
	/**
	 * The category is mapped to the JSON key "ignore" rather than to its own name.
	 */
	@SerializedName("ignore")
	private Category category;
	@SerializedName("company_id")
	private Integer companyId;
	/**
	 * The employer arrives as a plain name string under "company" and an id under "company_id";
	 * getEmployer combines them into the employer object when none is set.
	 */
	@SerializedName("company")
	private String employerString;
	private Employer employer;
	@SerializedName("city")
	private String location;
	@SerializedName("expiry_date")
	private Long expiryDate;
	/**
	 * Premium has two sources: the JSON key "premium" fills the integer field, while this Boolean
	 * comes from "premiumBoolean" or a setter; getPremium reconciles them.
	 */
	@SerializedName("premiumBoolean")
	private Boolean premium;
	@SerializedName("premium")
	private Integer premiumInteger;
	@SerializedName("saved_job")
	private Boolean saved = false;
	private String link;
	@SerializedName("url")
	private String applyLink;
	@SerializedName("design_link")
	private String designLink;
	@SerializedName("type")
	private Integer type;
	@SerializedName("show_apply_button")
	private Integer showApplyButtonInteger;
	@SerializedName("already_applied")
	private Boolean alreadyApplied = false;
	/**
	 * Used to determine if user reached application limit
	 */
	@SerializedName("user_application_limit_exceeded")
	private Boolean userApplicationLimitExceeded = false;
	private String web;
	@SerializedName("sms_share_link")
	private String smsShareLink;
	@SerializedName("default_share_link")
	private String defaultShareLink;
	@SerializedName("is_external")
	private Boolean isExternal;
	/**
	 * syncStatus and saving carry no key annotation and are set only through the constructor or
	 * setters in the code shown.
	 */
	private Integer syncStatus;

	private Boolean saving = false;

	public JobOffer() {
	}

	/**
	 * Builds an offer from local data with the employer passed whole. premiumInteger is left null,
	 * so getPremium returns the premium argument as given. The apply-button flag starts at 0, so
	 * getShowApplyButton returns false.
	 */
	public JobOffer(Integer id, String title, Category category, Employer employer, String location, Long expiryDate,
			Boolean premium, String link, String applyLink, String designLink, int type, String web,
			String smsShareLink, String defaultShareLink, Boolean isExternal, Integer synced) {
		super();
		this.id = id;
		this.title = title;
		this.category = category;
		this.employer = employer;
		this.location = location;
		this.expiryDate = expiryDate;
		this.premium = premium;
		this.link = link;
		this.applyLink = applyLink;
		this.designLink = designLink;
		this.type = type;
		this.web = web;
		this.smsShareLink = smsShareLink;
		this.defaultShareLink = defaultShareLink;
		this.isExternal = isExternal;
		this.syncStatus = synced;
		this.showApplyButtonInteger = 0;
	}

	public boolean isDesigned() {
		// Type 2 with a design link gives true; type 1 gives false whatever the link is.
		return !type.equals(JobOfferType.REGULAR) && designLink != null;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Integer getShowApplyButtonInteger() {
		return showApplyButtonInteger;
	}

	public void setShowApplyButtonInteger(Integer showApplyButtonInteger) {
		this.showApplyButtonInteger = showApplyButtonInteger;
	}

	public String getEmployerString() {
		return employerString;
	}

	public void setEmployerString(String employer) {
		this.employerString = employer;
	}

	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}

	public Employer getEmployer() {

		// Built once from employerString and companyId, then stored, so later calls return the
		// same object; an employer set directly is returned unchanged.
		if (employer == null) {
			employer = new Employer();

			employer.setName(employerString);
			employer.setId(companyId);
		}

		return employer;
	}

	public void setEmployer(Employer employer) {
		this.employer = employer;
	}

	/**
	 * This is time in milliseconds.
	 */
	public Long getExpiryDate() {
		// The stored value is in seconds and the setter takes seconds; the long multiply turns
		// 1500 into 1500000 milliseconds.
		return expiryDate * 1000l;
	}

	public void setExpiryDate(Long expiryDate) {
		this.expiryDate = expiryDate;
	}

	public Boolean getPremium() {

		// Filled only while premium has no value: 0 gives false and any other number, such as 2,
		// gives true. The result is stored, so a later change to premiumInteger is not picked up.
		if (premium == null && premiumInteger != null) {
			premium = premiumInteger == 0 ? false : true;
		}

		return premium;
	}

	public void setPremium(Boolean premium) {
		this.premium = premium;
	}

	public String getLink() {

		if (link != null) {
			if (!(link.startsWith("http://") || link.startsWith("https://"))) {

				try {
					link = "https://" + URLDecoder.decode(link, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					link = "";
					e.printStackTrace();
				}
			}
		}

		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getApplyLink() {

		if (applyLink != null) {
			if (!(applyLink.startsWith("http://") || applyLink.startsWith("https://"))) {

				try {
					applyLink = "http://" + URLDecoder.decode(applyLink, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					applyLink = "";
					e.printStackTrace();
				}
			}
		}

		return applyLink;
	}

	public void setApplyLink(String applyLink) {
		this.applyLink = applyLink;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDesignLink() {

		if (designLink != null) {
			if (!(designLink.startsWith("http://") || designLink.startsWith("https://"))) {

				try {
					designLink = "http://" + URLDecoder.decode(designLink, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					designLink = "";
					e.printStackTrace();
				}
			}
		}
		return designLink;
	}

	public void setDesignLink(String designLink) {
		this.designLink = designLink;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Boolean getShowApplyButton() {
		// Only the stored value 1 shows the button; 0 or any other number gives false.
		return (showApplyButtonInteger == 1);
	}

	public void setShowApplyButton(Boolean showApplyButtonBoolean) {
		this.showApplyButtonInteger = (showApplyButtonBoolean ? 1 : 0);
	}

	public String getWeb() {

		if (web != null) {

			if (!(web.startsWith("http://") || web.startsWith("https://"))) {

				try {
					web = "http://" + URLDecoder.decode(web, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					web = "";
					e.printStackTrace();
				}
			}
		}
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getSmsShareLink() {

		if (smsShareLink != null) {
			if (!(smsShareLink.startsWith("http://") || smsShareLink.startsWith("https://"))) {

				try {
					smsShareLink = "http://" + URLDecoder.decode(smsShareLink, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					smsShareLink = "";
					e.printStackTrace();
				}
			}
		}

		return smsShareLink;
	}

	public void setSmsShareLink(String smsShareLink) {
		this.smsShareLink = smsShareLink;
	}

	public String getDefaultShareLink() {

		if (defaultShareLink != null) {
			if (!(defaultShareLink.startsWith("http://") || defaultShareLink.startsWith("https://"))) {

				try {
					defaultShareLink = "http://" + URLDecoder.decode(defaultShareLink, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					defaultShareLink = "";
					e.printStackTrace();
				}
			}
		}

		return defaultShareLink;
	}

	public void setDefaultShareLink(String defaultShareLink) {
		this.defaultShareLink = defaultShareLink;
	}

	public Integer getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(Integer synced) {
		this.syncStatus = synced;
	}

	public Boolean getIsExternal() {
		return isExternal;
	}

	public void setIsExternal(Boolean isExternal) {
		this.isExternal = isExternal;
	}

	public Integer getPremiumInteger() {
		return premiumInteger;
	}

	public void setPremiumInteger(Integer premiumInteger) {
		this.premiumInteger = premiumInteger;
	}

	public Boolean getUserApplicationLimitExceeded() {
		return userApplicationLimitExceeded;
	}

	public void setUserApplicationLimitExceeded(Boolean userApplicationLimitExceeded) {
		this.userApplicationLimitExceeded = userApplicationLimitExceeded;
	}

	public Boolean getAlreadyApplied() {
		return alreadyApplied;
	}

	public void setAlreadyApplied(Boolean alreadyApplied) {
		this.alreadyApplied = alreadyApplied;
	}

    public Boolean getSaved() {
        return saved;
    }

    public void setSaved(Boolean saved) {
        this.saved = saved;
    }

	public Boolean isSaving() {
		return this.saving;
	}

	public void setSaving(Boolean saving) {
		this.saving = saving;
	}

	@Override
	public int hashCode() {
		// The hash uses only id, matching equals: id 5 gives 31 + 5 = 36, and a null id gives 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + (id == null ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		JobOffer otherJobOffer = (JobOffer) obj;

		// Equal when both ids are null or both ids match; every other field is ignored.
		if (id == null) {

			if (otherJobOffer.id != null) {
				return false;
			}
		} else if (!id.equals(otherJobOffer.id)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when every compared content field matches, and returns false at the first
	 * difference. It does not compare id, companyId, employerString, premiumInteger, the
	 * apply-button flag, saved, alreadyApplied, the limit flag, syncStatus or saving.
	 */
	public boolean updated(JobOffer newJobOffer) {

		if (title != null ? !title.equals(newJobOffer.title) : newJobOffer.title != null) {
			return false;
		}

		if (category != null ? !category.equals(newJobOffer.category) : newJobOffer.category != null) {
			return false;
		}

		// Compares the stored employer field, which stays null until getEmployer or setEmployer
		// has filled it.
		if (employer != null ? !employer.equals(newJobOffer.employer) : newJobOffer.employer != null) {
			return false;
		}

		if (location != null ? !location.equals(newJobOffer.location) : newJobOffer.location != null) {
			return false;
		}

		if (expiryDate != null ? !expiryDate.equals(newJobOffer.expiryDate) : newJobOffer.expiryDate != null) {
			return false;
		}

		if (premium != null ? !premium.equals(newJobOffer.premium) : newJobOffer.premium != null) {
			return false;
		}

		if (link != null ? !link.equals(newJobOffer.link) : newJobOffer.link != null) {
			return false;
		}

		if (applyLink != null ? !applyLink.equals(newJobOffer.applyLink) : newJobOffer.applyLink != null) {
			return false;
		}

		if (web != null ? !web.equals(newJobOffer.web) : newJobOffer.web != null) {
			return false;
		}

		if (designLink != null ? !designLink.equals(newJobOffer.designLink) : newJobOffer.designLink != null) {
			return false;
		}

		if (type != newJobOffer.type) {
			return false;
		}

		if (smsShareLink != null ? !smsShareLink.equals(newJobOffer.smsShareLink)
				: newJobOffer.smsShareLink != null) {
			return false;
		}

		if (defaultShareLink != null ? !defaultShareLink.equals(newJobOffer.defaultShareLink)
				: newJobOffer.defaultShareLink != null) {
			return false;
		}

		if (isExternal != null ? !isExternal.equals(newJobOffer.isExternal) : newJobOffer.isExternal != null) {
			return false;
		}

		return true;
	}
}
