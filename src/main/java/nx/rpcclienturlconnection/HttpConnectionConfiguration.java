/*
 * Bundles the serializer, the engine factory and two cache sizes that are read when HTTP
 * connections are built and cached.
 */
package nx.rpcclienturlconnection;

import nx.serializer.SerializerRegistration;

public interface HttpConnectionConfiguration {

	public SerializerRegistration getSerializer();

	public HttpEngineFactory getHttpEngineFactory();

	public int getPullCacheSize();
	
	public int getConnectionsCacheSize();

}
