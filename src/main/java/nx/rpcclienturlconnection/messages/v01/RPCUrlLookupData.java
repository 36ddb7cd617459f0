package nx.rpcclienturlconnection.messages.v01;

import java.io.Serializable;

import nx.core.utils.ListMap;

/**
 * Service URLs per key: a service-kind constant of NxRPCClientUrlConnection or a node URL prefix.
 */
public class RPCUrlLookupData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ListMap<String, String> lookups;

	public ListMap<String, String> getLookups() {
		return lookups;
	}

	public RPCUrlLookupData(final ListMap<String, String> lookups) {
		super();
		this.lookups = lookups;
	}

}
