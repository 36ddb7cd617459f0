/*
 * A response carrying new lookup data; the route-update test shows the client then sends the
 * message again to the service named there.
 */
package nx.rpcclienturlconnection.messages.v01;

import nx.rpcclienturlconnection.messages.UpdateRPCServiceResponse;

public class RPCResponseUpdateRPCData implements UpdateRPCServiceResponse {

	private static final long serialVersionUID = 1L;

	private final RPCUrlLookupData lookupData;

	public RPCUrlLookupData getLookupData() {
		return lookupData;
	}

	public RPCResponseUpdateRPCData(final RPCUrlLookupData lookupData) {
		super();
		this.lookupData = lookupData;
	}

}
