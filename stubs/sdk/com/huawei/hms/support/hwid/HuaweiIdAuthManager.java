// Stand-in for Huawei Mobile Services' HuaweiIdAuthManager (the Huawei ID sign-in service can't
// be reached here, and this Google build reports HMS absent): gives a HuaweiIdAuthService whose
// sign-out has nothing to forget.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public final class HuaweiIdAuthManager {

    private HuaweiIdAuthManager() {
    }

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService() {
            @Override
            public Intent getSignInIntent() {
                return new Intent(ACTION_SIGN_IN);
            }

            @Override
            public void signOut() {
            }
        };
    }
}
