/*
 * Fetches a user's upload list or mylist list as JSON over HTTP and turns it into a complete HTML
 * page stored in mBody. The request is built by createRequest from the base URL chosen by
 * mTabIndex plus mUserId. readAndCreateData decodes the response and passes it to
 * createDataFromXml, which calls parse to sort the items and render them. The outcome is reported
 * through the EventListener by dispatchOnFinished or dispatchOnOccurredError. The tab, user id,
 * sort kind and thumbnail flag must be set before loading, because createRequest and parse read
 * those fields only when they run.
 */
package com.dalnonix.nicodoplayer;

import com.dalnonix.nicodoplayer.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class NicoUserListLoader extends HttpXmlLoader implements
        XmlLoaderInterface {
	private String mBody;
    private EventListener mEventListener;
    /**
     * Two base URLs indexed by mTabIndex, with mUserId appended directly. Index 0 is rendered by
     * parse as video cards and index 1 as mylist rows. A tab value outside 0..1 makes
     * createRequest and readLocalXml throw an index exception.
     */
    private String[] mUrl = new String[2];
    /**
     * Selects both the URL and the rendering branch in parse: 0 renders video cards, and any other
     * value renders mylist rows.
     */
    private int mTabIndex = 0;
    private String mUserId = "";
    /**
     * Comparator case index. Tab 0 accepts 0–9 and other tabs accept 0–3. Even values sort
     * ascending and odd values sort the same key descending. An unmatched value makes every pair
     * compare equal.
     */
    private int mSortKind = 0;
    /**
     * When false, parse leaves out the lazy-load scripts and removes image source URLs from the
     * page.
     */
    private boolean mThumbnailEnable = true;

    public NicoUserListLoader() {
        mUrl[0] = "https://flapi.nicovideo.jp/api/watch/uploadedvideo?user_id=";
        mUrl[1] = "https://flapi.nicovideo.jp/api/watch/uservideo?user_id=";
    }

    /**
     * Returns the percent-escaped page built by parse, or null if nothing has been loaded yet.
     */
    public String getBody() {
        return mBody;
    }

    public void setTabId(int tabId) {
    	mTabIndex = tabId;
    }

    public String getUserId() {
    	return mUserId;
    }

    public void setUserId(String userId) {
    	mUserId = userId;
    }

    public int getSortKind() {
        return mSortKind;
    }

    public void setSortKind(int sortKind) {
        mSortKind = sortKind;
    }

    public void setThumbnailEnable(boolean thumbnailEnable) {
        mThumbnailEnable = thumbnailEnable;
    }

    /**
     * Builds the body markup in data, wraps it in a head and style block, and stores the result in
     * mBody. If JSON parsing or any item access throws, the exception is printed and mBody keeps
     * the raw body assigned at the start. The finally block escapes whatever mBody holds at that
     * point.
     */
    private void parse(String body) {
        try {
            // Assigned first so that mBody already holds the raw text if any later step throws.
            mBody = body;
            StringBuffer data = new StringBuffer();
            data.append("<!-- content --><div class=\"content\" id=\"history\"><div class=\"articleBody\"><div id=\"historyList\">");

            JSONObject rootObject = new JSONObject(mBody);
            // A missing "list" key and an empty array both produce the same notice div instead of
            // items.
            if(rootObject.has("list") == false) {
                data.append("<div class=\"notice\">公開されていません。</div>");
            }
            else {
                JSONArray listItem = rootObject.getJSONArray("list");
                if (listItem == null || listItem.length() == 0) {
                    data.append("<div class=\"notice\">公開されていません。</div>");
                }
                else {
                    if(mTabIndex == 0) {
                    // Util.sort returns the reordered array, and that array replaces listItem
                    // before the loop renders it.
                    listItem = Util.sort(listItem, new Comparator() {
                            public int compare(Object object1, Object object2) {
                                int compare = 0;
                                JSONObject ja = (JSONObject)object1;
                                JSONObject jb = (JSONObject)object2;
                                try {
                                    // Keys are chosen by pairs. Cases 0/1 compare first_retrieve
                                    // and 2/3 compare title as lowercased strings. Cases 4/5 use
                                    // view_counter, 6/7 num_res and 8/9 mylist_counter, each
                                    // parsed as an int with "0" when the key is absent. Negation
                                    // flips the direction. For example, view counts "120" and "45"
                                    // give 75 under case 4, so the 45 item sorts first, and give
                                    // -75 under case 5.
                                    switch(mSortKind) {
                                        case 0://開始順
                                            compare = ja.optString("first_retrieve", "").toLowerCase().compareTo(jb.optString("first_retrieve", "").toLowerCase());
                                            break;
                                        case 1:
                                            compare = -ja.optString("first_retrieve", "").toLowerCase().compareTo(jb.optString("first_retrieve", "").toLowerCase());
                                            break;
                                        case 2://タイトル順
                                            compare = ja.optString("title", "").toLowerCase().compareTo(jb.optString("title", "").toLowerCase());
                                            break;
                                        case 3:
                                            compare = -ja.optString("title", "").toLowerCase().compareTo(jb.optString("title", "").toLowerCase());
                                            break;
                                        case 4://再生順
                                            compare = Integer.parseInt(ja.optString("view_counter", "0")) - Integer.parseInt(jb.optString("view_counter", "0"));
                                            break;
                                        case 5:
                                            compare = -(Integer.parseInt(ja.optString("view_counter", "0")) - Integer.parseInt(jb.optString("view_counter", "0")));
                                            break;
                                        case 6://コメント順
                                            compare = Integer.parseInt(ja.optString("num_res", "0")) - Integer.parseInt(jb.optString("num_res", "0"));
                                            break;
                                        case 7:
                                            compare = -(Integer.parseInt(ja.optString("num_res", "0")) - Integer.parseInt(jb.optString("num_res", "0")));
                                            break;
                                        case 8://マイリスト順
                                            compare = Integer.parseInt(ja.optString("mylist_counter", "0")) - Integer.parseInt(jb.optString("mylist_counter", "0"));
                                            break;
                                        case 9:
                                            compare = -(Integer.parseInt(ja.optString("mylist_counter", "0")) - Integer.parseInt(jb.optString("mylist_counter", "0")));
                                            break;
                                    }
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                                return compare;
                            }
                        });
                        // Each item becomes one card. The img src is a placeholder and the real
                        // thumbnail URL sits in data-original for the lazy-load script. Text goes
                        // through escapeHtml, and the three counters are formatted with locale
                        // grouping, so "12345" renders as 12,345 in an English locale. A missing
                        // key or a non-string counter throws here, which ends parse through the
                        // outer catch.
                        for(int i = 0; i < listItem.length(); i++) {
                            JSONObject itemData = listItem.getJSONObject(i);
                            data.append("<div class=\"outer\"><div class=\"thumbContainer\"><a href=\"https://www.nicovideo.jp/watch/"+ escapeHtml(String.valueOf(itemData.get("id"))) + "\">" + "<img src=\"https://nicovideo.cdn.nimg.jp/web/images/1x1.gif\" data-original=\""+ escapeHtml((String) itemData.get("thumbnail_url")) + "\" class=\"video\" /></a><span class=\"videoTime\">" + escapeHtml((String) itemData.get("length")) + "</span></div><h1 style=\"font-size:108%\"><a href=\"https://www.nicovideo.jp/watch/"+ escapeHtml(String.valueOf(itemData.get("id"))) +"\">"+ escapeHtml(String.valueOf(itemData.get("title"))) +"</a></h1><div class=\"section\"><ul class=\"metadata\"><li class=\"play\">再生:" + NumberFormat.getNumberInstance().format(Integer.parseInt((String) itemData.get("view_counter"))) + "</li><li class=\"comment\">コメント:" + NumberFormat.getNumberInstance().format(Integer.parseInt((String) itemData.get("num_res"))) + "</li><li class=\"mylist\">マイリスト:" + NumberFormat.getNumberInstance().format(Integer.parseInt((String) itemData.get("mylist_counter"))) + "</li><li class=\"posttime\">" + escapeHtml(itemData.getString("first_retrieve")) + " 投稿</li></ul></div></div>");
                        }
                    }
                    else {
                        listItem = Util.sort(listItem, new Comparator() {
                            public int compare(Object object1, Object object2) {
                                int compare = 0;
                                JSONObject ja = (JSONObject)object1;
                                JSONObject jb = (JSONObject)object2;
                                try {
                                    // Mylist keys: cases 0/1 compare id as lowercased strings, so
                                    // "10" sorts before "9". Cases 2/3 compare name.
                                    switch(mSortKind) {
                                        case 0://ID順
                                            compare = ja.optString("id", "").toLowerCase().compareTo(jb.optString("id", "").toLowerCase());
                                            break;
                                        case 1:
                                            compare = -ja.optString("id", "").toLowerCase().compareTo(jb.optString("id", "").toLowerCase());
                                            break;
                                        case 2://タイトル順
                                            compare = ja.optString("name", "").toLowerCase().compareTo(jb.optString("name", "").toLowerCase());
                                            break;
                                        case 3:
                                            compare = -ja.optString("name", "").toLowerCase().compareTo(jb.optString("name", "").toLowerCase());
                                            break;
                                    }
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                                return compare;
                            }
                        });
                        for(int i = 0; i < listItem.length(); i++) {
                            JSONObject itemData = listItem.getJSONObject(i);
                            // The description is escaped before its newlines become <br>, so the
                            // inserted <br> tags are the only live markup taken from it.
                            data.append("<div class=\"outer\"><h1 style=\"font-size:108%\"><a href=\"https://www.nicovideo.jp/mylist/"+ escapeHtml(String.valueOf(itemData.get("id"))) +"\">"+ escapeHtml(String.valueOf(itemData.get("name"))) +"</a></h1><div class=\"section\"><ul class=\"metadata2 metadata\"><li class=\"comment\">コメント:"+ escapeHtml((String) itemData.get("description")).replace("\n", "<br>") + "</ul></div></div>");
                        }
                    }
                }
                data.append("</div></div></div><!-- //content -->");
            }

            // The head sets a fixed 480px viewport and links a remote stylesheet. The inline style
            // block appended below overrides its widths, margins and padding.
            String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=480px, initial-scale=1.0, user-scalable=yes\"><link href=\"http://uni.res.nimg.jp/css/zero_my/my.css?150120\" rel=\"stylesheet\">";
            //サムネイル表示ON
            if(mThumbnailEnable) {
            	// jQuery plus the lazyload plugin copy each img's data-original into src when the
            	// image scrolls into view.
            	html += "<script type=\"text/javascript\" src=\"https://scripts.example/js/jquery-1.10.1.min.js\"></script><script type=\"text/javascript\" src=\"https://scripts.example/js/jquery.lazyload.min.js\"></script><script type=\"text/javascript\">$(document).ready(function(){$(\"img\").lazyload();});</script>";
            }
            html += "<style type=\"text/css\">h3 {margin: 0 !important;}.articleBody {width: auto !important;padding: 0 !important;margin: 0 !important;}.outer {width: auto !important;padding: 0 !important;margin: 0 !important;}.section {width: auto !important;padding: 0 !important;margin: 0 !important;float: none !important;}.notice p {margin: 2px 0 !important;font-size: 88%;}.posttime {margin-bottom: 0 !important;font-size: 88%;}ul.metadata2 {display: block !important;}</style></head><body>" + data.toString() + "</body></html>";

            //サムネイル表示OFF
            if(!mThumbnailEnable){
                // Matches each img tag whose quoted src starts with http. The quote-free URL is
                // then removed from the whole html string wherever that text occurs.
                Pattern p = Pattern.compile("<img src=['\"]http.*?['\"]");
                Matcher m = p.matcher(html);
                while(m.find()) {
                    String thumbnailUrl = m.group().replace("<img src=", "").replace("'", "").replace("\"", "");
                    html = html.replace(thumbnailUrl, "");
                }
            }
            mBody = html;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // % is replaced first so the % signs added by the next three replacements are not
            // escaped again. For example, "a#b" becomes "a%23b" rather than "a%2523b".
            mBody = mBody.replace("%", "%25");
            mBody = mBody.replace("#", "%23");
            mBody = mBody.replace("\\", "%5c");
            mBody = mBody.replace("?", "%3f");
        }
    }

    /**
     * Replaces &, <, >, double quote and single quote with entities, and returns an empty string
     * for null. For example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    @Override
    protected HttpUriRequest createRequest() {
        // Returns null when the selected URL does not start with http. Otherwise it returns a GET
        // to the base URL plus mUserId, sent with a desktop browser User-Agent.
        HttpGet httpRequest = null;
        if (mUrl[mTabIndex].startsWith("http") || mUrl[mTabIndex].startsWith("https")) {
            httpRequest = new HttpGet(mUrl[mTabIndex] + mUserId);
            httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            httpRequest.addHeader("Connection", "keep-alive");
        }
        return httpRequest;
    }

    @Override
    public InputStream readLocalXml() throws FileNotFoundException {
    	if(mUrl[mTabIndex].startsWith("file://")) {
    		mUrl[mTabIndex] = mUrl[mTabIndex].replace("file://", "");
    	}
        return new FileInputStream(mUrl[mTabIndex]);
    }

    @Override
    public void writeLocalXml(String filePath, String xmlBody) {
        // DO NOTHING
    }

    @Override
    protected boolean createDataFromXml(String xmlBody) {
        // Always reports success, because parse catches its own exceptions. An unparsable body
        // therefore leaves the escaped raw text in mBody instead of failing the load.
        parse(xmlBody);
        return true;
    }

    @Override
    protected void dispatchOnFinished() {
        // With no listener set, the finished and error events are dropped.
        if (mEventListener != null) {
            mEventListener.onFinished(this);
        }
    }

    @Override
    protected void dispatchOnOccurredError(String errorMessage) {
        if (mEventListener != null) {
            mEventListener.onOccurredError(this, errorMessage);
        }
    }
    @Override
    protected boolean readAndCreateData(InputStream inDownload)
            throws IOException {
        // Reads and decodes the whole stream into one string before handing it to parse, which
        // reads it as JSON.
        String xmlBody = readEntityAndDecode(inDownload);
        return createDataFromXml(xmlBody);
    }

    @Override
    protected String getXmlParseErrorString() {
        return "User List XML parse failed";
    }

    public void setEventListener(EventListener eventListener) {
        this.mEventListener = eventListener;
    }
    @Override
    public void setCookie(CookieStore cookieStore) {
        setCookieStore(cookieStore);
    }

    @Override
    public CookieStore getCookie() {
        return getCookieStore();
    }

    /**
     * Both callbacks receive the loader itself, so one listener can read getBody or getUserId from
     * whichever loader finished.
     */
    public static interface EventListener {
        void onFinished(NicoUserListLoader loader);
        void onOccurredError(NicoUserListLoader loader, String errorMessage);
    }
}
