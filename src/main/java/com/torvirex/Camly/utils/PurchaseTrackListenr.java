/*
 * Handles the reply to a purchase-tracking request and clears the app setting that marks old
 * purchases as sent to the server when the request did not succeed.
 */
package com.torvirex.Camly.utils;

import android.content.Context;

import com.torvirex.Camly.service.invokers.ApiListener;
import com.torvirex.Camly.service.invokers.PurchaseTrackInvoker;

public class PurchaseTrackListenr implements ApiListener<PurchaseTrackInvoker.Response>{
	private Context context;
	public PurchaseTrackListenr(Context context) {
		this.context = context;
	}
	
	@Override
	public void onDataLoad(PurchaseTrackInvoker.Response data, Throwable error) {
		// A null status is tested before it is unboxed, so it counts as a failure instead of
		// throwing.
		if (error!=null || data==null || data.status==null || !data.status  ){
			new SettingsApp(context).setOldPurchasesSendToServer(false);
		}
	}
}
