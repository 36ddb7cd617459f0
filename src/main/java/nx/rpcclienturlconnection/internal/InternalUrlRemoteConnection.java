/*
 * Routes a batch of remote messages to RPC service URLs and merges the answers back per message.
 * call first groups messages by a list of candidate service URLs, chosen from each message's type
 * or node URL. Each group is sent to its first URL and moves to the next URL after a failure.
 * Connections are created per service URL through the engine factory, wrapped in a pull cache, and
 * kept in a synchronized map shared by all calls. Responses carrying new lookup data reload the
 * shared lookup table and resend the message they answered.
 */
package nx.rpcclienturlconnection.internal;

import de.mxro.async.callbacks.ListCallback;
import de.mxro.async.flow.CallbackLatch;
import de.mxro.async.flow.CallbackMap;
import de.mxro.service.callbacks.ShutdownCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mx.gwtutils.MxroGWTUtils;

import nx.core.nodes.v01.Reference;
import nx.core.utils.ListMap;
import nx.remote.NxRemote;
import nx.remote.RemoteConnection;
import nx.remote.StoppableRemoteConnection;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteNetworkMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.login.LoginMessage;
import nx.remote.messages.realm.RealmManagementMessage;
import nx.remote.messages.seed.SeedMessage;
import nx.remote.messages.v01.DummyMessageData;
import nx.rpcclienturlconnection.HttpConnectionConfiguration;
import nx.rpcclienturlconnection.HttpEngine;
import nx.rpcclienturlconnection.HttpEngineFactory;
import nx.rpcclienturlconnection.RPCUrlLookup;
import nx.rpcclienturlconnection.UrlRemoteConnection;
import nx.rpcclienturlconnection.messages.v01.RPCResponseUpdateRPCData;

import one.utils.fn.Maybe;

public final class InternalUrlRemoteConnection implements UrlRemoteConnection {

	private final HttpConnectionConfiguration conf;
	private final RPCUrlLookupTable rpcLookup;

	/**
	 * One cached connection per service URL, filled by getConnectionFor and emptied all at once
	 * when it grows past the configured size.
	 */
	private final Map<String, StoppableRemoteConnection> connections;

	@Override
	public final void call(final List<RemoteMessage> messages, final ListCallback<RemoteResponse> callback) {
		// If grouping fails, the caller gets onFailure and nothing is sent.
		groupByServices(messages, new GroupedCallback() {

			@Override
			public void onGrouped(ListMap<List<String>, RemoteMessage> toSend) {
				callServices(messages, toSend, callback);
			}

			@Override
			public void onFailure(Throwable t) {
				callback.onFailure(t);
			}

		});
	}

	/**
	 * Builds a ListMap from candidate-URL lists to messages, so messages sharing a list go out in
	 * one request. The first message that cannot be routed fails the whole batch, and onGrouped is
	 * then never called.
	 */
	protected final void groupByServices(List<RemoteMessage> messages, GroupedCallback callback) {

		final ListMap<List<String>, RemoteMessage> toSend = new ListMap<List<String>, RemoteMessage>();

		for (final RemoteMessage message : messages) {

			if (message instanceof RemoteNetworkMessage) {

				final Reference<?> node = ((RemoteNetworkMessage) message).getNode();
				final String nodeUrl = node.getURI();
				final Maybe<List<String>> rpc = rpcLookup.getRPCServices(nodeUrl);

				// A node URL with no mapping fails the batch at once.
				if (rpc.isDefined() == false) {
					callback.onFailure(new Exception("No RPC Url could be determined for [" + nodeUrl + "]"));
					return;
				}

				toSend.append(rpc.getValue(), message);
			} else if (message instanceof RealmManagementMessage) {

				final RealmManagementMessage rmm = (RealmManagementMessage) message;

				// A parameter containing @ sends the message only to the text after the first @;
				// for example "a@b" goes to "b". Without @, the realm services are used.
				final String type = rmm.getParameter();
				if (type.contains("@") == false) {
					toSend.append(rpcLookup.getRealmServices(), message);
					continue;
				}
				
				toSend.append(MxroGWTUtils.asList(type.substring(type.indexOf("@") + 1)), message);
			
			} else if (message instanceof LoginMessage) {

				toSend.append(rpcLookup.getLoginServices(), message);
			} else if (message instanceof SeedMessage) {

				toSend.append(rpcLookup.getSeedServices(), message);
			} else if (!(message instanceof DummyMessageData)) {

				callback.onFailure(new IllegalStateException("Cannot determine rpc url for message type ["
						+ message.getClass() + "]"));
				return;
			} else {

				toSend.append(rpcLookup.getRealmServices(), message);
			}

		}

		callback.onGrouped(toSend);
	}

	private final void callServices(List<RemoteMessage> messages,
			ListMap<List<String>, RemoteMessage> toSend,
			final ListCallback<RemoteResponse> callback) {

		final Set<List<String>> requiredServices = toSend.keySet();

		// The CallbackMap is built over the full original message list and the caller's callback;
		// each group then fills in the results for its own messages.
		final CallbackMap<RemoteMessage, RemoteResponse> callbackFactory = new CallbackMap<RemoteMessage, RemoteResponse>(
				messages, callback);

		for (final List<String> service : requiredServices) {

			// This is only an assertion; with assertions off, an empty list would throw from
			// get(0) in callServiceOptionsSequentially.
			assert service.size() > 0;

			// Send chains for different groups are started one after another without waiting for
			// earlier ones to finish.
			callServiceOptionsSequentially(toSend, service, 0, callbackFactory);

		}

	}

	/**
	 * Sends the group to serviceOptions[index] and, on failure, retries the same messages at index
	 * + 1. For example, with options [A, B]: if A fails, B is tried; if B also fails, the error
	 * goes to the callback of the group's first message.
	 */
	private void callServiceOptionsSequentially(final ListMap<List<String>, RemoteMessage> toSend,
			final List<String> serviceOptions, int index, final CallbackMap<RemoteMessage, RemoteResponse> callbackFactory) {

		final List<RemoteMessage> toSendToService = toSend.getValuesFor(serviceOptions);

		RPCUrlValidator.isValid(serviceOptions.get(index));

		performSend(serviceOptions.get(index), toSendToService, new ListCallback<RemoteResponse>() {

			@Override
			public void onSuccess(List<RemoteResponse> responses) {
				// Responses are matched to messages by position, so the service must answer in
				// send order and with no more responses than messages.
				for (int i = 0; i < responses.size(); i++) {
					callbackFactory.createCallback(toSendToService.get(i)).onSuccess(responses.get(i));
				}
			}

			@Override
			public void onFailure(Throwable t) {

				assert toSendToService.size() > 0;

				if (index + 1 >= serviceOptions.size()) {
					callbackFactory.createCallback(toSendToService.get(0)).onFailure(t);
				} else {
					callServiceOptionsSequentially(toSend, serviceOptions, index + 1, callbackFactory);
				}

			}
		});

	}

	/**
	 * Responses that succeed pass through checkForUrlUpdates before reaching the callback, so
	 * lookup updates are resolved before the retry chain sees a result.
	 */
	private void performSend(String serviceUrl, final List<RemoteMessage> messages,
			final ListCallback<RemoteResponse> callback) {

		getConnectionFor(serviceUrl, new WhenConnectionAvailable() {

			@Override
			public void thenDo(RemoteConnection connection) {
				connection.call(messages, new ListCallback<RemoteResponse>() {

					@Override
					public void onSuccess(List<RemoteResponse> responses) {
						checkForUrlUpdates(messages, responses, callback);
					}

					@Override
					public void onFailure(Throwable t) {
						callback.onFailure(t);
					}
				});
			}

			@Override
			public void onFailure(Throwable t) {
				callback.onFailure(t);
			}
		});

		return;
	}

	/**
	 * The lock covers the map lookup. When the engine factory calls back synchronously, as the one
	 * from newUrlEngineFactory does, creation and insertion also run under the lock.
	 */
	private synchronized void getConnectionFor(final String serviceUrl, final WhenConnectionAvailable callback) {

		final RemoteConnection available = connections.get(serviceUrl);

		if (available != null) {
			callback.thenDo(available);
			return;
		}

		conf.getHttpEngineFactory().createEngine(serviceUrl, new HttpEngineFactory.WhenHttpEngineCreated() {

			@Override
			public void thenDo(HttpEngine engine) {
				// Every new HTTP connection is wrapped in a pull-caching connection sized by the
				// configured pull cache size.
				final StoppableRemoteConnection newConnection = NxRemote.pullCachingConnection(
						conf.getPullCacheSize(),
						new CachedHttpConnection(serviceUrl, engine, new MessageEncoder(conf
								.getSerializer()), new MessageDecoder(conf
								.getSerializer())));

				// With the default limit of 50, this triggers at 51 or more entries. Every cached
				// connection is then stopped and dropped before the new one is added. Shutdown is
				// not awaited, and a shutdown failure is rethrown as a RuntimeException from the
				// callback.
				if (connections.size() > conf.getConnectionsCacheSize()) {
					shutdownAllConnections(new ShutdownCallback() {

						@Override
						public void onSuccess() {
							// ok
						}

						@Override
						public void onFailure(Throwable t) {
							throw new RuntimeException(t);
						}
					});
					connections.clear();
				}

				connections.put(serviceUrl, newConnection);

				callback.thenDo(newConnection);
			}

			@Override
			public void onFailure(Throwable t) {
				callback.onFailure(t);
			}
		});

	}

	/**
	 * Copies the responses so individual entries can be replaced. Each RPCResponseUpdateRPCData
	 * entry loads its lookup data, resends only its own message through call, and stores the new
	 * answer at the same index. For example, [r0, update, r2] becomes [r0, r1', r2]. Completion
	 * always passes finalResponses, not the list the CallbackMap gathered.
	 */
	private final void checkForUrlUpdates(final List<RemoteMessage> messages,
			final List<RemoteResponse> responses,
			final ListCallback<RemoteResponse> callback) {

		final List<RemoteResponse> finalResponses = new ArrayList<RemoteResponse>(responses);

		final CallbackMap<RemoteMessage, RemoteResponse> callbackFactory = new CallbackMap<RemoteMessage, RemoteResponse>(
				messages, new ListCallback<RemoteResponse>() {

					@Override
					public void onSuccess(List<RemoteResponse> responses) {
						callback.onSuccess(finalResponses);
					}

					@Override
					public void onFailure(Throwable t) {
						callback.onFailure(t);
					}
				});

		// The loop runs over messages, so responses must have at least as many entries as there
		// are messages.
		for (int i = 0; i <= messages.size() - 1; i++) {

			final RemoteResponse remoteResponse = responses.get(i);
			final RemoteMessage remoteMessage = messages.get(i);

			final int index = i;

			if (remoteResponse instanceof RPCResponseUpdateRPCData) {

				// The data is loaded before the resend so that call routes the message with the
				// updated table.
				rpcLookup.loadLookupData(((RPCResponseUpdateRPCData) remoteResponse).getLookupData());
				call(MxroGWTUtils.asList(remoteMessage), new ListCallback<RemoteResponse>() {

					@Override
					public void onSuccess(List<RemoteResponse> updatedResponses) {
						finalResponses.set(index, updatedResponses.get(0));

						callbackFactory.createCallback(remoteMessage)
								.onSuccess(updatedResponses.get(0));
					}

					@Override
					public void onFailure(Throwable t) {
						callbackFactory.createCallback(remoteMessage).onFailure(t);
					}
				});
			} else {
				callbackFactory.createCallback(remoteMessage).onSuccess(responses.get(i));
			}

		}

	}

	/**
	 * Stops every cached connection and reports once through a latch sized to the current map
	 * size. The entries stay in the map; getConnectionFor clears the map itself.
	 */
	private final void shutdownAllConnections(final ShutdownCallback callback) {

		final CallbackLatch latch = new CallbackLatch(connections.values().size()) {

			@Override
			public void onFailed(Throwable t) {
				callback.onFailure(t);
			}

			@Override
			public void onCompleted() {
				callback.onSuccess();
			}

		};

		for (final StoppableRemoteConnection connection : connections.values()) {
			connection.stop(new ShutdownCallback() {

				@Override
				public void onSuccess() {
					latch.registerSuccess();
				}

				@Override
				public void onFailure(Throwable t) {
					latch.registerFail(t);
				}

			});
		}

	}

	@Override
	public void stop(ShutdownCallback callback) {

		shutdownAllConnections(callback);

	}

	/**
	 * The cast requires an RPCUrlLookupTable; with assertions off, any other implementation fails
	 * here with ClassCastException.
	 */
	public InternalUrlRemoteConnection(final RPCUrlLookup rpcLookup, final HttpConnectionConfiguration conf) {

		assert rpcLookup instanceof RPCUrlLookupTable;

		this.rpcLookup = (RPCUrlLookupTable) rpcLookup;
		this.conf = conf;

		this.connections = Collections.synchronizedMap(new HashMap<String, StoppableRemoteConnection>());
	}

	/**
	 * Writes the mapping into the same lookup table that groupByServices consults for network
	 * messages.
	 */
	@Override
	public void putRPCMapping(String forNode, List<String> useService) {

		rpcLookup.putMapping(forNode, useService);
	}

	protected static interface GroupedCallback {

		public void onGrouped(ListMap<List<String>, RemoteMessage> toSend);

		public void onFailure(Throwable t);
	}

	private static interface WhenConnectionAvailable {

		public void thenDo(RemoteConnection connection);

		public void onFailure(Throwable t);
	}

}
