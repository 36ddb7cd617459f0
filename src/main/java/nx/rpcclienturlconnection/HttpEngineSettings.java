/*
 * Supplies the connect and read timeouts that new HTTP engines are built with.
 */
package nx.rpcclienturlconnection;

public interface HttpEngineSettings {

	int getConnectTimeout();

	int getReadTimeout();

}
