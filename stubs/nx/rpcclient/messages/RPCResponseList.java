// Stand-in for the maker's RPC client library: the responses a server sends for one request.
package nx.rpcclient.messages;

import java.io.Serializable;
import java.util.List;

import nx.remote.messages.RemoteResponse;

public class RPCResponseList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<RemoteResponse> responses;

	public RPCResponseList(final List<RemoteResponse> responses) {
		this.responses = responses;
	}

	public List<RemoteResponse> getResponses() {
		return responses;
	}

}
