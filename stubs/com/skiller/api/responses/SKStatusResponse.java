// Stand-in for the Skiller SDK and its game server: a plain answer or error with a readable
// message.
package com.skiller.api.responses;

public class SKStatusResponse {

	private final String mStatusMessage;

	public SKStatusResponse(String statusMessage) {
		mStatusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}
}
