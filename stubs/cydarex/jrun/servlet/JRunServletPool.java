// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the
// instances the engine keeps of a SingleThreadModel servlet.
package cydarex.jrun.servlet;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;

public abstract class JRunServletPool extends GenericServlet {
    public abstract Servlet getServlet();
}
