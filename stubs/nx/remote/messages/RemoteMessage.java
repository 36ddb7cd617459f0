// Stand-in for the maker's remote library.
package nx.remote.messages;

import java.io.Serializable;

public interface RemoteMessage extends Serializable {
}
