package nx.rpcclienturlconnection.internal;

public class RPCUrlValidator {

	/**
	 * Whether serviceUrl is an http or https URL.
	 */
	public static boolean isValid(final String serviceUrl) {
		return serviceUrl.startsWith("http://") || serviceUrl.startsWith("https://");
	}

}
