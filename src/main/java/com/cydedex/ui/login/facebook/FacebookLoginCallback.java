package com.cydedex.ui.login.facebook;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Receives one of three outcomes of a login registered through registerCallback.
 */
public interface FacebookLoginCallback {
    public void onSuccess(LoginResult loginResult);
    public void onCancel();
    public void onError(FacebookException exception);
}
