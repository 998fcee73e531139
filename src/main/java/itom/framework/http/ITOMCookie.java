package itom.framework.http;

import java.time.Instant;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;

/**
 * An HTTP cookie, as read from a session by ITOMHttpContextHolder.getCookies()
 * or sent with a request by ITOMHttpRequest.addCookie().
 */
public class ITOMCookie {

    /**
     * All fields are final, so a cookie never changes after it is built.
     */
    private final String name;
    private final String value;
    private final String domain;
    private final String path;
    private final Instant expiry;
    private final boolean secure;

    /**
     * Creates a cookie.
     *
     * @param name name of the cookie
     * @param value value of the cookie
     * @param domain domain (host) the cookie is sent to
     * @param path path the cookie is sent to, or null for any path
     * @param expiry time the cookie expires, or null for a session cookie
     * @param secure whether the cookie is sent over HTTPS only
     */
    public ITOMCookie(String name, String value, String domain, String path, Instant expiry, boolean secure) {
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
        this.expiry = expiry;
        this.secure = secure;
    }

    /**
     * @return name of the cookie
     */
    public String getName() {
        return name;
    }

    /**
     * @return value of the cookie
     */
    public String getValue() {
        return value;
    }

    /**
     * @return domain of the cookie
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return path of the cookie
     */
    public String getPath() {
        return path;
    }

    /**
     * @return expiry time of the cookie, or null for a session cookie
     */
    public Instant getExpiry() {
        return expiry;
    }

    /**
     * @return whether the cookie is sent over HTTPS only
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Gets this cookie as an HttpComponents cookie, to be put in a cookie store.
     *
     * @return HttpComponents cookie holding the values of this cookie
     */
    public Cookie getCookieObject() {
        // Builds a new HttpComponents cookie on each call, so changing the result never changes
        // this cookie.
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        // A null path or expiry is passed on as it is; a null expiry makes a session cookie.
        cookie.setPath(path);
        cookie.setExpiryDate(expiry);
        // A secure cookie is not sent over plain HTTP: ITOMHttpContextHolderTest checks this.
        cookie.setSecure(secure);
        return cookie;
    }
}
