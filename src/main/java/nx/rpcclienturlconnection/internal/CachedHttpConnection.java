/*
 * Sends a batch of remote messages to one service URL and returns the decoded responses. The
 * encoder turns the messages into bytes, the engine posts them, and the decoder turns the reply
 * into responses. Both engine and decoder failures reach the caller's onFailure. stop only stops
 * the engine.
 */
package nx.rpcclienturlconnection.internal;

import de.mxro.async.callbacks.ListCallback;
import de.mxro.service.callbacks.ShutdownCallback;

import java.util.List;

import nx.remote.StoppableRemoteConnection;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.rpcclienturlconnection.HttpEngine;

public class CachedHttpConnection implements StoppableRemoteConnection {

	private final String serviceUrl;
	private final HttpEngine engine;
	private final MessageEncoder encoder;
	private final MessageDecoder decoder;

	public String getServiceUrl() {
		return serviceUrl;
	}

	public HttpEngine getEngine() {
		return engine;
	}

	@Override
	public void call(List<RemoteMessage> messages, final ListCallback<RemoteResponse> callback) {

		// Encoding runs synchronously before the send, so an exception thrown by the encoder
		// propagates to the caller rather than reaching the callback.
		byte[] toSend = encoder.encodeMessage(messages);

		engine.send(serviceUrl, toSend, new HttpEngine.WhenResponseReceived() {

			@Override
			public void thenDo(byte[] response) {

				// InternalUrlRemoteConnection pairs these decoded responses with the sent messages
				// by position.
				decoder.decode(response, new MessageDecoder.WhenMessagesDecoded() {

					@Override
					public void thenDo(List<RemoteResponse> responses) {
						callback.onSuccess(responses);
					}

					@Override
					public void onFailure(Throwable t) {
						callback.onFailure(t);
					}
				});

			}

			@Override
			public void onFailure(Throwable t) {
				callback.onFailure(t);
			}

		});

	}

	@Override
	public void stop(ShutdownCallback callback) {

		engine.stop(callback);

	}

	public CachedHttpConnection(final String serviceUrl, final HttpEngine engine, final MessageEncoder encoder,
			final MessageDecoder decoder) {
		super();
		this.serviceUrl = serviceUrl;
		this.engine = engine;
		this.encoder = encoder;
		this.decoder = decoder;
	}

}
