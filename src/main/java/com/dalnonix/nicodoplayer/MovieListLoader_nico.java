/*
 * Loads one Niconico video list over HTTP, or from a local file path, and turns the response into
 * a self-contained HTML page held in mBody. mTabIndex chooses which of the six stored URLs is
 * fetched and how the response is handled. The ranking, new-arrival and recent pages and the watch
 * history page are cut out of the site's HTML and cleaned up. The mylist API response and a mylist
 * page (when mListId is set) are rebuilt as HTML from their JSON, and the activity timeline JSON
 * is rendered by getNicoRepo. readAndCreateData decodes the response and passes it to parse
 * through createDataFromXml, and the dispatch methods forward the outcome to the registered
 * listener. The tab, keyword, list id, sort kind and thumbnail settings must be set before a load,
 * because parse reads them; the first, next and random mylist lookups read the sorted array that
 * parse leaves behind.
 */
package com.dalnonix.nicodoplayer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalnonix.nicodoplayer.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ニコニコ動画 動画一覧取得クラス
 */
public class MovieListLoader_nico extends HttpXmlLoader implements MovieListLoaderInterface
{
	/**
	 * One URL per tab, indexed by mTabIndex, so getUrl, setUrl, createRequest and readLocalXml all
	 * act only on the slot of the current tab.
	 */
	private String[] mUrl = new String[6];
	/**
	 * Selects the tab slot (0 to 5) and, inside parse, which markers, stylesheets and clean-up
	 * steps apply; it stays 0 until setTabId matches an id.
	 */
	private int		mTabIndex = 0;
	private String	mKeyword = ""; 
	private String	mListId = "";
	private String	mGroupId = "";
	/**
	 * Filled only when parsing the watch history tab, from the argument of the first
	 * VideoViewHistory.Action call found in the page; otherwise it keeps its previous value.
	 */
	private String	mToken = "";
	private int     mTarget = 0;
	/**
	 * Index into getTermString's table; the default 1 maps to "24h".
	 */
	private int     mTerm = 1;
	private int     mCategory = 0;
	/**
	 * Chooses the comparator branch used when sorting mylist items in parse; 0 to 11 are handled,
	 * and any other value makes every comparison return 0.
	 */
	private int     mSortKind = 0;
	private boolean mFilterSave = false;
    private String  mMyListName = "とりあえずマイリスト";
    /**
     * When false, parse strips http image URLs from img tags and leaves out the lazy-load script;
     * when true, it keeps them and adds the script.
     */
    private boolean mThumbnailEnable = false;
	/**
	 * Holds first the raw response, then (for mylists) the rewritten JSON, and finally the
	 * finished HTML; getNicoRepo reads the raw JSON from here, so the order of assignments in
	 * parse matters.
	 */
	private String mBody;
	/**
	 * Mylist entries in display order after parse sorts them; null until a mylist has been parsed,
	 * so the mylist lookup methods need a completed mylist load first.
	 */
	private JSONArray mMyListItem;
	/**
	 * Receives onFinished and onOccurredError; null means results are dropped silently.
	 */
	private MovieListLoaderInterface.EventListener  mEventListener=null;

	/**
	 * Fills the six tab URLs in the order used by setTabId: ranking, new arrivals, recent, watch
	 * history, default mylist API and activity timeline API.
	 */
	public MovieListLoader_nico()
	{
		mUrl[0] = "https://www.nicovideo.jp/ranking/genre/all"; 
		mUrl[1] = "https://www.nicovideo.jp/newarrival"; 
		mUrl[2] = "https://www.nicovideo.jp/recent"; 
		mUrl[3] = "https://www.nicovideo.jp/my/history";
		mUrl[4] = "https://www.nicovideo.jp/api/deflist/list";
		mUrl[5] = "https://www.nicovideo.jp/api/nicorepo/timeline/my/all?client_app=pc_myrepo";
	}

	/**
	 * 取得URL取得
	 * @return URL
	 */
	@Override
	public String getUrl()
	{
		return mUrl[mTabIndex];
	}

	/**
	 * 取得URLセット
	 * @param url	取得URL
	 */
	@Override
	public void setUrl(String url)
	{
		// Overwrites only the current tab's slot, so setTabId must be called first to target
		// another tab, for example to add a cursor parameter to the timeline URL.
		mUrl[mTabIndex] = url;
	}

	/**
	 * タブIDセット
	 * @param tabId	tabId
	 */
	@Override
	public void setTabId(String tabId)
	{
		// Compares against TAB_ID entries 0 to 5 in order; an unknown or null id leaves mTabIndex
		// unchanged rather than resetting it.
		if(TAB_ID[0].equals(tabId)) mTabIndex = 0;
		else if(TAB_ID[1].equals(tabId)) mTabIndex = 1;
		else if(TAB_ID[2].equals(tabId)) mTabIndex = 2;
		else if(TAB_ID[3].equals(tabId)) mTabIndex = 3;
		else if(TAB_ID[4].equals(tabId)) mTabIndex = 4;
		else  if(TAB_ID[5].equals(tabId)) mTabIndex = 5;
	}

	/**
	 * HTML取得
	 * @return HTML
	 */
	@Override
	public String getBody()
	{
		return mBody;
	}

	/**
	 * getKeyword ( 取得キーワード )
	 */
	@Override
	public String getKeyword()
	{
		return mKeyword;
	}

	/** 
	 * setKeyword ( キーワードセット )
	 * @param keyword   取得キーワード
	 */
	@Override
	public void setKeyword(String keyword)
	{
		mKeyword = keyword;
	}

	/**
	 * getListId ( リストID取得 )
	 */
	public String getListId()
	{
		return mListId;
	}

	/**
	 * setListId ( リストIDセット )
	 * @param listId   リストID
	 */
	public void setListId(String listId)
	{
		mListId = listId;

		// マイリストのURLが渡された場合はIDのみ取り出す
		if(!TextUtils.isEmpty(listId) && listId.contains("mylist/")) {
			mListId = listId.substring(listId.indexOf("mylist/") + 7);
		}
	}

	/**
	 * getGroupId ( 取得マイリスフルーグループID )
	 */
	public String getGroupId()
	{
		return mGroupId;
	}

	/** 
	 * setGroupId ( 取得マイリスフルーグループID セット )
	 * @param groupId   グループID
	 */
	public void setGroupId(String groupId)
	{
		mGroupId = groupId;
	}

	/**
	 * ターゲット取得
	 * @return 取得タブ
	 */
	public int getTarget()
	{
		return mTarget;
	}

	/**
	 * ターゲット取得(外部コマンド用)
	 * @return 取得タブ
	 */
	public String getTargetString()
	{
		String target = "fav";
		// Converts mTarget 0 to 3 into fav, view, res or mylist; any other value falls back to
		// "fav".
		switch(mTarget) {
			case 0: target = "fav"; break;
			case 1: target = "view";break;
			case 2: target = "res"; break;
			case 3: target = "mylist"; break;
		}
		return target;
	}

	/**
	 * ターゲットセット
	 * @param target 取得タブ
	 */
	public void setTarget(int target)
	{
		mTarget = target;
	}

	/**
	 * 期間取得
	 * @return 期間
	 */
	public int getTerm()
	{
		return mTerm;
	}

	/**
	 * 期間取得(コマンド用)
	 * @return 期間
	 */
	public String getTermString()
	{
		String term = "daily";
		// Maps 0 to 4 to hour, 24h, week, month and total; a value outside that range returns
		// "daily", which no case produces.
		switch(mTerm) {
			case 0: term = "hour"; break;
			case 1: term = "24h"; break;
			case 2: term = "week"; break;
			case 3: term = "month"; break;
			case 4: term = "total"; break;
		}
		return term;
	}

	/**
	 * 期間セット
	 * @param term 期間
	 */
	public void setTerm(int term)
	{
		mTerm = term;
	}

	/**
	 * カテゴリー取得
	 * @return カテゴリー
	 */
	public int getCategory()
	{
		return mCategory;
	}

	/**
	 * カテゴリー名称取得(コマンド用)
	 * @return カテゴリー名称
	 */
	public String getCategoryString()
	{
		String category = "all";

		// Each value is a ranking genre path segment, some with a percent-encoded tag query
		// appended ready for a URL; indexes 0 to 35 are listed.
		switch(mCategory) {
			case 0: category = "all"; break;
			case 1: category = "anime"; break;
			case 2: category = "game"; break;
			case 3: category = "game?tag=%E5%AE%9F%E6%B3%81%E3%83%97%E3%83%AC%E3%82%A4%E5%8B%95%E7%94%BB"; break;
			case 4: category = "game?tag=%E6%9D%B1%E6%96%B9"; break;
			case 5: category = "game?tag=%E3%82%A2%E3%82%A4%E3%83%89%E3%83%AB%E3%83%9E%E3%82%B9%E3%82%BF%E3%83%BC"; break;
			case 6: category = "radio"; break;
			case 7: category = "entertainment?tag=%E6%8F%8F%E3%81%84%E3%81%A6%E3%81%BF%E3%81%9F"; break;
			case 8: category = "game?tag=TRPG"; break;
			case 9: category = "entertainment"; break;
			case 10: category = "music_sound?tag=%E9%9F%B3%E6%A5%BD"; break;
			case 11: category = "music_sound?tag=%E6%AD%8C%E3%81%A3%E3%81%A6%E3%81%BF%E3%81%9F"; break;
			case 12: category = "music_sound?tag=%E6%BC%94%E5%A5%8F%E3%81%97%E3%81%A6%E3%81%BF%E3%81%9F"; break;
			case 13: category = "dance?tag=%E8%B8%8A%E3%81%A3%E3%81%A6%E3%81%BF%E3%81%9F"; break;
			case 14: category = "music_sound?tag=VOCALOID"; break;
			case 15: category = "music_sound?tag=%E3%83%8B%E3%82%B3%E3%83%8B%E3%82%B3%E3%82%A4%E3%83%B3%E3%83%87%E3%82%A3%E3%83%BC%E3%82%BA"; break;
			case 16: category = "music_sound?tag=ASMR"; break;
			case 17: category = "entertainment?tag=MMD"; break;
			case 18: category = "entertainment?tag=%E3%83%90%E3%83%BC%E3%83%81%E3%83%A3%E3%83%AB"; break;
			case 19: category = "animal"; break;
			case 20: category = "cooking"; break;
			case 21: category = "nature"; break;
			case 22: category = "traveling_outdoor?tag=%E6%97%85%E8%A1%8C"; break;
			case 23: category = "sports"; break;
			case 24: category = "commentary_lecture?tag=%E3%83%8B%E3%82%B3%E3%83%8B%E3%82%B3%E5%8B%95%E7%94%BB%E8%AC%9B%E5%BA%A7"; break;
			case 25: category = "vehicle?tag=%E8%BB%8A%E8%BC%89%E5%8B%95%E7%94%BB"; break;
			case 26: category = "commentary_lecture?tag=%E6%AD%B4%E5%8F%B2"; break;
			case 27: category = "vehicle?tag=%E9%89%84%E9%81%93"; break;
			case 28: category = "society_politics_news?tag=%E6%94%BF%E6%B2%BB"; break;
			case 29: category = "commentary_lecture?tag=%E7%A7%91%E5%AD%A6"; break;
			case 30: category = "technology_craft?tag=%E3%83%8B%E3%82%B3%E3%83%8B%E3%82%B3%E6%8A%80%E8%A1%93%E9%83%A8"; break;
			case 31: category = "technology_craft?tag=%E3%83%8B%E3%82%B3%E3%83%8B%E3%82%B3%E6%89%8B%E8%8A%B8%E9%83%A8"; break;
			case 32: category = "technology_craft?tag=%E4%BD%9C%E3%81%A3%E3%81%A6%E3%81%BF%E3%81%9F"; break;
			case 33: category = "other?tag=%E4%BE%8B%E3%81%AE%E3%82%A2%E3%83%AC"; break;
			case 34: category = "other?tag=%E6%97%A5%E8%A8%98"; break;
			case 35: category = "r18"; break;
			// Negative indexes and any index above 35 fall back to the plain "other" genre.
			default: category = "other"; break;
		}

		return category;
	}

	/**
	 * カテゴリーセット
	 */
	public void setCategory(int category)
	{
		mCategory = category;
	}

	/**
	 * ソートに使う数値取得
	 * @return ソート番号
	 */
	public int getSortKind()
	{
		return mSortKind;
	}

	/**
	 * ソート番号にセット
	 * @param sortKind ソート番号
	 */
	public void setSortKind(int sortKind)
	{
		mSortKind = sortKind;
	}

	public boolean getFilterSave()
	{
		return mFilterSave;
	}

	public void setFilterSave(boolean filterSave)
	{
		mFilterSave = filterSave;
	}

	public String getMyListName()
	{
		return mMyListName;
	}

	public void setMyListName(String myListName)
	{
		mMyListName = myListName;
	}

	public String getToken()
	{
		return mToken;
	}

	/**
	 * Walks mMyListItem in its sorted order and returns the id of the first entry that is a video
	 * (item_type 0) and not deleted, or "" when there is none.
	 */
	public String getFirstMyListMovieId()
	{
		String firstMovieId = "";

		for(int i = 0;i < mMyListItem.length();i++) {
			try {
				JSONObject jsonObject = mMyListItem.getJSONObject(i);
				JSONObject itemData = (JSONObject) jsonObject.get("item_data");

				// item_typeが「0」の動画のみ対象
				if(jsonObject.get("item_type").equals("0") || jsonObject.get("item_type").equals(0)) {
					// Both checks compare against the string "0" and the integer 0, because the
					// JSON may carry these flags either as text or as numbers.
					if(itemData.get("deleted").equals("0") || itemData.get("deleted").equals(0)) {
						firstMovieId = (String) itemData.get("video_id");
						return firstMovieId;
					}
				}
			}
			catch (JSONException e) {
				// A malformed entry is logged and skipped, and the search goes on with the next
				// one.
				e.printStackTrace();
			}
		}

		return firstMovieId;
	}

	/**
	 * Returns the first playable video that comes after currentMovieId in the sorted list; an id
	 * that is missing or last gives "" because the search does not wrap. Example: A, B (deleted),
	 * C with current A returns C.
	 */
	public String getNextMyListMovieId(String currentMovieId)
	{
		boolean hit = false;
		String nextMovieId = "";

		for(int i = 0;i < mMyListItem.length();i++) {
			try {
				JSONObject jsonObject = mMyListItem.getJSONObject(i);

				// item_typeが「0」の動画のみ対象
				if(jsonObject.get("item_type").equals("0") || jsonObject.get("item_type").equals(0)) {
					JSONObject itemData = (JSONObject) jsonObject.get("item_data");
					// Only video entries can set the hit flag; entries before the current one are
					// never candidates.
					if(((String) itemData.get("video_id")).equals(currentMovieId)) {
						hit = true;
					}
					else if(hit) {
						// Once past the current video, deleted entries are passed over until a
						// playable one is found.
						if(itemData.get("deleted").equals("0") || itemData.get("deleted").equals(0)) {
							nextMovieId = (String) itemData.get("video_id");
							return nextMovieId;
						}
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Reaching here means nothing playable followed the current video.
		return nextMovieId;
	}

	/**
	 * Picks another playable video at random from the mylist; the current id is returned when no
	 * other one exists.
	 */
	public String getRandomMyListMovieId(String currentMovieId)
	{
		Random r = new Random();
		String nextMovieId;

		// With zero or one entry there is nothing else to choose, so the current id comes back
		// unchanged.
		if(mMyListItem.length() <= 1) {
			return currentMovieId;
		}

		// From a random place, the first other playable video; with none, the current one again.
		nextMovieId = currentMovieId;
		// A random start index from 0 to length-1; the loop then visits every index once.
		int start = r.nextInt(mMyListItem.length());
		for(int i = 0; i < mMyListItem.length(); i++) {
			// Wraps around the end: with 5 entries and start 3, the order visited is 3, 4, 0, 1,
			// 2.
			int n = (start + i) % mMyListItem.length();
			try {
				JSONObject jsonObject = mMyListItem.getJSONObject(n);
				if(jsonObject.get("item_type").equals("0") || jsonObject.get("item_type").equals(0)) {
					JSONObject itemData = (JSONObject) jsonObject.get("item_data");
					// Skipping the current id keeps the random pick from repeating the video that
					// is playing.
					if(((String) itemData.get("video_id")).equals(currentMovieId)) {
						continue;
					}
					else if(itemData.get("deleted").equals("0") || itemData.get("deleted").equals(0)) {
						nextMovieId = (String) itemData.get("video_id");
						break;
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Either the first playable non-current video from the random start, or currentMovieId
		// when every other entry is deleted or not a video.
		return nextMovieId;
	}

	@Override
	public void setThumbnailEnable(boolean thumbnailEnable)
	{
		mThumbnailEnable = thumbnailEnable;
	}

	/**
	 * HTMLを構文解析
	 */
	private void parse(String body)
	{
		// Set only on the timeline paging path; it stops the finally block from percent-escaping a
		// fragment that was left without double quotes and line breaks.
		boolean script = false;

		try {
			// The watch history tab carries a token inside a VideoViewHistory.Action('...') call;
			// the prefix and the quotes are stripped, leaving just the argument.
			if(mTabIndex == 3) {
				Pattern p = Pattern.compile("VideoViewHistory.Action\\('.*?'");
				Matcher m = p.matcher(body);
				if(m.find()) {
					mToken = m.group(); 
					mToken = mToken.replace("VideoViewHistory.Action('", "");
					mToken = mToken.replace("'", "");
				}
			}

			if(!TextUtils.isEmpty(mListId)) {
				// A mylist page embeds its items as arguments of a Mylist.preload call ending in
				// ");" and a newline; the text taken from there is rewritten into JSON on the next
				// lines.
				mBody = Util.subString(body, "Mylist.preload", ");\n").trim();
				// When the extracted text starts with "(", the list id and a comma, that prefix
				// becomes {"mylistitem": and the appended } closes the object, so "(123,[...]"
				// turns into {"mylistitem":[...]}.
				mBody = mBody.replace("(" + mListId + ",", "{\"mylistitem\":");
				mBody = mBody + "}";

				// The mylist name is taken from the page title up to " -"; the second try covers
				// titles whose separator is a different dash character.
				mMyListName = Util.subString(body, "<title>", " -");
				if(TextUtils.isEmpty(mMyListName)) {
					mMyListName = Util.subString(body, "<title>", " ‐");
				}
			}
			else {
				// Without a list id the raw response is kept in mBody, which is where getNicoRepo
				// later reads the timeline JSON from.
				mBody = body;
			}

			// マイリスト一覧、マイリスト一覧取得 (視聴履歴はHTMLのまま)
			if(mTabIndex == 4 || !TextUtils.isEmpty(mListId)) {
				// For the mylist API tab or a mylist page, the site's markup is not used; a fresh
				// page is built from the JSON, wrapped in the content markers that are cut out
				// again below.
				StringBuffer data = new StringBuffer();

				data.append("<!-- content --><div class=\"content\" id=\"history\"><div class=\"articleBody\"><div id=\"historyList\">" +
						"<h3>" + mMyListName + "</h3>");

				// For the mylist API tab mBody is the raw API response, which must itself be an
				// object with a mylistitem array, or the outer catch ends parsing here.
				JSONObject rootObject = new JSONObject(mBody);
				mMyListItem = rootObject.getJSONArray("mylistitem");

				// An empty list still produces a page, with a notice in place of items.
				if(mMyListItem.length() == 0) {
					data.append("<div class=\"notice\">動画が登録されていません。</div>");
				}
				else {
					// ここはマイリストの表示順を設定するのに使う
					mMyListItem = Util.sort(mMyListItem, new Comparator() {
						// Each comparator branch compares either a top-level field or a field of
						// item_data; even numbers sort ascending and odd numbers sort descending
						// over the same field.
						@Override
						public int compare(Object o1, Object o2) {  
							JSONObject a = (JSONObject) o1;  
							JSONObject b = (JSONObject) o2;  

                            // Stays 0 when the sort kind is unknown or a JSON lookup fails, which
                            // treats the pair as equal.
                            int result = 0;

							try {
								switch(mSortKind) {
									case 0: 
										// create_time is a top-level field given in long form; the
										// difference is cast to int for the comparator result.
										result = (int)(a.optLong("create_time", 0) - b.optLong("create_time", 0));
										break;
									case 1:
										result = -(int)(a.optLong("create_time", 0) - b.optLong("create_time", 0));
										break;
									case 2: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										// Titles are compared in lower case, so upper and lower
										// case letters sort together.
										result = (itema.optString("title", "")).toLowerCase().compareTo((itemb.optString("title", "")).toLowerCase());
										break;
									}
									case 3: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										result = -(itema.optString("title", "")).toLowerCase().compareTo((itemb.optString("title", "")).toLowerCase());
										break;
									}
									case 4: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										// Counters arrive as strings, so they are parsed to int; a
										// missing field counts as "0", while a non-numeric value
										// throws out of compare.
										result = Integer.parseInt(itema.optString("view_counter", "0")) - Integer.parseInt(itemb.optString("view_counter", "0"));
										break;
									}
									case 5: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										result = -(Integer.parseInt(itema.optString("view_counter", "0")) - Integer.parseInt(itemb.optString("view_counter", "0")));
										break;
									}
									case 6: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										result = Integer.parseInt(itema.optString("num_res", "0")) - Integer.parseInt(itemb.optString("num_res", "0"));
										break;
									}
									case 7: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										result = -(Integer.parseInt(itema.optString("num_res", "0")) - Integer.parseInt(itemb.optString("num_res", "0")));
										break;
									}
									case 8: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										// mylist_counter and first_retrieve are read as longs,
										// unlike view_counter and num_res, which are read as
										// strings and parsed.
										result = (int)(itema.optLong("mylist_counter", 0) - itemb.optLong("mylist_counter", 0));
										break;
									}
									case 9: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										result = -(int)(itema.optLong("mylist_counter", 0) - itemb.optLong("mylist_counter", 0));
										break;
									}
									case 10: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										result = (int)(itema.optLong("first_retrieve", 0) - itemb.optLong("first_retrieve", 0));
										break;
									}
									case 11: {
										JSONObject itema = (JSONObject) a.get("item_data");
										JSONObject itemb = (JSONObject) b.get("item_data");
										result = -(int)(itema.optLong("first_retrieve", 0) - itemb.optLong("first_retrieve", 0));
										break;
									}
								}
							}
							catch (JSONException e) {
								// Only JSON lookup failures are caught here; the pair is then
								// treated as equal.
								e.printStackTrace();
							}

							// Util.sort returns the ordered array, and it replaces mMyListItem so
							// that the lookup methods see the same order as the page.
							return result;
						}  
					});

					// Builds one block per video entry in sorted order; entries whose item_type is
					// not 0 are left out of the page.
					for(int i = 0;i < mMyListItem.length();i++) {
						JSONObject jsonObject = mMyListItem.getJSONObject(i);

						// item_typeが「0」の動画のみ表示
						if(jsonObject.get("item_type").equals("0") || jsonObject.get("item_type").equals(0)) {
							JSONObject itemData = (JSONObject) jsonObject.get("item_data");

							// The img src is a one-pixel placeholder and the real thumbnail goes
							// in data-original, which the lazy-load script swaps in when it is
							// enabled.
							data.append("<div class=\"outer\"><div class=\"thumbContainer\"><a href=\"watch/" +
									escapeHtml(itemData.get("video_id")) + "\"><img src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"");     
							// Only a playable video gets its thumbnail and duration; a deleted one
							// gets a fixed deleted-video image and no duration span.
							if(itemData.get("deleted").equals("0") || itemData.get("deleted").equals(0)) {
								// escapeUrl blanks any thumbnail URL whose scheme is not http or
								// https, and HTML-encodes the rest before it goes into the
								// attribute.
								data.append(escapeUrl((String) itemData.get("thumbnail_url")) +             
										"\" class=\"video\" /></a><span class=\"videoTime\">");                   
								// 再生時間表示
								data.append(PlayerActivity.getPlayTime(Integer.parseInt((String) itemData.get("length_seconds")) * 1000) +
										"</span>");                 
							}
							else {
								// This branch finishes the data-original attribute with the
								// deleted-video image and closes the img tag without a duration
								// span.
								data.append("https://res.nimg.jp/img/common/video_deleted_ja-jp.jpg\" class=\"video\" /></a>");
							}

							// Formats the upload time as a two-digit year, month, day and 24-hour
							// time, followed by the Japanese posting label.
							SimpleDateFormat sdf = new SimpleDateFormat("yy年MM月dd日 kk:mm 投稿");

							data.append("</div><h1 style=\"font-size:108%\"><a href=\"watch/" +
									escapeHtml(itemData.get("video_id")) + "\">" + escapeHtml(itemData.get("title")) + "</a>");

							// A delete button appears only on the mylist API tab; it points to
							// /delete/ followed by the URL-encoded item_id of the entry.
							if(mTabIndex == 4){
								data.append("<span style=\"float:right\"><button type=\"button\" onclick=\"location.href='https://www.nicovideo.jp/delete/" +
										Uri.encode(String.valueOf(jsonObject.get("item_id"))) + "'\">削除</button></span>");
							}

							// The view, comment and mylist counts are parsed from strings and
							// formatted with locale grouping separators; first_retrieve is in
							// seconds, so it is multiplied by 1000 for Date.
							data.append("</h1><div class=\"section\"><ul class=\"metadata\"><li class=\"play\">" +
									"再生:" + NumberFormat.getNumberInstance().format(Integer.parseInt((String) itemData.get("view_counter"))) + "</li>" +
									"<li class=\"comment\">コメント:" + NumberFormat.getNumberInstance().format(Integer.parseInt((String) itemData.get("num_res"))) + "</li>" +
									"<li class=\"mylist\">マイリスト:" + NumberFormat.getNumberInstance().format(Integer.parseInt((String) itemData.get("mylist_counter"))) + "</li>" +
									"<li class=\"posttime\">" + sdf.format(new Date(itemData.getLong("first_retrieve") * 1000)) + "</li>" +
									"</ul>" +
									"</div>" +
									"</div>");
						}
					}
				}

				// Closes the wrapper opened before the list and ends with the //content marker
				// that the cut below relies on.
				data.append("</div></div></div><!-- //content -->");
				// The generated page replaces the response text for every later step.
				body = data.toString();
			}
			else if(mTabIndex == 5) {
				// ニコレポ
				body = getNicoRepo();
			}

			// The pair of strings that bound the part of the page that is kept; the choice depends
			// on keyword, list id and tab, checked in that order.
			String startMarker, endMarker;

			// A keyword search takes priority over every tab, and the search layout is recognised
			// by which of three kinds of content the page holds.
			if(!TextUtils.isEmpty(mKeyword)) {
				// A page that shows search hints is cut from its main contents div to the first
				// closing div after it.
				if(body.contains("<strong>検索のヒント：</strong>")) {
					startMarker = "<div data-main-contents>";
					endMarker = "</div>";
				}
				else if(body.contains("動画該当なし")) {
					startMarker = "<!--↓動画該当なし↓-->";
					endMarker = "<!--↑動画該当なし↑-->";
				}
				else {
					// The results container's class varies, so the actual opening tag is found
					// with a regex, and a fixed tag is used when none matches.
					Pattern p = Pattern.compile("<div class=\"contentBody .*? videoList.*?\">");
					Matcher m = p.matcher(body);
					if(m.find()) {
						startMarker = m.group();
					}
					else {
						startMarker = "<div class=\"contentBody video uad videoList01\">";
					}
					// The result list is cut off where the hidden tag data begins.
					endMarker = "<div style=\"display:none;\" data-tags";
				}	
			}
			else if(!TextUtils.isEmpty(mListId)) {
				// A mylist page was rebuilt above, so it is cut by the same content markers that
				// were written into it.
				startMarker = "<!-- content -->";
				endMarker = "<!-- //content -->";
			}
			else if(mTabIndex == 0) {
				// 人気ランキング
				startMarker = "<div class=\"SpecifiedRanking-main\">";
				// The ranking page keeps the main ranking column and drops the side column that
				// follows it.
				endMarker = "<div class=\"SpecifiedRanking-sub\">";
			}
			else if(mTabIndex == 3 || mTabIndex == 4) {
				// The watch history page and the generated mylist API page both sit between the
				// content markers.
				startMarker = "<!-- content -->";
				endMarker = "<!-- //content -->";
			}
			else if(mTabIndex == 5) {
				// ニコレポ
				startMarker = "<!-- maincontent -->";
				endMarker = "<!-- .nicorepo-page -->";
			}
			else {
				// New-arrival and recent pages use their page body block up to the fixed-width
				// side column.
				startMarker = "<div id=\"PAGEBODY\">";
				endMarker = "<div class=\"content_312\">";
			}

			// Util.subString cuts the kept region using the chosen markers; the result is trimmed
			// so an empty cut is recognised below.
			body = Util.subString(body, startMarker, endMarker).trim();

			// A paged request (its URL has cursor=) or an empty cut stops here without a full
			// page; for tabs other than the timeline, mBody keeps whatever it was last set to
			// above.
			if(getUrl().contains("cursor=") || TextUtils.isEmpty(body)) {
				if(mTabIndex == 5) {
					// ニコレポ
					script = true;

					// For a timeline page the bare fragment, not a full page, becomes the result.
					mBody = body;

					// With thumbnails off, every http image URL found in an img src is removed
					// from the fragment, leaving an empty src.
					if(!mThumbnailEnable) {
						Pattern p = Pattern.compile("<img src=['\"]http.*?['\"]");
						Matcher m = p.matcher(mBody);
						while(m.find()) {
							String thumbnailUrl = m.group();
							thumbnailUrl = thumbnailUrl.replace("<img src=", "");
							thumbnailUrl = thumbnailUrl.replace("'", "");
							thumbnailUrl = thumbnailUrl.replace("\"", "");
							// Every occurrence of that URL in the fragment is removed, not just
							// the one inside the matched tag.
							mBody = mBody.replace(thumbnailUrl, "");
						}
					}

					// Turning double quotes into single quotes and dropping line breaks leaves the
					// fragment on one line with no double quote in it.
					mBody = mBody.replace("\"", "'");
					mBody = mBody.replace("\r", "");
					mBody = mBody.replace("\n", "");
				}

				// The finally block still runs after this return, adding the absolute links, while
				// the script flag skips the percent escaping.
				return;		
			}

			// Every full page loads jQuery from a fixed external address; everything else in the
			// page comes from the cut body and the site's own stylesheets.
			String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
				"<script type=\"text/javascript\" src=\"https://s368.web.fc2.com/js/jquery-1.10.1.min.js\"></script>";
			// The lazy-load plugin is what copies data-original into src, so it is added only when
			// thumbnails are wanted.
			if(mThumbnailEnable) {
				html += "<script type=\"text/javascript\" src=\"https://s368.web.fc2.com/js/jquery.lazyload.min.js\"></script>" +
					"<script type=\"text/javascript\">$(document).ready(function(){$(\"img\").lazyload();});</script>";
			}

			if(!TextUtils.isEmpty(mListId)) {
				// マイリスト表示
				html += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=480px, initial-scale=1.0, user-scalable=yes\">" +
					"<link href=\"https://uni.res.nimg.jp/css/zero_my/my.css?150120\" rel=\"stylesheet\">" +
					"<style type=\"text/css\">h3 {margin: 0 !important;}.articleBody {width: auto !important;padding: 0 !important;margin: 0 !important;}" +
					".outer {width: auto !important;padding: 0 !important;margin: 0 !important;}.section {width: auto !important;padding: 0 !important;margin: 0 !important;float: none !important;}" +
					".notice p {margin: 2px 0 !important;font-size: 88%;}.posttime {margin-bottom: 0 !important;font-size: 88%;}</style>";
			}
			else if(TextUtils.isEmpty(mKeyword)) {
				// Without a keyword and list id, each tab gets its own viewport width and the site
				// stylesheets that match its markup.
				if(mTabIndex == 0) {
					// 人気ランキング
					Pattern p = Pattern.compile("<footer>.*?</footer>", Pattern.DOTALL);
					// The footer is removed with DOTALL so that the match can span several lines.
					Matcher m = p.matcher(body);
					if(m.find()) {
						body = body.replace(m.group(), "");
					}

					// Removes the first empty ad skeleton block only, because this step uses a
					// single find.
					p = Pattern.compile(
						"<div class=\"NC-VideoMediaObjectSkeleton NicoadMediaObject\"><figure></figure>.*?</div></div></div>",
						Pattern.DOTALL
					);
					m = p.matcher(body);
					if(m.find()) {
						body = body.replace(m.group(), "");
					}

					// Each ad entry is cut from its start up to the next real ranking video, and
					// the opening of that video tag is put back so the markup stays balanced.
					p = Pattern.compile("<div class=\"MediaObject RankingMainNicoad.*?<div class=\"MediaObject RankingMainVideo\"", Pattern.DOTALL);
					m = p.matcher(body);
					// Each match is replaced by plain string replacement, so identical ad blocks
					// elsewhere in the body go at the same time.
					while(m.find()) {
						body = body.replace(m.group(), "<div class=\"MediaObject RankingMainVideo\"");
					}

					// Inserting "> <img" ahead of the thumbnail class puts the thumbnail class and
					// the following attributes on a new img tag inside the element.
					body = body.replaceAll("class=\"NC-Thumbnail-image\"", "> <img class=\"NC-Thumbnail-image\"");
					body = body.replaceAll("\\.M\"$", ".M\" />");
					// The background-image attribute becomes a placeholder src followed by
					// data-original, so the lazy-load script can swap in the real thumbnail.
					body = body.replaceAll("data-background-image", "src=\"https://nicovideo.cdn.nimg.jp/web/images/bundle/modules/Thumbnail/Thumbnail-placeholder.jpg\" data-original");

					// The ranking page is laid out 560px wide using the site's ranking
					// stylesheets, with overrides for margins and thumbnail width.
					html += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=560px, initial-scale=1.0, user-scalable=yes\">" +
						"<link href=\"https://nicovideo.cdn.nimg.jp/web/styles/bundle/layouts_BaseLayout.css\" rel=\"stylesheet\">" +
						"<link href=\"https://nicovideo.cdn.nimg.jp/web/styles/bundle/layouts_BaseRankingLayout.css\" rel=\"stylesheet\">" +
						"<link href=\"https://nicovideo.cdn.nimg.jp/web/styles/bundle/pages_ranking_SpecifiedRanking.css\" rel=\"stylesheet\">" +
						"<style type=\"text/css\">" +
						"body {margin: 0 10px 10px 10px !important; min-width: 640px!important;}" +
						".SpecifiedRanking-main {margin-right: 5px;}" +
						".Thumbnail-image {width: 192px}" +
						"</style>";
				}
				else if(mTabIndex == 3 || mTabIndex == 4) {
					// 視聴履歴、マイリスト一覧
					html += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=520px, initial-scale=1.0, user-scalable=yes\">" +
						"<link href=\"https://uni.res.nimg.jp/css/zero_my/my.css?150120\" rel=\"stylesheet\">" +
						"<style type=\"text/css\">h3 {margin: 0 !important;}.articleBody {width: auto !important;padding: 0 !important;margin: 0 !important;}" +
						".outer {width: auto !important;padding: 0 !important;margin: 0 !important;}.section {width: auto !important;padding: 0 !important;margin: 0 !important;float: none !important;}" +
						".notice p {margin: 2px 0 !important;font-size: 88%;}.posttime {margin-bottom: 0 !important;font-size: 88%;}</style>";
				}
				else if(mTabIndex == 5) {
					// ニコレポ
					html += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=480px, initial-scale=1.0, user-scalable=yes\">" +
						"<link href=\"https://uni.res.nimg.jp/css/zero_my/my.css?150120\" rel=\"stylesheet\">" +
						"<link href=\"https://uni.res.nimg.jp/css/zero_nicorepo.css?131003\" rel=\"stylesheet\">" +
						"<style type=\"text/css\">body {margin: 0 !important;}h3 {width : auto !important;margin: 4px 0px 0px 2px !important;}" +
						".wrapper {width: auto !important;padding: 0 !important;margin: 0 !important;}" +
						".contentWrapper {width: 100% !important;padding: 0 !important;margin: 0 !important;}" +
						".log-content {margin-left: 2px !important;margin-right: 2px !important;}" +
						".articleBody {width: auto !important;padding: 4px 0px 0px 4px !important;margin: 4px 0px 0px 4px !important;}" +
						".next-page {height: 34px !important;}" +
						".next-page {height: 34px !important;}" +
						".next-page-link {padding: 8px 0px 0px 8px !important;}" +
						".log-footer {right: 2px !important;}</style>";
				}
				else {
					// マイリスト表示以外
					html += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=480px, initial-scale=1.0, user-scalable=yes\">" +
						"<link href=\"https://res.nimg.jp/css/base.css?130809\" rel=\"stylesheet\">" +
						"<link href=\"https://res.nimg.jp/css/common.css?131126\" rel=\"stylesheet\">" +
						"<style type=\"text/css\">body {background: #fff !important;}</style>";
				}
			}
			else {
				// 動画検索表示
				html += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=480px, initial-scale=1.0, user-scalable=yes\">" +
					"<link href=\"https://res.nimg.jp/styles/style.css?1386751008\" rel=\"stylesheet\">" +
					"<link href=\"https://res.nimg.jp/styles/pages/search_result.css?1407854133\" rel=\"stylesheet\">" +
					"<style type=\"text/css\">.contentBody {padding: 0 10px 0 5px !important;}.contentsBox {padding: 0 10px 0 5px !important;}" +
					".itemComment {overflow: auto !important;}</style>";
			}

			// Everything in html so far is head content; the body starts here.
			html += "</head><body>";

			// The timeline markup is wrapped in contentWrapper, whose width the timeline style
			// block above sets to 100%.
			if(mTabIndex == 5) {
				html += "<div class=\"contentWrapper\">";
			}

			// The start marker is written before the cut body, so an opening tag used as a marker,
			// such as the results container, heads the page again.
			html += startMarker;
			html += body;
			html += "</body></html>";

			// With thumbnails on, the 96px thumbnails of the new-arrival and recent pages are
			// enlarged to 130 by 90.
			if(mThumbnailEnable) {
				// This resizing covers only tabs 1, 2 and 4 with no keyword and no list id.
				if(mTabIndex != 0 && mTabIndex != 3 && mTabIndex != 5 && TextUtils.isEmpty(mKeyword) && TextUtils.isEmpty(mListId)) {
					html = html.replace("class=\"img_std96\"", "class=\"img_std96\" style=\"width:130px;height:90px\"");
				}
			}
			else {
				// With thumbnails off, the ranking tab is left alone and all other pages lose the
				// URL of every http img src, as in the timeline path above.
				if(mTabIndex != 0) {
					// The quotes may be single or double, and the lazy match stops at the first
					// closing quote after the URL.
					Matcher m = Pattern.compile("<img src=['\"]http.*?['\"]").matcher(html);
					while(m.find()) {
						String thumbnailUrl = m.group().replace("<img src=", "").replace("'", "").replace("\"", "");
						html = html.replace(thumbnailUrl, "");
					}
				}
			}

			// Per-tab clean-up applies only to plain tab pages: not to the ranking, not to search
			// results and not to a mylist page.
			if(mTabIndex != 0 && TextUtils.isEmpty(mKeyword) && TextUtils.isEmpty(mListId)) {
				if(mTabIndex == 3) {
					// 視聴履歴
					Pattern p = Pattern.compile("<a href=\"https://live.nicovideo.jp/history\">.*?</a>");
					// The watch history page loses its link to the live broadcast history and its
					// first button block.
					Matcher m = p.matcher(html);
					if(m.find()) {
						html = html.replace(m.group(), "");
					}

					m = Pattern.compile("<div class=\"buttonOuter\">.*?</div>").matcher(html);
					if(m.find()) {
						html = html.replace(m.group(), "");
					}

					// Entry headings are promoted from h5 to a slightly enlarged h1 with some top
					// margin.
					html = html.replace("<h5>", "<h1 style=\"font-size:104%; margin-top:10px;\">");
					html = html.replace("</h5>", "</h1>");
				}
				else if(mTabIndex == 4) {
					// マイリスト一覧
				}
				else if(mTabIndex == 5) {
					// ニコレポ
					html = html.replace("<a href=\"#\" class=\"log-res-open-link\">コメントする</a>", "");
					html = html.replace("<a href=\"https://account.nicovideo.jp/my/privacy\"><span></span>twitterで連携する</a>", "");
					html = html.replace("<a href=\"https://alert.nicovideo.jp/\"><span></span>投稿通知を受け取る</a>", "");
				}
				else {
					// The new-arrival and recent pages have their fixed widths (624, 412 and 92
					// px) switched to auto and their padding reduced to fit a narrow viewport.
					html = html.replace("class=\"content_672\"", "");
					html = html.replace("<table width=\"624\"", "<table width=\"auto\"");
					html = html.replace("style=\"width:624px", "style=\"width:auto");
					html = html.replace("style=\"width:412px", "style=\"width:auto");
					html = html.replace("style=\"width:92px", "class=\"font10\" style=\"width:auto");
					html = html.replace("class=\"vinfo_description\"", "class=\"font14 vinfo_description\"");
					html = html.replace("padding:0 24px;", "padding:0 10px 0 0;");

					// Removing nobr and folding the right-aligned cell into the preceding one lets
					// long lines wrap; both CRLF and LF line endings are handled.
					html = html.replace("<nobr>", "");
					html = html.replace("</nobr>", "");
					html = html.replace("</td>\r\n<td class=\"font10\" align=\"right\"><div","<div ");
					html = html.replace("</td>\n<td class=\"font10\" align=\"right\"><div","<div ");
				}
			}

			// Search results hide some elements with inline display: none, and removing that text
			// shows them.
			if(!TextUtils.isEmpty(mKeyword)) {
				html = html.replace("display: none", "");
			}

			// The steps from here apply to every page: ad divs, sort forms, nowrap cells,
			// advertisement lines, sponsored video items and skeleton lists are stripped.
			Pattern p = Pattern.compile("<div class=\"ads\".*?</div>", Pattern.DOTALL);
			Matcher m = p.matcher(html);
			while(m.find()) {
				html = html.replace(m.group(), "");
			}

			m = Pattern.compile("<form name=\"sort\".*?</form>", Pattern.DOTALL).matcher(html);
			while(m.find()) {
				html = html.replace(m.group(), "");
			}

			// nowrap cells are emptied rather than removed, so the table keeps its column count.
			m = Pattern.compile("<td nowrap>.*?</td>", Pattern.DOTALL).matcher(html);
			while(m.find()) {
				html = html.replace(m.group(), "<td></td>");
			}

			// Removes text from each 宣伝： label up to the next <br>; without DOTALL a match cannot
			// cross a line break.
			html = html.replaceAll("宣伝：.*?<br>", "");

			m = Pattern.compile("<li class=\"item nicoadVideoItem\" data-nicoad-video-item>.*?</div></li>", Pattern.DOTALL).matcher(html);
			while(m.find()) {
				html = html.replace(m.group(), "");
			}

			m = Pattern.compile("<ul.*?videoListSkeleton.*?</ul>", Pattern.DOTALL).matcher(html);
			while(m.find()) {
				html = html.replace(m.group(), "");
			}

			// On the watch history page, the history_ link of each entry becomes a delete button
			// that points to /delete/ followed by the captured id.
			if(mTabIndex == 3) {
				// Group 1 is the text after history_ up to the last closing quote, and it is
				// reused as the video id in the delete URL.
				m = Pattern.compile("<a href=\"javascript:void\\(0\\);\" class=\".*\" id=\"history_(.*)\">.*?</a>").matcher(html);
				while(m.find()) {
					String movieId = m.group(1);
					html = html.replace(m.group(), "<span style=\"float:right\"><button type=\"button\" onclick=\"location.href='https://www.nicovideo.jp/delete/" + movieId + "'\">削除</button></span>");
				}

				// Add-to-mylist links are dropped, room is left on the right of the posting time
				// for the button, and display: none; becomes top:0px; so hidden parts show.
				html = html.replaceAll("<a href=\"/mylist_add/.*</a>", "");
				html = html.replace("\"posttime\"", "\"posttime\" style=\"margin-right:50px;\"");
				html = html.replace("display: none;", "top:0px;");
			}

			if(mTabIndex == 5) {
				// The timeline page loses the personal frame area up to its first script end, and
				// then every form.
				m = Pattern.compile("<div id=\"personalFrameArea\">.*?</script>", Pattern.DOTALL).matcher(html);
				if(m.find()) {
					html = html.replace(m.group(), "");
				}

				m = Pattern.compile("<form.*?</form>", Pattern.DOTALL).matcher(html);
				while(m.find()) {
					html = html.replace(m.group(), "");
				}
			}

			// Only a page that reached this point replaces mBody; on an exception mBody keeps its
			// last value and still receives the link rewrites below.
			mBody = html;
		}
		catch (Exception e) {
			// Any failure in parsing is only logged, so createDataFromXml still reports success.
			e.printStackTrace(); 
		}
		finally {
			// Relative site links are made absolute; the order matters little because each pattern
			// matches a different prefix.
			mBody = mBody.replace("href=\"/", "href=\"https://www.nicovideo.jp/");
			mBody = mBody.replace("href=\"watch", "href=\"https://www.nicovideo.jp/watch");
			mBody = mBody.replace("href=\"mylistcomment", "href=\"https://www.nicovideo.jp/mylistcomment");
			mBody = mBody.replace("src=\"images", "src=\"https://res.nimg.jp/images");
			mBody = mBody.replace("src=\"img", "src=\"https://res.nimg.jp/img");

			// Percent-escapes four characters; % must go first, otherwise the %3f produced for ?
			// would itself become %253f.
			if(!script) {
				mBody = mBody.replace("%", "%25");
				mBody = mBody.replace("#", "%23");
				mBody = mBody.replace("\\", "%5c");
				mBody = mBody.replace("?", "%3f");
			}
		}
	}

	/**
	 * String.valueOf turns null into the text "null", and TextUtils.htmlEncode then escapes <, >,
	 * &, and both quote characters.
	 */
	private static String escapeHtml(Object value)
	{
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Returns "" for any value that contains a colon but does not start with http: or https:
	 * (checked trimmed and in lower case), such as javascript:x; relative paths without a colon
	 * pass through HTML-encoded.
	 */
	private static String escapeUrl(String url)
	{
		String scheme = url.trim().toLowerCase();
		if(scheme.contains(":") && !scheme.startsWith("http:") && !scheme.startsWith("https:")) {
			return "";
		}
		return TextUtils.htmlEncode(url);
	}

	/**
	 * Renders the timeline JSON held in mBody as HTML between the maincontent and .nicorepo-page
	 * markers, so parse's cut on those markers keeps exactly this output.
	 */
	private String getNicoRepo()
	{
		StringBuffer data = new StringBuffer();

		// The first page opens the whole container with its heading; a cursor page opens only the
		// inner list, because its fragment is added to an existing page.
		if(!getUrl().contains("cursor=")) {
			data.append("<!-- maincontent -->\n" +
				"<div class=\"content nicorepo-container\" id=\"nicorepo\">\n" +
				"<h3>最新ニコレポ</h3>\n" +		
				"<div class=\"articleBody\">\n" +
				"<div class=\"nicorepo\" data-tracking-name=\"zeromypage_nicorepo\" data-live-ref-name=\"zero_mynicorepo\">\n" +
				"<div class=\"nicorepo-page\">\n" +
				"<div class=\"timeline\">\n");
		}
		else {
			// A cursor page starts with an empty log div and closes one div fewer at the end,
			// matching the shorter header.
			data.append("<!-- maincontent -->\n" +
				"<div class=\"nicorepo\" data-tracking-name=\"zeromypage_nicorepo\" data-live-ref-name=\"zero_mynicorepo\">\n" +
				"<div class=\"nicorepo-page\">\n" +
				"<div class=\"timeline\">\n" +
				"<div class=\"log\"/>\n");
		}

		// Any exception outside the per-item handler replaces the rest of the output with the
		// failure notice, appended after whatever was already written.
		try {
			JSONObject rootObject = new JSONObject(mBody);
			String status = rootObject.getString("status");

			// A status other than "ok", including a missing one, shows the failure notice and no
			// items.
			if(!"ok".equals(status)) {
				data.append("<div class=\"notice\">ニコレポの取得に失敗しました。</div><!-- .nicorepo-page -->");
			}
			else {
				JSONArray repoItem = rootObject.getJSONArray("data");

				// Both notices end with the closing marker, so the cut in parse still finds an
				// end.
				if(repoItem.length() == 0) {
					data.append("<div class=\"notice\">ニコレポが登録されていません。</div><!-- .nicorepo-page -->");
				}
				else {
					// Items are rendered in array order; each topic prefix has its own template,
					// and unknown topics are only logged.
					for(int i = 0;i < repoItem.length();i++) {
						// An item that is missing a field is logged and skipped, and whatever was
						// already appended for it stays in the output.
						try {
							JSONObject jsonObject = repoItem.getJSONObject(i);
							String topic = jsonObject.getString("topic");

							String nickname = "";
							String userId = "";
							String userIcon = "";
							String channelUrl = "";

							// A user sender supplies nickname, id and the 50x50 icon from a nested
							// icons object; a channel sender supplies name, id, thumbnail and
							// channel URL. Otherwise all four stay empty.
							if(jsonObject.has("senderNiconicoUser")) {
								JSONObject senderNiconicoUser = (JSONObject) jsonObject.get("senderNiconicoUser");
								nickname = escapeHtml(senderNiconicoUser.getString("nickname"));
								userId   = escapeHtml(senderNiconicoUser.getString("id"));

								// The icon URL sits four objects deep under icons, tags,
								// defaultValue and urls; a missing level throws and skips the
								// item.
								JSONObject icons = (JSONObject) senderNiconicoUser.get("icons");
								JSONObject tags = (JSONObject) icons.get("tags");
								JSONObject defaultValue = (JSONObject) tags.get("defaultValue");
								JSONObject urls = (JSONObject) defaultValue.get("urls");
								userIcon = escapeUrl(urls.getString("s50x50"));
							}
							else if(jsonObject.has("senderChannel")) {
								// Only channel senders fill channelUrl, which the channel
								// templates use for both author links.
								JSONObject senderChannel = (JSONObject) jsonObject.get("senderChannel");
								nickname = escapeHtml(senderChannel.getString("name"));
								userId   = escapeHtml(senderChannel.getString("id"));
								userIcon = escapeUrl(senderChannel.getString("thumbnailUrl"));
								channelUrl = escapeUrl(senderChannel.getString("url"));
							}

							// User video events share one template, and only the sentence in the
							// middle differs by topic; an unlisted subtopic leaves that sentence
							// empty.
							if(topic.startsWith("nicovideo.user.video.")) {
								JSONObject video = (JSONObject) jsonObject.get("video");
								JSONObject thumbnailUrl = (JSONObject) video.get("thumbnailUrl");

								// createdAt has its T replaced with a space so that the pattern
								// with a space can parse it; the time is then shown in the
								// device's default time zone.
								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								// A createdAt that does not match the pattern throws
								// ParseException and skips the item.
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\">\n" +
									"<img class=\"jsLazyImage\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\" class=\"author-user\">\n" +
									nickname + "</a> さん");

								// The milestone play count comes from actionLog.kiriban.
								if("nicovideo.user.video.kiriban.play".equals(topic)) {
									JSONObject actionLog = (JSONObject) jsonObject.get("actionLog");
									data.append("の動画が " + escapeHtml(actionLog.getString("kiriban")) + " 再生を達成しました。\n");
								}
								else if("nicovideo.user.video.live.introduce".equals(topic)) {
									JSONObject program = (JSONObject) jsonObject.get("program");
									data.append("の動画が " + escapeHtml(program.getString("title")) + " で紹介されました。\n");
								}
								else if("nicovideo.user.video.update_highest_rankings".equals(topic)) {
									JSONObject actionLog = (JSONObject) jsonObject.get("actionLog");
									// The ranking category and the new highest position come from
									// actionLog; a missing or non-integer position skips the item.
									data.append("の動画が " + escapeHtml(actionLog.getString("rankingCategory")) + " 24時間 総合 ランキングで" +
										actionLog.getInt("newHighestRanking") + "位を達成しました。\n");
								}
								else if("nicovideo.user.video.upload".equals(topic)) {
									data.append("が <strong>動画を投稿しました。</strong>\n");
								}

								// The video thumbnail uses the placeholder and data-original pair,
								// so the lazy-load script can fill it.
								data.append("</div>\n" +
									"<div class=\"log-details log-target log-target-video\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"https://www.nicovideo.jp/watch/" + escapeHtml(video.getString("id")) + "\">\n" +
									"<img class=\"video\""+
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl.getString("normal")) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-video\">動画</span>\n" +
									"<a href=\"https://www.nicovideo.jp/watch/" + escapeHtml(video.getString("id")) + "\">\n"+
									escapeHtml(video.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else if(topic.startsWith("nicovideo.channel.video.")) {
								// Channel video events link the author to the channel URL instead
								// of a user page.
								JSONObject video = (JSONObject) jsonObject.get("video");
								JSONObject thumbnailUrl = (JSONObject) video.get("thumbnailUrl");

								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								// The author block uses channelUrl, which is empty unless the
								// sender was a channel.
								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"" + channelUrl + "\">\n" +
									"<img class=\"jsLazyImage\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"チャンネル <a href=\"" + channelUrl + "\" class=\"author-user\">\n" +
									nickname + "</a> ");

								if("nicovideo.channel.video.upload".equals(topic)) {
									data.append("で <strong>動画が追加されました。</strong>\n");
								}

								data.append("</div>\n" +
									"<div class=\"log-details log-target log-target-video\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"https://www.nicovideo.jp/watch/" + escapeHtml(video.getString("id")) + "\">\n" +
									"<img class=\"video\""+
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl.getString("normal")) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-video\">動画</span>\n" +
									"<a href=\"https://www.nicovideo.jp/watch/" + escapeHtml(video.getString("id")) + "\">\n"+
									escapeHtml(video.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else if(topic.startsWith("live.user.program.")) {
								// User live events also name the community, linked by its id under
								// the community site.
								JSONObject community = (JSONObject) jsonObject.get("community");
								String communityName  = escapeHtml(community.getString("name"));
								String communityId = escapeHtml(community.getString("id"));

								JSONObject program = (JSONObject) jsonObject.get("program");
								String thumbnailUrl = program.getString("thumbnailUrl");

								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\">\n" +
									"<img class=\"jsLazyImage\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\" class=\"author-user\">\n" +
									nickname + "</a> さんが" +
									"<a href=\"https://com.nicovideo.jp/community/" + communityId + "\" class=\"author-community\">" + communityName + "</a> ");

								if("live.user.program.onairs".equals(topic)) {
									data.append("で生放送を開始しました。\n");
								}
								else if("live.user.program.reserve".equals(topic)) {
									// A reservation shows the program start time, parsed and
									// formatted in the same way as createdAt.
									String beginAt = sdf.format(sdfp.parse(program.getString("beginAt").replace("T", " ")));
									data.append("で生放送を " + beginAt + " に予約しました。\n");
								}

								data.append("</div>\n" +
									"<div class=\"log-details log-target log-target-live-program\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"https://live.nicovideo.jp/watch/" + escapeHtml(program.getString("id")) + "\">\n" +
									"<img class=\"live_program\""+
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-theme\">生放送</span>\n" +
									"<a href=\"https://live.nicovideo.jp/watch/" + escapeHtml(program.getString("id")) + "\">\n"+
									escapeHtml(program.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else if(topic.startsWith("live.channel.program.")) {
								// Channel live events have the same layout as user live events but
								// no community link.
								JSONObject program = (JSONObject) jsonObject.get("program");
								String thumbnailUrl = program.getString("thumbnailUrl");

								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"" + channelUrl + "\">\n" +
									"<img class=\"jsLazyImage\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"チャンネル <a href=\"" + channelUrl + "\" class=\"author-user\">\n" +
									nickname + "</a> ");

								if("live.channel.program.onairs".equals(topic)) {
									data.append("で生放送が開始されました。\n");
								}
								else if("live.channel.program.reserve".equals(topic)) {
									String beginAt = sdf.format(sdfp.parse(program.getString("beginAt").replace("T", " ")));
									data.append("で生放送が " + beginAt + " に予約されました。\n");
								}

								data.append("</div>\n" +
									"<div class=\"log-details log-target log-target-live-program\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"https://live.nicovideo.jp/watch/" + escapeHtml(program.getString("id")) + "\">\n" +
									"<img class=\"live_program\""+
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-theme\">生放送</span>\n" +
									"<a href=\"https://live.nicovideo.jp/watch/" + escapeHtml(program.getString("id")) + "\">\n"+
									escapeHtml(program.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else if(topic.startsWith("nicovideo.user.blomaga.")) {
								// Article events read thumbnail, title and PC link from
								// channelArticle and its watchUrls object.
								JSONObject channelArticle = (JSONObject) jsonObject.get("channelArticle");
								JSONObject watchUrls = (JSONObject) channelArticle.get("watchUrls");

								String thumbnailUrl = channelArticle.getString("thumbnailUrl");

								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\">\n" +
									"<img class=\"jsLazyImage\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\" class=\"author-user\">\n" +
									nickname + "</a> さん\n");

								if("nicovideo.user.blomaga.upload".equals(topic)) {
									data.append("が記事を投稿しました。\n");
								}

								// The thumbnail links to a fixed channel path plus the article id,
								// while the title links to the article's own pcUrl.
								data.append("</div>" +
									"<div class=\"log-details log-target log-target-chblog\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"https://ch.nicovideo.jp/sample-channel/blomaga/" + escapeHtml(channelArticle.getString("id")) + "\">\n" +
									"<img class=\"chblog\""+
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-book\">ブロマガ</span>\n" +
									"<a href=\"" + escapeUrl(watchUrls.getString("pcUrl")) + "\">\n"+
									escapeHtml(channelArticle.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else if(topic.startsWith("nicovideo.channel.blomaga.")) {
								JSONObject channelArticle = (JSONObject) jsonObject.get("channelArticle");
								JSONObject watchUrls = (JSONObject) channelArticle.get("watchUrls");

								String thumbnailUrl = channelArticle.getString("thumbnailUrl");

								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"" + channelUrl + "\">\n" +
									"<img class=\"jsLazyImage\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"チャンネル <a href=\"" + channelUrl + "\" class=\"author-user\">\n" +
									nickname + "</a> \n");

								if("nicovideo.channel.blomaga.upload".equals(topic)) {
									data.append("に記事が追加されました。\n");
								}

								data.append("</div>" +
									"<div class=\"log-details log-target log-target-chblog\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"https://ch.nicovideo.jp/sample-channel/blomaga/" + escapeHtml(channelArticle.getString("id")) + "\">\n" +
									"<img class=\"chblog\""+
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-book\">ブロマガ</span>\n" +
									"<a href=\"" + escapeUrl(watchUrls.getString("pcUrl")) + "\">\n"+
									escapeHtml(channelArticle.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else if(topic.startsWith("nicoseiga.user.illust.")) {
								// Illustration events link both thumbnail and title to the
								// illustration's spUrl.
								JSONObject illustImage = (JSONObject) jsonObject.get("illustImage");
								JSONObject illustUrls = (JSONObject) illustImage.get("urls");

								String thumbnailUrl = illustImage.getString("thumbnailUrl");

								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\">\n" +
									"<img class=\"jsLazyImage\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\" class=\"author-user\">\n" +
									nickname + "</a> さん\n");

								if("nicoseiga.user.illust.clip".equals(topic)) {
									data.append("がイラストをクリップしました。\n");
								}
								else if("nicoseiga.user.illust.upload".equals(topic)) {
									data.append("がイラストを投稿しました。\n");
								}

								data.append("</div>" +
									"<div class=\"log-details log-target log-target-seiga-illust\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"" + escapeUrl(illustUrls.getString("spUrl")) + "\">\n" +
									"<img class=\"seiga_illust\""+
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-image\">イラスト</span>\n" +
									"<a href=\"" + escapeUrl(illustUrls.getString("spUrl")) + "\">\n"+
									escapeHtml(illustImage.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else if(topic.startsWith("nicoseiga.user.manga.")) {
								// Manga events name the series (mangaContent) in the sentence and
								// link the thumbnail and title to the episode (mangaEpisode).
								JSONObject mangaContent = (JSONObject) jsonObject.get("mangaContent");
								JSONObject urlsContent = (JSONObject) mangaContent.get("urls");

								JSONObject mangaEpisode = (JSONObject) jsonObject.get("mangaEpisode");
								JSONObject urlsEpisode = (JSONObject) mangaEpisode.get("urls");

								String thumbnailUrl = mangaEpisode.getString("thumbnailUrl");

								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\">\n" +
									"<img class=\"jsLazyImage\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\" class=\"author-user\">\n" +
									nickname + "</a> さんが\n" +
									" <a href=\"" + escapeUrl(urlsContent.getString("pcUrl")) + "\" class=\"author-user\">\n" +
									escapeHtml(mangaContent.getString("title")) + "</a> \n");

								if("nicoseiga.user.manga.episode.upload".equals(topic)) {
									data.append("にマンガを投稿しました。\n");
								}

								data.append("</div>" +
									"<div class=\"log-details log-target log-target-seiga-manga\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"" + escapeUrl(urlsEpisode.getString("pcUrl")) + "\">\n" +
									"<img class=\"seiga_manga\"" +
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-manga\">マンガ</span>\n" +
									"<a href=\"" + escapeUrl(urlsEpisode.getString("pcUrl")) + "\">\n"+
									escapeHtml(mangaEpisode.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else if(topic.startsWith("nicovideo.user.temporary_mylist.")) {
								// Default mylist events show the user icon with the video class
								// instead of jsLazyImage.
								JSONObject video = (JSONObject) jsonObject.get("video");
								JSONObject thumbnailUrl = (JSONObject) video.get("thumbnailUrl");

								SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
								String date = sdf.format(sdfp.parse(jsonObject.getString("createdAt").replace("T", " ")));

								data.append("<div class=\"log\">\n" +
									"<div class=\"log-author\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\">\n" +
									"<img class=\"video\" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" + userIcon + "\"></a>\n" +
									"</div>\n" +
									"<div class=\"log-content\">\n" +
									"<div class=\"log-body\">\n" +
									"<a href=\"https://www.nicovideo.jp/user/" + userId + "\" class=\"author-user\">\n" +
									nickname + "</a> さん\n");

								if("nicovideo.user.temporary_mylist.add.video".equals(topic)) {
									data.append("が とりあえずマイリスト に動画を登録しました。\n");
								}

								data.append("</div>\n" +
									"<div class=\"log-details log-target log-target-video\">\n" +
									"<div class=\"LazyLoad is-visible log-target-thumbnail\">\n" +
									"<a href=\"https://www.nicovideo.jp/watch/" + escapeHtml(video.getString("id")) + "\">\n" +
									"<img class=\"video\""+
									" src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"" +
									escapeUrl(thumbnailUrl.getString("normal")) + "\">\n" +
									"</a>\n" +
									"</div>\n" +
									"<div class=\"log-target-info\">\n" +
									"<span class=\"log-target-type-video\">動画</span>\n" +
									"<a href=\"https://www.nicovideo.jp/watch/" + escapeHtml(video.getString("id")) + "\">\n"+
									escapeHtml(video.getString("title")) + "</a>\n" +
									"</div>\n" +
									"</div>\n" +
									"<div class=\"log-details\">\n" +
									"<div class=\"log-footer\">\n" +
									date + "</div>\n" +
									"</div>\n" +
									"</div>\n" +
									"</div>\n");
							}
							else {
								// Unrecognised topics are only logged and produce no markup.
								Log.i("nicorepo", topic);
							}
						}
						catch(Exception e) {
							// Per-item failures do not stop the loop; the next item is still
							// rendered.
							e.printStackTrace();
						}
					}

					// meta.minId is the paging cursor; a missing meta or minId throws to the outer
					// catch after all items were appended.
					JSONObject meta = rootObject.getJSONObject("meta");

					String cursor = meta.getString("minId");
					// The next-page link calls the timeline API with this cursor, so the next load
					// has cursor= in its URL and takes the fragment path in parse.
					if(!TextUtils.isEmpty(cursor)) {
						data.append("</div></div>\n" +
						"<div class=\"next-page\">\n" +
						"<a class=\"next-page-link\" href=\"https://www.nicovideo.jp/api/nicorepo/timeline/my/all?client_app=pc_myrepo&cursor=" +
						escapeHtml(cursor) + "\" class=\"timeline-next-link\">【過去のニコレポを見る】</a>\n" +
						"<div class=\"next-page-loading ajax-loading\">読み込み中です…</div>\n" +
						"</div>\n");
					}	

					// The number of closing divs matches the header chosen at the start for first
					// or cursor pages.
					if(!getUrl().contains("cursor=")) {
						data.append("</div></div><!-- .nicorepo-page -->\n");
					}
					else {
						data.append("</div><!-- .nicorepo-page -->\n");
					}
				}
			}
		}
		catch (Exception e) {
			// The notice ends with the end marker, so parse can still cut a region after a
			// failure.
			e.printStackTrace();
			data.append("<div class=\"notice\">ニコレポの取得に失敗しました。</div><!-- .nicorepo-page -->");
		}

		return data.toString();
	}

	/* HTTP取得クラスSet */
	@Override
	protected HttpUriRequest createRequest()
	{
		// Returns null when the current URL does not start with http, such as a local file path.
		HttpGet httpRequest = null;
		if(mUrl[mTabIndex].startsWith("http") || mUrl[mTabIndex].startsWith("https")) {
			httpRequest = new HttpGet(mUrl[mTabIndex]);
			// Sends a desktop Chrome user agent with the request.
			httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
			httpRequest.addHeader("Connection", "keep-alive");
		}
		// Only GET requests are built; cookies are handled through the base class cookie store set
		// by setCookie.
		return httpRequest;
	}

	/* ローカルキャッシュからHTML読み込み */
	@Override
	public InputStream readLocalXml() throws FileNotFoundException
	{
		if(mUrl[mTabIndex].startsWith("file://")) {
			mUrl[mTabIndex] = mUrl[mTabIndex].replace("file://", "");
		}

		// Opens the path of the current tab; a missing file throws FileNotFoundException to the
		// caller.
		return new FileInputStream(getUrl());
	}

	/* ローカルキャッシュへの書き込みは行わない */
	@Override
	public void writeLocalXml(String filePath, String xmlBody)
	{
		// The writeLocalXml override takes both arguments and does nothing with them.
		return;
	}

	/* HTMLを構文解析し変数に格納 */
	@Override
	protected boolean createDataFromXml(String xmlBody)
	{
		// parse catches its own exceptions, so this method always returns true whatever the input.
		parse(xmlBody);
		return true;
	}

	@Override
	protected void dispatchOnFinished() {
		// A null listener means the result is simply not reported.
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
	protected boolean readAndCreateData(InputStream inDownload) throws IOException {
		// readEntityAndDecode comes from HttpXmlLoader; the decoded text goes straight to parse.
		String xmlBody = readEntityAndDecode(inDownload);
		return createDataFromXml(xmlBody);
	}

	@Override
	protected String getXmlParseErrorString() {
		// This text is what the base class gets as the parse error message for this loader.
		return "Movie List Top XML parse failed";
	}

	@Override
	public void setEventListener(MovieListLoaderInterface.EventListener eventListener) {
		// Only one listener is held; setting another replaces it, and null turns notifications
		// off.
		mEventListener = eventListener;
	}

	@Override
	public void setCookie(CookieStore cookieStore) {
		// Cookies are kept in the base loader's store, so setting them before a load carries the
		// login session into requests such as history and mylist.
		setCookieStore(cookieStore);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
