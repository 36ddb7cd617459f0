/*
 * Builds a request body in memory: first the protocol version int, then the serializer id int,
 * then the message list written by the serializer's engine into the same stream. The result is
 * returned as one byte array.
 */
package nx.rpcclienturlconnection.internal;

import de.mxro.serialization.jre.SerializationJre;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nx.remote.messages.RemoteMessage;
import nx.rpcclienturlconnection.NxRPCClientUrlConnection;
import nx.serializer.SerializerRegistration;

/**
 * Request layout: int MY_RPC_VERSION, int serializer id, then the serialized message list.
 */
public class MessageEncoder {

	private final SerializerRegistration serializer;

	public byte[] encodeMessage(final List<RemoteMessage> messages) {

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream requestData = new DataOutputStream(bytes);

		try {
			requestData.writeInt(NxRPCClientUrlConnection.MY_RPC_VERSION);
			requestData.writeInt(serializer.getSerializerId());
			serializer.getEngine().serialize(new ArrayList<RemoteMessage>(messages),
					SerializationJre.createStreamDestination(requestData));
			requestData.close();
		} catch (final IOException e) {
			// Any IOException becomes an unchecked IllegalStateException whose message names the
			// messages, so encodeMessage declares no checked exception.
			throw new IllegalStateException("Cannot encode messages " + messages, e);
		}

		return bytes.toByteArray();
	}

	public MessageEncoder(final SerializerRegistration serializer) {
		super();
		this.serializer = serializer;
	}

}
