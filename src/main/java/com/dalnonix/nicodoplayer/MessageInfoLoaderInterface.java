package com.dalnonix.nicodoplayer;

import java.util.List;

/**
 * Finds the comment thread of a movie: on the dalnonix server by movie id or by file name, or on
 * a nosub watch page. The comment loader then reads that thread.
 */
public interface MessageInfoLoaderInterface extends XmlLoaderInterface {

	/**
	 * One comment group of a dalnonix movie. A group is enabled when its share level is within
	 * the loader's comment share setting.
	 */
	class GroupInfo {
		public int groupId;
		public boolean enable;
	}

	public interface EventListener {
		public void onFinished(MessageInfoLoaderInterface messageInfoLoader);
		public void onOccurredError(MessageInfoLoaderInterface messageInfoLoader, String errorMessage);
	}

	public void setEventListener(EventListener eventListener);

	/**
	 * R.string.dalnonix_url, or a nosub watch page.
	 */
	public void setUrl(String url);
	/**
	 * Looked up by id when not empty, else by file name.
	 */
	public void setMovieId(String movieId);
	/**
	 * A local file's name URL-encoded, or a site video's title as it is.
	 */
	public void setFileName(String fileName);
	public String getMovieId();
	/**
	 * 0 nothing found on dalnonix, 1 a dalnonix movie, 2 a nosub movie.
	 */
	public int getCommentType();
	/**
	 * Comments in the enabled groups, at most maxLastRes.
	 */
	public int getLastRes();
	public List<GroupInfo> getGroupInfos();
	public int getGroupInfosSize();
	public int getGroupInfosEnableSize();
	/**
	 * The movie's own comment group, where one's comments go.
	 */
	public int getGroupId();
	/**
	 * The nosub player id of the movie.
	 */
	public String getSourceId();
}
