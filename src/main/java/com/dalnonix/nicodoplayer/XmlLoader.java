/*
 * Base for loaders that run one fetch job, either on a new thread named after the subclass or
 * posted to a Handler given at construction. startLoad runs only once until finish clears
 * mIsStarted. finish sets a volatile stop flag, wakes waiters on mSync, and waits up to three
 * seconds for the thread. If the thread is still alive, it calls shutdownNetwork and joins until
 * the thread ends. Concrete subclasses supply run and the hooks declared at the end, and use
 * mIsFinish, readEntityAndDecode and waitForNetworkError to stop early.
 */
package com.dalnonix.nicodoplayer;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.CookieStore;

public abstract class XmlLoader implements Runnable, XmlLoaderInterface {
	protected static final int NETWORK_IO_RETRY_COUNT = 3;							// ネットワークIO時のリトライ回数
	private static final int WAIT_FOR_NETWORK_ERROR = 3000;						// ネットワークIOリトライのwait(ms)
	private static final long WAIT_FINISH_WITHOUT_SHUTDOWN_MS = 3000;				// finish時にshutdownするまで(スレッドが終了するまで)の待ち(ms)
	
	private Thread mThread = null;
	
	protected int mNetworkIORetryCount;
	protected boolean mIsStarted = false;
	
	/**
	 * Volatile because the worker reads it while other threads set it.
	 */
	protected volatile boolean mIsFinish = false;
	protected final Object mSync = new Object();
	
	/**
	 * Held weakly so the loader does not keep the handler alive. If the handler has been
	 * collected, startLoad falls back to a thread.
	 */
	private WeakReference<Handler> mRefHandler;
	
	protected XmlLoader() {
		mRefHandler = null;
	}
	
	protected XmlLoader(Handler handler) {
		mRefHandler = new WeakReference<Handler>(handler);
	}
	
	@Override
	public void startLoad() {
		if(mIsStarted == false) {
			mIsStarted = true;
			mIsFinish = false;
			
			Handler handler = mRefHandler == null ? null : mRefHandler.get();
			if(handler == null) {
				String name = this.getClass().getSimpleName();
				if(TextUtils.isEmpty(name) == true) {
					mThread = new Thread(this);
				}else {
					mThread = new Thread(this, name);
				}
				
				mThread.start();
			}else {
				// The job runs on the handler's thread, and mThread stays null, so finish does not
				// join anything.
				handler.post(this);
			}
		}
	}
	
	public boolean isStarted() {
		return mIsStarted;
	}
	
	@Override
	public void finish() {
		setFinish();

		// Joins for up to 3000 ms first. If the thread is still alive, shutdownNetwork is called,
		// then the join is repeated without a limit, retrying after each interrupt.
		Thread thread = mThread;
		if(thread != null) {
			try {
				thread.join(WAIT_FINISH_WITHOUT_SHUTDOWN_MS);
			}catch(InterruptedException e) {
				e.printStackTrace();
			}
			
			if(thread.isAlive() == true) {
				shutdownNetwork();

				while(true) {
					try {
						thread.join();
						break;
					}catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			mThread = null;
		}
		
		mIsStarted = false;
	}
	
	@Override
	public void finishAsync(ExecutorService executorService, final CallbackMessage<Void, Void> callback) {
		// Already stopping: the callback is sent at once and no second finish runs.
		if(mIsFinish == true) {
			if(callback != null) {
				callback.sendMessageSuccess(null);
			}
			return;
		}
		
		// Setting the flag first makes a repeated finishAsync call take the early return above.
		setFinish();
		
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				finish();
				
				if(callback != null) {
					callback.sendMessageSuccess(null);
				}
			}
		});
	}
	
	@Override
	public void finishAsync(ExecutorService executorService, final CountDownLatch latch) {
		if(mIsFinish == true) {
			// The latch is counted down exactly once on either path, so a waiter counting one per
			// loader is always released.
			latch.countDown();
			return;
		}

		setFinish();
		
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				finish();
				
				latch.countDown();
			}
		});
	}
	/**
	 * Subclasses may override this; by default the body is read as UTF-8.
	 */
	protected String readEntityAndDecode(InputStream inDownload) throws IOException {
		return readEntityAndDecodeDefault(inDownload);
	}
	
	private String readEntityAndDecodeDefault(InputStream inDownload) throws IOException {
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(inDownload, "UTF-8");
			StringBuilder stringBody = new StringBuilder();
			
			char[] buf = new char[4096];
			// Reads 4096 characters at a time and stops early once mIsFinish is set, returning
			// only the part read so far.
			while(mIsFinish == false) {
				int length = in.read(buf, 0, buf.length);
				if(length < 0) {
					break;
				}
				
				stringBody.append(buf, 0, length);
			}
			return stringBody.toString();
		}catch (OutOfMemoryError e) {
			// Running out of memory on a large body becomes an IOException that callers already
			// handle.
			throw new IOException(e.getMessage());
		}finally {
			if(in != null) {
				try {
					in.close();
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void setFinish() {
		synchronized(mSync) {
			mIsFinish = true;
			mSync.notifyAll();
		}
	}
	
	/**
	 * Waits up to 3000 ms between network retries. The notifyAll in setFinish ends the wait early,
	 * and no wait happens at all once stopping has begun.
	 */
	protected void waitForNetworkError() {
		synchronized(mSync) {
			if(mIsFinish == false) {
				try {
					mSync.wait(WAIT_FOR_NETWORK_ERROR);
				}catch(InterruptedException e) {
				}
			}
		}
	}

	protected abstract CookieStore getCookieStore();
	protected abstract void setCookieStore(CookieStore cookieStore);
	protected abstract void shutdownNetwork();
	
	protected abstract boolean readAndCreateData(InputStream inDownload) throws IOException;
	protected abstract boolean createDataFromXml(String body);
	protected abstract void dispatchOnFinished();
	protected abstract void dispatchOnOccurredError(String errorMessage);
}
