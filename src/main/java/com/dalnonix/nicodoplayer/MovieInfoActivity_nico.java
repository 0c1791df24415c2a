/*
 * Shows the details of one video from the video site and offers playback, popup playback, comment
 * download, favorites and mylist registration for it. onCreate reads the data URL and preferences,
 * wires seven loaders whose listeners only post message IDs through mHandler, and then starts the
 * movie info load behind a wait dialog. handleMessage does the UI work for each message and starts
 * the next stage: rendering the list, resuming after login, launching the player, building the
 * comment request, or fetching the mylist token and registering. Actions that need a session go
 * through isEnableSource, which either returns true or starts a login whose success message
 * resumes the action chosen by mMylistRegistry. All stages share mWaitDialog, and each one
 * dismisses and nulls it before the next setWait so that a new dialog can appear.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.IconArrayAdapter;
import com.dalnonix.nicodoplayer.util.IconArrayItem;
import com.dalnonix.nicodoplayer.util.SeparatedListAdapter;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements Handler.Callback so that loader listeners never touch views themselves: they post
 * message IDs to mHandler, and handleMessage reacts to each ID in turn.
 */
public class MovieInfoActivity_nico extends AdViewFragmentActivity
                                    implements Handler.Callback {
	/**
	 * Map keys used by createItem for the two entries of a list row.
	 */
	public static final String ITEM_TITLE = "title";
    public static final String ITEM_CAPTION = "caption";

	/**
	 * Wraps this activity as the callback. onDestroy releases it and sets it to null, and every
	 * listener checks for null first, so a loader that finishes after destruction posts nothing.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

    private ListView mListView;
    private SlidingDrawer mDrawer;
    private TransitionDrawable mHandleIcon;
    /**
     * Single shared progress dialog. Non-null means a dialog is up, and setWait will not replace
     * it until some stage dismisses it and resets this field to null.
     */
    private ProgressDialog mWaitDialog = null;

    /**
     * Data string of the launching intent; either a remote page or a local file URI, which the
     * favorite code strips to a plain path.
     */
    private String mUrl;
    /**
     * Folder under which the comment XML is cached, read from the filer_default_path preference.
     */
    private String mDefaultPath = "";
    /**
     * Number from the browsing_history_period preference; zero turns off copying the info file
     * into the history folder.
     */
    private int mBrowsingHistoryPeriod;
    /**
     * Chooses the player target at MSG_ID_PLAY_START: false starts the in-app PlayerActivity, true
     * starts the external popup player.
     */
    private boolean mPopupPlayer = false;
    /**
     * Chooses what MSG_ID_LOGIN_FINISHED resumes: true loads the mylist groups, false loads the
     * movie stream or comment info.
     */
    private boolean mMylistRegistry = false;
    /**
     * Set from the continuous_play extra. When true, the screen starts playback by itself once the
     * info loads and hands the player's result back to its caller.
     */
    private boolean mContinuousPlay = false;
    /**
     * Either empty or "?eco=1"; appended straight after the movie id in every stream info request.
     */
    private String mEco = "";
    /**
     * 0 for the old play mode and 1 for the new one, matching the two menu items; stored as a
     * string preference.
     */
    private int mPlayMode = 0;
    /**
     * The user name and password are only read when auto login is on. Otherwise they stay empty,
     * and isEnableSource reports not-logged-in instead of logging in.
     */
    private boolean mAutoLogin = true;
    private String mUserName = "";
    private String mPassword = "";

	private MovieInfoLoaderInterface mMovieInfoLoader;
	private MessageLoaderInterface mMessageLoader;
	private NicoLoginLoader mNicoLoginLoader;
	private NicoInfoLoader mNicoInfoLoader;
	private NicoMyListGroupLoader mNicoMyListGroupLoader;
	private NicoApiTokenLoader mNicoApiTokenLoader;
	private NicoMyListRegistryLoader mNicoMyListRegistryLoader;
    /**
     * Mylist group names in the iteration order of the loader's group map; a dialog index, and
     * later the loader's saved select index, map back into this array.
     */
    private String[] mGroupItem;

    /**
     * Returns a new map holding the given title and caption under ITEM_TITLE and ITEM_CAPTION.
     */
    public Map<String, ?> createItem(String title, String caption) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        return item;
    }

    @Override
    public boolean handleMessage(Message msg) {
    	switch (msg.what) {
    		case HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR: // comment server connection failed
    			// Each dismiss is wrapped in try so that a failure (for example when the window is
    			// already gone) is ignored, and finally still clears the field so the next setWait
    			// can show a fresh dialog.
    			if (mWaitDialog != null) {
    				try {
    			    	mWaitDialog.dismiss();
    				}
    				catch (Exception e) {
    				}
    		    	finally {
    		    		mWaitDialog = null;
    				}
    			}
    			Toast.makeText(this, R.string.message_fail_comment_server_connect, Toast.LENGTH_LONG).show();
    			break;
    		case HandlerWrapper.MSG_ID_MESSAGE_FINISHED: // comments downloaded
    			if (mWaitDialog != null) {
    				try {
    			    	mWaitDialog.dismiss();
    				}
    				catch (Exception e) {
    				}
    		    	finally {
    		    		mWaitDialog = null;
    				}
    			}
    			// A non-zero count builds a message such as the save-complete text followed by "
    			// [" + comment label + ":120" + count label + "]" for 120 comments; zero gives the
    			// not-found toast instead.
    			if (mMessageLoader.getChatsSize() > 0) {
    				String message = getString(R.string.message_comment_save_complete);
    				message += " [" + getString(R.string.comment) + ":" + mMessageLoader.getChatsSize() + getString(R.string.count) + "]";
    				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    			}
    			else {
    				Toast.makeText(this, R.string.message_not_found_comment_data, Toast.LENGTH_LONG).show();
    			}
    			break;
    		case HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR_404: // reload movie info
    			// The movie info listener posts this when the loader reports a non-empty delete
    			// reason. The loader is stopped and started again, and the new result goes back
    			// through the same onFinished check.
    			mMovieInfoLoader.finish();
    			mMovieInfoLoader.startLoad();
    			break;
    		case HandlerWrapper.MSG_ID_MOVIE_INFO_FINISHED: // movie info loaded
    			if (mWaitDialog != null) {
    				try {
    			    	mWaitDialog.dismiss();
    				}
    				catch (Exception e) {
    				}
    		    	finally {
    		    		mWaitDialog = null;
    				}
    			}
				// In normal mode the list is drawn even for a deleted video, and a toast only
				// warns. In continuous mode a deleted video shows an error dialog, and the break
				// skips both the history copy and automatic playback.
				if (!mContinuousPlay) {
    				setListView();
					if (mMovieInfoLoader.isDelete()) {
						Toast.makeText(this, R.string.message_fail_movie_info_404, Toast.LENGTH_LONG).show();
					}
				}
				else {
					if (mMovieInfoLoader.isDelete()) {
						Util.showErrorDialog(this, getString(R.string.message_fail_movie_info_404), true);
						break;
					}
				}
				// The history copy happens only when history is enabled and the info came from the
				// server, not from a cache. It looks first for a cached .hdp named by movie id,
				// then for one named by movie number, and copies whichever exists into the history
				// folder using the loader's naming. Copy errors are only printed.
				if (mBrowsingHistoryPeriod != 0 && mMovieInfoLoader.getMovieInfoGetTo() == MovieInfoLoaderInterface.MOVIE_INFO_GET_TO_SERVER) {
					File dir = new File(getFilesDir().getAbsolutePath() + "/history");
					if (!dir.exists()) {
						// mkdir makes one level only; the app files directory above it already
						// exists.
						dir.mkdir();
					}
					File fileHdp = new File(getCacheDir() + "/" + mMovieInfoLoader.getMovieId() + ".hdp");
					if (fileHdp.exists()) {
						File newFile = new File(mMovieInfoLoader.getFilePath(dir.getAbsolutePath()) + ".hdp");
						try {
							FileUtil.copyFile(fileHdp, newFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else {
						fileHdp = new File(getCacheDir() + "/" + ((MovieInfoLoader_nico)mMovieInfoLoader).getMovieNo() + ".hdp");
						if (fileHdp.exists()) {
							File newFile = new File(mMovieInfoLoader.getFilePath(dir.getAbsolutePath()) + ".hdp");
							try {
								FileUtil.copyFile(fileHdp, newFile);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Continuous play clears both mode flags so that a login resumes stream loading
				// and PLAY_START uses the in-app player, then issues the same stream info request
				// as the play button.
				if (mContinuousPlay) {
					mPopupPlayer = false;
					mMylistRegistry = false;
					if (isEnableSource(false, true)) {
		    			setWait(getString(R.string.message_download_movie_info), false);
						mNicoInfoLoader.finish();
						mNicoInfoLoader.setMovieId(mMovieInfoLoader.getMovieId());
						// The request path ends with the movie id plus mEco; for id sm9 with eco
						// mode on it ends in sm9?eco=1.
						mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/" + mMovieInfoLoader.getMovieId() + mEco);
						mNicoInfoLoader.setPlayMode(mPlayMode);
						mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
						mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_URL);
						mNicoInfoLoader.setCache(false);
						mNicoInfoLoader.startLoad();
					}
				}
    			break;
    		case HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR: // movie info load error
    			if (mWaitDialog != null) {
    				try {
    			    	mWaitDialog.dismiss();
    				}
    				catch (Exception e) {
    				}
    		    	finally {
    		    		mWaitDialog = null;
    				}
    			}
    			Util.showErrorDialog(this, getString(R.string.message_fail_movie_info), true);
    			break;
    		case HandlerWrapper.MSG_ID_LOGIN_FINISHED: // login succeeded
    			// Login resumes whichever action triggered it. The get reason and cache flag of
    			// mNicoInfoLoader are not set here because isEnableSource set them before starting
    			// the login, so a comment download resumes as a comment request and a play resumes
    			// as a stream request.
    			if (!mMylistRegistry) {
	    			mNicoInfoLoader.finish();
	    			mNicoInfoLoader.setMovieId(mMovieInfoLoader.getMovieId());
	    			mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/" + mMovieInfoLoader.getMovieId() + mEco);
	    			mNicoInfoLoader.setPlayMode(mPlayMode);
	    			mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
	    			mNicoInfoLoader.startLoad();
	    			setWait(getString(R.string.message_download_movie_info), false);
    			}
    			else {
					mNicoMyListGroupLoader.finish();
					mNicoMyListGroupLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
					mNicoMyListGroupLoader.startLoad();
					setWait(getString(R.string.message_download_movie_list), false);
    			}
    			break;
    		case HandlerWrapper.MSG_ID_LOGIN_ERROR: // login failed
    			Util.showErrorDialog(this, getString(R.string.message_fail_login_nico), false);
    			break;
    		case HandlerWrapper.MSG_ID_ADVIEW_SHOW:
    			showAdView();
    			break;
    		case HandlerWrapper.MSG_ID_PLAY_START: // start the player
    			if (mWaitDialog != null) {
    				try {
    			    	mWaitDialog.dismiss();
    				}
    				catch (Exception e) {
    				}
    		    	finally {
    		    		mWaitDialog = null;
    				}
    			}
    			// Converts the loader's cookie into string form for the player; the extra is only
    			// added when that string is non-empty.
    			String cookie = ComApplication.getNicoLoginContext().getCookieStrings(mNicoInfoLoader.getCookie());
    			Intent intent;
    			// The popup player is addressed by explicit package and class name; whether it is
    			// installed was checked when its button was pressed.
    			if (!mPopupPlayer) {
    				intent = new Intent(getApplicationContext(), PlayerActivity.class);
    			}
    			else {
    				intent = new Intent();
    				intent.setAction(android.content.Intent.ACTION_VIEW);
    				intent.setClassName("com.dalnonix.popupplayer", "com.dalnonix.popupplayer.PlayerActivity");
    			}
    			// The stream URL from mNicoInfoLoader becomes the intent data, and the session URL
    			// and session data travel as extras alongside the movie id, title and length.
    			intent.setData(Uri.parse(mNicoInfoLoader.getUrl()));
    			intent.putExtra("movie_type", FileUtil.FILE_TYPE_NICO);
    			intent.putExtra("movie_id", mMovieInfoLoader.getMovieId());
    			intent.putExtra("movie_name", mMovieInfoLoader.getTitle());
    			intent.putExtra("movie_length", ((MovieInfoLoader_nico)mMovieInfoLoader).getMovieLength());
    			if (!TextUtils.isEmpty(cookie))
    				intent.putExtra("cookie", cookie);
    			intent.putExtra("session_url", mNicoInfoLoader.getSessionUrl());
    			intent.putExtra("session_data", mNicoInfoLoader.getSessionData());
    			try {
    				// In continuous mode the player is started for a result, and onActivityResult
    				// relays that result and closes this screen. Otherwise it is a plain start
    				// that also sets the inherited interstitial ad flag.
    				if (mContinuousPlay) {
    					intent.putExtra("continuous_play", true);
    					startActivityForResult(intent, 0);
    				}
    				else {
    					startActivity(intent);
    					mInterstitialAdFlg = true;
    				}
    			}
    			catch (Exception e) {
    				// Any failure to start the activity, such as no app answering the popup
    				// intent, ends in this toast instead of a crash.
    				Toast.makeText(this, R.string.message_fail_start_activity, Toast.LENGTH_LONG).show();
    			}
    			break;
    		case HandlerWrapper.MSG_ID_PLAY_ERROR: // play failed
    			if (mWaitDialog != null) {
    				try {
    			    	mWaitDialog.dismiss();
    				}
    				catch (Exception e) {
    				}
    		    	finally {
    		    		mWaitDialog = null;
    				}
    			}
    			Util.showErrorDialog(this, getString(R.string.message_fail_play), false);
    			break;
    		case HandlerWrapper.MSG_ID_ACTION_TAG_CREATE: // tag created
	            // msg.obj carries the new tag name, which is encoded into a folder name under
	            // favorite. An existing folder of that name shows the duplicate toast and copies
	            // nothing.
	            File dirNew = new File(getFilesDir().getAbsoluteFile() + "/favorite", FileUtil.fileNameEncode(msg.obj.toString()));
	            if (dirNew.exists()) {
	            	Toast.makeText(this, R.string.message_duplicate_tag, Toast.LENGTH_LONG).show();
	        		break;
	            }
	            dirNew.mkdir();
	            File file;
	            File newFile;
				try {
					// The favorite copy source is the cached .hdp named by movie id, or failing
					// that the local file behind mUrl.
					newFile = new File(mMovieInfoLoader.getFilePath(dirNew.getAbsolutePath()) + ".hdp");
					file = new File(getCacheDir() + "/" + mMovieInfoLoader.getMovieId() + ".hdp");
					if (file.exists()) {
						FileUtil.copyFile(file, newFile);
					}
					else {
						String filePath = mUrl;
						if (filePath.startsWith("file:///")) {
							filePath = filePath.substring(7);
						}
						file = new File(filePath);
						if (file.exists()) {
							FileUtil.copyFile(file, newFile);
						}
					}
			        Toast.makeText(getApplicationContext(), getString(R.string.favorite) + "（" + getString(R.string.tag) + "：" + dirNew.getName() + "）" + getString(R.string.message_complete_entry), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	break;
    		case HandlerWrapper.MSG_ID_MESSAGE_GET_START: // comment thread info received
    			if (mWaitDialog != null) {
    				try {
    			    	mWaitDialog.dismiss();
    				}
    				catch (Exception e) {
    				}
    		    	finally {
    		    		mWaitDialog = null;
    				}
    			}
    			// Builds the XML body of the comment request from thread data that mNicoInfoLoader
    			// fetched. An empty movie length yields two thread elements, the first with
    			// fork="1", each carrying threadkey and force_184 when a key is needed. A known
    			// length yields a thread plus a thread_leaves element, with an extra fork thread
    			// only when no key is needed.
    			String movieLength = ((MovieInfoLoader_nico)mMovieInfoLoader).getMovieLength();
    	    	String xmlString = "<?xml version='1.0' encoding='UTF-8'?>";
    	    	xmlString += "<packet>";
    			if (TextUtils.isEmpty(movieLength)) {
    				xmlString += "<thread thread=\"" + mNicoInfoLoader.getThreadId() + "\" version=\"" + "20061206" + "\" res_from=\"" + "-1000" + "\" ";
    				xmlString += "user_id=\"" + mNicoInfoLoader.getUserId() + "\"";
    				xmlString += " scores=\"1\" fork=\"1\"";
    				if (mNicoInfoLoader.isNeedsKey()) {
    					xmlString += " threadkey=\"" + mNicoInfoLoader.getThreadKey() + "\"";
    					xmlString += " force_184=\"" + mNicoInfoLoader.getForce_184() + "\"";
    				}
    				xmlString += "/>";
    				xmlString += "<thread thread=\"" + mNicoInfoLoader.getThreadId() + "\" version=\"" + "20061206" + "\" res_from=\"" + "-1000" + "\" ";
    				xmlString += "user_id=\"" + mNicoInfoLoader.getUserId() + "\"";
    				xmlString += " scores=\"1\"";
					if (mNicoInfoLoader.isNeedsKey()) {
						xmlString += " threadkey=\"" + mNicoInfoLoader.getThreadKey() + "\"";
						xmlString += " force_184=\"" + mNicoInfoLoader.getForce_184() + "\"";
					}
    				xmlString += "/>";
    			}
    			else {
    				// For a movie length string "5" this yields "0-5:100,1000", the text content
    				// of the thread_leaves element.
    				String leaveTime = "0-" + movieLength + ":100,1000";
    				if (mNicoInfoLoader.isNeedsKey()) {
	    				// This branch assigns xmlString anew, so the XML declaration added above
	    				// is not part of this body; it begins directly with the packet element.
	    				xmlString = "<packet>";
	    				xmlString += "<thread thread=\"" + mNicoInfoLoader.getThreadId() + "\" version=\"" + "20090904" + "\" user_id=\"" + mNicoInfoLoader.getUserId() + "\" threadkey=\""+ mNicoInfoLoader.getThreadKey() + "\" force_184=\"" + mNicoInfoLoader.getForce_184() + "\" scores=\"1\"/>";
	    				xmlString += "<thread_leaves thread=\"" + mNicoInfoLoader.getThreadId() + "\" user_id=\"" + mNicoInfoLoader.getUserId() + "\" threadkey=\""+ mNicoInfoLoader.getThreadKey() + "\" force_184=\"" + mNicoInfoLoader.getForce_184() + "\" scores=\"1\">" + leaveTime + "</thread_leaves>";
    				}
    				else {
	    				xmlString = "<packet>";
	    				xmlString += "<thread thread=\"" + mNicoInfoLoader.getThreadId() + "\" version=\"" + "20090904" + "\" user_id=\"" + mNicoInfoLoader.getUserId() + "\" scores=\"1\"/>";
	    				xmlString += "<thread thread=\"" + mNicoInfoLoader.getThreadId() + "\" version=\"" + "20061206" + "\" res_from=\"" + "-1000" + "\" fork=\"1\"/>";
	    				xmlString += "<thread_leaves thread=\"" + mNicoInfoLoader.getThreadId() + "\" user_id=\"" + mNicoInfoLoader.getUserId() + "\" scores=\"1\">" + leaveTime + "</thread_leaves>";
    				}
    			}
    			xmlString += "</packet>";
    			// The cache file path is the loader's name for this movie under mDefaultPath plus
    			// ".xml". Last res is reset to 0 for this request, while the maximum set in
    			// onCreate stays in force.
    			String xmlPath = mMovieInfoLoader.getFilePath(mDefaultPath) + ".xml";
    			mMessageLoader.finish();
    			// The comment server address comes from the info loader's getMs result, which the
    			// info listener already checked to be non-empty before posting this message.
    			mMessageLoader.setUrl(mNicoInfoLoader.getMs());
    			mMessageLoader.setMovieId(mNicoInfoLoader.getMovieId());
    			mMessageLoader.setLastRes(0);
    			mMessageLoader.setGroupInfos(null);
    			mMessageLoader.setPostaData(xmlString);
    			mMessageLoader.setCacheXmlPath(xmlPath);
    			mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_SERVER);
    			mMessageLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
        		mMessageLoader.startLoad();
    			setWait(getString(R.string.message_download_comment), false);
    			break;
    		case HandlerWrapper.MSG_ID_ACTION_SELECT: // mylist groups loaded
    			// Posted by the group loader listener once the groups have arrived; the wait
    			// dialog was already dismissed there.
    			setSelectMyListGroupDialog();
    			break;
    		case HandlerWrapper.MSG_ID_ACTION_ENTRY: // mylist registration complete
    			// Looks up the chosen group name through the index saved by the selection dialog,
    			// so the registration completion toast can name it.
    			Toast.makeText(getApplicationContext(), "[" + mGroupItem[mNicoMyListGroupLoader.getSelectIndex()] + "]" + getString(R.string.message_complete_entry), Toast.LENGTH_LONG).show();
    			break;
    		case HandlerWrapper.MSG_ID_ACTION_ENTRY_ERROR: // mylist registration failed
    			// Used for group load, token and registration failures alike. The registry
    			// description is appended in brackets when present; the mylist button clears it
    			// beforehand so an earlier failure's text is not repeated.
    			String message = getString(R.string.message_fail_entry);
    			if (!TextUtils.isEmpty(mNicoMyListRegistryLoader.getDescription())) {
    				message += "\n\n[" + mNicoMyListRegistryLoader.getDescription() + "]";
    			}
				Util.showErrorDialog(this, message, false);
    			break;
    		default:
    			break;
    	}
		return true;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        mUrl = intent.getDataString();
    	// With no data URL there is nothing to show, so the activity closes at once; the rest of
    	// the class assumes mUrl is non-null.
    	if (mUrl == null) {
    		finish();
    		return;
    	}
    	Bundle bundle = intent.getExtras();
		if (bundle != null) {
       		if (bundle.containsKey("continuous_play")) {
       			mContinuousPlay = bundle.getBoolean("continuous_play");
       		}
		}
		setContentView(R.layout.activity_movie_info_nico);
		// The action bar, and with it the Up arrow, exists only from API 11 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		ActionBar bar = getActionBar();
    		bar.setDisplayHomeAsUpEnabled(true);
		}
		mListView = (ListView)findViewById(R.id.list_view_movie_info);
        ImageView handle = (ImageView)findViewById(R.id.handle);
        // The handle image must be a TransitionDrawable; reversing it on both open and close flips
        // between its two layers over 150 ms.
        mHandleIcon = (TransitionDrawable)handle.getDrawable();
        mHandleIcon.setCrossFadeEnabled(true);
        mDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer_movie_info);
        mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
            	mHandleIcon.reverseTransition(150);
            }
        });
        
        mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
        	@Override
        	public void onDrawerClosed() {
            	mHandleIcon.reverseTransition(150);
        	}
        });
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	mDefaultPath = pref.getString("filer_default_path", FileUtil.getWorkDir(this));
    	// Numeric settings are stored as strings and parsed here, so a non-numeric stored value
    	// throws NumberFormatException during onCreate.
    	mBrowsingHistoryPeriod = Integer.parseInt(pref.getString("browsing_history_period", "7"));
        mAutoLogin = pref.getBoolean("nico_auto_login", true);
        if (mAutoLogin) {
	        mUserName = pref.getString("nico_login_username", "");
	        // The stored password is decrypted with Util.decrypt before use.
	        mPassword = Util.decrypt(pref.getString("nico_login_password", ""), "ENCRYPTION_KEY_PLACEHOLDER");
        }
        if (pref.getBoolean("force_eco_mode", false)) {
        	mEco = "?eco=1";
        }
        mPlayMode = Integer.parseInt(pref.getString("play_mode", "0"));
        Button button = (Button)findViewById(R.id.button_movie_play);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Play: isEnableSource(false, true) returns true only when a session cookie
				// exists. Otherwise it has already shown an error or started a login that will
				// resume this request.
				mPopupPlayer = false;
				mMylistRegistry = false;
				if (isEnableSource(false, true)) {
	    			setWait(getString(R.string.message_download_movie_info), false);
					mNicoInfoLoader.finish();
					mNicoInfoLoader.setMovieId(mMovieInfoLoader.getMovieId());
					mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/" + mMovieInfoLoader.getMovieId() + mEco);
					mNicoInfoLoader.setPlayMode(mPlayMode);
					mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
					mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_URL);
					mNicoInfoLoader.setCache(false);
					mNicoInfoLoader.startLoad();
				}
			}
        });
        button = (Button)findViewById(R.id.button_movie_popup_play);
        button.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SdCardPath")
			@Override
			public void onClick(View view) {
				// When the popup player app is missing, only the install prompt appears and no
				// loading starts.
				if (!Util.isInstalled(getPackageManager(), "com.dalnonix.popupplayer")) {
					setConfirmInstall();
				}
				else {
					mPopupPlayer = true;
					mMylistRegistry = false;
					if (isEnableSource(false, true)) {
		    			setWait(getString(R.string.message_download_movie_info), false);
						mNicoInfoLoader.finish();
						mNicoInfoLoader.setMovieId(mMovieInfoLoader.getMovieId());
						mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/" + mMovieInfoLoader.getMovieId() + mEco);
						mNicoInfoLoader.setPlayMode(mPlayMode);
						mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
						mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_URL);
						mNicoInfoLoader.setCache(false);
						mNicoInfoLoader.startLoad();
					}
				}
			}
        });
        button = (Button)findViewById(R.id.button_source_app);
        // This button may be absent from the layout, hence the null check; it opens the video's
        // watch page in any app the user picks.
        if (button != null) {
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                	Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.nicovideo.jp/watch/" + mMovieInfoLoader.getMovieId()));
                    startActivity(Intent.createChooser(intent, getString(R.string.button_source_app)));
                    mInterstitialAdFlg = true;
				}
	        });
        }
        button = (Button)findViewById(R.id.button_comment_download);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Comment download passes isPlay false, so ids starting with nm are allowed here,
				// unlike for playback. Confirmation comes before any request.
				mMylistRegistry = false;
				if (isEnableSource(false, false)) {
					setConfirmDownloadComment();
				}
			}
        });
        button = (Button)findViewById(R.id.button_favorite_entry);
        // Opened from a file inside the app's favorite folder, the video is already a favorite, so
        // the button is disabled instead of wired.
        if (mUrl.startsWith("file://" + getFilesDir() + "/favorite")) {
        	button.setEnabled(false);
        }
        else {
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					File dirFavorite = new File(getFilesDir().getAbsolutePath() + "/favorite");
					if (!dirFavorite.exists()) {
						dirFavorite.mkdir();
					}
			        TagListDialog tagListDlg = new TagListDialog(MovieInfoActivity_nico.this);
			        tagListDlg.show(dirFavorite.getAbsolutePath(), getString(R.string.context_menu_tag_select), true);
			        tagListDlg.setOnFileListDialogListener(new TagListDialog.onFileListDialogListener() {
						@Override
						public void onClickFileList(File dir) {
				            File file;
							// A null folder from the tag dialog means the user chose to create a
							// new tag. The fragment gets mHandler, and MSG_ID_ACTION_TAG_CREATE
							// expects the new tag name in msg.obj.
							if (dir == null) {
						    	SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
						    	settingDialogFragment.setHandler(mHandler);
						    	settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(R.id.menu_tag_create));
							}
							else {
					            File newFile;
					            try {
									// Source lookup order: cached .hdp by movie id, then cached
									// .hdp by movie number, then the local file named by mUrl.
									newFile = new File(mMovieInfoLoader.getFilePath(dir.getAbsolutePath()) + ".hdp");
						            file = new File(getCacheDir() + "/" + mMovieInfoLoader.getMovieId() + ".hdp");
						            if (file.exists()) {
						            	FileUtil.copyFile(file, newFile);
						            }
						            else {
						            	file = new File(getCacheDir() + "/" + ((MovieInfoLoader_nico)mMovieInfoLoader).getMovieNo() + ".hdp");
								        if (file.exists()) {
								        	FileUtil.copyFile(file, newFile);
								        }
								        else {
											String filePath = mUrl;
											if (filePath.startsWith("file:///")) {
												filePath = filePath.substring(7);
											}
											file = new File(filePath);
									        if (file.exists()) {
									        	FileUtil.copyFile(file, newFile);
									        }
								        }
						            }
					                // The toast names the tag, or says no tag when the chosen
					                // folder is the favorite root itself; the path comparison
					                // ignores case.
					                if (dir.getAbsolutePath().equalsIgnoreCase(getFilesDir().getAbsolutePath() + "/favorite")) {
								        Toast.makeText(getApplicationContext(), getString(R.string.favorite) + "（" + getString(R.string.no_tag) + "）" + getString(R.string.message_complete_entry), Toast.LENGTH_LONG).show();
					                }
					                else {
								        Toast.makeText(getApplicationContext(), getString(R.string.favorite) + "（" + getString(R.string.tag) + "：" + dir.getName() + "）" + getString(R.string.message_complete_entry), Toast.LENGTH_LONG).show();
					                }
					            } catch (IOException e) {
						            e.printStackTrace();
					            }
							}
						}
				    });
				}
			});
        }
        button = (Button)findViewById(R.id.button_mylist_entry);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is set before isEnableSource so that, if a login is needed, its success
				// message loads the mylist groups.
				mMylistRegistry = true;
	    		mNicoMyListRegistryLoader.clearResult();
				if (isEnableSource(false, false)) {
					mNicoMyListGroupLoader.finish();
					mNicoMyListGroupLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
					mNicoMyListGroupLoader.startLoad();
					setWait(getString(R.string.message_download_movie_list), false);
				}
			}
        });

        // Only a MovieInfoLoader_nico is ever assigned to this field, which is why code elsewhere
        // can cast it to reach getMovieNo, getUserId and getMovieLength.
        mMovieInfoLoader = new MovieInfoLoader_nico(mUrl, getCacheDir().getAbsolutePath());
        mMovieInfoLoader.setEventListener(new MovieInfoLoaderInterface.EventListener(){
        	@Override
        	public void onFinished(MovieInfoLoaderInterface loader) {
        		if (mHandler != null) {
        			// A non-empty delete reason routes to the reload message instead of the
        			// finished message.
        			if (TextUtils.isEmpty(mMovieInfoLoader.getDeleteReason()))
        				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_INFO_FINISHED);
        			else
        				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR_404);
        		}
			}
			@Override
			public void onOccurredError(MovieInfoLoaderInterface loader, String message) {
 			    if (mHandler != null){
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MOVIE_INFO_OCCURRED_ERROR);
        		}
			}
		});
        NgIdRegistry    ngIdRegistry   =  NgIdRegistry.getInstance(this);
        NgWordRegistry  ngWordRegistry =  NgWordRegistry.getInstance(this);
        NgCommandRegistry ngCommandRegistry = NgCommandRegistry.getInstance(this);
        boolean preferenceDisableCommand = pref.getBoolean("disable_command", false);
        // The comment count preference, default 50000, serves both as the maximum and as the
        // initial last-res value.
        int preferenceCommentCount = Integer.parseInt(pref.getString("comment_count", "50000"));
        int preferenceSharedNg = Integer.parseInt(pref.getString("share_ng_level", "0"));
        mMessageLoader = new MessageLoader();
        mMessageLoader.setMaxLastRes(preferenceCommentCount);
        mMessageLoader.setNgIdRegistry(ngIdRegistry);
        mMessageLoader.setNgWordRegistry(ngWordRegistry);
        mMessageLoader.setNgCommandRegistry(ngCommandRegistry);
        mMessageLoader.setDisableCommand(preferenceDisableCommand);
        mMessageLoader.setLastRes(preferenceCommentCount);
        mMessageLoader.setShareNgLevel(preferenceSharedNg);
        mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_SERVER);
		mMessageLoader.setCommentGetFrom(1);
        mMessageLoader.setEventListener(new MessageLoaderInterface.EventListener(){
			@Override
			public void onFinished(MessageLoaderInterface loader) {
        		if (mHandler != null){
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_FINISHED);
        		}
			}

			@Override
			public void onOccurredError(MessageLoaderInterface loader, String message) {
				if (mHandler != null){
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
        		}
			}
        });
        mNicoLoginLoader = new NicoLoginLoader();
        mNicoLoginLoader.setEventListener(new NicoLoginLoader.EventListener(){
			@Override
			public void onFinished(NicoLoginLoader loader) {
				// The login listener closes the dialog itself before posting, so LOGIN_FINISHED
				// can open a new wait dialog for the resumed step.
				if (mWaitDialog != null) {
					try {
				    	mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}
			    	finally {
			    		mWaitDialog = null;
					}
				}
        		if (mHandler != null){
        			// A failed login posts LOGIN_ERROR. On success the cookie and premium flag go
        			// into the application-wide login context that later requests read, and into
        			// mNicoInfoLoader.
        			if (!mNicoLoginLoader.isLogin()) {
        				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);
        				return;
        			}
        			ComApplication.getNicoLoginContext().setCookie(mNicoLoginLoader.getCookie());
        			ComApplication.getNicoLoginContext().setPremium(mNicoLoginLoader.isPremium());
        			mNicoInfoLoader.setCookie(mNicoLoginLoader.getCookie());
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_FINISHED);
        		}
			}

			@Override
			public void onOccurredError(NicoLoginLoader loader, String message) {
				if (mWaitDialog != null) {
					try {
				    	mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}
			    	finally {
			    		mWaitDialog = null;
					}
				}
        		if (mHandler != null){
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_LOGIN_ERROR);
        		}
			}
        });
        mNicoInfoLoader = new NicoInfoLoader();
        mNicoInfoLoader.setEventListener(new NicoInfoLoader.EventListener(){
			@Override
			public void onFinished(NicoInfoLoader loader) {
				if (mHandler != null){
					// The get reason set before the load decides the outcome. For a stream
					// request, success needs a non-empty URL and an empty delete code, and the
					// cache flag picks between cache and play messages. For a comment request,
					// only a non-empty message server address counts as success.
					if (mNicoInfoLoader.getGetReason() == NicoInfoLoader.GET_REASON_MOVIE_URL) {
						if (!TextUtils.isEmpty(mNicoInfoLoader.getUrl()) && TextUtils.isEmpty(mNicoInfoLoader.getDeleteCode())) {
			    	    	if (mNicoInfoLoader.isCache())
			    	    		mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_CACHE_START);
			    	    	else
			    	    		mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_START);
						}
						else {
	    					if (mNicoInfoLoader.isCache())
	    						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_CACHE_ERROR);
	    					else
	    						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_ERROR);
						}
					}
					else { // comment download
		    			if (TextUtils.isEmpty(mNicoInfoLoader.getMs()))
	        				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_OCCURRED_ERROR);
		    			else
		    				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_MESSAGE_GET_START);
					}
        		}
			}

			@Override
			public void onOccurredError(NicoInfoLoader loader, String message) {
        		// A load error is reported as a cache or play error by the cache flag, even when
        		// the request was for comments.
        		if (mHandler != null){
        			if (mNicoInfoLoader.isCache())
        				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_CACHE_ERROR);
        			else
        				mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_PLAY_ERROR);
        		}
			}
        });
        mNicoMyListGroupLoader = new NicoMyListGroupLoader();
        mNicoMyListGroupLoader.setEventListener(new NicoMyListGroupLoader.EventListener(){
			@Override
			public void onFinished(NicoMyListGroupLoader loader) {
				if (mWaitDialog != null) {
					try {
				    	mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}
			    	finally {
			    		mWaitDialog = null;
					}
				}
        		if (mHandler != null){
        			// Leads to setSelectMyListGroupDialog through MSG_ID_ACTION_SELECT.
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_SELECT);
        		}
			}

			@Override
			public void onOccurredError(NicoMyListGroupLoader loader, String message) {
				if (mWaitDialog != null) {
					try {
				    	mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}
			    	finally {
			    		mWaitDialog = null;
					}
				}
        		if (mHandler != null){
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_ENTRY_ERROR);
        		}
			}
        });
        mNicoApiTokenLoader = new NicoApiTokenLoader();
        mNicoApiTokenLoader.setEventListener(new NicoApiTokenLoader.EventListener(){
			@Override
			public void onFinished(NicoApiTokenLoader loader) {
				if (mHandler != null){
					// Registration needs a token first. An empty token closes the dialog and
					// reports an entry error. Otherwise the registry loader starts with the token
					// and the shared cookie, and the wait dialog stays up until that loader ends.
					if (TextUtils.isEmpty(mNicoApiTokenLoader.getToken())) {
						// ダイアログを閉じる
						if (mWaitDialog != null) {
							try {
								mWaitDialog.dismiss();
							} catch (Exception e) {
							} finally {
								mWaitDialog = null;
							}
						}
	        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_ENTRY_ERROR);
					} else {
						mNicoMyListRegistryLoader.finish();
						mNicoMyListRegistryLoader.setToken(mNicoApiTokenLoader.getToken());
						mNicoMyListRegistryLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
						mNicoMyListRegistryLoader.startLoad();
					}
        		}
			}

			@Override
			public void onOccurredError(NicoApiTokenLoader loader, String message) {
				if (mWaitDialog != null) {
					try {
				    	mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}
			    	finally {
			    		mWaitDialog = null;
					}
				}
        		if (mHandler != null){
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_ENTRY_ERROR);
        		}
			}
        });
        mNicoMyListRegistryLoader = new NicoMyListRegistryLoader();
        mNicoMyListRegistryLoader.setEventListener(new NicoMyListRegistryLoader.EventListener(){
			@Override
			public void onFinished(NicoMyListRegistryLoader loader) {
				if (mWaitDialog != null) {
					try {
				    	mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}
			    	finally {
			    		mWaitDialog = null;
					}
				}
        		if (mHandler != null){
        			// Only a status equal to "ok", ignoring case, counts as a successful
        			// registration.
        			if (mNicoMyListRegistryLoader.getStatus().equalsIgnoreCase("ok"))
						mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_ENTRY);
					else
	        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_ENTRY_ERROR);
        		}
			}

			@Override
			public void onOccurredError(NicoMyListRegistryLoader loader, String message) {
				if (mWaitDialog != null) {
					try {
				    	mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}
			    	finally {
			    		mWaitDialog = null;
					}
				}
        		if (mHandler != null){
        			mHandler.sendEmptyMessage(HandlerWrapper.MSG_ID_ACTION_ENTRY_ERROR);
        		}
			}
        });
        // Key under which the base activity keeps this screen's ad-disable time.
        setPrefAdDiableTimeKey("ad_disable_time_MovieInfoActivity");
		setWait(getString(R.string.message_download_movie_info), false);
		// The first info load uses whatever cookie the login context already holds, which may be
		// null when no login has happened.
		mMovieInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
		mMovieInfoLoader.startLoad();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent();
        intent.putExtra("movie_id", mMovieInfoLoader.getMovieId());
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks mirror mEco and mPlayMode, and the thumbnail item is shown only once an
		// image URL is known.
		if (TextUtils.isEmpty(mEco))
			menu.findItem(R.id.menu_force_eco_mode).setChecked(false);
		else
			menu.findItem(R.id.menu_force_eco_mode).setChecked(true);
		if (mPlayMode == 0) {
			menu.findItem(R.id.menu_play_mode_old).setChecked(true);
			menu.findItem(R.id.menu_play_mode_new).setChecked(false);
		}
		else {
			menu.findItem(R.id.menu_play_mode_old).setChecked(false);
			menu.findItem(R.id.menu_play_mode_new).setChecked(true);
		}
		if (!TextUtils.isEmpty(mMovieInfoLoader.getImgUrl())) {
			menu.findItem(R.id.menu_thumbnail).setVisible(true);
		}
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		finish();
    		break;
    	case R.id.menu_back_to_main_menu:
            Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
            intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentMain);
            finish();
            break;
    	case R.id.menu_force_eco_mode:
	       	// Toggling eco mode changes mEco for later requests and saves the choice with commit,
	       	// which writes synchronously.
	       	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        SharedPreferences.Editor editor = pref.edit();
	       	if (TextUtils.isEmpty(mEco)) {
	       		mEco = "?eco=1";
	       		item.setChecked(true);
       			editor.putBoolean("force_eco_mode", true);
	       	}
	       	else {
	       		mEco = "";
	       		item.setChecked(false);
       			editor.putBoolean("force_eco_mode", false);
	       	}
    		editor.commit();
    		break;
    	case R.id.menu_play_mode_old:
	       	// Play mode is saved as a string because onCreate reads it back with Integer.parseInt.
	       	pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	       	editor = pref.edit();
    		mPlayMode = 0;
    		editor.putString("play_mode", "0");
    		editor.commit();
    		break;
    	case R.id.menu_play_mode_new:
	       	pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	       	editor = pref.edit();
    		mPlayMode = 1;
    		editor.putString("play_mode", "1");
    		editor.commit();
    		break;
    	case R.id.menu_thumbnail:
    		String imagePath = mMovieInfoLoader.getImgUrl();
    		Intent thumbnailIntent = new Intent(getApplicationContext(), ThumbnailActivity.class);
       		thumbnailIntent.setData(Uri.parse(imagePath));
    		startActivity(thumbnailIntent);
    		break;
    	case R.id.menu_relation_video:
			// Opens RelationVideoActivity with the relation API address for this movie id as its
			// data.
			Uri videoUri = Uri.parse("https://www.nicovideo.jp/api/getrelation?video=" + mMovieInfoLoader.getMovieId());
			Intent intentActivity = new Intent(Intent.ACTION_VIEW, videoUri, MovieInfoActivity_nico.this, RelationVideoActivity.class);
			startActivity(intentActivity);
			break;
    	case R.id.menu_share:
    		try {
    			// Share text is the title, a short link to the id, and a hashtag of the id; for
    			// title T and id sm9 that is T, the link ending in sm9, then #sm9.
    			String shareText = mMovieInfoLoader.getTitle() + " https://nico.ms/" + mMovieInfoLoader.getMovieId() + " #" + mMovieInfoLoader.getMovieId();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(intent, getString(R.string.share)));
			} catch (Exception e) {
				e.printStackTrace();
			}
    		break;
    	}
    	return true;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	try {
    		if (mListView != null) {
    			mListView.setAdapter(null);
    			mListView = null;
    		}

    		if (mMessageLoader != null) {
    			mMessageLoader.clearChats();
        		mMessageLoader.setEventListener(null);
    			mMessageLoader = null;
    		}

    		if (mMovieInfoLoader != null) {
    	    	if (mMovieInfoLoader.getMovieId() != null) {
    	    		File file = new File(getCacheDir() + "/" + mMovieInfoLoader.getMovieId() + ".hdp");
    	    		if (file.exists()) {
    	    			file.delete();
    	    		}
    	    	}
    	        mMovieInfoLoader.setEventListener(null);
    	        mMovieInfoLoader = null;
    		}

    		if (mNicoLoginLoader != null) {
    			mNicoLoginLoader.setEventListener(null);
    			mNicoLoginLoader = null;
    		}
    		
    		if (mNicoInfoLoader != null) {
    	        mNicoInfoLoader.setEventListener(null);
    	        mNicoInfoLoader = null;
    		}

    		if (mNicoMyListGroupLoader != null) {
    			mNicoMyListGroupLoader.setEventListener(null);
    			mNicoMyListGroupLoader = null;
    		}

    		if (mNicoApiTokenLoader != null) {
    			mNicoApiTokenLoader.setEventListener(null);
    			mNicoApiTokenLoader = null;
    		}

    		if (mNicoMyListRegistryLoader != null) {
    			mNicoMyListRegistryLoader.setEventListener(null);
    			mNicoMyListRegistryLoader = null;
    		}

			mHandler.release();
    		mHandler = null;
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Shows the shared wait dialog only when none is up; otherwise the call does nothing, leaving
	 * the old message. A false argument still allows the back key to cancel but not a touch
	 * outside, and cancelling stops every loader and closes the screen. Every call in this class
	 * passes false.
	 */
	private void setWait(String message, boolean isCancelable) {
	if (mWaitDialog == null) {
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(message);
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (isCancelable) {
			mWaitDialog.setCancelable(isCancelable);
		}
		else {
			mWaitDialog.setCancelable(true);
			mWaitDialog.setCanceledOnTouchOutside(false);
			mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
		    	public void onCancel(DialogInterface dialog) {
		    		// stop every loader, wait until all have finished, then close the screen
		    		ExecutorService pool = Executors.newCachedThreadPool();
		    		// The latch count of 7 matches the seven loaders given it below; await returns
		    		// once it reaches zero.
		    		CountDownLatch latch = new CountDownLatch(7);
		    		mMovieInfoLoader.finishAsync(pool, latch);
		    		mMessageLoader.finishAsync(pool, latch);
		    		mNicoLoginLoader.finishAsync(pool, latch);
		    		mNicoInfoLoader.finishAsync(pool, latch);
		    		mNicoMyListGroupLoader.finishAsync(pool, latch);
		    		mNicoApiTokenLoader.finishAsync(pool, latch);
		    		mNicoMyListRegistryLoader.finishAsync(pool, latch);
		    		// An interrupt during the wait is swallowed and the wait restarts, so the
		    		// dialog only closes after the latch is released.
		    		while (true) {
			    		try {
							latch.await();
							break;
						} catch (InterruptedException e) {
						}
		    		}
		    		pool.shutdown();
	    			try {
	    		    	mWaitDialog.dismiss();
	    			}
	    			catch (Exception e) {
	    			}
	    	    	finally {
	    	    		mWaitDialog = null;
	    			}
	    			finish();
		    	}
			});
		}
		mWaitDialog.show();
	}
    }

	/**
	 * Rebuilds the whole detail list, one section per field: site, id, title, date, length,
	 * author, the optional tag and comment sections, view count, and comment count for ids
	 * starting with sm.
	 */
	private void setListView() {
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        List<IconArrayItem> itemsDrawerIcon = new ArrayList<IconArrayItem>();
        itemsDrawerIcon.add(new IconArrayItem(R.drawable.nico, getString(R.string.nico)));
        ListAdapter listAdapter = new IconArrayAdapter(this, R.layout.list_icon_item, itemsDrawerIcon);
        adapter.addSection(getText(R.string.category_movie_site).toString(), listAdapter);

        List<String> itemMovieId = new LinkedList<String>();
        itemMovieId.add(mMovieInfoLoader.getMovieId());
        adapter.addSection(getText(R.string.category_movie_id).toString(), 
        				new ArrayAdapter<String>(this, R.layout.list_item, itemMovieId));
        List<String> itemTitle = new LinkedList<String>();
        itemTitle.add(mMovieInfoLoader.getTitle());
        adapter.addSection(getText(R.string.category_title).toString(),
        				new ArrayAdapter<String>(this, R.layout.list_item, itemTitle));
        List<String> itemEntryDate = new LinkedList<String>();
        itemEntryDate.add(mMovieInfoLoader.getAddDate());
        adapter.addSection(getText(R.string.category_add_date).toString(),
        				new ArrayAdapter<String>(this, R.layout.list_item, itemEntryDate));
        List<String> itemPlayTime = new LinkedList<String>();
        itemPlayTime.add(mMovieInfoLoader.getMovieTime());
        adapter.addSection(getText(R.string.category_movie_time).toString(),
        				new ArrayAdapter<String>(this, R.layout.list_item, itemPlayTime));
        // Ids starting with sm get an author link to the uploader's user page, labelled with the
        // author name or, when that is empty, "ID:" plus the user id; other ids get a fixed label
        // instead.
        if (mMovieInfoLoader.getMovieId().startsWith("sm")) {
	        List<CharSequence> itemAuthor = new LinkedList<CharSequence>();
	        CharSequence itemHtml;
	        if (!TextUtils.isEmpty(mMovieInfoLoader.getAuthor())) {
	        	itemHtml = Html.fromHtml("<a href=\"https://www.nicovideo.jp/user/" + ((MovieInfoLoader_nico)mMovieInfoLoader).getUserId() + "\">" + mMovieInfoLoader.getAuthor() + "</a>");
	        }
	        else {
	        	itemHtml = Html.fromHtml("<a href=\"https://www.nicovideo.jp/user/" + ((MovieInfoLoader_nico)mMovieInfoLoader).getUserId() + "\">ID:" + ((MovieInfoLoader_nico)mMovieInfoLoader).getUserId() + "</a>");
	        }
	        itemAuthor.add(itemHtml);
	        adapter.addSection(getText(R.string.category_author).toString(),
	        				new ArrayAdapter<CharSequence>(this, R.layout.list_item_html, itemAuthor));
        }
        else {
        	List<String> itemAuthor = new LinkedList<String>();
	        itemAuthor.add("公式");
	        adapter.addSection(getText(R.string.category_author).toString(),
	        				new ArrayAdapter<String>(this, R.layout.list_item, itemAuthor));
        }
        // Author tags, author comment and user tags are HTML and go through Html.fromHtml into the
        // HTML row layout; the user comment is shown as plain text.
        if (!TextUtils.isEmpty(mMovieInfoLoader.getAuthorTag())) {
	        List<CharSequence> itemAuthorTag = new LinkedList<CharSequence>();
	        CharSequence itemHtml = Html.fromHtml(mMovieInfoLoader.getAuthorTag());
	        itemAuthorTag.add(itemHtml);
	        adapter.addSection(getText(R.string.category_author_tag).toString(),
	        				new ArrayAdapter<CharSequence>(this, R.layout.list_item_html, itemAuthorTag));
        }
        if (!TextUtils.isEmpty(mMovieInfoLoader.getAuthorComment())) {
	        List<CharSequence> itemAuthorComment = new LinkedList<CharSequence>();
	        CharSequence itemHtml = Html.fromHtml(mMovieInfoLoader.getAuthorComment());
	        itemAuthorComment.add(itemHtml);
	        adapter.addSection(getText(R.string.category_author_comment).toString(),
	        				new ArrayAdapter<CharSequence>(this, R.layout.list_item_html, itemAuthorComment));
        }
        if (!TextUtils.isEmpty(mMovieInfoLoader.getUserTag())) {
	        List<CharSequence> itemUserTag = new LinkedList<CharSequence>();
	        CharSequence itemHtml = Html.fromHtml(mMovieInfoLoader.getUserTag());
	        itemUserTag.add(itemHtml);
	        adapter.addSection(getText(R.string.category_user_tag).toString(),
	        				new ArrayAdapter<CharSequence>(this, R.layout.list_item_html, itemUserTag));
        }
        if (!TextUtils.isEmpty(mMovieInfoLoader.getUserComment())) {
	        List<String> itemUserComment = new LinkedList<String>();
	        itemUserComment.add(mMovieInfoLoader.getUserComment());
	        adapter.addSection(getText(R.string.category_user_comment).toString(),
	        				new ArrayAdapter<String>(this, R.layout.list_item, itemUserComment));
        }
        List<String> itemPlayCount = new LinkedList<String>();
        itemPlayCount.add(mMovieInfoLoader.getViewCnt());
        adapter.addSection(getText(R.string.category_view_cnt).toString(),
        				new ArrayAdapter<String>(this, R.layout.list_item, itemPlayCount));
        if (mMovieInfoLoader.getMovieId().startsWith("sm")) {
	        List<String> itemCommentCount = new LinkedList<String>();
	        itemCommentCount.add(mMovieInfoLoader.getCommentCnt());
	        adapter.addSection(getText(R.string.category_comment_cnt).toString(),
	        				new ArrayAdapter<String>(this, R.layout.list_item, itemCommentCount));
        }
        mListView.setAdapter(adapter);
	}

	/**
	 * Returns true only when the movie URL is non-empty, the id is not an nm id for a play or
	 * cache request, and a session cookie exists. For example an nm id with isPlay true shows the
	 * invalid-swf error, while the same id for comments passes this check.
	 */
	private boolean isEnableSource(boolean isCache, boolean isPlay) {
		if (TextUtils.isEmpty(mMovieInfoLoader.getMovieUrl())) {
			setErrorDialog(getString(R.string.message_cache_no_source));
		}
		else if ((isCache || isPlay) && mMovieInfoLoader.getMovieId().startsWith("nm")) {
			setErrorDialog(getString(R.string.message_invalid_swf));
		}
		else if (ComApplication.getNicoLoginContext().getCookie() == null) {
			// Without stored credentials the user is told to log in. With them, the info loader's
			// get reason and cache flag are set first, because the login success handler resumes
			// the load without setting them.
			if (!mAutoLogin || TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mPassword)) {
				setErrorDialog(getString(R.string.message_not_login));
			}
			else {
		    	if (isCache || isPlay) {
	    			mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_URL);
	    			mNicoInfoLoader.setCache(isCache);
		    	}
		    	else {
	    			mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_COMMENT);
		    	}
	    		mNicoLoginLoader.finish();
	    		mNicoLoginLoader.setName(mUserName);
	    		mNicoLoginLoader.setPassword(mPassword);
	    		mNicoLoginLoader.startLoad();
				setWait(getString(R.string.message_login), false);
			}
		}
		else {
			return true;
		}
		// False means the caller must not start its request; any login started here resumes that
		// request itself.
		return false;
	}

	private void setErrorDialog(String message) {
		// Passes mContinuousPlay through, so error dialogs here are shown the same way as the
		// continuous-play errors in handleMessage.
		Util.showErrorDialog(this, message, mContinuousPlay);
	}

	/**
	 * Offers to open the popup player's store page; cancel just closes the prompt.
	 */
	private void setConfirmInstall() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder
		.setMessage(R.string.message_not_install)
		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dalnonix.popupplayer");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		})
		.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * After confirmation, starts an info request with the comment reason. Its listener posts
	 * MSG_ID_MESSAGE_GET_START, which builds the comment request body.
	 */
	private void setConfirmDownloadComment() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder
		.setMessage(R.string.message_download_comment_confirm)
		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				mNicoInfoLoader.finish();
				mNicoInfoLoader.setMovieId(mMovieInfoLoader.getMovieId());
				mNicoInfoLoader.setUrl("https://flapi.nicovideo.jp/api/getflv/" + mMovieInfoLoader.getMovieId() + mEco);
				mNicoInfoLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
				mNicoInfoLoader.setGetReason(NicoInfoLoader.GET_REASON_MOVIE_COMMENT);
				mNicoInfoLoader.startLoad();
				setWait(getString(R.string.message_download_comment), false);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		})
		.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

    /**
     * Builds the group choice list from the loader's map keys. A click maps the name back to its
     * group id (empty if missing), then fetches a token from the add page before the registry
     * loader runs. A null map shows a fixed message and opens the mylist page in a browser
     * instead.
     */
    private void setSelectMyListGroupDialog() {
    	int cnt = 0;
    	Map<String, String> groupList = mNicoMyListGroupLoader.getGroupList();
    	if (groupList != null) {
        	mGroupItem = new String[groupList.size()];
        	for (Map.Entry<String, String> groupInfo : groupList.entrySet()) {
        		mGroupItem[cnt] = groupInfo.getKey();
        		cnt++;
        	}
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle(R.string.menu_list_select);
		    alertDialogBuilder
		    	.setItems(mGroupItem, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
			    		// The index is saved on the group loader so that the completion toast can
			    		// name the chosen group later.
			    		mNicoMyListGroupLoader.setSelectIndex(which);
			    		Map<String, String> groupList = mNicoMyListGroupLoader.getGroupList();
			    		String groupId = "";
			    		if (groupList != null) {
			    			if (groupList.containsKey(mGroupItem[which])) {
			    				groupId = groupList.get(mGroupItem[which]);
			    			}
			    		}
			    		mNicoMyListRegistryLoader.setGroupId(groupId);
			    		mNicoMyListRegistryLoader.setMovieId(mMovieInfoLoader.getMovieId());
    					mNicoApiTokenLoader.finish();
    					mNicoApiTokenLoader.setCookie(ComApplication.getNicoLoginContext().getCookie());
    					mNicoApiTokenLoader.setUrl("https://www.nicovideo.jp/mylist_add/video/" + mMovieInfoLoader.getMovieId());
    					mNicoApiTokenLoader.startLoad();
    					setWait(getString(R.string.message_registering), false);
		    		}
		    	})
		    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		}
		    	}).show();
    	}
    	else {
    		Toast.makeText(this, "マイリストの登録先を追加してください。", Toast.LENGTH_LONG).show();
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sp.nicovideo.jp/my/mylist"));
    		startActivity(intent);   	
    	}
    }
}
