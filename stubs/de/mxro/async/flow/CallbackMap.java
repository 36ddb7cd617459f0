// Stand-in for the maker's async library: only the members this project calls.
package de.mxro.async.flow;

import de.mxro.async.callbacks.ListCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects one value per key; once every key has its value, whenAll gets them in key order. The
 * first failure goes to whenAll once, and nothing is reported after it.
 */
public class CallbackMap<K, V> {

	private final List<K> keys;
	private final List<V> values;
	private final boolean[] received;
	private final ListCallback<V> whenAll;
	private int open;
	private boolean done;

	public CallbackMap(final List<K> keys, final ListCallback<V> whenAll) {
		this.keys = keys;
		this.values = new ArrayList<V>(Collections.<V> nCopies(keys.size(), null));
		this.received = new boolean[keys.size()];
		this.whenAll = whenAll;
		this.open = keys.size();
		if (open == 0) {
			done = true;
			whenAll.onSuccess(new ArrayList<V>());
		}
	}

	public ListCallback<V> createCallback(final K key) {
		return new ListCallback<V>() {

			@Override
			public void onSuccess(final List<V> value) {
				put(key, value.get(0));
			}

			@Override
			public void onFailure(final Throwable t) {
				synchronized (CallbackMap.this) {
					if (done) {
						return;
					}
					done = true;
				}
				whenAll.onFailure(t);
			}
		};
	}

	private void put(final K key, final V value) {
		final List<V> all;
		synchronized (this) {
			int index = 0;
			while (index < keys.size() && (received[index] || keys.get(index) != key)) {
				index++;
			}
			if (done || index == keys.size()) {
				return;
			}
			received[index] = true;
			values.set(index, value);
			if (--open > 0) {
				return;
			}
			done = true;
			all = new ArrayList<V>(values);
		}
		whenAll.onSuccess(all);
	}

}
