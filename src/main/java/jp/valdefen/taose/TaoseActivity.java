/*
 * Main game activity that hosts the Unity player view, an AdMob banner and the in-app billing
 * flow, and keeps the screen awake while it runs. onCreate builds the config, wake lock, Unity
 * view, billing service, observer and banner. The lifecycle methods then pair up: onStart and
 * onResume resume Unity and acquire the wake lock, while onPause and onStop pause it and release
 * the lock. A purchase starts when the billing service reports support. The observer shows a terms
 * dialog for the item at InAppBillingHelper.itemIndex, sends the request, and on a completed
 * purchase tells Unity through UnitySendMessage, hiding ads for the ad-remover item.
 */
package jp.valdefen.taose;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.util.EnumMap;
import java.util.HashMap;

import jp.valdefen.inappbilling.BillingService;
import jp.valdefen.inappbilling.Consts;
import jp.valdefen.inappbilling.PurchaseDatabase;
import jp.valdefen.inappbilling.PurchaseObserver;
import jp.valdefen.inappbilling.PurchasedHistoryActivity;
import jp.valdefen.inappbilling.ResponseHandler;

public class TaoseActivity extends Activity {

	public static final int REQUEST_SHOW_ITEM_LIST = 10; // アプリ内課金
	
	private static final String TAG = "TaoseActivity";
	private static String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	/**
	 * Threshold used by onKeyDown to decide when a held MENU key counts as a long press.
	 */
	private static final long	LONG_PRESS_TIME 			= 200;	//!< 長押し判定時間(ミリ秒)
	/**
	 * Time of the last recorded MENU key-down. Zero means no press is in progress; onKeyUp resets
	 * it, and it is static, so it is shared by every instance.
	 */
	private static long			timer						= 0;	//!< タイマー(ミリ秒)
	private static final int	MENU_ID_APP_END				= 1;	//!< 「アプリ終了」メニューで使用するID
	/**
	 * Set to the newest instance in onCreate.
	 */
	private static Activity		act							= null;

	public UnityPlayer	mUnityPlayer;	//!< ゲーム部分(OpenGL)
	private AdView 		mAdView;		//!< AdMob広告
	/**
	 * Mirrors the ad-visibility flag read from config at creation; enabledAd updates it after an
	 * ad-remover purchase.
	 */
	private boolean		enableAdView = true;
	private Config		config;
	private KeyguardManager    keyGuardMng;
	private BroadcastReceiver  receiver;
	private PowerManager.WakeLock mWakeLock;	//!< The wake lock that we will hold when the game is running.
	
	// ゲーム内メニュー操作
	private enum EOptionsMenu {
		QUIT,
	};
	
	/**
	 * Id of the last item added by onCreateOptionsMenu; onPrepareOptionsMenu looks the item up by
	 * this id to retitle it.
	 */
	private int					menuID;
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
	static {
		// Ids are handed out from 0 in the order of the puts, so QUIT gets 0. The id doubles as an
		// index into the OptionsMenuLabels string array.
		int idx = 0;
		OPTIONS_MENU_ID.put( EOptionsMenu.QUIT, idx++ );
	}
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
	static {
		OPTIONS_MENU_ICON.put( EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel );
	}
	/**
	 * Reverse of OPTIONS_MENU_ID, built from it below, so onOptionsItemSelected can map a selected
	 * item id back to its enum value.
	 */
	private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();
	static {
		for( EOptionsMenu value : EOptionsMenu.values() ) {
			OPTIONS_MENU_VALUE.put( OPTIONS_MENU_ID.get( value ), value );
		}
	}
	
	// アプリ内課金
	private TextView purchaseStatusText;
	private ValdefenPurchaseObserver purchaseObserver;
	private Handler handler = new Handler();
	private BillingService billingService;	//!< アプリ内課金用
	/**
	 * Filled in by onBillingSupported and read later by the dialog's continue button when the
	 * purchase is sent.
	 */
	private String itemId = "";
	
	/**
	 * Parallel to itemCodeId: the same index gives an item's display-name resource and its billing
	 * product id.
	 */
	static final int[] itemNameId = {R.string.item_name_waru10000, R.string.item_name_waru30000, R.string.item_name_waru55000,
		R.string.item_name_waru130000, R.string.item_name_waru200000, R.string.item_name_waru300000,
		R.string.item_name_cristal, R.string.item_name_removeads};
	static final String[] itemCodeId = {Consts.ITEM_ID_WARU_10000, Consts.ITEM_ID_WARU_30000, Consts.ITEM_ID_WARU_55000,
		Consts.ITEM_ID_WARU_130000, Consts.ITEM_ID_WARU_200000, Consts.ITEM_ID_WARU_300000,
		Consts.ITEM_ID_CRISTAL, Consts.ITEM_ID_ADS_REMOVER};
	
	/**
	 * @brief アプリ内課金のオブザーバ
	 *
	 */
	private class ValdefenPurchaseObserver extends PurchaseObserver {
		/**
		 * Queried by developer payload to tell whether a sent request has already been recorded as
		 * purchased.
		 */
		private PurchaseDatabase mDb;
		private Activity mActivity;
		
		public ValdefenPurchaseObserver(Handler handler, Activity activity) {
			super(activity, handler);
			mDb = new PurchaseDatabase(activity);
			mActivity = activity;
		}

		/**
		 * The billing service calls this with the support check result. On support it builds the
		 * terms dialog for the selected item; otherwise it only shows a warning.
		 */
		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
			if (supported) {
				// The index must lie within 0..7, the shared length of the two item arrays, or the
				// lookups below throw.
				int index = InAppBillingHelper.itemIndex;
				itemId = itemCodeId[index];
				String purchaseConfirmMessage = String.format(getString(R.string.dialog_message_terms_conditions), getString(itemNameId[index]));
				// 利用規約を表示させるダイアログ
				AlertDialog.Builder termsDialogBuilder = new AlertDialog.Builder(mActivity);
				termsDialogBuilder.setTitle(R.string.dialog_title_terms_conditions);
				termsDialogBuilder.setMessage(purchaseConfirmMessage);
				termsDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);
				termsDialogBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//利用規約を見る
						Uri webpage = Uri.parse(getString(R.string.url_terms));
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						startActivity(intent);
					}
				});
				// Continuing sends the purchase with the current time in milliseconds as the
				// developer payload. onRequestPurchaseResponse later counts recorded purchases by
				// that payload.
				termsDialogBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//購入を続ける
						billingService.requestPurchase(itemId, String.valueOf(System.currentTimeMillis()));
					}
				});
				AlertDialog alertDialog = termsDialogBuilder.create();
				alertDialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.dialog_title_warning);
				builder.setMessage(R.string.dialog_message_unsupport_billing);
				builder.setPositiveButton(R.string.dialog_button_ok, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			hidePurchaseStatusText();
			// Only the PURCHASED state triggers any action; other states just hide the status
			// text.
			if (purchaseState.equals(Consts.PurchaseState.PURCHASED)) {
				if( itemId.equals(Consts.ITEM_ID_ADS_REMOVER) ) {	// アド広告非表示
					// Tracking happens only while config still has ads enabled, so a repeated
					// ad-remover notification is sent to analytics once.
					if( config.getEnableAdView() ) {
						AnalyticsHelper.trackPageView("/buy/" + itemId); // 非表示フラグが前回と違う場合のみ送信
					}
					config.setEnableAdView(false);
					enabledAd(false);
				} else { // 商品購入
					AnalyticsHelper.trackPageView("/buy/" + itemId);
				}
				// Every purchased item, including the ad remover, is forwarded to the Unity
				// ItemShop object by id.
				UnityPlayer.UnitySendMessage("ItemShop", "buyItem", itemId);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			// After a successful send, the status text is shown only if no purchase with this
			// payload is recorded yet. For example, a count of 0 shows it, while a count of 1
			// hides it.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
				int purchasedCount = mDb.queryPurchasedItemsByDeveloperPayload(request.mDeveloperPayload);
				if (purchasedCount > 0) {
					hidePurchaseStatusText();
				} else {
					purchaseStatusText.setVisibility(View.VISIBLE);
				}
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
			} else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
				Log.i(TAG, "service unavailable");
			} else {
				Log.i(TAG, "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				
			}
		}
		/**
		 * The field changes at once, but the view update is posted through the handler created
		 * with the activity, so it runs on that handler's thread.
		 */
		private void enabledAd(final boolean enabled) {
			enableAdView = enabled;
			handler.post( new Runnable() {
				@Override
				public void run() {
					if( enabled ) mAdView.setVisibility( View.VISIBLE );
					else		  mAdView.setVisibility( View.INVISIBLE );
				}
			});
		}
		private void hidePurchaseStatusText() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					purchaseStatusText.setVisibility(View.GONE);
				}		
			});
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// act must be set before anything else in onCreate so static users see this instance.
		act = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// アプリ設定を読み込む
		config = new Config(this.getApplicationContext());
		
		// スリープ禁止
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held. It is
        // acquired only when config allows, in AcquireWakeLock.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        // Acquired in both onStart and onResume; one release frees it.
        mWakeLock.setReferenceCounted(false);
		
		// アプリユーティリティの初期化
		AppHelper.init(this);
		AppHelper.setConfig(config);
		
		// Unity部を設定
		mUnityPlayer = new UnityPlayer(this);
		// The GLES mode comes from the Unity player's settings and falls back to 1 when none is
		// stored.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		FrameLayout layout = (FrameLayout) findViewById(R.id.UnityLayout);	
		layout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				
		// アプリ内課金 初期化
		purchaseObserver = new ValdefenPurchaseObserver( handler, this);
		billingService = new  BillingService();
		billingService.setContext( this );
		InAppBillingHelper.init(billingService);		

		//広告作成
        mAdView = (AdView)this.findViewById(R.id.adView);               
        AdRequest request = new AdRequest();                // 広告リクエスト       
        mAdView.loadAd( request );                          // 広告をロード.
    
		// Initial banner visibility follows the saved flag. INVISIBLE keeps the ad's layout space,
		// unlike GONE.
		enableAdView = config.getEnableAdView();
		if( enableAdView ) {
			mAdView.setVisibility( View.VISIBLE );
		} else {
			mAdView.setVisibility( View.INVISIBLE );
		}
		
		purchaseStatusText = (TextView) findViewById(R.id.text_purchase_status);		
		// The status text stays hidden until a sent purchase request is still waiting for its
		// purchase record.
		purchaseStatusText.setVisibility(View.GONE);
		
		AnalyticsHelper.init(this);
		HttpHelper.init(this, config);
		
		// 非活性時サウンド再開用
		receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// On unlock, this clears the soundResume flag that onPause set. This completes the
				// resume that resumeUnitySound deferred while the keyguard was up.
				if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())){
					if(AppHelper.soundResume == 1){
						AppHelper.soundResume = 0;	
					}
				}
			}
		};
		keyGuardMng = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
	}
	/**
	 * When the keyguard is not restricting input, the flag is cleared at once. Otherwise clearing
	 * waits for ACTION_USER_PRESENT. The receiver is registered here on every resume and
	 * unregistered in onPause, so each registration has one matching release.
	 */
	private void resumeUnitySound() {
		// 非活性時サウンド再開
		if (!(keyGuardMng.inKeyguardRestrictedInputMode())){
			if(AppHelper.soundResume == 1){
				AppHelper.soundResume = 0;	
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver, filter);		
	}
	
	/**
	 * アクティビティ破棄
	 */
	@Override
	protected void onDestroy()
	{
		// Releasing here covers the case where the activity is destroyed while the lock is still
		// held.
		ReleaseWakeLock();
		super.onDestroy();	// 親のonDestroy()を呼び出す
	}

	/**
	 * 再開
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// 日替わり商品のポップアップ
		HttpHelper.runDailyPresentChecker();
		mUnityPlayer.resume();

		// 非活性時サウンド再開
		resumeUnitySound();

		AcquireWakeLock();
	}
			
	/**
	 * 停止.
	 */
	@Override
	protected void onPause()
	{
		// 非活性時サウンド再開用
		unregisterReceiver(receiver);
		// Marks sound as needing a resume; resumeUnitySound or the receiver clears it again.
		AppHelper.soundResume = 1;
		
		ReleaseWakeLock();
		mUnityPlayer.pause();
		super.onPause();
		// Google Analytics
		AnalyticsHelper.dispatch();
	}
	
	/**
	 * 開始.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		mUnityPlayer.resume();
		AcquireWakeLock();
		
		// アプリ内課金
		ResponseHandler.register(purchaseObserver);
		// A stored last version code of 0 is treated as the first launch, and prior purchases are
		// restored from the billing server.
		if (config.getLastVersionCode() == 0) {
			// 初回起動時、復元をチャレンジする
			billingService.restoreTransactions(); 
		}
		AdRequest request = new AdRequest();
		mAdView.loadAd( request );
		// Google Analytics
		AnalyticsHelper.trackPageView("/start");
		AnalyticsHelper.dispatch();
	}
	
	/**
	 * 停止.
	 */
	@Override
	protected void onStop()
	{
		ReleaseWakeLock();
		mUnityPlayer.pause();
		super.onStop();
	}

	 /**
	 * 構成変更
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		mUnityPlayer.configurationChanged(config);
	}
		
	/**
	 * ボタン押下.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		// BACK goes to Unity, and other keys go to the default handling. For MENU, the first press
		// records the time. A later key-down more than 200 ms after the recorded time is consumed.
		// A sooner one just moves the recorded time forward. For example, downs at 0, 150 and 400
		// ms give a reset at 150, then 400-150=250>200, so the press is consumed.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			ret = mUnityPlayer.onKeyDown(keyCode, event);
		}
		else if( keyCode == KeyEvent.KEYCODE_MENU ) {
			// メニューの遷移
			if( timer == 0 ) {
				timer = System.currentTimeMillis();
			} else {
				if( System.currentTimeMillis() - timer > LONG_PRESS_TIME ) {
					ret = true;
				} else {
					timer = System.currentTimeMillis();
				}
			}
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
		
	/**
	 * ボタン押下(上昇時)
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if( keyCode == KeyEvent.KEYCODE_MENU ) {
			// Releasing MENU ends the long-press measurement so the next press starts fresh.
			timer = 0;
		}
		return ( keyCode == KeyEvent.KEYCODE_BACK ) ? mUnityPlayer.onKeyUp(keyCode, event)
													: super.onKeyUp(keyCode, event);
	}
	
	/**
	 * 「メニュー」キーが押下された際に、メニューを動的に生成する為に呼ばれる
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		String[] menuList = getResources().getStringArray(R.array.OptionsMenuLabels);
		for( EOptionsMenu menuVal : EOptionsMenu.values() ) {
			int menuId = OPTIONS_MENU_ID.get( menuVal );
			menuID = menuId;
			// The label is picked by id, so the OptionsMenuLabels array needs an entry for each
			// assigned id.
			MenuItem item = menu.add( Menu.NONE, menuId, Menu.NONE, menuList[menuId] );
			item.setIcon( OPTIONS_MENU_ICON.get(menuVal) );
		}
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(menuID);
		// The single menu item is retitled each time the menu opens: purchase history in shop
		// mode, quit otherwise.
		if (AppHelper.getShopMode()) {
			item.setTitle(getString(R.string.menu_purchased_history));
		} else {
			item.setTitle(getString(R.string.menu_quit_app));
		}
		return true;
	}
	/**
	 * メニューが選択された時に呼ばれる.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		final int menuId = item.getItemId();
		if( OPTIONS_MENU_VALUE.containsKey( menuId ) ) {
			EOptionsMenu menuVal = OPTIONS_MENU_VALUE.get( menuId );
			switch( menuVal ) {
				case QUIT:
					// The same QUIT entry opens the purchase history screen in shop mode. Outside
					// shop mode it finishes the activity and kills the process.
					if (AppHelper.getShopMode()) {
						// アプリ内課金で購入済み表示画面を出す
						Intent intent = new Intent(TaoseActivity.this, PurchasedHistoryActivity.class);
						startActivity( intent );
					} else {
						// アプリ終了
						super.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					break;
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	/**
	 * スリープ無効にする
	 */
	public void AcquireWakeLock() {
		// The lock is taken only when config's screen-lock mode is off. Because it is not
		// reference counted, acquiring it in both onStart and onResume still needs only one
		// release.
		if ( !config.getScreenLockMode() ) {
			// 通常時スリープ不許可モード
			if ( mWakeLock != null )
			{
				// スリープ不許可
				mWakeLock.acquire();
			}			
		}
	}
	
	/**
	 * Returns true only when a held lock was actually released; a null or unheld lock gives false.
	 */
	public boolean ReleaseWakeLock() {
		boolean ret = false;
		if ( mWakeLock != null )
		{
			if ( mWakeLock.isHeld() )
			{
				// スリープ許可
				mWakeLock.release();
				ret = true;
			}
		}
		return ret;
	}
}
