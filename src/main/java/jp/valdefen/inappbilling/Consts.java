/*
 * Names shared by the billing code: the game's product ids, enums that map the store's integer
 * codes, and the Bundle keys, intent actions and method names that BillingService and the store
 * both use.
 */
package jp.valdefen.inappbilling;

public class Consts {
	public static final String ITEM_ID_WARU_10000	= "waru_10000";
	public static final String ITEM_ID_WARU_30000	= "waru_30000";
	public static final String ITEM_ID_WARU_55000	= "waru_55000";
	public static final String ITEM_ID_WARU_130000	= "waru_130000";
	public static final String ITEM_ID_WARU_200000	= "waru_200000";
	public static final String ITEM_ID_WARU_300000	= "waru_300000";
	public static final String ITEM_ID_CRISTAL		= "cristal";
	public static final String ITEM_ID_ADS_REMOVER	= "ads_remover";

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Maps by ordinal, so the enum order must follow the store's numbering: 0 gives RESULT_OK
		 * and 2 gives RESULT_SERVICE_UNAVAILABLE. An out-of-range code such as 7 or -1 becomes
		 * RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int code) {
			return code >= 0 && code < values().length ? values()[code] : RESULT_ERROR;
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * Also maps by ordinal (0 PURCHASED, 1 CANCELED, 2 REFUNDED), but without a range check,
		 * so 3 throws ArrayIndexOutOfBoundsException; PurchaseDatabase stores these ordinals, so
		 * reordering the enum changes how saved rows read.
		 */
		public static PurchaseState valueOf(int code) {
			return values()[code];
		}
	}

	// ストアと共有するキー
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
}
