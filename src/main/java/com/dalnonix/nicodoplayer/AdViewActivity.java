// The ad part of this class is a stand-in for the ad service: no ad network is contacted.
package com.dalnonix.nicodoplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * 広告を表示する画面の基底クラス (Activity)。
 *
 * 広告の部分はスタンドイン: 広告サービスには接続せず、showAdView は表示要求をログに残して
 * フラグを立てるだけ。setPrefAdDiableTimeKey のキーに保存された時刻 (ミリ秒) までは広告を出さない。
 */
public class AdViewActivity extends Activity {
	private static final String LOG_TAG = "AdViewActivity";

	/**
	 * 立てると次の onResume で全面広告を出す (スタンドインではログのみ)
	 */
	protected boolean mInterstitialAdFlg = false;
	/**
	 * 広告を表示中か (スタンドイン)
	 */
	protected boolean mAdViewShown = false;
	private String mPrefAdDisableTimeKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 外部の画面から戻った時の全面広告は一度だけ
		if (mInterstitialAdFlg) {
			mInterstitialAdFlg = false;
			if (!isAdDisabled()) {
				Log.d(LOG_TAG, "interstitial ad (stand-in): " + getClass().getSimpleName());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAdViewShown = false;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 広告を出さない期限 (System.currentTimeMillis の値) を保存するプリファレンスのキー
	 */
	public void setPrefAdDiableTimeKey(String key) {
		mPrefAdDisableTimeKey = key;
	}

	/**
	 * 広告を表示する (スタンドイン)。期限までは表示しない。
	 */
	public void showAdView() {
		if (isAdDisabled()) {
			Log.d(LOG_TAG, "ad disabled: " + mPrefAdDisableTimeKey);
			mAdViewShown = false;
			return;
		}
		Log.d(LOG_TAG, "ad view (stand-in): " + getClass().getSimpleName());
		mAdViewShown = true;
	}

	private boolean isAdDisabled() {
		if (TextUtils.isEmpty(mPrefAdDisableTimeKey)) {
			return false;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long disableTime = pref.getLong(mPrefAdDisableTimeKey, 0L);
		return System.currentTimeMillis() < disableTime;
	}
}
