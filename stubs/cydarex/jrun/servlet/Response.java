// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the
// engine's response.
package cydarex.jrun.servlet;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The status, content type and headers are sent when the response commits: on the first output
 * that leaves the writer's buffer, or on a flush.
 */
public class Response implements HttpServletResponse {
    public static final int DEFAULT_BUFFER_SIZE = 8192;
    private HttpExchange exchange;
    private int status = SC_OK;
    private String contentType;
    private String sessionId;
    private boolean committed = false;
    private Writer stream;
    private JRunPrintWriter writer;

    public Response(HttpExchange exchange) {
        this.exchange = exchange;
        writer = new JRunPrintWriter(new Writer() {
            public void write(char[] buf, int off, int len) throws IOException {
                commit();
                stream.write(buf, off, len);
            }

            public void flush() throws IOException {
                commit();
                stream.flush();
            }

            public void close() throws IOException {
                commit();
                stream.close();
            }
        }, DEFAULT_BUFFER_SIZE);
    }

    private void commit() throws IOException {
        if (committed) {
            return;
        }
        committed = true;
        exchange.getResponseHeaders().set("Content-Type", contentType == null ? "text/html" : contentType);
        if (sessionId != null) {
            exchange.getResponseHeaders().add("Set-Cookie", RequestWrapper.SESSION_COOKIE + "=" + sessionId + "; Path=/");
        }
        exchange.sendResponseHeaders(status, 0);
        try {
            stream = new OutputStreamWriter(exchange.getResponseBody(), getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            stream = new OutputStreamWriter(exchange.getResponseBody(), "ISO-8859-1");
        }
    }

    /**
     * Sends the session cookie with the response.
     */
    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void addCookie(Cookie cookie) {
        // Sends only name=value; HttpServletResponse also sends the cookie's path, domain, max age
        // and secure flag.
        addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue());
    }

    /**
     * Does nothing here; HttpServletResponse adds a header holding the formatted date.
     */
    public void addDateHeader(String name, long date) {
    }

    public void addHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public boolean containsHeader(String name) {
        return exchange.getResponseHeaders().containsKey(name);
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    public String encodeRedirectUrl(String url) {
        return url;
    }

    public String encodeURL(String url) {
        return url;
    }

    public String encodeUrl(String url) {
        return url;
    }

    public void sendError(int status) throws IOException {
        sendError(status, "");
    }

    /**
     * Once the response is committed the status can no longer change, so the message is only
     * added to what was sent.
     */
    public void sendError(int status, String message) throws IOException {
        if (!committed) {
            reset();
            this.status = status;
            contentType = "text/html";
        }
        writer.print(message);
    }

    public void sendRedirect(String location) throws IOException {
        setHeader("Location", location);
        sendError(SC_MOVED_TEMPORARILY, "");
    }

    public void setDateHeader(String name, long date) {
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatus(int status, String message) {
        this.status = status;
    }

    public void flushBuffer() throws IOException {
        writer.flush();
    }

    public int getBufferSize() {
        return writer.getBufferSize();
    }

    /**
     * The charset of the content type, ISO-8859-1 when it names none.
     */
    public String getCharacterEncoding() {
        String type = (contentType == null) ? "" : contentType.toLowerCase();
        int start = type.indexOf("charset=");
        if (start == -1) {
            return "ISO-8859-1";
        }
        String charset = contentType.substring(start + "charset=".length()).trim();
        int end = charset.indexOf(';');
        if (end != -1) {
            charset = charset.substring(0, end).trim();
        }
        return charset;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // Null in this stub; HttpServletResponse gives a binary stream over the body.
        return null;
    }

    public PrintWriter getWriter() throws IOException {
        return writer;
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * Drops the buffered output, the status and the headers; the session cookie stays.
     */
    public void reset() {
        if (committed) {
            throw new IllegalStateException("The response is already committed");
        }
        writer.clear();
        status = SC_OK;
        contentType = null;
        exchange.getResponseHeaders().clear();
    }

    public void setBufferSize(int size) {
        try {
            writer.setBufferSize(size);
        } catch (IOException e) {
        }
    }

    /**
     * Ignored here; HttpServletResponse sets the Content-Length header.
     */
    public void setContentLength(int length) {
    }

    public void setContentType(String type) {
        contentType = type;
    }

    /**
     * Ignored here; HttpServletResponse sets the locale and, through it, the response's charset
     * and headers.
     */
    public void setLocale(Locale locale) {
    }
}
