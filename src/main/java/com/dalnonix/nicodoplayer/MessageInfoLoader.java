package com.dalnonix.nicodoplayer;

import android.text.TextUtils;

import com.dalnonix.nicodoplayer.util.FileUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Finds the comment thread of a movie.
 * - dalnonix: GET {@code <url>?mode=info&id=<movie id>}, or {@code <url>?mode=info&title=<file
 *   name>} without an id. The reply {@code <movie id="…" group_id="…" last_res="…"><group id="…"
 *   last_res="…" share="…"/>…</movie>} names the movie, its own group and the groups sharing its
 *   comments; no movie element means nothing was found (type 0).
 * - nosub: GET the watch page; its player's {@code playerID=…} is the source id the comment loader
 *   posts, and a page read without a movie id gives it from its canonical link.
 */
public class MessageInfoLoader extends HttpXmlLoader implements MessageInfoLoaderInterface {
	private static final Pattern MOVIE_PATTERN = Pattern.compile("<movie\\b([^>]*)>");
	private static final Pattern GROUP_PATTERN = Pattern.compile("<group\\b([^>]*)>");
	private static final Pattern PLAYER_ID_PATTERN = Pattern.compile("playerID=([0-9A-Za-z_%-]+)");
	private static final Pattern CANONICAL_PATTERN = Pattern.compile("<link rel=\"canonical\" href=\"https?://www\\.nosub\\.tv/watch/(.*?)\\.html");

	private final int mMaxLastRes;
	private final int mCommentShare;

	private String mUrl = "";
	private String mMovieId = "";
	private String mFileName = "";

	private volatile int mCommentType = MessageLoaderInterface.COMMENT_TYPE_UNKNOWN;
	private volatile int mLastRes = 0;
	private volatile int mGroupId = 0;
	private volatile String mSourceId = "";
	private volatile List<GroupInfo> mGroupInfos = new ArrayList<>();

	private MessageInfoLoaderInterface.EventListener mEventListener = null;

	/**
	 * @param maxLastRes getLastRes gives at most this many; 0 is no limit
	 * @param commentShare groups whose share level is at most this are enabled
	 */
	public MessageInfoLoader(int maxLastRes, int commentShare) {
		mMaxLastRes = maxLastRes;
		mCommentShare = commentShare;
	}

	private boolean isNosub() {
		return mUrl.contains("nosub.tv");
	}

	@Override
	protected HttpUriRequest createRequest() {
		String url;
		if (isNosub()) {
			url = mUrl;
		} else if (!TextUtils.isEmpty(mMovieId)) {
			url = mUrl + "?mode=info&id=" + MessageLoader.encode(mMovieId);
		} else if (mFileName.matches("[\\x21-\\x7e]*")) {
			// A local file's name comes URL-encoded.
			url = mUrl + "?mode=info&title=" + mFileName;
		} else {
			// A site video's title comes as it is.
			url = mUrl + "?mode=info&title=" + MessageLoader.encode(mFileName).replace("+", "%20");
		}
		HttpUriRequest httpRequest = new HttpGet(url);
		httpRequest.setHeader("User-Agent", MessageLoader.USER_AGENT);
		httpRequest.addHeader("Connection", "keep-alive");
		return httpRequest;
	}

	/**
	 * Every address is http, so createRequest never hands the load to this.
	 */
	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		return new FileInputStream(mUrl);
	}

	/**
	 * The info reply is not kept, so nothing calls this.
	 */
	@Override
	protected void writeLocalXml(String filePath, String xmlBody) {
		try {
			FileUtil.writeFile(filePath, xmlBody);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean readAndCreateData(InputStream inDownload) throws IOException {
		String body = readEntityAndDecode(inDownload);
		return createDataFromXml(body);
	}

	@Override
	protected boolean createDataFromXml(String body) {
		if (isNosub()) {
			return parseNosub(body);
		}
		parseDalnonix(body);
		return true;
	}

	/**
	 * A page without a player id is an error.
	 */
	private boolean parseNosub(String body) {
		Matcher matcher = PLAYER_ID_PATTERN.matcher(body);
		if (!matcher.find()) {
			return false;
		}
		mSourceId = matcher.group(1);
		if (TextUtils.isEmpty(mMovieId)) {
			Matcher canonical = CANONICAL_PATTERN.matcher(body);
			if (canonical.find()) {
				mMovieId = canonical.group(1);
			}
		}
		mGroupInfos = new ArrayList<>();
		mGroupId = 0;
		mLastRes = 0;
		mCommentType = MessageLoaderInterface.COMMENT_TYPE_NOSUB;
		return true;
	}

	private void parseDalnonix(String body) {
		ArrayList<GroupInfo> groupInfos = new ArrayList<>();
		Matcher movieMatcher = MOVIE_PATTERN.matcher(body);
		if (!movieMatcher.find()) {
			mMovieId = "";
			mGroupInfos = groupInfos;
			mGroupId = 0;
			mLastRes = 0;
			mCommentType = MessageLoaderInterface.COMMENT_TYPE_UNKNOWN;
			return;
		}
		HashMap<String, String> movie = MessageLoader.parseAttributes(movieMatcher.group(1));
		if (!TextUtils.isEmpty(movie.get("id"))) {
			mMovieId = movie.get("id");
		}
		int lastRes = 0;
		Matcher groupMatcher = GROUP_PATTERN.matcher(body);
		while (groupMatcher.find()) {
			HashMap<String, String> group = MessageLoader.parseAttributes(groupMatcher.group(1));
			GroupInfo groupInfo = new GroupInfo();
			groupInfo.groupId = MessageLoader.parseInt(group.get("id"));
			groupInfo.enable = MessageLoader.parseInt(group.get("share")) <= mCommentShare;
			if (groupInfo.enable) {
				lastRes += MessageLoader.parseInt(group.get("last_res"));
			}
			groupInfos.add(groupInfo);
		}
		if (groupInfos.isEmpty()) {
			lastRes = MessageLoader.parseInt(movie.get("last_res"));
		}
		if (mMaxLastRes > 0 && lastRes > mMaxLastRes) {
			lastRes = mMaxLastRes;
		}
		mSourceId = "";
		mGroupInfos = groupInfos;
		mGroupId = MessageLoader.parseInt(movie.get("group_id"));
		mLastRes = lastRes;
		mCommentType = MessageLoaderInterface.COMMENT_TYPE_DALNONIX;
	}

	@Override
	protected void dispatchOnFinished() {
		if (mEventListener != null) {
			mEventListener.onFinished(this);
		}
	}

	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if (mEventListener != null) {
			mEventListener.onOccurredError(this, errorMessage);
		}
	}

	@Override
	protected String getXmlParseErrorString() {
		return "Comment info parse failed";
	}

	@Override
	public void setEventListener(MessageInfoLoaderInterface.EventListener eventListener) {
		mEventListener = eventListener;
	}

	@Override
	public void setUrl(String url) {
		mUrl = url == null ? "" : url;
	}

	@Override
	public void setMovieId(String movieId) {
		mMovieId = movieId == null ? "" : movieId;
	}

	@Override
	public void setFileName(String fileName) {
		mFileName = fileName == null ? "" : fileName;
	}

	@Override
	public String getMovieId() {
		return mMovieId;
	}

	@Override
	public int getCommentType() {
		return mCommentType;
	}

	@Override
	public int getLastRes() {
		return mLastRes;
	}

	@Override
	public List<GroupInfo> getGroupInfos() {
		return mGroupInfos;
	}

	@Override
	public int getGroupInfosSize() {
		return mGroupInfos.size();
	}

	@Override
	public int getGroupInfosEnableSize() {
		int count = 0;
		for (GroupInfo groupInfo : mGroupInfos) {
			if (groupInfo.enable) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getGroupId() {
		return mGroupId;
	}

	@Override
	public String getSourceId() {
		return mSourceId;
	}

	@Override
	public void setCookie(CookieStore cookie) {
		setCookieStore(cookie);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
