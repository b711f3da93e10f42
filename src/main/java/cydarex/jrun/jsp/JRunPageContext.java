package cydarex.jrun.jsp;

import cydarex.jrun.Logger;
import cydarex.jrun.ServletService;
import cydarex.jrun.servlet.RequestWrapper;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.Tag;

/**
 * Implementation of the Servlet PageContext object
 *
 */
public class JRunPageContext extends PageContext {

    private static final String SESSION_ERROR = 
                      "JRunPageContext.SessionMethodError";

    /**
     * Released contexts are kept in a singly walked chain hung off the request: pushPageContext
     * appends at the tail and popPageContext detaches the tail, so the most recently released
     * context is reused first.
     */
    private JRunPageContext next;
    private JRunPageContext previous;

    // Instance Variables
    private Hashtable pageScope;
    private JspWriter jspWriter;
    private JRunBodyContent bodyContent;
    private Servlet servlet;
    private HttpServletRequest request;
    private ServletResponse response;
    private HttpSession session;
    private ServletContext application;
    private ServletConfig config;
    private Exception exception;
    private String errorPage;

    private Logger logger;

    private Stack tags;
    
    /**
     * ctx must be a ServletService or the cast throws. The two page-scope entries for the
     * application and this context are set here and again in initialize, since release clears
     * the page scope.
     */
    JRunPageContext(ServletContext ctx) {
        pageScope = new HashtableNS();
        tags = new Stack();
        application = ctx;
        logger = ((ServletService) ctx).getLogger();
        setAttribute(PageContext.APPLICATION, this.application);
        setAttribute(PageContext.PAGECONTEXT, this);
    }

    /**
     * Attempt to resolve the object from all valid scopes, from
     * most specific to most global.
     * @param name String
     * @return Object
     */
    public Object findAttribute(String name) {
        // Lookup order is page, request, session, then application, and the first non-null value
        // wins. The session is skipped when the page has none. initialize must have run first,
        // because request is dereferenced unconditionally.
        Object value = null;

        // First, attempt to resolve the object from page scope
        if ((value = getAttribute(name)) != null) {
            return value;
        }
        // Then request, session and application scope
        else if ((value = request.getAttribute(name)) != null) {
            return value;
        }
        else if ((session != null) 
                        && ((value = session.getAttribute(name)) != null)) {
            return value;
        }
        else if ((value = application.getAttribute(name)) != null) {
            return value;
        }

        return null;
    }

    /**
     * Forward the request to another servlet or JSP
     * @param target String
     * @exception ServletException
     * @exception IOException
     */
    public void forward(String target)
                    throws 
                        ServletException, IOException {

        // The dispatcher comes from the request, so a relative target resolves against the current
        // request path.
        RequestDispatcher rd = request.getRequestDispatcher(target);

	    if (this.logger.isDebugEnabled()) {
    	    logger.logDebug("Forwarding to: " + target);
    	}

        rd.forward(request, response);
    }

    /**
     * Get an attribute from PAGE scope
     * @param name String
     * @return Object
     */
    public Object getAttribute(String name) {
        return pageScope.get(name);
    }

    /**
     * Get an attribute form the specified scope.
     * @param name String
     * @param scope int
     * @return Object
     */
    public Object getAttribute(String name, int scope) {
        // An unknown scope value returns null. Session scope on a page without a session throws
        // NullPointerException with a localized message that names this method.
        Object obj = null;

        switch (scope) {
            case PageContext.PAGE_SCOPE:
                obj = getAttribute(name);
                break;

            case PageContext.REQUEST_SCOPE:
                obj = request.getAttribute(name);
                break;

            case PageContext.SESSION_SCOPE:
                if (session != null) {
                    obj = session.getAttribute(name);
                } else {
                    throw new NullPointerException(
                                        RB.getString(this, 
                                        response.getLocale(), 
                                        SESSION_ERROR, 
                                        "getAttribute"));
                }
                break;

            case PageContext.APPLICATION_SCOPE:
                obj = application.getAttribute(name);
                break;
        }

        return obj;
    }

    /**
     * Get the names of all the attributes for the given scope.
     * @param scope int
     * @return Enumeration
     */
    public Enumeration getAttributeNamesInScope(int scope) {
        // An unknown scope value returns null. Session scope without a session throws, as in
        // getAttribute.
        Enumeration e = null;

        switch (scope) {
            case PageContext.PAGE_SCOPE:
                e = pageScope.keys();
                break;

            case PageContext.REQUEST_SCOPE:
                e = request.getAttributeNames();
                break;

            case PageContext.SESSION_SCOPE:
                if (session != null) {
                    e = session.getAttributeNames();
                } else {
                    throw new NullPointerException(
                                        RB.getString(
                                        this, 
                                        response.getLocale(), 
                                        SESSION_ERROR, 
                                        "getAttributeNamesInScope"));
                }
                break;

            case PageContext.APPLICATION_SCOPE:
                e = application.getAttributeNames();
                break;
        }

        return e;
    }

    /**
     * Attempt to locate an attribute by name from all scopes,
     * from most specific to least.
     * @param name String
     * @return int
     */
    public int getAttributesScope(String name) {

        // First check page scope
        if (pageScope.containsKey(name)) {
            // Page scope is tested by key presence, while the other scopes are tested by a
            // non-null value. A name found nowhere yields 0, which matches none of the PageContext
            // scope constants.
            return PageContext.PAGE_SCOPE;
        }

        // Check request scope
        else if (request.getAttribute(name) != null) {
            return PageContext.REQUEST_SCOPE;
        }

        // Check session scope
        else if ((session != null) && (session.getAttribute(name) != null)) {
            return PageContext.SESSION_SCOPE;
        }

        // Check application scope
        else if (application.getAttribute(name) != null) {
            return PageContext.APPLICATION_SCOPE;
        }

        // Not found
        return 0;
    }

    /**
     * Returns the uncaught Exception object.
     * @return Exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Returns the current JspWriter stream being used for
     * client response.
     * @return JspWriter
     */
    public JspWriter getOut() {
        return jspWriter;
    }

    /**
     * Returns the Servlet that is associated with the PageContext.
     * @return Object
     */
    public Object getPage() {
        return servlet;
    }

    /**
     * If not already present, instantiate a new PageContext instance.
     * @param request RequestWrapper
     * @param application ServletContext
     * @return JRunPageContext
     */ 
    public static JRunPageContext getPageContext(RequestWrapper request, 
                                                 ServletContext application) {

        // The request holds the head of its chain of released contexts. The tail is unlinked and
        // reused; only when the chain is empty is a new context built.
        JRunPageContext ctx = (JRunPageContext) request.getPageContext();
        JRunPageContext returnContext = null;

        if (ctx == null) {
            returnContext = new JRunPageContext(application);
        } else {
            returnContext = ctx.popPageContext(request);
        }    

        return returnContext;
    }

    /**
     * Returns the current ServletRequest.
     * @return ServletRequest
     */
    public ServletRequest getRequest() {
        return request;
    }

    /**
     * Returns the ServletResponse object associated with the
     * active page.
     * @return ServletResponse
     */
    public ServletResponse getResponse() {
        return response;
    }

    /**
     * The ServletConfig object associated with the
     * active page.
     * @return ServletConfig
     */
    public ServletConfig getServletConfig() {
        return config;
    }

    /**
     * The ServletContext object associated with the
     * active page.
     * @return ServletContext
     */
    public ServletContext getServletContext() {
        return application;
    }

    /**
     * The HttpSession object associated with the
     * active page.
     * @return HttpSession
     */
    public HttpSession getSession() {
        return session;
    }

    /**
     * Forward an uncaught page exception to the defined
     * error page, or include it if the response is already committed.
     * @param e Exception
     * @exception ServletException
     * @exception IOException
     */
    public void handlePageException(Exception e)
                    throws 
                        ServletException, IOException {

        // Without an error page the exception is handed on to the caller.
        if (errorPage == null) {
            throw new ServletException(e);
        }

        // Set before dispatching so the error page can read the exception from the request.
        request.setAttribute(PageContext.EXCEPTION, e);

        // A committed response can no longer be forwarded, so the error page's output is appended
        // with include instead.
        if (response.isCommitted()) {
            include(errorPage);
        } else {
            forward(errorPage);
        }
    }

    /**
     * Include the an internal resource in the page.
     * @param target String
     * @exception ServletException
     * @exception IOException
     */
    public void include(String target)
                    throws 
                        ServletException, IOException {

        RequestDispatcher rd = request.getRequestDispatcher(target);

	    if (this.logger.isDebugEnabled()) {
    	    logger.logDebug("Including to: " + target);
    	}

        rd.include(request, response);
    }

    /**
     * Re-initializes the page context object.
     * @param servlet Servlet
     * @param request ServletRequest
     * @param response ServletResponse
     * @param errorPagePath String
     * @param needSession boolean
     * @param bufferSize int
     * @param autoFlush boolean
     * @exception IOException
     */
    public void initialize(Servlet servlet, 
                                ServletRequest request, 
                                ServletResponse response, 
                                String errorPagePath, 
                                boolean needSession, 
                                int bufferSize, 
                                boolean autoFlush) throws IOException {

        this.servlet = servlet;
        // The request must be an HttpServletRequest, or the cast throws.
        this.request = (HttpServletRequest) request;
        this.response = response;
        this.config = servlet.getServletConfig();
        // application is replaced by the servlet's own context, overriding the one given to the
        // constructor.
        this.application = config.getServletContext();

        // Set the page context's new scope object references
        pageScope.put(PageContext.PAGE, servlet);
        pageScope.put(PageContext.REQUEST, this.request);
        pageScope.put(PageContext.RESPONSE, this.response);
        pageScope.put(PageContext.CONFIG, config);
        pageScope.put(PageContext.APPLICATION, this.application);
        pageScope.put(PageContext.PAGECONTEXT, this);

        // getSession(true) creates a session when none exists, so session is never null on this
        // branch.
        if (needSession) {
          // be sure to create session via request.getSession(true)
            session = this.request.getSession(true);
            pageScope.put(PageContext.SESSION, session);

	    // Only a session created by this request gets the global page object. The
	    // session-attribute check ensures sessionInit runs at most once per session.
	    if (session.isNew())
            {
                GlobalJSAPage globalPage = (GlobalJSAPage)this.request.getAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE");
                if ( globalPage != null)
                {
                    if ( session.getAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE") == null)
                    {
                        session.setAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE",
                                             globalPage);
                        globalPage.sessionInit(session);
                    }
                }
            }
        } else {
            // Cleared explicitly because a reused context may still hold the previous request's
            // session.
            session = null;
            pageScope.put(PageContext.SESSION, null);
        }

        // Set the error page path
        if (errorPagePath != null) {
            this.errorPage = errorPagePath;
        } else {
            this.errorPage = null;
        }

        // A reused context may still point at a body-content buffer. Unwinding to the outermost
        // writer makes output go to the response again.
        while (jspWriter instanceof BodyContent) {
            jspWriter = ((BodyContent) jspWriter).getEnclosingWriter();
        }

        // The base writer is created on first use and re-initialized against the new response on
        // reuse. Only a JRunJspWriter is ever created here, and the loop above guarantees the base
        // is reached, so the cast holds.
        if (jspWriter == null) {
              jspWriter = new JRunJspWriter(this.response, bufferSize, autoFlush);
        } else {
            ((JRunJspWriter) jspWriter).init(this.response, 
                bufferSize, autoFlush);
        }
        pageScope.put(PageContext.OUT, jspWriter);
     }

    /**
     * pushBody must have run first, since bodyContent is dereferenced. When the enclosing writer
     * is itself a body, it becomes current so the next pop goes one level further out. At the base
     * level, bodyContent keeps the outermost body so pushBody can reuse it.
     */
    public JspWriter popBody() {
        jspWriter = bodyContent.getEnclosingWriter();
        if (jspWriter instanceof JRunBodyContent) {
            bodyContent = (JRunBodyContent) jspWriter;   
        }
        return jspWriter;
    }

    /**
     * Detaches and returns the tail of the chain. When this head is the only entry, the request's
     * reference is cleared so the chain reads as empty.
     */
    private JRunPageContext popPageContext(RequestWrapper request) {

        JRunPageContext retContext = this;
        while (retContext.next != null) {
            retContext = retContext.next;
        }

        if (retContext != this) {
            retContext.previous.next = null;
            retContext.previous = null;
        } else {
            request.setPageContext(null);
        }

        return retContext;
    }

    /**
     * Outside any body, the single outermost body is created once and afterwards reset and reused.
     * Inside a body, the current body supplies a nested one, which is reset before use.
     */
    public BodyContent pushBody() {
        if (jspWriter != bodyContent) {
            if (bodyContent == null) {
                jspWriter = bodyContent = new JRunBodyContent(jspWriter); 
            } else {
                jspWriter = bodyContent;
                bodyContent.reset();
            }
        } else {
            jspWriter = bodyContent = bodyContent.pushBody();
            bodyContent.reset();
        }

        return bodyContent;
    }

    /**
     * Appends this context at the tail of the request's chain, or makes it the head when the chain
     * is empty.
     */
    void pushPageContext(RequestWrapper request) {
        JRunPageContext lastContext;
        if (request.getPageContext() != null) {    
            lastContext = (JRunPageContext) request.getPageContext();
            while (lastContext.next != null) {
                lastContext = lastContext.next;
            }
            lastContext.next = this;
            this.previous = lastContext;
        } else {
            request.setPageContext(this);
        }
    }

    /**
     * Recorded so release() can release every handler, most recently pushed first.
     */
    void pushTagHandler(Tag tag) {
        tags.push(tag);
    }

    /**
     * Releases references to instance variables and resources
     * allocated by this PageContext implementation.  After calling
     * release, the PageContext implementation instance is available
     * for reuse.
     */
    public void release() {
      
        // Returns this context to the request's chain so getPageContext can reuse it. Only
        // RequestWrapper requests carry a chain.
        if (request instanceof RequestWrapper) {
            pushPageContext(((RequestWrapper)request));
        }

        // Clearing the page scope, releasing tags in LIFO order and unwinding body writers leaves
        // the context ready for the next initialize.
        pageScope.clear();
        while(!tags.empty()) {
            ((Tag) tags.pop()).release();
        }
        while (jspWriter instanceof JRunBodyContent) {
            popBody();
        }
    }

    /**
     * Remove the named attribute
     * @param name String
     */
    public void removeAttribute(String name) {
        pageScope.remove(name);
    }

    /**
     * Remove a named attribute from a specific scope
     * @param name String
     * @param scope int
     */
    public void removeAttribute(String name, int scope) {

        // An unknown scope value is ignored. Session scope without a session throws.
        switch (scope) {
            case PageContext.PAGE_SCOPE:
                pageScope.remove(name);
                break;

            case PageContext.REQUEST_SCOPE:
                request.removeAttribute(name);
                break;

            case PageContext.SESSION_SCOPE:
                if (session != null) {
                    session.removeAttribute(name);
                } else {
                    throw new NullPointerException(
                                        RB.getString(this, 
                                        response.getLocale(), 
                                        SESSION_ERROR, 
                                        "removeAttribute"));
                }
                break;

            case PageContext.APPLICATION_SCOPE:
                application.removeAttribute(name);
                break;
        }

        return;
    }

    /**
     * Set an attribute for the page scope
     * @param name String
     * @param value Object
     */
    public void setAttribute(String name, Object value) {
        pageScope.put(name, value);
    }

    /**
     * Set an attribute within a specific scope.
     * @param name String
     * @param value Object
     * @param scope int
     */
    public void setAttribute(String name, Object value, int scope) {

        // An unknown scope value is ignored. Session scope without a session throws.
        switch (scope) {
            case PageContext.PAGE_SCOPE:
                setAttribute(name, value);
                break;

            case PageContext.REQUEST_SCOPE:
                request.setAttribute(name, value);
                break;

            case PageContext.SESSION_SCOPE:
                if (session != null) {
                    session.setAttribute(name, value);
                } else {
                    throw new NullPointerException(
                                        RB.getString(this, 
                                        response.getLocale(), 
                                        SESSION_ERROR, 
                                        "setAttribute"));
                }
                break;

            case PageContext.APPLICATION_SCOPE:
                application.setAttribute(name, value);
                break;
        }
   }   
}
