package cydarex.jrun.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the stand-in engine that the pages rest on: requests, sessions, the response's
 * commit, dispatch paths and error answers.
 */
public class EngineRulesTest extends WebAppFixture {
    @Test
    public void formParamsFollowQueryParamsANameAloneIsEmptyAndANullAttributeRemovesOne() throws Exception {
        write("/r.jsp", "<%= java.util.Arrays.asList(request.getParameterValues(\"a\")) %>[<%= request.getParameter(\"flag\") %>]"
                + "<% request.setAttribute(\"k\", \"v\"); request.setAttribute(\"k\", null); %><%= request.getAttribute(\"k\") %>");
        start();
        assertEquals("[1, 2 3][]null", request("/r.jsp?a=1&flag", "a=2+3").trim());
    }

    @Test
    public void aSessionIsNewUntilItsCookieComesBackAndEndsWhenInvalidated() throws Exception {
        write("/s.jsp", "<%= session.isNew() %><% if (request.getParameter(\"end\") != null) session.invalidate(); %>");
        start();
        assertEquals("true", get("/s.jsp").trim());
        assertEquals("false", get("/s.jsp?end").trim());
        assertEquals("true", get("/s.jsp").trim());
        cookie = "JSESSIONID=unknown";
        assertEquals("true", get("/s.jsp").trim());
    }

    @Test
    public void statusAndHeadersGoOutOnCommitAfterWhichClearFailsAndAnErrorIsOnlyAppended() throws Exception {
        write("/c.jsp", "<% out.print(\"dropped\"); out.clearBuffer(); response.setHeader(\"X-A\", \"1\"); %>kept"
                + "<% out.flush(); response.setHeader(\"X-B\", \"2\"); response.setStatus(404); out.clear(); %>");
        start();
        String body = get("/c.jsp");
        assertEquals(200, status());
        assertEquals("1", last.getHeaderField("X-A"));
        assertNull(last.getHeaderField("X-B"));
        assertTrue(body, body.startsWith("kept") && !body.contains("dropped")
                && body.contains("The JSP buffer cannot be cleared after it has been flushed"));
    }

    @Test
    public void dispatchPathsResolveAgainstThePageBeingRunAndStaticFilesAreIncluded() throws Exception {
        write("/top.jsp", "<jsp:include page=\"sub/mid.jsp\" flush=\"true\"/>");
        write("/sub/mid.jsp", "<jsp:include page=\"leaf.html\" flush=\"true\"/>");
        write("/sub/leaf.html", "LEAF");
        start();
        assertEquals("LEAF", get("/top.jsp").trim());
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
