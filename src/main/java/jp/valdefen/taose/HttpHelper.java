/*
 * Fetches the day's item text from the URL in the url_daily_present resource and shows it in a
 * dialog at most once per calendar day. The network read runs in AsyncTask's background step; the
 * dialog and the saved date happen in onPostExecute on the main thread. init must come first.
 */
package jp.valdefen.taose;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.Scanner;

/** 日替わり商品のポップアップ (1日1回まで) */
public class HttpHelper {
	private static final String TAG = "HttpHelper";
	private static Activity activity;
	private static Config config;

	public static void init(Activity act, Config conf) {
		activity = act;
		config = conf;
	}

	public static void runDailyPresentChecker() {
		// LocalDate.toString gives the ISO yyyy-MM-dd form in the default time zone, the same
		// string saved in Config, so equality means the dialog was already shown today.
		final String today = LocalDate.now().toString();
		if (today.equals(config.getDailyPresentDate())) {
			return;	// 今日は表示済み
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The \A delimiter makes next() return the whole body as one token; an empty body
				// has no token and yields an empty string.
				try (Scanner in = new Scanner(new URL(activity.getString(R.string.url_daily_present)).openStream(), "UTF-8").useDelimiter("\\A")) {
					return in.hasNext() ? in.next().trim() : "";
				} catch (IOException e) {
					Log.w(TAG, "no server: " + e);
					return "";
				}
			}

			@Override
			protected void onPostExecute(String item) {
				if (item.isEmpty()) {
					Log.i(TAG, "no item today");
					return;
				}
				new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_daily_present).setMessage(item)
					.setPositiveButton(R.string.dialog_button_ok, null).show();
				// The date is saved only after the dialog shows, so a failed fetch or an empty
				// reply lets a later call retry the same day.
				config.setDailyPresentDate(today);
			}
		}.execute();
	}
}
