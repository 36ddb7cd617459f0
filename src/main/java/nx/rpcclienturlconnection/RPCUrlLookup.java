/*
 * Resolves the candidate RPC service URLs for a node URL, and lists the service URLs used for
 * realm, login and seed messages.
 */
package nx.rpcclienturlconnection;

import java.util.List;

import one.utils.fn.Maybe;

public interface RPCUrlLookup {

	public Maybe<List<String>> getRPCServices(String nodeUrl);

	public List<String> getRealmServices();

	public List<String> getLoginServices();

	public List<String> getSeedServices();

}
