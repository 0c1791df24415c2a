/*
 * Shared contract and constants for movie list loaders: six tab id strings, numeric site ids,
 * setters a caller fills in before loading, and an EventListener that receives either a finished
 * or an error callback carrying the loader itself.
 */
package com.dalnonix.nicodoplayer;

public interface MovieListLoaderInterface extends XmlLoaderInterface{

    /**
     * MovieListLoadingDialog.setTabId maps the first five of these ids to tab indices 0 to 4.
     */
    String[] TAB_ID = new String[]{"tab1", "tab2", "tab3", "tab4", "tab5", "tab6"};

    int SITE_ID_DALNONIX = 0;
    int SITE_ID_NOSUB = 1;
    int SITE_ID_SAYMOVE = 2;
    int SITE_ID_MOMOIRO = 3;
    int SITE_ID_B9DM = 4;
    int SITE_ID_ANITUBE = 5;
    int SITE_ID_KISSANIME = 6;
    int SITE_ID_FC2 = 7;
    int SITE_ID_NICO = 8;

    void setTabId(String tabId);

    void setThumbnailEnable(boolean thumbnailEnable);

    void setEventListener(EventListener listener);

    String getUrl();

    void setUrl(String url);

    String getKeyword();

    void setKeyword(String keyword);

    String getBody();


    interface EventListener {
        void onFinished(MovieListLoaderInterface object);
        void onOccurredError(MovieListLoaderInterface object, String message);
    }
}
