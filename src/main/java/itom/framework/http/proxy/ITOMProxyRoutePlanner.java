/*
 * Chooses the proxy for each outgoing request on top of HttpClient's default route planner. When
 * the shared HttpProxy is enabled and the target host matches none of its exclusion patterns, the
 * configured proxy server is returned. Otherwise the decision is left to the default planner. The
 * proxy object is read on every call, so configuration changes take effect on the next request.
 */
package itom.framework.http.proxy;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;

public class ITOMProxyRoutePlanner extends DefaultRoutePlanner {

    private final HttpProxy proxy;
    private static final Logger LOGGER = Logger.getLogger(ITOMProxyRoutePlanner.class.getName());

    public ITOMProxyRoutePlanner(HttpProxy proxy) {
        // The default scheme port resolver supplies a port from the scheme when a target host has
        // none.
        super(DefaultSchemePortResolver.INSTANCE);
        this.proxy = proxy;
    }

    @Override
    public HttpHost determineProxy(HttpHost target, HttpContext context) throws HttpException {
        LOGGER.log(Level.FINEST, "ITOMProxyRoutePlanner.determineProxy() :: Determining proxy for target: {0}", target);
        if (proxy.isEnabled()) {
            LOGGER.log(Level.FINEST, "ITOMProxyRoutePlanner.determineProxy() :: Proxy is enabled");
            // Only the host name is matched, so the target's port and scheme play no part in
            // exclusion.
            if (!isHostExcluded(target.getHostName())) {
                LOGGER.log(Level.FINEST, "ITOMProxyRoutePlanner.determineProxy() :: Target host is not excluded from proxying. Routing through proxy server..");
                return proxy.getProxyServer();
            } else {
                LOGGER.log(Level.FINEST, "ITOMProxyRoutePlanner.determineProxy() :: Target host is excluded from proxying");
            }
        }
        // Reached when the proxy is disabled or the target host is excluded.
        return super.determineProxy(target, context);
    }

    private boolean isHostExcluded(String targetHost) {
        Set<String> excludedHosts = proxy.getExcludedHosts();
        if (excludedHosts != null && !excludedHosts.isEmpty()) {
            for (String excludedHost : excludedHosts) {
                if (matchesPattern(excludedHost, targetHost)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean matchesPattern(String excludedHost, String targetHost) {
        // Escape the dot character and replace '*' with '.*' to create a regex pattern
        String regex = excludedHost.replace(".", "\\.").replace("*", ".*");
        // String.matches requires the whole host to match. For example, the pattern *.corp.local
        // becomes .*\.corp\.local, which matches api.corp.local but not corp.local, and a pattern
        // without * matches only that exact name.
        return targetHost.matches(regex);
    }

}
