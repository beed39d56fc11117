/*
 * Posts one parameter, network, to "ads.track" through BaseInvoker and reads the JSON answer with
 * Gson into an HttpResponse whose result is a Response.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.torvirex.Camly.service.model.HttpResponse;

/**
 * Reports a shown ad, with the ident of the network that showed it, to the "ads.track" endpoint.
 */
public class AdsTrackInvoker extends BaseInvoker<AdsTrackInvoker.Response> {

    public AdsTrackInvoker(Context context, ApiListener<Response> apiListener) {
        super(context, apiListener);
    }

    @Override
    protected HttpResponse<Response> parseResponse(byte[] response) {
        // The anonymous TypeToken keeps the generic type, so Gson fills result as a Response. new
        // String uses the platform default charset.
        return new Gson().fromJson(new String(response), new TypeToken<HttpResponse<Response>>(){}.getType());
    }

    public void send(String networkIdent) {
        // BaseInvoker adds uid and app to these params before posting.
        executePost("ads.track", new RequestParams("network", networkIdent));
    }

    public static class Response {
        public Boolean status;
    }
}
