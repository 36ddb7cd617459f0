// Stand-in for the maker's utility library: only the members this project calls.
package mx.gwtutils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MxroGWTUtils {

	@SafeVarargs
	public static <T> List<T> asList(final T... values) {
		return new ArrayList<T>(Arrays.asList(values));
	}

}
