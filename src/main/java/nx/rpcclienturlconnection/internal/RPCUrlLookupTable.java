/*
 * Holds the routes the client asks for: one list of service URLs each for realm, login and seed
 * messages, and a prefix map of node URLs that is answered by its longest matching key.
 * loadLookupData sorts each key of the data into one of these. putMapping adds one node prefix at
 * a time. Writers and node lookups synchronize on the table, while the three kind lists are
 * volatile and are read without the lock.
 */
package nx.rpcclienturlconnection.internal;

import java.util.List;

import nx.core.utils.ListMap;
import nx.rpcclienturlconnection.NxRPCClientUrlConnection;
import nx.rpcclienturlconnection.RPCUrlLookup;
import nx.rpcclienturlconnection.messages.v01.RPCUrlLookupData;

import one.utils.fn.Maybe;

/**
 * Service lists for realm, login and seed messages, and for node URLs by their longest matching
 * prefix.
 */
public class RPCUrlLookupTable implements RPCUrlLookup {

	/**
	 * Each stays null until data holding its key is loaded.
	 */
	private volatile List<String> realmServices;
	private volatile List<String> loginServices;
	private volatile List<String> seedServices;

	private final FindLongestKeyMap<List<String>> nodeServices = new FindLongestKeyMap<List<String>>();

	/**
	 * Every key given replaces its list; keys not given keep theirs.
	 */
	public synchronized void loadLookupData(final RPCUrlLookupData data) {
		final ListMap<String, String> lookups = data.getLookups();

		for (final String key : lookups.keySet()) {
			final List<String> services = lookups.getValuesFor(key);

			if (key.equals(NxRPCClientUrlConnection.REALM_RPC)) {
				realmServices = services;
			} else if (key.equals(NxRPCClientUrlConnection.LOGIN_RPC)) {
				loginServices = services;
			} else if (key.equals(NxRPCClientUrlConnection.SEED_RPC)) {
				seedServices = services;
			} else {
				nodeServices.put(key, services);
			}
		}
	}

	public synchronized void putMapping(final String nodeUrl, final List<String> services) {
		nodeServices.put(nodeUrl, services);
	}

	@Override
	public synchronized Maybe<List<String>> getRPCServices(final String nodeUrl) {
		final List<String> services = nodeServices.findLongestKey(nodeUrl);

		if (services == null) {
			return Maybe.empty();
		}
		return Maybe.of(services);
	}

	@Override
	public List<String> getRealmServices() {
		return realmServices;
	}

	@Override
	public List<String> getLoginServices() {
		return loginServices;
	}

	@Override
	public List<String> getSeedServices() {
		return seedServices;
	}

}
