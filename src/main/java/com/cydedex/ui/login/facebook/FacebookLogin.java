/*
 * Wraps the Facebook SDK LoginManager in a lazily created singleton. registerCallback creates a
 * fresh CallbackManager and ties it to the given FacebookLoginCallback; logIn starts the SDK login
 * from an Activity. The host activity must pass its onActivityResult here, so the SDK can hand the
 * outcome through that CallbackManager to the callback.
 */
package com.cydedex.ui.login.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookLogin {

	private FacebookLogin(){}

	/**
	 * Static and replaced on every registerCallback, so only the most recent callback receives
	 * results.
	 */
	private static CallbackManager callbackManager;

	public static FacebookLogin getInstance() {
		if (instance == null) {
			synchronized (FacebookLogin.class) {
				if (instance == null) {
					instance = new FacebookLogin();
				}
			}
		}
		return instance;
	}

	private static FacebookLogin instance;


	public void logIn(Context context){
		// The context is cast to Activity, so any other Context fails here; only the
		// public_profile permission is requested.
		LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile"));
	}

	/**
	 * Hands an activity result to the CallbackManager of the last registerCallback. True when it
	 * was the login's result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		return callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void registerCallback(final Context context,final FacebookLoginCallback callback){
		callbackManager = CallbackManager.Factory.create();
		if (callbackManager != null) {
			LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// A null result reaches no callback; the callback itself may be null and
						// is then skipped in every case.
						if (loginResult != null) {
							if (callback != null) {
								callback.onSuccess(loginResult);
							}
						}
					}

					@Override
					public void onCancel() {
						if (callback != null) {
							callback.onCancel();
						}

					}

					@Override
					public void onError(FacebookException exception) {
						if (callback != null) {
							callback.onError(exception);
						}
					}
				});
		}
	}
}
