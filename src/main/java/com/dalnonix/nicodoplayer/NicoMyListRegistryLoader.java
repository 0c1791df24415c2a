/*
 * Adds one video to a user's mylist by posting a form of token, video id and optional group id,
 * then records the JSON status and error description from the reply. With no group id the deflist
 * add endpoint is used and group_id is omitted. Callers set the fields, may call clearResult,
 * start the loader and read getStatus and getDescription from the listener callback. The session
 * is carried by the cookie store passed to setCookie.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class NicoMyListRegistryLoader extends HttpXmlLoader implements XmlLoaderInterface
{

	public interface EventListener
	{
		// 登録処理が完了した場合に呼ばれる
		public void onFinished(NicoMyListRegistryLoader loader);

		// 通信などに失敗した場合に呼ばれる
		public void onOccurredError(NicoMyListRegistryLoader loader, String errorMessage);
	}
	
	private String mMovieId;	// 登録する動画id
	private String mGroupId;	// 登録先のグループ
	
	//登録成否
	private String mStatus;
	/**
	 * Set only when the reply contains an error object, so without clearResult it can still hold
	 * the description from an earlier call.
	 */
	private String mDescription;
	
	private String mToken;

	private EventListener mEventListener;

	public void setMovieId(String movieId) {
		mMovieId = movieId;
	}

	public void setGroupId(String groupId){
		mGroupId = groupId;
	}
	
	public void setToken(String token) {
		mToken = token;
	}

	public String getStatus(){
		return mStatus;
	}
	
	public String getDescription(){
		return mDescription;
	}
	
	/**
	 * Resets both results to empty strings, because parse leaves any field it doesn't find
	 * untouched.
	 */
	public void clearResult(){
		mStatus = "";
		mDescription = "";
	}
	
	/**
	 * Status is kept as text whatever its JSON type. A body that isn't JSON or has no status
	 * leaves both fields unchanged, and a missing error object leaves only the description
	 * unchanged.
	 */
	private void parse(String body){
		
		try {
			JSONObject rootObject = new JSONObject(body);
			mStatus = String.valueOf(rootObject.get("status"));
			
			JSONObject errorObj = (JSONObject)rootObject.get("error");
			if( errorObj != null){
				mDescription  = String.valueOf(errorObj.get("description"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected HttpUriRequest createRequest()
	{
		// グループ指定の有無で送信先を変える
		HttpPost request = null;
		// A null or empty group id picks the deflist endpoint, and createXmlForRequest uses the
		// same test to decide on group_id.
		if(!TextUtils.isEmpty(mGroupId)){
			request = new HttpPost("https://www.nicovideo.jp/api/mylist/add");
		}else{
			request = new HttpPost("https://www.nicovideo.jp/api/deflist/add");
		}
		
		request.setHeader("User-Agent",
				"Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
		request.addHeader("Connection", "keep-alive");
		
		StringEntity entity;
		try {
			String entityStr = createXmlForRequest();
			// The form string is sent unchanged with a form content type, because
			// createXmlForRequest has already built the key=value pairs.
			entity = new StringEntity(entityStr, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		request.setEntity(entity);
		
		return request;
	}

	
	@Override
	protected InputStream readLocalXml() throws FileNotFoundException
	{
		return null;
	}

	@Override
	protected void writeLocalXml(String filePath, String xmlBody)
	{
	}

	@Override
	protected String getXmlParseErrorString()
	{
		return "Nico Mylist Registry failed";
	}

	/**
	 * Any body counts as success here, so whether the add worked is known only from getStatus and
	 * getDescription.
	 */
	@Override
	protected boolean createDataFromXml(String xmlBody)
	{
		parse(xmlBody);
		
		return true;
	}

	
	/**
	 * Concatenates the form. For example, token abc, video sm9 and group 12 give
	 * token=abc&item_id=sm9&item_type=0&group_id=12. No encoding is applied, and a null field
	 * turns into the text null.
	 */
	protected String createXmlForRequest(){
		
		final StringBuilder body = new StringBuilder(256);
		body.append("token=" + mToken);
		body.append("&item_id=" + mMovieId);
		body.append("&item_type=" + 0);
		if(!TextUtils.isEmpty(mGroupId)){
			body.append("&group_id=").append(mGroupId);
		}
		
		return body.toString();
	}
	
	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;		
	}

	
	@Override
	protected void dispatchOnFinished()
	{
		if( mEventListener != null ) {
			mEventListener.onFinished(this);
		}
	}
	
	@Override
	protected void dispatchOnOccurredError(String errorMessage)
	{
		if( mEventListener != null ) {
			mEventListener.onOccurredError(this, errorMessage);
		}
	}

	@Override
	protected boolean readAndCreateData(InputStream inDownload) throws IOException
	{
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
