/*
 * Keeps a single shared proxy configuration, created lazily by getInstance. setProxyDetails turns
 * it on and records host, port and optional credentials, while the exclusion set is managed
 * separately. disableProxy turns it off and wipes host, port, credentials and exclusions together.
 * A route planner reads the state back through the getters, and getProxyServer yields a host only
 * while the proxy is enabled.
 */
package itom.framework.http.proxy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.core5.http.HttpHost;

public class ITOMHttpProxy implements HttpProxy {

    private static ITOMHttpProxy instance;
    private static final Logger LOGGER = Logger.getLogger(ITOMHttpProxy.class.getName());
    private boolean isEnabled;
    private final Set<String> excludedHosts = new HashSet<>();
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;


    // private constructor to prevent instantiation
    private ITOMHttpProxy() {
    }

    // Thread-safe singleton method
    public static synchronized ITOMHttpProxy getInstance() {
        if (instance == null) {
            instance = new ITOMHttpProxy();
        }
        return instance;
    }

    @Override
    public void setProxyDetails(String host, int port) {
        // Delegates with null username and password, so switching to an unauthenticated proxy
        // drops any credentials from an earlier call.
        setProxyDetails(host, port, null, null);
    }

    @Override
    public void setProxyDetails(String host, int port, String username, String password) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUsername = username;
        this.proxyPassword = password;
        // Enables the proxy unconditionally: host and port are not checked, and exclusions added
        // before this call remain.
        this.isEnabled = true;
        LOGGER.log(Level.INFO, "ITOMHttpProxy.setProxyDetails() :: Proxy details set for host: {0}, port: {1}", new Object[]{host, port});
    }

    @Override
    public void excludeHostFromProxy(String host) {
        this.excludedHosts.add(host);
    }

    @Override
    public void excludeHostsFromProxy(String[] hosts) {
        this.excludedHosts.addAll(Arrays.asList(hosts));
        // A null array fails in Arrays.asList before anything is logged. The count logged is the
        // array length, not the number of new entries the set gained.
        LOGGER.log(Level.INFO, "ITOMHttpProxy.excludeHostsFromProxy() :: {0} hosts excluded from proxy", hosts.length);
    }

    @Override
    public void excludeHostsFromProxy(List<String> hosts) {
        this.excludedHosts.addAll(hosts);
        LOGGER.log(Level.INFO, "ITOMHttpProxy.excludeHostsFromProxy() :: {0} hosts excluded from proxy", hosts.size());
    }

    @Override
    public void removeHostFromExclusionList(String host) {
        this.excludedHosts.remove(host);
    }

    @Override
    public boolean isEnabled() {
        return this.isEnabled;
    }

    @Override
    public void disableProxy() {
        this.isEnabled = false;
        this.proxyHost = null;
        this.proxyPort = 0;
        this.proxyUsername = null;
        this.proxyPassword = null;
        // After this the exclusion set is empty, so hosts to bypass must be excluded again when
        // the proxy is next configured.
        this.excludedHosts.clear();
        LOGGER.log(Level.INFO, "ITOMHttpProxy.disableProxy() :: Proxy disabled");
    }

    @Override
    public Set<String> getExcludedHosts() {
        // Returns the live set, not a copy, so the route planner sees every later change.
        return this.excludedHosts;
    }

    @Override
    public String getProxyHost() {
        return this.proxyHost;
    }

    @Override
    public int getProxyPort() {
        return this.proxyPort;
    }

    @Override
    public String getProxyUsername() {
        return this.proxyUsername;
    }

    @Override
    public String getProxyPassword() {
        return this.proxyPassword;
    }

    @Override
    public HttpHost getProxyServer() {
        // Checks the flag, not proxyHost, so this returns null while the proxy is disabled.
        if (this.isEnabled) {
            return new HttpHost(proxyHost, proxyPort);
        }
        return null;
    }

    @Override
    public UsernamePasswordCredentials getProxyCredentials() {
        // Independent of the enabled flag. Both strings must be non-null, and the password is
        // passed as a char array built from the string.
        if (proxyUsername != null && proxyPassword != null) {
            return new UsernamePasswordCredentials(proxyUsername, proxyPassword.toCharArray());
        }
        return null;
    }
}
