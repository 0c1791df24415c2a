/*
 * Dialog that loads a movie list page for one of six tabs in a WebView, reads the rendered HTML
 * back through a JavaScript bridge, and rewrites it into a compact page for the caller. startLoad
 * shows the dialog, which runs onCreate to build the WebView and copy login cookies and onStart to
 * reset the retry state, then loads the URL for mTabIndex. When the page finishes, injected script
 * passes outerHTML to viewSource, which runs parse on the UI thread and hands the result to
 * onPageFinishedListener. A missing list section or a gateway block page triggers up to three
 * reloads, and load errors reach onReceivedErrorListener once.
 */
package com.dalnonix.nicodoplayer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonix.nicodoplayer.util.Util;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;

public class MovieListLoadingDialog extends Dialog {

    /**
     * Receives the rewritten, percent-escaped HTML from viewSource, on the UI thread.
     */
    public interface onPageFinishedListener{
        void onPageFinish(String html);
    }

    /**
     * Receives load failures of the current main URL, or code -1 with "exception error" when
     * onPageFinished throws and its retries are spent.
     */
    public interface onReceivedErrorListener{
        void onReceivedError(int errorCode, String description, String failingUrl);
    }

    /**
     * One start URL per tab index 0 to 5; setUrl overwrites only the current tab's entry, and the
     * array size fixes the valid index range.
     */
    private String[] mUrl = new String[6];
    private int mTabIndex = 0;
    private String mKeyword = "";
    /**
     * When false, parse deletes image URLs so thumbnails are left with empty sources.
     */
    private boolean mThumbnailEnable = false;
    /**
     * When true, parse turns the sort links into HTML comments.
     */
    private boolean seriesEnable = false;
    private onPageFinishedListener pageFinishListener = null;
    private onReceivedErrorListener receivedErrorListener = null;

    private WebView mWebView;
    /**
     * Set by parse once the list section was found, or by viewSource after giving up; stops
     * onPageFinished from reading the same load again.
     */
    private boolean mPageFinish = false;
    /**
     * Set once an error is reported; blocks further retries and error callbacks until onStart
     * clears it.
     */
    private boolean mError = false;
    /**
     * Reloads spent in this showing; every retry path stops at three.
     */
    private int mRetryCnt = 0;

    public MovieListLoadingDialog(Context context) {
        super(context);
        mUrl[0] = "https://www.nicovideo.jp/ranking/genre/all";
        mUrl[1] = "https://www.nicovideo.jp/newarrival";
        mUrl[2] = "https://www.nicovideo.jp/recent";
        mUrl[3] = "https://www.nicovideo.jp/my/history/video";
        mUrl[4] = "https://www.nicovideo.jp/my/mylist";
        mUrl[5] = "https://www.nicovideo.jp/my";
    }

    public void setSeriesEnable(boolean enable) {
        seriesEnable = enable;
    }

    public String getUrl() {
        return mUrl[mTabIndex];
    }

    public void setUrl(String url) {
        mUrl[mTabIndex] = url;
    }

    /**
     * tab1 to tab5 map to indices 0 to 4; any other id, including null, leaves the current index
     * unchanged.
     */
    public void setTabId(String tabId) {
        if(MovieListLoaderInterface.TAB_ID[0].equals(tabId))
            mTabIndex = 0;
        else if(MovieListLoaderInterface.TAB_ID[1].equals(tabId))
            mTabIndex = 1;
        else if(MovieListLoaderInterface.TAB_ID[2].equals(tabId))
            mTabIndex = 2;
        else if(MovieListLoaderInterface.TAB_ID[3].equals(tabId))
            mTabIndex = 3;
        else if(MovieListLoaderInterface.TAB_ID[4].equals(tabId))
            mTabIndex = 4;
    }

    /**
     * No bounds check: values outside 0 to 5 make getUrl, setUrl and startLoad throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setTabIndex(int tabIndex){ mTabIndex = tabIndex; }

    public int getTabIndex(){ return mTabIndex; }

    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }

    public void setThumbnailEnable(boolean thumbnailEnable) {
        mThumbnailEnable = thumbnailEnable;
    }


    public void setOnPageFinishedListener(onPageFinishedListener listener) {
        pageFinishListener = listener;
    }

    public void setOnReceivedErrorListener(onReceivedErrorListener listener) {
        receivedErrorListener = listener;
    }


    /**
     * show must come first: on the first call it runs onCreate, which creates mWebView, and every
     * call runs onStart, resetting the finish, error and retry flags before the load begins.
     */
    public void startLoad() {
        show();
        mWebView.loadUrl(mUrl[mTabIndex]);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //タイトル非表示

        setContentView(R.layout.daialog_spsi_loading);

        setCanceledOnTouchOutside(false);

        mWebView = (WebView) this.findViewById(R.id.webView);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        try {
            // Zoom stays supported, but reflection clears the settings object's private
            // mBuiltInZoomControls field; if that field is absent or inaccessible the exception is
            // ignored and the earlier setting stands.
            Field zoomControlsField = mWebView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
            zoomControlsField.setAccessible(true);
            zoomControlsField.set(mWebView.getSettings(), false);
        } catch (Exception e) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            mWebView.getSettings().setLoadWithOverviewMode(true);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge name must match the window.MovieListLoadingDialog call injected in
        // onPageFinished; it exposes viewSource to page script.
        mWebView.addJavascriptInterface(this, "MovieListLoadingDialog");
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");

        // Images are not fetched, but the markup read through viewSource still holds their URLs.
        mWebView.getSettings().setBlockNetworkImage(true);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, final String url) {
                try {
                    // Acts only for the URL the WebView currently shows, once per load, and only
                    // while a listener is set and the dialog is visible.
                    if(mWebView.getUrl() != null && mWebView.getUrl().equals(url) && !mPageFinish && pageFinishListener != null && isShowing()) {
                        // The script runs 100 ms later, so the checks are repeated in case the
                        // dialog was dismissed or the listener cleared in between.
                        mWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(pageFinishListener != null && isShowing()) {
                                    // Loading a javascript: URL runs the script in the current
                                    // page, sending the whole document markup to viewSource.
                                    String js = "javascript:window.MovieListLoadingDialog.viewSource(document.documentElement.outerHTML);";
                                    mWebView.loadUrl(js);
                                }
                            }
                        }, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception in the handler triggers a reload after one second, up to three
                    // times per showing; after that it is reported once as error -1 unless the
                    // page already finished.
                    if(mRetryCnt < 3 && !mError && isShowing()) {
                        mRetryCnt += 1;
                        mWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.reload();
                            }
                        }, 1000);
                    } else if (!mPageFinish && !mError && isShowing()) {
                        mError = true;
                        mWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (receivedErrorListener != null && isShowing())
                                    receivedErrorListener.onReceivedError(-1, "exception error", mWebView.getUrl());
                            }
                        }, 100);
                    }
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only failures of the main URL are reported, and only the first, since mError is
                // set before the delayed callback runs.
                if(receivedErrorListener != null && !mError && isShowing() && (mWebView.getUrl() != null && mWebView.getUrl().equals(failingUrl))) {
                    mError = true;
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(receivedErrorListener != null && isShowing())
                                receivedErrorListener.onReceivedError(errorCode, description, failingUrl);
                        }
                    }, 100);
                }
            }
        });
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Copies the cookies from ComApplication.getNicoLoginContext() into the WebView's cookie
        // store for the site, each with a one-hour max-age, so the pages load with that session.
        List<Cookie> cookies = ComApplication.getNicoLoginContext().getCookie().getCookies();
        for (Cookie cookie : cookies) {
            cookieManager.setCookie("https://www.nicovideo.jp", cookie.getName() + "=" + cookie.getValue() + "; max-age=3600");
        }
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each showing starts a fresh load cycle; clearing these lets onPageFinished, viewSource
        // and error reporting act again after an earlier showing finished or failed.
        mPageFinish = false;
        mError = false;
        mRetryCnt = 0;
    }

    /**
     * Takes the text between tab-specific markers, wraps it in a fixed 792px-wide page, strips
     * iframes, comment blocks and optionally image URLs, then percent-escapes the result.
     * mPageFinish is set only when the section is found, which is how viewSource tells success
     * from a retry case.
     */
    private String parse(String body) {
        // On failure the original body is returned (still escaped below)
        String result = body;
        try {
            String leftbox = "";
            String start;
            String end;
            // Tabs 0 and 3 have their own markers; every other tab uses the home_head heading and
            // also captures the leftbox block.
            if(mTabIndex == 0) {
                start = "<div class=\"thumb_col\" style=\"width:792px;overflow:auto;overflow-y:visible;overflow-x:visible;\">";
                end = "<div class=\"clearfix\"></div>";
            } else if(mTabIndex == 3) {
                start = "<div class=\"datablock\">";
                end = "<div style=\"text-align:center;\">";
            } else {
                start = "<h1 class=\"home_head\">";
                end = "<div style=\"text-align:center;\"></div>";
                leftbox = Util.subString(body, "<div id=\"leftbox\">", "<div class=\"sortnavi\">");
                // Falls back to the unquoted attribute form when the quoted markers give nothing.
                if (TextUtils.isEmpty(leftbox))
                    leftbox = Util.subString(body, "<div id=leftbox>", "<div class=sortnavi>");
            }
            String thumb = Util.subString(body, start, end);
            // An empty slice means the markers were not found: mPageFinish stays false, so
            // viewSource reloads or finally delivers the whole page.
            if (!TextUtils.isEmpty(thumb)) {
                String html = "<html><head>";
                html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />";
                html += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=792px, initial-scale=1.0, user-scalable=yes\">";
                html += "<link rel=\"stylesheet\" href=\"http://dalnonix.in/static/css/style_new.css\" type=\"text/css\">";
                html += "<link rel=\"stylesheet\" href=\"http://dalnonix.in/static/share/css/cndxh7DE250z1fc.css\" type=\"text/css\">";
                html += "<style type=\"text/css\"> body{ margin: 0; padding: 0; }</style>";
                // Tab 3 gets the datablock wrapper; the others open contentsArea, then topLayout
                // for tab 0, leftbox plus a reopened home_head heading for tabs 1 and 2, or
                // leftbox alone for tabs 4 and 5.
                if(mTabIndex == 3) {
                    html += "</head><body id=\"body_rank\"><div class=\"datablock\" style=\"width: 792px; text-align: left;\">";
                } else {
                    html += "</head><body>";
                    html += "<div id=\"contentsArea\">";
                    if(mTabIndex == 0) {
                        html += "<div id=\"topLayout\">";
                    } else if(mTabIndex == 1 || mTabIndex == 2) {
                        html += leftbox +"<h1 class=\"home_head\">";
                    } else {
                        html += leftbox;
                    }
                }
                html += thumb;
                // Closing mirrors the opening: tab 0 closes topLayout, the other non-3 tabs repeat
                // leftbox below the list, and all but tab 3 close contentsArea.
                if(mTabIndex != 3) {
                    if(mTabIndex == 0) {
                        html += "</div>";
                    } else {
                        html += leftbox;
                        html += "<br>";
                    }
                    html += "</div>";
                }
                html += "</body></html>";
                // The thumb table is centred at 99% width and each three-column cell gets a third
                // of it, for both attribute quoting styles.
                html = html.replace("<table id=\"thumb\">", "<table align=\"center\" width=99%>");
                html = html.replace("<table id=thumb>", "<table align=\"center\" width=99%>");
                html = html.replace("<td valign=\"top\" class=\"thumbblock_3colum\">", "<td valign=\"top\" class=\"thumbblock_3colum\" style=\"width:33%\">");
                if(seriesEnable) {
                    // Each sort link becomes an HTML comment that opens before the anchor and
                    // closes after its nofollow attribute, and the closing </a> that would follow
                    // is dropped.
                    html = html.replace("<a href=\"./?sort=", "<!--<a href=\"http://dalnonix.in/?sort=");
                    html = html.replace("<a href='./?sort=", "<!--<a href='http://dalnonix.in/?sort=");
                    html = html.replace("style=\"font-size:80%;\" rel=\"nofollow\">", "style=\"font-size:80%;\" rel=\"nofollow\">-->");
                    html = html.replace("style='font-size:80%;' rel=\"nofollow\">", "style='font-size:80%;' rel=\"nofollow\">-->");
                    html = html.replace("</a></div><span class=\"xmini\">", "</div><span class=\"xmini\">");
                    html = html.replace("</a></div><span class='xmini'>", "</div><span class='xmini'>");
                }
                // Drops the small-font style from every remaining nofollow link.
                html = html.replace("style=\"font-size:80%;\" rel=\"nofollow\">", "rel=\"nofollow\">");
                html = html.replace("style='font-size:80%;' rel=\"nofollow\">", "rel=\"nofollow\">");

                // Each pass removes the first iframe with an id, and every identical copy, up to
                // its nearest </iframe>; DOTALL lets the match span lines, and the loop ends when
                // none is left.
                while (true) {
                    Pattern p = Pattern.compile("<iframe id=.*?</iframe>", Pattern.DOTALL);
                    Matcher m = p.matcher(html);
                    if (m.find()) {
                        html = html.replace(m.group(), "");
                    } else {
                        break;
                    }
                }

                while (true) {
                    // Same removal for anchors to the host in this pattern, up to the following
                    // thumbcommentback div; .? allows an optional quote around the class.
                    Pattern p = Pattern.compile("<a href=.?http://www.amazon.co.jp.*?<div class=.?thumbcommentback.?>", Pattern.DOTALL);
                    Matcher m = p.matcher(html);
                    if (m.find()) {
                        html = html.replace(m.group(), "");
                    } else {
                        break;
                    }
                }

                while (true) {
                    // Removes each thumbcomment div up to the first </div> after it.
                    Pattern p = Pattern.compile("<div class=.?thumbcomment.?>.*?</div>", Pattern.DOTALL);
                    Matcher m = p.matcher(html);
                    if (m.find()) {
                        html = html.replace(m.group(), "");
                    } else {
                        break;
                    }
                }

                if(!mThumbnailEnable) {
                    if (mTabIndex == 0) {
                        while (true) {
                            // For tab 0, a src after a quote whose preceding character is not t is
                            // reduced to its bare URL, which is then deleted everywhere. Example:
                            // x" src="URL" loses the first three characters, then src= and the
                            // quotes, leaving URL; deleting it leaves src="", which no longer
                            // matches, so the loop ends.
                            Pattern p = Pattern.compile("[^t]\" src=['\"]http.*?['\"]");
                            Matcher m = p.matcher(html);
                            if (m.find()) {
                                String img = m.group();
                                img = img.substring(3);
                                img = img.replace("src=", "");
                                img = img.replace("'", "");
                                img = img.replace("\"", "");
                                html = html.replace(img, "");
                            } else {
                                break;
                            }
                        }
                    }

                    while (true) {
                        // Then, for every tab, the same deletion for an img that directly follows
                        // a nofollow anchor.
                        Pattern p = Pattern.compile("rel=\"nofollow\"><img src=['\"]http.*?['\"]");
                        Matcher m = p.matcher(html);
                        if (m.find()) {
                            String img = m.group();
                            img = img.replace("rel=\"nofollow\"><img src=", "");
                            img = img.replace("'", "");
                            img = img.replace("\"", "");
                            html = html.replace(img, "");
                        } else {
                            break;
                        }
                    }
                }

                // Tab 3's fixed widths are narrowed to fit the 792px viewport: 1000 and 960 become
                // 792, and 240-wide cells become 200.
                if(mTabIndex == 3) {
                    html = html.replace("style=\"width:1000px", "style=\"width:792px");
                    html = html.replace("<table width=\"960\">", "<table width=\"792px\">");
                    html = html.replace("<td width=\"240\">", "<td width=\"200px\">");
                }

                result = html;
                mPageFinish = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // % is escaped first so the %23, %5c and %3f added after it are not escaped again; for
            // example 50%# becomes 50%25%23.
            result = result.replace("%", "%25");
            result = result.replace("#", "%23");
            result = result.replace("\\", "%5c");
            result = result.replace("?", "%3f");
        }

        return result;
    }

    /**
     * Page script calls this on a background thread, so the work is posted to the WebView's UI
     * thread; src is the full outerHTML.
     */
    @JavascriptInterface
    public void viewSource(final String src) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if(pageFinishListener != null && isShowing()) {
                    // A gateway incident page counts as a failed load and is reloaded, up to three
                    // times while no error has been reported.
                    if (src.contains("Incident Id: DDoS Gateway")) {
                        if(mRetryCnt < 3 && !mError) {
                            mRetryCnt += 1;
                            mWebView.reload();
                        }
                    } else {
                        String html = parse(src);
                        // parse set mPageFinish when it found the list; otherwise reload up to
                        // three times, and after that deliver the escaped whole page anyway,
                        // marking the load finished.
                        if (mPageFinish) {
                            pageFinishListener.onPageFinish(html);
                        } else if (mRetryCnt < 3 && !mError) {
                            mRetryCnt += 1;
                            mWebView.reload();
                        } else {
                            mPageFinish = true;
                            pageFinishListener.onPageFinish(html);
                        }
                    }
                }
            }
        });
    }
}
