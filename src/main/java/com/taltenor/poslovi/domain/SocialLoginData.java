/*
 * Carries a social sign-in credential (a token, a secret and the issuing provider) for Gson to map
 * to JSON, where two of the fields use snake_case keys.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SocialLoginData {
    private String token;
    @SerializedName("token_secret")
    private String tokenSecret;
    @SerializedName("provider_name")
    private ProviderName providerName;

    /**
     * The no-argument form leaves all three fields null for later setters.
     */
    public SocialLoginData(){}

    public SocialLoginData(String token, String tokenSecret, ProviderName providerName){
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.providerName = providerName;
    }

    public enum ProviderName{
        Facebook, Google, LinkedIn
    }
}
