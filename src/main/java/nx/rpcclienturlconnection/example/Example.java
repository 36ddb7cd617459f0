package nx.rpcclienturlconnection.example;

import de.mxro.async.callbacks.ListCallback;
import de.mxro.service.callbacks.ShutdownCallback;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import mx.gwtutils.MxroGWTUtils;

import nx.core.nodes.v01.Reference;
import nx.core.utils.ListMap;
import nx.remote.messages.RemoteMessage;
import nx.remote.messages.RemoteNetworkMessage;
import nx.remote.messages.RemoteResponse;
import nx.remote.messages.login.LoginMessage;
import nx.remote.messages.realm.RealmManagementMessage;
import nx.remote.messages.seed.SeedMessage;
import nx.rpcclienturlconnection.NxRPCClientUrlConnection;
import nx.rpcclienturlconnection.UrlRemoteConnection;
import nx.rpcclienturlconnection.messages.v01.RPCUrlLookupData;
import nx.serializer.SerializerRegistration;

import standin.StandInRpcServer;

/**
 * Sends one batch of messages of several kinds to the stand-in RPC server and prints the
 * responses.
 */
public class Example {

	/**
	 * Base of the messages here: toString gives the simple class name and the text, e.g. new
	 * Login("alice") prints "Login alice", which is what the services' replies quote back.
	 */
	public static class Message implements RemoteMessage {
		private static final long serialVersionUID = 1L;

		protected final String text;

		public Message(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " " + text;
		}
	}

	public static class Node extends Message implements RemoteNetworkMessage {
		private static final long serialVersionUID = 1L;

		public Node(final String nodeUrl) {
			super(nodeUrl);
		}

		@Override
		public Reference<?> getNode() {
			return new Reference<Object>(text);
		}
	}

	/**
	 * getParameter returns the text; in the tests a parameter of the form "op@" + url is answered
	 * at that url instead of at the realm services.
	 */
	public static class Realm extends Message implements RealmManagementMessage {
		private static final long serialVersionUID = 1L;

		public Realm(final String parameter) {
			super(parameter);
		}

		@Override
		public String getParameter() {
			return text;
		}
	}

	/**
	 * Adds no members; only the interface sets it apart from the other kinds.
	 */
	public static class Login extends Message implements LoginMessage {
		private static final long serialVersionUID = 1L;

		public Login(final String user) {
			super(user);
		}
	}

	public static class Seed extends Message implements SeedMessage {
		private static final long serialVersionUID = 1L;

		public Seed(final String seed) {
			super(seed);
		}
	}

	/**
	 * What the services here return; toString yields the text unchanged, so printed and compared
	 * replies are exactly what the service built.
	 */
	public static class Reply implements RemoteResponse {
		private static final long serialVersionUID = 1L;

		private final String text;

		public Reply(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public static void main(final String[] args) throws Exception {
		// MessageEncoder writes this registration's id, 1, into every request header, so the
		// server and the client are given the same instance.
		final SerializerRegistration serializer = new SerializerRegistration(1);
		final StandInRpcServer server = new StandInRpcServer(serializer);
		// serve returns the full URL of the path, and every route below points to that one URL.
		final String serviceUrl = server.serve("/rpc", new StandInRpcServer.Service() {

			@Override
			public RemoteResponse answer(final RemoteMessage message) {
				return new Reply("answered: " + message);
			}
		});

		// Each append adds a service URL to the key's list; the three constants select the realm,
		// login and seed lists, and any other key is a node URL prefix.
		final ListMap<String, String> routes = new ListMap<String, String>();
		routes.append(NxRPCClientUrlConnection.REALM_RPC, serviceUrl);
		routes.append(NxRPCClientUrlConnection.LOGIN_RPC, serviceUrl);
		routes.append(NxRPCClientUrlConnection.SEED_RPC, serviceUrl);
		routes.append("node://example/", serviceUrl);

		// The lookup is built from the routes, and the engines come from the default
		// HttpURLConnection engine factory.
		final UrlRemoteConnection connection = NxRPCClientUrlConnection.newUrlConnection(
				NxRPCClientUrlConnection.newRPCLookup(new RPCUrlLookupData(routes)), serializer,
				NxRPCClientUrlConnection.newUrlEngineFactory());

		// call answers on another thread, so main blocks on this latch; both callback branches
		// count it down, so a failure cannot leave main waiting.
		final CountDownLatch done = new CountDownLatch(1);
		// In the tests the responses come back as one list in the order the messages were given.
		connection.call(MxroGWTUtils.<RemoteMessage> asList(new Node("node://example/a"), new Realm("create"),
				new Login("alice"), new Seed("s1")), new ListCallback<RemoteResponse>() {

			@Override
			public void onSuccess(final List<RemoteResponse> responses) {
				for (final RemoteResponse response : responses) {
					System.out.println(response);
				}
				done.countDown();
			}

			@Override
			public void onFailure(final Throwable t) {
				t.printStackTrace();
				done.countDown();
			}
		});
		done.await();

		// stop reports through its own callback; main does not wait for it before stopping the
		// server.
		connection.stop(new ShutdownCallback() {

			@Override
			public void onSuccess() {
				System.out.println("stopped");
			}

			@Override
			public void onFailure(final Throwable t) {
				t.printStackTrace();
			}
		});
		server.stop();
	}

}
