// Stand-in for the RPC server at the other end of this library, which is not rebuilt: an HTTP
// server on 127.0.0.1 that answers each message through a function its starter hands in.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.mxro.serialization.jre.SerializationJre;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.rpcclient.messages.RPCResponseList;
import nx.rpcclienturlconnection.NxRPCClientUrlConnection;
import nx.serializer.SerializerRegistration;

public final class StandInRpcServer {

	public static interface Service {

		/**
		 * An exception thrown here is answered as ERROR for the whole request.
		 */
		RemoteResponse answer(RemoteMessage message) throws Exception;

	}

	private final HttpServer server;
	private final SerializerRegistration serializer;

	public StandInRpcServer(final SerializerRegistration serializer) throws IOException {
		this.serializer = serializer;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.start();
	}

	/**
	 * Answers requests to path (and paths below it) with service; returns the URL to call.
	 */
	public String serve(final String path, final Service service) {
		server.createContext(path, new HttpHandler() {

			@Override
			public void handle(final HttpExchange exchange) throws IOException {
				final byte[] reply = answer(new DataInputStream(exchange.getRequestBody()), service);
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@SuppressWarnings("unchecked")
	private byte[] answer(final DataInputStream request, final Service service) throws IOException {
		request.readInt(); // MY_RPC_VERSION
		request.readInt(); // serializer id
		final List<RemoteMessage> messages = (List<RemoteMessage>) serializer.getEngine().deserialize(
				SerializationJre.createStreamSource(request));

		int status = NxRPCClientUrlConnection.SUCCESS;
		Object body;
		try {
			final List<RemoteResponse> responses = new ArrayList<RemoteResponse>();
			for (final RemoteMessage message : messages) {
				responses.add(service.answer(message));
			}
			body = new RPCResponseList(responses);
		} catch (final Exception e) {
			status = NxRPCClientUrlConnection.ERROR;
			body = e;
		}

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream reply = new DataOutputStream(bytes);
		reply.writeInt(status);
		reply.writeInt(serializer.getSerializerId());
		serializer.getEngine().serialize(body, SerializationJre.createStreamDestination(reply));
		return bytes.toByteArray();
	}

	public void stop() {
		server.stop(0);
	}

}
