package com.fenbetia;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response with a status code, a content type and a content stream.
 */
public abstract class Response {
    /**
     * Subclasses fill these fields; until then they stay 0 and null.
     */
    protected int statusCode = 0;
    protected String contentType = null;
    protected long contentLength = 0;
    protected InputStream content = null;

    protected Response()
    {
    }

    public InputStream getContent() {
        return content;
    }
    
    /**
     * Return the mimetype of the content
     * @return The mimetype.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get the status code of the response
     * @return The status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Closes the content stream.
     */
    public void close() throws IOException {
        // Throws NullPointerException if no content stream was set.
        content.close();
    }
}
