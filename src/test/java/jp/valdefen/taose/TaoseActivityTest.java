/*
 * Robolectric tests of TaoseActivity together with the billing, config and daily-present code, run
 * against the stub store, Unity, ads, analytics and game server. installStore runs before each
 * test, so every test starts with an unpaid store bound and no recorded Unity messages. buy drives
 * a purchase from Unity's side and returns the dialog it raised; logged checks output written
 * through ShadowLog.
 */
package jp.valdefen.taose;

import static android.content.DialogInterface.*;
import static android.view.KeyEvent.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.os.Process;
import android.view.*;
import com.android.vending.billing.MarketBillingService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import jp.valdefen.inappbilling.*;
import jp.valdefen.server.GameServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TaoseActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The store stand-in installed, unpaid. */
	@Before
	public void installStore() {
		MarketBillingService.paid = false;
		UnityPlayer.messages.clear();
		// Any bind that resolves to the store package gets this binder, so BillingService calls
		// MarketBillingService in-process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"),
			Robolectric.setupService(MarketBillingService.class).onBind(null));
	}

	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	private static ActivityController<TaoseActivity> launch() {
		return Robolectric.buildActivity(TaoseActivity.class).setup();
	}

	private static boolean wakeLockHeld() {
		// Only the most recently created wake lock is checked, so after a second launch the check
		// reflects that launch.
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	/** Unity buys an item; the dialog shown, its button (if not 0) clicked. */
	private static AlertDialog buy(int index, int button) {
		InAppBillingHelper.buyItem(index);
		// The first idle runs the queued reply and observer callback that raise the dialog; the
		// second idle runs whatever the button click posted.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (button != 0) dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void launchShowsUnityAndBannerAndHoldsWakeLock() {
		TaoseActivity activity = launch().get();
		// The Unity view is expected to be the first child of UnityLayout.
		assertSame(activity.mUnityPlayer.getView(), ((ViewGroup) activity.findViewById(R.id.UnityLayout)).getChildAt(0));
		assertTrue(wakeLockHeld() && logged("Analytics", "/start"));
		assertEquals(VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(GONE, activity.findViewById(R.id.text_purchase_status).getVisibility());
		// commit writes synchronously, so the second launch reads screenLockMode as true and is
		// expected to hold no wake lock.
		app.getSharedPreferences("config", 0).edit().putBoolean("screenLockMode", true).commit();
		launch();
		assertFalse(wakeLockHeld());
	}

	@Test
	public void pauseAndResumeHandOverWakeLockAndSound() {
		ActivityController<TaoseActivity> controller = launch().pause();
		assertTrue(AppHelper.soundResume == 1 && !wakeLockHeld() && logged("Unity", "pause"));
		controller.resume();
		assertTrue(AppHelper.soundResume == 0 && wakeLockHeld());
		// With the keyguard in restricted input mode, resume is expected to leave soundResume at 1
		// until USER_PRESENT arrives, and destroy is expected to unregister that receiver.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		controller.pause().resume();
		assertEquals(1, AppHelper.soundResume);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		assertEquals(0, AppHelper.soundResume);
		controller.pause().stop().destroy();
		assertFalse(wakeLockHeld() || shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
	}

	@Test
	public void backGoesToUnityAndLongMenuIsSwallowed() throws Exception {
		TaoseActivity activity = launch().get();
		KeyEvent event = new KeyEvent(ACTION_DOWN, KEYCODE_BACK);
		// Back is expected to go to Unity, which logs keyUp 4, the value of KEYCODE_BACK.
		assertTrue(activity.onKeyDown(KEYCODE_BACK, event) && activity.onKeyUp(KEYCODE_BACK, event) && logged("Unity", "keyUp 4"));
		// The only difference between this call and the next is the 300 ms wait, so the expected
		// change from false to true depends on elapsed time.
		assertFalse(activity.onKeyDown(KEYCODE_MENU, event));
		Thread.sleep(300);
		assertTrue(activity.onKeyDown(KEYCODE_MENU, event));
		activity.onConfigurationChanged(new Configuration());
		assertTrue(logged("Unity", "configurationChanged"));
	}

	@Test
	public void menuQuitsOrOpensHistoryInShopMode() {
		// Runs twice: outside shop mode the first menu item should finish the activity and kill
		// the process; in shop mode it should open PurchasedHistoryActivity.
		for (boolean shop : new boolean[] {false, true}) {
			AppHelper.setShopMode(shop);
			TaoseActivity activity = launch().get();
			RoboMenu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
			assertEquals(activity.getString(shop ? R.string.menu_purchased_history : R.string.menu_quit_app), menu.getItem(0).getTitle());
			activity.onOptionsItemSelected(menu.getItem(0));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(shop, started != null && started.getComponent().getClassName().equals(PurchasedHistoryActivity.class.getName()));
			assertEquals(!shop, activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
		}
	}

	@Test
	public void dailyPresentShownOnceADayWhenServed() throws Exception {
		// Runs AsyncTask work on the calling thread, so each fetch completes inside launch or
		// resume.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File file = File.createTempFile("present", ".txt");
		HttpServer server = GameServer.start(app.getString(R.string.url_daily_present), file);
		ActivityController<TaoseActivity> controller = launch();
		// Written after launch, so the launch's fetch reads an empty file and shows nothing. The
		// loop then expects 0, 1, 1 dialogs: shown on the next resume, not again on the same day.
		Files.writeString(file.toPath(), "剣 半額");
		for (int shown : new int[] {0, 1, 1}) {
			ShadowLooper.idleMainLooper();
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
			controller.pause().resume();
		}
		server.stop(0);
		assertEquals("剣 半額", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void unpaidPurchaseNamesItemAndRecordsNothing() {
		launch();
		// Index 6 is cristal in Consts order, expected to appear as クリスタル; the unpaid store
		// answers RESULT_USER_CANCELED, so nothing reaches Unity.
		assertTrue(shadowOf(buy(6, BUTTON_POSITIVE)).getMessage().toString().contains("クリスタル"));
		assertTrue(logged("TaoseActivity", "user canceled purchase") && UnityPlayer.messages.isEmpty());
	}

	@Test
	public void paidPurchaseIsRecordedAndRestoredOnFirstLaunchOnly() {
		MarketBillingService.paid = true;
		launch();
		// Index 1 is waru_30000 in Consts order.
		buy(1, BUTTON_POSITIVE);
		assertEquals(List.of("ItemShop.buyItem(waru_30000)"), UnityPlayer.messages);
		// a new install's first launch restores it
		app.getSharedPreferences("config", 0).edit().clear().commit();
		app.deleteDatabase("purchase.db");
		UnityPlayer.messages.clear();
		// The tracker logs page views only on dispatch, and the test expects pause to trigger it.
		launch().pause();
		assertTrue(UnityPlayer.messages.contains("ItemShop.buyItem(waru_30000)") && logged("Analytics", "/buy/waru_30000"));
		assertEquals(1, Robolectric.setupActivity(PurchasedHistoryActivity.class).getListAdapter().getCount());
		UnityPlayer.messages.clear();
		// This launch finds a stored version code, so no restore is expected and nothing is sent.
		launch();
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void adRemoverHidesBannerForGood() {
		MarketBillingService.paid = true;
		TaoseActivity activity = launch().get();
		// Index 7 is ads_remover; the banner must also stay INVISIBLE on a fresh launch.
		buy(7, BUTTON_POSITIVE);
		assertEquals(INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(INVISIBLE, launch().get().findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void noStoreShowsWarning() {
		// Makes bindService fail, so BillingService reports RESULT_SERVICE_UNAVAILABLE itself;
		// button 0 leaves the dialog unclicked.
		shadowOf(app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		assertEquals(launch().get().getString(R.string.dialog_message_unsupport_billing), shadowOf(buy(0, 0)).getMessage());
	}

	@Test
	public void termsButtonOpensTermsPage() {
		TaoseActivity activity = launch().get();
		// The purchase dialog's neutral button is expected to open the url_terms page with
		// ACTION_VIEW.
		buy(0, BUTTON_NEUTRAL);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.url_terms), intent.getDataString());
	}
}
