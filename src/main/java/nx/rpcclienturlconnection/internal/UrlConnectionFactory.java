/*
 * Every call to createConnection builds a connection from the same lookup table, serializer and
 * engine factory, all held since construction.
 */
package nx.rpcclienturlconnection.internal;

import nx.remote.StoppableRemoteConnection;
import nx.rpcclient.RemoteConnectionFactory;
import nx.rpcclienturlconnection.HttpEngineFactory;
import nx.rpcclienturlconnection.NxRPCClientUrlConnection;
import nx.serializer.SerializerRegistration;

/**
 * Every connection it creates routes through the one table it was given.
 */
public class UrlConnectionFactory implements RemoteConnectionFactory {

	private final RPCUrlLookupTable urlLookup;
	private final SerializerRegistration serializer;
	private final HttpEngineFactory engineFactory;

	@Override
	public StoppableRemoteConnection createConnection() {
		// A new connection is built on each call; this factory keeps none of them.
		return NxRPCClientUrlConnection.newUrlConnection(urlLookup, serializer, engineFactory);
	}

	public UrlConnectionFactory(final RPCUrlLookupTable urlLookup, final SerializerRegistration serializer,
			final HttpEngineFactory engineFactory) {
		super();
		this.urlLookup = urlLookup;
		this.serializer = serializer;
		this.engineFactory = engineFactory;
	}

}
