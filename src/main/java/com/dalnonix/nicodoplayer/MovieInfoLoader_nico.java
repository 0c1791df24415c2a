/*
 * Loads the metadata for one video and exposes it as display strings through the getters. The
 * constructor or setUrl pulls a video id out of the URL. A match switches the loader to server
 * mode, otherwise it reads a local file. The HttpXmlLoader hooks then flow createRequest,
 * readAndCreateData, createDataFromXml and parse, and parse fills the fields. In server mode the
 * raw response is first written to mPath as "<id>.hdp". mDeleteReason is state shared by parse and
 * createRequest: it decides whether the next request goes to the thumbnail-info API or to the HTML
 * watch page.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MovieInfoLoader_nico extends HttpXmlLoader implements MovieInfoLoaderInterface{
	private String mMovieId;
	private String mMovieNo;
	/**
	 * Stays MOVIE_INFO_GET_TO_LOCAL unless the constructor or setUrl finds a video id in the URL.
	 */
	private int mMovieInfoGetTo = MOVIE_INFO_GET_TO_LOCAL;
	private String mUrl;
	private String mPageUrl = "";
	private String mMovieUrl = "";
	private String mMovieTime = "";
	private String mMovieWidth = "";
	private String mMovieHeight = "";
	private String mMovieBitrate = "";
	private String mAudioBitrate = "";
	private String mImgExt = "";
	private String mImgSmallUrl = "";
	private String mImgBigUrl = "";
	private String mTitle = "";
	private String mNumber = "";
	private String mSubTitle = "";
	private String mAuthor = "";
	private String mAuthorTag = "";
	private String mAuthorComment = "";
	private String mUserTag = "";
	private String mUserComment = "";
	private String mTotalViewCnt = "0";
	private String mCommentCnt = "0";
	private String mMylistCnt = "0";
	private String mAddDate = "";
	private String mCommentDate = "";
	/**
	 * Any non-empty value means deleted; isDelete only tests emptiness.
	 */
	private String mIsDelete = "";
	private String mUserId = "";
	/**
	 * Holds the API error code text, and also the "RETRY" and "COMMUNITY" markers that steer
	 * createRequest.
	 */
	private String mDeleteReason = "";
    

	/**
	 * Directory where server responses are cached as "<id>.hdp" by createDataFromXml.
	 */
	private String mPath;
    
	private MovieInfoLoaderInterface.EventListener mEventListener = null;
	
    public MovieInfoLoader_nico(String url, String path){
    	// Example: "…/watch/sm12345?x" matches "/watch/sm12345", leaving id "sm12345"; a purely
    	// numeric id like "/watch/1234567890" also matches through the [0-9] alternative.
    	Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
		Matcher m = p.matcher(url);
		if(m.find()){
			mMovieId =  m.group();
			mMovieId = mMovieId.replace("/watch/", "");
			mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
		}else{
			// The fallback accepts only sm or so ids without the "/watch/" prefix; if neither
			// pattern matches, mMovieId stays null and the mode stays local.
			p = Pattern.compile("/(sm|so)[0-9]+");
			m = p.matcher(url);
			if(m.find()){
				mMovieId =  m.group();
				mMovieId = mMovieId.replace("/", "");
				mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
			}
		}
		
    	mUrl =  url;
    	mPath = path;
    }
    
    @Override
    public void setUrl(String url){
    	// Same id extraction as the constructor; on no match the previous mMovieId and mode are
    	// kept.
    	Pattern p = Pattern.compile("/watch/(sm|nm|so|[0-9])[0-9]+");
		Matcher m = p.matcher(url);
		if(m.find()){
			mMovieId =  m.group();
			mMovieId = mMovieId.replace("/watch/", "");
			mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
		}else{
			p = Pattern.compile("/(sm|so)[0-9]+");
			m = p.matcher(url);
			if(m.find()){
				mMovieId =  m.group();
				mMovieId = mMovieId.replace("/", "");
				mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
			}
		}
		
    	mUrl =  url;
    	// Clearing the delete state makes the next createRequest go to the API first.
    	mDeleteReason = "";
    	mIsDelete = "";
    }
    
    @Override
    public String getMovieId(){
    	return mMovieId;
    }
    
    public String getMovieNo(){
    	return mMovieNo;
    }
    
    @Override
    public String getPageUrl(){
    	return TextUtils.isEmpty(mPageUrl) ? "unknow" : mPageUrl; 
    }

    @Override
    public String getMovieUrl(){
    	return mMovieUrl;
    }

    @Override
    public String getImgExt(){
    	return mImgExt;
    }
    
    @Override
    public String getImgUrl(){		
		if(!TextUtils.isEmpty(mImgSmallUrl)){
    		return mImgSmallUrl;
    	}else if(!TextUtils.isEmpty(mImgBigUrl)){
    		return mImgBigUrl;
    	}
    	return "";
    }
    
	@Override
	public String getMovieTime() {
		return TextUtils.isEmpty(mMovieTime) ? "unknow" : mMovieTime;
	}

	/**
	 * Returns the part before the first colon plus one, e.g. "12:34" gives "12" and then "13". A
	 * value with no leading "digits:" (such as the "-" set by the HTML path) gives "". A parse
	 * failure is printed and also gives "".
	 */
	public String getMovieLength(){	
		String length = "";
		if( TextUtils.isEmpty(mMovieTime) ){
			return length;
		}
		try{
			Pattern p = Pattern.compile("^[0-9]+:");		
			Matcher m = p.matcher(mMovieTime);
			if(m.find()){
				length = m.group();
				length = length.replace(":", "");
				Long l = Long.valueOf(length) + 1;
				length = String.valueOf(l);
			}else{
				length = "";
			}
		}catch(Exception e){
			e.printStackTrace();
			length = "";
		}
		return length;
	}
	
	@Override
    public String getMovieSize(){
    	// Needs both dimensions; if either is empty the result is "unknow", otherwise e.g.
    	// "640×360".
    	return TextUtils.isEmpty(mMovieWidth) ? "unknow" : TextUtils.isEmpty(mMovieHeight) ? "unknow" : mMovieWidth + "×" + mMovieHeight; 
    }
    
	@Override
    public String getMovieBitrate(){
    	String s = "";
    	if( TextUtils.isEmpty(mMovieBitrate) == false ){
    		s += mMovieBitrate + "kbps";
    	}
    	return s; 
    }
    
	@Override
	public String getAudioBitrate(){
		String s = "";
		// Unlike the video bitrate, the audio bitrate must be all digits to be shown.
		if (!TextUtils.isEmpty(mAudioBitrate) && TextUtils.isDigitsOnly(mAudioBitrate)){
			s += mAudioBitrate + "kbps";
		}
		return s;
	}
    
    @Override
	public String getTitle(){
		if( TextUtils.isEmpty(mTitle) ){
			return "unknow";
		}
		// Joins title, number and subtitle with single spaces, skipping empty parts, then passes
		// the result through FileUtil.fileNameEncode.
		String title = mTitle;

		if( TextUtils.isEmpty(mNumber) == false ){			
			title += " " + mNumber;
		}
		if( TextUtils.isEmpty(mSubTitle) == false ){
			title += " " + mSubTitle;
		}
		return FileUtil.fileNameEncode(title);
	}
	
	@Override
	public String getFilePath(String dir){
		if( TextUtils.isEmpty(mTitle) ){
			return "unknow";
		}
		String title = mTitle;
		if( TextUtils.isEmpty(mNumber) == false ){			
			title += " " + mNumber;
		}
		if( TextUtils.isEmpty(mSubTitle) == false ){
			title += " " + mSubTitle;
		}
		title = dir + "/" + FileUtil.fileNameEncode(title);
		
		// Caps the full path at dir length + 96 characters, keeping room for four more. Example:
		// with dir "/sd" (3 chars) a 120-character path is cut to 99. The cut counts the dir and
		// "/" too, so the name part keeps at most 95 characters.
		if( (title.length()+4) >= (dir.length()+100 )){
			title = title.substring(0, (dir.length()+100-4));
		}
		return title;
	}
  
    @Override
    public String getAuthor(){
    	return mAuthor;
    }
    
    @Override
    public String getAuthorTag(){
    	return mAuthorTag;
    }

    @Override
    public String getAuthorComment(){		
    	return mAuthorComment;
    }
	
    @Override
    public String getUserTag(){
    	return mUserTag;
    }
    
    @Override
    public String getUserComment(){		
    	return mUserComment;
    }
	
    @Override
    public String getViewCnt(){	
    	return (mTotalViewCnt);
    }
	
    @Override
    public String getCommentCnt(){		
    	return mCommentCnt;
    }
	
    @Override
    public String getMylistCnt(){	
    	return mMylistCnt;
    }
	
    @Override
    public String getAddDate(){		
    	return mAddDate;
    }
	
    @Override
	public String getCommentDate(){		
		return mCommentDate;
	}
	
	@Override
	public Boolean isDelete(){		
		// Any non-empty mIsDelete counts, whether it came from the deleted, error or code elements
		// or the HTML path.
		return TextUtils.isEmpty(mIsDelete) ? false : true;
	}
	
	@Override
	public String getDeleteReason(){		
		return mDeleteReason;
	}
	
	@Override
	public List<SourceInfo> getSourceInfo(){		
		// This loader offers no source list: null, with size 0 below.
		return null;
	}
	
	@Override
	public int getSourceInfoSize(){		
		return 0;
	}
	
	@Override
	public int getMovieInfoGetTo(){		
		return mMovieInfoGetTo;
	}
	
	public String getUserId(){		
		return mUserId;
	}

	/**
	 * Bodies starting with an XML declaration are handled as the API response. Anything else is
	 * scraped as the HTML watch page with regular expressions. Either branch overwrites only the
	 * fields it finds.
	 */
	private void parse(String body){	
		try {   
	        if(body.startsWith("<?xml version") == true){			
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(new StringReader(body));
				// data keeps the trimmed, unescaped text of the latest TEXT event and is read when
				// the next element closes.
				String data = null;	
				String tag_lock = null;
				while(true){
					int eventType = pullParser.next();

					switch (eventType) {
						case XmlPullParser.END_DOCUMENT:
							return;
						case XmlPullParser.START_TAG:		
							String tag_temp = pullParser.getName();
							if("tag".equals(tag_temp)){
								// The lock attribute of each opening tag element decides whether
								// that tag's text becomes an author tag or a user tag.
								tag_lock = pullParser.getAttributeValue(null, "lock");
							}
		                    break;
						case XmlPullParser.TEXT:                      
							data = pullParser.getText().trim();
							data = Util.convertHtmlEscapedCharacter(data);
		                    break;
						case XmlPullParser.END_TAG:	
							String tag = pullParser.getName();
							
							if(TextUtils.isEmpty(data) == false ){
								if("video_id".equals(tag)){
									// When the returned id differs from the one in the URL, the
									// old one moves to mMovieNo. Example: URL id "1234567890" with
									// video_id "sm9" gives mMovieNo "1234567890" and mMovieId
									// "sm9".
									if(!TextUtils.isEmpty(mMovieId) && mMovieId.equals(data)){
									
									}else{
										mMovieNo = mMovieId;
										mMovieId = data;
									}
								}else if("page_url".equals(tag)){
									mPageUrl = data;
								}else if("watch_url".equals(tag)){
									mMovieUrl = data;
								}else if("thumbnail_url".equals(tag)){
									mImgSmallUrl = data;
								}else if("title".equals(tag)){
									mTitle = data;
								}else if("length".equals(tag)){
									mMovieTime = data;
								}else if("user_nickname".equals(tag)){
									mAuthor = data;
								}else if("description".equals(tag)){					
									// Turns plain URLs, mylist/N, watch/… and sm/co ids into
									// anchors, in that order. The (?<!/) lookbehinds skip text
									// right after a slash, so a later step does not re-link ids
									// already inside an earlier anchor's href or text.
									Pattern p = Pattern.compile("(http://|https://)[\\u0021-\\u007E&&[^\"'<>]]+");
									data = p.matcher(data).replaceAll("<a href=\"$0\">$0</a>");
									
									p = Pattern.compile("(?<!/)mylist/[0-9]+");
									data = p.matcher(data).replaceAll("<a href=\"https://www.nicovideo.jp/$0\">$0</a>");
									
									p = Pattern.compile("(?<!/)watch/((sm|co)[0-9]+|[0-9]{10})");
									data = p.matcher(data).replaceAll("<a href=\"https://www.nicovideo.jp/$0\">$0</a>");
									p = Pattern.compile("(?<!/)(sm|co)[0-9]+");
									data = p.matcher(data).replaceAll("<a href=\"https://www.nicovideo.jp/watch/$0\">$0</a>");
									mAuthorComment = data.trim();
								}else if("last_res_body".equals(tag)){
									mUserComment = data;
								}else if("tag".equals(tag)){
									if(!TextUtils.isEmpty(tag_lock)){
										if(TextUtils.isEmpty(mAuthorTag)){
											// The href uses URLEncoder for the tag text, while the
											// link text is HTML-escaped; further tags are appended
											// after ", ".
											mAuthorTag = "<a href =\"https://www.nicovideo.jp/tag/" + URLEncoder.encode(data, "utf-8") + "\">" + TextUtils.htmlEncode(data) + "</a>";
										}else{
											mAuthorTag += ", <a href =\"https://www.nicovideo.jp/tag/" + URLEncoder.encode(data, "utf-8") + "\">" + TextUtils.htmlEncode(data) + "</a>";
										}
									}else{
										if(TextUtils.isEmpty(mUserTag)){
											mUserTag = "<a href =\"https://www.nicovideo.jp/tag/" + URLEncoder.encode(data, "utf-8") + "\">" + TextUtils.htmlEncode(data) + "</a>";
										}else{
											mUserTag += ", <a href =\"https://www.nicovideo.jp/tag/" + URLEncoder.encode(data, "utf-8") + "\">" + TextUtils.htmlEncode(data) + "</a>";
										}
									}
								}else if("view_counter".equals(tag)){					
									mTotalViewCnt = data;
								}else if("comment_num".equals(tag)){					
									mCommentCnt = data;
								}else if("mylist_counter".equals(tag)){					
									mMylistCnt = data;
								}else if("first_retrieve".equals(tag)){	
									mAddDate = data;
									// Removes the literal offset suffix and the T separator so the
									// timestamp reads as a date, a space, then the time.
									mAddDate = mAddDate.replace("+09:00", "");
									mAddDate = mAddDate.replace("T", " ");
								}else if("deleted".equals(tag)){
									// Any value other than "0" marks the video deleted.
									if( ("0".equals(data) == false) ){
										mIsDelete = "true";
									}
								}else if("error".equals(tag)){
									// Closing an error element marks deleted whenever the last
									// text seen was non-empty.
									mIsDelete = "true";
								}else if("code".equals(tag)){
									// The code text is kept so createRequest can fall back to the
									// watch page on the next request; only "DELETED" marks
									// deletion directly.
									mDeleteReason = data;
									if("DELETED".equals(data)){
										mIsDelete = "true";
									}
								}else if("user_id".equals(tag)){
									mUserId = data;
								}
								
							}

							break;
					}
				}
	    	}else{
				// The page id comes from the translation-window call or else from the canonical
				// link, and it also rebuilds mMovieUrl.
				Pattern p = Pattern.compile("openTranslationWindow\\('.*?'\\)");
				Matcher m = p.matcher(body);
				if(m.find()){
					mMovieId = m.group();
					mMovieId = mMovieId.replace("openTranslationWindow('", "");
					mMovieId = mMovieId.replace("')", "");
					mMovieUrl = "https://www.nicovideo.jp/watch/" + mMovieId;
				}else{
					p = Pattern.compile("<link rel=\"canonical\" href=\"https://www.nicovideo.jp/watch/.*?\">");
					m = p.matcher(body);
					if(m.find()){
						mMovieId = m.group();
						mMovieId = mMovieId.replace("<link rel=\"canonical\" href=\"https://www.nicovideo.jp/watch/", "");
						mMovieId = mMovieId.replace("\">", "");
						mMovieUrl = "https://www.nicovideo.jp/watch/" + mMovieId;	
					}
				}

				// With a COMMUNITY reason and a watch URL found, the reason becomes RETRY and
				// parsing stops, so the next createRequest asks the API with the new id. Without a
				// URL the video is treated as deleted.
				if("COMMUNITY".equals(mDeleteReason)){
					if(!TextUtils.isEmpty(mMovieUrl)){
						mDeleteReason = "RETRY";
						return;
					}else{
						mDeleteReason = "";
						mIsDelete = "true";
					}
				}
				
				p = Pattern.compile("<span class=\"originalVideoTitle\">.*?</span>");
				m = p.matcher(body);
				if(m.find()){
					mTitle = m.group();
					mTitle = mTitle.replace("<span class=\"originalVideoTitle\">", "");
					mTitle = mTitle.replace("</span>", "");
				}

				
				p = Pattern.compile("<p class=\"videoDescription description\">.*?</p>");
				m = p.matcher(body);
				if(m.find()){
					mAuthorComment = m.group();
					mAuthorComment = mAuthorComment.replace("<p class=\"videoDescription description\">", "");
					mAuthorComment = mAuthorComment.replace("</p>", "");
					// Line breaks become newlines and the listed closing and formatting tags are
					// dropped before the opening span, font and anchor tags are removed below.
					mAuthorComment = mAuthorComment.replace("<br />", "\n");
					mAuthorComment = mAuthorComment.replace("<br>", "\n");
					mAuthorComment = mAuthorComment.replace("</span>", "");
					mAuthorComment = mAuthorComment.replace("</font>", "");
					mAuthorComment = mAuthorComment.replace("</a>", "");
					mAuthorComment = mAuthorComment.replace("<b>", "");
					mAuthorComment = mAuthorComment.replace("</b>", "");
					mAuthorComment = mAuthorComment.replace("<s>", "");
					mAuthorComment = mAuthorComment.replace("</s>", "");
					
					p = Pattern.compile("<span.*?>");
					m = p.matcher(mAuthorComment);
					// Each found tag string is removed with replace, which also drops every other
					// identical occurrence in the text.
					while(m.find()){
						String s = m.group();
						mAuthorComment = mAuthorComment.replace(s, "");
					}
					p = Pattern.compile("<font.*?>");
					m = p.matcher(mAuthorComment);
					while(m.find()){
						String s = m.group();
						mAuthorComment = mAuthorComment.replace(s, "");
					}
					p = Pattern.compile("<a href.*?>");
					m = p.matcher(mAuthorComment);
					while(m.find()){
						String s = m.group();
						mAuthorComment = mAuthorComment.replace(s, "");
					}
					
					// This branch pads links with spaces as plain text instead of building
					// anchors. The lookbehinds again stop a later pattern from expanding text that
					// an earlier step already turned into a full URL.
					p = Pattern.compile("(http://|https://)[\\u0021-\\u007E&&[^\"'<>]]+");
					m = p.matcher(mAuthorComment);
					while(m.find()){
						String s = m.group();
						mAuthorComment = mAuthorComment.replace(s, " " + s + " ");
					}
					
					p = Pattern.compile("(?<!/)mylist/[0-9]+");
					m = p.matcher(mAuthorComment);
					while(m.find()){
						String s = m.group();
						mAuthorComment = mAuthorComment.replace(s, " https://www.nicovideo.jp/" + s + " ");
					}
					
					p = Pattern.compile("(?<!/)watch/(sm|co|[0-9])[0-9]+");
					m = p.matcher(mAuthorComment);
					while(m.find()){
						String s = m.group();
						mAuthorComment = mAuthorComment.replace(s, " https://www.nicovideo.jp/" + s + " ");
					}
					p = Pattern.compile("(?<!/)(sm|co)[0-9]+");
					m = p.matcher(mAuthorComment);
					while(m.find()){
						String s = m.group();
						mAuthorComment = mAuthorComment.replace(s, " https://www.nicovideo.jp/watch/" + s + " ");
					}
					
					
					
					mAuthorComment = mAuthorComment.trim();
				}
				// The author name is the text between the userName marker and the trailing さん,
				// trimmed.
				p = Pattern.compile("data-click-target=\"userName\">.*?さん");
				m = p.matcher(body);
				if(m.find()){
					mAuthor = m.group();
					mAuthor = mAuthor.replace("data-click-target=\"userName\">", "");
					mAuthor = mAuthor.replace("さん", "");
					mAuthor = mAuthor.trim();
				}
				p = Pattern.compile("href=\"/user/[0-9]+\"");
				m = p.matcher(body);
				if(m.find()){
					mUserId = m.group();
					mUserId = mUserId.replace("href=\"/user/", "");
					mUserId = mUserId.replace("\"", "");
					mUserId = mUserId.trim();
				}
				p = Pattern.compile("<span class=\"videoPostedAt\">.*?</span>");
				m = p.matcher(body);
				if(m.find()){
					mAddDate = m.group();
					mAddDate = mAddDate.replace("<span class=\"videoPostedAt\">", "");
					mAddDate = mAddDate.replace("</span>", "");
				}
				p = Pattern.compile("<span class=\"viewCount\">.*?</span>");
				m = p.matcher(body);
				if(m.find()){
					mTotalViewCnt = m.group();
					mTotalViewCnt = mTotalViewCnt.replace("<span class=\"viewCount\">", "");
					mTotalViewCnt = mTotalViewCnt.replace("</span>", "");
				}
				p = Pattern.compile("<span class=\"commentCount\">.*?</span>");
				m = p.matcher(body);
				if(m.find()){
					mCommentCnt = m.group();
					mCommentCnt = mCommentCnt.replace("<span class=\"commentCount\">", "");
					mCommentCnt = mCommentCnt.replace("</span>", "");
				}
				p = Pattern.compile("class=\"videoHeaderTagLink\">.*?</a>");
				m = p.matcher(body);
				// Every header tag link on the page is added as an author tag, with its text
				// inserted as found.
				while(m.find()){
					String s = m.group();
					s = s.replace("class=\"videoHeaderTagLink\">", "");
					s = s.replace("</a>", "");
					if( !TextUtils.isEmpty(s) ){
						if(TextUtils.isEmpty(mAuthorTag)){
							mAuthorTag = "<a href =\"https://www.nicovideo.jp/tag/" + URLEncoder.encode(s, "utf-8") + "\">" + s + "</a>";
						}else{
							mAuthorTag += ", <a href =\"https://www.nicovideo.jp/tag/" + URLEncoder.encode(s, "utf-8") + "\">" + s + "</a>";
						}
					}		
				}
				// "-" marks data taken from the HTML page; getMovieTime shows it and
				// getMovieLength returns "" for it.
				mMovieTime = "-";
	    	}
	    }catch(XmlPullParserException e){
	    	e.printStackTrace();
	    }catch( IOException e ){
	    	e.printStackTrace();
	    }
	}
	
	@Override
    protected HttpUriRequest createRequest(){   	
		HttpUriRequest httpRequest = null;
		// Non-HTTP URLs (local files) get no request and null is returned.
		if( (mUrl.startsWith("http") || mUrl.startsWith("https")) ){
		    // Empty or RETRY goes to the thumbnail-info API and clears the reason. Any other
		    // reason fetches the watch page and is cleared too, except COMMUNITY, which must
		    // survive for parse to see it.
		    if(TextUtils.isEmpty(mDeleteReason) || "RETRY".equals(mDeleteReason)){
		    	mDeleteReason = "";
		    	httpRequest = new HttpGet("https://ext.nicovideo.jp/api/getthumbinfo/" + mMovieId);
		    }else{
		    	if("COMMUNITY".equals(mDeleteReason) == false){
		    		mDeleteReason = "";
		    	}  	   	
		    	httpRequest = new HttpGet("https://www.nicovideo.jp/watch/" + mMovieId);
		    }	
		    // Sends a desktop browser User-Agent and keep-alive with either request.
		    httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
			httpRequest.addHeader("Connection", "keep-alive");
		}
	    
	    return httpRequest;
    }
    
    @Override
    public InputStream readLocalXml() throws FileNotFoundException{    	

		if(mUrl.startsWith("file://")){
			mUrl = mUrl.replace("file://", "");
		}	
		return new FileInputStream(mUrl);
    }
    
    @Override
    public void writeLocalXml(String filePath, String xmlBody){

    	try{
    		File file = new File(filePath);			
			// Overwrites any existing file. deleteOnExit then schedules it for removal when the
			// JVM exits normally. Write errors are only printed.
			FileWriter filewriter = new FileWriter(file);
			filewriter.write(xmlBody);
			filewriter.close();
			file.deleteOnExit();
		}catch(IOException e){
			e.printStackTrace();
		}
    }
	
	@Override
	protected boolean createDataFromXml(String xmlBody){
		// Only server responses are cached, before parsing. The result is always true, even when
		// parse hit an error.
		if (mMovieInfoGetTo == MOVIE_INFO_GET_TO_SERVER){
			String xmlPath = mPath + "/" + mMovieId + ".hdp";
			writeLocalXml(xmlPath, xmlBody);
		}
		parse(xmlBody);
		
	    return true;
	}

	@Override
	protected void dispatchOnFinished(){
		// Listeners are optional; with none set, the finish and error events are dropped.
		if(mEventListener != null){
			mEventListener.onFinished(this);
		}
	}

	@Override
	protected void dispatchOnOccurredError(String errorMessage){
		if(mEventListener != null){
			mEventListener.onOccurredError(this, errorMessage);
		}
	}
	
	@Override
	protected boolean readAndCreateData(InputStream inDownload) throws IOException {
        // Decodes the whole stream with the inherited readEntityAndDecode, then caches and parses
        // it like any other body.
        String xmlBody = this.readEntityAndDecode(inDownload);
        return createDataFromXml(xmlBody);
	}
	
	@Override
	protected String getXmlParseErrorString(){
        return "Movie Info XML parse failed";
	}

	@Override
	public void setEventListener(EventListener eventListener){
		this.mEventListener = eventListener;
	}

	@Override
	public void setCookie(CookieStore cookieStore){
		// Cookie handling delegates to the cookie store held by HttpXmlLoader.
		this.setCookieStore(cookieStore);
	}

	@Override
	public CookieStore getCookie(){
		return getCookieStore();
	}

}
