/*
 * Launches TaoseActivity under Robolectric with the MarketBillingService stub bound and
 * stubs/daily_present.txt served as the daily present. It then prints the view tree, the dialog's
 * message if a dialog appeared, and the messages sent to Unity.
 */
package jp.valdefen.taose;

import android.view.*;
import android.widget.TextView;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import jp.valdefen.server.GameServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The start command, not a test: TaoseActivity in Robolectric, with the store and game server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Reuses the test setup, so binds reach the unpaid MarketBillingService and the Unity
		// message list starts empty.
		new TaoseActivityTest().installStore();
		GameServer.start(RuntimeEnvironment.getApplication().getString(R.string.url_daily_present), new File("stubs/daily_present.txt"));
		View content = Robolectric.setupActivity(TaoseActivity.class).findViewById(android.R.id.content);
		// Polls up to 30 times at 100 ms intervals, about 3 seconds, because the present is
		// fetched on a background thread; idling the main looper lets onPostExecute show the
		// dialog.
		for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		print(content, "");
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + (dialog == null ? "none" : Shadows.shadowOf(dialog).getMessage()) + "\nsent to Unity: " + UnityPlayer.messages);
	}

	/**
	 * Depth-first: each view is printed two spaces deeper than its parent, with its resource entry
	 * name when its id is positive, its text when it is a TextView, and whether it is shown.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + (view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "")
			+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "") + (view.isShown() ? " shown" : " hidden"));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
