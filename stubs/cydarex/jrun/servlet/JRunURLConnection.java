// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): what the
// engine's resource URLs open.
package cydarex.jrun.servlet;

import java.net.URL;
import java.net.URLConnection;

public abstract class JRunURLConnection extends URLConnection {
    protected JRunURLConnection(URL url) {
        super(url);
    }

    public abstract Object getTargetResource();
}
