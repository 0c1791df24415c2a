// The ad part of this class is a stand-in for the ad service: no ad network is contacted.
package com.dalnonix.nicodoplayer;

import android.support.v4.app.FragmentActivity;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 広告を表示する画面の基底クラス (FragmentActivity)。
 * 広告はスタンドイン: showAdView は表示要求をログに残すだけ。
 * setPrefAdDiableTimeKey のキーに保存された時刻 (ミリ秒) までは広告を出さない。
 */
public class AdViewFragmentActivity extends FragmentActivity {
	/**
	 * 立てると次の onResume で全面広告を出す (スタンドインではログのみ)
	 */
	protected boolean mInterstitialAdFlg = false;
	private String mPrefAdDisableTimeKey = null;

	@Override
	protected void onResume() {
		super.onResume();
		if (mInterstitialAdFlg) {
			mInterstitialAdFlg = false;
			Log.d("AdViewFragmentActivity", "interstitial ad (stand-in): " + getClass().getSimpleName());
		}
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
		if (mPrefAdDisableTimeKey != null && System.currentTimeMillis()
				< PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong(mPrefAdDisableTimeKey, 0L)) {
			return;
		}
		Log.d("AdViewFragmentActivity", "ad view (stand-in): " + getClass().getSimpleName());
	}
}
