/*
 * Queues outgoing comments and posts them one at a time from the worker loop in run(). The request
 * body and the test for success both depend on which URL test mUrl matches. send and sendNico fill
 * a ChatRequest, add it to mChatRequestList under mSync and notify. run() polls that list, keeps
 * posts at least SEND_INTERVAL_TIME_MS apart, posts the body from createXmlForRequest and hands
 * the reply to parse through readAndCreateData. parse sets mChatResult.ok, which run() reads to
 * choose onFinished or onOccurredError. setUrl and setCookie must come before run() starts: run()
 * reads the cookie store once, and each request reads mUrl.
 */
package com.dalnonix.nicodoplayer;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalnonix.nicodoplayer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MessageSender extends XmlLoader implements MessageSenderInterface {
	/**
	 * Minimum gap, in milliseconds, between the end of one post and the start of the next; run()
	 * sleeps off the remainder.
	 */
	private final static int SEND_INTERVAL_TIME_MS = 1000;
	
	/**
	 * Holds the reply stream being read; run() closes it only if its getAndSet(null) still finds
	 * it here.
	 */
	private AtomicReference<InputStream> mInDownload = new AtomicReference<>();
	
	/**
	 * -1 means not yet computed; sendNico sets it from the first commentNo it gets, and parse
	 * updates it from the number in each chat reply.
	 */
	private int mBlockNo = -1;
	/**
	 * Seconds since the epoch, sent as date=; only one of the two matching prefixes refreshes it,
	 * so the other sends the last refreshed value, or 0 before any refresh.
	 */
	private long mSendDateTime;
	
	private CookieStore mCookieStore = null;
	private boolean mShutdown = false;
	private Object mWaitObj = new Object();
	/**
	 * FIFO of pending posts, guarded by mSync; producers add at the tail and run() polls the head.
	 */
	private LinkedList<ChatRequest> mChatRequestList = new LinkedList<>();
	/**
	 * The request the server last confirmed, read by dispatchOnFinished for the listener callback.
	 */
	private ChatRequest mChatRequest;
	/**
	 * Reused for every reply: parse clears it before setting ok.
	 */
	private ChatResult mChatResult = new ChatResult();
	
	private long mLastSendTime;
	private String mUrl;
	private DefaultHttpClient mHttpClient;
	private MessageSenderInterface.EventListener mEventListener = null;
	/**
	 * Posting key fetched lazily in createXmlForRequest when empty or null; parse empties it when
	 * the reply reports status 4 or a changed block.
	 */
	private String mPostKey;
	
	private static class ChatRequest {
		public int vpos;
		public String movieId;
		public String groupId;
		public String mail;
		public String body;
		public String threadId;
		public String userId;
		public String ticket;
		public boolean isPremium;
		
		/**
		 * Resets to defaults (empty strings, group "0", vpos -1); send and sendNico call it first,
		 * so any field they leave alone keeps these values.
		 */
		public void clear() {
			movieId = "";
			groupId = "0";
			vpos = -1;
			mail = "";
			body = "";
			threadId = "";
			userId = "";
			ticket = "";
			isPremium = false;
		}
	}
	
	private static class ChatResult {
		public boolean ok;
		
		public void clear() {
			ok = false;
		}
	}
	
	/**
	 * Worker loop that takes one queued request at a time, waits out the send interval, posts it
	 * and reports the outcome; it returns only when it sees mIsFinish. The new client's cookies
	 * are cleared and replaced by mCookieStore if one was set. The client is published in
	 * mHttpClient so shutdownNetwork acts on it, and the outer finally shuts its connections down.
	 */
	@Override
	public void run() {
		DefaultHttpClient httpClient = Util.createHttpClient();
		mHttpClient = httpClient;
		httpClient.getCookieStore().clear();
		if (mCookieStore != null) {
			httpClient.setCookieStore(mCookieStore);
		}
		
		try {
			while (true) {
				ChatRequest chatRequest;
				
				// Blocks on mSync until a request is queued; mIsFinish is checked before waiting
				// and after each wakeup, so a finish signal ends the loop even when the queue is
				// empty.
				synchronized (mSync) {
					if (mIsFinish) {
						return;
					}
					chatRequest = mChatRequestList.poll();
					while (chatRequest == null) {
						try {
							mSync.wait();
						} catch (InterruptedException ignore) {
						}
						if (mIsFinish) {
							return;
						}
						chatRequest = mChatRequestList.poll();
					}
				}

				// Example: if the last post ended 400 ms ago, the thread sleeps 600 ms;
				// mLastSendTime starts at 0, so the first post is not delayed once the device has
				// been up longer than the interval.
				long sendIntervalTime = SystemClock.elapsedRealtime() - mLastSendTime;
				if (sendIntervalTime < SEND_INTERVAL_TIME_MS) {
					SystemClock.sleep(SEND_INTERVAL_TIME_MS - sendIntervalTime);
					if (mIsFinish) {
						return;
					}
				}

				InputStream inDownload = null;
				HttpEntity entityInput = null;

				if (mIsFinish) {
					return;
				}
				
				try {
					HttpPost httpRequest = createRequest(chatRequest);
					
					HttpResponse httpResponse = HttpManager.executeWrapper(httpClient, httpRequest);
					StatusLine statusLine = httpResponse.getStatusLine();
					int httpStatusCode = statusLine.getStatusCode();
					// Only a 200 reply is parsed; any other code is reported with its number, and
					// the request is dropped rather than queued again.
					if (httpStatusCode == HttpURLConnection.HTTP_OK) {
						entityInput = httpResponse.getEntity();
						inDownload = entityInput.getContent();
						mInDownload.set(inDownload);
						
						boolean result = readAndCreateData(inDownload);
						if (result) {
							// ok was set by parse according to the URL branch; see parse.
							if (mChatResult.ok) {
								// Stored before dispatching because dispatchOnFinished reads
								// mChatRequest and takes no parameter.
								mChatRequest = chatRequest;
								dispatchOnFinished();
							} else {
								dispatchOnOccurredError("chat_result status error");
							}
						} else {
							dispatchOnOccurredError("chat_result XML parse failed");
						}
					} else {
						String errorMessage = "HTTP Status Code: " + httpStatusCode;
						dispatchOnOccurredError(errorMessage);
					}
				} catch (ClientProtocolException e) {
					String errorMessage = e.toString();
					dispatchOnOccurredError(errorMessage);
				} catch (IOException e) {
					String errorMessage = e.toString();
					dispatchOnOccurredError(errorMessage);
				} finally {
					if (entityInput != null) {
						try {
							entityInput.consumeContent();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Closed only when getAndSet(null) still finds the stream registered, which
					// also clears the reference before the next request.
					if (inDownload != null && mInDownload.getAndSet(null) != null) {
						try {
							inDownload.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Recorded after every attempt, whether it failed or succeeded, so failed
					// posts are spaced by the interval too.
					mLastSendTime = SystemClock.elapsedRealtime();
				}
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	@Override
	protected boolean createDataFromXml(String xmlBody) {
		parse(xmlBody);
		return true;
	}
	
	@Override
	protected void dispatchOnFinished() {
		if (mEventListener != null) {
			ChatRequest chatRequest = mChatRequest;
			mEventListener.onFinished(chatRequest.mail, chatRequest.body, chatRequest.vpos);
		}
	}
	
	@Override
	protected void dispatchOnOccurredError(String errorMessage) {
		if (mEventListener != null) {
			mEventListener.onOccurredError(errorMessage);
		}
	}
	
	@Override
	protected boolean readAndCreateData(InputStream inDownload) throws IOException {
		String xmlBody = readEntityAndDecode(inDownload);
		return createDataFromXml(xmlBody);
	}
	
	@Override
	protected void shutdownNetwork() {
		if (mHttpClient != null) {
			try {
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			} catch (Exception e) {
				synchronized (mWaitObj) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								mHttpClient.getConnectionManager().shutdown();
							} finally {
								mHttpClient = null;
								mShutdown = true;
								synchronized (mWaitObj) {
									mWaitObj.notifyAll();
								}
							}
						}
					}).start();

					int cnt = 0;
					while (cnt < 10 && mShutdown == false) {
						try {
							mWaitObj.wait(100);
							cnt++;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Queues a form-style post and returns false without queuing when body is null or empty. mail
	 * and body are URL-encoded as UTF-8, and '-' and spaces are forced to %2D and %20: "a-b c"
	 * becomes "a%2Db+c" and then "a%2Db%20c". A literal '+' is already %2B, so the replace touches
	 * only spaces.
	 */
	public boolean send(String mail, String body, int vpos, String movieId, String groupId) {
		if (!TextUtils.isEmpty(body)) {
			ChatRequest chatRequest = new ChatRequest();
			chatRequest.clear();
			chatRequest.vpos = vpos;
			chatRequest.movieId = movieId;
			chatRequest.groupId = groupId;
			// A null mail keeps the empty string set by clear().
			if (mail != null) {
				try {
					chatRequest.mail = URLEncoder.encode(mail, "UTF-8").replace("-", "%2D").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (body != null) {
				try {
					chatRequest.body = URLEncoder.encode(body, "UTF-8").replace("-", "%2D").replace("+", "%20");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return false;
				}
			}
			
			synchronized (mSync) {
				mChatRequestList.add(chatRequest);
				mSync.notifyAll();
			}
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Queues an XML chat post. body is escaped for &, < and >, while mail is stored raw and
	 * escaped later in createXmlForRequest. commentNo counts only while mBlockNo is still -1,
	 * which in practice means the first call.
	 */
	public boolean sendNico(String mail, String body, int vpos, String movieId, 
			String threadId, String ticket, String userId, int commentNo, boolean isPremium) {
		if (!TextUtils.isEmpty(body)) {
			ChatRequest chatRequest = new ChatRequest();
			chatRequest.clear();
			chatRequest.vpos = vpos;
			chatRequest.movieId = movieId;
			chatRequest.threadId = threadId;
			chatRequest.ticket = ticket;
			chatRequest.userId = userId;
			chatRequest.mail = mail;
			chatRequest.isPremium = isPremium;
			
			if (mBlockNo == -1) {
				// The block of 100 that the next comment falls into: commentNo 199 gives 200/100 =
				// 2, and commentNo 150 gives 1.51, floored to 1.
				mBlockNo = (int)Math.floor(((float)(commentNo + 1))/100);
			}
			
			StringBuilder escapedBody = new StringBuilder(body.length()); 
			for(int i = 0; i < body.length(); i++) {
				char c = body.charAt(i);
				if (c =='&') {
					escapedBody.append("&amp;");
				} else if (c == '<') {
					escapedBody.append("&lt;");
				} else if (c == '>') {
					escapedBody.append("&gt;");
				} else {
					escapedBody.append(c);
				}
			}
			chatRequest.body = escapedBody.toString();
			
			synchronized (mSync) {
				mChatRequestList.add(chatRequest);
				mSync.notifyAll();
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Wraps the body in a UTF-8 POST to mUrl with fixed browser-style headers. The content type is
	 * form-encoded unless mUrl contains the host tested in the XML branch, which gets text/xml.
	 * Returns null if UTF-8 is rejected.
	 */
	private HttpPost createPostRequest(String stringEntity) {
		
		HttpPost httpRequest = new HttpPost(mUrl);
		
		httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
		httpRequest.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		
		// These two prefixes also get a fixed Referer header.
		if (mUrl.startsWith("http://say-move.org/") || mUrl.startsWith("http://comment.saymove.org/")) {
			httpRequest.addHeader("Referer", "http://static.fc2.com/saymove/flash/movie.swf?tm=201304020905");
		}
		
		StringEntity se;
		try {
			se = new StringEntity(stringEntity, "UTF-8");
			if (!mUrl.contains("nicovideo.jp")) {
				se.setContentType("application/x-www-form-urlencoded");
			} else {
				se.setContentType("text/xml");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		httpRequest.setEntity(se);
		return httpRequest;
	}
	
	private HttpPost createRequest(ChatRequest chatRequest) {
		String xmlForRequest = createXmlForRequest(chatRequest);
		return createPostRequest(xmlForRequest);
	}
	
	/**
	 * Builds the body for the first branch whose URL test matches mUrl; an unmatched URL yields an
	 * empty string. The order matters because the last branch uses contains rather than
	 * startsWith. Form values are appended as stored, so send's URL encoding is their only
	 * escaping.
	 */
	private String createXmlForRequest(ChatRequest chatRequest) {
		StringBuilder builder = new StringBuilder(512);		
		if (mUrl.startsWith("http://dalnonix.in/")) {
			builder.append("id=")
			.append(chatRequest.movieId)
			.append("&vpos=")
			.append(chatRequest.vpos)
			.append("&mode=comment")
			.append("&adddate=")
			.append(System.currentTimeMillis()/1000L).append("&comment=")
			.append(chatRequest.body).append("&mail=")
			.append(chatRequest.mail)
			.append("&group%5Fid=")
			.append(chatRequest.groupId);
		} else if (mUrl.startsWith("https://www.nosub.tv/")) {
			// vpos is in hundredths of a second: vpos 1234 gives 12.34, written as 12.3 after
			// rounding half-up to one decimal.
			BigDecimal playTime = new BigDecimal(chatRequest.vpos/100.0);
			// Defaults are white, size 25 and mode 1. They are replaced from a MessageChat of the
			// mail, decoded, when it holds commands: pos 1 gives mode 2, pos 2 gives mode 4.
			int color = 0xffffff;
			String mode = "1";
			int fontsize = 25;
			String date = "";
			try {
				// The local time is encoded the same way as send's fields, so '-' and the space
				// become %2D and %20; if encoding fails, date stays empty.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = URLEncoder.encode(sdf.format(new Date()), "UTF-8").replace("-", "%2D").replace("+", "%20");
			} catch (UnsupportedEncodingException ignore) {
            }
			if (!TextUtils.isEmpty(chatRequest.mail)) {
				MessageChat chat = new MessageChat(0, Uri.decode(chatRequest.mail), chatRequest.vpos, 0, System.currentTimeMillis()/1000, "", 0);
				chat.setText(chatRequest.body);

				// The bits above 24 are masked off, so the color goes out as a plain decimal RGB
				// value, for example 0xffffff as 16777215.
				color = chat.getColor() & 0xffffff;
				fontsize = chat.getFontSize();
				if (chat.getPos() == MessageChat.POS_UE) {
		        	mode = "2";
		        } else if (chat.getPos() == MessageChat.POS_SHITA) {
		        	mode = "4";
		        }
			}

			builder.append("playTime=")
			.append(playTime.setScale(1, BigDecimal.ROUND_HALF_UP))
			.append("&color=")
			.append(color)
			.append("&mode=")
			.append(mode)
			.append("&fontsize=")
			.append(fontsize)
			.append("&date=")
			.append(date)
			.append("&message=")
			.append(chatRequest.body)
			.append("&action=mukio%5Fsubmit")
			.append("&playerID=")
			.append(chatRequest.groupId);
		} else if (mUrl.startsWith("http://say-move.org/") || mUrl.startsWith("http://comment.saymove.org/")) {
			if (mUrl.startsWith("http://say-move.org/")) {
				mSendDateTime = System.currentTimeMillis()/1000L;
			}
			builder.append("date=")
			.append(mSendDateTime)
			.append("&comebun=")
			.append(chatRequest.body)
			.append("&genkai=1000")
			.append("&vpos=")
			.append(chatRequest.vpos)
			.append("&mail=")
			.append(chatRequest.mail)
			.append("&comeid=")
			.append(chatRequest.movieId)
			.append("&lang=ja");
		} else if (mUrl.startsWith("http://comment.momovideo.net/")) {
			// vpos is sent in whole seconds using integer division: 1234 becomes 12.
			builder.append("comment=")
			.append(chatRequest.body)
			.append("&commentId=")
			.append(chatRequest.movieId)
			.append("&vpos=")
			.append(chatRequest.vpos/100)
			.append("&command=")
			.append(chatRequest.mail)
			.append("&service=putCommentData");
		} else if (mUrl.contains("nicovideo.jp")) {
			// A separate client, shut down in the finally below, fetches the posting key with the
			// current cookie store. Any failure is only printed and mPostKey keeps its old value,
			// so the chat below is built with whatever mPostKey holds.
			DefaultHttpClient httpClient = Util.createHttpClient();
            InputStream inDownload = null;
			HttpEntity entityInput = null;
			
			if (TextUtils.isEmpty(mPostKey)) {
				try {
					// Asks for the key of the request's thread and the current mBlockNo; URLs
					// matching the next test get extra fixed query fields.
					String url = "https://flapi.nicovideo.jp/api/getpostkey?thread=" + chatRequest.threadId + "&block_no=" + mBlockNo;
					if (mUrl.contains("nmsg.nicovideo.jp")) {
						url += "&version=1&yugi=&device=1&version_sub=2";
					}
					
					HttpGet request = new HttpGet(url);
					request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
	                request.addHeader("Connection", "keep-alive");
	                
	                httpClient.setCookieStore(getCookie());
	                HttpResponse response = httpClient.execute(request);
	                
	                if (response == null) {
	                	throw new HttpManager.HttpClientExecuteException("HttpClient execute failed");
	                }
	                if (response.getStatusLine() == null) {
	                	throw new HttpManager.HttpClientExecuteException("HttpReponse has no status");
	                }
	                
	                int httpStatusCode = response.getStatusLine().getStatusCode();
	                if (httpStatusCode != HttpURLConnection.HTTP_OK) {
	                	throw new HttpManager.HttpClientExecuteException("HTTP Status Code: " + httpStatusCode);
	                }
	                
	                entityInput = response.getEntity();
	                inDownload = entityInput.getContent();

					String stringBody = readEntityAndDecode(inDownload);

	                // Lazy match up to the first '&' or the end: "postkey=abc&x=1" matches
	                // "postkey=abc&", which is trimmed to "abc".
	                Pattern p = Pattern.compile("postkey=.*?(&|$)");
                    Matcher m = p.matcher(stringBody);
                    if(m.find()) {
                    	this.mPostKey = m.group();
                    	this.mPostKey = this.mPostKey.replace("postkey=", "");
                    	this.mPostKey = this.mPostKey.replace("&", "");
                    }
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						Thread.sleep(10);
						if (entityInput != null) {
							entityInput.consumeContent();
						}
						if (inDownload != null) {
							inDownload.close();
						}
						if (httpClient != null) {
							httpClient.getConnectionManager().shutdown();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Values are inserted as stored. Only mail is escaped here, quotes included; body was
			// already escaped by sendNico.
			builder.append("<chat")
			.append(" postkey=\"")
			.append(mPostKey)
			.append("\"")
			.append(" user_id=\"")
			.append(chatRequest.userId)
			.append("\"")
			.append(" ticket=\"")
			.append(chatRequest.ticket)
			.append("\"")
			.append(" mail=\"")
			.append(chatRequest.mail.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
			.append("\"")
			.append(" vpos=\"")
			.append(chatRequest.vpos)
			.append("\"")
			.append(" thread=\"")
			.append(chatRequest.threadId)
			.append("\"")
			.append(" premium=\"")
			.append(chatRequest.isPremium ? "1" : "0")
			.append("\"")
			.append(">")
			.append(chatRequest.body)
			.append("</chat>");
		}
		return builder.toString();
	}
	
	/**
	 * Sets mChatResult.ok using the same URL tests as createXmlForRequest. One branch needs a body
	 * of exactly "true", another exactly "OK", two accept any reply, and the chat branch needs
	 * status="0" in the body.
	 */
	private void parse(String body) {
		mChatResult.clear();
		
		if (mUrl.startsWith("http://dalnonix.in/")) {
			if (body != null) {
				if ("true".equals(body)) {
					mChatResult.ok = true;
				}
			}	
		} else if (mUrl.startsWith("https://www.nosub.tv/")) {
			mChatResult.ok = true;
		} else if (mUrl.startsWith("http://say-move.org/") || mUrl.startsWith("http://comment.saymove.org/")) {
			mChatResult.ok = true;
		} else if (mUrl.startsWith("http://comment.momovideo.net/")) {
			if (body != null) {
				if ("OK".equals(body)) {
					mChatResult.ok = true;
				}
			}
		} else if (mUrl.contains("nicovideo.jp")) {
			if (body != null) {
				if (body.contains("status=\"0\"")) {
					mChatResult.ok = true;
				} else if (body.contains("status=\"4\"")) {
					// Postkeyの期限切れ
					mPostKey = "";
				}
				
				try {
					// no="(数値)"の部分を抽出
					Pattern p = Pattern.compile("no=\"[0-9]+\"");
					Matcher m = p.matcher(body);

					if (m.find()) {
						// 抽出したno=の文字を除去して整数に変換する
						int blockNo = (int)Math.floor(((float)(Integer.parseInt(m.group().replace("no=", "").replace("\"", "")) + 1))/100);
						
						// block_noに変更があればpostkeyを初期化
						if (blockNo != mBlockNo) {
							mPostKey = "";
							mBlockNo = blockNo;
						}
					}
				} catch (Exception e) {
					// noの解析に失敗した場合はpostkeyを初期化してblock_noを進める
					mPostKey = "";
					mBlockNo += 1;
				}
			}
		}
	}
	
	@Override
	public void setUrl(String url) {
		mUrl = url;
	}
	
	@Override
	public String getUrl() {
		return mUrl;
	}
	
	@Override
	public void setEventListener(MessageSenderInterface.EventListener eventListener) {
		mEventListener = eventListener;
	}

	@Override
	public void setCookie(CookieStore cookie) {
		// Only stored; run() copies it into its client when it starts, and the posting-key fetch
		// reads it on each fetch.
		setCookieStore(cookie);
	}
	
	@Override
	public CookieStore getCookie() {
		return mCookieStore;
	}

	@Override
	protected void setCookieStore(CookieStore cookie) {
		mCookieStore = cookie;
	}
	
	@Override
	protected CookieStore getCookieStore() {
		return mCookieStore;
	}
}
