/*
 * Posts one request body over HTTP and hands either the response bytes or the error to a callback.
 * send only queues the work on a single-thread executor, so posts run one at a time in the order
 * sent, and the callback runs on that thread. stop shuts the executor down, which lets queued
 * posts still run, and it reports success without waiting for them.
 */
package nx.rpcclienturlconnection.internal.engine;

import de.mxro.service.callbacks.ShutdownCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nx.rpcclienturlconnection.HttpEngine;

/**
 * Posts with java.net.HttpURLConnection on a thread of its own, one request after another.
 */
public class UrlConnectionHttpEngine implements HttpEngine {

	private final int connectTimeout;
	private final int readTimeout;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public void send(final String serviceUrl, final byte[] data, final WhenResponseReceived callback) {

		executor.execute(new Runnable() {

			@Override
			public void run() {
				final byte[] response;
				try {
					// Only IOException is passed to onFailure; refused connections
					// (ConnectException), timeouts (SocketTimeoutException) and the status error
					// below are all IOExceptions.
					response = post(serviceUrl, data);
				} catch (final IOException e) {
					callback.onFailure(e);
					return;
				}
				callback.thenDo(response);
			}
		});

	}

	private byte[] post(final String serviceUrl, final byte[] data) throws IOException {

		final HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
		// Both values are in milliseconds; HttpURLConnection treats 0 as no limit.
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		final OutputStream out = connection.getOutputStream();
		out.write(data);
		out.close();

		final int status = connection.getResponseCode();
		// Any status outside 200 to 299 fails; e.g. a 404 gives a message containing "404", which
		// the engine test checks.
		if (status < 200 || status > 299) {
			connection.disconnect();
			throw new IOException("Service [" + serviceUrl + "] answered with HTTP status [" + status + "]");
		}

		final InputStream in = connection.getInputStream();
		final byte[] response = in.readAllBytes();
		in.close();
		return response;
	}

	@Override
	public void stop(final ShutdownCallback callback) {
		executor.shutdown();
		callback.onSuccess();
	}

	public UrlConnectionHttpEngine(final int connectTimeout, final int readTimeout) {
		super();
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

}
