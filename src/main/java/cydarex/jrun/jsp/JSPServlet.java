/*
 * Serves JSP requests by translating each page into Java servlet source, compiling it on demand
 * and forwarding to the compiled servlet by its class name. A request flows through service, then
 * the optional global.jsa handling, then loadPage. Under a per-URI lock, loadPage asks
 * servletNeedsCreating whether to rebuild, and if so createServlet parses the page to XML, turns
 * the XML into a .java file with a cached per-language XSL processor, and compiles it. Compiler
 * errors are mapped back to JSP file and line through the translation context's line table. In a
 * container, init must run before service. The two-argument constructor and main run the same
 * pipeline as a command-line precompiler over files under a document root.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.CompilationFailedException;
import cydarex.jrun.CompilerError;
import cydarex.jrun.JRunServletException;
import cydarex.jrun.JavaCompiler;
import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.PageTranslator;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.ServletService;
import cydarex.jrun.scripting.JavaCompilerService;
import cydarex.jrun.scripting.ScriptEngineFactory;
import cydarex.jrun.servlet.JRunServletPool;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.Utils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JSPServlet extends ServletService implements PageTranslator {
    /**
     * Request attribute holding an included resource's servlet path; processGlobalJSA rewrites it
     * while serving global.jsa and restores it afterwards.
     */
    public final static String SERVLET_PATH = "javax.servlet.include.servlet_path";
    /**
     * getLanguageProcessor appends the page language and ".xsl", so language "java" loads
     * "cydarex/jrun/jsp/jsp-java.xsl" from the system class path.
     */
    public static final String STYLESHEET_PREFIX = "cydarex/jrun/jsp/jsp-";
    private static final String RELOAD_FAILED = "JSPServlet.ReloadFailed";
    private static final String MISSING_ARG = "JSPServlet.ArgumentMissing";    
    /**
     * Web-app relative default for outputDir, resolved through getRealPath in init only when no
     * directory was supplied.
     */
    final static String JSP_OUTPUT_DIR = "/WEB-INF/jsp";
    private ServletContext context;
    /**
     * Read with Boolean.valueOf, so only "true" in any letter case turns it on; a missing
     * parameter leaves it false.
     */
    private boolean checkjsa = false;
    /**
     * URIs are hashed onto this fixed pool of monitors, so one URI always maps to the same lock,
     * while different URIs may occasionally share one.
     */
    private Object pageLocks[];
    /**
     * Cache of XT processors keyed by language, filled and read only inside the synchronized
     * getLanguageProcessor.
     */
    private Hashtable xslProcessors = new Hashtable();
    private JavaCompiler javaCompiler;
    private Logger logger;
    private String outputDir;

    public JSPServlet() {
        super();
        // javaCompiler and logger stay unset here until init or the two-argument constructor
        // assigns them.
        pageLocks = new Object[179];
        for (int i = 0; i < pageLocks.length; i++) {
            pageLocks[i] = new Object();
        }
    }

    /**
     * Used by main, where there is no servlet context. The compiler is built straight from its
     * spec and the context field stays unset, which works because createServlet and its helpers
     * read only the TranslationContext they are given.
     */
    public JSPServlet(String compilerSpec, String outputDir) {
        this();
        this.outputDir = outputDir;
        this.javaCompiler = new JavaCompilerService(compilerSpec);
        logger = LogManager.getLogger();
    }

    /**
     * Forbidden directories are matched case-insensitively through toUpperCase, so
     * "/web-inf/x.jsp" also gets a 403.
     */
    private void checkServletPath(String uri) throws ServletException {
        if (uri.toUpperCase().startsWith("/WEB-INF/") || uri.toUpperCase().startsWith("/META-INF/")) {
            throw new JRunServletException(
                    RB.getString(this, "JSPServlet.Forbidden", uri),
                    HttpServletResponse.SC_FORBIDDEN);
        }
        // check case sensitivity on the NT file system
        if (File.separatorChar == '\\') {
            // Backslashes are normalised so both paths tokenize on '/'. Reversing both lines up
            // the URI's last elements with the end of the real path, which has extra leading root
            // elements. For example, "/shop/Index.jsp" against "C:/web/shop/index.jsp" compares
            // "Index.jsp" with "index.jsp" first, and that pair is equal ignoring case but not
            // exactly, so a 404 is thrown.
            String translated = context.getRealPath(uri).replace('\\', '/');
            translated = reversePathElements(translated);
            String reversedUri = reversePathElements(uri);
            StringTokenizer translatedPath = new StringTokenizer(translated, "/");
            StringTokenizer uriPath = new StringTokenizer(reversedUri, "/");
            while (translatedPath.hasMoreTokens() && uriPath.hasMoreTokens()) {
                String uriNext = uriPath.nextToken();
                String translatedNext = translatedPath.nextToken();
                if (!uriNext.equalsIgnoreCase(translatedNext)) {
                    // the names differ by more than case, so there is nothing to check
                    return;
                }
                if (!uriNext.equals(translatedNext)) {
                    throw new JRunServletException(RB.getString(this, "JSPServlet.WrongCase", uri, uriNext, translatedNext),
                            HttpServletResponse.SC_NOT_FOUND);
                }
            }
        }
    }

    /**
     * Runs the configured compiler on the generated .java file with outputDir as the destination.
     * On CompilationFailedException, the compiler's errors are rewritten as JSP file:line messages
     * and wrapped in a ServletException that keeps cfe as its cause.
     */
    private void compilePage(TranslationContext context) throws IOException, ServletException {
        File javaFile = new File(outputDir, context.getClassName());
        try {
            if (javaFile.exists()) {
                javaFile.delete();
            }
            if (this.logger.isDebugEnabled()) {
                this.logger.logDebug(RB.getString(this, "JSPServlet.Running", "compiler",
                        context.getPathToJavaFile(outputDir)));
            }
            javaCompiler.compile(context.getPathToJavaFile(outputDir), outputDir);
        } catch (CompilationFailedException cfe) {
            if (javaFile.exists()) {
                javaFile.delete();
            }
            throw new ServletException(
                    RB.getString(this, "JSPServlet.CompilerException", processCompileErrors(cfe, context)),
                    cfe);
        }
    }

    /**
     * Synchronized on the servlet instance, so all translations run one at a time even for
     * different URIs, on top of loadPage's per-URI lock. The parser output is buffered once and
     * reused both for the debug dump and as the XSL input, so the dumped XML is exactly what the
     * stylesheet sees.
     */
    private synchronized void createServlet(TranslationContext context) throws ServletException, IOException {
        CharArrayWriter parsedPageXML = new CharArrayWriter(1024);
        parsePage(context, parsedPageXML);
        // when debugging, also write the intermediate xml to a file
        char[] parsedXML = parsedPageXML.toCharArray();
        if (logger.isDebugEnabled()) {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(context.getPathToXMLFile(outputDir));
                Writer writer = new OutputStreamWriter(fout);
                writer.write(parsedXML, 0, parsedXML.length);
                // Flushing pushes the writer's buffered characters into fout before the finally
                // block closes the underlying stream; the writer itself is never closed.
                writer.flush();
            } finally {
                if (fout != null) {
                    fout.close();
                }
            }
        }

        processPage(context, new CharArrayReader(parsedXML));
        compilePage(context);
    }

    /**
     * Builds at most one XT per language and caches it. When the stylesheet is missing, the
     * exception is thrown before anything is cached, so the lookup is retried on the next
     * translation.
     */
    private synchronized XT getLanguageProcessor(TranslationContext context) throws SAXException, IOException, ServletException {
        XT xslProcessor = (XT) xslProcessors.get(context.getLanguage());
        if (xslProcessor == null) {
            // find and load XSL stylesheet
            URL resource = ClassLoader.getSystemResource(STYLESHEET_PREFIX + context.getLanguage() + ".xsl");
            if (resource == null) {
                throw new ServletException(RB.getString(this, "JSPServlet.NoStyleSheet", context.getLanguage()));
            }
            xslProcessor = new XT(new InputSource(resource.toString()));
            xslProcessors.put(context.getLanguage(), xslProcessor);
        }
        return xslProcessor;
    }

    private final Object getLock(String uri) {
        // Masking with Integer.MAX_VALUE clears the sign bit, so a negative hash such as -1
        // becomes 2147483647 and the modulo always yields an index from 0 to pageLocks.length - 1.
        return pageLocks[(uri.hashCode() & Integer.MAX_VALUE) % pageLocks.length];
    }

    public String getServletInfo() {
        return "JRun JSP 1.1";
    }

    public String getServletName(String uri) {
        // Uses the same URI-to-class-name mapping that service and loadPage use to name and look
        // up compiled pages.
        return JRunJSPStaticHelpers.getClassName(uri);
    }

    /**
     * Returns null when the context has no such resource. It also returns null when getResource
     * throws a MalformedURLException or openConnection throws an IOException, because conn is
     * never assigned in those cases. servletNeedsCreating treats a null result as a missing
     * dependency.
     */
    private URLConnection getURLConnection(String ref) {
        URLConnection conn = null;
        try {
            URL url = context.getResource(ref);
            if (url == null) { // could not find it
                return null;
            } else {
                conn = url.openConnection();
            }
        } catch (MalformedURLException mue) {
        } catch (IOException e) {
        }
        return conn;
    }

    /**
     * The jsp_precompile parameter works as follows: absent gives false, "" or "true" gives true,
     * "false" gives false, and any other value such as "yes" throws a ServletException before any
     * translation work is done.
     */
    private boolean handlePrecompile(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        boolean precompileOnly = false;
        String precomp = req.getParameter("jsp_precompile");
        if (precomp != null) {
            if (precomp.equals("") || precomp.equals("true")) {
                precompileOnly = true;
            } else if (precomp.equals("false")) {
                precompileOnly = false;
            } else {
                throw new ServletException(RB.getString(this, "JSPServlet.InvalidPrecompileValue", precomp));
            }
        }
        return precompileOnly;
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        this.context = config.getServletContext();
        this.checkjsa = Boolean.valueOf(config.getInitParameter("checkjsa")).booleanValue();
        JspFactory.setDefaultFactory(new JRunJspFactory());
        // The compiler is fetched as a named servlet through loadService, which reads
        // getServletContext, so super.init must already have run.
        this.javaCompiler = (JavaCompiler) loadService(config.getInitParameter("compiler"));
        // add web app classpath when one has been set
        StringBuffer compilerClasspath = new StringBuffer(javaCompiler.getClasspath());
        if (context.getAttribute("cydarex.jrun.ServletLoader.CLASSPATH") != null) {
            compilerClasspath.append(System.getProperty("path.separator"));
            compilerClasspath.append(context.getAttribute("cydarex.jrun.ServletLoader.CLASSPATH"));
            javaCompiler.setClasspath(compilerClasspath.toString());
        }

        // Only the no-argument path reaches this, since the command-line constructor already set
        // outputDir.
        if (outputDir == null) {
            outputDir = context.getRealPath(JSP_OUTPUT_DIR);
            File realOutputDir = new File(outputDir);
            if (realOutputDir.exists() == false) {
                realOutputDir.mkdirs();
            }
        }

        logger = LogManager.getLogger(config.getInitParameter("logger"));
        ScriptEngineFactory.init(config);
        registerService(this);
    }

    private void loadPage(String uri, String uriClassName, HttpServletRequest request) throws IOException, ServletException {
        // look the servlet up once before taking the page lock
        loadServlet(uriClassName);
        // Synchronize on the url (not the classname)
        synchronized (getLock(uri)) {
            // Looked up again inside the lock because another thread may have rebuilt this page
            // while this one waited.
            Servlet servlet = loadServlet(uriClassName);
            boolean needsCreating = false;
            try {
                // When a dependency is missing and a compiled servlet exists, the exception is
                // dropped and needsCreating stays false, so the previously compiled page keeps
                // serving. With no servlet at all, the 404 propagates.
                needsCreating = servletNeedsCreating(servlet, uri);
            } catch (JRunServletException jse) {
                // if there is no loaded servlet, throw the exception
                if (servlet == null) {
                    throw jse;
                }
            }
            if (needsCreating) {
                TranslationContext tc = new TranslationContext(context, uri, request, outputDir);
                // The path check runs before translation, so a forbidden or wrongly cased URI
                // throws before any file is written.
                checkServletPath(uri);
                createServlet(tc);
                // An already loaded class must be reloaded to pick up the new .class file; a
                // first-time page just needs an initial load.
                if (servlet != null) {
                    ((ServletLoader) context).reloadServlet(uriClassName);
                } else {
                    loadServlet(uriClassName);
                }
            }
        }
    }

    public Object loadService(String serviceName) throws ServletException {
        // The container's context must implement ServletLoader; otherwise this cast throws
        // ClassCastException.
        return ((ServletLoader) getServletContext()).getServletReference(serviceName);
    }

    /**
     * Returns null when the class cannot be found, whether through a ClassNotFoundException root
     * cause or a NoClassDefFoundError. Any other ServletException also yields null, because
     * oldServlet is never assigned on that path.
     */
    private Servlet loadServlet(String uriClassName) {
        Servlet oldServlet = null;
        try {
            oldServlet = ((ServletLoader) context).getServletReference(uriClassName);
        } catch (ServletException se) {
            if (se.getRootCause() != null) {
                if (se.getRootCause() instanceof ClassNotFoundException) {
                    oldServlet = null;
                }
            }
        } catch (NoClassDefFoundError ncdfe) {
            // Cannot find the class
            oldServlet = null;
        }
        return oldServlet;
    }

    public static void main(String argv[]) throws Exception {
        String currentDirectory = System.getProperty("user.dir");
        if (currentDirectory == null) {
            currentDirectory = ".";
        }
        String outputDir = Utils.getCanonicalPath(currentDirectory);
        String docroot = Utils.getCanonicalPath(currentDirectory);
        String compilerSpec = null;
        boolean debug = false;
        boolean verbose = false;
        boolean newerOnly = false;
        Vector files = new Vector();
        // set when a wildcard argument was given
        boolean includeSuffixesFilter = false;
        // Arguments are processed in order and each page path is built from the docroot current at
        // that point, so "-docroot" must come before the URIs it applies to. "-d", "-docroot" and
        // "-compiler" each consume the following argument.
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-h")) {
                usage();
            } else if (argv[i].equals("-d")) {
                outputDir = Utils.getCanonicalPath(argv[++i]);
            } else if (argv[i].equals("-docroot")) {
                docroot = Utils.getCanonicalPath(argv[++i]);
            } else if (argv[i].equals("-compiler")) {
                compilerSpec = argv[++i];
            } else if (argv[i].equals("-g")) {
                debug = true;
                verbose = true;
            } else if (argv[i].equals("-v")) {
                verbose = true;
            } else if (argv[i].equals("-n")) {
                newerOnly = true;
            } else {
                String origPath = argv[i].replace('/', File.separatorChar);
                /* expand suffixes wildcard */
                if (argv[i].indexOf("*") != -1) {
                    includeSuffixesFilter = true;
                    SuffixFilter.expandSuffixWildCard(docroot + File.separatorChar + origPath, files);
                } else {
                    // A separator is added only when missing, so both "a.jsp" and "/a.jsp" under
                    // docroot "/www" become "/www/a.jsp".
                    files.addElement(docroot + (origPath.startsWith(File.separator) ? "" : File.separator) + origPath);
                }
            }
        }
        JSPServlet jspServlet = new JSPServlet(compilerSpec, outputDir);
        jspServlet.logger.setDebugEnabled(debug);
        // A wildcard that matched nothing does not trigger this check. usage exits with status 1,
        // so the process ends here.
        if (files.size() == 0 && includeSuffixesFilter == false) {
            System.err.println(RB.getString(jspServlet, MISSING_ARG, "uri"));
            usage();
        }
        JSPCServletContext ctx = new JSPCServletContext(docroot);
        // JSPC returns a non-zero exit status on failure
        boolean problemCompilingFiles = false;
        try {
            Enumeration enumer = files.elements();
            while (enumer.hasMoreElements()) {
                String pageFilePath = (String) enumer.nextElement();
                File pageFile = new File(pageFilePath);
                if (verbose) {
                    System.err.println("Translating: " + pageFilePath);
                }
                // Stripping the docroot prefix gives the request-style URI: "/www/shop/a.jsp" with
                // docroot "/www" becomes "/shop/a.jsp", and on Windows backslashes are then turned
                // into '/'.
                String uri = pageFilePath.substring(docroot.length());
                uri = uri.replace('\\', '/');
                if (pageFile.exists()) {
                    TranslationContext tc = new TranslationContext(ctx, uri, null, outputDir);
                    if (newerOnly) {
                        // compile only if .class doesn't exist or page file is newer than class file
                        File classFile = new File(tc.getPathToClassFile(outputDir));
                        // The comparison is strict, so a page with the same timestamp as its class
                        // file is still recompiled.
                        if (classFile.exists() && pageFile.lastModified() < classFile.lastModified()) {
                            if (verbose) {
                                System.err.println(RB.getString(ctx, "JSPServlet.Skipping", uri));
                            }
                            continue;
                        }
                    }
                    // A translation failure is recorded and the loop moves on to the next file.
                    // Any other Throwable escapes to the outer catch and stops the whole run.
                    try {
                        jspServlet.createServlet(tc);
                    } catch (ServletException se) {
                        problemCompilingFiles = true;
                        System.err.println(se);
                        se.printStackTrace();
                        if (se.getRootCause() != null) {
                            System.err.println("ServletException root cause: " + se.getRootCause());
                            se.getRootCause().printStackTrace();
                        }
                    }
                } else {
                    System.err.println(RB.getString(ctx, "JSPServlet.PageNotFound", pageFilePath));
                }
            }
        } catch (Throwable t) {
            problemCompilingFiles = true;
            System.err.println(t);
            t.printStackTrace();
        }
        // Exit status is 1 if any page failed or the run aborted, and 0 otherwise, so scripts can
        // detect failures.
        System.exit(problemCompilingFiles ? 1 : 0);
    }

    /**
     * Writes the parser's XML form of the page into parserOutput and converts a ParseException
     * into a ServletException that carries its message.
     */
    private void parsePage(TranslationContext context, CharArrayWriter parserOutput) throws ServletException, IOException {
        try {
            if (this.logger.isDebugEnabled()) {
                this.logger.logDebug(RB.getString(this, "JSPServlet.Running", "parser",
                        context.getServletPath()));
            }
            JSPParser.generateXML(context, parserOutput);
        } catch (ParseException pe) {
            throw new ServletException(
                    RB.getString(this, "JSPServlet.ParseError", pe.getMessage()), pe);
        }
    }

    private String processCompileErrors(CompilationFailedException cfe, TranslationContext context) {
        Enumeration e = cfe.getErrors();
        if (e != null && e.hasMoreElements()) {
            JSPLineNumberTable lineTable = context.getLineNumberTable();
            StringBuffer sb = new StringBuffer();
            int numErrors = 0;
            while (e.hasMoreElements()) {
                CompilerError error = (CompilerError) e.nextElement();
                if (lineTable.getSourceLine(error.getLineNumber()) != -1) {
                    numErrors++;
                    sb.append(lineTable.getSourceFile(error.getLineNumber()));
                    sb.append(":");
                    sb.append(lineTable.getSourceLine(error.getLineNumber()));
                    sb.append(":");
                    sb.append(error.getErrorMessage());
                    sb.append("\r\n");
                }
            }
            if (numErrors > 0) {
                sb.insert(0, "Found " + numErrors + " errors in JSP file:\r\n");
            }
            return sb.toString();
        }
        return "";
    }

    private void processGlobalJSA(ServletRequest request, ServletResponse response, String uri) throws IOException, ServletException {
        // This early return stops the nested service call for global.jsa from recursing back into
        // this method.
        if (uri.endsWith("global.jsa")) {
            return;
        }
        // global.jsa is looked up in the same directory as the page, e.g. "/shop/cart.jsp" leads
        // to "/shop/global.jsa".
        String globalJSAPath = context.getRealPath(TranslationContext.expandURI(uri, "global.jsa"));
        if (globalJSAPath != null && new File(globalJSAPath).exists()) {
            // The request attribute marks global.jsa as already handled, so later calls within the
            // same request skip it. The lock on the servlet instance serialises this step across
            // all requests.
            synchronized (this) {
                if (request.getAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE") == null) {
                    String originalServletPath = (String) request.getAttribute(SERVLET_PATH);
                    // point the servlet path at the global.jsa file next to the page
                    request.setAttribute(SERVLET_PATH, uri.substring(0, uri.lastIndexOf('/')) + "/" + "global.jsa");
                    /* load global.jsa before the page itself */
                    service(request, response);
                    request.setAttribute(SERVLET_PATH, originalServletPath);
                    // The compiled global.jsa servlet is stored only when it could be found; if it
                    // was not, a later call within the same request tries again.
                    Servlet globalJSAPage = ((ServletLoader) context).getServletReference(
                            JRunJSPStaticHelpers.getClassName(uri.substring(0, uri.lastIndexOf('/')) + "/" + "global.jsa"));
                    if (globalJSAPage != null) {
                        request.setAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE", globalJSAPage);
                    }
                }
            }
        }
    }

    /**
     * Only called from createServlet, so it runs under that instance lock, and the shared XTHelper
     * translation context is used by one translation at a time.
     */
    private void processPage(TranslationContext context, Reader parserOutput) throws ServletException, IOException {
        OutputStream javaFile = null;
        try {
            XT xslProcessor = getLanguageProcessor(context);
            javaFile = new FileOutputStream(context.getPathToJavaFile(outputDir));
            if (this.logger.isDebugEnabled()) {
                this.logger.logDebug(RB.getString(this, "JSPServlet.Running",
                        "XSL processor",
                        context.getPathToXMLFile(outputDir)));
            }
            InputSource src = new InputSource(parserOutput);
            // The page's servlet path becomes the XML input's system identifier, since the input
            // comes from a Reader and has no location of its own.
            src.setSystemId(context.getServletPath());
            // so extension functions can find our translation context in java
            XTHelper.setTranslationContext(context);
            xslProcessor.process(src, javaFile, context);
            XTHelper.setTranslationContext(null);
        } catch (SAXException se) {
            throw new ServletException(RB.getString(this, "JSPServlet.XTException", se.getMessage()), se);
        } finally {
            if (javaFile != null) {
                javaFile.close();
            }
        }
    }

    /**
     * Returns the elements of the given path in reverse order,
     * each preceded by a slash.  Used for the case-sensitivity
     * check on the Windows NT file system.
     */
    private String reversePathElements(String uri) {
        // For example, "/a/b/c.jsp" becomes "/c.jsp/b/a". Empty elements disappear because the
        // tokenizer skips repeated slashes.
        StringTokenizer st = new StringTokenizer(uri, "/");
        StringBuffer backwardsUri = new StringBuffer(uri.length());
        while (st.hasMoreElements()) {
            backwardsUri.insert(0, st.nextToken());
            backwardsUri.insert(0, '/');
        }
        return backwardsUri.toString();
    }

    /**
     * Non-HTTP requests fail the casts. The precompile parameter is validated first, global.jsa is
     * handled before the page, and the page is translated if needed before either early return. A
     * normal request is then forwarded through a named dispatcher under the generated class name.
     */
    public void service(ServletRequest i_request, ServletResponse i_response) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) i_request;
        HttpServletResponse response = (HttpServletResponse) i_response;
        String uri = Utils.getServletPath(request);
        boolean precompileOnly = handlePrecompile(request, response);
        // process global.jsa if checkjsa init param is set
        if (checkjsa) {
            processGlobalJSA(request, response, uri);
        }
        String uriClassName = JRunJSPStaticHelpers.getClassName(uri);
        loadPage(uri, uriClassName, request);
        if (checkjsa && uri.endsWith("global.jsa")) {
            return;
        }
        if (precompileOnly) {
            return;
        }
        context.getNamedDispatcher(uriClassName).forward(request, response);
    }

    /**
     * Decides if a page needs to be translated and compiled again
     * by inspecting the Servlet instance and its array that includes
     * paths to all its dependencies.
     * If there is no servlet, if it is not a JRun JSP page, if its
     * translation version differs or if any dependencies
     * have changed then the page needs to be recreated.
     *
     * @return true=yes, please recreate the page;
     *         false=no, the .java and .class files are up to date
     */
    private boolean servletNeedsCreating(Servlet existingServlet, String uri) throws IOException, JRunServletException {
        if (existingServlet == null) {
            if (logger.isDebugEnabled()) {
                logger.logDebug(RB.getString(this, "JSPServlet.NewPage", uri));
            }
            return true;
        }
        // make sure existing servlet was created by this service and its
        // translation version matches ours.
        // If servlet is a pool, grab an instance from it to check it.
        if (existingServlet instanceof JRunServletPool) {
            // For a pool, one instance is checked on behalf of all of them.
            existingServlet = ((JRunServletPool) existingServlet).getServlet();
        }
        if (!(existingServlet instanceof JRunJspPage)) {
            if (logger.isDebugEnabled()) {
                logger.logDebug(RB.getString(this, "JSPServlet.NotCreatedByJRun", uri));
            }
            return true;
        }
        JRunJspPage jspPage = (JRunJspPage) existingServlet;
        if (jspPage.__getTranslationVersion() != 14) {
            if (logger.isDebugEnabled()) {
                logger.logDebug(RB.getString(this, "JSPServlet.OldTranslationVersion", uri));
            }
            return true;
        }
        // if the existing servlet isn't up to date, recreate it
        String[] dependencies = jspPage.__getDependencies();
        long[] lastModifiedTimes = jspPage.__getLastModifiedTimes();
        // dependencies and lastModifiedTimes are parallel arrays, and the first null entry ends
        // the list.
        for (int i = 0; i < dependencies.length; i++) {
            if (dependencies[i] == null) {
                break;
            }
            URLConnection conn = getURLConnection(dependencies[i]);
            if (conn == null) { // resource could not be found
                throw new JRunServletException(
                        RB.getString(this, "JSPServlet.ResourceNotFound", uri, dependencies[i]),
                        HttpServletResponse.SC_NOT_FOUND);
            }
            // Any difference counts, whether older or newer: a stored time of 1000 against a
            // current time of 2000 triggers a rebuild.
            if (conn.getLastModified() != lastModifiedTimes[i]) {
                if (logger.isDebugEnabled()) {
                    logger.logDebug(RB.getString(this, "JSPServlet.TimeStampChange", uri, dependencies[i], String.valueOf(lastModifiedTimes[i]), String.valueOf(conn.getLastModified())));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Translates with no request, just like the command-line path, and wraps an IOException in a
     * ServletException.
     */
    public void translatePage(String uri, boolean newerOnly) throws ServletException {
        try {
            String uriClassName = JRunJSPStaticHelpers.getClassName(uri);
            loadPage(uri, uriClassName, null);
        } catch (IOException ioe) {
            throw new ServletException("IOException during translation.", ioe);
        }
    }

    /**
     * Always ends the process with status 1, so every caller stops here.
     */
    private static void usage() {
        System.err.println("Usage:");
        System.err.println("java JSPC [-g -v] ");
        System.err.println("          [-d dir]");
        System.err.println("          [-docroot dir]");
        System.err.println("          [-compiler compiler_spec]");
        System.err.println("          [uri]*");
        System.err.println("Required Arguments:");
        System.err.println("\t -d         - directory where .class files should go");
        System.err
                .println("\t -docroot   - base directory where jsp files are");
        System.err
                .println("\t uri        - uri as it would be typed into browser after host,");
        System.err
                .println("\t              can include multiple uris and include wildcards");
        System.err.println();
        System.err.println("Optional Arguments:");
        System.err.println("\t -h         - print out this message");
        System.err.println("\t -g         - turn on debugging (lots of output)");
        System.err
                .println("\t -v         - print out name of currently compiled page");
        System.err
                .println("\t -compiler  - quoted string with %c, %d and %f markers");
        System.err
                .println("\t -n         - only compile jsp that are newer than the .class file");
        System.err.println();
        System.err.println("Sample usage:");
        System.err
                .println("java JSPC -v -d WEB-INF/classes -docroot /home/httpd/html /*.jsp /store/*.jsp");
        System.err.println();
        System.err.println("Sample compiler specification:");
        System.err.println("javac -g -classpath %c -d %d %f");
        System.exit(1);
    }
}
