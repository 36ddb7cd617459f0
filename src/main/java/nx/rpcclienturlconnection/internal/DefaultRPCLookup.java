/*
 * Holds the lookup data that the factory methods load when no other data is given. Each append
 * pairs a key with one RPC service URL. The keys are the service-name constants and a set of node
 * URLs.
 */
package nx.rpcclienturlconnection.internal;

import nx.core.utils.ListMap;
import nx.rpcclienturlconnection.NxRPCClientUrlConnection;
import nx.rpcclienturlconnection.messages.v01.RPCUrlLookupData;

public class DefaultRPCLookup {

	/**
	 * Filled once, when the class is initialised, by the instance initializer of an anonymous
	 * ListMap subclass.
	 */
	public static RPCUrlLookupData DEFAULT_LOOKUP_TABLE = new RPCUrlLookupData(new ListMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			append(NxRPCClientUrlConnection.REALM_RPC, "https://rpc.example/rpc/network/v1");
			append(NxRPCClientUrlConnection.LOGIN_RPC, "https://rpc.example/rpc/network/v1");
			append(NxRPCClientUrlConnection.SEED_RPC, "https://rpc.example/rpc/network/v1");
			append(NxRPCClientUrlConnection.REALM_RPC_SECURE, "https://rpc.example/rpc/network/v1");
			append(NxRPCClientUrlConnection.LOGIN_RPC_SECURE, "https://rpc.example/rpc/network/v1");
			// SEED_RPC_SECURE equals SEED_RPC, so this line appends to the seed key a second time.
			append(NxRPCClientUrlConnection.SEED_RPC_SECURE, "https://rpc.example/rpc/network/v1");
			
			// These keys are node URLs rather than service names, so they route network messages
			// for nodes under them.
			append("https://appjangle.com/s/1", "https://rpc.example/rpc/network/v1");
			append("https://u1.linnk.it/", "https://rpc.example/rpc/network/v1");
			append("http://slicnet.com/", "https://rpc.example/rpc/network/v1");
			append("https://admin1.linnk.it/", "https://rpc.example/rpc/network/v1");
			
			// This node URL is the only entry mapped to a different service URL from the rest.
			append("https://ajadmin.nxweb.de/", "https://rpc2.example/rpc/network/v1");

		}
	});

}
