// Stand-in for the maker's remote library: a message that carries no data.
package nx.remote.messages.v01;

import nx.remote.messages.RemoteMessage;

public class DummyMessageData implements RemoteMessage {
	private static final long serialVersionUID = 1L;
}
