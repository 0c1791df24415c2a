/*
 * Fetches the user's mylist groups with a GET and turns the JSON reply into a map from group name
 * to group id. readAndCreateData decodes the reply and passes it through createDataFromXml to
 * parse, and callers then read getGroupList from the listener's onFinished. mSelectIndex is only
 * stored and returned here. The request depends on the session cookies set through setCookie.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class NicoMyListGroupLoader extends HttpXmlLoader implements XmlLoaderInterface {

	// 選択中のグループの位置
	private int mSelectIndex;

	// 持っているmylistの情報
	private Map<String, String> mGroupList;

	private EventListener mEventListener;

	public interface EventListener {
		// 取得完了
		public void onFinished(NicoMyListGroupLoader loader);

		// サーバーへの問い合わせ失敗など
		public void onOccurredError(NicoMyListGroupLoader loader, String errorMessage);
	}

	/**
	 * The index starts at -1, outside any map position, until setSelectIndex is called.
	 */
	public NicoMyListGroupLoader() {
		mSelectIndex = -1;
	}

	public int getSelectIndex() {
		return mSelectIndex;
	}

	public void setSelectIndex(int selectIndex) {
		mSelectIndex = selectIndex;
	}

	/**
	 * Returns null until a reply has been parsed, and hands back the map field itself, so caller
	 * changes show up here.
	 */
	public Map<String, String> getGroupList() {
		return mGroupList;
	}

	// "mylistgroup" 配列の各要素から name -> id の対応を作る
	private void parse(String body) {

		// A reply that isn't JSON or has no mylistgroup array leaves the previous map in place. If
		// two groups share a name, only the id of the later one is kept, because put overwrites.
		try {
			JSONObject rootObject = new JSONObject(body);
			
			JSONArray myListItem = rootObject.getJSONArray("mylistgroup");
			
			// Each parse that finds the array builds a fresh map. If an element lacks name or id,
			// the loop stops and the map keeps only the groups before that element.
			mGroupList = new HashMap<String, String>(myListItem.length());
			mGroupList.clear();
			
			for (int i = 0; i < myListItem.length(); i++) {
				JSONObject jsonObject = myListItem.getJSONObject(i);
				mGroupList.put(String.valueOf(jsonObject.get("name")), String.valueOf(jsonObject.get("id")));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

	@Override
	protected HttpUriRequest createRequest() {
		// A plain GET with no body, so the reply depends only on the cookies attached to the
		// loader.
		HttpUriRequest request = new HttpGet("https://nicovideo.jp/api/mylistgroup/list");

		request.setHeader("User-Agent",
				"Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
		request.addHeader("Connection", "keep-alive");

		return request;
	}

	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		return null;
	}

	@Override
	protected void writeLocalXml(String filePath, String xmlBody) {


	}

	@Override
	protected String getXmlParseErrorString() {
		return "nico My List Group XML parse failed";
	}

	/**
	 * Always returns true, so an unparseable reply still counts as success and the old map, or
	 * null, remains.
	 */
	@Override
	protected boolean createDataFromXml(String xmlBody) {
		parse(xmlBody);

		return true;
	}

	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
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
	protected boolean readAndCreateData(InputStream inDownload) throws IOException {
		String xmlBody = readEntityAndDecode(inDownload);
		return createDataFromXml(xmlBody);
	}

	@Override
	public void setCookie(CookieStore cookieStore) {
		this.setCookieStore(cookieStore);

	}

	@Override
	public CookieStore getCookie() {
		return this.getCookieStore();
	}
}
