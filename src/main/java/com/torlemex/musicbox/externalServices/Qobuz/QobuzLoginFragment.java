/*
 * Shows the login screen in one of two modes: the credential form inside contentScrollView, or a
 * WebView used for the signup page. webViewVisible records which mode is up, and
 * onSaveInstanceState and onCreateView keep it, the WebView state and previousUrl across
 * recreation. Text edits enable the login button only when both fields are non-empty. Pressing it
 * encodes the password, starts QobuzClient.login and disables the form. The result comes back
 * through activity.runOnUiThread: a failure re-enables the form and shows a toast, and a success
 * stores the credentials and notifies a parent QobuzViewFragment.
 */
package com.torlemex.musicbox.externalServices.Qobuz;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.externalServices.CredentialsManager;
import com.torlemex.musicbox.utils.TimeUtils;

public class QobuzLoginFragment extends DialogHostFragment implements TextWatcher, View.OnClickListener{

    private static final String LOG_TAG = "QobuzLoginFragment";
    /**
     * Host captured in onAttach; used for runOnUiThread, the toast and the input-method service,
     * so those calls need the fragment attached.
     */
    private Activity activity;


    private static final String KEY_WEBVIEW_VISIBLE = "webview_visible";
    private static final String KEY_PREVIOUS_URL = "previous_url";
    private ScrollView contentScrollView;
    private TextView forgotPasswordView;
    private Button loginButton;
    private Button signupButton;
    private Button returnButton;
    private EditText usernameField;
    private EditText passwordField;
    private ProgressBar loadingProgress;
    private View webViewContainer;
    /**
     * Bound per instance. Each onCreateView rebinds it to this fragment's newest view.
     */
    private WebView webView;
    /**
     * URL the WebView was last about to load; saved and restored with the instance state.
     */
    private String previousUrl = "";
    /**
     * True while web mode is shown. showWebView sets it, loadButtons clears it, and it is
     * persisted under KEY_WEBVIEW_VISIBLE.
     */
    private boolean webViewVisible = false;
    private static boolean loginPending = false;






    @Override
    public void onAttach(Activity context) {
        this.activity = context;
        super.onAttach(context);
    }


    private class LoginWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            loadingProgress.setProgress(0);
            loadingProgress.setVisibility(View.VISIBLE);
            Log.i(LOG_TAG,"about to load " + url);
            previousUrl = url;
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the bar once the page is done; ProgressWebChromeClient moves it in between.
            loadingProgress.setVisibility(View.GONE);
            Log.i(LOG_TAG,"finished loading " + url);

            super.onPageFinished(view, url);
        }
    }

    private class ProgressWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, matching setMax(100) in configureWebView.
            loadingProgress.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }



    /**
     * Switches back to form mode. If either field is empty, only the login button is disabled and
     * the other controls keep their state; otherwise the login button and all inputs are enabled.
     * The WebView history is then cleared, dropping the pages visited so far.
     */
    private void loadButtons() {
        webViewVisible = false;
        contentScrollView.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.GONE);
        if (passwordField.getText().toString().isEmpty() || usernameField.getText().toString().isEmpty()) {
            loginButton.setEnabled(false);

        } else {
            loginButton.setEnabled(true);
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            forgotPasswordView.setEnabled(true);
            signupButton.setEnabled(true);
        }
        loginPending = false;
        webView.clearHistory();
        webView.loadUrl("");
    }

    @Override
    public boolean onBackPressed() {
        // isShown is false if the container or any ancestor is hidden, so back presses are handled
        // here only while web mode is on screen.
        if (webViewContainer.isShown()) {
            Log.i(LOG_TAG,"url current " + webView.getUrl() + " orig " + webView.getOriginalUrl() + " canGoBack " + webView.canGoBack());
            // With no original URL, or one ending in "try-now", back returns straight to the form
            // instead of navigating within the WebView.
            if (webView.getOriginalUrl() == null) {
                loadButtons();
                return true;

            } else if (webView.getOriginalUrl().endsWith("try-now")) {
                loadButtons();
                return true;

            } else if (webView.canGoBack() ) {
                loadingProgress.setProgress(0);
                loadingProgress.setVisibility(View.VISIBLE);
                webView.goBack();
                return true;

            } else {
                // Returning false leaves the back press to the host.
                return false;
            }
        } else {
            return false;
        }
    }


    @Override public void afterTextChanged(Editable s) {

    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every edit of either field. With username "a" and an empty password the button is
     * disabled; typing one password character enables it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (passwordField.getText().toString().isEmpty()  || usernameField.getText().toString().isEmpty()) {
            loginButton.setEnabled(false);
        } else {
            loginButton.setEnabled(true);
        }
    }

    /**
     * Both outcomes are posted to the UI thread with activity.runOnUiThread because they touch
     * views. The password here is the TimeUtils.encodePassword output passed from onClick.
     */
    private void login(final String username, final String password) {

        QobuzClient.getInstance().login(username, password, new QobuzClient.LoginCallback() {
            @Override
            public void onResult(final String userAuthToken, final String userName, final String userId) {

                // A null or empty token is handled the same way as onError.
                if ((userAuthToken == null)  || userAuthToken.isEmpty()) {
                    // login failed
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginError();
                        }
                    });
                } else { // logged in
                    // Stores the password as login received it, that is the encoded form, under
                    // "qobuz.com" for this username.
                    CredentialsManager.getInstance().setPassword("qobuz.com", username, password);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success is reported only to a QobuzViewFragment parent; in any other
                            // case the form stays disabled.
                            Fragment frag = getParentFragment();
                            if ((frag != null) && (frag instanceof QobuzViewFragment)) {
                                ((QobuzViewFragment)frag).onLoginResult(false);
                            }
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
     * Re-enables the five controls that onClick disabled for a login, so the user can retry, and
     * shows the error text.
     */
    private void showLoginError() {
        loginButton.setEnabled(true);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        forgotPasswordView.setEnabled(true);
        signupButton.setEnabled(true);
        Toast.makeText(activity, activity.getString(R.string.highres_login_error), Toast.LENGTH_LONG).show();
    }




    /**
     * Enters web mode and starts loading the signup page; the WebView clients then drive the
     * progress bar that showWebView reset.
     */
    private void openSignupPage() {
        showWebView();
        webView.loadUrl("https://www.qobuz.com/store-router/pages/plato");
    }




    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        // The web container, bar and WebView are bound first because configureWebView uses them.
        // The form views come next, because loadButtons and showWebView touch them further down.
        final View view = inflater.inflate(R.layout.qobuz_login, container, false);

        Log.i(LOG_TAG,"onCreate "+ savedInstanceState);
        webViewContainer = view.findViewById(R.id.webViewContainer);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loadingWebProgress);
        webView = (WebView) view.findViewById(R.id.qobuzWebView);
        returnButton = (Button) view.findViewById(R.id.qobuz_msg_return);

        configureWebView();


        contentScrollView = (ScrollView) view.findViewById(R.id.contentScrollView);
        signupButton = (Button) view.findViewById(R.id.signupButton);
        forgotPasswordView = (TextView) view.findViewById(R.id.forgotPassword);
        loginButton = (Button) view.findViewById(R.id.confirm_login);
        usernameField = (EditText) view.findViewById(R.id.username);
        passwordField = (EditText) view.findViewById(R.id.password);

        returnButton.setOnClickListener(QobuzLoginFragment.this);
        signupButton.setOnClickListener(QobuzLoginFragment.this);
        // INVISIBLE hides the view but keeps its layout space.
        forgotPasswordView.setVisibility(View.INVISIBLE);
        loginButton.setOnClickListener(QobuzLoginFragment.this);
        passwordField.addTextChangedListener(QobuzLoginFragment.this);
        usernameField.addTextChangedListener(QobuzLoginFragment.this);
        // Starts disabled; loadButtons or onTextChanged enable it once both fields have text.
        loginButton.setEnabled(false);

        // On recreation, the mode flag, previousUrl and WebView state come from the bundle written
        // by onSaveInstanceState. showWebView loads no page itself, so web mode relies on this
        // restored state.
        if (savedInstanceState != null) {
            webViewVisible = savedInstanceState.getBoolean(KEY_WEBVIEW_VISIBLE);
            previousUrl = savedInstanceState.getString(KEY_PREVIOUS_URL);
            webView.restoreState(savedInstanceState);
        }

        Log.i(LOG_TAG,"webviewVisible "+ webViewVisible);
        if (webViewVisible){
            showWebView();
        } else {
            // In form mode, loadButtons also clears the history that was just restored.
            loadButtons();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys onCreateView reads back; the WebView writes its own state into the
        // same bundle.
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_WEBVIEW_VISIBLE, webViewVisible);
        outState.putString(KEY_PREVIOUS_URL, previousUrl);
        webView.saveState(outState);
    }

    private void configureWebView() {
        loadingProgress.setMax(100);
        webView.setWebViewClient(new LoginWebViewClient());
        webView.setWebChromeClient(new ProgressWebChromeClient());
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses cached resources even when expired and goes to the network
        // only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Hides the form without showing the web container or setting webViewVisible, so neither mode
     * is left on screen.
     */
    private void rememberAction() {
        contentScrollView.setVisibility(View.GONE);
    }

    /**
     * Shows web mode, with the bar visible from 0 until a page finishes loading.
     */
    private void showWebView() {
        webViewVisible = true;
        contentScrollView.setVisibility(View.GONE);
        loadingProgress.setProgress(0);
        loadingProgress.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        // view is the clicked control; in the confirm_login case its window token is used to hide
        // the keyboard.
        switch (view.getId()) {

            case R.id.qobuz_msg_return:
                loadButtons();
                break;

            case R.id.forgotPassword:
                rememberAction();
                break;

            case R.id.signupButton:
                openSignupPage();
                break;

            case R.id.confirm_login:

                // login is started before the keyboard is hidden and the controls disabled; its
                // result is handled on the UI thread through the callback.
                login(usernameField.getText().toString(), TimeUtils.encodePassword(passwordField.getText().toString()));
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // These controls stay disabled until showLoginError re-enables them; on success
                // they are left disabled.
                loginButton.setEnabled(false);
                usernameField.setEnabled(false);
                passwordField.setEnabled(false);
                forgotPasswordView.setEnabled(false);
                signupButton.setEnabled(false);
                break;
        }
    }
}
