// Stand-in for the maker's serialization library: only the members this project calls.
package de.mxro.serialization.jre;

import java.io.InputStream;
import java.io.OutputStream;

public final class SerializationJre {

	public static final class StreamSource {
		public final InputStream stream;

		private StreamSource(final InputStream stream) {
			this.stream = stream;
		}
	}

	public static final class StreamDestination {
		public final OutputStream stream;

		private StreamDestination(final OutputStream stream) {
			this.stream = stream;
		}
	}

	public static StreamSource createStreamSource(final InputStream stream) {
		return new StreamSource(stream);
	}

	public static StreamDestination createStreamDestination(final OutputStream stream) {
		return new StreamDestination(stream);
	}

}
