// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the base
// of the servlets the engine runs as services.
package cydarex.jrun;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletService extends GenericServlet {
    public Logger getLogger() {
        return LogManager.getLogger();
    }

    /**
     * Hands the service to the application, the engine's own service.
     */
    public void registerService(Object service) {
        if (getServletContext() instanceof ServletService) {
            ((ServletService) getServletContext()).registerService(service);
        }
    }

    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    }
}
