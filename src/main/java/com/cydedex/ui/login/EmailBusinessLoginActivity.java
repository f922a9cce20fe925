/*
 * Signs a business user in against a web portal and opens the portal inside BusinessMainActivity.
 * onSubmit reads both fields untrimmed, passes the password through hashPassword, and login posts
 * email, password and a for_mobile flag as JSON to the portal's /api/login with OkHttp. OkHttp
 * runs the callback off the main thread, so every UI step is posted back through runOnUiThread. A
 * successful response must also carry an authorization header. The token taken from that header is
 * embedded in the portal URL handed to BusinessMainActivity, and this screen then finishes.
 */
package com.cydedex.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.BusinessMainActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailBusinessLoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Both are set only on the UI thread from the login response. authorization holds the raw
     * header; token holds what is left after removing "Bearer" and trimming.
     */
    private String token;
    private InputEditTextView emailEdit;
    private String authorization;
    private InputEditTextView passwordEdit;
    private LoadingBtn submitBtn;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {


        setContentView(R.layout.business_login_activity);
        setTitle(R.string.title_business_login);
        emailEdit = (InputEditTextView) findViewById(R.id.login_edit_email);
        passwordEdit = (InputEditTextView) findViewById(R.id.login_edit_password);
        // Pre-fills the email with the address LoginManager2 returns as the login email.
        emailEdit.setText(LoginManager2.getLoginEmail());
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        submitBtn = (LoadingBtn) findViewById(R.id.login_btn_submit);
        passwordEdit.setOnEditorActionListener(this);
        passwordEdit.addTextChangedListener(textWatcher);
        emailEdit.addTextChangedListener(textWatcher);
        // Enabled from the start, and no listener here changes it, so a tap submits whatever the
        // fields hold.
        submitBtn.setEnabled(true);
        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn_submit:
                onSubmit();
                break;
        }
    }

    /**
     * Builds a new OkHttpClient for each call and enqueues the request, so this method returns at
     * once and the outcome arrives later in the Callback.
     */
    private void login(String email, String password) {

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            // for_mobile is sent as the string "1", not as a number.
            jsonObject.put("for_mobile", "1");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The media type names utf-8, and OkHttp uses that charset to encode the JSON text.
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());

        Request request = new Request.Builder()
                .url(portalUrl() + "/api/login")
                .post(body)
                .build();

        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A 2xx status alone is not enough: the header check below still rejects a
                        // response that has no authorization header.
                        if (response.isSuccessful()) {

                            // Reads the body to its end, which also closes it. Its content is not
                            // used; only the header matters.
                            response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    authorization = response.header("authorization");
                                    if (authorization == null) {
                                        Toast.makeText(EmailBusinessLoginActivity.this.mContext,"Wrong Email or Password",
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Example: the header "Bearer abc123" becomes " abc123" after
                                    // replaceAll, then "abc123" after trim.
                                    token = authorization.replaceAll("Bearer", "").trim();

                                    openWebHome(token);

                                }
                            });

                        } else {
                            // Closes the unread body so its connection is released.
                            response.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(EmailBusinessLoginActivity.this.mContext,"Wrong Email or Password",
                                            Toast.LENGTH_SHORT).show();

                                }
                            });


                        }

                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Transport failures such as a lost connection arrive here as an
                        // IOException. The user sees the same toast as for rejected credentials.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                Toast.makeText(EmailBusinessLoginActivity.this.mContext,"Wrong Email or Password",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
    }

    /** The business portal: the build setting "key_business_portal", else the public portal. */
    private static String portalUrl() {
        String portal = CydedexApp.getConfigValue("key_business_portal");
        // Only a null config value selects the built-in default. Any non-null value, including an
        // empty one, is used as returned.
        return portal != null ? portal : "https://portal.example";
    }

    /**
     * Example: with the token "abc123", the URL is the portal base followed by "/#/mobile/abc123",
     * sent under the "url" extra. finish() runs right after startActivity, so Back from the portal
     * does not return to this form.
     */
    public String openWebHome(String token)
    {
        String url = portalUrl() + "/#/mobile/"+ token;

        Intent view = new Intent(EmailBusinessLoginActivity.this, BusinessMainActivity.class);
        view.putExtra("url", url );
        startActivity(view);
        finish();
        return url;
    }
    public void onSubmit()
    {
        // Values are not trimmed here, so any spaces go into hashPassword and on to the server.
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        password = hashPassword(password);
        login(email, password);

    }

    /**
     * Upper-cases whatever FileNameUtil.encodePassword returns. login receives only this result,
     * never the text as typed.
     */
    public String hashPassword(String password)
    {
        String final_password  = FileNameUtil.encodePassword(password);

        return final_password.toUpperCase();
    }

    /**
     * Done only hides the keyboard. Returning false keeps the editor's default handling, and on
     * this screen no login starts from the keyboard.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            //隐藏输入法键盘
            InputMethodManager inputMgr = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMgr.isActive()) {
                inputMgr.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        }
        return false;
    }
}
