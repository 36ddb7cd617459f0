/*
 * Static entry point that wires the client together. It builds lookup tables from given or default
 * lookup data, engine factories from timeout settings, and URL remote connections that combine a
 * lookup, a serializer and an engine factory with fixed cache sizes. The status constants are the
 * codes MessageDecoder expects at the start of each response. The service-name constants are the
 * keys that the default lookup table uses for realm, login and seed traffic.
 */
package nx.rpcclienturlconnection;

import nx.rpcclient.RemoteConnectionFactory;
import nx.rpcclienturlconnection.internal.DefaultRPCLookup;
import nx.rpcclienturlconnection.internal.InternalUrlRemoteConnection;
import nx.rpcclienturlconnection.internal.RPCUrlLookupTable;
import nx.rpcclienturlconnection.internal.UrlConnectionFactory;
import nx.rpcclienturlconnection.internal.engine.UrlConnectionHttpEngine;
import nx.rpcclienturlconnection.messages.UpdateRPCServiceResponse;
import nx.rpcclienturlconnection.messages.v01.RPCResponseUpdateRPCData;
import nx.rpcclienturlconnection.messages.v01.RPCUrlLookupData;
import nx.serializer.SerializerRegistration;

public class NxRPCClientUrlConnection {

	/**
	 * MessageDecoder treats 100 as success and 200 as an error carrying a serialized Throwable;
	 * any other status fails the call.
	 */
	public static final int SUCCESS = 100;
	public static final int ERROR = 200;

	public static final int VERSION_0_0_5 = 0x00000001; // 0.0.5

	public static final int MY_RPC_VERSION = VERSION_0_0_5;

	public static final int RPCLOOKUPUPDATE = 450;

	/**
	 * Keys in the default lookup data for realm, login and seed services and their secure
	 * variants.
	 */
	public static final String REALM_RPC = "realmrpc";
	public static final String REALM_RPC_SECURE = "realmrpc_secure";
	public static final String LOGIN_RPC = "loginrpc";
	public static final String LOGIN_RPC_SECURE = "loginrpc_secure";
	public static final String SEED_RPC = "seedrpc";
	/**
	 * This is the same string as SEED_RPC, so both constants name one lookup key.
	 */
	public static final String SEED_RPC_SECURE = SEED_RPC;

	/**
	 * Loads the given data into a new table; the no-argument overload below loads the default data
	 * instead.
	 */
	public static RPCUrlLookup newRPCLookup(RPCUrlLookupData lookups) {
		final RPCUrlLookupTable table = new RPCUrlLookupTable();
		table.loadLookupData(lookups);
		return table;
	}

	public static RPCUrlLookup newRPCLookup() {
		final RPCUrlLookupTable table = new RPCUrlLookupTable();
		table.loadLookupData(DefaultRPCLookup.DEFAULT_LOOKUP_TABLE);
		return table;
	}

	/**
	 * Loads the default lookup data into a new table and passes it, with the serializer and engine
	 * factory, to UrlConnectionFactory.
	 */
	public static RemoteConnectionFactory newUrlConnectionFactory(final SerializerRegistration serializer,
			final HttpEngineFactory engineFactory) {

		final RPCUrlLookupTable urlLookup = new RPCUrlLookupTable();
		urlLookup.loadLookupData(DefaultRPCLookup.DEFAULT_LOOKUP_TABLE);

		return new UrlConnectionFactory(urlLookup, serializer, engineFactory);

	}

	/**
	 * Defaults are a read timeout of 500000 and a connect timeout of 12000, both passed straight
	 * to the UrlConnectionHttpEngine constructor.
	 */
	public static HttpEngineFactory newUrlEngineFactory() {
		return newUrlEngineFactory(new HttpEngineSettings() {

			@Override
			public int getReadTimeout() {
				return 500000;
			}

			@Override
			public int getConnectTimeout() {
				return 12000;
			}
		});
	}

	/**
	 * Each createEngine call builds a new UrlConnectionHttpEngine and hands it to thenDo before
	 * returning. The service URL is ignored, and this factory never calls onFailure.
	 */
	public static HttpEngineFactory newUrlEngineFactory(final HttpEngineSettings conf) {
		return new HttpEngineFactory() {

			@Override
			public void createEngine(String serviceUrl, WhenHttpEngineCreated callback) {

				final UrlConnectionHttpEngine httpEngine = new UrlConnectionHttpEngine(conf.getConnectTimeout(),
						conf.getReadTimeout());
				callback.thenDo(httpEngine);

			}

		};

	}

	/**
	 * Pull cache size is fixed at 100 and connection cache size at 50. InternalUrlRemoteConnection
	 * empties its connection map once it already holds more than 50 entries and a new connection
	 * is created.
	 */
	public static UrlRemoteConnection newUrlConnection(final RPCUrlLookup urlLookup,
			final SerializerRegistration serializer,
			final HttpEngineFactory engineFactory) {

		final HttpConnectionConfiguration conf = new HttpConnectionConfiguration() {

			@Override
			public HttpEngineFactory getHttpEngineFactory() {
				return engineFactory;
			}

			@Override
			public SerializerRegistration getSerializer() {
				return serializer;
			}

			@Override
			public int getPullCacheSize() {
				return 100;
			}

			@Override
			public int getConnectionsCacheSize() {
				return 50;
			}
		};

		// urlLookup must be an RPCUrlLookupTable, because InternalUrlRemoteConnection casts it to
		// that type.
		return new InternalUrlRemoteConnection(urlLookup, conf);
	}

	public static UrlRemoteConnection newUrlConnection(final SerializerRegistration serializer,
			final HttpEngineFactory engineFactory) {

		// Each call gets its own fresh table loaded with the default lookup data.
		final RPCUrlLookupTable urlLookup = new RPCUrlLookupTable();
		urlLookup.loadLookupData(DefaultRPCLookup.DEFAULT_LOOKUP_TABLE);

		return newUrlConnection(urlLookup, serializer, engineFactory);
	}

	/**
	 * InternalUrlRemoteConnection reacts to this response type by loading the carried lookup data
	 * and resending the message it answered.
	 */
	public static UpdateRPCServiceResponse newUpdateRPCResponse(RPCUrlLookupData lookupData) {

		return new RPCResponseUpdateRPCData(lookupData);
	}
}
