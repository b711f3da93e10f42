// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): an
// exception the engine answers with its HTTP status.
package cydarex.jrun;

import javax.servlet.ServletException;

public class JRunServletException extends ServletException {
    private int status;

    public JRunServletException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
