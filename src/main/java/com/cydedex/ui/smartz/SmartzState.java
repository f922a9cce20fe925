package com.cydedex.ui.smartz;

import com.cydedex.data.RegisterAccountData;

/**
 * What the sign-up screens (VerifyEmailActivity to ChooseRoleActivity) share while an account is
 * made, and the page the home asked for (999: the alarm list).
 */
public class SmartzState {

    public static int state;

    public static RegisterAccountData accountData = new RegisterAccountData();

    /**
     * Starts a new sign-up with empty data.
     */
    public static void prepareRegisterData() {
        accountData = new RegisterAccountData();
    }
}
