/*
 * Reports one completed purchase to the server's "order.track" call, posting the product id as
 * "sku" and the order id as "oid". The JSON reply is parsed into a status flag the same way as in
 * the other invokers.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

public class PurchaseTrackInvoker extends BaseInvoker<PurchaseTrackInvoker.Response> {

    public PurchaseTrackInvoker(Context context, ApiListener<Response> mApiListener) {
        super(context, mApiListener);
    }

    @Override
    protected HttpResponse<Response> parseResponse(byte[] response) {
        return new Gson().fromJson(new String(response), new TypeToken<HttpResponse<Response>>(){}.getType());
    }

    public void send(String orderId, String sku) {

        RequestParams params = new RequestParams();

        params.put("sku", sku);
        params.put("oid", orderId);

        executePost("order.track", params);
    }

    public static class Response {
        public Boolean status;
    }

}
