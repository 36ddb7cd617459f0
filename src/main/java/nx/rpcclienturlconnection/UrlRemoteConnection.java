/*
 * Stoppable remote connection whose node-to-service routing can be extended with explicit
 * mappings.
 */
package nx.rpcclienturlconnection;

import java.util.List;

import nx.remote.StoppableRemoteConnection;

public interface UrlRemoteConnection extends StoppableRemoteConnection {

	public void putRPCMapping(String nodeUrl, List<String> services);

}
