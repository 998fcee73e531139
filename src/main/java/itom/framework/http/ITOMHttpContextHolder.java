package itom.framework.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.protocol.HttpClientContext;

/**
 * Holds a mapping of keys and HttpClientContext to support HTTP sessions. Allows
 * client to share session between requests by using the same key.
 */
public class ITOMHttpContextHolder {

	/**
	 * Created lazily by getInstance(), whose class-level lock guards this field.
	 */
	private static ITOMHttpContextHolder instance;
	private static final Logger LOGGER = Logger.getLogger(ITOMHttpContextHolder.class.getName());

	/**
	 * Map of contexts to their respective key.
	 */
	private final Map<String, HttpClientContext> contextMap;

	private ITOMHttpContextHolder() {
		// The 500 is the size limit given to LimitedSizeMap, which sets how many keys are kept.
		this.contextMap = new LimitedSizeMap<>(500);
	}

	/**
	 * @return singleton instance of ITOMHttpContextHolder
	 */
	public static synchronized ITOMHttpContextHolder getInstance() {
		if (instance == null) {
			instance = new ITOMHttpContextHolder();
		}

		return instance;
	}

	/**
	 * Returns the context associated with key, creating and storing a new one if
	 * none exists yet. Returns {@code null} if key is {@code null}.
	 * 
	 * @param key Unique key to identify HttpClientContext
	 * @return context associated with key
	 */
	public HttpClientContext getContext(String key) {
		// The same key always yields the same context instance while it stays mapped, so requests
		// sharing a key share cookies. A null key returns null and adds no entry.
		return key != null
				? this.contextMap.computeIfAbsent(key, k -> createContext())
				: null;
	}

	/*
	 * Creates an HttpClientContext with a BasicCookieStore.
	 */
	private HttpClientContext createContext() {
		final HttpClientContext context = HttpClientContext.create();
		// Each context gets its own cookie store, so sessions under different keys never see each
		// other's cookies.
		context.setCookieStore(new BasicCookieStore());

		return context;
	}

	/**
	 * Removes the HttpClientContext with a given key from the mapping.
	 * 
	 * @param key Unique key to identify HttpClientContext
	 */
	public void removeContext(String key) {
		// Unknown keys are a no-op, apart from the log line.
		this.contextMap.remove(key);
		LOGGER.log(Level.FINE, "ITOMHttpContextHolder.removeContext() :: Context removed for key : {0}", key);
	}
	
	/**
	 * Returns the cookies from an HttpClientContext for a given {@code key}. If
	 * no context is found then {@code Collections.emptyList()} will be returned.
	 * 
	 * @param key Unique key to store the HttpClientContext
	 * @return cookies, or {@code Collections.emptyList()} if no cookies found
	 */
	public List<ITOMCookie> getCookies(String key) {
		// Uses get rather than getContext, so reading cookies for an unknown key does not create a
		// context.
		final HttpClientContext context = this.contextMap.get(key);
		if (context == null || context.getCookieStore() == null) {
			return Collections.emptyList();
		}
			
		// Copies into a new mutable list of ITOMCookie snapshots. Later changes to the store are
		// not reflected, and session cookies carry a null expiry.
		final List<ITOMCookie> result = new ArrayList<>();
		for (Cookie c : context.getCookieStore().getCookies()) {
			result.add(
					new ITOMCookie(
							c.getName(), 
							c.getValue(), 
							c.getDomain(), 
							c.getPath(), 
							c.getExpiryInstant(), 
							c.isSecure()
					)
			);
		}
				
		return result;
	}

	/**
	 * Removes the cookies from an HttpClientContext for a given {@code key} if
	 * such exists.
	 * 
	 * @param key Unique key to store the HttpClientContext
	 */
	public void clearCookies(String key) {
		// Only the cookies are cleared. The context stays mapped under the key.
		final HttpClientContext context = this.contextMap.get(key);
		if (context != null && context.getCookieStore() != null) {
			context.getCookieStore().clear();
			LOGGER.log(Level.FINE, "ITOMHttpContextHolder.clearCookies() :: Cookies cleared for key : {0}", key);
		}
	}

	/**
	 * Clears all contexts under the manager.
	 */
	void clearContexts() {
		// Called from ITOMHttpClientManager.shutdown(). A later getContext for any key creates a
		// fresh context with an empty cookie store.
		this.contextMap.clear();
		LOGGER.log(Level.INFO, "ITOMHttpContextHolder.clearContexts() :: All contexts have been cleared");
	}

}
