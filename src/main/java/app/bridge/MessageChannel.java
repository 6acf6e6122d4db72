/*
 * Something that sends form-feed-separated messages to the page, as the media listeners do through
 * the player and recorder modules. BridgeModule's queueMessage fulfils it.
 */
package app.bridge;

public interface MessageChannel {
	void queueMessage(String message);
}
