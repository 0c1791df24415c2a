/*
 * Fetches a related-video list for one video id and turns the response into a self-contained HTML
 * page kept in mBody. The base loader drives the work: createRequest builds the GET from mVideoId,
 * mPageNo and the sort pair chosen by setSortKind. readAndCreateData then decodes the body and
 * passes it through createDataFromXml to parse, and the dispatch methods report to the registered
 * listener. parse reads the XML form with a pull parser, or a JSON form when mUrl is the playlist
 * endpoint, and emits one card per video inside a fixed page shell. Callers read the page with
 * getBody after onFinished.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.nicodoplayer.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * ニコ動関連動画リストローダクラス
 */
public class NicoRelationVideoListLoader
	extends HttpXmlLoader
	implements XmlLoaderInterface {

	/**
	 * Receives the completion and error callbacks; it may stay null, and then the dispatch methods
	 * do nothing.
	 */
	private EventListener mEventListener;

	private String mUrl = "https://flapi.nicovideo.jp/api/getrelation";
	/**
	 * Holds the raw response while parse runs and the finished, percent-escaped HTML page
	 * afterwards; it is null until the first parse.
	 */
	private String mBody;
	private String mVideoId = "";
	/**
	 * Sent unchanged as the page query parameter.
	 */
	private int mPageNo = 0;
	private int mSortKind = 0;
	/**
	 * Until setSortKind is called, requests use sort p with order d.
	 */
	private String mSort = "p";
	private String mOrder = "d";
	/**
	 * When true the page loads the lazyload scripts; when false createNoImageHTML strips the
	 * placeholder image URLs.
	 */
	private boolean mThumbnailEnable = true;

	/**
	 * 取得
	 */
	public String getBody() {
		return mBody;
	}
	public String getVideoId() {
		return mVideoId;
	}

	/**
	 * 設定
	 */
	public void setVideoId(String videoId) {
		mVideoId = videoId;
	}
	public void setPageNo(int pageNo) {
		mPageNo = pageNo;
	}
	/**
	 * Maps kinds 0 to 9 onto a sort letter and an a/d order, with even kinds ascending and odd
	 * kinds descending; for example, 5 gives sort v with order d. Any other value is stored in
	 * mSortKind but keeps the previous pair. parse reads mSortKind itself to reorder the JSON
	 * list.
	 */
	public void setSortKind(int sortKind) {
		mSortKind = sortKind;
		switch(mSortKind) {
		case 0:
			mSort = "p";
			mOrder = "a";
			break;
		case 1:
			mSort = "p";
			mOrder = "d";
			break;
		case 2:
			mSort = "f";
			mOrder = "a";
			break;
		case 3:
			mSort = "f";
			mOrder = "d";
			break;
		case 4:
			mSort = "v";
			mOrder = "a";
			break;
		case 5:
			mSort = "v";
			mOrder = "d";
			break;
		case 6:
			mSort = "r";
			mOrder = "a";
			break;
		case 7:
			mSort = "r";
			mOrder = "d";
			break;
		case 8:
			mSort = "m";
			mOrder = "a";
			break;
		case 9:
			mSort = "m";
			mOrder = "d";
			break;
		}
	}
	public void setThumbnailEnable(boolean bThumbnailEnable) {
		mThumbnailEnable = bThumbnailEnable;
	}

	/**
	 * コンストラクタ
	 */
	public NicoRelationVideoListLoader() {
	}

	/**
	 * 解析
	 */
	private void parse(String strXml) {
		try {
			// Set to the raw input first, so that if anything below throws, the finally block
			// still has a body to escape rather than a half-built page.
			mBody = strXml;
			StringBuffer html = new StringBuffer();
			html.append("<!-- content --><div class=\"content\" id=\"history\">" +
					"<div class=\"articleBody\"><div id=\"historyList\">");
			// The XML form is the default; only a playlist URL switches to the JSON branch.
			if(!mUrl.startsWith("https://www.nicovideo.jp/api/watch/playlist")) {
				String status = "ok";
				// Per-video fields persist across videos: each child end tag overwrites one of
				// them, and the video end tag reads them all.
				String video_id = "";
				String thumbnail_url = "";
				String length = "";
				String title = "";
				String first_retrieve = "";
				int view_counter = 0;
				int comment_num = 0;
				int mylist_counter = 0;
				int last_page = 1;
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setInput(new StringReader(strXml));
				String tag = null;
				// Trimmed text of the most recent TEXT event. End tags are matched against it, so
				// an end tag preceded only by whitespace sees an empty string.
				String text = null;
				while(xpp.next() != XmlPullParser.END_DOCUMENT) {
					switch (xpp.getEventType()) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = xpp.getName();
						if( "related_video".equals(tag) ) {
							// A missing status attribute gives null, which also fails the ok check
							// below and ends the list.
							status = xpp.getAttributeValue(null, "status");
						}
						break;
					case XmlPullParser.END_TAG:
						tag = xpp.getName();
						if( TextUtils.isEmpty(text) ) {
							// 動画要素の閉じタグ直前は空白テキストのみ
							if( "video".equals(tag) ) {
								// Builds one card from the fields collected for this video. Every
								// string goes through htmlEncode, and counts use the default
								// locale's grouping, so 12345 views shows as 12,345 in an English
								// locale.
								html.append("<div class=\"outer\">" +
										"<div class=\"thumbContainer\"><a href=\"https://www.nicovideo.jp/watch/").append(TextUtils.htmlEncode(video_id)).append("\">" +
										"<img src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"").append(TextUtils.htmlEncode(thumbnail_url)).append("\" class=\"video\" />" +
										"</a><span class=\"videoTime\">").append(TextUtils.htmlEncode(length)).append("</span></div>" +
										"<h1 style=\"font-size:108%\"><a href=\"https://www.nicovideo.jp/watch/").append(TextUtils.htmlEncode(video_id)).append("\">").append(TextUtils.htmlEncode(title)).append("</a></h1>" +
										"<div class=\"section\">" +
										"<ul class=\"metadata\">" +
										"<li class=\"play\">再生:").append(NumberFormat.getNumberInstance().format(view_counter)).append("</li>" +
										"<li class=\"comment\">コメント:").append(NumberFormat.getNumberInstance().format(comment_num)).append("</li>" +
										"<li class=\"mylist\">マイリスト:").append(NumberFormat.getNumberInstance().format(mylist_counter)).append("</li>" +
										"<li class=\"posttime\">").append(TextUtils.htmlEncode(first_retrieve)).append(" 投稿</li>" +
										"</ul>" +
										"</div>" +
										"</div>");
							}
						} else if( "total_count".equals(tag) ) {
							// A total of zero or less marks the response as empty; the check after
							// the switch then adds the notice.
							if(Integer.parseInt(text) <= 0) {
								status = "ng";
							}
						} else if( "page_count".equals(tag) ) {
							last_page = Integer.parseInt(text);
						} else if( "url".equals(tag) ) {
							// Keeps only what follows the watch URL prefix; for example, the
							// prefix plus sm1 gives sm1.
							video_id = text.replace("https://www.nicovideo.jp/watch/", "");
						} else if( "thumbnail".equals(tag) ) {
							thumbnail_url = text;
						} else if( "title".equals(tag) ) {
							title = text;
						} else if( "view".equals(tag) ) {
							view_counter = Integer.parseInt(text);
						} else if( "comment".equals(tag) ) {
							comment_num = Integer.parseInt(text);
						} else if( "mylist".equals(tag) ) {
							mylist_counter = Integer.parseInt(text);
						} else if( "length".equals(tag) ) {
							// Seconds are scaled to milliseconds for getPlayTime.
							length = PlayerActivity.getPlayTime(Integer.parseInt(text) * 1000);
						} else if( "time".equals(tag) ) {
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// Multiplying epoch seconds by 1000L is done in long, so a value like
							// 1500000000 becomes 1500000000000 ms instead of overflowing int. The
							// format uses the device's default time zone.
							first_retrieve = format.format(new Date(Integer.parseInt(text) * 1000L));
						}
						break;
					case XmlPullParser.TEXT:
						// Trimmed and unescaped before use, so whitespace between elements becomes
						// an empty string.
						text = Util.convertHtmlEscapedCharacter(xpp.getText().trim());
						break;
					default:
						break;
					}
					// Any status other than ok appends the notice once, and the break leaves the
					// while loop, ending the parse of this document.
					if( "ok".equals(status) ) {
					} else {
						html.append("<div class=\"notice\">該当する動画がありませんでした。</div>");
						break;
					}
				}
				if( last_page > 1 && mPageNo + 1 != 1 ) {
				}
			} else {
				// Expects an object whose data.items array holds the videos; if either level is
				// missing, the page shows the notice instead of a list.
				JSONObject jsonObject = new JSONObject(mBody);
				if( jsonObject.has("data") == false ) {
					html.append("<div class=\"notice\">該当する動画がありませんでした。</div>");
				} else {
					JSONObject data = jsonObject.getJSONObject("data");
					if( data.has("items") == false ) {
						html.append("<div class=\"notice\">該当する動画がありませんでした。</div>");
					} else {
						JSONArray array = data.getJSONArray("items");
						// Needs at least two items because the first one is dropped; a list with a
						// single item shows the notice.
						if (array != null && array.length() > 1) {
							array.remove(0);
							// Kind 0 reverses the received order and kind 1 keeps it; every other
							// kind sorts with the comparator below.
							if (mSortKind == 0) {
								array = Util.reverse(array);
							} else if (mSortKind != 1) {
								array = Util.sort(array, new Comparator<Object>() {
									@Override
									public int compare(Object a, Object b) {
										JSONObject ja = (JSONObject) a;
										JSONObject jb = (JSONObject) b;
										int ret = 0;
										try {
											switch (mSortKind) {
												case 2:
													ret = ja.optString("firstRetrieve", "").toLowerCase().compareTo(jb.optString("firstRetrieve", "").toLowerCase());
													break;
												case 3:
													ret = -ja.optString("firstRetrieve", "").toLowerCase().compareTo(jb.optString("firstRetrieve", "").toLowerCase());
													break;
												case 4:
													ret = ja.optInt("viewCounter", 0) - jb.optInt("viewCounter", 0);
													break;
												case 5:
													ret = -(ja.optInt("viewCounter", 0) - jb.optInt("viewCounter", 0));
													break;
												case 6:
													ret = ja.optInt("numRes", 0) - jb.optInt("numRes", 0);
													break;
												case 7:
													ret = -(ja.optInt("numRes", 0) - jb.optInt("numRes", 0));
													break;
												case 8:
													ret = ja.optInt("mylistCounter", 0) - jb.optInt("mylistCounter", 0);
													break;
												case 9:
													ret = -(ja.optInt("mylistCounter", 0) - jb.optInt("mylistCounter", 0));
													break;
												default:
													break;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										return ret;
									}
								});
							}

							for (int i = 0; i < array.length(); i++) {
								// get and getString throw when id, thumbnailURL, title or
								// firstRetrieve is missing. The outer catch then leaves mBody
								// holding the raw input instead of a page.
								JSONObject video = array.getJSONObject(i);
								html.append("<div class=\"outer\">" +
										"<div class=\"thumbContainer\">" +
										"<a href=\"https://www.nicovideo.jp/watch/").append(TextUtils.htmlEncode(String.valueOf(video.get("id")))).append("\">" +
										"<img src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\"").append(TextUtils.htmlEncode((String) video.get("thumbnailURL"))).append("\" class=\"video\" />" +
										"</a>" +
										"<span class=\"videoTime\">").append(PlayerActivity.getPlayTime(video.optInt("lengthSeconds", 0) * 1000)).append("</span>" +
										"</div>" +
										"<h1 style=\"font-size:108%\">" +
										"<a href=\"https://www.nicovideo.jp/watch/").append(TextUtils.htmlEncode(String.valueOf(video.get("id")))).append("\">").append(TextUtils.htmlEncode(String.valueOf(video.get("title")))).append("</a>" +
										"</h1>" +
										"<div class=\"section\">" +
										"<ul class=\"metadata\">" +
										"<li class=\"play\">再生:").append(NumberFormat.getNumberInstance().format(video.optInt("viewCounter", 0))).append("</li>" +
										"<li class=\"comment\">コメント:").append(NumberFormat.getNumberInstance().format(video.optInt("numRes", 0))).append("</li>" +
										"<li class=\"mylist\">マイリスト:").append(NumberFormat.getNumberInstance().format(video.optInt("mylistCounter", 0))).append("</li>" +
										"<li class=\"posttime\">").append(TextUtils.htmlEncode(video.getString("firstRetrieve"))).append(" 投稿</li>" +
										"</ul>" +
										"</div>" +
										"</div>");
							}
						} else {
							html.append("<div class=\"notice\">該当する動画がありませんでした。</div>");
						}
					}
				}
			}
			// Closes the three divs opened at the start, on every branch.
			html.append("</div></div></div><!-- //content -->");

			// Wraps the fragment in a page head with the site stylesheet, the optional scripts and
			// style overrides that flatten widths and margins.
			StringBuffer newHtml = new StringBuffer();
			newHtml.append("<html><head>");
			newHtml.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
					"<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=480px, initial-scale=1.0, user-scalable=yes\">" +
					"<link href=\"http://uni.res.nimg.jp/css/zero_my/my.css?150120\" rel=\"stylesheet\">");
			if (mThumbnailEnable) {
				// Images carry a 1x1 placeholder in src and the real thumbnail in data-original;
				// lazyload swaps the real image in as it scrolls into view.
				newHtml.append("<script type=\"text/javascript\" src=\"https://s368.web.fc2.com/js/jquery-1.10.1.min.js\"></script>");
				newHtml.append("<script type=\"text/javascript\" src=\"https://s368.web.fc2.com/js/jquery.lazyload.min.js\"></script>");
				newHtml.append("<script type=\"text/javascript\">$(document).ready(function(){"
						+ "$(\"img\").lazyload();"
						+ "});</script>");
			}
			newHtml.append("<style type=\"text/css\">"
					+ "h3 {margin: 0 !important;}"
					+ ".articleBody {width: auto !important;padding: 0 !important;margin: 0 !important;}"
					+ ".outer {width: auto !important;padding: 0 !important;margin: 0 !important;}"
					+ ".section {width: auto !important;padding: 0 !important;margin: 0 !important;float: none !important;}"
					+ ".notice p {margin: 2px 0 !important;font-size: 88%;}"
					+ ".posttime {margin-bottom: 0 !important;font-size: 88%;}"
					+ "ul.metadata2 {display: block !important;}</style>");
			newHtml.append("</head><body>");
			newHtml.append(html.toString());
			newHtml.append("</body></html>");
			html = null;

			if (!mThumbnailEnable) {
				// Runs on the whole page, after the fragment has been embedded.
				newHtml = createNoImageHTML(newHtml);
			}

			mBody = newHtml.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Percent signs are escaped first, so the %23, %5c and %3f inserted next are not
			// escaped a second time; for example, 50%# becomes 50%25%23.
			mBody = mBody.replace("%", "%25");
			mBody = mBody.replace("#", "%23");
			mBody = mBody.replace("\\", "%5c");
			mBody = mBody.replace("?", "%3f");
		}
	}

	/**
	 * Finds each img whose src starts with http, strips the tag prefix and quotes to get the URL,
	 * and removes every occurrence of that URL from the page, leaving src empty. The matcher keeps
	 * scanning the buffer it was built on while each removal produces a new buffer, so later
	 * matches still come from the original text. data-original attributes are not matched by the
	 * pattern.
	 */
	private StringBuffer createNoImageHTML(StringBuffer html) {
		Pattern p = Pattern.compile("<img src=['\"]http.*?['\"]");
		Matcher m = p.matcher(html);
		while(m.find()) {
			String thumbnailUrl = m.group();
			thumbnailUrl = thumbnailUrl.replace("<img src=", "");
			thumbnailUrl = thumbnailUrl.replace("'", "");
			thumbnailUrl = thumbnailUrl.replace("\"", "");
			html = new StringBuffer(html.toString().replace(thumbnailUrl, ""));
		}
		return html;
	}
	@Override
	protected HttpUriRequest createRequest() {
		HttpGet request = null;
		// Returns null when mUrl does not start with http.
		if( mUrl.startsWith("http") || mUrl.startsWith("https") ) {
			if(mUrl.startsWith("https://www.nicovideo.jp/api/watch/playlist")) {
				request = new HttpGet(mUrl + "?watch_id=" + mVideoId);
			} else {
				// Query values are appended as they are; for example, video sm1, page 0 and kind 5
				// give ?video=sm1&page=0&sort=v&order=d.
				request = new HttpGet(mUrl + "?video=" + mVideoId + "&page=" + mPageNo + "&sort=" + mSort + "&order=" + mOrder);
			}
			request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
			request.addHeader("Connection", "keep-alive");
		}
		return request;
	}
	@Override
	public InputStream readLocalXml() throws FileNotFoundException {
		// Strips the scheme and stores the plain path back into mUrl, so the field keeps the path
		// for later calls.
		if( mUrl.startsWith("file://") ) {
			mUrl = mUrl.replace("file://", "");
		}
		return new FileInputStream(mUrl);
	}
	@Override
	public void writeLocalXml(String strFilePath, String strXml) {
		// 関連動画リストにはローカルファイルは指定しない
	}
	@Override
	protected boolean createDataFromXml(String strXml) {
		// 取得したXMLをデータに変換
		parse(strXml);
		// Always reports success, because parse catches its own exceptions and leaves a body
		// either way.
		return true;
	}

	@Override
	protected void dispatchOnFinished() {
		if( mEventListener != null ) {
			mEventListener.onFinished(this);
		}
	}
	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if( mEventListener != null ) {
			mEventListener.onOccurredError(this, errorMessage);
		}
	}
	@Override
	protected boolean readAndCreateData(InputStream in) throws IOException {
		// readEntityAndDecode comes from the base loader; the decoded text goes straight to parse.
		String xmlBody = readEntityAndDecode(in);
		return createDataFromXml(xmlBody);
	}
	@Override
	protected String getXmlParseErrorString() {
		return "Relation Video List XML parse failed";
	}

	/**
	 * 関連動画リストローダイベントリスナインターフェース
	 */
	public interface EventListener {
		public void onFinished(NicoRelationVideoListLoader loader);
		public void onOccurredError(NicoRelationVideoListLoader loader, String errorMessage);
	}
	/**
	 * イベントリスナ設定
	 */
	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}

	/**
	 * Both cookie accessors delegate to the base loader's cookie store.
	 */
	@Override
	public void setCookie(CookieStore cookieStore) {
		setCookieStore(cookieStore);
	}
	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
