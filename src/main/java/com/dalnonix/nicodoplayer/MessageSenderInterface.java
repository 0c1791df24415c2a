/*
 * Contract for a comment sender: callers set the URL and listener, then queue posts with send or
 * sendNico, and each post ends in either onFinished, with the posted mail, body and vpos, or
 * onOccurredError.
 */
package com.dalnonix.nicodoplayer;

public interface MessageSenderInterface extends XmlLoaderInterface {
	public interface EventListener {
		public void onFinished(String mail, String body, int vpos);
		public void onOccurredError(String errorMessage);
	}
	
	public String getUrl();
	public void setUrl(String url);
	public boolean send(String mail, String body, int vpos, String movieId, String groupId);
	public boolean sendNico(String mail, String body, int vpos, String movieId, String threadId, String ticket, 
			String userId, int commentNo, boolean isPremium);
	public boolean isStarted();
	public void setEventListener(EventListener eventListener);
}
