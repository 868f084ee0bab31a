/*
 * Runs an OAuth token-flow login in a dialog. The constructor loads the authorisation page with
 * the client id and redirect URL, and the WebView client catches any navigation to that redirect.
 * onRedirect dismisses the dialog and reports either the error parameter or a new MCSMyComAuthInfo
 * to the listener. setListener must be called before the user can finish or cancel, because both
 * paths call the listener.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the network's authorisation page in a WebView and reads the session from the redirect to
 * the redirect URL (in the fragment or the query). The token flow needs no client secret.
 */
class MCSMyComDialog extends Dialog {
    static final String AUTH_URL = "https://auth.example.com/oauth/authorize";

    interface LoginListener {
        void onSuccess(MCSMyComAuthInfo info);

        void onError(MCSocialException error);
    }

    private LoginListener mListener;

    MCSMyComDialog(Activity activity, String clientId, String clientSecret, final String redirectUrl) {
        super(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other URLs load normally in the WebView; only URLs starting with the redirect
                // URL are handled here.
                if (!url.startsWith(redirectUrl)) {
                    return false;
                }
                onRedirect(Uri.parse(url));
                return true;
            }
        });
        webView.loadUrl(AUTH_URL + "?response_type=token&client_id=" + Uri.encode(clientId) + "&redirect_uri="
                + Uri.encode(redirectUrl));
        setContentView(webView);
        // Only a cancel (back key, touch outside) comes here; dismiss after the redirect does not.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onError(new MCSUserCancelException());
            }
        });
    }

    void setListener(LoginListener listener) {
        mListener = listener;
    }

    private void onRedirect(Uri uri) {
        dismiss();
        // A token-flow answer puts its parameters after "#". Reparsing the fragment as a query
        // lets getQueryParameter read both forms: "...#access_token=a&expires_in=60" becomes
        // "?access_token=a&expires_in=60".
        if (uri.getEncodedFragment() != null) {
            uri = Uri.parse("?" + uri.getEncodedFragment());
        }
        String error = uri.getQueryParameter("error");
        if (error != null) {
            mListener.onError(new MCSocialException(MCSocialException.UNKNOWN, error));
        } else {
            // expires_in is relative, so it is added to the current Unix seconds: 60 at time 1000
            // gives an expiry of 1060.
            mListener.onSuccess(new MCSMyComAuthInfo(uri.getQueryParameter("access_token"),
                    uri.getQueryParameter("refresh_token"),
                    System.currentTimeMillis() / 1000 + Long.parseLong(uri.getQueryParameter("expires_in")),
                    uri.getQueryParameter("user_id"), uri.getQueryParameter("user_name")));
        }
    }
}
