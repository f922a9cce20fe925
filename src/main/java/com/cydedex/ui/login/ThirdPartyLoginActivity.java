/*
 * Runs a Facebook or Google sign-in, turns the returned account into a SocialUser and logs it in
 * through LoginManager2. initViewsAndEvents reads the provider from the intent, builds the Google
 * client and registers the Facebook callback before the user can press submit. Facebook results
 * pass through a profile Graph request to handleFacebookProfile. Google results arrive in
 * onActivityResult and go to handleGoogleAccount. Both paths show a loading dialog and call
 * loginWithSocialUser, whose callback closes the dialog and opens the main screen or the
 * account-creation screen, depending on whether the server returned an email.
 */
package com.cydedex.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.AppLifecycleHelper;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.social.SocialPlatform;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.facebook.FacebookLogin;
import com.cydedex.ui.login.facebook.FacebookLoginCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social sign-in screen. The login type passed in the extras chooses Facebook or Google; the
 * sign-in's result logs in, and any other activity result closes the screen.
 */
public class ThirdPartyLoginActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backgroundImage;
    private LoadingBtn submitButton;
    private View signUpView;
    private TextView newLabel;

    /**
     * Type value for Facebook. onClick compares Google as the literal 2.
     */
    private final int facebookLoginType = 1;  // 切换类型（FACEBOOK ,GOOGLE）
    private final int requestCodeFacebook = 1000, requestCodeSignUp = 1001, requestCodeGoogle = 1002;

    GoogleApiClient googleApiClient;

    private Dialog progressDialog = null;
    private SocialUser pendingSocialUser = null;

    /**
     * Stays 0 when the extra is missing, and in that case the submit button does nothing.
     */
    private int loginType = 0;

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        loginType = getIntFromExtra("extra_login_type", loginType);
        // Old session callbacks are cleared before this screen starts a new login.
        LoginManager2.clearSessionCallbacks();
        setContentView(R.layout.login_activity_third_party);
        setTitle(R.string.user_authorization);
        backgroundImage = findViewById(R.id.iv_bg_create_account_third_party);

        submitButton = findViewById(R.id.login_btn_submit);
        signUpView = findViewById(R.id.tv_sign_up_for_cydedex);
        newLabel = findViewById(R.id.tv_new);

        submitButton.setOnClickListener(this);
        signUpView.setOnClickListener(this);

        setupGoogleClient();
        registerFacebookCallback();
    }

    /**
     * Requests the default sign-in profile plus the email address.
     */
    private void setupGoogleClient() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
    }

    /**
     * A successful Google sign-in logs in with its account, and a Facebook login result goes to
     * the registered callback. Anything else closes the screen, including a cancelled sign-up or
     * a failed Google sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == requestCodeGoogle) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                handleGoogleAccount(result.getSignInAccount());
                return;
            }
        } else if (FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login_btn_submit) {
            // Type 1 starts Facebook login and type 2 the Google sign-in screen.
            if (loginType == facebookLoginType) {
                FacebookLogin.getInstance().logIn(this);
            } else if (loginType == 2) {
                startGoogleSignIn();
            }
        } else if (view.getId() == R.id.tv_sign_up_for_cydedex) {
            // Registration uses request code 1, so its result reaches the Facebook check in
            // onActivityResult and closes this screen unless handled there.
            readyGoForResult(EmailRegisterActivity.class, 1);
        }
    }

    private void registerFacebookCallback() {
        // Only success moves on. Cancel and error leave the screen open with nothing shown.
        FacebookLogin.getInstance().registerCallback(this, new FacebookLoginCallback() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("aaaaaaassssszzzzzzzzz0>");
                requestFacebookProfile(loginResult);
            }

            @Override
            public void onCancel() {
                // 取消login
            }

            @Override
            public void onError(FacebookException error) {
                // Login失败
            }
        });
    }

    public void requestFacebookProfile(LoginResult loginResult) {
        // Asks the Graph API for the user's own profile with the fields set below. The call runs
        // asynchronously. A response error drops the result before any loading dialog appears.
        GraphRequest graphRequest = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() == null) {
                            handleFacebookProfile(loginResult.getAccessToken(), object);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    private void handleFacebookProfile(AccessToken accessToken, JSONObject object) {
        // A null profile stops here with no dialog and no login.
        if (null == object) {
            return;
        }
        // optString yields an empty string for a missing field, so these values are never null.
        String email = object.optString("email");
        String firstName = object.optString("first_name");
        String lastName = object.optString("last_name");
        String photoUrl = null;
        // The picture URL comes from the SDK's current profile at 100×100 and stays null when
        // there is none.
        if (Profile.getCurrentProfile() != null) {
            photoUrl = Profile.getCurrentProfile()
                    .getProfilePictureUri(100, 100).toString();
        }

        // Id and token come from the access token, not the Graph object. Only the first name
        // becomes the user name.
        SocialUser socialUser = new SocialUser(SocialPlatform.FACEBOOK);
        socialUser.setUserId(accessToken.getUserId());
        socialUser.setAccessToken(accessToken.getToken());
        socialUser.setUserName(firstName);
        socialUser.setUserIcon(photoUrl);
        Log.e("aaa", "Step01  --  ID  是   " + accessToken.getUserId());
        Log.e("aaa", "Step01  --  名字是   " + firstName);
        Log.e("aaa", "Step01  --  姓氏是   " + lastName);
        Log.e("aaa", "Step01  --  头像是   " + photoUrl);
        // Kept in progressDialog so loginCallback can close it.
        progressDialog = DialogUtils.showLoadingDialogRes(ThirdPartyLoginActivity.this, R.string.dlg_start_wait_login);
        loginWithSocialUser(socialUser);

    }

    /**
     * On success the email inside the response's data object picks the next screen. A non-empty
     * email goes to MainActivity. A missing data object, a missing or empty email, or a JSON error
     * goes to CreateAccountForThirdLoginActivity. Code 1003 offers a forced login, 1004 shows an
     * unsupported-feature toast, and other codes show their error text.
     */
    final LoginManager2.ResponseListener loginCallback = new LoginManager2.ResponseListener() {

        @Override
        public void onResponse(int result, JSONObject data) {
            dismissProgressDialog();
            System.out.println("11111111111111111sdsasd>result=" + result + "  " + data.toString());
            Log.e("aaa", "result=" + result + "  " + data.toString());
            if (ResultUtils.isSuccess(result)) { // 成功！
                Log.e("aaa", "登录=========================000");
                String email = null;
                try {
                    if (data.has("data")) {
                        JSONObject dataJson = data.getJSONObject("data");
                        if (dataJson != null && dataJson.has("email")) {
                            email = dataJson.getString("email");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Sits in finally so navigation happens even when parsing throws.
                    if (!TextUtils.isEmpty(email)) {
                        readyGoThenKill(MainActivity.class);
                    } else {
                        readyGoThenKill(CreateAccountForThirdLoginActivity.class);
                    }
                }
            } else if (ResultUtils.isCode1003(result)) {
                // 强制下线，登录之前其他地方主动登录了。
                showForceOfflineDialog();
            } else if (ResultUtils.isCode1004(result)) {
                AppUtil.showShortToastRes(R.string.txt_this_feature_no_supported);
            } else {
                AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
            }
        }

    };

    /**
     * Login info is cleared before the dialog shows. OK resends pendingSocialUser, and any other
     * choice exits the app.
     */
    private void showForceOfflineDialog() {
        LoginManager2.clearLoginInfo(this);
        DialogUtils.showResDialogNoTitle(this, R.string.title_dlg_force_offline, R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //确定要继续登录，
                if (which == DialogInterface.BUTTON_POSITIVE) {// 强制登录，
                    loginWithSocialUser(pendingSocialUser);
                } else { // 退出app。
                    AppLifecycleHelper.exitApp(getApplicationContext());
                }
            }
        });
    }

    private void loginWithSocialUser(SocialUser socialUser) {
        // Kept so a forced-login retry resends the same user.
        pendingSocialUser = socialUser;
        LoginManager2.loginWithSocialUser(socialUser, loginCallback);
    }

    ////////////////////////////////////////~~~谷歌登录~~~/////////////////////////////////////////////////////////////////////

    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The result comes back to onActivityResult under requestCodeGoogle.
        startActivityForResult(signInIntent, requestCodeGoogle);
    }

    private void handleGoogleAccount(GoogleSignInAccount account) {
        SocialUser socialUser = new SocialUser(SocialPlatform.GOOGLE);
        socialUser.setUserId(account.getId());
        socialUser.setAccessToken(account.getIdToken());
        socialUser.setUserName(account.getGivenName());
        // The photo URL stays null when the account has none. Id, ID token and given name are
        // copied as the account returns them.
        socialUser.setUserIcon(account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
        progressDialog = DialogUtils.showLoadingDialogRes(ThirdPartyLoginActivity.this, R.string.dlg_start_wait_login);
        loginWithSocialUser(socialUser);
    }

    protected void dismissProgressDialog() {
        if (null != progressDialog) {
            // The reference is nulled after dismissing, so repeat calls do nothing.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
