package itom.framework.http;

import itom.framework.http.attr.NVPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ProtocolVersion;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.io.CloseMode;

/**
 * Class to represent HTTP Response returned by ITOMHttpClient
 */
public final class ITOMHttpResponse implements AutoCloseable {

    private int statusCode;

    private String contentType;

    private long contentLength;

    private Map<String, String> headerMap;

    private Map<String, List<String>> multiHeaderMap;

    private ProtocolVersion version;

    private HttpEntity entity;

    private CloseableHttpResponse response;

    private boolean contentLoadedIntoMemory;

    private boolean isResponseClosed;

    private byte[] content;

    private boolean closeResponseImmediately;

    private String toString;

    private long startTime;

    private static final Logger LOGGER = Logger.getLogger(ITOMHttpResponse.class.getName());

    /**
     * Initialize using the HTTP Response received by HTTPComponent Client
     *
     * @param statusCode Status code of response
     * @param headers Headers of response
     * @param version Protocol version of response
     * @param entity Entity available with response
     * @param toString string returned by toString()
     * @param loadContentIntoMemory is content to be read immediately or lazy loaded
     * @throws IOException exception while reading content for storage
     */
    public ITOMHttpResponse(int statusCode, Header[] headers, ProtocolVersion version, HttpEntity entity, String toString, boolean loadContentIntoMemory)
            throws IOException {
        this.statusCode = statusCode;
        this.version = version;
        this.toString = toString;

        if (entity != null) {
            // The length is -1 when the server sent none, so the size can only be checked after
            // the read.
            this.contentLength = entity.getContentLength();
            this.contentType = entity.getContentType();

            // When content is taken eagerly, the entity is never stored, so the response can be
            // read only through getData.
            if (loadContentIntoMemory) {
                // read contents
                checkContentLength(contentLength);

                // Capping the read at one byte over the limit is enough to catch an oversized body
                // without buffering all of it. With a limit of 5 bytes, a 6-byte body reads as 6
                // bytes and fails the next check, while a 5-byte body passes.
                content = EntityUtils.toByteArray(entity, ITOMHttpConstants.MAXIMUM_RESPONSE_CONTENT_LENGTH + 1);
                checkContentLength(content.length); // also when no length was sent (chunked)
                contentLoadedIntoMemory = true;
            } else {
                // store entity and read content later
                this.entity = entity;
            }
        }

        if (headers != null) {
            convertHeadersToMap(headers);
        }
    }

    /**
     * Initialize using the HTTP Response received by HTTPComponent Client
     *
     * @param response HTTP Response received
     * @throws IOException IOException while reading response
     */
    public ITOMHttpResponse(CloseableHttpResponse response) throws IOException {
        // Content is read lazily, so the underlying response stays open until content is read or
        // close is called.
        this(response.getCode(), response.getHeaders(), response.getVersion(), response.getEntity(), response.toString(), false /* Read content later */);
        this.response = response;
    }

    /**
     * Initialize using the HTTP Response received by HTTPComponent Client
     *
     * @param response HTTP Response received
     * @param startTime start time of request
     * @throws IOException IOException while reading response
     */
    public ITOMHttpResponse(CloseableHttpResponse response, long startTime) throws IOException {
        // This is the only place startTime is set; otherwise getStartTime returns 0.
        this(response.getCode(), response.getHeaders(), response.getVersion(), response.getEntity(), response.toString(), false /* Read content later */);
        this.response = response;
        this.startTime = startTime;
    }

    /**
     * Both maps ignore the case of names. headerMap keeps the last value of a repeated header and
     * the first spelling of its name. multiHeaderMap keeps every value in arrival order.
     */
    private void convertHeadersToMap(Header[] headers) {
        headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        multiHeaderMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (Header header : headers) {
            headerMap.put(header.getName(), header.getValue());
            multiHeaderMap.computeIfAbsent(header.getName(), k -> new ArrayList<>()).add(header.getValue());
        }
    }

    /**
     * Gets start time of this HTTP Response
     *
     * @return start time of this HTTP Response
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Denotes whether any content is available with this HTTP Response
     *
     * @return If content is available, returns true else false.
     */
    public boolean isContentAvailable() {
        // -1: no length was sent (chunked), the content is read from the stream
        return contentLoadedIntoMemory ? (content.length > 0) : (this.contentLength != 0);
    }

    /**
     * Gets status code of this HTTP Response
     *
     * @return status code of this HTTP Response
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Gets value for a given header name
     *
     * @param key name of header for which value needs to be fetched
     * @return Header value of given name if present or null
     */
    public String getHeader(String key) {
        return headerMap.get(key); // the map ignores the letter case of names
    }

    /**
     * Gets integer value for a given header name
     *
     * @param key name of header for which integer value needs to be fetched
     * @return Header value of given name
     */
    public int getHeaderAsInt(String key) {
        // Throws NumberFormatException when the header is absent or its value is not an integer.
        return Integer.parseInt(headerMap.get(key));
    }

    /**
     * Gets headers received
     *
     * @return headers as NV Pair
     */
    public NVPair[] getHeaders() {
        // Gives one pair per name, sorted case-insensitively, holding the last value received.
        return headerMap.entrySet().stream()
                .map(e -> new NVPair(e.getKey(), e.getValue()))
                .toArray(NVPair[]::new);
    }

    /**
     * Gets all values received for a given header name
     *
     * @param key name of header
     * @return all values of the header as NV Pairs, empty if none
     */
    public NVPair[] getAllHeaders(String key) {
        // An unknown name gives an empty array, never null.
        List<String> headerValues = multiHeaderMap != null ? multiHeaderMap.get(key) : null;
        if (headerValues == null || headerValues.isEmpty()) {
            return new NVPair[0];
        }

        return headerValues.stream()
                .map(v -> new NVPair(key, v))
                .toArray(NVPair[]::new);
    }

    /**
     * Checks if a given header is present in response
     *
     * @param key name of header for which existence needs to be checked
     * @return true if name of header present else false
     */
    public boolean containsHeader(String key) {
        return headerMap.containsKey(key);
    }

    /**
     * Gets version as string
     *
     * @return version as string
     */
    public String getProtocolVersion() {
        return version.toString();
    }

    /**
     * Gets Content Type of response
     *
     * @return Content Type of response
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Gets Content Length of response
     *
     * @return Content Length of response
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * The body is read at most once and cached. The response is closed after the read, so the
     * connection is released early. IOException is rethrown unchecked so getData need not declare
     * it.
     */
    private byte[] readContent() {
        if (!contentLoadedIntoMemory && entity != null) {
            try {
                // The declared length is checked before reading, so a body declared too large is
                // rejected without reading it.
                checkContentLength(contentLength);
                content = EntityUtils.toByteArray(entity, ITOMHttpConstants.MAXIMUM_RESPONSE_CONTENT_LENGTH + 1);
                checkContentLength(content.length);
                contentLoadedIntoMemory = true;

                // Closing here only releases the connection; the buffered bytes stay available to
                // later calls.
                close();
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "ITOMHttpResponse.readContent() :: Error while reading content from response", ex);
                throw new UncheckedIOException(ex);
            }
        }
        // With no entity the result is an empty array, never null.
        return (content != null ? content : new byte[0]);
    }

    /**
     * Gets the content present in response as InputStream
     *
     * @return InputStream of content in response
     */
    public InputStream getInputStream() throws IOException {
        // After buffering, the entity stream has been consumed, so only getData can supply the
        // content.
        if (contentLoadedIntoMemory) {
            throw new IOException("Stream is already consumed & closed");
        }

        return (entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Gets the content present in response as byte array
     *
     * @return byte array of content present in response
     */
    public byte[] getData() {
        return readContent();
    }

    /**
     * Gets the content present in response as string
     *
     * @return content present in response as string
     */
    public String getResponseAsString() {
        // Always decodes as UTF-8, whatever charset the Content-Type names.
        return new String(getData(), StandardCharsets.UTF_8);
    }

    /**
     * Gets the content present in response as string with given encoding
     *
     * @param encoding encoding to use
     * @return content present in response as string with given encoding
     * @throws UnsupportedEncodingException exception during read
     */
    public String getResponseAsString(String encoding) throws UnsupportedEncodingException {
        return new String(getData(), encoding);
    }

    /**
     * A length of -1 (unknown) passes this check.
     */
    private void checkContentLength(long contentLength) throws IOException {
        // only content of at most 5MB is taken into memory
        if (contentLength > ITOMHttpConstants.MAXIMUM_RESPONSE_CONTENT_LENGTH) {
            throw new IOException("Response content too large to be buffered in memory. Read content from stream instead.");
        }
    }

    /**
     * To string
     * @return string format
     */
    @Override
    public String toString() {
        return (this.toString != null ? this.toString : "");
    }

    /**
     * Closes the response
     */
    @Override
    public void close() {
        // Repeated calls do nothing after the first.
        if (isResponseClosed) {
            return;
        }

        try {
            // Only the constructors taking a CloseableHttpResponse set response, so eagerly loaded
            // responses are just marked closed.
            if (response != null) {
                if (closeResponseImmediately) {
                    response.close(CloseMode.IMMEDIATE); // Force close. Not reusable
                } else {
                    response.close(); // Managed close, releases allocated resources
                }
                EntityUtils.consumeQuietly(entity); // close entity content to close stream content
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ITOMHttpResponse.close() :: Error while closing response", ex);
        } finally {
            // Marked closed even when closing failed, so a failed close is never retried.
            isResponseClosed = true;
        }
    }

    /**
     * Immediately closes the response / on close immediately close the connection instead of returning to connection pool
     */
    public void closeImmediately() {
        // The flag must be set before close so that close picks the immediate mode. It has no
        // effect if the response is already closed.
        closeResponseImmediately = true;
        close();
    }
}
