// Stand-in for the maker's remote library.
package nx.remote.messages.seed;

import nx.remote.messages.RemoteMessage;

public interface SeedMessage extends RemoteMessage {
}
