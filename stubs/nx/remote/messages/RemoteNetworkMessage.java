// Stand-in for the maker's remote library: only the members this project calls.
package nx.remote.messages;

import nx.core.nodes.v01.Reference;

public interface RemoteNetworkMessage extends RemoteMessage {

	Reference<?> getNode();

}
