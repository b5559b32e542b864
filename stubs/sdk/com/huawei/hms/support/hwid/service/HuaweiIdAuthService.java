// Stand-in for Huawei Mobile Services' HuaweiIdAuthService (the Huawei ID sign-in service can't
// be reached here, and this Google build reports HMS absent): the sign-in intent it gives has
// action ACTION_SIGN_IN, which nothing on a device without HMS answers.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

public interface HuaweiIdAuthService {

    String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";

    Intent getSignInIntent();

    void signOut();
}
