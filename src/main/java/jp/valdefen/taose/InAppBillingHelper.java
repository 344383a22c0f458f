/*
 * Receives Unity's purchase call: buyItem stores the chosen index in itemIndex and starts a
 * billing-support check, whose reply reaches the registered observer. init must run before
 * buyItem.
 */
package jp.valdefen.taose;

import jp.valdefen.inappbilling.BillingService;

/**
 * @brief Unityからのアプリ内課金の窓口
 */
public class InAppBillingHelper {
	public static int itemIndex = 0;
	private static BillingService billingService;

	public static void init(BillingService service) { billingService = service; }

	/** Unityから呼ばれる */
	public static void buyItem(int index) {
		itemIndex = index;
		billingService.checkBillingSupported();
	}
}
