/*
 * Checks that JSP pages using custom tags are translated and served with the tag classes found in
 * each supported way. Each test calls tags() to compile the tag sources into WEB-INF/classes,
 * writes the descriptor and pages, calls start() and compares the served bodies. The jar test
 * moves the compiled classes into a jar in WEB-INF/lib before starting. One test runs two servers
 * at once over many descriptors, and the last reads the error text served for wrong tag use.
 */
package cydarex.jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * The served jobs of custom tag libraries: tag classes in WEB-INF/classes or a jar, found through
 * a relative TLD path, a web.xml mapping or the jar.
 */
public class TagLibraryTest extends WebAppFixture {
    /**
     * Put in front of every tag source so that each one gets its package and the JSP tag API
     * imports; the newline keeps the class on its own line.
     */
    static final String IMPORTS = "package tags; import javax.servlet.jsp.*; import javax.servlet.jsp.tagext.*;\n";
    /**
     * Declares four tags: hello requires name and takes runtime expressions, loop has a times
     * attribute and the default body content, var gets its scripting variable from VarInfo, and
     * stop takes start.
     */
    static final String TLD = "<taglib><tlibversion>1.0</tlibversion><jspversion>1.1</jspversion><shortname>t</shortname>"
            + "<tag><name>hello</name><tagclass>tags.Hello</tagclass><bodycontent>empty</bodycontent><attribute>"
            + "<name>name</name><required>true</required><rtexprvalue>true</rtexprvalue></attribute></tag>"
            + "<tag><name>loop</name><tagclass>tags.Loop</tagclass><attribute><name>times</name></attribute></tag>"
            + "<tag><name>var</name><tagclass>tags.Var</tagclass><teiclass>tags.VarInfo</teiclass>"
            + "<bodycontent>empty</bodycontent></tag>"
            + "<tag><name>stop</name><tagclass>tags.Stop</tagclass><bodycontent>empty</bodycontent>"
            + "<attribute><name>start</name></attribute></tag></taglib>";

    /**
     * Compiles the five tag classes. Loop with times=2 evaluates its body from doStartTag, then
     * doAfterBody copies the body to the previous writer, clears it and decrements: 2 to 1
     * evaluates again, 1 to 0 skips. VarInfo declares v as a String available AT_END, so the page
     * can print <%= v %> after the tag.
     */
    void tags() throws Exception {
        compile("tags/Hello.java", IMPORTS + "public class Hello extends TagSupport { String name;\n"
                + "public void setName(String n) { name = n; }\n"
                + "public int doStartTag() throws JspException { try { pageContext.getOut().print(\"Hello \" + name\n"
                + "+ (getParent() == null ? \"\" : \" in \" + getParent().getClass().getName()) + \";\"); }\n"
                + "catch (java.io.IOException e) { throw new JspException(e.toString()); } return SKIP_BODY; } }",
                "tags/Loop.java", IMPORTS + "public class Loop extends BodyTagSupport { int times;\n"
                + "public void setTimes(int t) { times = t; }\n"
                + "public int doStartTag() { return times > 0 ? EVAL_BODY_TAG : SKIP_BODY; }\n"
                + "public int doAfterBody() throws JspException { try { getBodyContent().writeOut(getPreviousOut());\n"
                + "getBodyContent().clearBody(); } catch (java.io.IOException e) { throw new JspException(e.toString()); }\n"
                + "return --times > 0 ? EVAL_BODY_TAG : SKIP_BODY; } }",
                "tags/Var.java", IMPORTS + "public class Var extends TagSupport {\n"
                + "public int doStartTag() { pageContext.setAttribute(\"v\", \"V!\"); return EVAL_BODY_INCLUDE; } }",
                "tags/VarInfo.java", IMPORTS + "public class VarInfo extends TagExtraInfo {\n"
                + "public VariableInfo[] getVariableInfo(TagData d) {\n"
                + "return new VariableInfo[] { new VariableInfo(\"v\", \"String\", true, VariableInfo.AT_END) }; } }",
                "tags/Stop.java", IMPORTS + "public class Stop extends TagSupport { int start;\n"
                + "public void setStart(int s) { start = s; }\n"
                + "public int doStartTag() { return start; } public int doEndTag() { return SKIP_PAGE; } }");
    }

    @Test
    public void tagsThroughARelativeTldAndAWebXmlMapping() throws Exception {
        tags();
        write("/WEB-INF/t.tld", TLD);
        write("/WEB-INF/web.xml", "<web-app><taglib><taglib-uri>http://tags</taglib-uri>"
                + "<taglib-location>/WEB-INF/t.tld</taglib-location></taglib></web-app>");
        // The taglib URI is relative, with no leading slash. The name expression gives "r1", and
        // each of the two loop passes prints Hello with tags.Loop as its parent.
        write("/rel.jsp", "<%@ taglib uri=\"WEB-INF/t.tld\" prefix=\"t\" %><t:loop times=\"2\"><t:hello name='<%= \"r\" + 1 %>'/>"
                + "</t:loop><t:var/><%= v %>");
        // The URI resolves only through the web.xml mapping. stop has no start attribute, so
        // doStartTag returns 0 (SKIP_BODY) and doEndTag returns SKIP_PAGE, and "after" is never
        // written.
        write("/map.jsp", "<%@ taglib uri=\"http://tags\" prefix=\"m\" %><m:hello name=\"m\"/>|<m:stop/>after");
        start();
        assertEquals("Hello r1 in tags.Loop;Hello r1 in tags.Loop;V!", get("/rel.jsp").trim());
        assertEquals("Hello m;|", get("/map.jsp").trim());
    }

    @Test
    public void tagsFromAJarInWebInfLib() throws Exception {
        tags();
        // The directory that compile() filled through tags().
        File classes = new File(root, "WEB-INF/classes/tags");
        new File(root, "WEB-INF/lib").mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(root, "WEB-INF/lib/tags.jar")));
        jar.putNextEntry(new ZipEntry("META-INF/taglib.tld"));
        jar.write(TLD.getBytes());
        // Each class file is copied under tags/ in the jar and then deleted, so the classes can
        // load only from the jar; the descriptor goes to META-INF/taglib.tld.
        File[] files = classes.listFiles();
        for (int i = 0; i < files.length; i++) {
            jar.putNextEntry(new ZipEntry("tags/" + files[i].getName()));
            jar.write(Files.readAllBytes(files[i].toPath()));
            files[i].delete();
        }
        jar.close();
        // The URI names the jar itself, so the descriptor must come from inside it.
        write("/jar.jsp", "<%@ taglib uri=\"/WEB-INF/lib/tags.jar\" prefix=\"j\" %><j:hello name=\"j\"/>");
        start();
        assertEquals("Hello j;", get("/jar.jsp").trim());
    }

    @Test
    public void twoApplicationsInOneProcessReadTheirTagLibrariesAtOnce() throws Exception {
        // All 200 tags name the class T, which is never compiled; the page only declares the
        // libraries and uses no tag, so the descriptors are read but no tag class is needed.
        StringBuffer tld = new StringBuffer("<taglib><tlibversion>1.0</tlibversion><shortname>t</shortname>");
        StringBuffer page = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            tld.append("<tag><name>t" + i + "</name><tagclass>T</tagclass></tag>");
        }
        for (int i = 0; i < 20; i++) {
            page.append("<%@ taglib uri=\"/WEB-INF/t" + i + ".tld\" prefix=\"p" + i + "\" %>");
        }
        // The fixture's own root comes last, so after the loop root points at it again and start()
        // serves that folder.
        File[] roots = { tmp.newFolder("other"), root };
        for (int r = 0; r < roots.length; r++) {
            root = roots[r];
            for (int i = 0; i < 20; i++) {
                write("/WEB-INF/t" + i + ".tld", tld + "</taglib>");
            }
            write("/p.jsp", page + "ok");
        }
        // The fixture's tearDown does not know this second server, so it is stopped by hand below.
        WebServer second = new WebServer(roots[0], 0);
        second.start();
        start();
        String[] body = new String[1];
        // The second application is fetched on another thread while this one is requested, so both
        // read their 20 descriptors at the same time.
        Thread thread = fetch("http://127.0.0.1:" + second.getPort() + "/p.jsp", body);
        String mine = get("/p.jsp").trim();
        thread.join();
        second.stop();
        assertEquals("ok ok", mine + " " + body[0]);
    }

    @Test
    public void aBadStartValueAMissingTldAnUnknownTagAndAMissingAttributeAreNamed() throws Exception {
        tags();
        write("/WEB-INF/t.tld", TLD);
        write("/bad.jsp", "<%@ taglib uri=\"/WEB-INF/t.tld\" prefix=\"t\" %>\n<t:stop start=\"2\"/>");
        write("/notld.jsp", "<%@ taglib uri=\"/WEB-INF/none.tld\" prefix=\"t\" %>");
        write("/unknown.jsp", "<%@ taglib uri=\"/WEB-INF/t.tld\" prefix=\"t\" %><t:nosuch/>");
        write("/noattr.jsp", "<%@ taglib uri=\"/WEB-INF/t.tld\" prefix=\"t\" %><t:hello/>");
        start();
        String body = get("/bad.jsp");
        assertTrue(body, body.contains("on line 2 returned a value from doStartTag that a Tag may not return"));
        assertTrue(get("/notld.jsp").contains("Error reading the tag library descriptor /WEB-INF/none.tld: not found"));
        assertTrue(get("/unknown.jsp").contains("nosuch"));
        body = get("/noattr.jsp");
        assertTrue(body, body.contains("needs the attribute name"));
        // The status belongs to the last request, noattr.jsp.
        assertEquals(500, status());
    }
}
