// Stand-in for the maker's remote library.
package nx.remote.messages.login;

import nx.remote.messages.RemoteMessage;

public interface LoginMessage extends RemoteMessage {
}
