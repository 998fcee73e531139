package itom.framework.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.SystemDefaultDnsResolver;

/**
 * A custom implementation of the DNSResolver, extending
 * SystemDefaultDnsResolver. This resolver is designed to track the start time
 * of DNS resolution process for each request using threadlocal.
 *
 */
public class ITOMHttpDNSResolver extends SystemDefaultDnsResolver
{
    private static final Logger LOGGER = Logger.getLogger(ITOMHttpDNSResolver.class.getName());
    /**
     * This reqStartTime property of ThreadLocal<Long> type to
     * store the start time on DNS resolution per request basis.
     */
    private static final ThreadLocal<Long> reqStartTime = new ThreadLocal<>();

    /**
     * This method retrieves the DNS resolution start time for the current thread.
     * @return Returns the DNS resolution start time. If it returns null, that means no DNS resolution is triggered for the
     * particular thread.
     *
     */
    public static Long getReqStartTime() {
        // Null means resolve() has not run on this thread since the last clear().
        return reqStartTime.get();
    }

    /**
     *This method clears the ThreadLocal variable reqStartTime.
     */

    public static void clear() {
        // Without this, pooled threads keep the old value, and the next request's timing starts
        // from an earlier resolution.
        reqStartTime.remove();
    }
    /**
     * Overrides the resolve method in DnsResolver to track DNS resolution time.
     * The start time is recorded only on the first resolution in a thread; later
     * resolutions keep it until clear() is called.
     *
     * @param host The hostname to resolve.
     *
     * @return An array of resolved InetAddress instances.
     */
    @Override
    public InetAddress[] resolve(String host) throws UnknownHostException
    {
        LOGGER.log(Level.INFO, "ITOMHttpDNSResolver resolve Invoked");
        // Only the first resolution is timed, so a later lookup on the same thread, e.g. a
        // redirect to another host, keeps the earlier start time.
        if (reqStartTime.get() == null)
        {
            // Wall-clock time, recorded before super.resolve(), so it is set even when resolution
            // throws UnknownHostException.
            final long reqStart = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "ITOMHttpDNSResolver start time initialized");
            reqStartTime.set(reqStart);
        }
        return super.resolve(host);
    }
}
