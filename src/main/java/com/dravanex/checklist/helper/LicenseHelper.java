package com.dravanex.checklist.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Patterns;

import app.resources.StringIds;

import com.dravanex.checklist.activities.LoginRegisterActivity;

import java.util.Date;

/**
 * The licence of this device: the login and registration requests to the licence server (through
 * {@link LicenseServer}), the checks of their input, and the licence the server granted. The
 * licence is held only for the running app, as the server answered it: nothing stored on the
 * device makes it active, so every start goes through the server again.
 */
public class LicenseHelper {

    /** Extra of LoginRegisterActivity: the Action name it was opened for. */
    public static final String EXTRA_ACTION = "license_action";

    /** Extra of the inspections list: show the "licence expires soon" dialog. */
    public static final String EXTRA_LICENSE_EXPIRES_SOON = "license_expires_soon";

    public static final int MIN_PASSWORD_LENGTH = 6;

    /** A licence that ends within this many days counts as expiring soon. */
    public static final int EXPIRES_SOON_DAYS = 14;

    private static final String MAIN_SCREEN = "com.dravanex.checklist.activities.Inspections_ListActivity";

    /** What the login/register screen is opened for. */
    public enum Action {
        LOGIN, REGISTER, LICENSE_EXPIRES_SOON
    }

    /** The licence server's answers, each with the message the user sees. */
    public enum Response {
        LICENSE_VALID(0),
        INVALID_CREDENTIALS(StringIds.license_invalid_credentials),
        LICENSE_EXPIRED(StringIds.license_expired),
        REGISTRATION_FAILED(StringIds.registration_fehler),
        NO_CONNECTION(StringIds.no_network_connection);

        public final int messageRes;

        Response(int messageRes) {
            this.messageRes = messageRes;
        }
    }

    /** One answer of the licence server: the response and, for LICENSE_VALID, the end of the licence. */
    public static class Answer {
        public final Response response;
        public final Date validUntil;

        public Answer(Response response, Date validUntil) {
            this.response = response;
            this.validUntil = validUntil;
        }
    }

    /** The end of the licence the server granted in this run of the app; null while there is none. */
    private static Date licenseValidUntil;

    /** Opens the login/register screen for the action. */
    public static void show(Context context, Action action) {
        Intent intent = new Intent(context, LoginRegisterActivity.class);
        intent.putExtra(EXTRA_ACTION, action.name());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The message for a wrong e-mail address or password, or 0 when both may be sent. */
    public static int checkInput(String email, String password) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return StringIds.wrong_email_format;
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return StringIds.wrong_password_length;
        }
        return 0;
    }

    /**
     * Sends the login (or, for REGISTER, the registration) to the licence server and keeps the
     * licence it grants. Runs on the calling thread: call it from a background task.
     */
    public static Answer request(Action action, String email, String password) {
        Answer answer;
        try {
            answer = action == Action.REGISTER
                    ? LicenseServer.register(email.trim(), password)
                    : LicenseServer.login(email.trim(), password);
        } catch (Exception e) {
            answer = new Answer(Response.NO_CONNECTION, null);
        }
        if (answer.response == Response.LICENSE_VALID && answer.validUntil != null && answer.validUntil.after(new Date())) {
            licenseValidUntil = answer.validUntil;
        } else if (answer.response == Response.LICENSE_VALID) {
            answer = new Answer(Response.LICENSE_EXPIRED, answer.validUntil);
        }
        return answer;
    }

    public static boolean isLicenseActive() {
        return licenseValidUntil != null && licenseValidUntil.after(new Date());
    }

    public static boolean licenseExpiresSoon() {
        return isLicenseActive()
                && licenseValidUntil.getTime() - System.currentTimeMillis() < EXPIRES_SOON_DAYS * 24L * 60 * 60 * 1000;
    }

    /**
     * The screen that follows the start and the login: LoginRegisterActivity while no licence is
     * active, else the inspections list (told when the licence expires soon).
     */
    public static Intent nextScreen(Context context) {
        if (!isLicenseActive()) {
            return new Intent(context, LoginRegisterActivity.class);
        }
        // Named, not referenced: the start and login screens do not depend on the list screen's classes.
        Intent intent = new Intent().setClassName(context, MAIN_SCREEN);
        if (licenseExpiresSoon()) {
            intent.putExtra(EXTRA_LICENSE_EXPIRES_SOON, true);
        }
        return intent;
    }
}
