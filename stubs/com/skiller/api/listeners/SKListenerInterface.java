// Stand-in for the Skiller SDK and its game server: the callback every request answers through,
// always later on the main Looper.
package com.skiller.api.listeners;

import com.skiller.api.responses.SKStatusResponse;

public interface SKListenerInterface<T> {

	void onResponse(T response);

	void onError(SKStatusResponse response);
}
