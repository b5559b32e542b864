// Stand-in for Huawei Mobile Services' Scope (the Huawei ID sign-in service can't be reached
// here): one permission a Huawei ID sign-in asks for.
package com.huawei.hms.support.api.entity.auth;

public class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
