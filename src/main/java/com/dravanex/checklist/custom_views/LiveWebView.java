/*
 * A WebView whose setupAndLoad turns JavaScript on and saved passwords, form data, zoom and wide
 * viewport off, installs a client and loads a URL. The client shows a progress dialog while a page
 * loads. When a page finishes, it hides the soft keyboard and runs an optional callback. It asks
 * the user whether to continue after a certificate error, and after a load error it reloads the
 * remembered URL unless that URL is the one that failed. Touch down or up takes focus, and the
 * view reports itself as a text editor so the soft keyboard can attach to page inputs.
 */
package com.dravanex.checklist.custom_views;

import app.checklist.core.R;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringIds;

import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;

import java.util.HashMap;

public class LiveWebView extends WebView {
    /**
     * Shared by all instances and created lazily in getLogger.
     */
    private static Logger logger;

    /**
     * Used for the dialogs, string resources and keyboard service inside the client.
     */
    Context context;

    /**
     * Only this constructor loads right away; with the other constructors the caller must call
     * setupAndLoad.
     */
    public LiveWebView(Context c, String url) {
        super(c);
        context = c;
        setupAndLoad(url);
    }

    public LiveWebView(Context c) {
        super(c);
        context = c;
    }

    public LiveWebView(Context c, AttributeSet as) {
        super(c, as);
        context = c;
    }

    public LiveWebView(Context c, AttributeSet as, int defStyle) {
        super(c, as, defStyle);
        context = c;
    }

    /**
     * The URL given to setupAndLoad; error handling reloads it.
     */
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    public boolean setupAndLoad(String url) {
        this.url = url;
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus is taken up front so page inputs can receive keyboard input.
        requestFocus(View.FOCUS_DOWN);
        WebSettings settings = getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);

        settings.setUseWideViewPort(false);

        HashMap<Integer, Pair<String, String>> retCodes = new HashMap<Integer, Pair<String, String>>();
        retCodes.put(-1, new Pair<String, String>("ERROR_UNKNOWN", "Unknown error"));
        retCodes.put(-2, new Pair<String, String>("ERROR_HOST_LOOKUP", "Server or proxy hostname lookup failed"));
        retCodes.put(-3, new Pair<String, String>("ERROR_UNSUPPORTED_AUTH_SCHEME", "Unsupported authentication scheme (not basic or digest)"));
        retCodes.put(-4, new Pair<String, String>("ERROR_AUTHENTICATION", "User authentication failed on server"));
        retCodes.put(-6, new Pair<String, String>("ERROR_CONNECT", "Failed to connect to the server"));
        retCodes.put(-7, new Pair<String, String>("ERROR_IO", "Failed to read or write to the server"));
        retCodes.put(-8, new Pair<String, String>("ERROR_TIMEOUT", "Connection timed out"));
        retCodes.put(-9, new Pair<String, String>("ERROR_REDIRECT_LOOP", "Too many redirects"));
        retCodes.put(-10, new Pair<String, String>("ERROR_UNSUPPORTED_SCHEME", "Unsupported URI scheme"));
        retCodes.put(-11, new Pair<String, String>("ERROR_FAILED_SSL_HANDSHAKE", "Failed to perform SSL handshake"));
        retCodes.put(-12, new Pair<String, String>("ERROR_BAD_URL", "Malformed URL"));
        retCodes.put(-13, new Pair<String, String>("ERROR_FILE", "Generic file error"));
        retCodes.put(-14, new Pair<String, String>("ERROR_FILE_NOT_FOUND", "File not found"));
        retCodes.put(-15, new Pair<String, String>("ERROR_TOO_MANY_REQUESTS", "Too many requests during this load"));

        setWebViewClient(new WebViewClient() {
            // One progress dialog per client, built with the view's context and shown again at
            // each page start.
            ProgressDialog pd = new ProgressDialog(context);

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A set error callback replaces the reload logic entirely.
                if (errorCallback != null) {
                    errorCallback.run();
                    return;
                }
                // Nothing is reloaded when no URL was stored, or when the failing URL is the
                // stored one, so a failing start page does not reload itself in a loop. A failure
                // on any other URL, such as a followed link, sends the view back to the stored
                // URL.
                if (StringUtils.isEmpty(LiveWebView.this.url)) return;

                if (StringUtils.areEqual(LiveWebView.this.url, failingUrl)) return;

                view.loadUrl(LiveWebView.this.url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String message = context.getResources().getString(StringIds.ssl_unknown);

                // Unrecognised primary errors keep the generic ssl_unknown text; the date-invalid
                // and invalid cases use fixed English text instead of resources.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = "Date invalid";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = context.getResources().getString(StringIds.ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = context.getResources().getString(StringIds.ssl_idmismatch);
                        break;
                    case SslError.SSL_INVALID:
                        message = "SSL Invalid";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = context.getResources().getString(StringIds.ssl_notyetvalid);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = context.getResources().getString(StringIds.ssl_untrusted);
                        break;
                }
                // Each message ends with the continue-anyway question that the two buttons answer.
                message += " " + context.getResources().getString(StringIds.ssl_continue_anyway);

                builder.setTitle(context.getResources().getString(StringIds.ssl_certificate_error));
                builder.setMessage(message);
                // Continue lets the load go on through proceed; cancel stops it through cancel.
                builder.setPositiveButton(StringIds.fortfahren, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                Dialog d = builder.create();

                // If show throws, the error is only printed and the handler gets neither proceed
                // nor cancel.
                try {
                    d.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String _url) {
                LiveWebView.getLogger().debug("shouldOverrideUrlLoading " + _url);
                // Returning false lets the WebView load each link itself; both overloads only log.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                LiveWebView.getLogger().debug("shouldOverrideUrlLoading " + request);
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A failure to show the dialog is printed and the page load carries on.
                if (pd != null) {
                    pd.setMessage(context.getResources().getString(StringIds.lade));
                    pd.setIndeterminate(true);
                    pd.setCancelable(true);

                    try {
                        pd.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pd != null) {
                    try {
                        pd.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The soft keyboard is hidden after each finished page, and only then does the
                // page-finished callback run.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if (pageFinishedCallback != null) pageFinishedCallback.run();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                LiveWebView.getLogger().debug("onLoadResource " + url);
            }
        });

        loadUrl(url);

        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting true lets an input method connect to this view.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Down and up take focus only when the view lacks it; every event is still passed
                // to WebView.
                if (!hasFocus()) {
                    requestFocus();
                    requestFocusFromTouch();
                }
        }

        return super.onTouchEvent(event);
    }

    private Runnable errorCallback;

    private Runnable pageFinishedCallback;

    /**
     * Runs on every onPageFinished, including each reload after an error.
     */
    public void setPageFinishedCallback(Runnable pageFinishedCallback) {
        this.pageFinishedCallback = pageFinishedCallback;
    }

    public static Logger getLogger() {
        if (logger == null) logger = new Logger(LiveWebView.class.getName());
        return logger;
    }
}
