package com.taltenor.poslovi.util;

import com.taltenor.poslovi.domain.JobRecommendation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * The body of a job recommendation: who recommends which job offer to which contact, and the
     * contact's addresses and numbers the user chose.
     */
    public static JSONObject createJobRecommendationJSON(JobRecommendation jobRecommendation) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("android_id", jobRecommendation.getAndroidId());
        json.put("user_email", jobRecommendation.getUserEmail());
        json.put("job_offer_id", jobRecommendation.getJobOffer().getId());
        json.put("contact_name", jobRecommendation.getContact().getName());
        json.put("emails", new JSONArray(jobRecommendation.getContact().getSelectedEmails()));
        json.put("phones", new JSONArray(jobRecommendation.getContact().getSelectedPhones()));
        return json;
    }
}
