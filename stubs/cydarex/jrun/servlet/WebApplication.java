// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the web
// application, which is the ServletContext of its servlets, a service and their loader.
package cydarex.jrun.servlet;

import cydarex.jrun.JRunServletException;
import cydarex.jrun.PageTranslator;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A folder served as a web application. Its init parameters are the context-params of
 * WEB-INF/web.xml and each taglib as "web-app.taglib-uri.<taglib-uri>" = <taglib-location>; a
 * servlet gets the init-params of the web.xml servlet of its class. Servlets load from
 * WEB-INF/jsp, WEB-INF/classes, WEB-INF/lib/*.jar and the engine's class path. Paths ending in
 * .jsp or .jsa go to JSPServlet, which is loaded at start; other files are sent as they are.
 */
public class WebApplication extends ServletService implements ServletContext, ServletLoader {
    public static final String JSP_SERVLET = "cydarex.jrun.jsp.JSPServlet";
    public static final String DEFAULT_COMPILER = "cydarex.jrun.scripting.JavaCompilerService";
    public static final String CLASSPATH = "cydarex.jrun.ServletLoader.CLASSPATH";
    static final String INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";
    private File root;
    private Hashtable initParameters = new Hashtable();
    private Hashtable servletParameters = new Hashtable();
    private Hashtable attributes = new Hashtable();
    private Hashtable servlets = new Hashtable();
    private Hashtable sessions = new Hashtable();
    private ClassLoader applicationLoader;
    private ClassLoader pageLoader;
    private PageTranslator pageTranslator;
    private Random random = new SecureRandom();

    public WebApplication(File root) throws Exception {
        this.root = root.getCanonicalFile();
        File webXml = new File(this.root, "WEB-INF/web.xml");
        if (webXml.exists()) {
            readWebXml(webXml);
        }
        Vector urls = new Vector();
        StringBuffer classpath = new StringBuffer();
        File classes = new File(this.root, "WEB-INF/classes");
        if (classes.isDirectory()) {
            urls.addElement(classes.toURI().toURL());
            classpath.append(classes.getPath());
        }
        File[] jars = new File(this.root, "WEB-INF/lib").listFiles();
        for (int i = 0; jars != null && i < jars.length; i++) {
            if (jars[i].getName().endsWith(".jar")) {
                urls.addElement(jars[i].toURI().toURL());
                if (classpath.length() > 0) {
                    classpath.append(File.pathSeparator);
                }
                classpath.append(jars[i].getPath());
            }
        }
        if (classpath.length() > 0) {
            attributes.put(CLASSPATH, classpath.toString());
        }
        URL[] urlArray = new URL[urls.size()];
        urls.copyInto(urlArray);
        applicationLoader = new URLClassLoader(urlArray, getClass().getClassLoader());
        pageLoader = newPageLoader();
        Hashtable jspParameters = (Hashtable) servletParameters.get(JSP_SERVLET);
        if (jspParameters == null) {
            jspParameters = new Hashtable();
            servletParameters.put(JSP_SERVLET, jspParameters);
        }
        if (jspParameters.get("compiler") == null) {
            jspParameters.put("compiler", DEFAULT_COMPILER);
        }
        getServletReference(JSP_SERVLET);
    }

    /**
     * A loader of its own for WEB-INF/jsp, so that a page can be loaded again from its new class.
     */
    private ClassLoader newPageLoader() throws MalformedURLException {
        File pages = new File(root, "WEB-INF/jsp");
        pages.mkdirs();
        return new URLClassLoader(new URL[] { pages.toURI().toURL() }, applicationLoader);
    }

    private void readWebXml(File webXml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // the DTD is not read
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document document = builder.parse(webXml);
        NodeList nodes = document.getElementsByTagName("context-param");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element param = (Element) nodes.item(i);
            initParameters.put(getText(param, "param-name"), getText(param, "param-value"));
        }
        nodes = document.getElementsByTagName("taglib");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element taglib = (Element) nodes.item(i);
            initParameters.put("web-app.taglib-uri." + getText(taglib, "taglib-uri"), getText(taglib, "taglib-location"));
        }
        nodes = document.getElementsByTagName("servlet");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element servlet = (Element) nodes.item(i);
            Hashtable parameters = new Hashtable();
            NodeList params = servlet.getElementsByTagName("init-param");
            for (int j = 0; j < params.getLength(); j++) {
                Element param = (Element) params.item(j);
                parameters.put(getText(param, "param-name"), getText(param, "param-value"));
            }
            servletParameters.put(getText(servlet, "servlet-class"), parameters);
        }
    }

    private static String getText(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        if (nodes.getLength() == 0 || nodes.item(0).getFirstChild() == null) {
            return "";
        }
        return nodes.item(0).getFirstChild().getNodeValue().trim();
    }

    /**
     * The service that JSPServlet registered, the page translator.
     */
    public PageTranslator getPageTranslator() {
        return pageTranslator;
    }

    public void registerService(Object service) {
        if (service instanceof PageTranslator) {
            pageTranslator = (PageTranslator) service;
        }
    }

    public ServletContext getServletContext() {
        return this;
    }

    /**
     * Runs the request for the path being served: the included one during an include.
     */
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        String path = Utils.getServletPath((HttpServletRequest) request);
        if (path.endsWith(".jsp") || path.endsWith(".jsa")) {
            getServletReference(JSP_SERVLET).service(request, response);
            return;
        }
        if (path.toUpperCase().startsWith("/WEB-INF/") || path.toUpperCase().startsWith("/META-INF/")) {
            throw new JRunServletException("Access to " + path + " is forbidden", HttpServletResponse.SC_FORBIDDEN);
        }
        File file = new File(root, path);
        if (!file.isFile()) {
            throw new JRunServletException("Not found: " + path, HttpServletResponse.SC_NOT_FOUND);
        }
        if (request.getAttribute(INCLUDE_SERVLET_PATH) == null) {
            response.setContentType(getMimeType(path));
        }
        Reader in = new InputStreamReader(new FileInputStream(file), "ISO-8859-1");
        PrintWriter out = response.getWriter();
        char[] buf = new char[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
    }

    /**
     * The servlet of that class, loaded and initialized on first use; null when there is no such
     * class. A SingleThreadModel servlet is kept as a JRunServletPool.
     */
    public synchronized Servlet getServletReference(String name) throws ServletException {
        Servlet servlet = (Servlet) servlets.get(name);
        if (servlet != null) {
            return servlet;
        }
        Class servletClass;
        try {
            servletClass = pageLoader.loadClass(name);
            servlet = (Servlet) servletClass.newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new ServletException("Cannot create the servlet " + name, e);
        }
        if (servlet instanceof SingleThreadModel) {
            servlet = new JRunServletPool(servletClass);
        }
        Hashtable parameters = (Hashtable) servletParameters.get(name);
        servlet.init(new Config(name, parameters == null ? new Hashtable() : parameters));
        servlets.put(name, servlet);
        return servlet;
    }

    /**
     * Drops the servlet and loads its class again through a new class loader.
     */
    public synchronized Servlet reloadServlet(String name) throws ServletException {
        Servlet servlet = (Servlet) servlets.remove(name);
        if (servlet != null) {
            servlet.destroy();
        }
        try {
            pageLoader = newPageLoader();
        } catch (MalformedURLException e) {
            throw new ServletException(e.getMessage());
        }
        return getServletReference(name);
    }

    public Class loadClass(String className) throws ClassNotFoundException {
        return pageLoader.loadClass(className);
    }

    Session createSession() {
        Session session = new Session(this, Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
        sessions.put(session.getId(), session);
        return session;
    }

    /**
     * The session with that id, which a request has brought back; null when there is none.
     */
    Session getSession(String id) {
        Session session = (Session) sessions.get(id);
        if (session != null) {
            session.access();
        }
        return session;
    }

    void removeSession(String id) {
        sessions.remove(id);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public ServletContext getContext(String uripath) {
        return null;
    }

    public String getInitParameter(String name) {
        return (String) initParameters.get(name);
    }

    public Enumeration getInitParameterNames() {
        return initParameters.keys();
    }

    public int getMajorVersion() {
        return 2;
    }

    public String getMimeType(String file) {
        return URLConnection.guessContentTypeFromName(file);
    }

    public int getMinorVersion() {
        return 2;
    }

    /**
     * Runs the servlet of that name; null when there is none.
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        try {
            Servlet servlet = getServletReference(name);
            // Here the name is a servlet class, loaded through the page loader; ServletContext
            // takes the servlet-name given in web.xml.
            return (servlet == null) ? null : new Dispatcher(null, servlet);
        } catch (ServletException e) {
            return null;
        }
    }

    public String getRealPath(String path) {
        return new File(root, path).getPath();
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return new Dispatcher(path, null);
    }

    /**
     * A URL whose connection is a JRunURLConnection; null when there is no such file, or no such
     * entry in a .jar ("/WEB-INF/lib/t.jar/META-INF/taglib.tld").
     */
    public URL getResource(String path) throws MalformedURLException {
        if (!path.startsWith("/")) {
            throw new MalformedURLException("The path does not start with /: " + path);
        }
        URL url = new URL("file", "", -1, new File(root, path).getPath(), JRunURLConnection.HANDLER);
        return new JRunURLConnection(url).exists() ? url : null;
    }

    public InputStream getResourceAsStream(String path) {
        try {
            URL url = getResource(path);
            return (url == null) ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public String getServerInfo() {
        return "stand-in servlet engine";
    }

    public Servlet getServlet(String name) {
        return null;
    }

    public Enumeration getServletNames() {
        // Null here; ServletContext, after deprecating this method, gives an empty enumeration.
        return null;
    }

    public Enumeration getServlets() {
        // Null here; ServletContext, after deprecating this method, gives an empty enumeration.
        return null;
    }

    public void log(Exception exception, String message) {
        log(message, exception);
    }

    public void log(String message) {
        System.err.println(message);
    }

    public void log(String message, Throwable throwable) {
        System.err.println(message);
        throwable.printStackTrace();
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    private class Config implements ServletConfig {
        private String name;
        private Hashtable parameters;

        Config(String name, Hashtable parameters) {
            this.name = name;
            this.parameters = parameters;
        }

        public String getInitParameter(String name) {
            return (String) parameters.get(name);
        }

        public Enumeration getInitParameterNames() {
            return parameters.keys();
        }

        public ServletContext getServletContext() {
            return WebApplication.this;
        }

        public String getServletName() {
            // The class name, since Config is built with it; ServletConfig gives the servlet-name
            // from web.xml.
            return name;
        }
    }

    /**
     * Runs a named servlet as it is, or the file at a path, which may end in a query string whose
     * parameters come first during the run. An include sets the include servlet path to the file
     * for its run; a forward drops the buffered output and serves the file as the request's path.
     */
    private class Dispatcher implements RequestDispatcher {
        private String path;
        private String query;
        private Servlet servlet;

        Dispatcher(String path, Servlet servlet) {
            this.servlet = servlet;
            this.path = path;
            if (path != null && path.indexOf('?') != -1) {
                this.path = path.substring(0, path.indexOf('?'));
                query = path.substring(path.indexOf('?') + 1);
            }
        }

        public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
            // A named servlet runs with no check for a committed response and no clearing of the
            // buffer; RequestDispatcher.forward throws IllegalStateException once the response is
            // committed and clears the buffered output first.
            if (servlet != null) {
                servlet.service(request, response);
                return;
            }
            if (response.isCommitted()) {
                throw new IllegalStateException("Cannot forward to " + path + ": the response is committed");
            }
            ((JRunPrintWriter) response.getWriter()).clear();
            dispatch((RequestWrapper) request, response, false);
        }

        public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
            if (servlet != null) {
                servlet.service(request, response);
                return;
            }
            // The response is passed unchanged, so the included file can still set the status and
            // headers; RequestDispatcher.include ignores such changes.
            dispatch((RequestWrapper) request, response, true);
        }

        private void dispatch(RequestWrapper request, ServletResponse response, boolean include) throws ServletException, IOException {
            Hashtable parameters = request.pushParameters(query);
            String oldPath = include ? (String) request.getAttribute(INCLUDE_SERVLET_PATH) : request.getServletPath();
            if (include) {
                // Only the servlet path attribute is set; RequestDispatcher.include also sets the
                // request_uri, context_path, path_info and query_string include attributes.
                request.setAttribute(INCLUDE_SERVLET_PATH, path);
            } else {
                // Only the servlet path changes; RequestDispatcher.forward also changes the
                // request URI and the query string that the target sees.
                request.setServletPath(path);
            }
            try {
                service(request, response);
            } finally {
                request.setParameters(parameters);
                if (include) {
                    request.setAttribute(INCLUDE_SERVLET_PATH, oldPath);
                } else {
                    request.setServletPath(oldPath);
                }
            }
        }
    }
}
