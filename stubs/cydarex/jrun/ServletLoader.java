// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): what loads
// the web application's servlets and classes.
package cydarex.jrun;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

public interface ServletLoader {
    Servlet getServletReference(String name) throws ServletException;

    Servlet reloadServlet(String name) throws ServletException;

    Class loadClass(String className) throws ClassNotFoundException;
}
