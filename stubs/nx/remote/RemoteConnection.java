// Stand-in for the maker's remote library: only the members this project calls.
package nx.remote;

import de.mxro.async.callbacks.ListCallback;

import java.util.List;

import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;

public interface RemoteConnection {

	/**
	 * Reports one response per message, in message order.
	 */
	void call(List<RemoteMessage> messages, ListCallback<RemoteResponse> callback);

}
