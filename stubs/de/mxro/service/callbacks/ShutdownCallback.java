// Stand-in for the maker's service library: only the members this project calls.
package de.mxro.service.callbacks;

public interface ShutdownCallback {

	void onSuccess();

	void onFailure(Throwable t);

}
