package nx.rpcclienturlconnection.messages;

import nx.remote.messages.RemoteResponse;

/**
 * Sent by a server in place of a response: the client loads the new routes and sends the message
 * again.
 */
public interface UpdateRPCServiceResponse extends RemoteResponse {

}
