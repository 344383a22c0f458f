/*
 * Holds one registered observer and forwards billing callbacks to it; a later register replaces
 * the earlier observer.
 */
package jp.valdefen.inappbilling;

import java.util.function.Consumer;

public class ResponseHandler {
	private static volatile PurchaseObserver sPurchaseObserver;

	public static void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/** オブザーバのHandler経由で呼ぶ */
	static void post(Consumer<PurchaseObserver> call) {
		// Reads the volatile field once, so the null check and the posted call use the same
		// observer; with no observer registered, the callback is dropped.
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.mHandler.post(() -> call.accept(observer));
		}
	}
}
