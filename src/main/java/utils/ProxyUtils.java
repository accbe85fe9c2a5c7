package utils;

import java.net.URI;

/**
 * Reads the proxy settings of this machine.
 */
public class ProxyUtils {

	/**
	 * Gets the HTTP proxy set for this machine's browser and desktop, the
	 * http_proxy environment variable ("http://host:port/" or "host:port").
	 * 
	 * @return the browser proxy info, of type 0 when no proxy is set
	 */
	public static BrowserProxyInfo getBrowserProxyInfo() {
		String proxy = System.getenv("http_proxy");
		if (proxy == null || proxy.trim().equals("")) {
			return new BrowserProxyInfo(0, null, -1);
		}
		proxy = proxy.trim();
		URI uri = URI.create(proxy.contains("://") ? proxy : "http://" + proxy);
		return new BrowserProxyInfo(1, uri.getHost(), uri.getPort());
	}
}
