/*
 * Posts to "upgrade.get" through BaseInvoker and reads the JSON answer with Gson into an
 * HttpResponse whose result is an UpgradeBannerModel.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.torvirex.Camly.service.model.HttpResponse;
import com.torvirex.Camly.service.model.UpgradeBannerModel;

/**
 * Fetches the current upgrade offer from the "upgrade.get" endpoint; a null result means there is none.
 */
public class UpgradeBannerInvoker extends BaseInvoker<UpgradeBannerModel> {

    public UpgradeBannerInvoker(Context context, ApiListener<UpgradeBannerModel> apiListener) {
        super(context, apiListener);
    }

    @Override
    protected HttpResponse<UpgradeBannerModel> parseResponse(byte[] response) {
        // The TypeToken keeps the generic type so Gson builds an UpgradeBannerModel as the result.
        // Fields missing from the JSON keep their Java defaults.
        return new Gson().fromJson(new String(response), new TypeToken<HttpResponse<UpgradeBannerModel>>(){}.getType());
    }

    public void send() {
        // Empty params: only the uid and app that BaseInvoker adds are sent.
        executePost("upgrade.get", new RequestParams());
    }
}
