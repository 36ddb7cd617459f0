// Stand-in for the maker's core library: only the members this project calls.
package nx.core.nodes.v01;

import java.io.Serializable;

public class Reference<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String uri;

	public Reference(final String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}

}
