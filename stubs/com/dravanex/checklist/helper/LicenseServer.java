package com.dravanex.checklist.helper;

import com.dravanex.checklist.helper.LicenseHelper.Answer;
import com.dravanex.checklist.helper.LicenseHelper.Response;

/**
 * STAND-IN for the maker's licence server (an outside service that this build cannot have and does
 * not rebuild). It knows no accounts and sells no licences: every login is answered with
 * INVALID_CREDENTIALS and every registration with REGISTRATION_FAILED, so no licence ever becomes
 * active. Nothing is sent anywhere.
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    public static Answer login(String email, String password) {
        return new Answer(Response.INVALID_CREDENTIALS, null);
    }

    public static Answer register(String email, String password) {
        return new Answer(Response.REGISTRATION_FAILED, null);
    }
}
