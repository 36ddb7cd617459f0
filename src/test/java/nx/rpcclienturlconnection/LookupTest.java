/*
 * Checks routing from both sources: the built-in routes of newRPCLookup() and routes passed in as
 * RPCUrlLookupData.
 */
package nx.rpcclienturlconnection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import nx.core.utils.ListMap;
import nx.rpcclienturlconnection.messages.v01.RPCUrlLookupData;

import org.junit.Test;

public class LookupTest {

	@Test
	public void defaultRoutesServeEachKindAndTheLongestNodePrefix() {
		final RPCUrlLookup lookup = NxRPCClientUrlConnection.newRPCLookup();
		final String service = "https://rpc.example/rpc/network/v1";

		assertEquals(asList(service), lookup.getRealmServices());
		assertEquals(asList(service), lookup.getLoginServices());
		// Only the first seed service is checked here.
		assertEquals(service, lookup.getSeedServices().get(0));
		// This node route sends to a different host than the kind services, so a fallback to those
		// would fail here.
		assertEquals(asList("https://rpc2.example/rpc/network/v1"),
				lookup.getRPCServices("https://ajadmin.nxweb.de/node1").getValue());
		assertFalse(lookup.getRPCServices("https://unknown.example/node1").isDefined());
	}

	@Test
	public void callersRoutesPickTheLongestNestedPrefix() {
		final ListMap<String, String> routes = new ListMap<String, String>();
		routes.append(NxRPCClientUrlConnection.REALM_RPC, "realm");
		routes.append("a/", "outer");
		routes.append("a/b/", "inner");
		final RPCUrlLookup lookup = NxRPCClientUrlConnection.newRPCLookup(new RPCUrlLookupData(routes));

		assertEquals(asList("realm"), lookup.getRealmServices());
		// Both "a/" and "a/b/" are prefixes of "a/b/c" and the longer one wins, while "a/c"
		// matches only "a/".
		assertEquals(asList("inner"), lookup.getRPCServices("a/b/c").getValue());
		assertEquals(asList("outer"), lookup.getRPCServices("a/c").getValue());
	}

}
