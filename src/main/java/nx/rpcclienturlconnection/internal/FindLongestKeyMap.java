/*
 * Maps string keys to values and finds the value whose key is the longest prefix of a given
 * string.
 */
package nx.rpcclienturlconnection.internal;

import java.util.HashMap;
import java.util.Map;

public class FindLongestKeyMap<GType> {

	public GType get(String key) {
		return map.get(key);
	}

	/**
	 * Scans every entry and keeps one only if its key is longer than the best so far and is a
	 * prefix of startingWith. For example, keys "a/" and "a/b/" with the input "a/b/c" return the
	 * value of "a/b/". Returns null when no key is a prefix.
	 */
	public GType findLongestKey(final String startingWith) {

		int longestLength = -1;
		GType longest = null;

		for (final Map.Entry<String, GType> e : map.entrySet()) {
			final int currentLength = e.getKey().length();

			if (longestLength < currentLength) {
				if (startingWith.startsWith(e.getKey())) {
					longestLength = currentLength;
					longest = e.getValue();
				}

			}
		}

		if (longestLength > -1)
			return longest;

		return null;
	}

	public void put(final String key, final GType value) {
		map.put(key, value);
	}

	protected Map<String, GType> map = new HashMap<String, GType>();
}
