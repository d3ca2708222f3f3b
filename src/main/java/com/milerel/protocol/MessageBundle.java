/*
 * Groups parsed messages with a label and timestamp. getMessages returns the internal list itself.
 * getTimestamp adds EPOCH_2000 to the stored value, or returns 0 when none was given.
 */
package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;

public class MessageBundle {

	private final List<Message2> messages = new ArrayList<>();
    private final String label;
	private final Long timestamp;

	MessageBundle(final String label, final Long timestamp) {
        this.label = label;
		this.timestamp = timestamp;
	}

	void addMessage(final Message2 message) {
		this.messages.add(message);
	}

	public List<Message2> getMessages() {
		return messages;
	}

	public Long getTimestamp(){
		if(timestamp != null){
			return timestamp + ByteUtil.EPOCH_2000;
		} else {
			return 0L;
		}
	}

}
