/*
 * Creates an HttpEngine for a service URL and hands it, or a failure, to a callback.
 */
package nx.rpcclienturlconnection;

public interface HttpEngineFactory {

	public static interface WhenHttpEngineCreated {

		void thenDo(HttpEngine engine);

		void onFailure(Throwable t);

	}

	public void createEngine(String serviceUrl, WhenHttpEngineCreated callback);

}
