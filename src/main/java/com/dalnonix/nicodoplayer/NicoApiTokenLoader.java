/*
 * Fetches a page by HTTP GET from the URL given to setUrl and extracts the NicoAPI.token value
 * from its body. The inherited HttpXmlLoader drives the request: createRequest builds it, and
 * readAndCreateData decodes the body and passes it to parse. The result is read with getToken
 * after the listener's onFinished. No local copy is read or written.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

@SuppressLint("InlinedApi")
public class NicoApiTokenLoader extends HttpXmlLoader implements XmlLoaderInterface {
	public interface EventListener {
		public void onFinished(NicoApiTokenLoader sender);
		public void onOccurredError(NicoApiTokenLoader sender, String message);
	}

	private String mUrl;
	private String mToken;

    private EventListener mEventListener;    
    
	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getToken() {
		return mToken;
	}
	
	/**
	 * The token is reset to empty first, so a page without a match yields an empty token rather
	 * than an older one. The lazy match stops at the first semicolon, and then the prefix, quotes
	 * and semicolon are stripped, so NicoAPI.token = 'ab-12'; becomes ab-12.
	 */
	private void parse(String body) {
		try {
			mToken = "";
			Pattern p = Pattern.compile("NicoAPI.token = .*?;");
			Matcher m = p.matcher(body);
			if(m.find()) {
				mToken = m.group();
				mToken = mToken.replace("NicoAPI.token = ", "");
				mToken = mToken.replace("\"", "");
				mToken = mToken.replace("'", "");
				mToken = mToken.replace(";", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected HttpUriRequest createRequest() {
		HttpGet httpRequest = new HttpGet(mUrl);
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
		httpRequest.addHeader("Connection", "keep-alive");
		return httpRequest;
	}

	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		return null;
	}
	
	@Override
	protected void writeLocalXml(String filePath, String xmlBody) {
	}

	protected String getXmlParseErrorString() {
		return "nico API Token parse failed";
	}
	
	/**
	 * Always reports success, so the only sign that no token was found is getToken returning an
	 * empty string.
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
