// Stand-in for the maker's remote library: only the members this project calls.
package nx.remote;

import de.mxro.service.callbacks.ShutdownCallback;

public interface StoppableRemoteConnection extends RemoteConnection {

	void stop(ShutdownCallback callback);

}
