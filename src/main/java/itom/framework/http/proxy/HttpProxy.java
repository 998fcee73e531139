/*
 * Defines a configurable HTTP proxy setting. Callers set a host and port, optionally with
 * credentials, and keep a set of host names that bypass the proxy. The result is read back as an
 * HttpClient host and credentials object for planning routes.
 */
package itom.framework.http.proxy;

import java.util.List;
import java.util.Set;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.core5.http.HttpHost;

public interface HttpProxy {

    // Proxy Details:
    void setProxyDetails(String host, int port);
    void setProxyDetails(String host, int port, String username, String password);
    // Excluded Hosts Details:
    void excludeHostFromProxy(String host);
    void excludeHostsFromProxy(String[] hosts);
    void excludeHostsFromProxy(List<String> hosts);
    void removeHostFromExclusionList(String host);
    // Proxy operations:
    boolean isEnabled();
    void disableProxy();
    // Getters:
    Set<String> getExcludedHosts();
    String getProxyHost();
    int getProxyPort();
    String getProxyUsername();
    String getProxyPassword();
    HttpHost getProxyServer();
    UsernamePasswordCredentials getProxyCredentials();

}
