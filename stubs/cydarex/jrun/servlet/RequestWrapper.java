// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the
// engine's request.
package cydarex.jrun.servlet;

import com.sun.net.httpserver.HttpExchange;

import cydarex.jrun.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Parameters come from the query string and then from a form POST's body. The session is the
 * one whose id the client sends in its session cookie, or a new one.
 */
public class RequestWrapper implements HttpServletRequest {
    public static final String SESSION_COOKIE = "JSESSIONID";
    private PageContext pageContext;
    private WebApplication application;
    private HttpExchange exchange;
    private Response response;
    private String servletPath;
    private Hashtable parameters = new Hashtable();
    private Hashtable attributes = new Hashtable();
    private String requestedSessionId;
    private Session session;

    public RequestWrapper(WebApplication application, HttpExchange exchange, Response response) throws IOException {
        this.application = application;
        this.exchange = exchange;
        this.response = response;
        servletPath = exchange.getRequestURI().getPath();
        addParameters(parameters, getQueryString());
        String type = getContentType();
        if ("POST".equals(getMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParameters(parameters, new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
        }
        Cookie[] cookies = getCookies();
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].getName().equals(SESSION_COOKIE)) {
                requestedSessionId = cookies[i].getValue();
            }
        }
    }

    /**
     * Adds the parameters of a query string to a table of names and String[] values, after the
     * values that it already holds. A name without "=" has the value "".
     */
    static void addParameters(Hashtable table, String query) throws UnsupportedEncodingException {
        if (query == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "ISO-8859-1");
            String value = (eq == -1) ? "" : URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1");
            addValues(table, name, new String[] { value });
        }
    }

    private static void addValues(Hashtable table, String name, String[] values) {
        String[] old = (String[]) table.get(name);
        if (old == null) {
            table.put(name, values);
        } else {
            String[] all = new String[old.length + values.length];
            System.arraycopy(old, 0, all, 0, old.length);
            System.arraycopy(values, 0, all, old.length, values.length);
            table.put(name, all);
        }
    }

    /**
     * Puts the parameters of a dispatch's query string before the request's own, and gives back
     * the table they replace, so that the dispatch can restore it.
     */
    Hashtable pushParameters(String query) throws UnsupportedEncodingException {
        Hashtable old = parameters;
        Hashtable table = new Hashtable();
        addParameters(table, query);
        Enumeration e = old.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            addValues(table, name, (String[]) old.get(name));
        }
        parameters = table;
        return old;
    }

    void setParameters(Hashtable parameters) {
        this.parameters = parameters;
    }

    void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public String getCharacterEncoding() {
        // Always null here, even when the Content-Type header names a charset; HttpServletRequest
        // gives that charset in that case.
        return null;
    }

    public int getContentLength() {
        return getIntHeader("Content-Length");
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public ServletInputStream getInputStream() throws IOException {
        // Null in this stub, unlike HttpServletRequest, which gives a stream over the request
        // body.
        return null;
    }

    public Locale getLocale() {
        // The server's default locale, whatever the client sends; HttpServletRequest takes the
        // locale from the Accept-Language header when there is one.
        return Locale.getDefault();
    }

    public Enumeration getLocales() {
        // Null in this stub; HttpServletRequest gives an enumeration holding at least the server's
        // default locale.
        return null;
    }

    public String getParameter(String name) {
        String[] values = (String[]) parameters.get(name);
        return (values == null) ? null : values[0];
    }

    public Enumeration getParameterNames() {
        return parameters.keys();
    }

    public String[] getParameterValues(String name) {
        return (String[]) parameters.get(name);
    }

    public String getProtocol() {
        return exchange.getProtocol();
    }

    public BufferedReader getReader() throws IOException {
        // Null in this stub; HttpServletRequest gives a reader over the body.
        return null;
    }

    public String getRealPath(String path) {
        return application.getRealPath(path);
    }

    public String getRemoteAddr() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    public String getRemoteHost() {
        return getRemoteAddr();
    }

    /**
     * A relative path is taken from the folder of the page being run.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        if (!path.startsWith("/")) {
            String current = Utils.getServletPath(this);
            path = current.substring(0, current.lastIndexOf('/') + 1) + path;
        }
        return application.getRequestDispatcher(path);
    }

    public String getScheme() {
        return "http";
    }

    public String getServerName() {
        return exchange.getLocalAddress().getHostName();
    }

    public int getServerPort() {
        return exchange.getLocalAddress().getPort();
    }

    public boolean isSecure() {
        return false;
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public String getAuthType() {
        return null;
    }

    public String getContextPath() {
        return "";
    }

    public Cookie[] getCookies() {
        Vector cookies = new Vector();
        List headers = exchange.getRequestHeaders().get("Cookie");
        for (int i = 0; headers != null && i < headers.size(); i++) {
            StringTokenizer st = new StringTokenizer((String) headers.get(i), ";");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken().trim();
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.addElement(new Cookie(pair.substring(0, eq), pair.substring(eq + 1)));
                }
            }
        }
        Cookie[] result = new Cookie[cookies.size()];
        cookies.copyInto(result);
        return result;
    }

    public long getDateHeader(String name) {
        // Always -1 here; HttpServletRequest parses the named header as a date and gives -1 only
        // when the header is absent.
        return -1;
    }

    public String getHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public Enumeration getHeaderNames() {
        return Collections.enumeration(exchange.getRequestHeaders().keySet());
    }

    public Enumeration getHeaders(String name) {
        List values = exchange.getRequestHeaders().get(name);
        return Collections.enumeration(values == null ? new Vector() : values);
    }

    public int getIntHeader(String name) {
        String value = getHeader(name);
        return (value == null) ? -1 : Integer.parseInt(value.trim());
    }

    public String getMethod() {
        return exchange.getRequestMethod();
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public String getQueryString() {
        return exchange.getRequestURI().getRawQuery();
    }

    public String getRemoteUser() {
        return null;
    }

    public String getRequestURI() {
        return exchange.getRequestURI().getRawPath();
    }

    public String getRequestedSessionId() {
        return requestedSessionId;
    }

    public String getServletPath() {
        return servletPath;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * The session that the client's cookie names, or with create a new one whose cookie goes out
     * with the response.
     */
    public HttpSession getSession(boolean create) {
        if (session != null && session.isValid()) {
            return session;
        }
        session = null;
        if (requestedSessionId != null) {
            session = application.getSession(requestedSessionId);
        }
        if (session == null && create) {
            session = application.createSession();
            response.setSessionId(session.getId());
        }
        return session;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return requestedSessionId != null;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public boolean isRequestedSessionIdValid() {
        // Always false, even for a session found through the cookie; HttpServletRequest gives true
        // when the requested id names a valid session.
        return false;
    }

    public boolean isUserInRole(String role) {
        return false;
    }
}
