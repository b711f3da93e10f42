/*
 * Checks JSPServlet end to end over HTTP: translating and reloading on change, precompile
 * requests, forbidden and missing pages, implicit objects, beans, include and forward, error
 * pages, buffering, the single-thread pool, the registered page translator, global.jsa session
 * start and compile errors. Each test writes files through the fixture, calls start(), requests
 * pages and compares body, status or headers.
 */
package cydarex.jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.jsp.JRunJSPStaticHelpers;
import cydarex.jrun.jsp.JRunJspPage;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * The jobs of serving pages: JSPServlet in the stand-in engine, requested over HTTP.
 */
public class WebServerTest extends WebAppFixture {
    @Test
    public void firstRequestTranslatesThenRunsTheLoadedClassUntilThePageOrAnIncludedFileChanges() throws Exception {
        write("/t.jsp", "<%@ include file=\"inc.txt\" %>A");
        write("/inc.txt", "one");
        start();
        assertEquals("oneA", get("/t.jsp").trim());
        // The generated .java is given the time 1000 as a marker: if it is still 1000 after a
        // request, the page was not translated again; after an included file changes, a new
        // translation overwrites it.
        File java = output("/t.jsp", ".java");
        java.setLastModified(1000);
        assertEquals("oneA", get("/t.jsp").trim());
        assertEquals(1000, java.lastModified());
        write("/t.jsp", "<%@ include file=\"inc.txt\" %>B");
        assertEquals("oneB", get("/t.jsp").trim());
        write("/inc.txt", "two");
        assertEquals("twoB", get("/t.jsp").trim());
        assertNotEquals(1000, java.lastModified());
    }

    @Test
    public void precompileTranslatesAndCompilesWithoutRunningAndRefusesOtherValues() throws Exception {
        write("/p.jsp", "RAN");
        write("/q.jsp", "RAN");
        start();
        // Precompiling with "true" or an empty value returns an empty body without running the
        // page, yet both class files are written.
        assertEquals("", get("/p.jsp?jsp_precompile=true"));
        assertEquals("", get("/q.jsp?jsp_precompile="));
        assertTrue(output("/p.jsp", ".class").exists());
        assertTrue(output("/q.jsp", ".class").exists());
        // Any other value is refused with a 500 that quotes it.
        assertTrue(get("/p.jsp?jsp_precompile=maybe").contains("\"maybe\""));
        assertEquals(500, status());
    }

    @Test
    public void aPageUnderWebInfIsForbiddenAndAMissingPageNotFound() throws Exception {
        write("/WEB-INF/x.jsp", "secret");
        start();
        // Pages under WEB-INF are answered with 403.
        assertFalse(get("/WEB-INF/x.jsp").contains("secret"));
        assertEquals(403, status());
        get("/missing.jsp");
        assertEquals(404, status());
    }

    @Test
    public void scriptsSeeParametersTheSessionTheApplicationOutAndConfig() throws Exception {
        write("/s.jsp", "<% Integer n = (Integer) session.getAttribute(\"n\");\n"
                + "n = new Integer(n == null ? 1 : n.intValue() + 1);\n"
                + "session.setAttribute(\"n\", n);\n"
                + "if (application.getAttribute(\"first\") == null) application.setAttribute(\"first\", request.getParameter(\"who\")); %>"
                + "<%= request.getParameter(\"who\") %> <%= n %> <%= application.getAttribute(\"first\") %> "
                + "<% out.print(config.getServletName()); %> <%= config.getServletContext() == application %>");
        start();
        String name = JRunJSPStaticHelpers.getClassName("/s.jsp");
        // The session counter rises per request in one session; first is set once for the
        // application. After the cookie is cleared a new session counts from 1 again, while the
        // application still holds "ann". The servlet name equals the generated class name.
        assertEquals("ann 1 ann " + name + " true", get("/s.jsp?who=ann").trim());
        assertEquals("bob 2 ann " + name + " true", get("/s.jsp?who=bob").trim());
        cookie = null;
        assertEquals("cy 1 ann " + name + " true", get("/s.jsp?who=cy").trim());
    }

    @Test
    public void beansInEveryScopeWithPropertiesFromParametersAndLiterals() throws Exception {
        compile("beans/Item.java", "package beans; public class Item {\n"
                + "private String name; private int count;\n"
                + "public String getName() { return name; } public void setName(String n) { name = n; }\n"
                + "public int getCount() { return count; } public void setCount(int c) { count = c; } }");
        write("/b.jsp", "<jsp:useBean id=\"p\" class=\"beans.Item\" scope=\"page\"/>"
                + "<jsp:setProperty name=\"p\" property=\"name\" param=\"who\"/>"
                + "<jsp:setProperty name=\"p\" property=\"count\" value=\"41\"/>"
                + "<jsp:useBean id=\"r\" class=\"beans.Item\" scope=\"request\"/>"
                + "<jsp:setProperty name=\"r\" property=\"*\"/>"
                + "<jsp:useBean id=\"s\" class=\"beans.Item\" scope=\"session\"/>"
                + "<jsp:useBean id=\"a\" class=\"beans.Item\" scope=\"application\"/>"
                + "<% s.setCount(s.getCount() + 1); a.setCount(a.getCount() + 1); %>"
                + "<jsp:getProperty name=\"p\" property=\"name\"/>/<jsp:getProperty name=\"p\" property=\"count\"/> "
                + "<jsp:getProperty name=\"r\" property=\"name\"/>/<jsp:getProperty name=\"r\" property=\"count\"/> "
                + "<jsp:getProperty name=\"s\" property=\"count\"/> <jsp:getProperty name=\"a\" property=\"count\"/> "
                + "<%= request.getAttribute(\"r\") == r %>");
        start();
        // The first request gives p W from who and the literal 41, and r N/7 from the parameters
        // through "*"; s and a are both 1. The second gives r null/0 and s and a 2 in the same
        // session. After the cookie is cleared, s restarts at 1 while a reaches 3.
        assertEquals("W/41 N/7 1 1 true", get("/b.jsp?who=W&name=N&count=7").trim());
        assertEquals("W/41 null/0 2 2 true", get("/b.jsp?who=W").trim());
        cookie = null;
        assertEquals("W/41 null/0 1 3 true", get("/b.jsp?who=W").trim());
    }

    @Test
    public void includeAndForwardWithParamsAndTheIncludeDirective() throws Exception {
        write("/head.txt", "HEAD");
        write("/main.jsp", "<%@ include file=\"head.txt\" %>[<jsp:include page=\"sub/part.jsp\" flush=\"true\">"
                + "<jsp:param name=\"x\" value=\"1\"/></jsp:include>]<%= request.getParameter(\"x\") %>");
        write("/sub/part.jsp", "part <%= request.getParameter(\"x\") %> <%= request.getParameter(\"y\") %> "
                + "<%= request.getAttribute(\"javax.servlet.include.servlet_path\") %>");
        write("/fwd.jsp", "before<jsp:forward page=\"sub/part.jsp\"><jsp:param name=\"x\" value=\"2\"/></jsp:forward>after");
        start();
        // The include adds x=1 to the request's y=9 and sets the included servlet_path. Back in
        // main.jsp, x is null again. The forward drops "before" and "after", gives x=2, and sets
        // no include attribute.
        assertEquals("HEAD[part 1 9 /sub/part.jsp]null", get("/main.jsp?y=9").trim());
        assertEquals("part 2 9 null", get("/fwd.jsp?y=9").trim());
    }

    @Test
    public void anErrorPageShowsTheExceptionAndWithoutOneTheResponseNamesFileAndLine() throws Exception {
        // The uncaught exception is handed to handler.jsp, which reads it as exception.
        write("/e.jsp", "<%@ page errorPage=\"handler.jsp\" %><% if (true) throw new IllegalStateException(\"boom\"); %>");
        write("/handler.jsp", "<%@ page isErrorPage=\"true\" %>caught <%= exception.getMessage() %>");
        write("/n.jsp", "a\nb\n<% if (true) throw new IllegalStateException(\"bang\"); %>");
        write("/h.jsp", "<% pageContext.handlePageException(new IllegalStateException(\"bump\")); %>");
        start();
        assertEquals("caught boom", get("/e.jsp").trim());
        String body = get("/n.jsp");
        assertEquals(500, status());
        // The throw sits on the third line of n.jsp, after "a" and "b".
        assertTrue(body, body.contains("line '3'") && body.contains("/n.jsp") && body.contains("bang"));
        body = get("/h.jsp");
        assertEquals(500, status());
        assertTrue(body, body.contains("bump"));
    }

    @Test
    public void aFullBufferWithoutAutoFlushFailsWithAutoFlushAllArrivesInTheContentTypesCharset() throws Exception {
        // 200 × 10 = 2000 chars, more than the 1 kb buffer.
        String loop = "<% for (int i = 0; i < 200; i++) out.print(\"0123456789\"); %>";
        write("/off.jsp", "<%@ page buffer=\"1kb\" autoFlush=\"false\" %>" + loop);
        write("/on.jsp", "<%@ page buffer=\"1kb\" autoFlush=\"true\" contentType=\"text/plain; charset=UTF-8\" %>"
                + loop + "<%= \"\\u00e9\" %>");
        start();
        assertTrue(get("/off.jsp").contains("The JSP buffer is full and autoFlush is false"));
        assertEquals(500, status());
        String body = get("/on.jsp").trim();
        assertEquals(2002, body.length());
        assertTrue(body.endsWith("\u00c3\u00a9"));
        assertEquals("text/plain; charset=UTF-8", last.getContentType());
    }

    @Test
    public void aPageThatIsNotThreadSafeIsServedThroughItsPool() throws Exception {
        // The sleep makes two requests overlap, and each prints the identity of the instance
        // serving it.
        write("/st.jsp", "<%@ page isThreadSafe=\"false\" %><% Thread.sleep(500); %><%= System.identityHashCode(this) %>");
        start();
        get("/st.jsp");
        final String[] ids = new String[2];
        Thread other = fetch("http://127.0.0.1:" + server.getPort() + "/st.jsp", ids);
        ids[1] = get("/st.jsp").trim();
        other.join();
        // ids[0] comes from the other thread. Because the two requests overlap, they were served
        // by different instances.
        assertNotEquals(ids[0], ids[1]);
        assertTrue(server.getApplication().getServletReference(JRunJSPStaticHelpers.getClassName("/st.jsp")) instanceof JRunServletPool);
    }

    @Test
    public void thePageTranslatorThatJSPServletRegisteredLoadsAPageWithoutARequest() throws Exception {
        write("/tp.jsp", "translated");
        start();
        // Loads the page without any HTTP request.
        server.getApplication().getPageTranslator().translatePage("/tp.jsp", false);
        assertTrue(server.getApplication().getServletReference(JRunJSPStaticHelpers.getClassName("/tp.jsp")) instanceof JRunJspPage);
        // The marker time stays 1000, so the following request runs the class already loaded
        // instead of translating again.
        output("/tp.jsp", ".java").setLastModified(1000);
        assertEquals("translated", get("/tp.jsp").trim());
        assertEquals(1000, output("/tp.jsp", ".java").lastModified());
    }

    // ---- global.jsa

    void globalJsa(String value) throws IOException {
        // The declared counter n lives in the translated global.jsa class, so each new session
        // gets value plus the next count: S1, then S2.
        write("/g/global.jsa", "<%! int n; public void sessionInit(HttpSession session) { "
                + "session.setAttribute(\"started\", \"" + value + "\" + (++n)); } %>");
    }

    void sessionApp(boolean checkjsa) throws Exception {
        if (checkjsa) {
            // checkjsa is switched on only through this web.xml.
            write("/WEB-INF/web.xml", "<web-app>" + CHECKJSA + "</web-app>");
        }
        globalJsa("S");
        write("/g/page.jsp", "<%@ page session=\"true\" %>started=<%= session.getAttribute(\"started\") %>");
        start();
    }

    @Test
    public void withCheckjsaANewSessionRunsSessionInitOnce() throws Exception {
        sessionApp(true);
        assertEquals("started=S1", get("/g/page.jsp").trim());
        assertEquals("started=S1", get("/g/page.jsp").trim());
        cookie = null;
        // Only a new session runs sessionInit, so the count moves to 2.
        assertEquals("started=S2", get("/g/page.jsp").trim());
    }

    @Test
    public void withoutCheckjsaNothingRunsSessionInit() throws Exception {
        sessionApp(false);
        // Without checkjsa the attribute is never set, yet the page still succeeds.
        assertEquals("started=null", get("/g/page.jsp").trim());
        assertEquals(200, status());
    }

    @Test
    public void anEditedGlobalJsaIsTranslatedAgain() throws Exception {
        sessionApp(true);
        assertEquals("started=S1", get("/g/page.jsp").trim());
        // The rewritten global.jsa is translated again, and the new class starts its counter
        // afresh, giving T1 for the next new session.
        globalJsa("T");
        cookie = null;
        assertEquals("started=T1", get("/g/page.jsp").trim());
    }

    @Test
    public void aPageThatDoesNotCompileIsAnswered500WithItsJspLine() throws Exception {
        write("/bad.jsp", "x\n<% int i = \"s\"; %>");
        start();
        String body = get("/bad.jsp");
        assertEquals(500, status());
        assertTrue(body, body.contains("/bad.jsp:2:"));
    }
}
