/*
 * Keeps every order the store reports in the SQLite table history, one row per orderId, and
 * answers counts and listings of rows whose state is PURCHASED. BillingService writes rows and
 * PurchasedHistoryActivity lists them; each instance opens its own writable connection to
 * purchase.db.
 */
package jp.valdefen.inappbilling;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchaseDatabase {
	/**
	 * Because states are stored as ordinals, this filter reads state = 0.
	 */
	private static final String PURCHASED = "state = " + Consts.PurchaseState.PURCHASED.ordinal();
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDb = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE history (orderId TEXT PRIMARY KEY, productId TEXT, state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	void updatePurchase(String orderId, String productId, Consts.PurchaseState state, long purchaseTime, String developerPayload) {
		mDb.execSQL("INSERT OR REPLACE INTO history VALUES (?, ?, ?, ?, ?)", new Object[] {orderId, productId, state.ordinal(), purchaseTime, developerPayload});
	}

	public int queryPurchasedItemsByDeveloperPayload(String developerPayload) {
		// Counts purchased rows whose payload equals the argument exactly; 0 when none match.
		return (int) DatabaseUtils.queryNumEntries(mDb, "history", PURCHASED + " AND developerPayload = ?", new String[] {developerPayload});
	}

	Cursor queryPurchasedItems() {
		// rowid is renamed _id because cursor adapters need that column; purchaseTime is in
		// milliseconds, so it is divided by 1000 before datetime formats it as local time.
		return mDb.rawQuery("SELECT rowid AS _id, productId, datetime(purchaseTime / 1000, 'unixepoch', 'localtime') AS date FROM history WHERE "
			+ PURCHASED + " ORDER BY purchaseTime", null);
	}
}
