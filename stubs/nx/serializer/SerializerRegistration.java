// Stand-in for the maker's serializer library: one engine over java.io object streams, under the
// id it is registered with.
package nx.serializer;

import de.mxro.serialization.jre.SerializationJre.StreamDestination;
import de.mxro.serialization.jre.SerializationJre.StreamSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializerRegistration {

	public static final class Engine {

		public Object deserialize(final StreamSource source) throws IOException {
			try {
				return new ObjectInputStream(source.stream).readObject();
			} catch (final ClassNotFoundException e) {
				throw new IOException(e);
			}
		}

		public void serialize(final Object object, final StreamDestination destination) throws IOException {
			final ObjectOutputStream out = new ObjectOutputStream(destination.stream);
			out.writeObject(object);
			out.flush();
		}
	}

	private final int serializerId;
	private final Engine engine = new Engine();

	public SerializerRegistration(final int serializerId) {
		this.serializerId = serializerId;
	}

	public int getSerializerId() {
		return serializerId;
	}

	public Engine getEngine() {
		return engine;
	}

}
