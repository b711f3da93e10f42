// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): a session,
// kept by the web application and found again through the client's session cookie.
package cydarex.jrun.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class Session implements HttpSession {
    private WebApplication application;
    private String id;
    private long creationTime = System.currentTimeMillis();
    private long lastAccessedTime = creationTime;
    private int maxInactiveInterval = 1800;
    private boolean isNew = true;
    private boolean valid = true;
    private Hashtable attributes = new Hashtable();

    Session(WebApplication application, String id) {
        this.application = application;
        this.id = id;
    }

    /**
     * Called when a request brings the session's cookie back: from then on it is not new.
     */
    void access() {
        isNew = false;
        lastAccessedTime = System.currentTimeMillis();
    }

    boolean isValid() {
        return valid;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getId() {
        return id;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public String[] getValueNames() {
        return null;
    }

    public void invalidate() {
        valid = false;
        application.removeSession(id);
        attributes.clear();
    }

    public boolean isNew() {
        return isNew;
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void removeValue(String name) {
        removeAttribute(name);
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

    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }
}
