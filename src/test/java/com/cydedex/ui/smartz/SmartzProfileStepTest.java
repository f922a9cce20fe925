/*
 * Drives a freshly signed-up account onto the personal-details screen, checks that a first and
 * last name alone leave Next disabled, then skips to the fill-in-later screen and continues to
 * profile submission.
 */
package com.cydedex.ui.smartz;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile step's rule (own class: the sign-up needs a fresh install). */
@RunWith(RobolectricTestRunner.class)
public class SmartzProfileStepTest {

    @Test
    public void nextNeedsABirthdayAndSkippingGoesOnToTheAccountStep() {
        Activity personal = AppRunner.tap(SmartzOnboardingTest.signedUp("skip@example.com"), R.id.next);
        type(personal, R.id.register_edit_first_name, "Ada");
        type(personal, R.id.register_edit_last_name, "Byron");
        // without a birthday Next stays off
        assertFalse(personal.findViewById(R.id.register_next).isEnabled());
        // Skipping works without a birthday, so the flow leaves the personal screen even though
        // Next is still off.
        Activity later = AppRunner.tap(personal, R.id.mTv_skip);
        assertEquals(FillInLaterActivity.class, later.getClass());
        assertEquals(SubmitProfileActivity.class, AppRunner.tap(later, R.id.next).getClass());
    }
}
