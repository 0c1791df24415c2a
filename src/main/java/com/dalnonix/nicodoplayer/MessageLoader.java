/*
 * run returns at once with an empty result when the server would be asked for a DALNONIX movie
 * without an id; otherwise it passes to super.run(). Each body read through readAndCreateData goes
 * to createDataFromXml. That method names the source by markers or by address, writes a marked
 * copy to the cache path for server replies, parses the items through a fresh NgFilter, keeps the
 * newest mMaxLastRes by comment number and sorts the rest by vpos. Only then are mChats,
 * mCommentType, mTicket and mLastCommentNo assigned; being volatile, they show other threads the
 * new values. The setters configure the next load and must come before it, the three NG registries
 * included, since NgFilter reads them on every parse.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Loads the comments of one movie. With commentGetTo 0 the server is asked: the dalnonix server
 * with a GET built from the movie id, the groups and the count; any other server with a POST of
 * the post data when there is some, else a GET of the address. With commentGetTo 1 the address
 * is a comment file (or an http address, fetched as it is).
 *
 * Reply shapes, as saved comment files also hold them:
 * - dalnonix, saymove, the video site: {@code <chat no vpos date mail user_id premium score>text
 *   </chat>} items, vpos in 1/100 s; the video site's {@code <thread ticket last_res/>}; the
 *   dalnonix server adds share_ng_id and share_ng_word, how many viewers marked the comment's
 *   user and text NG.
 * - momovideo: the same chat items with vpos in whole seconds.
 * - nosub: {@code <information><data><playTime>seconds</playTime><message fontsize color mode>
 *   text</message><times>yyyy-MM-dd HH:mm:ss</times></data>...</information>}.
 * A reply kept at the cache path gets the marker that FileUtil.getXmlFileType and getMovieId read
 * for its source, with the movie id, right inside its root element; a file read back is told
 * apart by the same markers.
 */
public class MessageLoader extends HttpXmlLoader implements MessageLoaderInterface {
	// R.string.dalnonix_url
	private static final String DALNONIX_URL = "http://dalnonix.in/";
	/**
	 * Package-visible so that MessageInfoLoader sends the same User-Agent header.
	 */
	static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	// NG共有レベル（弱、中、強）毎の、これ以下のスコアのコメントを除くしきい値
	private static final int[] SHARE_NG_SCORES = { -10000, -4800, -1000 };

	/**
	 * Matches both a self-closed chat, where group 2 stays null and the item is skipped, and a
	 * chat with a body. DOTALL lets the text span lines, and the lazy body stops at the first
	 * closing tag.
	 */
	private static final Pattern CHAT_PATTERN = Pattern.compile("<chat\\b([^>]*?)(?:/>|>(.*?)</chat>)", Pattern.DOTALL);
	private static final Pattern THREAD_PATTERN = Pattern.compile("<thread\\b([^>]*)>");
	/**
	 * Each data element is handled on its own, so its message, playTime and times are looked up
	 * inside it only.
	 */
	private static final Pattern DATA_PATTERN = Pattern.compile("<data>(.*?)</data>", Pattern.DOTALL);
	private static final Pattern PLAY_TIME_PATTERN = Pattern.compile("<playTime>(.*?)</playTime>", Pattern.DOTALL);
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("<message\\b([^>]*)>(.*?)</message>", Pattern.DOTALL);
	private static final Pattern TIMES_PATTERN = Pattern.compile("<times>(.*?)</times>", Pattern.DOTALL);
	/**
	 * Group 2 holds a double-quoted value and group 3 a single-quoted one; unquoted values do not
	 * match and are dropped.
	 */
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	private String mUrl = "";
	private String mMovieId = "";
	/**
	 * setUrl resets this to empty, so setPostaData must come after setUrl.
	 */
	private String mPostData = "";
	/**
	 * Written only when the server was asked; empty means nothing is cached.
	 */
	private String mCacheXmlPath = "";
	/**
	 * Count from the info loader; createDalnonixUrl uses it when it is positive and below
	 * mMaxLastRes.
	 */
	private int mLastRes = 0;
	/**
	 * 0 or less means no limit, both for the request count and for the trim after parsing.
	 */
	private int mMaxLastRes = 0;
	private int mCommentGetTo = COMMENT_GET_TO_SERVER;
	/**
	 * 0 marks the cache file for deletion at process exit in writeLocalXml; other values keep the
	 * file.
	 */
	private int mCommentGetFrom = 0;
	/**
	 * null sends no group_id parameter.
	 */
	private List<MessageInfoLoaderInterface.GroupInfo> mGroupInfos = null;

	private NgIdRegistry mNgIdRegistry = null;
	private NgWordRegistry mNgWordRegistry = null;
	private NgCommandRegistry mNgCommandRegistry = null;
	private boolean mDisableCommand = false;
	private boolean mShareNg = false;
	private int mShareNgIdThreshold = 0;
	private int mShareNgWordThreshold = 0;
	private int mShareNgLevel = 0;
	private int mNgWordLength = 0;
	private boolean mNgWordLengthAA = false;
	private boolean mLawnMowersEnable = false;
	private String mLawnMowersString = "";

	/**
	 * Each parse assigns a new Vector rather than refilling this one, so a Vector taken from
	 * getChats before a load is not changed by that load.
	 */
	private volatile Vector<MessageChat> mChats = new Vector<>();
	private volatile int mCommentType = COMMENT_TYPE_UNKNOWN;
	private volatile String mTicket = "";
	private volatile int mLastCommentNo = 0;

	private MessageLoaderInterface.EventListener mEventListener = null;

	public MessageLoader() {
	}

	@Override
	public void run() {
		// The info loader found no dalnonix movie: there is nothing to ask for, so the load ends
		// at once with no comments.
		if (mCommentGetTo == COMMENT_GET_TO_SERVER && getUrlType(mUrl) == COMMENT_TYPE_DALNONIX
				&& TextUtils.isEmpty(mMovieId)) {
			// The fields are reset the way a parse would set them, so no ticket, number or chats
			// from an earlier load remain.
			mCommentType = COMMENT_TYPE_DALNONIX;
			mTicket = "";
			mLastCommentNo = 0;
			mChats = new Vector<>();
			dispatchOnFinished();
			return;
		}
		super.run();
	}

	@Override
	protected HttpUriRequest createRequest() {
		// Returns null for an address that is not http; readLocalXml is the method that opens such
		// a path. An http address with COMMENT_GET_TO_LOCAL is still fetched below.
		if (mCommentGetTo == COMMENT_GET_TO_LOCAL && !mUrl.startsWith("http")) {
			return null;
		}
		HttpUriRequest httpRequest;
		// The server request for a DALNONIX address is always a GET, so any post data is ignored
		// for it.
		if (mCommentGetTo == COMMENT_GET_TO_SERVER && getUrlType(mUrl) == COMMENT_TYPE_DALNONIX) {
			httpRequest = new HttpGet(createDalnonixUrl());
		} else if (!TextUtils.isEmpty(mPostData)) {
			HttpPost httpPost = new HttpPost(mUrl);
			// The body is the UTF-8 bytes of the post data, matching the charset named in the
			// content type.
			ByteArrayEntity entity = new ByteArrayEntity(mPostData.getBytes(UTF_8));
			// The video site takes an XML packet, the others a form.
			if (mPostData.startsWith("<")) {
				entity.setContentType("text/xml; charset=UTF-8");
			} else {
				entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
			}
			httpPost.setEntity(entity);
			httpRequest = httpPost;
		} else {
			httpRequest = new HttpGet(mUrl);
		}
		// setHeader replaces any earlier User-Agent; keep-alive asks for the connection to be
		// reused.
		httpRequest.setHeader("User-Agent", USER_AGENT);
		httpRequest.addHeader("Connection", "keep-alive");
		return httpRequest;
	}

	/**
	 * Example: {@code http://dalnonix.in/?mode=get_comment&id=123&res_from=-1000&group_id=4%2C5}.
	 */
	private String createDalnonixUrl() {
		StringBuilder builder = new StringBuilder(mUrl);
		builder.append("?mode=get_comment&id=").append(encode(mMovieId));
		// Example: mLastRes 300 with mMaxLastRes 1000 gives res_from=-300. mLastRes 0 or 1500
		// gives -1000. Both at 0 add no res_from at all.
		int count = mMaxLastRes;
		if (mLastRes > 0 && (mMaxLastRes <= 0 || mLastRes < mMaxLastRes)) {
			count = mLastRes;
		}
		if (count > 0) {
			builder.append("&res_from=-").append(count);
		}
		// Read into a local, so the null check and the loop see the same list.
		List<MessageInfoLoaderInterface.GroupInfo> groupInfos = mGroupInfos;
		if (groupInfos != null) {
			StringBuilder groups = new StringBuilder();
			for (MessageInfoLoaderInterface.GroupInfo groupInfo : groupInfos) {
				if (groupInfo.enable) {
					if (groups.length() > 0) {
						groups.append(",");
					}
					groups.append(groupInfo.groupId);
				}
			}
			if (groups.length() > 0) {
				// Only enabled groups are sent, joined by commas and then encoded. With none
				// enabled, the parameter is left out.
				builder.append("&group_id=").append(encode(groups.toString()));
			}
		}
		return builder.toString();
	}

	/**
	 * Package-visible for MessageInfoLoader. UTF-8 is always supported in Java, so the raw-text
	 * fallback is not reached. Spaces become +.
	 */
	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * The comment source an address belongs to; any other http address is the video site's
	 * comment server, and a path is 0.
	 */
	private static int getUrlType(String url) {
		// Order matters. The DALNONIX prefix is tried first, and the catch-all http test comes
		// last so that the named sites win over it.
		if (url.startsWith(DALNONIX_URL)) {
			return COMMENT_TYPE_DALNONIX;
		} else if (url.contains("nosub.tv")) {
			return COMMENT_TYPE_NOSUB;
		} else if (url.contains("saymove.org")) {
			return COMMENT_TYPE_SAYMOVE;
		} else if (url.contains("momovideo.net")) {
			return COMMENT_TYPE_MOMOVIDEO;
		} else if (url.startsWith("http")) {
			return COMMENT_TYPE_NICO;
		}
		return COMMENT_TYPE_UNKNOWN;
	}

	/**
	 * The source told by the markers of FileUtil.getXmlFileType, in its order; 0 when none.
	 */
	private static int getBodyType(String body) {
		// Only four sources have markers here. A DALNONIX body gives 0, and createDataFromXml
		// decides its type.
		if (body.contains("<information>")) {
			return COMMENT_TYPE_NOSUB;
		} else if (body.contains("<view_counter id")) {
			return COMMENT_TYPE_SAYMOVE;
		} else if (body.contains("<movie_id_momoiro>")) {
			return COMMENT_TYPE_MOMOVIDEO;
		} else if (body.contains("<movie_id_nico>")) {
			return COMMENT_TYPE_NICO;
		}
		return COMMENT_TYPE_UNKNOWN;
	}

	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		String path = mUrl;
		if (path.startsWith("file://")) {
			path = path.substring(7);
		}
		File file = new File(path);
		// The player passes paths with the file name URL-encoded.
		if (!file.exists()) {
			try {
				// A bad % sequence throws IllegalArgumentException. The undecoded file is then
				// opened, and FileNotFoundException reports it missing.
				file = new File(URLDecoder.decode(path, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return new FileInputStream(file);
	}

	@Override
	protected void writeLocalXml(String filePath, String xmlBody) {
		try {
			FileUtil.writeFile(filePath, xmlBody);
			// プレイヤーのキャッシュはプロセス終了時に消す
			if (mCommentGetFrom == 0) {
				new File(filePath).deleteOnExit();
			}
		} catch (IOException e) {
			// A failed write is only logged; the parse goes on with the body in memory.
			e.printStackTrace();
		}
	}

	/**
	 * Puts the source's marker with the movie id right after the root start tag, unless the body
	 * has it already or the root is empty.
	 */
	private String addMarker(String body, int type) {
		// Without a movie id, the body is saved unchanged.
		if (TextUtils.isEmpty(mMovieId)) {
			return body;
		}
		// Escaped so that an id with quotes or angle brackets cannot break the attribute or
		// element.
		String id = escapeXml(mMovieId);
		String marker;
		switch (type) {
			case COMMENT_TYPE_DALNONIX:
				// Either form already present counts as this source's marker.
				if (body.contains("<movie id=") || body.contains("<movie_id>")) {
					return body;
				}
				marker = "<movie id=\"" + id + "\"/>";
				break;
			case COMMENT_TYPE_NOSUB:
				if (body.contains("<movie_id_nosub>")) {
					return body;
				}
				marker = "<movie_id_nosub>" + id + "</movie_id_nosub>";
				break;
			case COMMENT_TYPE_SAYMOVE:
				if (body.contains("<view_counter id")) {
					return body;
				}
				marker = "<view_counter id=\"" + id + "\"/>";
				break;
			case COMMENT_TYPE_MOMOVIDEO:
				if (body.contains("<movie_id_momoiro>")) {
					return body;
				}
				marker = "<movie_id_momoiro>" + id + "</movie_id_momoiro>";
				break;
			case COMMENT_TYPE_NICO:
				if (body.contains("<movie_id_nico>")) {
					return body;
				}
				marker = "<movie_id_nico>" + id + "</movie_id_nico>";
				break;
			default:
				return body;
		}
		// The root is the first tag that is not a declaration, a comment or a doctype.
		int start = body.indexOf('<');
		// Skips tags such as <?xml ...?>, <!-- --> and <!DOCTYPE>. For <?xml
		// version="1.0"?><packet>…, start lands on <packet>.
		while (start >= 0 && start + 1 < body.length()
				&& (body.charAt(start + 1) == '?' || body.charAt(start + 1) == '!')) {
			start = body.indexOf('<', start + 1);
		}
		if (start < 0) {
			return body;
		}
		int end = body.indexOf('>', start);
		// A self-closed root such as <packet/> cannot hold a child, so the body is left as it is.
		// end is always past start, so end - 1 is in range.
		if (end < 0 || body.charAt(end - 1) == '/') {
			return body;
		}
		// Example: for a NICO body with movie id 123, <packet> becomes
		// <packet><movie_id_nico>123</movie_id_nico>.
		return body.substring(0, end + 1) + marker + body.substring(end + 1);
	}

	@Override
	protected boolean readAndCreateData(InputStream inDownload) throws IOException {
		String xmlBody = readEntityAndDecode(inDownload);
		return createDataFromXml(xmlBody);
	}

	@Override
	protected boolean createDataFromXml(String body) {
		// A body with no tag at all fails the parse.
		if (body.indexOf('<') < 0) {
			return false;
		}
		// Drops a leading byte order mark, which a saved file may carry. The check above ensures
		// the body is not empty.
		if (body.charAt(0) == 0xFEFF) {
			body = body.substring(1);
		}
		int type = getBodyType(body);
		if (type == COMMENT_TYPE_UNKNOWN) {
			// A file without any marker is a dalnonix file, as FileUtil.getXmlFileType says.
			type = mCommentGetTo == COMMENT_GET_TO_SERVER ? getUrlType(mUrl) : COMMENT_TYPE_DALNONIX;
		}
		// Only server replies are cached, marked with the type found here. Bodies read from a file
		// or fetched with COMMENT_GET_TO_LOCAL are not written back.
		if (mCommentGetTo == COMMENT_GET_TO_SERVER && !TextUtils.isEmpty(mCacheXmlPath)) {
			writeLocalXml(mCacheXmlPath, addMarker(body, type));
		}

		// Results go into locals first; the fields keep the last load's values until this parse
		// completes.
		ArrayList<MessageChat> chats = new ArrayList<>();
		String ticket = "";
		int lastCommentNo = 0;
		NgFilter filter = new NgFilter();
		if (type == COMMENT_TYPE_NOSUB) {
			parseNosub(body, chats, filter);
		} else {
			Matcher threadMatcher = THREAD_PATTERN.matcher(body);
			// Several thread elements may appear. The first non-empty ticket is kept, and the
			// highest last_res wins.
			while (threadMatcher.find()) {
				HashMap<String, String> attributes = parseAttributes(threadMatcher.group(1));
				if (TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(attributes.get("ticket"))) {
					ticket = attributes.get("ticket");
				}
				lastCommentNo = Math.max(lastCommentNo, parseInt(attributes.get("last_res")));
			}
			// MOMOVIDEO vpos is in seconds, hence the scale of 100: vpos 12.5 becomes 1250. The
			// highest chat number also raises lastCommentNo when last_res is missing.
			lastCommentNo = Math.max(lastCommentNo, parseChats(body, type == COMMENT_TYPE_MOMOVIDEO ? 100 : 1, chats, filter));
		}
		// Runs after all chats are parsed, so chats posted before an NG word caught their user are
		// removed too.
		filter.addNgIds(chats);

		// 新しい方から最大件数まで残す
		if (mMaxLastRes > 0 && chats.size() > mMaxLastRes) {
			// Sorts by comment number, then by date, so the newest come last. Nosub chats all have
			// number 0, so for them the date decides. Example: 1200 chats with mMaxLastRes 1000
			// keep the last 1000, copied out of the sublist.
			Collections.sort(chats, new Comparator<MessageChat>() {
				@Override
				public int compare(MessageChat lhs, MessageChat rhs) {
					if (lhs.getNo() != rhs.getNo()) {
						return lhs.getNo() < rhs.getNo() ? -1 : 1;
					}
					return lhs.getDate() < rhs.getDate() ? -1 : (lhs.getDate() == rhs.getDate() ? 0 : 1);
				}
			});
			chats = new ArrayList<>(chats.subList(chats.size() - mMaxLastRes, chats.size()));
		}
		// The final order is by vpos, which MessageChatController relies on. Collections.sort is
		// stable, so chats with equal vpos keep the order from above.
		Collections.sort(chats, new Comparator<MessageChat>() {
			@Override
			public int compare(MessageChat lhs, MessageChat rhs) {
				return lhs.getVpos() < rhs.getVpos() ? -1 : (lhs.getVpos() == rhs.getVpos() ? 0 : 1);
			}
		});

		// The results are assigned only here, after the whole body was parsed.
		mCommentType = type;
		mTicket = ticket;
		mLastCommentNo = lastCommentNo;
		mChats = new Vector<>(chats);
		return true;
	}

	/**
	 * Adds the chat items that pass the filter; vposScale turns the vpos unit into 1/100 s.
	 * Returns the highest comment number seen.
	 */
	private int parseChats(String body, int vposScale, List<MessageChat> chats, NgFilter filter) {
		int maxNo = 0;
		Matcher matcher = CHAT_PATTERN.matcher(body);
		while (matcher.find()) {
			HashMap<String, String> attributes = parseAttributes(matcher.group(1));
			// Every chat counts toward maxNo, even a deleted or empty one, so the number also
			// covers comments that are not shown.
			int no = parseInt(attributes.get("no"));
			maxNo = Math.max(maxNo, no);
			String text = matcher.group(2);
			// A self-closed chat (no body) or one with a non-zero deleted attribute is left out.
			if (text == null || parseInt(attributes.get("deleted")) != 0) {
				continue;
			}
			// Truncated toward zero: vpos 123.9 with scale 1 becomes 123.
			int vpos = (int) (parseDouble(attributes.get("vpos")) * vposScale);
			// Missing numeric attributes read as 0. A score of 0 and share counts of 0 never trip
			// the shared NG or score checks.
			MessageChat chat = filter.createChat(no, attributes.get("mail"), vpos, parseInt(attributes.get("premium")),
					(long) parseDouble(attributes.get("date")), attributes.get("user_id"), parseInt(attributes.get("score")),
					Util.convertHtmlEscapedCharacter(text), parseInt(attributes.get("share_ng_id")), parseInt(attributes.get("share_ng_word")));
			if (chat != null) {
				chats.add(chat);
			}
		}
		return maxNo;
	}

	/**
	 * The nosub items: mode 4 is the bottom, 5 (and 2, which the sender posts for the top) the
	 * top; a size over 25 is big, under 25 small; a colour other than white is kept as #RRGGBB.
	 */
	private void parseNosub(String body, List<MessageChat> chats, NgFilter filter) {
		// SimpleDateFormat keeps state while parsing, so one is made for each call rather than
		// shared. Times are read in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Matcher matcher = DATA_PATTERN.matcher(body);
		while (matcher.find()) {
			String data = matcher.group(1);
			Matcher messageMatcher = MESSAGE_PATTERN.matcher(data);
			// A data item without a message element is skipped.
			if (!messageMatcher.find()) {
				continue;
			}
			HashMap<String, String> attributes = parseAttributes(messageMatcher.group(1));
			StringBuilder mail = new StringBuilder();
			// Any other mode adds no position, so the chat scrolls.
			int mode = parseInt(attributes.get("mode"));
			if (mode == 4) {
				mail.append("shita ");
			} else if (mode == 5 || mode == 2) {
				mail.append("ue ");
			}
			// 25 and a missing size (0) add nothing and stay medium. Example: 30 is big and 18 is
			// small.
			int fontSize = parseInt(attributes.get("fontsize"));
			if (fontSize > 25) {
				mail.append("big ");
			} else if (fontSize > 0 && fontSize < 25) {
				mail.append("small ");
			}
			String color = attributes.get("color");
			if (!TextUtils.isEmpty(color)) {
				// The colour is a decimal number whose low 24 bits are the RGB, so 16711680 gives
				// #ff0000. White adds nothing, which leaves MessageChat's default.
				int rgb = (int) ((long) parseDouble(color) & 0xffffff);
				if (rgb != 0xffffff) {
					mail.append(String.format(Locale.US, "#%06x", rgb));
				}
			}

			int vpos = 0;
			Matcher playTimeMatcher = PLAY_TIME_PATTERN.matcher(data);
			if (playTimeMatcher.find()) {
				// playTime is in seconds. Rounding to the nearest 1/100 s makes 12.34 give 1234
				// even when the float product falls just below it.
				vpos = (int) Math.round(parseDouble(playTimeMatcher.group(1).trim()) * 100);
			}
			long date = 0;
			Matcher timesMatcher = TIMES_PATTERN.matcher(data);
			if (timesMatcher.find()) {
				try {
					// getTime is in milliseconds, hence the division to seconds. A time that
					// cannot be parsed leaves date at 0.
					date = sdf.parse(timesMatcher.group(1).trim()).getTime() / 1000L;
				} catch (ParseException e) {
					date = 0;
				}
			}
			// Nosub items carry no number, user or score, so these are 0 or empty. The NG id list
			// and auto-NG therefore never apply to them.
			MessageChat chat = filter.createChat(0, mail.toString().trim(), vpos, 0, date, "", 0,
					Util.convertHtmlEscapedCharacter(messageMatcher.group(2)), 0, 0);
			if (chat != null) {
				chats.add(chat);
			}
		}
	}

	/**
	 * The NG settings of one parse, and the user ids that NG words added to the NG ids.
	 */
	private class NgFilter {
		private final List<String> mNgIds;
		private final List<String> mNgWords;
		private final List<String> mNgCommands;
		private final Pattern mLawnMowersPattern;
		private final HashSet<String> mAutoNgIds = new HashSet<>();

		/**
		 * Each parse builds its own filter, so the registry lists are read fresh every time. The
		 * registries must already be set.
		 */
		NgFilter() {
			mNgIds = mNgIdRegistry.getList();
			mNgWords = mNgWordRegistry.getList();
			mNgCommands = mNgCommandRegistry.getList();
			if (mLawnMowersEnable && !TextUtils.isEmpty(mLawnMowersString)) {
				// Pattern.quote makes the string literal, and two or more repeats in a row fold
				// into one. Example with w: wwww becomes w, while a single w stays.
				mLawnMowersPattern = Pattern.compile("(?:" + Pattern.quote(mLawnMowersString) + "){2,}");
			} else {
				mLawnMowersPattern = null;
			}
		}

		/**
		 * The chat, or null when it is NG.
		 */
		MessageChat createChat(int no, String mail, int vpos, int premium, long date, String userId, int score,
				String text, int shareNgIdCount, int shareNgWordCount) {
			// Empty text is dropped before any other check, so it never triggers auto-NG.
			if (TextUtils.isEmpty(text)) {
				return null;
			}
			// The checks run in order, and the first hit returns null. Only an NG word can add a
			// user to mAutoNgIds, and only when the registry's auto-add is on and the chat has a
			// user id.
			if (!TextUtils.isEmpty(userId) && mNgIds.contains(userId)) {
				return null;
			}
			for (String word : mNgWords) {
				if (!TextUtils.isEmpty(word) && text.contains(word)) {
					if (!TextUtils.isEmpty(userId) && mNgIdRegistry.isAutoAdd()) {
						mAutoNgIds.add(userId);
					}
					return null;
				}
			}
			// Commands are matched as whole words and case-sensitively, unlike MessageChat, which
			// lowercases them.
			if (!TextUtils.isEmpty(mail) && !mNgCommands.isEmpty()) {
				for (String command : mail.trim().split("\\s+")) {
					if (mNgCommands.contains(command)) {
						return null;
					}
				}
			}
			if (mShareNg) {
				if (mShareNgIdThreshold > 0 && shareNgIdCount >= mShareNgIdThreshold) {
					return null;
				}
				if (mShareNgWordThreshold > 0 && shareNgWordCount >= mShareNgWordThreshold) {
					return null;
				}
			}
			// Levels 1, 2 and 3 pick -10000, -4800 and -1000. Example: at level 2, a score of
			// -5000 is dropped and -4000 is kept. Levels run from 1 to 3.
			if (mShareNgLevel >= 1 && score <= SHARE_NG_SCORES[mShareNgLevel - 1]) {
				return null;
			}
			if (mLawnMowersPattern != null) {
				// quoteReplacement keeps any $ or \ in the string literal in the replacement.
				text = mLawnMowersPattern.matcher(text).replaceAll(Matcher.quoteReplacement(mLawnMowersString));
			}
			// 複数行のコメント（AA）は長さ制限から外せる
			if (mNgWordLength > 0 && text.length() > mNgWordLength && !(mNgWordLengthAA && text.contains("\n"))) {
				// The length is checked after folding repeats, so a long run of the repeated
				// string may now fit.
				return null;
			}
			// With commands disabled, the chat keeps the default position, size and colour. The NG
			// commands were already checked against the real mail above.
			MessageChat chat = new MessageChat(no, mDisableCommand ? "" : mail, vpos, premium, date, userId, score);
			chat.setText(text);
			return chat;
		}

		/**
		 * Saves the ids that NG words caught into the NG ids and leaves out their other chats.
		 */
		void addNgIds(List<MessageChat> chats) {
			if (mAutoNgIds.isEmpty()) {
				return;
			}
			boolean added = false;
			for (String userId : mAutoNgIds) {
				// Ids already in the registry are not added again. The registry is saved once, and
				// only when something was added.
				if (!mNgIdRegistry.checkDuplicateData(userId) && mNgIdRegistry.addData(userId)) {
					added = true;
				}
			}
			if (added) {
				mNgIdRegistry.save();
			}
			// Removal uses every caught id, including ones that were already registered.
			Iterator<MessageChat> iterator = chats.iterator();
			while (iterator.hasNext()) {
				if (mAutoNgIds.contains(iterator.next().getUserId())) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The attributes of a start tag's inside, entities decoded.
	 */
	static HashMap<String, String> parseAttributes(String tagBody) {
		HashMap<String, String> attributes = new HashMap<>();
		if (tagBody != null) {
			Matcher matcher = ATTRIBUTE_PATTERN.matcher(tagBody);
			while (matcher.find()) {
				// A duplicate name keeps its last value. A null body gives an empty map, so each
				// get returns null and parseInt reads 0.
				String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
				attributes.put(matcher.group(1), Util.convertHtmlEscapedCharacter(value));
			}
		}
		return attributes;
	}

	private static String escapeXml(String text) {
		// & is replaced first, so the entities added after it are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Goes through parseDouble, so 12.5 gives 12 and 1e3 gives 1000. A bad or empty value gives 0,
	 * and values past the int range clamp to its limits.
	 */
	static int parseInt(String value) {
		return (int) parseDouble(value);
	}

	private static double parseDouble(String value) {
		if (TextUtils.isEmpty(value)) {
			return 0;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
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
		return "Comment XML parse failed";
	}

	@Override
	public void setEventListener(MessageLoaderInterface.EventListener eventListener) {
		mEventListener = eventListener;
	}

	@Override
	public void setUrl(String url) {
		mUrl = url == null ? "" : url;
		mPostData = "";
	}

	@Override
	public void setMovieId(String movieId) {
		mMovieId = movieId == null ? "" : movieId;
	}

	@Override
	public String getMovieId() {
		return mMovieId;
	}

	@Override
	public void setPostaData(String postData) {
		mPostData = postData == null ? "" : postData;
	}

	@Override
	public void setCacheXmlPath(String cacheXmlPath) {
		mCacheXmlPath = cacheXmlPath == null ? "" : cacheXmlPath;
	}

	@Override
	public void setLastRes(int lastRes) {
		mLastRes = lastRes;
	}

	@Override
	public void setMaxLastRes(int maxLastRes) {
		mMaxLastRes = maxLastRes;
	}

	@Override
	public void setCommentGetTo(int commentGetTo) {
		mCommentGetTo = commentGetTo;
	}

	@Override
	public int getCommentGetTo() {
		return mCommentGetTo;
	}

	@Override
	public void setCommentGetFrom(int commentGetFrom) {
		mCommentGetFrom = commentGetFrom;
	}

	@Override
	public void setGroupInfos(List<MessageInfoLoaderInterface.GroupInfo> groupInfos) {
		mGroupInfos = groupInfos;
	}

	@Override
	public void setNgIdRegistry(NgIdRegistry ngIdRegistry) {
		mNgIdRegistry = ngIdRegistry;
	}

	@Override
	public NgIdRegistry getNgIdRegistry() {
		return mNgIdRegistry;
	}

	@Override
	public void setNgWordRegistry(NgWordRegistry ngWordRegistry) {
		mNgWordRegistry = ngWordRegistry;
	}

	@Override
	public NgWordRegistry getNgWordRegistry() {
		return mNgWordRegistry;
	}

	@Override
	public void setNgCommandRegistry(NgCommandRegistry ngCommandRegistry) {
		mNgCommandRegistry = ngCommandRegistry;
	}

	@Override
	public void setDisableCommand(boolean disableCommand) {
		mDisableCommand = disableCommand;
	}

	@Override
	public void setShareNg(boolean shareNg) {
		mShareNg = shareNg;
	}

	@Override
	public void setShareNgIdThreshold(int shareNgIdThreshold) {
		mShareNgIdThreshold = shareNgIdThreshold;
	}

	@Override
	public void setShareNgWordThreshold(int shareNgWordThreshold) {
		mShareNgWordThreshold = shareNgWordThreshold;
	}

	@Override
	public void setShareNgLevel(int shareNgLevel) {
		mShareNgLevel = shareNgLevel;
	}

	@Override
	public void setNgWordLength(int ngWordLength) {
		mNgWordLength = ngWordLength;
	}

	@Override
	public void setNgWordLengthAA(boolean ngWordLengthAA) {
		mNgWordLengthAA = ngWordLengthAA;
	}

	@Override
	public void setLawnMowersEnable(boolean lawnMowersEnable) {
		mLawnMowersEnable = lawnMowersEnable;
	}

	@Override
	public void setLawnMowersString(String lawnMowersString) {
		mLawnMowersString = lawnMowersString == null ? "" : lawnMowersString;
	}

	@Override
	public Vector<MessageChat> getChats() {
		// Returns the live Vector, not a copy; MessageChatController.addMessage can insert into it
		// under its lock.
		return mChats;
	}

	@Override
	public void setChats(Vector<MessageChat> chats) {
		// null is stored as an empty Vector, so getChatsSize and clearChats need no null check.
		mChats = chats == null ? new Vector<MessageChat>() : chats;
	}

	@Override
	public int getChatsSize() {
		return mChats.size();
	}

	@Override
	public void clearChats() {
		// Clears the current Vector in place, so a list already handed out by getChats empties
		// too.
		mChats.clear();
	}

	@Override
	public int getCommentType() {
		return mCommentType;
	}

	@Override
	public String getTicket() {
		return mTicket;
	}

	@Override
	public int getLastCommentNo() {
		return mLastCommentNo;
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
