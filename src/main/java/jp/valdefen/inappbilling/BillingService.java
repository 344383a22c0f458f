/*
 * Sends billing requests to the app store's billing service and turns its replies and purchase
 * broadcasts into observer callbacks. Each public request method builds a BillingRequest. The
 * request binds to the store package, sends its Bundle once connected, unbinds, and passes the
 * reply code to its own responseCodeReceived override, which posts to the observer through
 * ResponseHandler. Purchase results arrive separately as a PURCHASE_STATE_CHANGED broadcast: each
 * order in it is written to PurchaseDatabase before it is reported. setContext must run before any
 * request, because it attaches the context that getPackageName, bindService and registerReceiver
 * use, and it creates the database.
 */
package jp.valdefen.inappbilling;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;

public class BillingService extends Service {
	private static final String TAG = "BillingService";

	private PurchaseDatabase mDb;

	/** 要求ごとにストアへ接続し、接続してから送る */
	class BillingRequest implements ServiceConnection {
		final Bundle mRequest = new Bundle();

		/**
		 * Every request carries its method name, API version 1 and this app's package name;
		 * subclasses add their own keys after calling super.
		 */
		BillingRequest(String method) {
			mRequest.putString(Consts.BILLING_REQUEST, method);
			mRequest.putInt("API_VERSION", 1);
			mRequest.putString("PACKAGE_NAME", getPackageName());
		}

		/**
		 * Default handling, used by the plain support check: only RESULT_OK counts as supported,
		 * so any other code, including RESULT_SERVICE_UNAVAILABLE from a failed bind, reports
		 * false.
		 */
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(observer -> observer.onBillingSupported(responseCode == ResponseCode.RESULT_OK));
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ResponseCode responseCode;
			try {
				// ResponseCode.valueOf maps the reply's integer, so an unknown number becomes
				// RESULT_ERROR instead of throwing.
				responseCode = ResponseCode.valueOf(IMarketBillingService.Stub.asInterface(service).sendBillingRequest(mRequest).getInt(Consts.RESPONSE_CODE));
			} catch (RemoteException e) {
				Log.w(TAG, "billing service crashed", e);
				responseCode = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
			}
			// Unbinds before reporting, so each request holds the connection for a single call and
			// the next request binds afresh.
			unbindService(this);
			responseCodeReceived(responseCode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mDeveloperPayload;

		RequestPurchase(String itemId, String developerPayload) {
			super(Consts.METHOD_REQUEST_PURCHASE);
			mRequest.putString(Consts.ITEM_ID, itemId);
			mRequest.putString(Consts.DEVELOPER_PAYLOAD, mDeveloperPayload = developerPayload);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(observer -> observer.onRequestPurchaseResponse(this, responseCode));
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(Consts.METHOD_RESTORE_TRANSACTIONS);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.post(observer -> observer.onRestoreTransactionsResponse(this, responseCode));
		}
	}

	public void setContext(Context context) {
		attachBaseContext(context);
		mDb = new PurchaseDatabase(context);
		// Exported so that the store, a separate package, can deliver the purchase broadcast to
		// this receiver.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
			}
		}, new IntentFilter(Consts.ACTION_PURCHASE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
	}

	public void checkBillingSupported() {
		request(new BillingRequest("CHECK_BILLING_SUPPORTED"));
	}

	/**
	 * The payload is also kept in mDeveloperPayload, so onRequestPurchaseResponse can read it back
	 * from the request object.
	 */
	public void requestPurchase(String itemId, String developerPayload) {
		request(new RequestPurchase(itemId, developerPayload));
	}

	public void restoreTransactions() {
		request(new RestoreTransactions());
	}

	private void request(BillingRequest request) {
		// setPackage limits the bind to the store package, so only that package's service can
		// receive the request.
		if (!bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"), request, Context.BIND_AUTO_CREATE)) {
			Log.w(TAG, "no billing service");
			// When the bind is refused, for example when no store is installed, the reply code is
			// produced here, so the caller still gets a callback.
			request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so no client binds to this class; its Context methods work through the
		// base context attached in setContext.
		return null;
	}

	/**
	 * Example: {"orders":[{"orderId":"order0","productId":"waru_30000","purchaseState":0,...}]}
	 * stores one PURCHASED row under key order0, then posts onPurchaseStateChange(PURCHASED,
	 * "waru_30000", 1, time, payload). A malformed order stops the loop with a log entry; orders
	 * before it stay saved.
	 */
	private void purchaseStateChanged(String signedData) {
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				PurchaseState state = PurchaseState.valueOf(order.getInt("purchaseState"));
				String productId = order.getString("productId");
				long purchaseTime = order.getLong("purchaseTime");
				// optString gives an empty string when the payload is absent, whereas the get
				// calls above throw JSONException.
				String developerPayload = order.optString("developerPayload");
				// INSERT OR REPLACE is keyed by orderId, so a restored or repeated order
				// overwrites its row instead of adding a second one.
				mDb.updatePurchase(order.getString("orderId"), productId, state, purchaseTime, developerPayload);
				ResponseHandler.post(observer -> observer.onPurchaseStateChange(state, productId, 1, purchaseTime, developerPayload));
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase data", e);
		}
	}
}
