package com.dalnonix.nicodoplayer;

import java.util.List;
import java.util.Vector;

/**
 * Loader of the comments of one movie, from a comment server or from a saved comment file, with
 * the NG comments left out.
 */
public interface MessageLoaderInterface extends XmlLoaderInterface {
	/** コメントをサーバーから取得 */
	int COMMENT_GET_TO_SERVER = 0;
	/** コメントをローカルファイルから取得 */
	int COMMENT_GET_TO_LOCAL = 1;

	/** コメントの種別（0は不明） */
	int COMMENT_TYPE_UNKNOWN = 0;
	int COMMENT_TYPE_DALNONIX = 1;
	int COMMENT_TYPE_NOSUB = 2;
	int COMMENT_TYPE_SAYMOVE = 3;
	int COMMENT_TYPE_MOMOVIDEO = 4;
	int COMMENT_TYPE_NICO = 5;

	public interface EventListener {
		public void onFinished(MessageLoaderInterface messageLoader);
		public void onOccurredError(MessageLoaderInterface messageLoader, String errorMessage);
	}

	public void setEventListener(EventListener eventListener);

	/**
	 * The server address, or the comment file's path when commentGetTo is 1. Also forgets the
	 * post data, which belongs to one address.
	 */
	public void setUrl(String url);
	public void setMovieId(String movieId);
	public String getMovieId();
	/**
	 * Sent as the body of a POST; without it the address is fetched with GET.
	 */
	public void setPostaData(String postData);
	/**
	 * Where the reply is kept, marked with its source and movie id; empty keeps nothing.
	 */
	public void setCacheXmlPath(String cacheXmlPath);
	/**
	 * How many comments the thread holds (0 when unknown); the request asks for at most
	 * maxLastRes of them.
	 */
	public void setLastRes(int lastRes);
	public void setMaxLastRes(int maxLastRes);
	public void setCommentGetTo(int commentGetTo);
	public int getCommentGetTo();
	/**
	 * 1 when the comments are fetched to be saved beside the movie: the kept reply then stays
	 * after the process ends. 0 (the player) keeps it only for the process.
	 */
	public void setCommentGetFrom(int commentGetFrom);
	/**
	 * The comment groups to ask the dalnonix server for; null asks for the movie's own group.
	 */
	public void setGroupInfos(List<MessageInfoLoaderInterface.GroupInfo> groupInfos);

	public void setNgIdRegistry(NgIdRegistry ngIdRegistry);
	public NgIdRegistry getNgIdRegistry();
	public void setNgWordRegistry(NgWordRegistry ngWordRegistry);
	public NgWordRegistry getNgWordRegistry();
	public void setNgCommandRegistry(NgCommandRegistry ngCommandRegistry);
	/**
	 * Draws every comment as a plain one, whatever its mail says.
	 */
	public void setDisableCommand(boolean disableCommand);
	/**
	 * Shared NG: leaves out comments whose user id or text so many viewers have marked NG.
	 */
	public void setShareNg(boolean shareNg);
	public void setShareNgIdThreshold(int shareNgIdThreshold);
	public void setShareNgWordThreshold(int shareNgWordThreshold);
	/**
	 * 0 off, 1 weak, 2 medium, 3 strong: the score at or under which a comment is left out.
	 */
	public void setShareNgLevel(int shareNgLevel);
	/**
	 * Comments longer than this are left out; 0 is no limit.
	 */
	public void setNgWordLength(int ngWordLength);
	/**
	 * Lets comments of several lines (AA) through the length limit.
	 */
	public void setNgWordLengthAA(boolean ngWordLengthAA);
	public void setLawnMowersEnable(boolean lawnMowersEnable);
	/**
	 * A run of this string ("www") is shortened to one.
	 */
	public void setLawnMowersString(String lawnMowersString);

	public Vector<MessageChat> getChats();
	public void setChats(Vector<MessageChat> chats);
	public int getChatsSize();
	public void clearChats();
	public int getCommentType();
	public String getTicket();
	public int getLastCommentNo();
}
