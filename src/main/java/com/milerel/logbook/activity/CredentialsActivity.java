/*
 * Runs the account screen where a driver signs in or signs up with an email-style user name and a
 * password of at least eight characters. onCreate fills the fields from the bound service. Button
 * clicks go through attemptSignIn or attemptSignUp, which subscribe the activity to a
 * SignInRequest or SignUpRequest and start it. update() receives the CommandMessage results and
 * either calls a success handler or posts a SignInError or SignUpError runnable to the UI thread.
 * The pending flags set by the attempts tell leaveWithMessage whether leaving should redirect, and
 * every ServiceBinder.getService() call logs its exception and reports a lost connection.
 */
package com.milerel.logbook.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.activity.dialog.AlertOptionsDialogFragment;
import com.milerel.logbook.request.CommandMessage;
import com.milerel.logbook.request.SignInRequest;
import com.milerel.logbook.request.SignUpRequest;
import com.milerel.logbook.feed.model.TripSnapshot;
import com.milerel.logbook.service.LogbookService;
import com.milerel.logbook.service.data.DriverData;
import com.milerel.logbook.service.protocol.ResponseListener.Operation;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;

import java.util.Observable;
import java.util.Observer;

public class CredentialsActivity extends BaseActivity implements View.OnClickListener,
        AlertOptionsDialogFragment.DialogButtonListener, Observer
{
    /**
     * Observable request objects; the activity subscribes only when an attempt starts, and they
     * are nulled in onDestroy so later attempts skip them.
     */
    private SignInRequest signInManager;
    private SignUpRequest signUpManager;

    private FloatingActionsMenu actionsMenu;

    private TextInputEditText userNameField;
    private TextInputEditText passwordField;

    private TextInputLayout userNameLayout;
    private TextInputLayout passwordLayout;

    /**
     * Start as empty strings, so if the service read in onCreate throws, the prefill checks still
     * run on these values.
     */
    private String userName = "";
    /**
     * Holds the password of the current sign-in attempt; onSignInSucceeded writes it to the
     * service, so it must come from the attempt that succeeded.
     */
    private String password = "";

    /**
     * Captured in onPrepareOptionsMenu and null before that, which is why setFormEnabled checks
     * it.
     */
    private MenuItem clearMenuItem;

    /**
     * Set when an attempt starts and read by leaveWithMessage to force a redirect even when the
     * service already reports a configured account.
     */
    private boolean signInPending;
    private boolean signUpPending;

    /**
     * When true, leaving shows a snackbar here instead of starting MainPagesActivity.
     */
    private boolean returnToPrevious;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get tracker (for GA)
        ((LooperApplication) getApplication()).getTracker(LooperApplication.TrackerId.APP_TRACKER);

        Bundle newExtras = getIntent().getExtras();

        returnToPrevious = false;

        if(newExtras != null)
        {
            // getBoolean also returns false when the key is absent, matching the default set
            // above.
            returnToPrevious = newExtras.getBoolean("com.milerel.logbook.welcome.returnToPrevious", false);
        }

        setContentView(R.layout.activity_credentials);

        Toolbar toolbar = findViewById(R.id.toolbarInclude);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.actionProgress);

        // The progress bar stays hidden until setFormEnabled(false) shows it during an attempt.
        setProgressVisible(false);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.sig_user_account_settings));
        }

        TextView hintText = findViewById(R.id.hintLabel);

        if(hintText != null)
        {
            // LinkMovementMethod makes links inside the hint text clickable.
            hintText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        signInManager = new SignInRequest();
        signUpManager = new SignUpRequest();

        userNameField = findViewById(R.id.userName);
        passwordField = findViewById(R.id.passWord);

        userNameLayout = findViewById(R.id.userNameLayout);
        passwordLayout = findViewById(R.id.passWordLayout);

        actionsMenu = findViewById(R.id.multiple_actions);

        FloatingActionButton signUpButton = findViewById(R.id.signUpButton);

        if(signUpButton != null)
        {
            signUpButton.setOnClickListener(this);

            // Above API 19 the icon is set as a resource directly; older versions load it through
            // AppUtils.getCompatDrawable instead.
            if(Build.VERSION.SDK_INT > 19)
            {
                signUpButton.setImageResource(R.drawable.ic_person_add_white_24dp);
            }

            else
            {
                signUpButton.setImageDrawable(AppUtils.getCompatDrawable(CredentialsActivity.this,
                        R.drawable.ic_person_add_white_24dp));
            }
        }

        FloatingActionButton signInButton = findViewById(R.id.signInButton);

        if(signInButton != null)
        {
            signInButton.setOnClickListener(this);

            if(Build.VERSION.SDK_INT > 19)
            {
                signInButton.setImageResource(R.drawable.ic_done_white_24dp);
            }

            else
            {
                signInButton.setImageDrawable(AppUtils.getCompatDrawable(CredentialsActivity.this,
                        R.drawable.ic_done_white_24dp));
            }
        }

        try
        {
            // Reads the stored credentials; on failure the empty defaults remain and the fields
            // stay blank.
            userName = ServiceBinder.getService().getUserName();
            password = ServiceBinder.getService().getPassword();
        }

        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }

        // The prefill uses the same rules as the attempts: a name only if it passes the email
        // check, and a password only if it has at least 8 characters.
        if(AppUtils.isValidEmail(userName))
        {
            setEditText(userNameField, userName);
        }

        if(password.length() >= 8)
        {
            setEditText(passwordField, password);
        }

        // Marks the binder connected; leaveWithMessage sets this back to false.
        ServiceBinder.getInstance().setConnected(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Enable Google Analytics and reports
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stop Google Analytics reports
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onDestroy()
    {
        // Unsubscribing keeps a late request result from reaching a destroyed activity.
        if(signInManager != null)
        {
            signInManager.deleteObserver(this);
        }

        if(signUpManager != null)
        {
            signUpManager.deleteObserver(this);
        }

        signInManager = null;
        signUpManager = null;

        recycleViews(findViewById(R.id.rootView));

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // leaveWithMessage may start MainPagesActivity before the base call finishes this
        // activity.
        leaveWithMessage(null);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.common_clear_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        clearMenuItem = menu.findItem(R.id.action_clear);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unlisted item ids also return true, so every menu selection is treated as handled here.
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Navigation is decided before finish(), so the redirect intent is started from a
                // live activity.
                leaveWithMessage(null);
                finish();
                return true;

            case R.id.action_clear:
                requestClear();
                return true;
        }

        return true;
    }

    /**
     * Confirms the log-out dialog shown by attemptSignUp or requestClear. If the stored user name
     * matches the typed one, both fields and the stored session are cleared. Otherwise the stored
     * session and the password field are wiped but the typed name stays. Both paths reset
     * signInPending.
     */
    @Override
    public void onPositiveClick()
    {
        String oldUserName = "";

        try
        {
            oldUserName = ServiceBinder.getService().getUserName();
        }

        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }

        if(AppUtils.isSameNonEmpty(oldUserName, getTrimmedText(userNameField)))
        {
            clearFields();
        }

        else
        {
            this.resetFormWithErrors(true, null, null);
            signInPending = false;
        }
    }

    @Override
    public void onNegativeClick()
    {
        // Nothing to do here...
    }

    /**
     * Receives results from both request observables. Command 2 ends the screen, command 3 is
     * success and command 4 is failure with a TripSnapshot payload. Any other payload type or
     * observable is only logged.
     */
    @Override
    public void update(Observable theObservable, Object theObject)
    {
        boolean isValidObject = theObject instanceof CommandMessage;

        if(isValidObject && theObservable instanceof SignInRequest)
        {
            CommandMessage theMessage = (CommandMessage) theObject;

            switch(theMessage.getCommand())
            {
                case 2:
                    // Only the sign-in path sends text action 101 before finishing; the sign-up
                    // path just finishes.
                    LogbookService.sendTextAction(101, null);
                    finish();
                    break;

                case 3:
                    onSignInSucceeded();
                    break;

                case 4:
                    TripSnapshot newSnapshot = (TripSnapshot) theMessage.getPayload();

                    if(newSnapshot != null)
                    {
                        // The failure text is taken from the snapshot label. If the label is null
                        // or empty and getSecond() is positive, that value is used as a string
                        // resource id instead.
                        String primaryReason = newSnapshot.getLabel();

                        if(AppUtils.isNullOrEmpty(primaryReason) && newSnapshot.getSecond() > 0)
                        {
                            primaryReason = getText(newSnapshot.getSecond()).toString();
                        }

                        String secondaryReason;

                        // For example, a null label with getSecond() of 0 gives separate hints
                        // under the name and password fields. Any resolved text is shown under
                        // both fields. An empty label with getSecond() of 0 stays non-null, so
                        // both errors become empty.
                        if(primaryReason == null)
                        {
                            primaryReason = getText(R.string.sig_check_user_name).toString();
                            secondaryReason = getText(R.string.sig_check_password).toString();
                        }

                        else
                        {
                            secondaryReason = primaryReason;
                        }

                        // Posted with runOnUiThread so the view changes in SignInError run on the
                        // UI thread. The snapshot's object is passed as the Operation that
                        // SignInError filters on.
                        runOnUiThread(new SignInError(newSnapshot.getObject(), primaryReason,
                                secondaryReason));
                    }

                    break;

                default:
                    Logger.logWarning("Unknown command");
                    break;
            }
        }

        else if(isValidObject && theObservable instanceof SignUpRequest)
        {
            CommandMessage theMessage = (CommandMessage) theObject;

            switch(theMessage.getCommand())
            {
                case 2:
                    finish();
                    break;

                case 3:
                    onSignUpSucceeded();
                    break;

                case 4:
                    TripSnapshot newSnapshot = (TripSnapshot) theMessage.getPayload();

                    if(newSnapshot != null)
                    {
                        String primaryReason = newSnapshot.getLabel();

                        if(AppUtils.isNullOrEmpty(primaryReason) && newSnapshot.getSecond() > 0)
                        {
                            primaryReason = getText(newSnapshot.getSecond()).toString();
                        }

                        String secondaryReason;

                        if(primaryReason == null)
                        {
                            primaryReason = getText(R.string.sig_check_user_name).toString();
                            secondaryReason = getText(R.string.sig_check_password).toString();
                        }

                        else
                        {
                            secondaryReason = primaryReason;
                        }

                        // Unlike the sign-in path, no operation is passed, so SignUpError always
                        // applies its errors.
                        runOnUiThread(new SignUpError(primaryReason, secondaryReason));
                    }

                    break;

                default:
                    Logger.logWarning("Unknown command");
                    break;
            }
        }

        else
        {
            Logger.logWarning("Unknown object");
        }
    }

    /**
     * Applies only to SIGN_IN or DRIVER_ID operations; for any other operation the form is left as
     * it is.
     */
    private class SignInError implements Runnable
    {
        private final Operation resultType;
        private final String primaryError;
        private final String secondaryError;

        SignInError(Operation theOperation, String theError, String theSecondaryError)
        {
            resultType = theOperation;
            primaryError = theError;
            secondaryError = theSecondaryError;
        }

        @Override
        public void run()
        {
            if(resultType == Operation.SIGN_IN || resultType == Operation.DRIVER_ID)
            {
                // Passing false wipes the stored session but keeps the typed password, so the user
                // can correct only the failing field.
                resetFormWithErrors(false, primaryError, secondaryError);

                try
                {
                    // After the reset blanked the stored name, the attempted user name is written
                    // back so the service keeps it.
                    ServiceBinder.getService().setUserName(userName);
                }

                catch(Exception ex)
                {
                    Logger.logWarning("Exception: " + ex.getMessage());
                    ServiceBinder.onConnectionLost();
                }

                // stopSignIn clears the busy state but keeps the observer; Observable.addObserver
                // ignores an observer that is already registered, so the next attempt does not add
                // a duplicate.
                stopSignIn();
                setFormEnabled(true);

                Logger.logWarning("Reasons: " + primaryError + " / " + secondaryError);

                showSnackbar(findViewById(R.id.rootView), primaryError);
            }
        }
    }

    /**
     * Handles sign-up failure: it re-enables the form, clears the stored password, shows both
     * errors and drops all observers of the sign-up request.
     */
    private class SignUpError implements Runnable
    {
        private final String userNameError;
        private final String passwordError;

        SignUpError(String theError, String theSecondaryError)
        {
            userNameError = theError;
            passwordError = theSecondaryError;
        }

        @Override
        public void run()
        {
            setFormEnabled(true);

            try
            {
                // attemptSignUp stored the password before starting, so a failed sign-up has to
                // clear it here.
                ServiceBinder.getService().setPassword("");
            }

            catch(Exception ex)
            {
                Logger.logWarning("Exception: " + ex.getMessage());
                ServiceBinder.onConnectionLost();
            }

            resetFormWithErrors(false, userNameError, passwordError);

            // stopSignUp removes every observer, which is why attemptSignUp subscribes again on
            // each attempt.
            stopSignUp();

            showSnackbar(findViewById(R.id.rootView), userNameError);
        }
    }

    @Override
    public void onClick(View theView)
    {
        switch(theView.getId())
        {
            case R.id.signUpButton:
                attemptSignUp();

                Logger.logWarning("SIGN UP CLICKED");
                break;

            case R.id.signInButton:
                attemptSignIn();

                Logger.logWarning("SIGN IN CLICKED");
                break;
        }

        // Collapses the floating menu after any click, whatever action it started.
        actionsMenu.collapse();
    }

    /**
     * If the service already reports a configured account, a log-out dialog is shown instead, and
     * its confirmation is handled by onPositiveClick.
     */
    private void attemptSignUp()
    {
        boolean isLoggedIn = false;

        try
        {
            isLoggedIn = ServiceBinder.getService().isConfigured();
        }

        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }

        if(isLoggedIn)
        {
            final AlertOptionsDialogFragment theFragment =
                    AlertOptionsDialogFragment.newInstance(R.string.common_log_out,
                            R.string.common_log_out_explanation, null, R.string.common_ok,
                            R.string.common_cancel);
            theFragment.show(getSupportFragmentManager(), "logOut");
        }

        else
        {
            userName = getTrimmedText(userNameField);
            String userPassword = getTrimmedText(passwordField);

            userNameLayout.setError(null);
            passwordLayout.setError(null);

            if(!AppUtils.isValidEmail(userName))
            {
                userNameLayout.setError(getText(R.string.sig_no_user_name));
            }

            else if(userPassword.length() < 8)
            {
                passwordLayout.setError(String.format(
                        getResources().getString(R.string.sig_no_password_int),
                        8));
            }

            else
            {
                setFormEnabled(false);

                try
                {
                    // Sign-up stores the credentials in the service before the request starts,
                    // while sign-in stores them only after success.
                    ServiceBinder.getService().setUserName(userName);
                    ServiceBinder.getService().setPassword(userPassword);
                }

                catch(Exception ex)
                {
                    Logger.logWarning("Exception: " + ex.getMessage());
                    ServiceBinder.onConnectionLost();
                }

                if(signUpManager != null)
                {
                    signUpManager.addObserver(this);
                    signUpManager.startSignUp(userName, userPassword);
                    // signUpPending is set only when a request was actually started.
                    signUpPending = true;
                }
            }
        }
    }

    /**
     * Uses the same validation as attemptSignUp but does not check whether an account is already
     * configured. The values are kept in fields so onSignInSucceeded can store them.
     */
    private void attemptSignIn()
    {
        userName = getTrimmedText(userNameField);
        password = getTrimmedText(passwordField);

        userNameLayout.setError(null);
        passwordLayout.setError(null);

        if(!AppUtils.isValidEmail(userName))
        {
            userNameLayout.setError(getText(R.string.sig_no_user_name));
        }

        else if(password.length() < 8)
        {
            passwordLayout.setError(String.format(
                    getResources().getString(R.string.sig_no_password_int),
                    8));
        }

        else
        {
            // The flag is set before the request starts, so a result arriving during startSignIn
            // already sees it.
            signInPending = true;
            setFormEnabled(false);

            if(signInManager != null)
            {
                signInManager.addObserver(this);
                signInManager.startSignIn(userName, password);
            }
        }
    }

    /**
     * With a configured account the log-out dialog is used, here the overload without an
     * explanation text; otherwise the fields are cleared at once.
     */
    private void requestClear()
    {
        boolean isLoggedIn = false;

        try
        {
            isLoggedIn = ServiceBinder.getService().isConfigured();
        }

        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }

        if(isLoggedIn)
        {
            final AlertOptionsDialogFragment theFragment =
                    AlertOptionsDialogFragment.newInstance(R.string.common_log_out, null,
                            R.string.common_ok, R.string.common_cancel);
            theFragment.show(getSupportFragmentManager(), "logOut");
        }

        else
        {
            clearFields();
        }
    }

    /**
     * Empties both inputs, wipes the stored session and clears any pending sign-in.
     */
    private void clearFields()
    {
        setEditText(userNameField, "");
        setEditText(passwordField, "");

        resetFormWithErrors(true, null, null);
        signInPending = false;
    }

    private void onSignInSucceeded()
    {
        try
        {
            ServiceBinder.getService().setUserName(userName);
            ServiceBinder.getService().setPassword(password);

            // enableService is called only when toggleVerbose(false) returns true.
            if(ServiceBinder.getService().toggleVerbose(false))
            {
                ServiceBinder.getService().enableService();
            }
        }

        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }

        stopSignIn();
        // signInPending is still true at this point, so leaveWithMessage redirects even though the
        // account is now configured.
        leaveWithMessage(getText(R.string.sig_in_succeed));
    }

    private void onSignUpSucceeded()
    {
        stopSignUp();
        // signUpPending is still set here, so leaving with the success message always redirects or
        // shows it.
        leaveWithMessage(getText(R.string.sig_up_succeed));
    }

    private void stopSignIn()
    {
        if(signInManager != null)
        {
            signInManager.clearBusy();
        }
    }

    private void stopSignUp()
    {
        if(signUpManager != null)
        {
            signUpManager.clearBusy();
            signUpManager.deleteObservers();
        }
    }

    /**
     * Redirects when no account is configured or an attempt is pending. For example, with a
     * configured account and nothing pending, back only finishes this screen. Both flags are
     * cleared so a second call does not redirect again.
     */
    private void leaveWithMessage(CharSequence message)
    {
        // Marks the binder disconnected before checking state, even when no redirect follows.
        ServiceBinder.getInstance().setConnected(false);

        boolean isLoggedIn = false;

        try
        {
            isLoggedIn = ServiceBinder.getService().isConfigured();
        }

        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }

        boolean doRedirect = !isLoggedIn;
        doRedirect = doRedirect || signInPending;
        doRedirect = doRedirect || signUpPending;

        if(!doRedirect)
        {
            return;
        }

        signInPending = false;
        signUpPending = false;

        if(!returnToPrevious)
        {
            Intent theIntent = new Intent(getApplicationContext(), MainPagesActivity.class);

            // The command extras are added only for a non-empty message; back and home pass null,
            // so MainPagesActivity starts plainly.
            if(!AppUtils.isEmptySequence(message))
            {
                theIntent.setAction("com.milerel.logbook.commandId");
                theIntent.putExtra("com.milerel.logbook.commandId", 10);
                theIntent.putExtra("com.milerel.logbook.textId", message);
            }

            startActivity(theIntent);
        }

        else
        {
            // With returnToPrevious set, the message is shown here instead, including the null
            // passed on back or home.
            showSnackbar(findViewById(R.id.rootView), message);
        }
    }

    private void setFormEnabled(boolean enabled)
    {
        userNameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);

        // collapseImmediately closes the menu without animation before it is disabled.
        actionsMenu.collapseImmediately();
        actionsMenu.setEnabled(enabled);

        if(clearMenuItem != null)
        {
            clearMenuItem.setEnabled(enabled);
            // mutate() gives the item its own drawable state, so the alpha change does not affect
            // other users of the same icon.
            clearMenuItem.getIcon().mutate();

            // 255 is fully opaque and 64 dims the icon while the form is disabled.
            int newAlpha = enabled ? 255 : 64;

            clearMenuItem.getIcon().setAlpha(newAlpha);
        }

        // The progress bar is shown exactly while the form is disabled.
        setProgressVisible(!enabled);
    }

    /**
     * Wipes all stored account state in the service and shows the given errors, where null clears
     * a field's error. The password input is emptied only when resetPassword is true.
     */
    private void resetFormWithErrors(boolean resetPassword, String userError, String passwordError)
    {
        DriverData emptyData = new DriverData();

        try
        {
            // Stored driver data is replaced with the list from a new DriverData.
            ServiceBinder.getService().setDriverData(emptyData.toList());
        }

        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }

        // A separate try block, so a failed driver-data write does not skip wiping the
        // credentials, cookie and driver id.
        try
        {
            ServiceBinder.getService().setUserName("");
            ServiceBinder.getService().setPassword("");
            ServiceBinder.getService().setSessionCookie("", 0L);
            ServiceBinder.getService().clearDriverId();
        }

        catch(Exception ex)
        {
            Logger.logWarning("Exception: " + ex.getMessage());
            ServiceBinder.onConnectionLost();
        }

        if(resetPassword)
        {
            setEditText(passwordField, "");
        }

        // The layouts are null-checked because this can run from runnables posted to the UI
        // thread.
        if(userNameLayout != null)
        {
            userNameLayout.setError(userError);
        }

        if(passwordLayout != null)
        {
            passwordLayout.setError(passwordError);
        }
    }
}
