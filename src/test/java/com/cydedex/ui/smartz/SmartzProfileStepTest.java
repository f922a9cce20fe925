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
        Activity c = AppRunner.tap(SmartzOnboardingTest.signedUp("skip@example.com"), R.id.next);
        type(c, R.id.register_edit_first_name, "Ada");
        type(c, R.id.register_edit_last_name, "Byron");
        // without a birthday Next stays off
        assertFalse(c.findViewById(R.id.register_next).isEnabled());
        Activity d = AppRunner.tap(c, R.id.mTv_skip);
        assertEquals(FillInLaterActivity.class, d.getClass());
        assertEquals(SubmitProfileActivity.class, AppRunner.tap(d, R.id.next).getClass());
    }
}
