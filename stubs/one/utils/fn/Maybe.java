// Stand-in for the maker's utility library: only the members this project calls.
package one.utils.fn;

public final class Maybe<T> {

	private final T value;

	private Maybe(final T value) {
		this.value = value;
	}

	public static <T> Maybe<T> of(final T value) {
		return new Maybe<T>(value);
	}

	public static <T> Maybe<T> empty() {
		return new Maybe<T>(null);
	}

	public boolean isDefined() {
		return value != null;
	}

	public T getValue() {
		return value;
	}

}
