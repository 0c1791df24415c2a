/*
 * Sends a form-encoded POST to the nicovideo.jp history endpoint asking to delete one video from
 * the history, and keeps the status field of the JSON reply. setMovieId and setToken must be
 * called before the inherited HttpXmlLoader builds the request, because createXmlForRequest reads
 * them at that point. Results reach the listener through the dispatch methods.
 */
package com.dalnonix.nicodoplayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class NicoHistoryDeleteLoader extends HttpXmlLoader implements XmlLoaderInterface {
	public interface EventListener {
		public void onFinished(NicoHistoryDeleteLoader sender);
		public void onOccurredError(NicoHistoryDeleteLoader sender, String message);
	}
	
	private String mMovieId;
	private String mToken;

	private String mStatus;

    private EventListener mEventListener;

	public void setMovieId(String movieId) {
		mMovieId = movieId;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public String getStatus() {
		return mStatus;
	}
	
	/**
	 * parse leaves mStatus untouched when the reply is not valid JSON or has no status. Clearing
	 * before a new request keeps an old status from being read as the new one.
	 */
	public void clearResult() {
		mStatus = "";
	}
	
	private void parse(String body) {
		try {
			JSONObject obj = new JSONObject(body);
			// String.valueOf turns any JSON value into text, so a numeric or boolean status comes
			// back in its string form.
			mStatus = String.valueOf(obj.get("status"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected HttpUriRequest createRequest() {
		HttpPost httpRequest = new HttpPost("https://www.nicovideo.jp/my/history");
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
        httpRequest.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		httpRequest.addHeader("Connection", "keep-alive");

		// If the entity cannot be built as UTF-8, the method returns null instead of a request.
		StringEntity se = null;
		try {
			String sendContent = createXmlForRequest();
			se = new StringEntity(sendContent, "UTF-8");
			se.setContentType("application/x-www-form-urlencoded");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		httpRequest.setEntity(se);
		
		return httpRequest;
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
		return "Nico Mylist Registry failed";
	}
	
	@Override
	protected boolean createDataFromXml(String xmlBody) {
		parse(xmlBody);
		return true;
	}

	protected String createXmlForRequest() {
		// Builds the form body with its fields in a fixed order; with movie id abc and token tk it
		// reads mode=delete&video_id=abc&token=tk&innerPage=1. A field left unset is appended as
		// the text null.
		StringBuilder body = new StringBuilder(256);
		body.append("mode=delete");
		body.append("&video_id=" + mMovieId);	
		body.append("&token=" + mToken);
		body.append("&innerPage=1");
		
		return body.toString();
	}


    public void setEventListener(EventListener eventListener) {
    	mEventListener = eventListener;
    }

	@Override
	protected void dispatchOnFinished() {
		if(mEventListener != null) {
			mEventListener.onFinished(this);
		}
	}

	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if(mEventListener != null) {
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
		setCookieStore(cookieStore);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
