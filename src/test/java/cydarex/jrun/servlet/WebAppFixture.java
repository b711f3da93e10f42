/*
 * Sets up a web application in a temporary folder for each test and serves it with WebServer on
 * 127.0.0.1. Tests write files and compile classes into the folder, call start(), then call get or
 * request. request stores the last connection and the session cookie in fields, so status() and
 * later requests use them. Setting cookie to null starts a new session, and tearDown stops the
 * server if one was started.
 */
package cydarex.jrun.servlet;

import static org.junit.Assert.assertEquals;

import cydarex.jrun.jsp.JRunJSPStaticHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A web application in a temporary folder, served by the stand-in engine on 127.0.0.1.
 */
public abstract class WebAppFixture {
    /**
     * A web.xml servlet element that gives JSPServlet the init parameter checkjsa=true.
     */
    static final String CHECKJSA = "<servlet><servlet-name>jsp</servlet-name>"
            + "<servlet-class>cydarex.jrun.jsp.JSPServlet</servlet-class><init-param>"
            + "<param-name>checkjsa</param-name><param-value>true</param-value></init-param></servlet>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Tests may point this at another folder; write and compile resolve against its current value.
     */
    File root;
    WebServer server;
    HttpURLConnection last;
    String cookie;

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder("app");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Writes a file of the web application; an existing file gets a later modification time.
     */
    void write(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // An existing file's time is moved 2000 ms past its old time, so a rewrite always reads as
        // newer to modification checks, even within one tick of the file system clock; a new file
        // keeps its own time.
        long old = file.exists() ? file.lastModified() : 0;
        // Text is stored as ISO-8859-1, one byte per char.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1");
        out.write(text);
        out.close();
        if (old != 0) {
            file.setLastModified(old + 2000);
        }
    }

    void start() throws Exception {
        // Port 0 is passed; the real port is read back with getPort.
        server = new WebServer(root, 0);
        server.start();
    }

    String get(String path) throws IOException {
        return request(path, null);
    }

    /**
     * The body as ISO-8859-1 text; the status and headers stay in last, the session cookie in
     * cookie.
     */
    String request(String path, String form) throws IOException {
        // Each call opens a new connection and replaces last.
        last = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        if (cookie != null) {
            last.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            last.setDoOutput(true);
            last.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            last.getOutputStream().write(form.getBytes("ISO-8859-1"));
        }
        // For a status of 400 or more the body comes from the error stream, which may be null;
        // that case returns "".
        InputStream in = last.getResponseCode() >= 400 ? last.getErrorStream() : last.getInputStream();
        String setCookie = last.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Keeps only the name=value part before the first ';' and sends it on every later
            // request.
            cookie = setCookie.substring(0, setCookie.indexOf(';'));
        }
        return (in == null) ? "" : new String(in.readAllBytes(), "ISO-8859-1");
    }

    /**
     * Fetches a URL on another thread; the body, or the failure, goes into result[0].
     */
    Thread fetch(final String url, final String[] result) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    // The body is decoded with the platform charset and trimmed; a failure is
                    // stored as its text, so the test sees it in its assertion after join.
                    result[0] = new String(new URL(url).openStream().readAllBytes()).trim();
                } catch (IOException e) {
                    result[0] = e.toString();
                }
            }
        };
        thread.start();
        return thread;
    }

    int status() throws IOException {
        return last.getResponseCode();
    }

    /**
     * Compiles classes, given as path and source pairs, into WEB-INF/classes.
     */
    void compile(String... pathsAndSources) throws IOException {
        File classes = new File(root, "WEB-INF/classes");
        classes.mkdirs();
        // Four option strings plus one source path per pair: for example, 10 strings give 4 + 5 =
        // 9 arguments.
        String[] args = new String[4 + pathsAndSources.length / 2];
        args[0] = "-d";
        args[1] = classes.getPath();
        args[2] = "-cp";
        args[3] = System.getProperty("java.class.path");
        for (int i = 0; i < pathsAndSources.length; i += 2) {
            // The sources are written under WEB-INF/src.
            write("/WEB-INF/src/" + pathsAndSources[i], pathsAndSources[i + 1]);
            args[4 + i / 2] = new File(root, "WEB-INF/src/" + pathsAndSources[i]).getPath();
        }
        // The test's own class path is passed, so the sources resolve the servlet and JSP API; a
        // result other than 0 means compilation failed.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    }

    /**
     * The generated file for a page URI, for example suffix ".java" or ".class", named by
     * getClassName under WEB-INF/jsp.
     */
    File output(String uri, String suffix) {
        return new File(root, "WEB-INF/jsp/" + JRunJSPStaticHelpers.getClassName(uri) + suffix);
    }

}
