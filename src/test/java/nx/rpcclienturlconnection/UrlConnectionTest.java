/*
 * Runs the client against real local HTTP. Each test gets a fresh StandInRpcServer, started before
 * and stopped after it. serve registers a service that replies with its path and the message, and
 * routes, connect and answering build route tables and connections. Outcome implements every
 * callback type used and completes one future, which the tests read through get, texts or failure
 * with a ten-second limit.
 */
package nx.rpcclienturlconnection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.mxro.async.callbacks.ListCallback;
import de.mxro.service.callbacks.ShutdownCallback;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nx.core.utils.ListMap;
import nx.remote.RemoteConnection;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.v01.DummyMessageData;
import nx.rpcclienturlconnection.example.Example.Login;
import nx.rpcclienturlconnection.example.Example.Message;
import nx.rpcclienturlconnection.example.Example.Node;
import nx.rpcclienturlconnection.example.Example.Realm;
import nx.rpcclienturlconnection.example.Example.Reply;
import nx.rpcclienturlconnection.example.Example.Seed;
import nx.rpcclienturlconnection.internal.engine.UrlConnectionHttpEngine;
import nx.rpcclienturlconnection.messages.v01.RPCUrlLookupData;
import nx.serializer.SerializerRegistration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInRpcServer;

public class UrlConnectionTest {

	/**
	 * Shared by all tests; its id is 1, and serverErrorsFailTheCall shows that a response naming
	 * id 2 is rejected.
	 */
	private static final SerializerRegistration SERIALIZER = new SerializerRegistration(1);

	private StandInRpcServer server;

	@Before
	public void startServer() throws IOException {
		server = new StandInRpcServer(SERIALIZER);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void enginesPostBytesAndReportFailures() throws Exception {
		// Port 0 lets the system pick a free loopback port, which is read back below to build the
		// URL.
		final HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/echo", new HttpHandler() {

			@Override
			public void handle(final HttpExchange exchange) throws IOException {
				final byte[] body = exchange.getRequestBody().readAllBytes();
				// An empty body makes the handler wait a second, far longer than the impatient
				// engine's 100 ms read timeout.
				if (body.length == 0) {
					try {
						Thread.sleep(1000);
					} catch (final InterruptedException e) {
						throw new IOException(e);
					}
				}
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		echo.start();
		final String url = "http://127.0.0.1:" + echo.getAddress().getPort();
		try {
			final HttpEngine engine = engine(NxRPCClientUrlConnection.newUrlEngineFactory());
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) send(engine, url + "/echo", new byte[] { 1, 2, 3 }).get());
			// No context exists for /missing, so the JDK server answers 404.
			assertTrue(send(engine, url + "/missing", new byte[] { 1 }).failure().getMessage().contains("404"));
			// closedUrl names a port with no listener, so the connection is refused.
			assertTrue(send(engine, closedUrl(), new byte[] { 1 }).failure() instanceof ConnectException);

			final HttpEngine impatient = engine(NxRPCClientUrlConnection.newUrlEngineFactory(new HttpEngineSettings() {

				@Override
				public int getConnectTimeout() {
					return 1000;
				}

				@Override
				public int getReadTimeout() {
					return 100;
				}
			}));
			// The empty body triggers the one-second delay, so the read times out.
			assertTrue(send(impatient, url + "/echo", new byte[0]).failure() instanceof SocketTimeoutException);
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void callRoutesAMixedBatchAndAnswersInMessageOrder() throws Exception {
		final UrlRemoteConnection connection = connect(routes(NxRPCClientUrlConnection.REALM_RPC, serve("/realm"),
				NxRPCClientUrlConnection.LOGIN_RPC, serve("/login"), NxRPCClientUrlConnection.SEED_RPC,
				serve("/seed"), "node://a/", serve("/node")));
		final String other = serve("/other");

		// "at@" + other names a service directly; DummyMessageData is none of Example's kinds, yet
		// it is answered at /realm.
		final List<String> texts = call(connection, new Node("node://a/1"), new Realm("plain"),
				new Realm("at@" + other), new Login("l"), new Seed("s"), new DummyMessageData()).texts();
		// Replies keep the order of the messages, although they went to five different services.
		assertEquals(asList("/node Node node://a/1", "/realm Realm plain", "/other Realm at@" + other,
				"/login Login l", "/seed Seed s"), texts.subList(0, 5));
		assertTrue(texts.get(5).startsWith("/realm " + DummyMessageData.class.getName()));

		assertTrue(call(connection, new Login("l"), new Node("node://b/1")).failure().getMessage()
				.contains("node://b/1"));
		// A bare Message has no routable kind and fails the call with IllegalStateException.
		assertTrue(call(connection, new Login("l"), new Message("x")).failure() instanceof IllegalStateException);
	}

	@Test
	public void callFailsOverToTheNextService() throws Exception {
		final String live = serve("/live");
		// The first login service refuses the connection, so the call moves to the second and gets
		// its reply.
		assertEquals(asList("/live Login l"), call(connect(routes(NxRPCClientUrlConnection.LOGIN_RPC, closedUrl(),
				NxRPCClientUrlConnection.LOGIN_RPC, live)), new Login("l")).texts());
		// With both services refusing, the call fails with the ConnectException.
		assertTrue(call(connect(routes(NxRPCClientUrlConnection.LOGIN_RPC, closedUrl(),
				NxRPCClientUrlConnection.LOGIN_RPC, closedUrl())), new Login("l")).failure() instanceof ConnectException);
	}

	@Test
	public void serverErrorsFailTheCall() throws Exception {
		// This service throws; the client fails with the same exception type and message.
		final String failing = server.serve("/fail", new StandInRpcServer.Service() {

			@Override
			public RemoteResponse answer(final RemoteMessage message) {
				throw new IllegalArgumentException("refused " + message);
			}
		});
		final Throwable error = call(connect(routes(NxRPCClientUrlConnection.SEED_RPC, failing)), new Seed("s"))
				.failure();
		assertTrue(error instanceof IllegalArgumentException);
		assertEquals("refused Seed s", error.getMessage());

		// The faked header carries the success status but serializer id 2, which differs from
		// SERIALIZER's id 1.
		assertTrue(call(answering(NxRPCClientUrlConnection.SUCCESS, 2), new Seed("s")).failure().getMessage()
				.startsWith("Cannot interpret serialization format used by server [2]"));
		// With a valid serializer id, status 300 alone is enough for the client to reject the
		// response.
		assertTrue(call(answering(300, 1), new Seed("s")).failure().getMessage()
				.startsWith("Unknown response code received [300]"));
	}

	@Test
	public void routeUpdateSendsTheMessageAgainToItsNewService() throws Exception {
		final RPCUrlLookupData moved = new RPCUrlLookupData(routes("node://a/", serve("/new")));
		final String old = server.serve("/old", new StandInRpcServer.Service() {

			@Override
			public RemoteResponse answer(final RemoteMessage message) {
				if (message.toString().contains("move")) {
					return NxRPCClientUrlConnection.newUpdateRPCResponse(moved);
				}
				return new Reply("/old " + message);
			}
		});

		// The moved message is answered at /new and still keeps second place in the result list.
		assertEquals(asList("/old Node node://a/keep", "/new Node node://a/move"), call(
				connect(routes("node://a/", old)), new Node("node://a/keep"), new Node("node://a/move")).texts());
	}

	@Test
	public void putRPCMappingRoutesLaterMessagesOfTheNode() throws Exception {
		// No route data is passed here; putRPCMapping adds the node prefix afterwards.
		final UrlRemoteConnection connection = NxRPCClientUrlConnection.newUrlConnection(SERIALIZER,
				NxRPCClientUrlConnection.newUrlEngineFactory());
		connection.putRPCMapping("node://put/", asList(serve("/put")));
		assertEquals(asList("/put Node node://put/1"), call(connection, new Node("node://put/1")).texts());
	}

	@Test
	public void factoryCreatesConnectionsThatCallServices() throws Exception {
		final String parameter = "op@" + serve("/factory");
		final RemoteConnection connection = NxRPCClientUrlConnection.newUrlConnectionFactory(SERIALIZER,
				NxRPCClientUrlConnection.newUrlEngineFactory()).createConnection();
		assertEquals(asList("/factory Realm " + parameter), call(connection, new Realm(parameter)).texts());
	}

	@Test
	public void stopStopsTheCachedConnections() throws Exception {
		final Outcome idle = new Outcome();
		// A connection that never sent anything still reports stopped.
		connect(routes()).stop(idle);
		assertEquals("stopped", idle.get());

		final AtomicInteger stops = new AtomicInteger();
		// Each engine is wrapped so that every call to its stop is counted.
		final UrlRemoteConnection connection = NxRPCClientUrlConnection.newUrlConnection(
				NxRPCClientUrlConnection.newRPCLookup(new RPCUrlLookupData(routes())), SERIALIZER,
				new HttpEngineFactory() {

					@Override
					public void createEngine(final String serviceUrl, final WhenHttpEngineCreated callback) {
						callback.thenDo(new UrlConnectionHttpEngine(1000, 10000) {

							@Override
							public void stop(final ShutdownCallback shutdown) {
								stops.incrementAndGet();
								super.stop(shutdown);
							}
						});
					}
				});
		final String url = serve("/s");
		// Runs 51 calls (i from 0 to 50), each to a different URL; get makes every call finish
		// before the next one starts.
		for (int i = 0; i <= 50; i++) {
			call(connection, new Realm("op@" + url + i)).get();
		}
		assertEquals(0, stops.get());
		call(connection, new Realm("op@" + url + 51)).get();
		// The 52nd distinct URL brings the stop count from 0 to 51, and stopping the connection
		// below adds one more, 52 in all.
		assertEquals(51, stops.get());

		final Outcome stopped = new Outcome();
		connection.stop(stopped);
		assertEquals("stopped", stopped.get());
		assertEquals(52, stops.get());
	}

	/**
	 * Answers each message with the path it reached and the message.
	 */
	private String serve(final String path) {
		return server.serve(path, new StandInRpcServer.Service() {

			@Override
			public RemoteResponse answer(final RemoteMessage message) {
				return new Reply(path + " " + message);
			}
		});
	}

	private static ListMap<String, String> routes(final String... keysAndServices) {
		final ListMap<String, String> routes = new ListMap<String, String>();
		// Arguments pair as key then service, so the count must be even; repeating a key, as in
		// the failover test, appends to that key's list.
		for (int i = 0; i < keysAndServices.length; i += 2) {
			routes.append(keysAndServices[i], keysAndServices[i + 1]);
		}
		return routes;
	}

	private static UrlRemoteConnection connect(final ListMap<String, String> routes) {
		return NxRPCClientUrlConnection.newUrlConnection(
				NxRPCClientUrlConnection.newRPCLookup(new RPCUrlLookupData(routes)), SERIALIZER,
				NxRPCClientUrlConnection.newUrlEngineFactory());
	}

	/**
	 * A connection whose every seed request is answered with the two header ints given.
	 */
	private static UrlRemoteConnection answering(final int status, final int serializerId) {
		return NxRPCClientUrlConnection.newUrlConnection(
				NxRPCClientUrlConnection.newRPCLookup(new RPCUrlLookupData(routes(NxRPCClientUrlConnection.SEED_RPC,
						"http://127.0.0.1/unused"))), SERIALIZER, new HttpEngineFactory() {

					@Override
					public void createEngine(final String serviceUrl, final WhenHttpEngineCreated callback) {
						callback.thenDo(new HttpEngine() {

							@Override
							public void send(final String url, final byte[] data, final WhenResponseReceived received) {
								// The eight bytes are the status int then the serializer id int,
								// big-endian as ByteBuffer writes by default, with no message list
								// after them.
								received.thenDo(ByteBuffer.allocate(8).putInt(status).putInt(serializerId).array());
							}

							@Override
							public void stop(final ShutdownCallback shutdown) {
								shutdown.onSuccess();
							}
						});
					}
				});
	}

	private static String closedUrl() throws IOException {
		// Binding to port 0 and closing at once gives a port that nothing listens on.
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/closed";
	}

	private static Outcome call(final RemoteConnection connection, final RemoteMessage... messages) {
		final Outcome outcome = new Outcome();
		connection.call(new ArrayList<RemoteMessage>(asList(messages)), outcome);
		return outcome;
	}

	private static HttpEngine engine(final HttpEngineFactory factory) throws Exception {
		final Outcome outcome = new Outcome();
		factory.createEngine("unused", outcome);
		return (HttpEngine) outcome.get();
	}

	private static Outcome send(final HttpEngine engine, final String url, final byte[] data) {
		final Outcome outcome = new Outcome();
		engine.send(url, data, outcome);
		return outcome;
	}

	/**
	 * Whatever a callback reports first.
	 */
	private static final class Outcome implements ListCallback<RemoteResponse>, ShutdownCallback,
			HttpEngine.WhenResponseReceived, HttpEngineFactory.WhenHttpEngineCreated {

		/**
		 * Only the first completion counts; CompletableFuture ignores any later report.
		 */
		private final CompletableFuture<Object> result = new CompletableFuture<Object>();

		@Override
		public void onSuccess(final List<RemoteResponse> responses) {
			result.complete(responses);
		}

		@Override
		public void onSuccess() {
			result.complete("stopped");
		}

		@Override
		public void thenDo(final byte[] response) {
			result.complete(response);
		}

		@Override
		public void thenDo(final HttpEngine engine) {
			result.complete(engine);
		}

		@Override
		public void onFailure(final Throwable t) {
			result.completeExceptionally(t);
		}

		private Object get() throws Exception {
			// Waits at most ten seconds, so a callback that never fires throws TimeoutException
			// instead of hanging the test.
			return result.get(10, TimeUnit.SECONDS);
		}

		private List<String> texts() throws Exception {
			final List<String> texts = new ArrayList<String>();
			// Each response is turned into its toString, e.g. a Reply's text such as "/login Login
			// l".
			for (final Object response : (List<?>) get()) {
				texts.add(response.toString());
			}
			return texts;
		}

		private Throwable failure() throws Exception {
			try {
				get();
			} catch (final ExecutionException e) {
				// The ExecutionException wraps the throwable given to onFailure, and that
				// throwable is returned.
				return e.getCause();
			}
			// A successful result fails the test here.
			throw new AssertionError("the call did not fail");
		}
	}

}
