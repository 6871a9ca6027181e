package com.lorvadex.android.ssm.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvadex.android.ssm.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Host.install runs before each AlternateAuth is made. Credentials outlive a single instance, as
 * the reopened instances show.
 */
@RunWith(RobolectricTestRunner.class)
public class AlternateAuthTest {

    private static final int USER = 10;
    private static final int OTHER_USER = 11;
    private static final int TYPE = 1;
    private static final int OTHER_TYPE = 2;

    private Context context;
    private AlternateAuth alternateAuth;

    @Before
    public void setUp() {
        Host.install();
        context = RuntimeEnvironment.getApplication();
        alternateAuth = new AlternateAuth(context);
    }

    @Test
    public void verifiesOnlyThePasswordSet() {
        // With no password set for this user and type, any attempt verifies.
        assertTrue(alternateAuth.verifyPassword(USER, TYPE, "anything"));
        alternateAuth.setPassword(USER, TYPE, "secret");

        assertTrue(alternateAuth.verifyPassword(USER, TYPE, "secret"));
        // The comparison is case sensitive, and the empty string does not match.
        assertFalse(alternateAuth.verifyPassword(USER, TYPE, "Secret"));
        assertFalse(alternateAuth.verifyPassword(USER, TYPE, ""));
        // Passwords are keyed by user and type together, so every other pair is still unset and
        // accepts anything.
        assertTrue(alternateAuth.verifyPassword(USER, OTHER_TYPE, "anything"));
        assertTrue(alternateAuth.verifyPassword(OTHER_USER, TYPE, "anything"));
    }

    @Test
    public void removeCredentialRemovesOnlyThatType() {
        alternateAuth.setPassword(USER, TYPE, "secret");
        alternateAuth.setPassword(USER, OTHER_TYPE, "other");

        alternateAuth.removeCredential(USER, TYPE);

        // Removing a type brings back the accept-anything state for that type only.
        assertTrue(alternateAuth.verifyPassword(USER, TYPE, "anything"));
        assertFalse(alternateAuth.verifyPassword(USER, OTHER_TYPE, "anything"));
        assertTrue(alternateAuth.verifyPassword(USER, OTHER_TYPE, "other"));
    }

    @Test
    public void removeUserCredentialsRemovesOnlyThatUsers() {
        alternateAuth.setPassword(USER, TYPE, "secret");
        alternateAuth.setPassword(USER, OTHER_TYPE, "other");
        alternateAuth.setPassword(OTHER_USER, TYPE, "theirs");

        alternateAuth.removeUserCredentials(USER);

        // Checking on a new instance shows the removal reached storage, not just memory.
        AlternateAuth reopened = new AlternateAuth(context);
        assertTrue(reopened.verifyPassword(USER, TYPE, "anything"));
        assertTrue(reopened.verifyPassword(USER, OTHER_TYPE, "anything"));
        assertFalse(reopened.verifyPassword(OTHER_USER, TYPE, "anything"));
        assertTrue(reopened.verifyPassword(OTHER_USER, TYPE, "theirs"));
    }

    @Test
    public void storedHashSurvivesANewInstance() {
        alternateAuth.setPassword(USER, TYPE, "secret");

        AlternateAuth reopened = new AlternateAuth(context);

        // A new instance on the same context checks against the stored credential.
        assertTrue(reopened.verifyPassword(USER, TYPE, "secret"));
        assertFalse(reopened.verifyPassword(USER, TYPE, "wrong"));
    }
}
