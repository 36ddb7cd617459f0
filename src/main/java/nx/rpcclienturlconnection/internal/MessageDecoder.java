/*
 * Turns a response body into a list of RemoteResponses or a failure. The body starts with two
 * big-endian ints, a status and a serializer id, followed by one object read with the registered
 * serializer engine. Status 100 must carry an RPCResponseList, which goes to thenDo. Status 200
 * carries a Throwable, which goes to onFailure. Any other status fails.
 */
package nx.rpcclienturlconnection.internal;

import de.mxro.serialization.jre.SerializationJre;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import nx.remote.messages.RemoteResponse;
import nx.rpcclient.messages.RPCResponseList;
import nx.rpcclienturlconnection.NxRPCClientUrlConnection;
import nx.serializer.SerializerRegistration;

public class MessageDecoder {

	private final SerializerRegistration serializer;

	public static interface WhenMessagesDecoded {
		public void thenDo(List<RemoteResponse> responses);

		public void onFailure(Throwable t);
	}

	public void decode(final byte[] receivedData, final WhenMessagesDecoded callback) {

		try {
			final DataInputStream responseData = new DataInputStream(
					new ByteArrayInputStream(receivedData));

			// A body shorter than eight bytes raises EOFException, which reaches onFailure through
			// the IOException catch.
			final int status = responseData.readInt();
			final int serializationFormat = responseData.readInt();

			// The id must equal this client's serializer id. The error text includes the raw body,
			// decoded with the platform charset.
			if (serializationFormat != serializer.getSerializerId()) {
				callback.onFailure(new IllegalStateException(
						"Cannot interpret serialization format used by server ["
								+ serializationFormat + "]. This client only supports format ["
								+ serializer.getSerializerId() + "]\n"
								+ "  Received data: [" + new String(receivedData) + "]"));
				return;
			}

			if (status == NxRPCClientUrlConnection.ERROR) {

				final Object exception = serializer.getEngine().deserialize(
						SerializationJre.createStreamSource(responseData));
				responseData.close();

				// The payload is cast to Throwable, so any other type raises ClassCastException
				// from decode itself.
				callback.onFailure((Throwable) exception);
				return;

			} else if (status == NxRPCClientUrlConnection.SUCCESS) {

				final Object rpcResponse = serializer.getEngine().deserialize(
						SerializationJre.createStreamSource(responseData));
				responseData.close();

				// A null payload also fails here, because instanceof is false for null.
				if (rpcResponse instanceof RPCResponseList == false) {
					callback.onFailure(new Exception("Invalid response type. Expected RPCResponse but was ["
							+ (rpcResponse == null ? null : rpcResponse.getClass()) + "]"));
					return;
				}

				final List<RemoteResponse> typedRemoteResponses = ((RPCResponseList) rpcResponse).getResponses();

				callback.thenDo(typedRemoteResponses);

			} else {
				// The stream is closed on each status branch before the callback runs, but not on
				// the format-mismatch path above.
				responseData.close();
				callback.onFailure(new Exception("Unknown response code received [" + status + "]"));
			}

		} catch (final IOException e) {
			callback.onFailure(e);
		}

	}

	public MessageDecoder(final SerializerRegistration serializer) {
		super();
		this.serializer = serializer;
	}

}
