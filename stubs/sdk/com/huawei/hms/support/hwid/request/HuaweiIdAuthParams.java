// Stand-in for Huawei Mobile Services' HuaweiIdAuthParams (the Huawei ID sign-in service can't be
// reached here): what a Huawei ID sign-in asks for.
package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public final class HuaweiIdAuthParams {

    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM =
            new HuaweiIdAuthParams(Collections.emptyList(), false, false, false);

    final List<Scope> scopes;
    final boolean profile;
    final boolean authorizationCode;
    final boolean email;

    HuaweiIdAuthParams(List<Scope> scopes, boolean profile, boolean authorizationCode, boolean email) {
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.profile = profile;
        this.authorizationCode = authorizationCode;
        this.email = email;
    }
}
