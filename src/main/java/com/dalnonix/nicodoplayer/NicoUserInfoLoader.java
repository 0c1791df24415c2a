/*
 * Looks up a user by id from one of two sources and extracts the user's id and display name.
 * mTabIndex selects which base URL in mUrl is used: createRequest appends mUserId to it, the base
 * loader fetches and decodes the response, and parse scans it for id, nickname or title elements.
 * Results are read through getUserId, getUserName and getBody after the listener's onFinished.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ニコニコユーザー情報ローダクラス
 */
public class NicoUserInfoLoader
	extends HttpXmlLoader
	implements XmlLoaderInterface {

	private EventListener mEventListener;

	/**
	 * Base URLs indexed by tab. 0 and 1 are the only valid indexes; any other tab index makes
	 * setUrl, createRequest and readLocalXml throw ArrayIndexOutOfBoundsException.
	 */
	private String[] mUrl = new String[2];
	private String mUserId = "";
	private String mUserName = "";
	/**
	 * Holds the raw response after parse, or a short id-only XML document when a title element
	 * supplies the name.
	 */
	private String mBody = "";
	private int mTabIndex = 0;

	/**
	 * 設定
	 */
	public void setUrl(String url) {
		// Overwrites the URL of the current tab, so setTabIndex must be called first to target the
		// other source.
		mUrl[mTabIndex] = url;
	}
	public int getTabIndex() {
		return mTabIndex;
	}
	/**
	 * 設定
	 */
	public void setTabIndex(int nTabIndex) {
		mTabIndex = nTabIndex;
	}
	public String getUserId() {
		return mUserId;
	}
	/**
	 * 設定
	 */
	public void setUserId(String strUserId) {
		mUserId = strUserId;
	}
	public String getUserName() {
		return mUserName;
	}
	public String getBody() {
		return mBody;
	}

	/**
	 * コンストラクタ
	 */
	public NicoUserInfoLoader() {
		mUrl[0] = "https://ext.nicovideo.jp/thumb_user/";
		mUrl[1] = "https://seiga.nicovideo.jp/api/user/info?id=";
	}

	/**
	 * 解析
	 */
	private void parse(String strXml) {
		// Kept as the raw input unless a title element replaces it below.
		mBody = strXml;
		XmlPullParser xpp = Xml.newPullParser();
		String tag;
		try {
			xpp.setInput(new StringReader(strXml));
			String text = null;

			while(xpp.next() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = xpp.getName();
					// The lowercased name is overwritten at the next end tag, which compares the
					// name as read, so the matching below is case-sensitive.
					tag = tag.toLowerCase();
					break;
				case XmlPullParser.END_TAG:
					tag = xpp.getName();
					if( TextUtils.isEmpty(text) ) {
					} else if( "id".equals(tag) ) {
						mUserId = text;
					} else if( "nickname".equals(tag) ) {
						// The name is passed through FileUtil.fileNameEncode before it is stored.
						mUserName = FileUtil.fileNameEncode(text);
					} else if( "title".equals(tag) ) {
						// For a title element, the profile-page suffix is cut off. mBody then
						// becomes a minimal XML document carrying whatever mUserId holds at that
						// moment, which may be the id given to setUserId.
						mUserName = FileUtil.fileNameEncode(text.replace("のプロフィール\u2010ニコニコ動画", ""));
						mBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?><id>" + mUserId + "</id>";
					}
					break;
				case XmlPullParser.TEXT:
					text = Util.convertHtmlEscapedCharacter(xpp.getText().trim());
					break;
				default:
					break;
				}
				// Stops once both id and name are non-empty. Since mUserId may already hold the
				// requested id, the first name found can end the scan.
				if( TextUtils.isEmpty(mUserId) == false && TextUtils.isEmpty(mUserName) == false ) {
					break;
				}
			}
		} catch (XmlPullParserException e) {
			// Parse errors are only logged; the fields keep whatever was read before the failure.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected HttpUriRequest createRequest() {
		HttpGet request = null;
		if( mUrl[mTabIndex].startsWith("http") || mUrl[mTabIndex].startsWith("https") ) {
			// For example, tab 1 with user id 123 requests the tab-1 base URL with 123 appended
			// after id=.
			request = new HttpGet(mUrl[mTabIndex] + mUserId);
			request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
			request.addHeader("Connection", "keep-alive");
		}
		return request;
	}
	@Override
	public InputStream readLocalXml() throws FileNotFoundException {
		if( mUrl[mTabIndex].startsWith("file://") ) {
			mUrl[mTabIndex] = mUrl[mTabIndex].replace("file://", "");
		}
		return new FileInputStream(mUrl[mTabIndex]);
	}
	@Override
	public void writeLocalXml(String strFilePath, String strXml) {
		// ユーザー情報にはローカルファイルは指定しない
	}
	@Override
	protected boolean createDataFromXml(String strXml) {
		// 取得したXMLをデータに変換
		parse(strXml);
		// Always true, because parse catches its own parse errors.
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
		String xmlBody = readEntityAndDecode(in);
		return createDataFromXml(xmlBody);
	}
	@Override
	protected String getXmlParseErrorString() {
		return "User Info XML parse failed";
	}

	/**
	 * ユーザー情報ローダイベントリスナインターフェース
	 */
	public interface EventListener {
		public void onFinished(NicoUserInfoLoader loader);
		public void onOccurredError(NicoUserInfoLoader loader, String errorMessage);
	}
	/**
	 * イベントリスナ設定
	 */
	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}

	@Override
	public void setCookie(CookieStore cookieStore) {
		setCookieStore(cookieStore);
	}
	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
