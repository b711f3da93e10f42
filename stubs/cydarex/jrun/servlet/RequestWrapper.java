// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the
// engine's request.
package cydarex.jrun.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public abstract class RequestWrapper implements HttpServletRequest {
    private PageContext pageContext;

    public PageContext getPageContext() {
        return pageContext;
    }

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }
}
