package cydarex.jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.ResourceContainer;
import cydarex.jrun.scripting.JavaCompilerService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.junit.Test;

/**
 * The rules of the web application that JSPServlet and the tag libraries rest on: web.xml,
 * loading servlets and classes, resources.
 */
public class WebApplicationTest extends WebAppFixture {
    public static class Compiler extends JavaCompilerService {
        static ServletConfig config;

        public void init(ServletConfig config) throws ServletException {
            super.init(config);
            Compiler.config = config;
        }
    }

    /**
     * Puts one entry in a jar of WEB-INF/lib.
     */
    File jar(String name, String entry, byte[] data) throws Exception {
        File jar = new File(root, "WEB-INF/lib/" + name);
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry(entry));
        out.write(data);
        out.close();
        return jar;
    }

    @Test
    public void webXmlGivesContextParamsTaglibMappingsAndTheParamsOfJSPServlet() throws Exception {
        write("/WEB-INF/web.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web "
                + "Application 2.2//EN\" \"http://127.0.0.1:9/web-app_2_2.dtd\">\n<web-app>"
                + "<context-param><param-name>a</param-name><param-value> b </param-value></context-param>"
                + "<servlet><servlet-name>jsp</servlet-name><servlet-class>cydarex.jrun.jsp.JSPServlet</servlet-class>"
                + "<init-param><param-name>compiler</param-name><param-value>" + Compiler.class.getName()
                + "</param-value></init-param></servlet>"
                + "<taglib><taglib-uri>http://t/u</taglib-uri><taglib-location>/WEB-INF/t.tld</taglib-location></taglib>"
                + "</web-app>");
        WebApplication application = new WebApplication(root);
        assertEquals("b", application.getInitParameter("a"));
        assertEquals("/WEB-INF/t.tld", application.getInitParameter("web-app.taglib-uri.http://t/u"));
        assertEquals(2, Collections.list(application.getServletContext().getInitParameterNames()).size());
        assertSame(application, Compiler.config.getServletContext());
        assertSame(Compiler.config.getServletContext(), application.getServletReference(Compiler.class.getName())
                .getServletConfig().getServletContext());
    }

    @Test
    public void servletsAndClassesLoadFromClassesAndJarsAndReloadThroughANewLoader() throws Exception {
        compile("x/S.java", "package x; public class S extends javax.servlet.GenericServlet {\n"
                + "public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) {} }");
        File jar = jar("t.jar", "x/S.class", java.nio.file.Files.readAllBytes(new File(root, "WEB-INF/classes/x/S.class").toPath()));
        new File(root, "WEB-INF/classes/x/S.class").delete();
        WebApplication application = new WebApplication(root);
        assertEquals(new File(root, "WEB-INF/classes").getCanonicalPath() + File.pathSeparator + jar.getCanonicalPath(),
                application.getAttribute("cydarex.jrun.ServletLoader.CLASSPATH"));
        assertNull(application.getServletReference("x.Missing"));
        Servlet servlet = application.getServletReference("x.S");
        assertSame(servlet, application.getServletReference("x.S"));
        assertSame(application, servlet.getServletConfig().getServletContext());
        assertSame(servlet.getClass(), application.loadClass("x.S"));
        Servlet reloaded = application.reloadServlet("x.S");
        assertNotSame(servlet, reloaded);
        assertSame(reloaded, application.getServletReference("x.S"));
    }

    @Test
    public void resourcesAreFilesOrJarsHoldingTheirTaglibTld() throws Exception {
        write("/a.txt", "A");
        jar("tags.jar", "META-INF/taglib.tld", "<taglib/>".getBytes());
        WebApplication application = new WebApplication(root);
        assertNull(application.getResource("/missing.txt"));
        URL url = application.getResource("/a.txt");
        JRunURLConnection connection = (JRunURLConnection) url.openConnection();
        connection.connect();
        assertEquals(new File(root, "a.txt").getCanonicalFile(), connection.getTargetResource());
        assertEquals(new File(root, "a.txt").lastModified(), connection.getLastModified());
        assertTrue(((JRunURLConnection) application.getResource("/WEB-INF/lib/tags.jar").openConnection())
                .getTargetResource() instanceof ResourceContainer);
        assertEquals("<taglib/>", new String(application.getResourceAsStream("/WEB-INF/lib/tags.jar/META-INF/taglib.tld")
                .readAllBytes()));
        assertNull(application.getResource("/WEB-INF/lib/tags.jar/META-INF/other.tld"));
    }
}
