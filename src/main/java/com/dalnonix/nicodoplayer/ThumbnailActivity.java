/*
 * Shows one image, whose URL arrives as the launching intent's data, centred on black in a
 * WebView, and lets the user hand that URL to another app. onCreate wraps the URL in a small
 * generated page. A tap is routed through shouldOverrideUrlLoading. A long press either calls
 * startImageActivity at once or, for an image inside a link, asks the WebView for the link
 * address, which comes back as a message to handleMessage. onDestroy blanks the WebView and
 * releases the handler wrapper.
 */
package com.dalnonix.nicodoplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

public class ThumbnailActivity extends AdViewActivity implements Handler.Callback {
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF: {
			// The link address arrives in the message's data bundle under the key url; a null or
			// empty value is ignored by startImageActivity.
			String url = msg.getData().getString("url");
			startImageActivity(url);
			break;
		}
		default:
			break;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String url = intent.getDataString();
		// Without a data URL there is nothing to show, so the activity ends before any layout is
		// set.
		if (TextUtils.isEmpty(url)) {
			finish();
		} else {
			setContentView(R.layout.activity_thumbnail);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}

			WebView webView = (WebView) findViewById(R.id.webView1);
			registerForContextMenu(webView);

			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);

			try {
				// Writes false into a private field of the settings object. If the field is absent
				// or cannot be set, the catch instead hides the on-screen zoom buttons, but only
				// on API 11 and later.
				Field zoomControlsField = webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
				zoomControlsField.setAccessible(true);
				zoomControlsField.set(webView.getSettings(), false);
			} catch (Exception e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					webView.getSettings().setDisplayZoomControls(false);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				webView.getSettings().setLoadWithOverviewMode(true);
			}
			webView.getSettings().setUseWideViewPort(true);

			webView.setInitialScale(1);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					startImageActivity(url);
					return true;
				}
			});

			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					WebView webView = (WebView) v;
					WebView.HitTestResult hr = webView.getHitTestResult();
					// For an image wrapped in a link, getExtra gives the image source, so the link
					// target is fetched asynchronously instead; every other hit type uses getExtra
					// directly.
					if (hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
						webView.requestFocusNodeHref(mHandler.obtainMessage(HandlerWrapper.MSG_ID_REQUEST_FOUCUS_NODE_HREF));
					} else {
						startImageActivity(hr.getExtra());
					}
					return true;
				}
			});

			// HTML属性に埋め込むためエスケープ
			String escapedUrl = TextUtils.htmlEncode(url);

			// The page makes html a table and body its single cell, so the image sits in the
			// middle both ways. The link and the image share the same escaped URL, so a tap
			// reopens the image URL itself.
			String html = 
				  "<html>\n"
				+ "<head>\n"
				+ "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, initial-scale=1.0, user-scalable=yes\">\n"
				+ "<style type=\"text/css\">\n"
				+ "html, body {\n"
				+ "  width: 100%;\n"
				+ "  height: 100%;\n"
				+ "  margin: 0;\n"
				+ "  padding: 0;\n"
				+ "}\n"
				+ "html {\n"
				+ "  display: table;\n"
				+ "}\n"
				+ "body {\n"
				+ "  display: table-cell;\n"
				+ "  text-align: center;\n"
				+ "  vertical-align: middle;\n"
				+ "  background-color: #000000;\n"
				+ "}\n"
				+ "</style>\n"
				+ "</head>\n"
				+ "<body>\n" 
				+ "  <div><p><a href=\"" + escapedUrl + "\"><img src=\"" + escapedUrl + "\" width=\"90%\"></a></p></div>\n" 
				+ "</body>\n"
				+ "</html>";
			
			// loadData reads the data as a URI, so '%' and '#' are escaped as the list loaders do.
			html = html.replace("%", "%25");
			// The percent sign has to be replaced first: doing the hash first would turn each #
			// into %23, and the later pass would then make that %2523.
			html = html.replace("#", "%23");
			webView.loadData(html, "text/html; charset=utf-8", "utf-8");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	void startImageActivity(String url) {
		if (!TextUtils.isEmpty(url)) {
			try {
				Intent intentThumbnail = new Intent();
				intentThumbnail.setDataAndType(Uri.parse(url), "image/*");
				startActivity(intentThumbnail);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Intent intentThumbnail = new Intent();
					intentThumbnail.setData(Uri.parse(url));
					startActivity(intentThumbnail);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

@Override
	public void onDestroy() {
		super.onDestroy();

		// Any exception here is printed and swallowed, so a failed step skips the rest of the
		// cleanup without stopping destruction.
		try {
			WebView webView = (WebView)findViewById(R.id.webView1);
			DestroyWebView(webView);
			
			mHandler.release();
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// WebViewの破棄
	private void DestroyWebView(WebView webView) {
		if (webView != null) {
			try {
				// Pairs with registerForContextMenu in onCreate.
				unregisterForContextMenu(webView);
				// リソース移行
				webView.loadUrl("about:blank");
				// キャッシュのクリア
				webView.clearCache(false);
				// WebViewの履歴をクリア
				webView.clearHistory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
