// Stand-in for the maker's RPC client library.
package nx.rpcclient;

import nx.remote.StoppableRemoteConnection;

public interface RemoteConnectionFactory {

	StoppableRemoteConnection createConnection();

}
