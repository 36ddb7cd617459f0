// Stand-in for the maker's async library: only the members this project calls.
package de.mxro.async.flow;

/**
 * Calls onCompleted once expected successes are registered (at once when none are expected), or
 * onFailed on the first failure; either only once.
 */
public abstract class CallbackLatch {

	private int open;
	private boolean done;

	public abstract void onCompleted();

	public abstract void onFailed(Throwable t);

	public CallbackLatch(final int expected) {
		this.open = expected;
		if (expected == 0) {
			done = true;
			onCompleted();
		}
	}

	public void registerSuccess() {
		synchronized (this) {
			if (done || --open > 0) {
				return;
			}
			done = true;
		}
		onCompleted();
	}

	public void registerFail(final Throwable t) {
		synchronized (this) {
			if (done) {
				return;
			}
			done = true;
		}
		onFailed(t);
	}

}
