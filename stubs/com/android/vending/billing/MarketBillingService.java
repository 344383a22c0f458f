/* Stand-in for the app store's billing service: unpaid (RESULT_USER_CANCELED) unless a test sets paid. */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.valdefen.inappbilling.Consts;

public class MarketBillingService extends Service {
	public static boolean paid;
	private final JSONArray orders = new JSONArray();

	@Override
	public IBinder onBind(Intent intent) {
		return new IMarketBillingService.Stub() {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				String method = request.getString(Consts.BILLING_REQUEST);
				boolean purchase = method.equals(Consts.METHOD_REQUEST_PURCHASE);
				// Unlike the Market service, no PURCHASE_INTENT or REQUEST_ID comes back and no
				// checkout is shown. A purchase succeeds or fails only by the static paid flag.
				if (purchase && paid) {
					JSONObject order = new JSONObject(Map.of("orderId", "order" + orders.length(),
						"productId", request.getString(Consts.ITEM_ID), "purchaseState", Consts.PurchaseState.PURCHASED.ordinal(),
						"purchaseTime", System.currentTimeMillis(), "developerPayload", request.getString(Consts.DEVELOPER_PAYLOAD)));
					orders.put(order);
					send(new JSONArray().put(order));
				} else if (method.equals(Consts.METHOD_RESTORE_TRANSACTIONS)) {
					send(orders);
				}
				Bundle response = new Bundle();
				response.putInt(Consts.RESPONSE_CODE, (purchase && !paid ? Consts.ResponseCode.RESULT_USER_CANCELED : Consts.ResponseCode.RESULT_OK).ordinal());
				return response;
			}
		};
	}

	private void send(JSONArray sent) {
		sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
			.putExtra(Consts.INAPP_SIGNED_DATA, new JSONObject(Map.of("orders", sent)).toString()));
	}
}
