/*
 * Presents a login form for the high-res audio store and, once a credential check over Retrofit
 * succeeds, switches to an embedded WebView that signs into the store's web site by filling and
 * submitting its login form with JavaScript. login() posts the credentials, saves them in shared
 * preferences on success and calls loadBrowseAction, which opens either the web login page or the
 * last recorded URL. MyWebViewClient then injects the credentials, detects the navigation after
 * login and keeps previousUrl up to date, while loadButtons returns to the native form. The static
 * isLogged flag and previousUrl together decide where browsing resumes. onCreateView must run
 * before the other methods, because it binds every view and the preferences they use.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.utils.StringConverterFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HighResAudioMainFragment extends DialogHostFragment implements TextWatcher, View.OnClickListener{

    /**
     * Bundle key under which onSaveInstanceState stores previousUrl; onCreateView restores the
     * WebView state only when this key is present.
     */
    private static final String PREVIOUS_URL = "previous_url";
    /**
     * Static, so the flag outlives any one instance in the process; shouldOverrideUrlLoading sets
     * it after the web login page is left, and loadButtons clears it.
     */
    private static boolean isLogged = false;
    /**
     * Raw body of the last accepted login response, also written to preferences next to the
     * credentials.
     */
    protected static String userData;
    private static final String TAG = "HighResAudioMainFrag";
    private SharedPreferences mPreferences;

    private EditText mUsername;
    private EditText mPassword;
    private TextView mForgotPassword;
    private SignButtonView mLoginBtn;
    private Button mSignInBtn;
    private View mWebViewContainer;
    private WebView mWebView;
    private ProgressBar mWebProgress;
    private ScrollView mScrollView;
    private String mUsernameText;
    private String mPasswordText;
    /**
     * Last URL the WebView navigated to; empty means none, so loadBrowseAction falls back to the
     * home page. Its suffix is also checked to detect the move away from the login page.
     */
    private String previousUrl = "";
    private Activity mActivity;

    /**
     * Appends a relative path to the base taken from the musicbox.highres.web system property, or
     * to the default site; no separator is added, so the base must end with a slash, e.g.
     * "user/login" becomes the default site followed by user/login.
     */
    private static final String fullURL(String url){

        String base = System.getProperty("musicbox.highres.web", "https://www.highresaudio.com/");
        return base + url;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJs(String value){
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again; e.g. a'b becomes a\'b.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Performs the automatic sign-in: when the login page finishes loading it fills and submits
     * the form, and it redirects the first navigation after that to the home page.
     */
    private class MyWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            mWebProgress.setVisibility(View.GONE);
            super.onPageFinished(view, url);

            //Set Username and Password to the SignIn webpage
            if (url.endsWith("user/login")) {
                // The credentials come from fields set by login() or onCreateView; escapeForJs
                // keeps a quote or newline in them from ending the single-quoted literal.
                mWebView.loadUrl("javascript:var uselessvar= document.getElementById('loginform-email').value = '" + escapeForJs(mUsernameText) + "';");
                mWebView.loadUrl("javascript:var uselessvar= document.getElementById('loginform-password').value = '" + escapeForJs(mPasswordText) + "';");

                //Wait 1000 ms
                mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //SignIn Action with the previous username/password
                        mWebView.loadUrl("javascript:var mysubmitbtn=document.getElementsByName('login-button'); mysubmitbtn[0].click();");
                    }
                }, 1000);
                Log.i(TAG, "onFinished url "+url);

            } else {
                // Reaching site/index twice in a row clears the history, so Back from the home
                // page cannot step back into the login page or earlier pages.
                if (url.endsWith("site/index") && previousUrl != null && previousUrl.endsWith("site/index")) {
                    mWebView.clearHistory();
                }

                // getOriginalUrl is the URL requested before any redirect, so a logout that
                // redirects still matches; 2000 ms later the fragment resets previousUrl and
                // returns to the form.
                String chUrl = mWebView.getOriginalUrl();
                if (chUrl != null && chUrl.endsWith("user/logout")) {
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onFinished url "+mWebView.getOriginalUrl());
                            previousUrl = "";
                            loadButtons();
                        }
                    }, 2000);
                }
            }

        }

        /**
         * Runs for navigations started inside the page, after showing the progress bar at 0. The
         * first navigation out of the login page, the form submit, counts as a successful sign-in:
         * it sets isLogged, loads the home page instead and returns true so the WebView drops the
         * original request.
         */
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mWebProgress.setProgress(0);
            mWebProgress.setVisibility(View.VISIBLE);

            if (previousUrl.endsWith("user/login")){
                isLogged = true;
                mWebView.loadUrl(fullURL("site/index"));
                previousUrl = fullURL("site/index");

                return true;
            }

            // Any other navigation is recorded so loadBrowseAction and onSaveInstanceState can
            // resume at it.
            previousUrl = url;
            return false; // let the WebView load the url itself
        }
    }

    /**
     * Feeds page load progress into the progress bar, whose maximum of 100 is set in
     * configureWebView.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {

            mWebProgress.setProgress(progress);
            super.onProgressChanged(view, progress);

        }
    }

    /**
     * Returns to the native form and resets the browser: it hides the WebView, clears isLogged and
     * the history, and loads a blank page so a later session does not show the old one. The form
     * controls are re-enabled only when both fields hold text; otherwise only the login button is
     * disabled and the other controls keep their current state.
     */
    private void loadButtons(){
        mScrollView.setVisibility(View.VISIBLE);
        mWebViewContainer.setVisibility(View.GONE);

        if(mPassword.getText().toString().isEmpty() || mUsername.getText().toString().isEmpty()){
            mLoginBtn.setEnabled(false);
        }else {
            mLoginBtn.setEnabled(true);
            mUsername.setEnabled(true);
            mPassword.setEnabled(true);
            mForgotPassword.setEnabled(true);
            mSignInBtn.setEnabled(true);
            mLoginBtn.stopProgress();
        }

        isLogged = false;
        mWebView.clearHistory();
        mWebView.loadUrl("about:blank");
    }

    /**
     * Shows the WebView and chooses the page: the web login page when not signed in, which
     * MyWebViewClient then fills in; otherwise the last recorded URL, or the home page when none
     * is recorded.
     */
    private void loadBrowseAction(){
        mScrollView.setVisibility(View.GONE);
        mWebViewContainer.setVisibility(View.VISIBLE);

        if(isLogged){
            if(previousUrl.isEmpty()){
                Log.i(TAG, "loadBrowse HOME");
                mWebView.loadUrl(fullURL("site/index"));
            }else{
                Log.i(TAG, "loadBrowse "+previousUrl);
                mWebView.loadUrl(previousUrl);
            }
        }else{
            Log.i(TAG, "loadBrowse LOGIN");
            mWebView.loadUrl(fullURL("user/login"));
        }
    }

    /**
     * registerAction and rememberAction differ only in the page path; onBackPressed recognises
     * both paths and sends Back straight to the form.
     */
    private void registerAction(){
        mScrollView.setVisibility(View.GONE);
        mWebProgress.setProgress(0);
        mWebProgress.setVisibility(View.VISIBLE);
        mWebViewContainer.setVisibility(View.VISIBLE);
        mWebView.loadUrl(fullURL("user/signup"));
    }

    private void rememberAction(){
        mScrollView.setVisibility(View.GONE);
        mWebProgress.setProgress(0);
        mWebProgress.setVisibility(View.VISIBLE);
        mWebViewContainer.setVisibility(View.VISIBLE);
        mWebView.loadUrl(fullURL("user/forgotpassword"));
    }

    /**
     * Builds a new Retrofit client on each call, with its base URL from the musicbox.highres.url
     * system property and a string converter so the body arrives as raw text; callbacks run
     * through MusicBoxApplication.runOnMainThread.
     */
    private void login(final String username, final String password){
        Retrofit retrofit = new Retrofit.Builder()
                .callbackExecutor(MusicBoxApplication::runOnMainThread)
                .baseUrl(System.getProperty("musicbox.highres.url", "https://highresaudio.com/"))
                .addConverterFactory(new StringConverterFactory())
                .build();

        HighResAudioRestAPI restAPI = retrofit.create(HighResAudioRestAPI.class);
        Call<String> result = restAPI.login(username, password);

        result.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                userData = response.body();

                // A missing body or one containing ERROROBJECT counts as a rejected login. On
                // success the credentials and the body are saved with apply, which writes
                // asynchronously.
                if(userData != null && !userData.contains("ERROROBJECT")){

                    //Save Username & Password with SharedPreferences
                    mActivity.getSharedPreferences(mActivity.getString(R.string.pref_highres), Context.MODE_PRIVATE).edit()
                            .putString(mActivity.getString(R.string.pref_highres_username), username)
                            .putString(mActivity.getString(R.string.pref_highres_password), password)
                            .putString(mActivity.getString(R.string.pref_highres_userdata), userData)
                            .apply();

                    // These fields must be set before loadBrowseAction, because MyWebViewClient
                    // reads them to fill the web login form.
                    mUsernameText = username;
                    mPasswordText = password;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadBrowseAction();
                        }
                    });
                }else{
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginError();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable throwable) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginError();
                    }
                });
            }
        });
    }

    /**
     * When the WebView is showing, as after an automatic login from onCreateView, it falls back to
     * the form; otherwise it re-enables the form that onClick disabled. Both paths end with a
     * toast.
     */
    private void showLoginError(){
        if(mWebViewContainer.isShown()){
            previousUrl = "";
            loadButtons();
        }else{
            mLoginBtn.stopProgress();
            mLoginBtn.setEnabled(true);
            mUsername.setEnabled(true);
            mPassword.setEnabled(true);
            mForgotPassword.setEnabled(true);
            mSignInBtn.setEnabled(true);
        }
        Toast.makeText(mActivity, mActivity.getString(R.string.highres_login_error),Toast.LENGTH_LONG).show();
    }

    /**
     * JavaScript must be enabled for the credential injection in MyWebViewClient to run;
     * LOAD_CACHE_ELSE_NETWORK uses cached resources even when expired.
     */
    private void configureWebView() {
        mWebProgress.setMax(100);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onAttach(Activity activity) {
        // Keeps the activity because it is the only context this class uses, for preferences,
        // strings and UI-thread posts.
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.highres_audio_main, container, false);
        // Keeps this instance, with its fields, across configuration changes.
        setRetainInstance(true);

        mScrollView = (ScrollView) v.findViewById(R.id.contentScrollView);
        mSignInBtn = (Button) v.findViewById(R.id.signinButton);
        mForgotPassword = (TextView) v.findViewById(R.id.forgotPassword);
        mLoginBtn = (SignButtonView) v.findViewById(R.id.confirm_login);

        mUsername = (EditText) v.findViewById(R.id.username);
        mPassword = (EditText) v.findViewById(R.id.password);

        mWebViewContainer = v.findViewById(R.id.webViewContainer);
        mWebProgress = (ProgressBar) v.findViewById(R.id.loadingWebProgress);
        mWebView = (WebView) v.findViewById(R.id.highResWebView);

        configureWebView();

        mSignInBtn.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
        mPassword.addTextChangedListener(this);
        mUsername.addTextChangedListener(this);

        mPreferences = mActivity.getSharedPreferences("HighResAudio", Context.MODE_PRIVATE);

        String username = mPreferences.getString(mActivity.getString(R.string.pref_highres_username), "");
        String password = mPreferences.getString(mActivity.getString(R.string.pref_highres_password), "");

        // With both credentials saved the form is skipped: a saved previousUrl means the WebView
        // state is restored from the bundle, otherwise the credentials are checked again through
        // login().
        if(!username.isEmpty() && !password.isEmpty()){
            mScrollView.setVisibility(View.GONE);
            mWebViewContainer.setVisibility(View.VISIBLE);

            mUsernameText = username;
            mPasswordText = password;

            if (savedInstanceState != null && savedInstanceState.containsKey(PREVIOUS_URL)) {
                previousUrl = savedInstanceState.getString(PREVIOUS_URL);
                mWebView.restoreState(savedInstanceState);
            } else {
                login(username, password);
            }

        }

        // Setting the text fires onTextChanged, which enables the login button only when both
        // values are non-empty.
        mUsername.setText(username);
        mPassword.setText(password);

        return v;
    }

    @Override
    protected void onFragmentShow() {
        super.onFragmentShow();

        String username = mPreferences.getString(mActivity.getString(R.string.pref_highres_username), "");
        String password = mPreferences.getString(mActivity.getString(R.string.pref_highres_password), "");

        if(username.isEmpty() && password.isEmpty() && isLogged){
            loadButtons();
            mWebView.clearCache(false);
        }

    }

    /**
     * Returns true when it handles Back: a WebView with no URL and the signup or forgot-password
     * pages go straight back to the form, and other pages step back through the history. Returns
     * false when the form is showing or there is no history.
     */
    @Override
    public boolean onBackPressed() {

        if(mWebViewContainer.isShown()){
            if(mWebView.getUrl() == null){
                loadButtons();
                return true;
            }else if(mWebView.getUrl().endsWith("user/signup")){
                loadButtons();
                return true;
            }else if(mWebView.getUrl().endsWith("user/forgotpassword")){
                loadButtons();
                return true;
            }else  if(mWebView.canGoBack()){
                mWebProgress.setProgress(0);
                mWebProgress.setVisibility(View.VISIBLE);
                mWebView.goBack();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(PREVIOUS_URL, previousUrl);
        mWebView.saveState(outState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The login button is enabled only while both fields are non-empty; clearing the password, for
     * example, disables it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if(mPassword.getText().toString().isEmpty() || mUsername.getText().toString().isEmpty()){
            mLoginBtn.setEnabled(false);
        }else{
            mLoginBtn.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.confirm_login:

                //Start the login button progress
                mLoginBtn.startProgress();

                //Login with username & password
                login(mUsername.getText().toString(), mPassword.getText().toString());

                //Close Keyboard
                InputMethodManager imm = (InputMethodManager)mActivity.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                //Disable the login form while logging in
                mLoginBtn.setEnabled(false);
                // These controls are re-enabled by showLoginError on failure or by loadButtons
                // after returning from the web view.
                mUsername.setEnabled(false);
                mPassword.setEnabled(false);
                mForgotPassword.setEnabled(false);
                mSignInBtn.setEnabled(false);
                break;

            case R.id.signinButton:
                registerAction();
                break;

            case R.id.forgotPassword:
                rememberAction();
                break;
        }
    }
}
