/*
 * Lists purchased items oldest first, with the product id on the first line and the local purchase
 * time on the second, using the cursor that PurchaseDatabase builds.
 */
package jp.valdefen.inappbilling;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

public class PurchasedHistoryActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
			new PurchaseDatabase(this).queryPurchasedItems(), new String[] {"productId", "date"},
			new int[] {android.R.id.text1, android.R.id.text2}, 0));
	}
}
