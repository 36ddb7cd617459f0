// Stand-in for the maker's core library: only the members this project calls.
package nx.core.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of values per key, keys compared by equals and kept in the order they were first added.
 */
public class ListMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

	public void append(final K key, final V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public List<V> getValuesFor(final K key) {
		return map.get(key);
	}

}
