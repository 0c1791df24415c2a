/*
 * Declares the accessors of a movie-information loader, plus SourceInfo, a plain holder for one
 * playable source with helpers that format its size and memo for display. The int constants name a
 * parse type and where the information was fetched from; getMovieInfoGetTo() reports the latter.
 * Results and errors arrive through EventListener, which receives the loader itself.
 */
package com.dalnonix.nicodoplayer;

import android.text.TextUtils;

import java.util.List;

public interface MovieInfoLoaderInterface extends XmlLoaderInterface {

    class SourceInfo {
        public String movieUrl;
        public String movieWidth;
        public String movieHeight;
        public String movieTime;
        public String movieBitrate;
        public String audioBitrate;
        public String addDate;
        public String memo;
        public String sourceId;
        public String pageUrl;

        /**
         * Gives "W×H" when both sizes are non-empty and "0×0" otherwise, then appends " (memo)"
         * when memo is non-empty: 640, 360 and memo "hd" give "640×360 (hd)".
         */
        public String getDetail() {
            String detail;
            if (TextUtils.isEmpty(movieWidth) == false && TextUtils.isEmpty(movieHeight) == false) {
                detail = movieWidth + "×" + movieHeight;
            } else {
                detail = "0×0";
            }

            if (TextUtils.isEmpty(memo) == false) {
                detail += " (" + memo + ")";
            }

            return detail.trim();
        }

        /**
         * Requires memo to be non-null; getDetail, by contrast, checks it first.
         */
        public String getMemo() {
            return memo.trim();
        }
    }

    int PARSE_TYPE_HTML = 0;
    int PARSE_TYPE_XML = 1;
    int MOVIE_INFO_GET_TO_SERVER = 0;
    int MOVIE_INFO_GET_TO_LOCAL = 1;

    Boolean isDelete();
    String getDeleteReason();
    String getMovieId();
    String getMovieUrl();
    String getMovieSize();
    String getMovieBitrate();
    String getAudioBitrate();
    String getMovieTime();
    String getImgUrl();
    String getImgExt();
    String getTitle();
    String getViewCnt();
    String getMylistCnt();
    String getCommentCnt();
    String getAuthorTag();
    String getUserTag();
    String getUserComment();
    String getAuthorComment();
    String getAuthor();
    String getAddDate();
    String getCommentDate();
    String getPageUrl();
    int getSourceInfoSize();
    List<SourceInfo> getSourceInfo();
    void setUrl(String url);
    int getMovieInfoGetTo();
    void setEventListener(EventListener eventListener);
    String getFilePath(String dir);
    
    public interface EventListener {
        public void onFinished(MovieInfoLoaderInterface movieInfoLoader);
        public void onOccurredError(MovieInfoLoaderInterface movieInfoLoader, String errorMessage);
    }
}
