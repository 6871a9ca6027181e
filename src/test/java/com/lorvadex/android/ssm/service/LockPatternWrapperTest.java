package com.lorvadex.android.ssm.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockscreenCredential;
import com.lorvadex.android.ssm.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockPatternWrapperTest {

    private static final int SPACE = 10;
    private static final int OTHER_SPACE = 11;

    private LockPatternWrapper lockPatternWrapper;

    @Before
    public void setUp() {
        Host.install();
        lockPatternWrapper = new LockPatternWrapper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void spaceWithNoLockVerifiesAnyAttempt() {
        // A space with no lock accepts any attempt, the empty one included.
        assertTrue(lockPatternWrapper.verifyCredential(SPACE, 0, "anything"));
        assertTrue(lockPatternWrapper.verifyCredential(SPACE, 0, ""));
    }

    @Test
    public void withAPasswordSetOnlyThatPasswordVerifies() {
        lockPatternWrapper.savePassword(SPACE, "s3cret-pass", null, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);

        assertTrue(lockPatternWrapper.verifyCredential(SPACE, 0, "s3cret-pass"));
        assertFalse(lockPatternWrapper.verifyCredential(SPACE, 0, "wrong-pass"));
        assertFalse(lockPatternWrapper.verifyCredential(SPACE, 0, ""));
        // A password on one space does not lock another.
        assertTrue(lockPatternWrapper.verifyCredential(OTHER_SPACE, 0, "anything"));
    }

    @Test
    public void withAPatternSetOnlyThatPatternVerifies() {
        // The pattern is set directly through LockPatternUtils, so verifyCredential is checked
        // against a credential it did not save itself.
        new LockPatternUtils(RuntimeEnvironment.getApplication()).setLockCredential(
                LockscreenCredential.createPattern(LockPatternUtils.byteArrayToPattern("1235".getBytes())),
                LockscreenCredential.createNone(), SPACE);

        assertTrue(lockPatternWrapper.verifyCredential(SPACE, 0, "1235"));
        // The same digits in reverse do not verify, so order matters.
        assertFalse(lockPatternWrapper.verifyCredential(SPACE, 0, "5321"));
    }
}
