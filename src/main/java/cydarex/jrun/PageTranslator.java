package cydarex.jrun;

import javax.servlet.ServletException;

/**
 * The service that translates a page into a servlet, as JSPServlet registers itself.
 */
public interface PageTranslator {
    void translatePage(String uri, boolean newerOnly) throws ServletException;

    String getServletName(String uri);
}
