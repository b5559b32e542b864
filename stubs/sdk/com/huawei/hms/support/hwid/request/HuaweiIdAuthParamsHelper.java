// Stand-in for Huawei Mobile Services' HuaweiIdAuthParamsHelper (the Huawei ID sign-in service
// can't be reached here): builds HuaweiIdAuthParams from a starting set.
package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

public class HuaweiIdAuthParamsHelper {

    private final List<Scope> scopes;
    private boolean profile;
    private boolean authorizationCode;
    private boolean email;

    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams params) {
        scopes = new ArrayList<>(params.scopes);
        profile = params.profile;
        authorizationCode = params.authorizationCode;
        email = params.email;
    }

    public HuaweiIdAuthParamsHelper setScopeList(List<Scope> scopeList) {
        scopes.addAll(scopeList);
        return this;
    }

    public HuaweiIdAuthParamsHelper setProfile() {
        profile = true;
        return this;
    }

    public HuaweiIdAuthParamsHelper setAuthorizationCode() {
        authorizationCode = true;
        return this;
    }

    public HuaweiIdAuthParamsHelper setEmail() {
        email = true;
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams(scopes, profile, authorizationCode, email);
    }
}
