/*
 * Plays one video in an external popup player app and can then go on to the next video in a list.
 * start() checks that the player is installed, reads preferences and builds three loaders: movie
 * info, login and stream info. Their callbacks only post message ids to mHandler, and
 * handleMessage moves the chain along: movie info, then an optional auto login, then the stream
 * URL, then an ordered broadcast that starts the player. PlayerReceiver then picks the next mylist
 * id or local file and restarts the chain, reusing the same loaders and mWaitDialog. destroy()
 * undoes this and needs start() to have built the loaders first.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.FilerArrayItem;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives its own messages through mHandler, which is built around this callback in start(), so
 * each loader event is handled here in order.
 */
public class MovieInfoSendReceiver implements Handler.Callback {

    /**
     * Always a MovieInfoLoader_nico built in start(); casts below depend on this. The same
     * instance is reused for later videos by changing its URL and restarting it.
     */
    private MovieInfoLoaderInterface mMovieInfoLoader;
    private NicoLoginLoader mNicoLoginLoader;
    /**
     * Fetches the stream URL, session URL and session data. Its get reason decides which message
     * its onFinished posts.
     */
    private NicoInfoLoader mNicoInfoLoader;
    private Activity mActivity = null;
    private Fragment mFragment = null;
    private HandlerWrapper mHandler = null;
    /**
     * Only one progress dialog exists at a time: setWait creates one only while this is null, so
     * every path that dismisses it also resets it to null, letting the next setWait show a new
     * one.
     */
    private ProgressDialog mWaitDialog = null;
    /**
     * Registered only after the player accepts the start broadcast, and unregistered on an OK
     * result or in destroy().
     */
    private PlayerReceiver mPlayerReceiver = new PlayerReceiver();

    private String mUrl;
    /**
     * True from a successful start until the cancel button sends the stop broadcast, so that
     * broadcast is sent at most once.
     */
    private boolean mStarted = false;
    /**
     * Suffix for the getflv URL; it stays empty unless the force_eco_mode preference is on.
     */
    private String mEco = "";
    /**
     * Parsed from the play_mode preference and passed to the info loader before each stream
     * lookup.
     */
    private int mPlayMode = 0;
    private boolean mAutoLogin = true;
    // 閲覧履歴の保持期間
    private int mBrowsingHistoryPeriod;
    private String mUserName = "";
    private String mPassword = "";

    /**
     * When both flags are true, continuous play wins because PlayerReceiver tests it first.
     */
    private boolean mContinuousPlay = false;
    private boolean mRandomPlay = false;

    @Override
    public boolean handleMessage(Message msg) {
        // Every id returns true below. Ids with no case here, such as the message and cache ids
        // the info loader can post, are consumed without any action.
        switch (msg.what) {
            case HandlerWrapper.MSG_ID_PLAY_START: {
                // プレーヤー起動
                String cookie = ComApplication.getNicoLoginContext().getCookieStrings(mNicoInfoLoader.getCookie());
                Intent intent = new Intent();
                intent.setAction("com.dalnonix.popupplayer.START_PLAYER_ACTION");
                intent.setPackage("com.dalnonix.popupplayer");
                intent.putExtra("url", mNicoInfoLoader.getUrl());
                intent.putExtra("movie_type", FileUtil.FILE_TYPE_NICO);
                intent.putExtra("movie_id", this.mMovieInfoLoader.getMovieId());
                intent.putExtra("movie_name", this.mMovieInfoLoader.getTitle());
                // Safe cast only because start() always builds a MovieInfoLoader_nico.
                intent.putExtra("movie_length", ((MovieInfoLoader_nico)this.mMovieInfoLoader).getMovieLength());
                intent.putExtra("continuous_play", true);
                if (!TextUtils.isEmpty(cookie))
                    intent.putExtra("cookie", cookie);
                intent.putExtra("session_url", mNicoInfoLoader.getSessionUrl());
                intent.putExtra("session_data", mNicoInfoLoader.getSessionData());

                int result = 0;
                // Holds the final result code of the ordered broadcast; it stays 0 until a result
                // arrives.
                ResultReceiver resultReceiver = new ResultReceiver();

                // The result is delivered on this separate looper. If it went to the thread
                // running the loop below, it could not run until the sleeps ended and every poll
                // would read 0.
                HandlerThread handlerThread = new HandlerThread("nicoplayer");
                handlerThread.start();

                Handler handler = new Handler(handlerThread.getLooper());
                // Initial code 0 with no data, so the result equals RESULT_OK (-1) only when the
                // player sets it.
                mActivity.sendOrderedBroadcast(intent, null, resultReceiver, handler, 0, null, new Bundle());
                // Polls up to 10 times at 500 ms, so it waits about 5 seconds for the player.
                for (int cnt = 0; cnt < 10; ++cnt) {
                    result = resultReceiver.getResult();
                    if(result == Activity.RESULT_OK)
                        break;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Stopping the looper after the wait means a result that arrives later is never
                // read.
                handlerThread.quit();
                // Dismissed before either outcome because setContinuousPlayDialog assigns
                // mWaitDialog directly without checking it.
                if (mWaitDialog != null) {
                    try {
                        mWaitDialog.dismiss();
                    } catch (Exception e) {
                    } finally {
                        mWaitDialog = null;
                    }
                }
                // Any code other than RESULT_OK, including no answer within the wait, is shown as a
                // playback failure.
                if (result == Activity.RESULT_OK) {
                    // 連続再生開始
                    mActivity.startService(new Intent(mActivity, ContinuousPlayService.class));

                    // Lets the continuous play dialog's cancel button know it must send the stop
                    // broadcast.
                    mStarted = true;

                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.dalnonix.popupplayer.PLAYER_RESULT_OK_ACTION");
                    filter.addAction("com.dalnonix.popupplayer.PLAYER_RESULT_CANCELED_ACTION");
                    // Registered again for each started video; PlayerReceiver unregisters it on OK
                    // so the next start can register it again.
                    mActivity.registerReceiver(mPlayerReceiver, filter);

                    // 連続再生ダイアログ表示
                    setContinuousPlayDialog();
                } else {
                    Util.showErrorDialog(mActivity, mActivity.getString(R.string.message_fail_play), false);
                }
                break;
            }
            case HandlerWrapper.MSG_ID_MOVIE_INFO_FINISHED: {
                if (mWaitDialog != null) {
                    try {
                        mWaitDialog.dismiss();
                    } catch (Exception e) {
                    } finally {
                        mWaitDialog = null;
                    }
                }

                // キャッシュを閲覧履歴へ移動
                if (mBrowsingHistoryPeriod != 0 && mMovieInfoLoader.getMovieInfoGetTo() == MovieInfoLoaderInterface.MOVIE_INFO_GET_TO_SERVER) {
                    // Creates a single level under the app files dir; the parent always exists.
                    File cacheDir = new File(mActivity.getFilesDir().getAbsolutePath()+"/history");
                    if (!cacheDir.exists())
                        cacheDir.mkdir();
                    // The cache file is looked up by movie id first and then by movie number. It
                    // is moved to the history path from getFilePath plus ".hdp", matching the
                    // lookup order in destroy().
                    File file = new File(mActivity.getCacheDir() + "/" + mMovieInfoLoader.getMovieId() + ".hdp");
                    if (file.exists()) {
                        File out = new File(mMovieInfoLoader.getFilePath(cacheDir.getAbsolutePath()) + ".hdp");
                        try {
                            FileUtil.moveFile(file, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        file = new File(mActivity.getCacheDir() + "/" + ((MovieInfoLoader_nico) mMovieInfoLoader).getMovieNo() + ".hdp");
                        if (file.exists()) {
                            File out = new File(mMovieInfoLoader.getFilePath(cacheDir.getAbsolutePath()) + ".hdp");
                            try {
                                FileUtil.moveFile(file, out);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // A false result means an error dialog was shown or an auto login was started;
                // that login later posts MSG_ID_LOGIN_FINISHED, which repeats this stream lookup.
                if (isEnableSource(false, true)) {
                    setWait(mActivity.getString(R.string.message_download_movie_info), false);
                    // 動画情報取得開始
                    mNicoInfoLoader.finish();
                    mNicoInfoLoader.setMovieId(mMovieInfoLoader.getMovieId());
                    // For movie id sm9 with eco mode on, the URL ends in getflv/sm9?eco=1; with
                    // eco off it ends in getflv/sm9.
                    mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/" + mMovieInfoLoader.getMovieId() + mEco);
                    mNicoInfoLoader.setPlayMode(mPlayMode);
                    mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
                    mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_URL);
                    // With cache false, a load error posts MSG_ID_PLAY_ERROR rather than the cache
                    // error id.
                    mNicoInfoLoader.setCache(false);
                    mNicoInfoLoader.startLoad();
                }
                break;
            }
            case HandlerWrapper.MSG_ID_PLAY_ERROR:
                if (mWaitDialog != null) {
                    try {
                        mWaitDialog.dismiss();
                    } catch (Exception e) {
                    } finally {
                        mWaitDialog = null;
                    }
                }
                Util.showErrorDialog(mActivity, mActivity.getString(R.string.message_fail_play), false);
                break;
            case HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR:
                if (mWaitDialog != null) {
                    try {
                        mWaitDialog.dismiss();
                    } catch (Exception e) {
                    } finally {
                        mWaitDialog = null;
                    }
                }
                Util.showErrorDialog(mActivity, mActivity.getString(R.string.message_fail_movie_info), false);
                break;
            case HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR_404:
                // A non-empty delete reason leads here; the movie info load restarts with its
                // current settings, and its listener posts again when it ends.
                mMovieInfoLoader.finish();
                mMovieInfoLoader.startLoad();
                break;
            case HandlerWrapper.MSG_ID_LOGIN_ERROR:
                Util.showErrorDialog(mActivity, mActivity.getString(R.string.message_fail_login_nico), false);
                break;
            // Get reason and cache flag are not set here because isEnableSource set them before it
            // started the login. The login listener has already dismissed the dialog, so setWait
            // shows a new one.
            case HandlerWrapper.MSG_ID_LOGIN_FINISHED: {
                // 動画情報取得開始
                mNicoInfoLoader.finish();
                mNicoInfoLoader.setMovieId(mMovieInfoLoader.getMovieId());
                mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/" + mMovieInfoLoader.getMovieId() + mEco);
                mNicoInfoLoader.setPlayMode(mPlayMode);
                mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
                mNicoInfoLoader.startLoad();
                setWait(mActivity.getString(R.string.message_download_movie_info), false);
                break;
            }
        }
        return true;
    }

    /**
     * Read only when PlayerReceiver picks the next video, so it can be changed after start().
     */
    public void setContinuousPlay(boolean continuousPlay) {
        this.mContinuousPlay = continuousPlay;
    }

    public void setRandomPlay(boolean randomPlay) {
        this.mRandomPlay = randomPlay;
    }

    /**
     * A non-null fragment makes PlayerReceiver take the next video from local files, and it must
     * be a FavoriteMovieFragment.
     */
    public MovieInfoSendReceiver(Activity activity, Fragment fragment) {
        this.mActivity = activity;
        this.mFragment = fragment;
    }

    /**
     * With no fragment, PlayerReceiver takes the next video from a mylist and casts the activity
     * to MovieListActivity_nico.
     */
    public MovieInfoSendReceiver(Activity activity) {
        this.mActivity = activity;
        this.mFragment = null;
    }

    @SuppressLint("SdCardPath")
    public void start(Intent intent) {
        // プレーヤーがインストールされているか確認
        if (!Util.isInstalled(mActivity.getPackageManager(), "com.dalnonix.popupplayer")) {
            // Only the install prompt is shown; mHandler and the loaders stay unset.
            setConfirmInstall();
        } else {
            mHandler = new HandlerWrapper(this);

            mUrl = intent.getDataString();
            // A start intent without a data string does nothing and shows no dialog.
            if (mUrl != null) {

                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(this.mActivity.getApplicationContext());
                // Integer.parseInt throws NumberFormatException if the stored text is not a
                // number; the default is 7.
                mBrowsingHistoryPeriod = Integer.parseInt(pref.getString("browsing_history_period", "7"));
                boolean eco = pref.getBoolean("force_eco_mode", false);
                if (eco) mEco = "?eco=1";
                mPlayMode = Integer.parseInt(pref.getString("play_mode", "0"));
                // The saved account, for the auto login when the session is missing.
                mAutoLogin = pref.getBoolean("nico_auto_login", true);
                if (mAutoLogin) {
                    mUserName = pref.getString("nico_login_username", "");
                    // Name and password stay empty when auto login is off, so isEnableSource then
                    // reports "not logged in" instead of logging in.
                    mPassword = Util.decrypt(pref.getString("nico_login_password", ""), "ENCRYPTION_KEY_PLACEHOLDER");
                }

                // 動画情報取得開始
                mMovieInfoLoader = new MovieInfoLoader_nico(mUrl, mActivity.getCacheDir().getAbsolutePath());
                mMovieInfoLoader.setEventListener(new MovieInfoLoaderInterface.EventListener() {
                    public void onFinished(MovieInfoLoaderInterface movieInfoLoader) {
                        // A non-empty delete reason is routed to the 404 case, which reloads movie
                        // info.
                        if (TextUtils.isEmpty(mMovieInfoLoader.getDeleteReason()))
                            mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_INFO_FINISHED);
                        else
                            mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR_404);
                    }

                    public void onOccurredError(MovieInfoLoaderInterface movieInfoLoader, String errorMessage) {
                        mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR);
                    }
                });

                mNicoLoginLoader = new NicoLoginLoader();
                mNicoLoginLoader.setEventListener(new NicoLoginLoader.EventListener() {
                    public void onFinished(NicoLoginLoader nicoLoginLoader) {
                        // The dialog is dismissed and reset here so that the LOGIN_FINISHED case
                        // can show a new one through setWait.
                        if (mWaitDialog != null) {
                            try {
                                mWaitDialog.dismiss();
                            } catch (Exception e) {
                            } finally {
                                mWaitDialog = null;
                            }
                        }
                        if (!mNicoLoginLoader.isLogin()) {
                            mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);
                        } else {
                            // Storing the cookie in the shared login context lets later
                            // isEnableSource checks pass without logging in again; the premium
                            // flag is stored with it.
                            ComApplication.getNicoLoginContext().setCookie(mNicoLoginLoader.getCookie());
                            ComApplication.getNicoLoginContext().setPremium(mNicoLoginLoader.isPremium());
                            mNicoInfoLoader.setCookie(mNicoLoginLoader.getCookie());
                            mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_FINISHED);
                        }
                    }

                    public void onOccurredError(NicoLoginLoader nicoLoginLoader, String errorMessage) {
                        if (mWaitDialog != null) {
                            try {
                                mWaitDialog.dismiss();
                            } catch (Exception e) {
                            } finally {
                                mWaitDialog = null;
                            }
                        }
                        mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);
                    }
                });

                mNicoInfoLoader = new NicoInfoLoader();
                mNicoInfoLoader.setEventListener(new NicoInfoLoader.EventListener() {

                    public void onFinished(NicoInfoLoader nicoInfoLoader) {
                        // For a stream URL lookup, an empty URL or any delete code counts as a
                        // play error. Other get reasons post message ids that handleMessage has no
                        // case for.
                        if (mNicoInfoLoader.getGetReason() == NicoInfoLoader.GET_REASON_MOVIE_URL) {
                            if (TextUtils.isEmpty(mNicoInfoLoader.getUrl())
                                    || !TextUtils.isEmpty(mNicoInfoLoader.getDeleteCode())) {
                                mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_ERROR);
                            } else {
                                mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_START);
                            }
                        } else {
                            if (TextUtils.isEmpty(mNicoInfoLoader.getMs()))
                                mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
                            else
                                mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_GET_START);
                        }
                    }

                    public void onOccurredError(NicoInfoLoader nicoInfoLoader, String errorMessage) {
                        // The cache flag set before the load decides which error id is posted.
                        if (mNicoInfoLoader.isCache()) {
                            mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_CACHE_ERROR);
                        } else {
                            mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_ERROR);
                        }
                    }
                });

                // The cookie may be null here; isEnableSource later checks for that and logs in
                // when it can.
                mMovieInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
                mMovieInfoLoader.startLoad();
                setWait(mActivity.getString(R.string.message_download_movie_info), false);
            }
        }
    }

    /**
     * Requires start() to have built the loaders, because it reads the movie id and movie number.
     */
    public void destroy() {
        try {
            // The receiver may never have been registered, for example when the player failed to
            // start; the exception that causes is caught.
            mActivity.unregisterReceiver(mPlayerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mActivity.stopService(new Intent(mActivity, ContinuousPlayService.class));
        // Deletes whatever cache file the history step left behind, checking by movie id and then
        // by movie number.
        File file = new File(mActivity.getCacheDir() + "/" + mMovieInfoLoader.getMovieId() + ".hdp");
        if (file.exists()) {
            file.delete();
        } else {
            file = new File(mActivity.getCacheDir() + "/" + ((MovieInfoLoader_nico) mMovieInfoLoader).getMovieNo() + ".hdp");
            if (file.exists()) {
                file.delete();
            }
        }
        if (mWaitDialog != null) {
            try {
                mWaitDialog.dismiss();
            } catch (Exception e) {
            } finally {
                mWaitDialog = null;
            }
        }
        try {
            // After this, mHandler is null, so start() must run again before the loaders'
            // callbacks can post.
            mHandler.release();
            mHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when a dialog already exists, so the message is ignored in that case. show true
     * gives a plain cancelable dialog. show false allows cancelling only with the back key, and
     * cancelling stops all three loaders.
     */
    private void setWait(String message, boolean show) {
        // ダイアログ表示
        if (mWaitDialog == null) {
            this.mWaitDialog = new ProgressDialog(this.mActivity);
            mWaitDialog.setMessage(message);
            mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (show) {
                mWaitDialog.setCancelable(show);
            } else {
                mWaitDialog.setCancelable(true);
                mWaitDialog.setCanceledOnTouchOutside(false);

                mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        ExecutorService executor = Executors.newCachedThreadPool();
                        // The count of 3 matches the three loaders handed the latch. The loop
                        // retries await after an interrupt, so the dialog is dismissed only once
                        // the latch reaches zero.
                        CountDownLatch latch = new CountDownLatch(3);
                        mMovieInfoLoader.finishAsync(executor, latch);
                        mNicoLoginLoader.finishAsync(executor, latch);
                        mNicoInfoLoader.finishAsync(executor, latch);
                        for (;;) {
                            try {
                                latch.await();
                                break;
                            } catch (InterruptedException e) {}
                        }
                        // New tasks are refused after the wait; the pool threads end once idle.
                        executor.shutdown();
                        try {
                            mWaitDialog.dismiss();
                        } catch (Exception e) {
                        } finally {
                            mWaitDialog = null;
                        }
                    }
                });
            }
            mWaitDialog.show();
        }
    }

    /**
     * 動画ソースを読み込み可能かチェックする
     */
    private boolean isEnableSource(boolean cache, boolean play) {
        boolean enable = false;
        if (TextUtils.isEmpty(mMovieInfoLoader.getMovieUrl())) {
            // 動画ソースなし
            setErrorDialog(mActivity.getString(R.string.message_cache_no_source));
        } else if ((cache || play) && mMovieInfoLoader.getMovieId().startsWith("nm")) {
            // nmから始まる動画は再生不可
            setErrorDialog(mActivity.getString(R.string.message_invalid_swf));
        } else if (ComApplication.getNicoLoginContext().getCookie() == null) {
            // 未ログイン
            if (mAutoLogin && !TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)) {
                // The reason and cache flag are stored before the login because the LOGIN_FINISHED
                // case starts the info load without setting them.
                if (cache || play) {
                    mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_URL);
                    mNicoInfoLoader.setCache(cache);
                } else {
                    mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_COMMENT);
                }
                // The login loader is reused, so an earlier run is stopped before the new
                // credentials are set.
                mNicoLoginLoader.finish();
                mNicoLoginLoader.setName(mUserName);
                mNicoLoginLoader.setPassword(mPassword);
                mNicoLoginLoader.startLoad();
                setWait(mActivity.getString(R.string.message_login), false);
            } else {
                setErrorDialog(mActivity.getString(R.string.message_not_login));
            }
        } else {
            // 読込可能
            enable = true;
        }
        return enable;
    }

    /**
     * エラーダイアログ表示
     *
     * @param message
     *            メッセージ
     */
    private void setErrorDialog(String message) {
        Util.showErrorDialog(mActivity, message, false);
    }

    /**
     * OK moves on to the next video or asks to restart from the top; CANCELED destroys everything.
     */
    public class PlayerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("com.dalnonix.popupplayer.PLAYER_RESULT_OK_ACTION".equals(intent.getAction())) {
                // プレーヤー終了
                try {
                    // Unregistered here because a successful start of the next video registers it
                    // again.
                    mActivity.unregisterReceiver(mPlayerReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mWaitDialog != null) {
                    try {
                        mWaitDialog.dismiss();
                    } catch (Exception e) {
                    } finally {
                        mWaitDialog = null;
                    }
                }

                // No fragment means the list is a mylist held by a MovieListActivity_nico.
                if (mFragment == null) {
                    // マイリスト動画
                    String nextMovieId = "";
                    String currentMovieId = mMovieInfoLoader.getMovieId();
                    if (mContinuousPlay) {
                        // 連続再生の場合は次の動画IDを取得
                        nextMovieId = ((MovieListLoader_nico) ((MovieListActivity_nico) mActivity).getMovieListLoader())
                                .getNextMyListMovieId(currentMovieId);
                    } else if (mRandomPlay) {
                        // ランダム再生の場合は任意の動画IDを取得
                        nextMovieId = ((MovieListLoader_nico) ((MovieListActivity_nico) mActivity).getMovieListLoader())
                                .getRandomMyListMovieId(currentMovieId);
                    }
                    // An empty id means neither mode is on or the list has no next entry;
                    // continuous play then ends and the user is asked whether to start again from
                    // the first entry.
                    if (!TextUtils.isEmpty(nextMovieId)) {
                        // 動画情報取得開始
                        setWait(mActivity.getString(R.string.message_download_movie_info), false);
                        mMovieInfoLoader.finish();
                        // The watch URL is the nico_url resource plus "watch/" plus the id; for
                        // sm9 it ends in watch/sm9.
                        mMovieInfoLoader.setUrl(mActivity.getString(R.string.nico_url) + "watch/" + nextMovieId);
                        mMovieInfoLoader.startLoad();
                    } else {
                        // 連続再生終了
                        mActivity.stopService(new Intent(mActivity, ContinuousPlayService.class));
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                        alertDialogBuilder.setTitle(R.string.confirm);
                        alertDialogBuilder.setMessage(R.string.message_next_play_complete);
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // 動画情報取得開始
                                String nextMovieId = ((MovieListLoader_nico) ((MovieListActivity_nico) mActivity).getMovieListLoader())
                                        .getFirstMyListMovieId();
                                setWait(mActivity.getString(R.string.message_download_movie_info), false);
                                mMovieInfoLoader.finish();
                                mMovieInfoLoader.setUrl(mActivity.getString(R.string.nico_url) + "watch/" + nextMovieId);
                                mMovieInfoLoader.startLoad();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Declining a restart from the top of a mylist tears down the
                                // whole session.
                                destroy();
                            }
                        });
                        alertDialogBuilder.setCancelable(true);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } else {
                    // ローカル動画
                    File nextFile = null;
                    if (mContinuousPlay) {
                        nextFile = ((FavoriteMovieFragment) mFragment).getNextFileItem();
                    } else if (mRandomPlay) {
                        nextFile = ((FavoriteMovieFragment) mFragment).getRandomFileItem();
                    }
                    if (nextFile != null) {
                        FilerArrayItem filerArrayItem = ((FavoriteMovieFragment) mFragment).getFilerArrayItem();
                        // A new item: the one held is a row of the list, which keeps its own file.
                        filerArrayItem = new FilerArrayItem(filerArrayItem.getIconResource(), filerArrayItem.getText(),
                                filerArrayItem.getComment(), filerArrayItem.getInfo(), nextFile);
                        ((FavoriteMovieFragment) mFragment).setFilerArrayItem(filerArrayItem);
                        // 動画情報取得開始
                        setWait(mActivity.getString(R.string.message_download_movie_info), false);
                        mMovieInfoLoader.finish();
                        // The absolute path of the chosen file becomes the loader's URL, so local
                        // videos run through the same movie info chain.
                        mMovieInfoLoader.setUrl(nextFile.getAbsolutePath());
                        mMovieInfoLoader.startLoad();
                    } else {
                        // 連続再生終了
                        mActivity.stopService(new Intent(mActivity, ContinuousPlayService.class));
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                        alertDialogBuilder.setTitle(R.string.confirm);
                        alertDialogBuilder.setMessage(R.string.message_next_play_complete);
                        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                File firstFile = ((FavoriteMovieFragment) mFragment).getFirstFileItem();
                                // A null first file leaves the chain stopped without any message.
                                if (firstFile != null) {
                                    FilerArrayItem filerArrayItem = ((FavoriteMovieFragment) mFragment).getFilerArrayItem();
                                    filerArrayItem = new FilerArrayItem(filerArrayItem.getIconResource(), filerArrayItem.getText(),
                                            filerArrayItem.getComment(), filerArrayItem.getInfo(), firstFile);
                                    ((FavoriteMovieFragment) mFragment).setFilerArrayItem(filerArrayItem);
                                    // 動画情報取得開始
                                    setWait(mActivity.getString(R.string.message_download_movie_info), false);
                                    mMovieInfoLoader.finish();
                                    mMovieInfoLoader.setUrl(firstFile.getAbsolutePath());
                                    mMovieInfoLoader.startLoad();
                                }
                            }
                        });
                        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            // Declining here only closes the dialog; the service was stopped and
                            // the receiver unregistered above.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alertDialogBuilder.setCancelable(true);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            } else if ("com.dalnonix.popupplayer.PLAYER_RESULT_CANCELED_ACTION".equals(intent.getAction())) {
                // プレーヤー終了
                destroy();
            }
        }
    }

    /**
     * Replaces mWaitDialog without checking it; callers dismiss the old one first. Random play
     * text is used whenever continuous play is off.
     */
    private void setContinuousPlayDialog() {
        this.mWaitDialog = new ProgressDialog(this.mActivity);
        if (mContinuousPlay) {
            this.mWaitDialog.setMessage(this.mActivity.getString(R.string.message_continuous_play_confirm));
        } else {
            this.mWaitDialog.setMessage(this.mActivity.getString(R.string.message_random_play_confirm));
        }
        this.mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The stop broadcast names no package, and it is sent only while a started player
                // is recorded.
                if (mStarted) {
                    Intent intent = new Intent();
                    intent.setAction("com.dalnonix.popupplayer.STOP_PLAYER_ACTION");
                    mActivity.sendBroadcast(intent);
                    mStarted = false;
                }
                // destroy() then stops the service and receiver, deletes the cache file and
                // releases the handler.
                dialog.cancel();
                destroy();
            }
        });
        // Back presses cannot close it; only the cancel button or an OK result from the player
        // removes it.
        this.mWaitDialog.setCancelable(false);
        this.mWaitDialog.show();
    }

    /**
     * Shown when the player package is missing. OK opens the player's store page through
     * ACTION_VIEW; cancel does nothing.
     */
    private void setConfirmInstall() {
        // ダイアログ表示
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mActivity);
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage(R.string.message_not_install);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dalnonix.popupplayer");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public class ResultReceiver extends BroadcastReceiver {
        /**
         * volatile because the handler thread writes it and the polling loop in handleMessage
         * reads it on another thread; it stays 0 until a result arrives.
         */
        volatile int resultCode = 0;
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the result code left by the receivers that ran earlier in the ordered
            // broadcast.
            resultCode = getResultCode();
        }

        public int getResult() {
            return this.resultCode;
        }
    }
}
