package utils;

/**
 * The proxy that the browser and desktop of this machine use.
 */
public class BrowserProxyInfo {

	/** The type: 0 = no proxy, 1 = an HTTP proxy. */
	private final int type;

	/** The HTTP proxy host. */
	private final String httpHost;

	/** The HTTP proxy port, -1 when none is given. */
	private final int httpPort;

	/**
	 * Instantiates a new browser proxy info.
	 * 
	 * @param type
	 *            0 = no proxy, 1 = an HTTP proxy
	 * @param httpHost
	 *            the HTTP proxy host
	 * @param httpPort
	 *            the HTTP proxy port, -1 when none is given
	 */
	public BrowserProxyInfo(int type, String httpHost, int httpPort) {
		// Values are kept as given. Nothing checks that type is 0 or 1, or that a host is set when
		// type is 1.
		this.type = type;
		this.httpHost = httpHost;
		this.httpPort = httpPort;
	}

	/**
	 * Gets the type.
	 * 
	 * @return 0 = no proxy, 1 = an HTTP proxy
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the HTTP proxy host.
	 * 
	 * @return the HTTP proxy host
	 */
	public String getHttpHost() {
		return httpHost;
	}

	/**
	 * Gets the HTTP proxy port.
	 * 
	 * @return the HTTP proxy port, -1 when none is given
	 */
	public int getHttpPort() {
		return httpPort;
	}
}
