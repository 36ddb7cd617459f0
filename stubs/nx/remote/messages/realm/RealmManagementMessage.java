// Stand-in for the maker's remote library: only the members this project calls.
package nx.remote.messages.realm;

import nx.remote.messages.RemoteMessage;

public interface RealmManagementMessage extends RemoteMessage {

	/**
	 * Names the realm operation; "operation@serviceUrl" sends it to that service.
	 */
	String getParameter();

}
