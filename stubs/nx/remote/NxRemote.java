// Stand-in for the maker's remote library: only the members this project calls.
package nx.remote;

import de.mxro.async.callbacks.ListCallback;
import de.mxro.service.callbacks.ShutdownCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;

public final class NxRemote {

	/**
	 * Keeps one request in flight on the wrapped connection. Messages of calls arriving meanwhile
	 * wait and go together, at most cacheSize per request, as the next request; each caller gets
	 * back its own responses.
	 */
	public static StoppableRemoteConnection pullCachingConnection(final int cacheSize,
			final StoppableRemoteConnection connection) {
		return new PullCachingConnection(cacheSize, connection);
	}

	private static final class PendingCall {
		private final ListCallback<RemoteResponse> callback;
		private final RemoteResponse[] responses;
		private int open;
		private boolean failed;

		private PendingCall(final ListCallback<RemoteResponse> callback, final int size) {
			this.callback = callback;
			this.responses = new RemoteResponse[size];
			this.open = size;
		}
	}

	private static final class Waiting {
		private final RemoteMessage message;
		private final PendingCall call;
		private final int index;

		private Waiting(final RemoteMessage message, final PendingCall call, final int index) {
			this.message = message;
			this.call = call;
			this.index = index;
		}
	}

	private static final class PullCachingConnection implements StoppableRemoteConnection {

		private final int cacheSize;
		private final StoppableRemoteConnection connection;
		private final LinkedList<Waiting> waiting = new LinkedList<Waiting>();
		private boolean sending = false;

		private PullCachingConnection(final int cacheSize, final StoppableRemoteConnection connection) {
			this.cacheSize = cacheSize;
			this.connection = connection;
		}

		@Override
		public void call(final List<RemoteMessage> messages, final ListCallback<RemoteResponse> callback) {
			final PendingCall call = new PendingCall(callback, messages.size());
			synchronized (this) {
				for (int i = 0; i < messages.size(); i++) {
					waiting.add(new Waiting(messages.get(i), call, i));
				}
				if (sending) {
					return;
				}
				sending = true;
			}
			sendNext();
		}

		private void sendNext() {
			final List<Waiting> batch = new ArrayList<Waiting>();
			final List<RemoteMessage> messages = new ArrayList<RemoteMessage>();
			synchronized (this) {
				while (!waiting.isEmpty() && batch.size() < cacheSize) {
					final Waiting next = waiting.removeFirst();
					batch.add(next);
					messages.add(next.message);
				}
				if (batch.isEmpty()) {
					sending = false;
					return;
				}
			}
			connection.call(messages, new ListCallback<RemoteResponse>() {

				@Override
				public void onSuccess(final List<RemoteResponse> responses) {
					for (int i = 0; i < batch.size(); i++) {
						final PendingCall call = batch.get(i).call;
						final boolean complete;
						synchronized (call) {
							call.responses[batch.get(i).index] = responses.get(i);
							complete = --call.open == 0 && !call.failed;
						}
						if (complete) {
							call.callback.onSuccess(new ArrayList<RemoteResponse>(Arrays.asList(call.responses)));
						}
					}
					sendNext();
				}

				@Override
				public void onFailure(final Throwable t) {
					for (final Waiting sent : batch) {
						final boolean first;
						synchronized (sent.call) {
							first = !sent.call.failed;
							sent.call.failed = true;
						}
						if (first) {
							sent.call.callback.onFailure(t);
						}
					}
					sendNext();
				}
			});
		}

		@Override
		public void stop(final ShutdownCallback callback) {
			connection.stop(callback);
		}

	}

}
