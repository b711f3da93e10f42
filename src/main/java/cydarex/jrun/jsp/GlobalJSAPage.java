package cydarex.jrun.jsp;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

/**
 * The superclass of the class compiled from a global.jsa. JRunPageContext calls sessionInit once
 * for each new session; it does nothing unless the global.jsa declares its own.
 */
public abstract class GlobalJSAPage extends HttpServlet implements JRunJspPage {
    public void sessionInit(HttpSession session) {
    }
}
