/*
 * Each test writes pages into a fresh web folder, runs JSPServlet's main as a separate java
 * process with the output directory and document root already set, then checks the exit status,
 * the merged console text and the files left in the output folder. jspc stores the status and text
 * in fields that the assertions read afterwards, and javaSource and compiled find generated files
 * by the class name JRunJSPStaticHelpers gives for a page URI. The tag library test also compiles
 * tag classes and puts them on the child's class path through extraClassPath.
 */
package cydarex.jrun.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of JSPC (JSPServlet.main), each run in a child JVM because main calls System.exit, on
 * pages written into a temporary folder.
 */
public class JSPCTest {
    /**
     * TemporaryFolder makes a new folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File web;
    private File out;
    /**
     * Empty unless writeTagLibrary adds a directory; it is appended to the child's class path as
     * it stands.
     */
    private String extraClassPath = "";
    private int status;
    private String messages;

    @Before
    public void setUp() throws IOException {
        // web is made canonical, so the paths built from it in assertions contain no symbolic
        // links or relative parts.
        web = tmp.newFolder("web").getCanonicalFile();
        out = tmp.newFolder("out");
    }

    private void write(String uri, String content) throws IOException {
        File f = new File(web, uri);
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        // ISO-8859-1 writes each character as one byte, so é in a template becomes the single byte
        // 0xE9.
        fos.write(content.getBytes("ISO-8859-1"));
        fos.close();
    }

    private void jspc(String... args) throws Exception {
        // Nine fixed words come first: java, the two export words, -cp, the class path, the main
        // class, -d, its folder and -docroot; args then begin with the document root's value.
        String[] command = new String[9 + args.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "--add-exports";
        // Makes the JDK-internal file URL protocol package accessible to the code on the class
        // path.
        command[2] = "java.base/sun.net.www.protocol.file=ALL-UNNAMED";
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path") + extraClassPath;
        command[5] = "cydarex.jrun.jsp.JSPServlet";
        command[6] = "-d";
        command[7] = out.getPath();
        command[8] = "-docroot";
        System.arraycopy(args, 0, command, 9, args.length);
        // Merging the streams lets one read collect every message, and reading it all before
        // waitFor keeps the child from blocking.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        messages = new String(in.readAllBytes(), "ISO-8859-1");
        status = p.waitFor();
    }

    private String javaSource(String uri) throws IOException {
        File f = new File(out, JRunJSPStaticHelpers.getClassName(uri) + ".java");
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    private boolean compiled(String uri) {
        return new File(out, JRunJSPStaticHelpers.getClassName(uri) + ".class").exists();
    }

    @Test
    public void translatesAndCompilesEveryPageNamingEachWithVerbose() throws Exception {
        write("index.jsp", "<%@ page import=\"java.util.*\" %><html><%= new Date() %>\n"
                + "<jsp:useBean id=\"d\" class=\"java.util.Date\"><jsp:setProperty name=\"d\" property=\"time\" value=\"<%= 0L %>\"/></jsp:useBean>\n"
                + "<jsp:getProperty name=\"d\" property=\"time\"/><jsp:include page=\"sub/a.jsp\" flush=\"true\"><jsp:param name=\"x\" value=\"1\"/></jsp:include>");
        write("sub/a.jsp", "<%@ page session=\"false\" isThreadSafe=\"false\" buffer=\"none\" %><% int i = 1; %>"
                + "<jsp:forward page=\"b.jsp\"/>");
        write("sub/b.jsp", "<%@ page isErrorPage=\"true\" errorPage=\"/index.jsp\" %><%= exception %>");
        // Names one page by a relative URI and the rest by an absolute wildcard pattern, with -v
        // asking for a line per page.
        jspc(web.getPath(), "-v", "index.jsp", "/sub/*.jsp");
        assertEquals(messages, 0, status);
        String[] pages = { "/index.jsp", "/sub/a.jsp", "/sub/b.jsp" };
        for (int i = 0; i < pages.length; i++) {
            assertTrue(pages[i], compiled(pages[i]));
            // Verbose output names each page by its file path under the document root.
            assertTrue(messages, messages.indexOf("Translating: " + new File(web, pages[i]).getPath()) != -1);
        }
        // isThreadSafe="false" on sub/a.jsp must make the generated class use SingleThreadModel.
        assertTrue(javaSource("/sub/a.jsp").indexOf("javax.servlet.SingleThreadModel") != -1);
    }

    @Test
    public void newerOnlySkipsAPageOlderThanItsClass() throws Exception {
        write("a.jsp", "a");
        jspc(web.getPath(), "a.jsp");
        // Setting the page a minute into the past makes the class compiled by the first run newer
        // than it, so -n should skip it.
        new File(web, "a.jsp").setLastModified(System.currentTimeMillis() - 60000);
        jspc(web.getPath(), "-v", "-n", "a.jsp");
        assertEquals(0, status);
        assertTrue(messages, messages.indexOf("Skipping /a.jsp") != -1);
    }

    @Test
    public void debugWritesTheXmlAndKeepsTheLineMarkers() throws Exception {
        write("a.jsp", "<% int i = 0; %>");
        jspc(web.getPath(), "-g", "a.jsp");
        assertEquals(messages, 0, status);
        assertTrue(new File(out, JRunJSPStaticHelpers.getClassName("/a.jsp") + ".xml").exists());
        // With -g the scriptlet's code follows a marker comment in the Java source, and the
        // intermediate .xml file is kept.
        assertTrue(javaSource("/a.jsp").indexOf("/*#1#1#*/ int i = 0;") != -1);
    }

    @Test
    public void compilesWithTheGivenCompilerCommand() throws Exception {
        write("a.jsp", "<% int local = 0; %>");
        // The custom command adds -g; the %c, %d and %f markers are filled in by
        // JavaCompilerService.
        jspc(web.getPath(), "-compiler", "javac -g -classpath %c -d %d %f", "a.jsp");
        assertEquals(messages, 0, status);
        byte[] bytes = Files.readAllBytes(new File(out, JRunJSPStaticHelpers.getClassName("/a.jsp") + ".class").toPath());
        // only javac -g writes the names of local variables
        assertTrue(new String(bytes, "ISO-8859-1").indexOf("LocalVariableTable") != -1);
    }

    @Test
    public void aJavaErrorInlineNamesTheJspLine() throws Exception {
        write("a.jsp", "<html>\n\n<% int x =\n  \"s\"; %>\n");
        jspc(web.getPath(), "a.jsp");
        assertEquals(1, status);
        assertTrue(messages, messages.indexOf("/a.jsp:4:") != -1);
        assertFalse(compiled("/a.jsp"));
    }

    @Test
    public void aJavaErrorInASecondIncludedFileNamesThatFile() throws Exception {
        write("a.jsp", "<%@ include file=\"inc/one.jsp\" %>\n<%@ include file=\"/inc/two.jsp\" %>");
        write("inc/one.jsp", "one\n<%= 1 %>\n");
        write("inc/two.jsp", "two\n\n<% undefinedCall(); %>");
        jspc(web.getPath(), "a.jsp");
        assertEquals(1, status);
        assertTrue(messages, messages.indexOf("/inc/two.jsp:3:") != -1);
    }

    @Test
    public void anUnclosedScriptletIsAParseError() throws Exception {
        write("a.jsp", "<html>\n<% int i = 0;\n</html>");
        jspc(web.getPath(), "a.jsp");
        assertEquals(1, status);
        assertTrue(messages, messages.indexOf("Error parsing the page: /a.jsp: <% of line 2 is never closed") != -1);
    }

    @Test
    public void aPageInAnotherLanguageIsRefused() throws Exception {
        write("a.jsp", "<%@ page language=\"javascript\" %>x");
        jspc(web.getPath(), "a.jsp");
        assertEquals(1, status);
        assertTrue(messages, messages.indexOf("/a.jsp:1: Only JSP pages written in the Java language") != -1);
    }

    @Test
    public void aMissingPageIsReported() throws Exception {
        // Only the message is checked, not the exit status.
        jspc(web.getPath(), "nothere.jsp");
        assertTrue(messages, messages.indexOf("Page not found: " + new File(web, "nothere.jsp").getPath()) != -1);
    }

    @Test
    public void withoutAPageTheUsageIsShown() throws Exception {
        jspc(web.getPath());
        assertEquals(1, status);
        // The usage text follows the missing-argument message, which must open the output.
        assertTrue(messages, messages.startsWith("Missing argument: uri"));
        assertTrue(messages, messages.indexOf("Usage:") != -1);
    }

    @Test
    public void templateTextBecomesJavaStringLiterals() throws Exception {
        write("a.jsp", "say \"hi\" C:\\dir\\new caf\u00e9 <\\% %>\t");
        jspc(web.getPath(), "a.jsp");
        assertEquals(messages, 0, status);
        assertTrue(javaSource("/a.jsp").indexOf("out.print(\"say \\\"hi\\\" C:\\\\dir\\\\new caf\\u00e9 <% %>\\t\");") != -1);
    }

    /**
     * Compiles a tag and its extra-info class into WEB-INF/classes, writes a descriptor naming
     * both, and lets the child process find them.
     */
    private void writeTagLibrary() throws Exception {
        File classes = new File(web, "WEB-INF/classes");
        write("WEB-INF/src/t/Loop.java", "package t; import javax.servlet.jsp.tagext.*;\n"
                + "public class Loop extends BodyTagSupport { int n, i; public void setCount(int c) { n = c; }\n"
                + " public int doStartTag() { pageContext.setAttribute(\"i\", new Integer(i = 0)); return n > 0 ? EVAL_BODY_TAG : SKIP_BODY; }\n"
                + " public int doAfterBody() { pageContext.setAttribute(\"i\", new Integer(++i)); return i < n ? EVAL_BODY_TAG : SKIP_BODY; } }");
        write("WEB-INF/src/t/LoopInfo.java", "package t; import javax.servlet.jsp.tagext.*;\n"
                + "public class LoopInfo extends TagExtraInfo { public VariableInfo[] getVariableInfo(TagData d) {\n"
                + " return new VariableInfo[] { new VariableInfo(\"i\", \"java.lang.Integer\", true, VariableInfo.NESTED) }; } }");
        classes.mkdirs();
        // The location of the code holding javax.servlet.Servlet serves as the class path for
        // compiling the tag classes.
        String servletApi = javax.servlet.Servlet.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", servletApi,
                "-d", classes.getPath(), new File(web, "WEB-INF/src/t/Loop.java").getPath(),
                new File(web, "WEB-INF/src/t/LoopInfo.java").getPath());
        assertEquals(0, result);
        write("WEB-INF/t.tld", "<taglib><tlibversion>1.0</tlibversion><shortname>t</shortname>"
                + "<tag><name>loop</name><tagclass>t.Loop</tagclass><teiclass>t.LoopInfo</teiclass>"
                + "<attribute><name>count</name><required>true</required></attribute></tag></taglib>");
        // Starts with the path separator because jspc appends it directly to the current class
        // path.
        extraClassPath = File.pathSeparator + classes.getPath();
    }

    @Test
    public void aPageUsingATagLibraryCompiles() throws Exception {
        writeTagLibrary();
        // LoopInfo declares i as a NESTED Integer, so the expression inside t:loop can use it; an
        // element with an undeclared prefix is also present, and the page must still compile.
        write("tags.jsp", "<%@ taglib uri=\"WEB-INF/t.tld\" prefix=\"t\" %><t:loop count=\"3\">(<%= i.intValue() %>)</t:loop>"
                + "<x:other/>");
        jspc(web.getPath(), "tags.jsp");
        assertEquals(messages, 0, status);
        assertTrue(compiled("/tags.jsp"));
    }
}
