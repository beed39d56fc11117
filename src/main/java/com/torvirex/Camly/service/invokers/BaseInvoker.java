/*
 * A subclass builds its params and calls executePost. The shared AsyncHttpClient sends the form,
 * and on success the subclass's parseResponse turns the body into an HttpResponse. That answer is
 * mapped to either data or an error. Every outcome, HTTP failure included, ends in exactly one
 * notifyListener call.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvirex.Camly.service.model.HttpResponse;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.SettingsUID;

import java.io.IOException;

import cz.msebera.android.httpclient.Header;

/**
 * One call of the app's server: a form POST to the base URL (SettingsApp.getApiUrl) plus the
 * method name, with the device id added. The answer is handed to the listener, which may be null.
 */
public abstract class BaseInvoker<T> {

    /**
     * One client for all invokers, created lazily under the class lock in getClient.
     */
    private static AsyncHttpClient client;

    protected final Context context;
    private final ApiListener<T> listener;

    public BaseInvoker(Context context, ApiListener<T> listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Runs in the success callback. A throw or a null return both reach the listener as the error.
     */
    protected abstract HttpResponse<T> parseResponse(byte[] response);

    private static synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }

    protected void executePost(String method, RequestParams params) {
        // Changes the caller's params in place, and an existing "uid" or "app" entry is
        // overwritten.
        params.put("uid", new SettingsUID(context).getDeviceId());
        params.put("app", context.getPackageName());
        // Plain concatenation, so the base URL must already end with the separator that precedes
        // the method name.
        String url = new SettingsApp(context).getApiUrl() + method;
        getClient().post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                T data = null;
                Throwable error = null;
                // An answer with error "x" gives data null and IOException("x"). An answer with
                // neither result nor error gives null for both.
                try {
                    HttpResponse<T> response = parseResponse(responseBody);
                    if (response == null) {
                        error = new IOException("empty answer");
                    } else if (response.getError() != null) {
                        error = new IOException(response.getError());
                    } else {
                        data = response.getResult();
                    }
                } catch (Throwable e) {
                    // A JSON syntax error or any other parse failure is passed on instead of
                    // escaping the HTTP callback.
                    error = e;
                }
                notifyListener(data, error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure without a Throwable still reports one. For example, status 500 becomes
                // IOException("HTTP 500").
                notifyListener(null, error != null ? error : new IOException("HTTP " + statusCode));
            }
        });
    }

    private void notifyListener(T data, Throwable error) {
        // The listener may be null when the caller does not need the answer.
        if (listener != null) {
            listener.onDataLoad(data, error);
        }
    }
}
