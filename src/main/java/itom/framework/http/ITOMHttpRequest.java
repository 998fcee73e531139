/*
 * A mutable, chained builder that gathers everything needed for one HTTP call: method and URL,
 * headers, query parameters, cookies, session key, auth credentials, request settings and a body.
 * Setters return this and change shared state, so the last call wins: each body setter overwrites
 * bodyType, and getBody later turns that choice into a single HttpEntity. Settings such as
 * timeouts and redirects go into one RequestConfig.Builder, and isDefaultConfigModified reports
 * whether any of them was touched. The package-private getBody, getRequestConfig and
 * isDefaultConfigModified are meant to be read when the request is sent.
 */
package itom.framework.http;

import itom.framework.http.attr.NVPair;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.FormBodyPartBuilder;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;

public class ITOMHttpRequest {

	enum Method { GET, POST, PUT, DELETE }
	/**
	 * Selects which branch of getBody builds the entity; if it stays null, getBody falls back to a
	 * URL-encoded form of formData.
	 */
	enum BodyType { FORM_URL_ENCODED, JSON, XML, MULTIPART, ENTITY, TEXT }

	/**
	 * Null until one of Get/Post/Put/Delete is called; getMethod then calls name() on null and
	 * throws NullPointerException.
	 */
	private Method method;
	private String url;
	private String queryString;

	private final Map<String, String> headers;
	private final Map<String, String> queryParams;
	private String context;
	/**
	 * Used for every body entity getBody builds, including form encoding and multipart.
	 */
	private Charset encodingCharset = StandardCharsets.UTF_8;
	private List<ITOMCookie> cookies;
	private NVPair authCredentials;
	private boolean enableStartTimeCalculation;
	private boolean isUrlWithoutQueryParams;
	private boolean isPreEncodedQuery;

	/**
	 * One builder shared by all config setters, so successive calls add up; getRequestConfig
	 * builds a fresh RequestConfig from its current values.
	 */
	private final RequestConfig.Builder configBuilder = RequestConfig.custom();
	/**
	 * Set to true only by rejectCookies, setTimeout, setRedirectsEnabled, setMaxRedirects and
	 * setAuthCredentials; setEncodingCharset and the header setters leave it false.
	 */
	private boolean isDefaultConfigModified;

	private BodyType bodyType;
	private final List<NameValuePair> formData;
	private String body;
	private HttpEntity entity;

	/**
	 * Parts accumulate across addMultipart calls and are only configured and built in getBody.
	 */
	private final MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();

	private static final Logger LOGGER = Logger.getLogger(ITOMHttpRequest.class.getName());

	public ITOMHttpRequest() {
		this.formData = new ArrayList<>();
		this.headers = new HashMap<>();
		this.queryParams = new HashMap<>();
		this.cookies = new ArrayList<>();
		this.enableStartTimeCalculation = false;
		this.isUrlWithoutQueryParams = false;
		this.isPreEncodedQuery = false;
	}

	/**
	 * @return new builder instance
	 */
	public static ITOMHttpRequest create() {
		return new ITOMHttpRequest();
	}

	/**
	 * The URL-less variants keep whatever url was set before, which may be null until setUrl is
	 * called.
	 */
	public ITOMHttpRequest Get() {
		this.method = Method.GET;
		return this;
	}

	public ITOMHttpRequest Post() {
		this.method = Method.POST;
		return this;
	}

	public ITOMHttpRequest Get(String url) {
		this.method = Method.GET;
		this.url = url;
		return this;
	}

	public ITOMHttpRequest Post(String url) {
		this.method = Method.POST;
		this.url = url;
		return this;
	}

	public ITOMHttpRequest Put() {
		this.method = Method.PUT;
		return this;
	}

	public ITOMHttpRequest Put(String url) {
		this.method = Method.PUT;
		this.url = url;
		return this;
	}

	public ITOMHttpRequest Delete() {
		this.method = Method.DELETE;
		return this;
	}

	public ITOMHttpRequest Delete(String url) {
		this.method = Method.DELETE;
		this.url = url;
		return this;
	}

	/**
	 * Null names or values are dropped silently; a repeated name replaces the earlier value,
	 * because queryParams is a HashMap.
	 */
	public ITOMHttpRequest addQueryParam(String name, String value) {
		if (name != null && value != null) {
			queryParams.put(name, value);
		}
		return this;
	}

	public ITOMHttpRequest addQueryParams(List<NVPair> params) {
		if (params != null) {
			for (NVPair pair : params) {
				// Unlike addQueryParam, no null check is made on pairs; a later pair with the same
				// name overwrites an earlier one.
				queryParams.put(pair.getName(), pair.getValue());
			}
		}
		return this;
	}

	public ITOMHttpRequest addQueryParams(Map<String, String> params) {
		if (params != null) {
			queryParams.putAll(params);
		}
		return this;
	}

	public ITOMHttpRequest setHeaders(List<NVPair> headers) {
		if (headers != null) {
			for (NVPair pair : headers) {
				// Header names are map keys compared case-sensitively, so "Content-Type" and
				// "content-type" are both kept as separate entries.
				this.headers.put(pair.getName(), pair.getValue());
			}
		}
		return this;
	}

	public ITOMHttpRequest setHeaders(Map<String, String> headers) {
		if (headers != null) {
			this.headers.putAll(headers);
		}
		return this;
	}

	public ITOMHttpRequest setHeader(String name, String value) {
		if (name != null && value != null) {
			headers.put(name, value);
		}
		return this;
	}

	public ITOMHttpRequest removeHeader(String name) {
		headers.remove(name);
		return this;
	}

	public ITOMHttpRequest addCookie(ITOMCookie cookie) {
		// No null check: a null cookie is stored as given.
		this.cookies.add(cookie);
		return this;
	}

	public ITOMHttpRequest rejectCookies() {
		this.isDefaultConfigModified = true;
		// The IGNORE cookie spec makes the client neither send nor accept cookies for this
		// request.
		this.configBuilder.setCookieSpec(StandardCookieSpec.IGNORE);
        return this;
    }

	public ITOMHttpRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public ITOMHttpRequest setQueryString(String queryString) {
		this.queryString = queryString;
		return this;
	}

	public ITOMHttpRequest setContext(String context) {
		this.context = context;
		return this;
	}

	public ITOMHttpRequest setTimeout(int timeout) {
		// The same value is used for both limits, e.g. setTimeout(5000) gives a 5 s connect
		// timeout and a 5 s response timeout.
		this.configBuilder.setConnectTimeout(Timeout.ofMilliseconds(timeout));
		this.configBuilder.setResponseTimeout(Timeout.ofMilliseconds(timeout));

		this.isDefaultConfigModified = true;
		return this;
	}

	public ITOMHttpRequest setRedirectsEnabled(boolean redirectsEnabled) {
		this.configBuilder.setRedirectsEnabled(redirectsEnabled);
		this.isDefaultConfigModified = true;
		return this;
	}

	public ITOMHttpRequest setMaxRedirects(int maxRedirects) {
		this.configBuilder.setMaxRedirects(maxRedirects);
		this.isDefaultConfigModified = true;
		return this;
	}

	public ITOMHttpRequest setAuthCredentials(String username, String password) {
		this.authCredentials = new NVPair(username, password);
		this.configBuilder.setTargetPreferredAuthSchemes(ITOMHttpConstants.PREFERRED_AUTH_SCHEMES);
		this.isDefaultConfigModified = true;
		
		return this;
	}

	public ITOMHttpRequest setEncodingCharset(String charset) {
		// Charset.forName throws for names that are unknown or malformed, and for null, so a bad
		// name fails here rather than at send time.
		this.encodingCharset = Charset.forName(charset);
		return this;
	}

	public ITOMHttpRequest addFormData(String name, String value) {
		// Pairs are kept in a list, so duplicate names are sent as repeated fields.
		this.bodyType = BodyType.FORM_URL_ENCODED;
		formData.add(new BasicNameValuePair(name, value));
		return this;
	}

	public ITOMHttpRequest addFormData(List<NVPair> data) {
		this.bodyType = BodyType.FORM_URL_ENCODED;
		// A null list throws NullPointerException here, unlike the query-param and header setters,
		// which skip null.
		for (NVPair pair : data) {
			this.formData.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
		}
		return this;
	}

	public ITOMHttpRequest addFormData(Map<String, String> data) {
		this.bodyType = BodyType.FORM_URL_ENCODED;
		for (Map.Entry<String, String> entry : data.entrySet()) {
			this.formData.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return this;
	}

	public ITOMHttpRequest setStringBody(String data) {
		// The raw string is marked FORM_URL_ENCODED, so it is sent as
		// application/x-www-form-urlencoded, and in getBody it takes precedence over any pairs
		// added with addFormData.
		this.bodyType = BodyType.FORM_URL_ENCODED;
		this.body = data;
		return this;
	}

	public ITOMHttpRequest setStringBodyAsText(String data) {
		this.bodyType = BodyType.TEXT;
		this.body = data;
		return this;
	}

	public ITOMHttpRequest setJsonBody(String jsonString) {
		this.bodyType = BodyType.JSON;
		this.body = jsonString;
		return this;
	}

	public ITOMHttpRequest setXmlBody(String xmlString) {
		this.bodyType = BodyType.XML;
		this.body = xmlString;
		return this;
	}

	public ITOMHttpRequest setFileStreamEntity(FileInputStream stream) {
		this.bodyType = BodyType.ENTITY;
		// The stream is wrapped with an unknown length (-1) and an octet-stream type; getBody
		// hands back this same entity.
		this.entity = new InputStreamEntity(stream, ContentType.APPLICATION_OCTET_STREAM);
		return this;
	}

	public ITOMHttpRequest addMultipartTextData(String name, String value) {
		this.bodyType = BodyType.MULTIPART;
		// Switching to MULTIPART means any earlier formData or string body is ignored by getBody,
		// though it stays stored.
		this.multipartBuilder.addTextBody(name, value);
		return this;
	}

	public ITOMHttpRequest addMultipartFileData(NVPair[] fileData, String contentType) {
		this.bodyType = BodyType.MULTIPART;
		for (NVPair pair : fileData) {
			final String fieldName = pair.getName();
			// The pair's value is a file path; the part's file name is its last segment, e.g.
			// ("upload", "/tmp/a.csv") gives field "upload" with file name "a.csv".
			final File file = new File(pair.getValue());

			// One content type, parsed from the contentType argument, is applied to every file in
			// the array.
			this.multipartBuilder
					.addPart(FormBodyPartBuilder.create(fieldName,
									new FileBody(file, ContentType.create(contentType), file.getName()),
									HttpMultipartMode.LEGACY)
							.build());
		}
		return this;
	}

	public ITOMHttpRequest addMultipartFileData(String fieldName, File file, String fileName, String contentType, String boundary) {
		this.bodyType = BodyType.MULTIPART;
		// A null boundary keeps whatever boundary the builder already has or generates.
		if (boundary != null) {
			this.multipartBuilder.setBoundary(boundary);
		}

		this.multipartBuilder
				.addPart(FormBodyPartBuilder.create(fieldName,
								new FileBody(file, ContentType.create(contentType), fileName),
								HttpMultipartMode.LEGACY)
						.build());

		return this;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Map<String, String> getQueryParams() {
		return queryParams;
	}

	public List<ITOMCookie> getCookies() {
		return cookies;
	}

	public String getUrl() {
		return url;
	}

	public String getContext() {
		return context;
	}

	public Charset getEncodingCharset() {
		return encodingCharset;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getTargetHost() {
		return URI.create(url).getHost();
	}

	public int getTargetPort() {
		return URI.create(url).getPort();
	}

	public String getMethod() {
		return method.name();
	}

	HttpEntity getBody() {
		LOGGER.log(Level.FINE, "ITOMHttpRequest.getBody() :: Request URI : {0}, bodyType : {1}", new Object[]{this.url, this.bodyType});

		if (this.bodyType == BodyType.ENTITY) {
			return this.entity;

		} else if (this.bodyType == BodyType.FORM_URL_ENCODED) {
			// A raw string body wins; the pairs from addFormData are used only when body is null.
			if (this.body != null) {
				return new StringEntity(
						this.body,
						ContentType.create(
								ContentType.APPLICATION_FORM_URLENCODED.getMimeType(),
								this.encodingCharset
						)
				);

			} else {
				return new UrlEncodedFormEntity(this.formData, this.encodingCharset);
			}

		} else if (this.bodyType == BodyType.JSON) {
			return new StringEntity(
					this.body,
					ContentType.create(
							ContentType.APPLICATION_JSON.getMimeType(),
							this.encodingCharset
					)
			);

		} else if (this.bodyType == BodyType.XML) {
			return new StringEntity(
					this.body,
					ContentType.create(
							ContentType.APPLICATION_XML.getMimeType(),
							this.encodingCharset
					)
			);

		} else if (this.bodyType == BodyType.TEXT) {
			return new StringEntity(
					this.body,
					ContentType.create(
							ContentType.TEXT_PLAIN.getMimeType(),
							this.encodingCharset
					)
			);

		} else if (this.bodyType == BodyType.MULTIPART) {
			// Settings are applied at build time, so they override nothing the caller set earlier
			// except the charset and mode; each call builds from all parts added so far.
			multipartBuilder.setContentType(
					ContentType.create(
							ContentType.MULTIPART_FORM_DATA.getMimeType(),
							this.encodingCharset
					)
			);
			multipartBuilder.setCharset(this.encodingCharset);
			multipartBuilder.setMode(HttpMultipartMode.LEGACY);

			return multipartBuilder.build();

		} else {
			// Reached when no body setter was called; with an empty formData this yields an empty
			// URL-encoded entity.
			return new UrlEncodedFormEntity(this.formData, this.encodingCharset);
		}
	}

	public ITOMHttpRequest enableStartTimeCalculation() {
		this.enableStartTimeCalculation = true;
		return this;
	}

	public boolean isStartTimeCalculationEnabled() {
		return this.enableStartTimeCalculation;
	}

	public ITOMHttpRequest setUrlWithoutQueryParams() {
		this.isUrlWithoutQueryParams = true;
		return this;
	}

	public boolean isUrlWithoutQueryParams() {
		return this.isUrlWithoutQueryParams;
	}

	public ITOMHttpRequest preserveQueryEncoding() {
		this.isPreEncodedQuery = true;
		return this;
	}

	public boolean isPreEncodedQuery() {
		return this.isPreEncodedQuery;
	}

	public NVPair getAuthCredentials() {
		return this.authCredentials;
	}

	boolean isDefaultConfigModified() {
		return this.isDefaultConfigModified;
	}

	RequestConfig getRequestConfig() {
		return this.configBuilder.build();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ITOMHttpRequest{");
		sb.append("method=").append(this.method);
		sb.append(", url='").append(this.url).append('\'');
		sb.append(", queryString='").append(this.queryString).append('\'');
		sb.append(", params=").append(this.queryParams);
		sb.append(", headers=").append(this.headers);
		sb.append(", context='").append(this.context).append('\'');
		sb.append(", bodyType=").append(this.bodyType);
		sb.append('}');

		return sb.toString();
	}
}
