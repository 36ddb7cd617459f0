// Stand-in for the maker's async library: only the members this project calls.
package de.mxro.async.callbacks;

import java.util.Collections;
import java.util.List;

public interface ListCallback<T> {

	void onSuccess(List<T> value);

	/**
	 * A single value, reported as a list of one.
	 */
	default void onSuccess(final T value) {
		onSuccess(Collections.singletonList(value));
	}

	void onFailure(Throwable t);

}
