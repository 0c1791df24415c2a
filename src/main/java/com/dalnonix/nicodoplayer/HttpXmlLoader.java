/*
 * Loads XML data on a loader thread. run creates an HTTP client with gzip support, and loadMain
 * either sends the request from createRequest or, when that is null, reads a stream from
 * readLocalXml, then passes the stream to readAndCreateData and reports through dispatchOnFinished
 * or dispatchOnOccurredError. A network failure makes loadMain return true, so run builds a fresh
 * client and calls it again until the retry count runs out or mIsFinish is set. The cookie store
 * is kept across clients and saved after a successful parse, so later clients start with the same
 * cookies.
 */
package com.dalnonix.nicodoplayer;

import android.os.Handler;

import com.dalnonix.nicodoplayer.util.FileUtil;
import com.dalnonix.nicodoplayer.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public abstract class HttpXmlLoader extends XmlLoader {
	/** httpClient */
	private DefaultHttpClient mHttpClient;
	/** ダウンロード中のストリームを格納 */
	private AtomicReference<InputStream> mInDownload = new AtomicReference<>();
	/** クッキーストア */
	private CookieStore mCookieStore = null;
	/** シャットダウン完了 */
	private boolean mShutdown = false;
	/** シャットダウン待機用 */
	private Object mWaitObj = new Object();
	
	protected HttpXmlLoader() {
	}
	
	protected HttpXmlLoader(Handler mainHandler) {
		super(mainHandler);
	}
	
	@Override
	public void run() {
		DefaultHttpClient httpClient = createHttpClient();
		mHttpClient = httpClient;
		// A fresh client's cookies are cleared first; when a saved store exists it then replaces
		// the client's store entirely.
		httpClient.getCookieStore().clear();
		if (mCookieStore != null) {
			httpClient.setCookieStore(mCookieStore);
		}

		// Setting the counter here gives each run the full number of retries, whatever an earlier
		// run used.
		mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;
		// mIsFinish is checked before loadMain so a finished loader sends no request, and again
		// after so no new client is built once it was finished during the load; loadMain returns
		// true only to ask for a retry.
		while ((!mIsFinish && loadMain()) && !mIsFinish) {
			// A new client is required because the finally block shut the previous one down. It
			// takes the saved cookie store as the first one did.
			mHttpClient = createHttpClient();
			if (mCookieStore != null) {
				mHttpClient.setCookieStore(mCookieStore);
			}
		}
	}
	
	private boolean loadMain() {
		DefaultHttpClient httpClient = mHttpClient;
		InputStream in = null;
		HttpEntity entityInput = null;
		try {
			HttpUriRequest httpRequest = createRequest();
			if (httpRequest != null) {
				HttpResponse httpResponse = HttpManager.executeWrapper(httpClient, httpRequest);
				StatusLine statusLine = httpResponse.getStatusLine();
				// Reset on any response, including non-200 ones, so only failures in a row count:
				// starting from N, N failures in a row are retried and the next one is reported.
				mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;
				int httpStatusCode = statusLine.getStatusCode();
				if (httpStatusCode == HttpStatus.SC_OK) {
					entityInput = httpResponse.getEntity();
					in = entityInput.getContent();
					mInDownload.set(in);
					// A false result means the stream was read but could not be turned into data;
					// the subclass supplies the error text for it.
					boolean result = readAndCreateData(in);
					if (result) {
						// Saved only after a successful parse, from the client that made this
						// request, so clients made later in run start with the cookies it
						// collected.
						mCookieStore = httpClient.getCookieStore();
						dispatchOnFinished();
					} else {
						String errorMsg = getXmlParseErrorString();
						dispatchOnOccurredError(errorMsg);
					}
				} else {
					// Non-200 statuses are reported at once and never retried.
					String errorMsg = "HTTP Status Code: " + httpStatusCode;
					dispatchOnOccurredError(errorMsg);
				}
			} else {
				// ローカルから読み込み
				in = readLocalXml();
				if (in != null) {
					mInDownload.set(in);
					boolean result = readAndCreateData(in);
					if (result) {
						dispatchOnFinished();
					} else {
						String errorMsg = getXmlParseErrorString();
						dispatchOnOccurredError(errorMsg);
					}
				} else {
					String errorMsg = "Read File Error!";
					dispatchOnOccurredError(errorMsg);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so catching it first reports a missing
			// local file at once with no retry.
			String errorMsg = e.toString();
			dispatchOnOccurredError(errorMsg);
			return false;
		} catch (UnsupportedEncodingException e) {
			// Also an IOException subclass, caught first so an encoding problem is reported
			// without a retry.
			String errorMsg = e.toString();
			dispatchOnOccurredError(errorMsg);
		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException handled the same way; returning true makes
			// run build a new client and call loadMain again after waitForNetworkError.
			String errorMsg = e.toString();
			mNetworkIORetryCount--;
			if (mNetworkIORetryCount >= 0) {
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(errorMsg);
		} catch (IOException e) {
			String errorMsg = e.toString();
			mNetworkIORetryCount--;
			// The check follows the decrement, so the failure that takes the counter below zero is
			// the one reported as an error.
			if (mNetworkIORetryCount >= 0) {
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(errorMsg);
		} catch (IllegalStateException e) {
			String errorMsg = e.toString();
			// Treated like a network failure and retried under the same counter.
			mNetworkIORetryCount--;
			if (mNetworkIORetryCount >= 0) {
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(errorMsg);
		} finally {
			// The finally block runs on every exit, including the early returns for retries: the
			// entity is drained, then the client is shut down, so each attempt needs a new client.
			if (entityInput != null) {
				try {
					entityInput.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			shutdownNetwork();
			// getAndSet empties the shared slot and the stream is closed only if the slot still
			// held one, so it is not closed a second time when the slot was already empty.
			if (in != null && mInDownload.getAndSet(null) != null) {
				FileUtil.closeIgnoreException(in);
			}
		}
		return false;
	}
	
	@Override
	protected void shutdownNetwork() {
		// A direct shutdown on the calling thread is tried first; the field is cleared only after
		// it succeeds.
		if (mHttpClient != null) {
			try {
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			} catch (Exception e) {
				// The helper shuts down this client, so a client made later for a retry keeps its field.
				final DefaultHttpClient httpClient = mHttpClient;
				mHttpClient = null;
				synchronized (mWaitObj) {
					// Reset under the lock before the helper starts, so the flag reflects this
					// helper only; wait releases the lock, letting the helper enter its
					// synchronized block and set it.
					mShutdown = false;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								httpClient.getConnectionManager().shutdown();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								synchronized (mWaitObj) {
									mShutdown = true;
									mWaitObj.notifyAll();
								}
							}
						}
					});
					// The wait below is at most 10 rounds of 100 ms; if the helper has not
					// finished by then, or the waiting thread is interrupted, this method returns
					// and the helper keeps running on its own.
					thread.start();
					// 1秒間だけシャットダウンを待つ
					for (int cnt = 0; cnt < 10 && !mShutdown; cnt++) {
						try {
							mWaitObj.wait(100L);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							break;
						}
					}
				}
			}
		}
	}
	
	private DefaultHttpClient createHttpClient() {
		DefaultHttpClient httpClient = Util.createHttpClient();
		// gzipに対応させる
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				// An Accept-Encoding header already set on the request is left alone; otherwise
				// gzip is requested.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});
		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}
				// Only a gzip coding named in Content-Encoding swaps the entity for the
				// decompressing wrapper; other codings and responses without an entity pass
				// through unchanged.
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (HeaderElement codec : codecs) {
						if ("gzip".equalsIgnoreCase(codec.getName())) {
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						}
					}
				}
			}
		});
		return httpClient;
	}
	
	/**
	 * Returns the store saved after the last successful load, or the one given to setCookieStore,
	 * which may be null.
	 */
	@Override
	protected CookieStore getCookieStore() {
		return mCookieStore;
	}
	
	@Override
	protected void setCookieStore(CookieStore cookieStore) {
		// Set before run so the first client gets it; run applies it to each new client it
		// creates.
		this.mCookieStore = cookieStore;
	}
	
	/**
	 * Returning null selects the local path in loadMain instead of a network request.
	 */
	protected abstract HttpUriRequest createRequest();
	
	/**
	 * A null return is reported as a read error, and a thrown FileNotFoundException is reported
	 * without a retry.
	 */
	protected abstract InputStream readLocalXml() throws FileNotFoundException;
	
	protected abstract void writeLocalXml(String xml, String responseEncoding);
	
	/**
	 * Supplies the error text dispatched when readAndCreateData returns false.
	 */
	protected abstract String getXmlParseErrorString();
	
	/**
	 * gzipに対応している
	 */
	private static class GzipDecompressingEntity extends HttpEntityWrapper {
		
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}
		
		@Override
		public InputStream getContent() throws IOException {
			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();
			// GZIPInputStream reads the gzip header when constructed, so a body that is not gzip
			// fails here with an IOException, which loadMain handles as a retryable failure.
			return new GZIPInputStream(wrappedin);
		}
		
		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}
	}
}
