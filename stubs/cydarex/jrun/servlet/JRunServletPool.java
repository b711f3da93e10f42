// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the
// instances the engine keeps of a SingleThreadModel servlet.
package cydarex.jrun.servlet;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Runs each request on an instance that no other request is using, making a new one when all are
 * busy.
 */
public class JRunServletPool extends GenericServlet {
    private Class servletClass;
    private Servlet first;
    private Vector free = new Vector();

    public JRunServletPool(Class servletClass) {
        this.servletClass = servletClass;
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        first = newServlet();
        free.addElement(first);
    }

    /**
     * One of the instances, for a look at what the servlet is.
     */
    public Servlet getServlet() {
        return first;
    }

    private Servlet newServlet() throws ServletException {
        Servlet servlet;
        try {
            servlet = (Servlet) servletClass.newInstance();
        } catch (Exception e) {
            throw new ServletException("Cannot create the servlet " + servletClass.getName(), e);
        }
        servlet.init(getServletConfig());
        return servlet;
    }

    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        Servlet servlet = null;
        synchronized (free) {
            if (!free.isEmpty()) {
                servlet = (Servlet) free.lastElement();
                free.removeElementAt(free.size() - 1);
            }
        }
        if (servlet == null) {
            servlet = newServlet();
        }
        try {
            servlet.service(request, response);
        } finally {
            free.addElement(servlet);
        }
    }

    public void destroy() {
        for (int i = 0; i < free.size(); i++) {
            ((Servlet) free.elementAt(i)).destroy();
        }
    }
}
