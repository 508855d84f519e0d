/*
 * Shows a Tidal login form inside a dialog-host fragment and can swap it for an embedded web view
 * that opens the signup page. Text watchers keep the confirm button enabled only while both fields
 * hold text. Confirming disables the form and calls TidalClient.login, whose callback posts its
 * results to the UI thread with runOnUiThread. On success the credentials are stored and a parent
 * TidalViewFragment is notified. On failure the form is re-enabled and a toast is shown. Which
 * panel is visible and the last requested URL survive recreation through the saved-state bundle.
 */
package com.torlemex.musicbox.externalServices.Tidal;

import android.app.Activity;
import android.content.Context;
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

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.externalServices.CredentialsManager;

public class TidalLoginFragment extends DialogHostFragment implements TextWatcher, View.OnClickListener {
    private final static String LOG_TAG="TidalLoginFragment";
    private final static String WEBVIEW_VISIBLE_KEY="webview_visible";
    private final static String PREVIOUS_URL_KEY="previous_url";

    /**
     * Captured in onAttach and used for toasts, system services and runOnUiThread from the login
     * callbacks.
     */
    private Activity activity;
    /**
     * Replaced on every onCreateView with the newly inflated web view.
     */
    private WebView webView;
    private View webViewContainer;
    private ProgressBar progressBar;
    /**
     * Static, so every instance of this fragment shares it, and the shown code only ever sets it
     * to false.
     */
    private static boolean pageLoaded;
    private ScrollView contentScroll;
    private EditText usernameField;
    private EditText passwordField;
    private Button confirmButton;
    private TextView forgotPasswordView;
    private Button returnButton;
    private Button signupButton;
    private String previousUrl="";
    /**
     * Decides in onCreateView whether showWebView or loadButtons runs, and is written to the
     * bundle in onSaveInstanceState.
     */
    private boolean webViewVisible=false;


    @Override
    public void onAttach(Activity activity) {
        this.activity=activity;
        super.onAttach(activity);
    }


    /**
     * Needs progressBar and webView to be assigned first, so onCreateView calls it only after
     * looking both up.
     */
    private void configureWebView() {
        // Matches the 0 to 100 percentages that LoginWebChromeClient passes to setProgress.
        progressBar.setMax(100);

        webView.setWebViewClient(new LoginWebViewClient());
        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.getSettings().setDomStorageEnabled(true);
        // Serves a cached copy even if it has expired, and goes to the network only when nothing
        // is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setJavaScriptEnabled(true);
    }


    /**
     * Returns to the form panel. The other controls are re-enabled only when both fields have
     * text; otherwise they keep their current enabled state and only confirm is turned off.
     */
    private void loadButtons() {
        webViewVisible=false;
        contentScroll.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.GONE);
        if (passwordField.getText().toString().isEmpty() || usernameField.getText().toString().isEmpty()){
            confirmButton.setEnabled(false);
        }else{
            confirmButton.setEnabled(true);
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            forgotPasswordView.setEnabled(true);
            signupButton.setEnabled(true);
        }
        pageLoaded=false;
        // Clearing the history means a later onBackPressed cannot walk back into pages from an
        // earlier signup visit.
        webView.clearHistory();
        webView.loadUrl("");
    }

    /**
     * Hides the form without showing the web view, so the screen stays empty of both until the
     * return button calls loadButtons.
     */
    private void rememberAction() {
        contentScroll.setVisibility(View.GONE);
        TidalClient.getInstance().recoverPassword(usernameField.getText().toString());
    }


    /**
     * Touches views, so it is only reached through runOnUiThread from the login callback.
     */
    private void showLoginError(){
        confirmButton.setEnabled(true);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        forgotPasswordView.setEnabled(true);
        signupButton.setEnabled(true);

        Toast.makeText(activity, activity.getString(R.string.highres_login_error), Toast.LENGTH_LONG).show();
    }

    private void login(String username, String password){
        // Final copies that the anonymous callback captures so it can store the credentials after
        // a successful login.
        final String user=username;
        final String pass=password;
        TidalClient.getInstance().login(username,password, new TidalClient.LoginCallback() {
            @Override
            public void onSuccess(String accessToken, String refreshToken, String userId) {
                // A null or empty access token counts as a failure even though onSuccess was
                // called.
                if(accessToken != null && !accessToken.isEmpty()) {
                    // Credentials are stored under the key "tidalhifi.com" before the UI is
                    // notified.
                    CredentialsManager.getInstance().setPassword("tidalhifi.com", user, pass);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a TidalViewFragment parent is told about the change; with any
                            // other parent, or none, nothing happens and the form stays disabled.
                            Fragment tidalView = getParentFragment();
                            if (tidalView != null && tidalView instanceof TidalViewFragment) {
                                ((TidalViewFragment) tidalView).onAccountChanged(false);
                            }
                        }
                    });
                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginError();
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginError();
                    }
                });
            }
        });
    }

    /**
     * Resets the bar to 0 and shows it before the container appears, so each new page starts from
     * an empty bar.
     */
    private void showWebView(){
        webViewVisible=true;
        contentScroll.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.VISIBLE);
    }

    private void openSignupPage() {
        showWebView();
        webView.loadUrl("https://tidal.com/#!/try-now");
    }

    /**
     * Returns true when it handles the press itself. The checks run in order: with no original
     * URL, or an original URL ending in "try-now" (for example the signup page opened by
     * openSignupPage), it goes back to the form; otherwise it steps back in web history when it
     * can. If none applies it returns false so the host can handle the press.
     */
    @Override
    public boolean onBackPressed() {
        // isShown is true only when the container and all of its ancestors are visible.
        if(webViewContainer.isShown()) {
            Log.i(LOG_TAG,"url current "+webView.getUrl()+" orig "+webView.getOriginalUrl()+" canGoBack "+webView.canGoBack());
            if(webView.getOriginalUrl() == null) {
                loadButtons();
                return true;

            }
            if(webView.getOriginalUrl().endsWith("try-now")){
                loadButtons();
                return true;
            }
            if(webView.canGoBack()){
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.confirm_login:
                // The form is disabled after the request starts so it cannot be sent twice; only
                // showLoginError turns the controls back on.
                login(usernameField.getText().toString(),passwordField.getText().toString());
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                confirmButton.setEnabled(false);
                usernameField.setEnabled(false);
                passwordField.setEnabled(false);
                forgotPasswordView.setEnabled(false);
                signupButton.setEnabled(false);
                break;
            case R.id.forgotPassword:
                rememberAction();
                break;
            case R.id.tidal_msg_return:
                loadButtons();
                break;
            case R.id.signupButton:
                openSignupPage();
                break;
        }
    }

    private class LoginWebViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url){
            progressBar.setVisibility(View.GONE);
            Log.i(LOG_TAG,"finished loading "+url );

            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            Log.i(LOG_TAG,"about to load "+url );
            previousUrl=url;
            return false;
        }
    }

    private class LoginWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    }

    /**
     * The order of lookups matters: configureWebView runs once progressBar and webView are set.
     * The web view's state is restored from the bundle before webViewVisible picks which panel to
     * show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tidal_login, container, false);
        Log.i(LOG_TAG, "onCreate "+savedInstanceState);
        webViewContainer=v.findViewById(R.id.webViewContainer);

        progressBar = (ProgressBar) v.findViewById(R.id.loadingWebProgress);
        webView = (WebView) v.findViewById(R.id.tidalWebView);

        returnButton = (Button) v.findViewById(R.id.tidal_msg_return);

        configureWebView();
        contentScroll = (ScrollView) v.findViewById(R.id.contentScrollView);
        signupButton = (Button) v.findViewById(R.id.signupButton);
        forgotPasswordView = (TextView) v.findViewById(R.id.forgotPassword);
        confirmButton = (Button)v.findViewById(R.id.confirm_login);

        usernameField = (EditText) v.findViewById(R.id.username);
        passwordField = (EditText) v.findViewById(R.id.password);

        returnButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        forgotPasswordView.setVisibility(View.INVISIBLE); // password recovery link is hidden
        confirmButton.setOnClickListener(this);
        passwordField.addTextChangedListener(this);
        usernameField.addTextChangedListener(this);

        // Starts disabled; onTextChanged enables it once both fields have text.
        confirmButton.setEnabled(false);

        if(savedInstanceState != null) {
            webViewVisible=savedInstanceState.getBoolean(WEBVIEW_VISIBLE_KEY);
            previousUrl=savedInstanceState.getString(PREVIOUS_URL_KEY);
            // Reads back the state that webView.saveState wrote into the same bundle.
            webView.restoreState(savedInstanceState);
        }

        Log.i(LOG_TAG, "webviewVisible "+webViewVisible);
        if(webViewVisible){
            showWebView();
        }else{
            loadButtons();
        }
        return v;
    }


    /**
     * Writes both keys and the web view's own state into one bundle, and onCreateView reads all
     * three back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(WEBVIEW_VISIBLE_KEY,webViewVisible);
        savedInstanceState.putString(PREVIOUS_URL_KEY,previousUrl);
        webView.saveState(savedInstanceState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Applies the same rule as loadButtons. For example, a username "a" with an empty password
     * disables confirm, and typing any password character enables it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (passwordField.getText().toString().isEmpty() || usernameField.getText().toString().isEmpty()){
            confirmButton.setEnabled(false);
        }else{
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
