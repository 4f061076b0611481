/*
 * Checks an e-mail address and password locally, then sends a login or registration request to the
 * licence server as a background task behind a progress dialog. When the task ends, the screen
 * asks LicenseHelper whether a licence is now active: if so it opens the next screen and closes,
 * otherwise it shows why the request was refused. A single message view serves both local input
 * errors and server refusals. It is hidden while a request runs.
 */
package com.dravanex.checklist.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.checklist.core.R;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.LicenseHelper;
import com.dravanex.checklist.helper.LicenseHelper.Action;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.tasks.TreeCallback;

/**
 * Login to, or registration with, the licence server. The e-mail address and password are checked
 * here first; then the request runs behind a progress dialog. A granted licence opens the screen
 * LicenseHelper.nextScreen names; a refusal shows the server's message.
 */
public class LoginRegisterActivity extends ChecklistActivity {

    private EditText emailView;
    private EditText passwordView;
    private TextView messageView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_login_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.password);
        messageView = (TextView) findViewById(R.id.message);

        // The extra holds an Action's name. It is compared from the constant's side, so a missing
        // extra (null) or an unknown name just keeps the layout's own title.
        String action = getIntent().getStringExtra(LicenseHelper.EXTRA_ACTION);
        if (Action.LICENSE_EXPIRES_SOON.name().equals(action)) {
            ((TextView) findViewById(R.id.title)).setText(StringIds.extend_license);
        } else if (Action.REGISTER.name().equals(action)) {
            ((TextView) findViewById(R.id.title)).setText(StringIds.registrieren);
        }

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(Action.LOGIN);
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(Action.REGISTER);
            }
        });
    }

    private void send(final Action action) {
        final String email = emailView.getText().toString();
        final String password = passwordView.getText().toString();
        // checkInput returns 0 when the input is acceptable, else a string resource id that is
        // shown as it is.
        int wrongInput = LicenseHelper.checkInput(email, password);
        if (wrongInput != 0) {
            showMessage(wrongInput);
            return;
        }
        // Hides the message from an earlier attempt before the new request starts.
        messageView.setVisibility(View.GONE);

        // A one-element array lets the anonymous task store the server's answer where the result
        // callback can read it, since captured locals must be final.
        final LicenseHelper.Answer[] answer = {null};
        runTask(action == Action.REGISTER ? StringIds.registrieren : StringIds.menu_anmelden, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                answer[0] = LicenseHelper.request(action, email, password);
                return answer[0].response == LicenseHelper.Response.LICENSE_VALID;
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object result) {
                // The outcome is taken from the stored licence state, not from the task's result,
                // so any licence that is active counts.
                if (LicenseHelper.isLicenseActive()) {
                    startActivity(LicenseHelper.nextScreen(LoginRegisterActivity.this));
                    // Closes this screen so Back does not return to the login form.
                    finish();
                } else {
                    // If the task never stored an answer, the refusal is reported as
                    // NO_CONNECTION.
                    LicenseHelper.Response response = answer[0] != null ? answer[0].response : LicenseHelper.Response.NO_CONNECTION;
                    getLogger().info("License request refused: " + response);
                    showMessage(response.messageRes);
                }
            }

            @Override
            public void onProgress(ProgressListener progress) {
            }
        }, false, true);
    }

    private void showMessage(int messageRes) {
        messageView.setText(messageRes);
        messageView.setVisibility(View.VISIBLE);
    }
}
