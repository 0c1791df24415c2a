/*
 * Resolves the playable media address and comment-thread parameters for one video by chaining
 * several HTTP exchanges on top of the HttpXmlLoader download cycle. The base class sends the
 * request from createRequest. For ids starting with so, createRequest first follows a redirect to
 * learn the id to use. The downloaded body then reaches readAndCreateData and parse, which pull
 * key=value fields out of it. Depending on the get reason and play mode, parse may also fetch a
 * thread key, read the player JSON embedded in the watch page, and post a session request whose
 * XML reply parseSession reads. Results are left in member fields read through the getters, and
 * the listener hooks pass on the base class's finish and error notifications.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.nicodoplayer.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plugs into the base loader's hooks: createRequest builds the request, readAndCreateData turns
 * the reply into field values, and the dispatch methods forward completion and errors to the
 * registered listener. The local caching hooks do nothing, and the cookie accessors map onto the
 * base class cookie store.
 */
@SuppressLint("InlinedApi")
public class NicoInfoLoader extends HttpXmlLoader implements XmlLoaderInterface
{
    /**
     * Backslash and double quote, used by makeSessionXml to undo JSON escaping in the session
     * token.
     */
    private static final String S_ESCAPE = "\\";
    private static final String S_QUOTE2 = "\"";

    /**
     * Values for setGetReason. In parse, the comment reason allows the thread-key fetch and the
     * URL reason allows the watch-page fetch.
     */
    public static final int GET_REASON_MOVIE_URL = 0;
    public static final int GET_REASON_MOVIE_COMMENT = 1;
    private int mGetReason = GET_REASON_MOVIE_URL;
    /**
     * 0 reads the media address from the player JSON's smileInfo, and any other value tries the
     * session request first. Only exactly 1 fetches the watch page even after mIsFinish is set.
     */
    private int mPlayMode = 0;
    
    private String mMovieId;

    // 取得用
    private String mThreadId;
    /**
     * Before loading this is the info request address, set through setUrl and rewritten for so
     * ids. After parse it holds the media address.
     */
    private String mUrl;
    private String mMs;
    private String mUserId;
    private String mNeedsKey;
    /**
     * Fetched at most once per instance, because parse asks for it only while it is still empty.
     */
    private String mThreadKey;
    /**
     * Defaults to "1" and changes only when the thread-key reply carries a force_184 field.
     */
    private String mForce_184 = "1";
    /**
     * Taken from the deleted field of the info reply. The outer handler in parse sets it to "9"
     * when it catches an exception.
     */
    private String mDeleteCode;
    
    /**
     * Filled only after a successful session POST; until then this and the two session fields
     * below stay empty.
     */
    private String mSessionUrl = "";
    private String mSessionId = "";
    /**
     * The raw session element of the session reply, copied verbatim by parseSession.
     */
    private String mSessionData = "";
    
    private EventListener mEventListener;
    
    private boolean mNicohistory = false;
    
    private boolean mCache;

    // 属性
    /**
     * 動画ID
     */
    public String getMovieId() {
        return mMovieId;
    }    
    public void setMovieId(String in_movieId) {
        mMovieId = in_movieId;
    }
    public String getThreadId() {
        return mThreadId;
    }

    public void setUrl(String in_url) {
        mUrl = in_url;
    }
    public String getUrl() {
        return mUrl;
    }
    public String getMs() {
        return mMs;
    }
    public String getUserId() {
        return mUserId;
    }
    /**
     * スレッドキーが必要であるかを表す。
     * true: 必要、false: 不要
     */
    public boolean isNeedsKey() {
        // True only when needs_key was exactly "1"; null, empty or any other value gives false.
        return !TextUtils.isEmpty(mNeedsKey) && "1".equals(mNeedsKey);
    }
    /**
     * isNeedsKey()がtrueの場合のみ値が有効
     *
     */
    public String getThreadKey() {
        return mThreadKey;
    }
    public String getForce_184() {
        return mForce_184;
    }
    public void setCache(boolean in_bool){
        mCache = in_bool;
    }
    public boolean isCache(){
        return mCache;
    }
    public String getDeleteCode() {
        return mDeleteCode;
    }
    /**
     * このクラスのデータ取得理由を指定する
     * @see #GET_REASON_MOVIE_URL ：単純に動画のURLを取得するのみの場合
     * @see #GET_REASON_MOVIE_COMMENT 再生画面で、コメント表示を行う場合
     */
    public void setGetReason(int reason) {
        mGetReason = reason;
    }
    public int getGetReason() {
        return mGetReason;
    }

    /**
     * 再生モード（1: セッションAPIを使用）
     */
    public void setPlayMode(int mode) {
        mPlayMode = mode;
    }
    /**
     * セッション更新用のURL
     */
    public String getSessionUrl() {
        return mSessionUrl;
    }

    /**
     * セッションデータ
     */
    public String getSessionData() {
        return mSessionData;
    }

    // HttpXmlLoader for overrides
    @Override
    protected HttpUriRequest createRequest() {
        
        // so で始まるIDはリダイレクト先からスレッドIDを取得する
        if(mMovieId.startsWith("so")) {
            // For so ids the watch page is requested with redirects turned off, because the id to
            // use is read from the Location header of a 301 or 302 reply. setMovieId must have
            // been called before the base class asks for the request.
            DefaultHttpClient httpClient = Util.createHttpClient();
            InputStream downloadStream = null;
            HttpEntity httpEntity = null;
            try {
                String url = "https://www.nicovideo.jp/watch/" + mMovieId;
                HttpUriRequest httpRequest = new HttpGet(url);
                httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
                httpRequest.addHeader("Connection", "keep-alive");
        
                // Without this the client would follow the redirect itself, and the Location
                // header would never be seen.
                HttpClientParams.setRedirecting(httpClient.getParams(), false);
                
                // Cookieの読み込み
                httpClient.setCookieStore(ComApplication.getNicoLoginContext().getCookie());
                // Sent with the logged-in session cookies taken from the application's login
                // context.
                HttpResponse response = httpClient.execute(httpRequest);

                if (response == null) {
                    throw new HttpManager.HttpClientExecuteException("HttpClient execute failed");
                }
                if( response.getStatusLine() == null ) {
                    throw new HttpManager.HttpClientExecuteException("HttpReponse has no status");
                }
                else {
                    int statusCode = response.getStatusLine().getStatusCode();
        
                    // Any status other than 301 or 302 counts as a failure. The exception is
                    // caught below, so the final request is still built from mUrl unchanged.
                    if (statusCode != HttpStatus.SC_MOVED_PERMANENTLY && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                        throw new HttpManager.HttpClientExecuteException("HTTP Status Code: " + statusCode);
                    }
                    else {
                        // getFirstHeader gives null when there is no Location header. The
                        // resulting exception lands in the same catch and leaves mUrl as it was.
                        String location = response.getFirstHeader("Location").getValue(); 
        
                        // Matches from the watch path up to and including the first ?, or to the
                        // end when there is no query. For example, a Location ending in
                        // watch/1234?ref=x matches up to 1234?, and the two replaces below reduce
                        // it to 1234.
                        Pattern pattern = Pattern.compile("https://www.nicovideo.jp/watch/.*?(\\?|$)");
                        Matcher matcher = pattern.matcher(location);
        
                        if(matcher.find()) {
                            mThreadId = matcher.group();
                            mThreadId = mThreadId.replace("https://www.nicovideo.jp/watch/", "");
                            mThreadId = mThreadId.replace("?", "");
                            
                            // Replaces the so id inside the info address with the resolved id,
                            // then appends the device query. For example, every so5 in mUrl
                            // becomes 1234. If the pattern did not match, mUrl is left alone.
                            mUrl =  mUrl.replace(mMovieId, mThreadId) + "?device=android_app";
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally{
                try{
                    // Runs on success and failure alike, and shuts the client's connection manager
                    // down, so each call of createRequest uses a fresh client.
                    Thread.sleep(10);
        
                    if(httpEntity != null) {
                        httpEntity.consumeContent();
                        httpEntity = null;
                    }
                    if(downloadStream != null) {
                        downloadStream.close();
                        downloadStream = null;
                    }
                    if(httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
                    
        }

        // The request the base class actually sends: the rewritten address for so ids, otherwise
        // mUrl exactly as setUrl left it.
        HttpUriRequest httpRequest = new HttpGet(mUrl);
        httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
        httpRequest.addHeader("Connection", "keep-alive");
    
        return httpRequest;
    }
    
    @Override
    protected InputStream readLocalXml() throws FileNotFoundException {
        return null;    // ローカルキャッシュのファイル読み込みの実装は無し
    }
    @Override
    protected void writeLocalXml(String inDownloadedXmlBody, String fileName) {
        // ローカルキャッシュのファイル書き出しの実装は無し
    }
    @Override
    protected String getXmlParseErrorString() {
        // Returned to the base class as its text for a parse failure.
        return "nico Info XML parse failed";
    }

    @Override
    protected boolean createDataFromXml(String inXml) {
        
        // テキストの解析処理
        parse(inXml);

        // The reply is query-string text, not XML, and parse does all the work. Success is always
        // reported, so failures show up only as empty or unchanged fields.
        return true;
    }

    // for Setter
    public void setEventListener(EventListener in_eventListener) {
        mEventListener = in_eventListener;
    }
    // for Override
    @Override
    protected void dispatchOnFinished() {
        // With no listener registered, the completion notification is dropped.
        if(mEventListener != null) {
            // 通知
            mEventListener.onFinished(this);
        }        
    }
    @Override
    protected void dispatchOnOccurredError(String inMessage) {
        // With no listener registered, the error message is dropped.
        if(mEventListener != null) {
            // 通知
            mEventListener.onOccurredError(this, inMessage);
        }        
        
    }
    @Override
    protected boolean readAndCreateData(InputStream inDownloadStream) throws IOException {

        // readEntityAndDecode comes from the base class and yields the whole body as one string,
        // which createDataFromXml hands to parse.
        String xmlData = readEntityAndDecode(inDownloadStream);

        return createDataFromXml(xmlData);

    }

    private void parse(String xmlData) {

        // Cleared first, so a reply without a url field leaves an empty media address instead of
        // the request address, unless a later step fills it.
        mUrl = "";

        try{
            //URLを取得
            //deleted
            Pattern pattern = Pattern.compile("deleted=.*?&");
            // Each field is found with key=.*?&, the shortest run up to the next &, so a field is
            // read only when an & follows it; the key and the & are then stripped. For example,
            // deleted=0&thread_id=77& gives mDeleteCode 0 and mThreadId 77. A missing field leaves
            // its member unchanged.
            Matcher matcher = pattern.matcher(xmlData);
            if(matcher.find()) {
                mDeleteCode = matcher.group();
                mDeleteCode = mDeleteCode.replace("deleted=", "");
                mDeleteCode = mDeleteCode.replace("&", "");
            }            

            //thread_id
            pattern = Pattern.compile("thread_id=.*?&");
            // When present, thread_id overwrites any id that createRequest resolved for an so id.
            matcher = pattern.matcher(xmlData);
            if(matcher.find()) {
                mThreadId = matcher.group();
                mThreadId = mThreadId.replace("thread_id=", "");
                mThreadId = mThreadId.replace("&", "");
            }
            
            //&url
            pattern = Pattern.compile("&url=.*?&");
            // This key is anchored on a leading &, so a longer key that merely ends in url= is not
            // taken. The value is URL-decoded; for example, a%2Fb becomes a/b, and a decoding
            // failure keeps the raw value.
            matcher = pattern.matcher(xmlData);
            if(matcher.find()) {
                mUrl = matcher.group();
                mUrl = mUrl.replace("&url=", "");
                mUrl = mUrl.replace("&", "");
                try{
                    mUrl = java.net.URLDecoder.decode(mUrl, "utf-8");
                }
                catch(Exception e){
                    
                }
            }
            
            // ms
            pattern = Pattern.compile("&ms=.*?&");
            // Read and URL-decoded the same way as url; the value is only exposed through getMs.
            matcher = pattern.matcher(xmlData);
            if(matcher.find()) {
                mMs = matcher.group();
                mMs = mMs.replace("&ms=", "");
                mMs = mMs.replace("&", "");
                //URLDECODEする
                try{
                    mMs = java.net.URLDecoder.decode(mMs, "utf-8");
                }
                catch(Exception e){
                    
                }
            }
            
            //user_id
            pattern = Pattern.compile("&user_id=.*?&");
            matcher = pattern.matcher(xmlData);
            if(matcher.find()) {
                mUserId = matcher.group();
                mUserId = mUserId.replace("&user_id=", "");
                mUserId = mUserId.replace("&", "");
            }

            //needs_key
            pattern = Pattern.compile("&needs_key=.*?&");
            // Another request is made only when needs_key is exactly "1", the reason is comments,
            // no key is held yet and mIsFinish is still false. Any failure in that fetch is
            // printed, and the fields parsed so far are kept.
            matcher = pattern.matcher(xmlData);
            if(matcher.find()) {
                mNeedsKey = matcher.group();
                mNeedsKey = mNeedsKey.replace("&needs_key=", "");
                mNeedsKey = mNeedsKey.replace("&", "");
                
                if(mIsFinish == false && mGetReason == NicoInfoLoader.GET_REASON_MOVIE_COMMENT
                        && "1".equals(mNeedsKey)
                        && TextUtils.isEmpty(mThreadKey)) {
                    
                    DefaultHttpClient httpClient = Util.createHttpClient();
                    InputStream downloadStream = null;
                    HttpEntity httpEntity = null;
                    try {
                        // Uses mThreadId from the thread_id field or from createRequest. thread_id
                        // is therefore parsed before needs_key.
                        String url = "https://flapi.nicovideo.jp/api/getthreadkey?thread="+ mThreadId;
                        HttpUriRequest httpRequest = new HttpGet(url);
                        httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
                        httpRequest.addHeader("Connection", "keep-alive");

                        // Cookieの読み込み
                        httpClient.setCookieStore(ComApplication.getNicoLoginContext().getCookie());
                        HttpResponse response = httpClient.execute(httpRequest);

                        if (response == null) {
                            throw new HttpManager.HttpClientExecuteException("HttpClient execute failed");
                        }
                        if( response.getStatusLine() == null ) {
                            throw new HttpManager.HttpClientExecuteException("HttpReponse has no status");
                        }
                        else {
                            int statusCode = response.getStatusLine().getStatusCode();
                            
                            if (statusCode != HttpStatus.SC_OK) {
                                throw new HttpManager.HttpClientExecuteException("HTTP Status Code: " + statusCode);
                            }
                            
                            httpEntity = response.getEntity();
                
                            downloadStream = httpEntity.getContent();

                            String ownerCommentData = readEntityAndDecode(downloadStream);
                            
                            // The thread-key reply is also key=value text. threadkey runs to the
                            // next & or the end, and force_184 runs to the end. For example,
                            // threadkey=abc&force_184=1 gives mThreadKey abc and mForce_184 1.
                            pattern = Pattern.compile("threadkey=.*?(&|$)");
                            matcher = pattern.matcher(ownerCommentData);
                            if(matcher.find()) {
                                mThreadKey = matcher.group();
                                mThreadKey = mThreadKey.replace("threadkey=", "");
                                mThreadKey = mThreadKey.replace("&", "");
                            }
                            
                            pattern = Pattern.compile("force_184=.*?$");
                            matcher = pattern.matcher(ownerCommentData);
                            if(matcher.find()) {
                                mForce_184 = matcher.group();
                                mForce_184 = mForce_184.replace("force_184=", "");
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    finally{
                        try{
                            Thread.sleep(10);
                            // The entity is consumed before the stream is closed, and the client
                            // is shut down last, whether or not the fetch succeeded.
                            if(httpEntity != null) {
                                httpEntity.consumeContent();
                                httpEntity = null;
                            }

                            if(downloadStream != null) {
                                downloadStream.close();
                                downloadStream = null;
                            }

                            if(httpClient != null) {
                                httpClient.getConnectionManager().shutdown();
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            // && binds tighter than ||, so this reads as (mIsFinish false, URL reason and
            // mNicohistory false) or (URL reason and play mode 1). The second group fetches the
            // watch page even after mIsFinish is set.
            if (mIsFinish == false && mGetReason == NicoInfoLoader.GET_REASON_MOVIE_URL && mNicohistory == false
                    || mGetReason == NicoInfoLoader.GET_REASON_MOVIE_URL && mPlayMode == 1) {
                
                DefaultHttpClient httpClient = Util.createHttpClient();
                InputStream downloadStream = null;
                HttpEntity httpEntity = null;
                try{
                    String url = "https://www.nicovideo.jp/watch/";
                    
                    // sm ids are used as they are. Every other id, so ids included, is replaced by
                    // mThreadId, which createRequest or the thread_id field supplied.
                    if(mMovieId.startsWith("sm")) {
                        url += mMovieId;
                    }
                    else {
                        url += mThreadId;
                    }
                    
                    // mUrl here is the media address from the info reply. When it contains low,
                    // eco=1 is added as well; an empty mUrl takes the second branch.
                    if(mUrl.contains("low") == true) {
                        url += "?eco=1&watch_harmful=1";
                    }
                    else {
                        url += "?watch_harmful=1";
                    }
        
                    HttpUriRequest httpRequest = new HttpGet(url);
                    httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
                    httpRequest.addHeader("Connection", "keep-alive");
                    
                    // Cookieの読み込み
                    httpClient.setCookieStore(ComApplication.getNicoLoginContext().getCookie());
                    HttpResponse response = httpClient.execute(httpRequest);
        
                    if (response == null) {
                        throw new HttpManager.HttpClientExecuteException("HttpClient execute failed");
                    }
                    if( response.getStatusLine() == null ) {
                        throw new HttpManager.HttpClientExecuteException("HttpReponse has no status");
                    }
                    else {
                        int statusCode = response.getStatusLine().getStatusCode();
                        
                        // Only 200 goes on; other codes reach the catch below and leave mUrl as
                        // the info reply set it.
                        if (statusCode != HttpStatus.SC_OK) {
                            throw new HttpManager.HttpClientExecuteException("HTTP Status Code: " + statusCode);
                        }
                        
                        httpEntity = response.getEntity();
            
                        downloadStream = httpEntity.getContent();

                        String videoPlayData = readEntityAndDecode(downloadStream);
                        
                        // Mode 0 always takes the smileInfo address. Any other mode prefers the
                        // session request and falls back to smileInfo when there is no dmcInfo.
                        if(mPlayMode == 0) { 
                        
                            try{
                                //data-api-dataを取得
                                pattern = Pattern.compile("data-api-data=\".*?\".*?>");
                                // The lazy .*? ends the value at the first raw double quote, and
                                // the trailing .*?> runs on to the next >.
                                matcher = pattern.matcher(videoPlayData);
                                if(matcher.find()) {
                                    String playerStatus = matcher.group();
                                    playerStatus = playerStatus.replace("data-api-data=\"", "");
                                    // Everything from the last quote to the end is dropped. For
                                    // example, after the prefix is removed, {&quot;a&quot;:1}">
                                    // becomes {&quot;a&quot;:1}, and the next line turns it into
                                    // {"a":1}.
                                    playerStatus = playerStatus.replace(playerStatus.substring(playerStatus.lastIndexOf("\"")), "");
                                    playerStatus = playerStatus.replace("&quot;", "\"");
                                    // The attribute value is HTML-escaped, not URL-encoded.
                                    playerStatus = Util.convertHtmlEscapedCharacter(playerStatus);
                                    
                                    JSONObject data = new JSONObject(playerStatus);
                                    JSONObject video = data.getJSONObject("video");
                                    // optJSONObject gives null when smileInfo is absent. getString
                                    // then throws, the catch below absorbs it, and mUrl keeps the
                                    // info reply's value.
                                    JSONObject smileInfo = video.optJSONObject("smileInfo");
                                    // The url inside the JSON is URL-decoded with UTF-8 before it
                                    // is stored.
                                    mUrl = java.net.URLDecoder.decode(smileInfo.getString("url"), "utf-8");
                                }
                            }
                            catch(Exception e){
                            }
                        }
                        else {
                            
                            try{
                                //data-api-dataを取得
                                pattern = Pattern.compile("data-api-data=\".*?\".*?>");
                                matcher = pattern.matcher(videoPlayData);
                                if(matcher.find()) {
                                    String playerStatus = matcher.group();
                                    playerStatus = playerStatus.replace("data-api-data=\"", "");
                                    // Same extraction as in mode 0: cut at the last quote, turn
                                    // &quot; back into quotes, then resolve the remaining escapes.
                                    playerStatus = playerStatus.replace(playerStatus.substring(playerStatus.lastIndexOf("\"")), "");
                                    playerStatus = playerStatus.replace("&quot;", "\"");
                                    // The attribute value is HTML-escaped, not URL-encoded.
                                    playerStatus = Util.convertHtmlEscapedCharacter(playerStatus);
                                    
                                    JSONObject data = new JSONObject(playerStatus);
                                    JSONObject video = data.getJSONObject("video");
                                    // Null when the page has no dmcInfo, which selects the
                                    // smileInfo fallback further down.
                                    JSONObject dmcInfo = video.optJSONObject("dmcInfo");
                                    
                                    if(dmcInfo != null) {
                                        JSONObject session_api = dmcInfo.getJSONObject("session_api");
                                        JSONArray urls = session_api.getJSONArray("urls");
                                        // Only the first entry of session_api.urls is used. Its
                                        // url is both the POST target and the base of mSessionUrl.
                                        JSONObject post_url = urls.getJSONObject(0);
                                        String api_url = post_url.getString("url");
                                        
                                        // Built before the POST, so a missing session_api key
                                        // throws here, skips the POST and reaches the catch at the
                                        // end of this branch.
                                        String session_data = makeSessionXml(dmcInfo);
                                        
                                        // With mIsFinish set, the POST is skipped, leaving mUrl as
                                        // the info reply gave it and the session fields empty.
                                        if (!mIsFinish) {
                                            try {
                                                // Releases the watch-page response before the same
                                                // client sends the POST; errors while releasing are
                                                // ignored.
                                                if(httpEntity != null) {
                                                    httpEntity.consumeContent();
                                                    httpEntity = null;
                                                }
                                                if(downloadStream != null) {
                                                    downloadStream.close();
                                                    downloadStream = null;
                                                }
                                            }
                                            catch (Exception e) {
                                            }
                                            // The query asks for an XML reply, which is what
                                            // parseSession reads.
                                            HttpPost httpPost = new HttpPost(api_url + "?suppress_response_codes=true&_format=xml");
                                            httpPost.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
                                            httpPost.setHeader("Content-Type", "text/plain; charset=UTF-8");
                                            httpPost.addHeader("Connection", "keep-alive");
                                            
                                            // The session XML built by makeSessionXml becomes the
                                            // plain-text request body.
                                            StringEntity se = new StringEntity(session_data);
                                            
                                            
                                            httpPost.setEntity(se);
                                            
                                            response = httpClient.execute(httpPost);

                                            if (response == null) {
                                                throw new HttpManager.HttpClientExecuteException("HttpClient execute failed");
                                            }
                                            if( response.getStatusLine() == null ) {
                                                throw new HttpManager.HttpClientExecuteException("HttpReponse has no status");
                                            }
                                            else {
                                                statusCode = response.getStatusLine().getStatusCode();
                                                
                                                // A reply other than 200 is not treated as an error:
                                                // nothing is read, the session fields stay empty and
                                                // mUrl keeps its earlier value.
                                                if (statusCode == HttpStatus.SC_OK) {
                                                    httpEntity = response.getEntity();
                                                    
                                                    downloadStream = httpEntity.getContent();

                                                    String sessionReply = readEntityAndDecode(downloadStream);
                                                    
                                                    // Sets mUrl from content_uri and mSessionId from id,
                                                    // and stores the raw session element.
                                                    parseSession(sessionReply);
                                                    
                                                    // This needs mSessionId, which parseSession sets from the
                                                    // reply. For example, with mSessionId abc the result
                                                    // is api_url +
                                                    // "/abc?_method=PUT&suppress_response_codes=true&_format=xml".
                                                    mSessionUrl = api_url +"/"+ mSessionId + "?_method=PUT&suppress_response_codes=true&_format=xml";
                                                }
                                            }
                                        }
                                        
                                    }
                                    else {
                                        // Without dmcInfo the smileInfo address is used, as in
                                        // mode 0; its own catch keeps the info reply's value on
                                        // failure.
                                        JSONObject smileInfo = video.optJSONObject("smileInfo");
                                        try{
                                            mUrl = java.net.URLDecoder.decode(smileInfo.getString("url"), "utf-8");
                                        }
                                        catch(Exception e){
                                            
                                        }
                                    }
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    
                        // Passes the client's cookie store, with any cookies the watch page or
                        // session replies added to it, to this loader through setCookie.
                        if(httpClient.getCookieStore() != null) {
                            setCookie(httpClient.getCookieStore());
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                finally{
                    try{
                        // Runs after both play paths. The entity and stream may already be null
                        // when the POST path released them and its reply was not read.
                        Thread.sleep(10);
            
                        if(httpEntity != null) {
                            httpEntity.consumeContent();
                            httpEntity = null;
                        }
                        if(downloadStream != null) {
                            downloadStream.close();
                            downloadStream = null;
                        }
                        if(httpClient != null) {
                            httpClient.getConnectionManager().shutdown();
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            // Reached only by exceptions that no inner handler caught. The empty address and the
            // delete code "9" then replace whatever was parsed.
            mUrl = "";
            mDeleteCode = "9";
        }
    }
    private void parseSession(String xmlData) {
        try{
            
            // Walks the session reply with a pull parser and remembers the last trimmed text, so
            // each end tag can see the text it closed.
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xmlData));
            
            String currentText = null;
            int eventType = parser.next();
    
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        // Whitespace-only text between tags trims to empty, and the check below
                        // treats that as no text. Other text is unescaped before use.
                        currentText = Util.convertHtmlEscapedCharacter(parser.getText().trim());
                        break;
                    case XmlPullParser.END_TAG:
                        String tag = parser.getName();
                        if(!TextUtils.isEmpty(currentText) ) {
                            // Only content_uri and id end tags are used, and a later tag of either
                            // name overwrites an earlier one. For example, two id elements holding
                            // s1 then s2 leave mSessionId at s2.
                            if( "content_uri".equals(tag) ) {
                                mUrl = currentText;
                            }
                            else if ("id".equals(tag)) {
                                mSessionId = currentText;
                            }
                            
                        }
                        break;
                }
                eventType = parser.next();
            }
    
            //session
            Pattern pattern = Pattern.compile("<session>.*?</session>",Pattern.DOTALL);
            // The first session span is copied verbatim, across line breaks because of DOTALL.
            // Without a match, mSessionData keeps its previous value.
            Matcher matcher = pattern.matcher(xmlData);
            if(matcher.find()) {
                mSessionData = matcher.group();
            }
            
        }catch (Exception e) {
            // A parse error is printed, and any fields already set before it stay set.
            e.printStackTrace();
        }
    }
    /**
     * Builds the body of the session POST from dmcInfo.session_api, and any missing required key
     * throws JSONException back to parse. Values go unchanged into a fixed template with mp4
     * download over HTTP GET and an unlimited timing constraint.
     */
    private String makeSessionXml(JSONObject dmcInfo) throws JSONException {
        StringBuilder data = new StringBuilder();
        
        JSONObject session_api = dmcInfo.getJSONObject("session_api");
        String recipe_id = session_api.getString("recipe_id");
        String player_id = session_api.getString("player_id");
        JSONArray videos = session_api.getJSONArray("videos");
        JSONArray audios = session_api.getJSONArray("audios");
        JSONArray protocols = session_api.getJSONArray("protocols");
        // Only the first protocol is used, and its name is also the key that selects the auth
        // type.
        String protocol = protocols.getString(0);
        JSONObject auth_types = session_api.getJSONObject("auth_types");
        String auth_type = auth_types.getString(protocol);
        String service_user_id = session_api.getString("service_user_id");
        String token = session_api.getString("token");
        //JSONのエスケープを戻す
        token = token.replace(S_ESCAPE + "/", "/").replace(S_ESCAPE + S_QUOTE2, S_QUOTE2).replace(S_ESCAPE + S_ESCAPE, S_ESCAPE);
        String signature = session_api.getString("signature");
        String content_id = session_api.getString("content_id");

        int heartbeat_lifetime = session_api.getInt("heartbeat_lifetime");
        int content_key_timeout = session_api.getInt("content_key_timeout");
        // priority is a double, so it prints with a decimal point; for example, 1 is written as
        // 1.0.
        double priority = session_api.getDouble("priority");

        data.append("<session>\n");
        data.append("  <recipe_id>" + recipe_id +"</recipe_id>\n");
        data.append("  <content_id>" + content_id +"</content_id>\n");
        data.append("  <content_type>movie</content_type>\n");
        data.append("  <protocol>\n");
        data.append("    <name>"+ protocol +"</name>\n");
        data.append("    <parameters>\n");
        data.append("      <http_parameters>\n");
        data.append("        <method>GET</method>\n");
        data.append("        <parameters>\n");
        data.append("          <http_output_download_parameters>\n");
        data.append("            <file_extension>mp4</file_extension>\n");
        data.append("          </http_output_download_parameters>\n");
        data.append("        </parameters>\n");
        data.append("      </http_parameters>\n");
        data.append("    </parameters>\n");
        data.append("  </protocol>\n");
        data.append("  <priority>" + priority +"</priority>\n");
        data.append("  <content_src_id_sets>\n");
        data.append("    <content_src_id_set>\n");
        data.append("      <content_src_ids>\n");
        data.append("        <src_id_to_mux>\n");
        data.append("          <video_src_ids>\n");
        // Turns the JSON array text into one indented string element per id. For example,
        // ["v1","v2"] becomes a v1 line and a v2 line, and ["v1"] a single line. An empty array is
        // appended as [] unchanged.
        data.append(videos.toString().replace("[\"", "            <string>").replace("\"]", "</string>\n").replace("\",\"", "</string>\n            <string>"));
        data.append("          </video_src_ids>\n");
        data.append("          <audio_src_ids>\n");
        data.append(audios.toString().replace("[\"", "            <string>").replace("\"]", "</string>\n").replace("\",\"", "</string>\n            <string>"));
        data.append("          </audio_src_ids>\n");
        data.append("        </src_id_to_mux>\n");
        data.append("      </content_src_ids>\n");
        data.append("    </content_src_id_set>\n");
        data.append("  </content_src_id_sets>\n");
        data.append("  <keep_method>\n");
        data.append("    <heartbeat>\n");
        data.append("      <lifetime>" + heartbeat_lifetime + "</lifetime>\n");
        data.append("    </heartbeat>\n");
        data.append("  </keep_method>\n");
        data.append("  <timing_constraint>unlimited</timing_constraint>\n");
        data.append("  <session_operation_auth>\n");
        data.append("    <session_operation_auth_by_signature>\n");
        data.append("      <token>" + token + "</token>\n");
        data.append("      <signature>"+ signature +"</signature>\n");
        data.append("    </session_operation_auth_by_signature>\n");
        data.append("  </session_operation_auth>\n");
        data.append("  <content_auth>\n");
        data.append("    <auth_type>" + auth_type +"</auth_type>\n");
        data.append("    <service_id>nicovideo</service_id>\n");
        data.append("    <service_user_id>" + service_user_id +"</service_user_id>\n");
        // service_id and max_content_count are fixed values here, not read from the JSON.
        data.append("    <max_content_count>10</max_content_count>\n");
        data.append("    <content_key_timeout>" + content_key_timeout +"</content_key_timeout>\n");
        data.append("  </content_auth>\n");
        data.append("  <client_info>\n");
        data.append("    <player_id>" + player_id +"</player_id>\n");
        data.append("  </client_info>\n");
        data.append("</session>");

        return data.toString();
    }

    /**
     * Receives completion and error notifications with the loader itself as the first argument, so
     * a listener can read the results through its getters.
     */
    public interface EventListener {
        public void onFinished(NicoInfoLoader in_cNicoInfo);
        public void onOccurredError(NicoInfoLoader in_cNicoInfo, String inLogMessage);
    }
    @Override
    public void setCookie(CookieStore inCookie) {
        // Both cookie accessors delegate to the base class cookie store. parse calls setCookie to
        // keep the cookies gathered by the watch-page client.
        this.setCookieStore(inCookie);
    }
    @Override
    public CookieStore getCookie() {
        return this.getCookieStore();
    }
}
