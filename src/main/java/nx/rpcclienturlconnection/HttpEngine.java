/*
 * Posts encoded request bytes to a service URL and reports the response bytes or a failure through
 * a callback; stop shuts the engine down.
 */
package nx.rpcclienturlconnection;

import de.mxro.service.callbacks.ShutdownCallback;

public interface HttpEngine {

	public static interface WhenResponseReceived {

		void thenDo(byte[] response);

		void onFailure(Throwable t);

	}

	void send(String serviceUrl, byte[] data, WhenResponseReceived callback);

	void stop(ShutdownCallback callback);

}
