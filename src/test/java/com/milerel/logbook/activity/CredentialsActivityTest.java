/*
 * Checks that the sign-in form validates the password length on its own before any sign-in is
 * attempted: "short" has 5 characters, fewer than the 8 required. The user name must carry no
 * error, which shows the email passes and only the password is refused.
 */
package com.milerel.logbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.material.textfield.TextInputLayout;
import com.milerel.logbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialsActivityTest {

    @Test
    public void refusesAShortPasswordBeforeSigningIn() {
        CredentialsActivity activity = Robolectric.buildActivity(CredentialsActivity.class).setup().get();
        TextInputLayout userLayout = activity.findViewById(R.id.userNameLayout);
        TextInputLayout passwordLayout = activity.findViewById(R.id.passWordLayout);

        userLayout.getEditText().setText("driver@example.com");
        passwordLayout.getEditText().setText("short");
        activity.findViewById(R.id.signInButton).performClick();

        assertNull(userLayout.getError());
        // The error text is compared literally, so it depends on the default-locale string
        // resource.
        assertEquals("The password needs at least 8 characters", passwordLayout.getError().toString());
    }
}
