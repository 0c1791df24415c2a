/*
 * Logs a user into the video site by posting the stored account name and password as a form, then
 * reads the login state from the returned page. createRequest resets the result fields and the
 * cookie store before it builds the POST. readAndCreateData decodes the reply and passes it
 * through createDataFromXml to parse, which sets mLogin, mPremium or mErrorMessage. Callers set
 * the name and password before the request is built, then read isLogin, isPremium and
 * getErrorMessage from the listener callbacks.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class NicoLoginLoader extends HttpXmlLoader implements XmlLoaderInterface
{
	public interface EventListener
	{
		// ログイン処理が完了した場合に呼ばれる
		public void onFinished(NicoLoginLoader loader);

		// 通信などに失敗した場合に呼ばれる
		public void onOccurredError(NicoLoginLoader loader, String errorMessage);
	}
	
	private String mName;		// ユーザID / e-mail
	private String mPassword;	// パスワード
	/**
	 * Both flags stay false until parse finds the logged-in marker in a reply, and createRequest
	 * clears them for each new attempt.
	 */
	private boolean mPremium = false;
	private boolean mLogin = false;
	/**
	 * Holds the placeholder "empty error" from createRequest until parse finds a notice paragraph
	 * or catches an exception, so a failed login without a notice still reports that placeholder.
	 */
	private String mErrorMessage;	//詳細エラー
	
	private EventListener mEventListener;
	
	public void setName(String name){
		mName = name;
	}

	public void setPassword(String password){
		mPassword = password;
	}

	public boolean isPremium(){
		return mPremium;
	}

	public boolean isLogin(){
		return mLogin;
	}

	
	public String getErrorMessage(){
		return mErrorMessage;
	}

	
	/**
	 * Reads the page by plain substring tests. The logged-in marker sets mLogin, and with it any
	 * member status other than 'normal' counts as premium. Without the marker, the first
	 * notice__text paragraph becomes mErrorMessage with its tags removed; the non-greedy DOTALL
	 * match spans line breaks and stops at the first </p>. A null or empty body changes nothing.
	 */
	private void parse(String body){
		
		try {
			if(!TextUtils.isEmpty(body)){
				if(body.contains("user.login_status = 'login'")){
					mLogin = true;
					//premium?
					if(!body.contains("member_status = 'normal'")){
						mPremium = true;
					}
				}else{
					Pattern p = Pattern.compile("<p class=\"notice__text\">.*?</p>", Pattern.DOTALL);
					Matcher m = p.matcher(body);
					if( m.find() == true ){
						
						mErrorMessage = m.group();
						mErrorMessage = mErrorMessage.replace("<p class=\"notice__text\">", "");
						mErrorMessage = mErrorMessage.replace("</p>", "");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = e.getMessage();
		}
	}

	@Override
	protected HttpUriRequest createRequest()
	{
		// Clearing the results and the cookies first keeps a previous success or session from
		// leaking into this attempt.
		mLogin = false;
		mPremium = false;
		mErrorMessage = "empty error";
		
		setCookie(null);
		
		HttpPost request = new HttpPost("https://account.nicovideo.jp/api"
				+ "/v1/login?show_button_twitter=1&site=niconico&show_button_facebook=1&next_url="
				+ "&mail_or_tel=1");
		
		request.setHeader("User-Agent",
				"Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
		request.addHeader("Connection", "keep-alive");
		
		HttpEntity entity;
		try {
			List<BasicNameValuePair> postParams =
					new ArrayList<BasicNameValuePair>();
			
			// The account goes under mail_tel beside an empty next_url, and UrlEncodedFormEntity
			// percent-encodes each value as UTF-8.
			postParams.add(new BasicNameValuePair("next_url", ""));
			postParams.add(new BasicNameValuePair("mail_tel", mName));
			postParams.add(new BasicNameValuePair("password", mPassword) );
			entity = new UrlEncodedFormEntity (postParams, "UTF-8");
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

	/**
	 * Saves the raw reply to filePath and replaces any existing file. The writer is closed in
	 * finally even if write throws, and I/O errors are only printed.
	 */
	@Override
	protected void writeLocalXml(String filePath, String xmlBody)
	{
		try {
			File file = new File(filePath);
			FileWriter filewriter;
			filewriter = new FileWriter(file);
			try {
				filewriter.write(xmlBody);
			} finally {
				filewriter.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getXmlParseErrorString()
	{
		return "Nico Login parse failed";
	}

	/**
	 * Always reports success, so a page without the logged-in marker still counts as a finished
	 * load; only isLogin tells whether the login worked.
	 */
	@Override
	protected boolean createDataFromXml(String xmlBody)
	{
		parse(xmlBody);
		
		return true;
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

	/**
	 * Exposes the base class cookie store through XmlLoaderInterface, so other code can take the
	 * session cookies this login produced.
	 */
	@Override
	public void setCookie(CookieStore cookieStore) {
		this.setCookieStore(cookieStore);
		
	}

	@Override
	public CookieStore getCookie() {
		return this.getCookieStore();
	}
}
