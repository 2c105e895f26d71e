package org.pelviria.roastingintelligence.listener;

/**
 * Receives messages meant for the user.
 */
public interface MessageListener {

	public enum MessageType {
		FATAL, CRITICAL, ERROR, WARN, SUCCESS, INFO
	}

	public void publishMessage(MessageType type, String message);

}
