<?xml version="1.0"?>
<!--
  Turns the XML that JSPParser writes for a page into the Java source of the page's servlet.

  The output goes to JSPXTOutputHandler, which reads the line markers in it:
    /*##uri#*/ and a newline opens an included file (the page itself first), /*##end#*/ closes it;
    /*#line#count#*/ right after a newline maps that line and the count-1 lines after it to the
    JSP lines from line on.
  A marker is only seen in the characters call that holds the newline before it, and one
  xsl:value-of gives one characters call, so each marker is written by one xsl:value-of that
  starts with the newline. The code after a marker has exactly count lines, and the next
  xsl:value-of starts with the newline that ends its last line.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:jsp="http://java.sun.com/JSP/Page"
    xmlns:xt="http://xml.apache.org/xalan/java/cydarex.jrun.jsp.XTHelper"
    exclude-result-prefixes="jsp xt">

<xsl:output method="text"/>

<xsl:variable name="nl" select="'&#10;'"/>
<xsl:variable name="q" select="'&quot;'"/>
<xsl:variable name="helpers" select="'cydarex.jrun.jsp.JRunJSPStaticHelpers'"/>

<!-- The page directive's attributes; the last directive that gives one wins -->
<xsl:variable name="extends" select="(//page[@extends])[last()]"/>
<xsl:variable name="session" select="string((//page/@session)[last()])"/>
<xsl:variable name="buffer" select="string((//page/@buffer)[last()])"/>
<xsl:variable name="autoFlush" select="string((//page/@autoFlush)[last()])"/>
<xsl:variable name="isThreadSafe" select="string((//page/@isThreadSafe)[last()])"/>
<xsl:variable name="info" select="(//page/@info)[last()]"/>
<xsl:variable name="errorPage" select="(//page/@errorPage)[last()]"/>
<xsl:variable name="isErrorPage" select="string((//page/@isErrorPage)[last()])"/>
<xsl:variable name="contentType" select="(//page/@contentType)[last()]"/>

<xsl:template match="/jsp-page">
  <xsl:value-of select="concat($nl, '/*##', @uri, '#*/', $nl)"/>
  <xsl:for-each select="//page[@language]">
    <xsl:value-of select="xt:checkScriptingLanguage(string(@language))"/>
  </xsl:for-each>

  <xsl:for-each select="//page[@import]">
    <xsl:call-template name="imports">
      <xsl:with-param name="imports" select="concat(@import, ',')"/>
    </xsl:call-template>
  </xsl:for-each>
  <xsl:text>&#10;import javax.servlet.*;&#10;import javax.servlet.http.*;&#10;import javax.servlet.jsp.*;&#10;import javax.servlet.jsp.tagext.*;&#10;</xsl:text>

  <!-- the class -->
  <xsl:variable name="superclass">
    <xsl:choose>
      <xsl:when test="$extends"><xsl:value-of select="$extends/@extends"/></xsl:when>
      <xsl:when test="substring(@uri, string-length(@uri) - 10) = '/global.jsa'">cydarex.jrun.jsp.GlobalJSAPage</xsl:when>
      <xsl:otherwise>javax.servlet.http.HttpServlet</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="class" select="concat('public class ', @class, ' extends ', $superclass,
      ' implements cydarex.jrun.jsp.JRunJspPage')"/>
  <xsl:variable name="single" select="substring(', javax.servlet.SingleThreadModel', 1, 100 * ($isThreadSafe = 'false'))"/>
  <xsl:choose>
    <xsl:when test="$extends">
      <xsl:for-each select="$extends">
        <xsl:call-template name="in-file">
          <xsl:with-param name="code" select="concat($class, $single, ' {')"/>
        </xsl:call-template>
      </xsl:for-each>
    </xsl:when>
    <xsl:otherwise><xsl:value-of select="concat($nl, $class, $single, ' {')"/></xsl:otherwise>
  </xsl:choose>

  <xsl:apply-templates select="*" mode="declarations"/>

  <!-- what JSPServlet reads to know when to translate the page again -->
  <xsl:value-of select="concat($nl, '    private static final String[] __dependencies = {')"/>
  <xsl:for-each select="dependency">
    <xsl:value-of select="concat(' ', $q, @uri, $q, ',')"/>
  </xsl:for-each>
  <xsl:value-of select="concat(' null };', $nl, '    private static final long[] __lastModifiedTimes = {')"/>
  <xsl:for-each select="dependency">
    <xsl:value-of select="concat(' ', xt:getLastModified(string(@uri)), 'L,')"/>
  </xsl:for-each>
  <xsl:value-of select="concat(' };', $nl,
      '    public int __getTranslationVersion() { return ', xt:getTranslationVersion(), '; }', $nl,
      '    public String[] __getDependencies() { return __dependencies; }', $nl,
      '    public long[] __getLastModifiedTimes() { return __lastModifiedTimes; }')"/>

  <!-- the servlet's methods call the page's, unless a superclass named by the page does it -->
  <xsl:if test="not($extends)">
    <xsl:value-of select="concat($nl,
        '    public void init() throws ServletException { jspInit(); }', $nl,
        '    public void destroy() { jspDestroy(); }', $nl,
        '    public void service(HttpServletRequest request, HttpServletResponse response)', $nl,
        '        throws ServletException, java.io.IOException { _jspService(request, response); }')"/>
    <xsl:if test="not(//declaration[contains(., 'jspInit')])">
      <xsl:value-of select="concat($nl, '    public void jspInit() {}')"/>
    </xsl:if>
    <xsl:if test="not(//declaration[contains(., 'jspDestroy')])">
      <xsl:value-of select="concat($nl, '    public void jspDestroy() {}')"/>
    </xsl:if>
  </xsl:if>
  <xsl:if test="$info">
    <xsl:value-of select="concat($nl, '    public String getServletInfo() { return ', $q, $info, $q, '; }')"/>
  </xsl:if>

  <!-- _jspService -->
  <xsl:variable name="bufferSize">
    <xsl:choose>
      <xsl:when test="$buffer = 'none'">0</xsl:when>
      <xsl:when test="$buffer"><xsl:value-of select="substring-before($buffer, 'kb') * 1024"/></xsl:when>
      <xsl:otherwise>8192</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="errorPageArgument">
    <xsl:choose>
      <xsl:when test="$errorPage"><xsl:value-of select="concat($q, $errorPage, $q)"/></xsl:when>
      <xsl:otherwise>null</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="contentTypeArgument">
    <xsl:choose>
      <xsl:when test="$contentType"><xsl:value-of select="$contentType"/></xsl:when>
      <xsl:otherwise>text/html; charset=iso-8859-1</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:value-of select="concat($nl,
      '    public void _jspService(HttpServletRequest request, HttpServletResponse response)', $nl,
      '        throws ServletException, java.io.IOException {', $nl,
      '        JspFactory __factory = JspFactory.getDefaultFactory();', $nl,
      '        response.setContentType(', $q, $contentTypeArgument, $q, ');', $nl,
      '        PageContext pageContext = __factory.getPageContext(this, request, response, ',
      $errorPageArgument, ', ', $session != 'false', ', ', $bufferSize, ', ', $autoFlush != 'false', ');', $nl,
      '        try {')"/>
  <xsl:if test="$session != 'false'">
    <xsl:value-of select="concat($nl, '            HttpSession session = pageContext.getSession();')"/>
  </xsl:if>
  <xsl:value-of select="concat($nl,
      '            ServletContext application = pageContext.getServletContext();', $nl,
      '            ServletConfig config = pageContext.getServletConfig();', $nl,
      '            JspWriter out = pageContext.getOut();', $nl,
      '            Object page = this;')"/>
  <xsl:if test="$isErrorPage = 'true'">
    <xsl:value-of select="concat($nl,
        '            Throwable exception = (Throwable) request.getAttribute(', $q, 'javax.servlet.jsp.jspException', $q, ');')"/>
  </xsl:if>

  <xsl:apply-templates select="*" mode="service"/>

  <xsl:value-of select="concat($nl, '        } catch (Throwable __t) {')"/>
  <xsl:choose>
    <xsl:when test="$errorPage">
      <xsl:value-of select="concat($nl,
          '            pageContext.handlePageException(__t instanceof Exception ? (Exception) __t : new ServletException(__t));')"/>
    </xsl:when>
    <xsl:otherwise>
      <xsl:value-of select="concat($nl, '            throw ', $helpers, '.handleException(__t, pageContext);')"/>
    </xsl:otherwise>
  </xsl:choose>
  <xsl:value-of select="concat($nl,
      '        } finally {', $nl,
      '            __factory.releasePageContext(pageContext);', $nl,
      '        }', $nl,
      '    }', $nl,
      '}', $nl,
      '/*##end#*/', $nl)"/>
</xsl:template>

<!-- ================================================================ helpers -->

<!-- Code mapped to the line of the current element -->
<xsl:template name="line">
  <xsl:param name="code"/>
  <xsl:param name="count" select="1"/>
  <xsl:param name="line" select="@line"/>
  <xsl:value-of select="concat($nl, '/*#', $line, '#', $count, '#*/', $code)"/>
</xsl:template>

<!-- The same for code written away from its place: it names the file that holds the element -->
<xsl:template name="in-file">
  <xsl:param name="code"/>
  <xsl:param name="count" select="1"/>
  <xsl:variable name="file" select="ancestor::include[1]/@uri"/>
  <xsl:if test="$file">
    <xsl:value-of select="concat($nl, '/*##', $file, '#*/', $nl)"/>
  </xsl:if>
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="$code"/>
    <xsl:with-param name="count" select="$count"/>
  </xsl:call-template>
  <xsl:if test="$file">
    <xsl:value-of select="concat($nl, '/*##end#*/', $nl)"/>
  </xsl:if>
</xsl:template>

<!-- One import a line, each mapped to the line of its page directive -->
<xsl:template name="imports">
  <xsl:param name="imports"/>
  <xsl:if test="$imports">
    <xsl:call-template name="in-file">
      <xsl:with-param name="code" select="xt:parseImports(substring-before($imports, ','))"/>
    </xsl:call-template>
    <xsl:call-template name="imports">
      <xsl:with-param name="imports" select="substring-after($imports, ',')"/>
    </xsl:call-template>
  </xsl:if>
</xsl:template>

<!-- The Java expression of an attribute value: a request-time expression or a string literal -->
<xsl:template name="value">
  <xsl:param name="value"/>
  <xsl:choose>
    <xsl:when test="starts-with($value, '%=')">
      <xsl:value-of select="concat('(', xt:prepareRtexpr(string($value)), ')')"/>
    </xsl:when>
    <xsl:otherwise><xsl:value-of select="concat($q, $value, $q)"/></xsl:otherwise>
  </xsl:choose>
</xsl:template>

<xsl:template name="scope">
  <xsl:param name="scope"/>
  <xsl:choose>
    <xsl:when test="$scope = 'request'">PageContext.REQUEST_SCOPE</xsl:when>
    <xsl:when test="$scope = 'session'">PageContext.SESSION_SCOPE</xsl:when>
    <xsl:when test="$scope = 'application'">PageContext.APPLICATION_SCOPE</xsl:when>
    <xsl:otherwise>PageContext.PAGE_SCOPE</xsl:otherwise>
  </xsl:choose>
</xsl:template>

<!-- The URL of jsp:include and jsp:forward: the page, and the jsp:params as its query -->
<xsl:template name="url">
  <xsl:variable name="page">
    <xsl:call-template name="value"><xsl:with-param name="value" select="@page"/></xsl:call-template>
  </xsl:variable>
  <xsl:variable name="query">
    <xsl:for-each select="jsp:param">
      <xsl:variable name="value">
        <xsl:choose>
          <xsl:when test="starts-with(@value, '%=')">
            <xsl:value-of select="concat('String.valueOf(', xt:prepareRtexpr(string(@value)), ')')"/>
          </xsl:when>
          <xsl:otherwise><xsl:value-of select="concat($q, @value, $q)"/></xsl:otherwise>
        </xsl:choose>
      </xsl:variable>
      <xsl:value-of select="concat(@name, '=', $q, ' + java.net.URLEncoder.encode(', $value, ') + ', $q, '&amp;')"/>
    </xsl:for-each>
  </xsl:variable>
  <xsl:variable name="separator">
    <xsl:choose>
      <xsl:when test="not(jsp:param)"/>
      <xsl:when test="contains(@page, '?') and not(starts-with(@page, '%='))">&amp;</xsl:when>
      <xsl:otherwise>?</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:value-of select="concat($page, ' + ', $q, $separator, xt:stripLastAmp(string($query)), $q)"/>
</xsl:template>

<!-- ================================================================ declarations -->

<xsl:template match="declaration" mode="declarations">
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="string(.)"/>
    <xsl:with-param name="count" select="@count"/>
  </xsl:call-template>
</xsl:template>

<xsl:template match="include" mode="declarations">
  <xsl:if test=".//declaration">
    <xsl:value-of select="concat($nl, '/*##', @uri, '#*/', $nl)"/>
    <xsl:apply-templates select="*" mode="declarations"/>
    <xsl:value-of select="concat($nl, '/*##end#*/', $nl)"/>
  </xsl:if>
</xsl:template>

<xsl:template match="*" mode="declarations">
  <xsl:apply-templates select="*" mode="declarations"/>
</xsl:template>

<!-- ================================================================ _jspService -->

<xsl:template match="*" mode="service"/>

<xsl:template match="text" mode="service">
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat('out.print(', $q, ., $q, ');')"/>
  </xsl:call-template>
</xsl:template>

<xsl:template match="expression" mode="service">
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat('out.print(', ., ');')"/>
    <xsl:with-param name="count" select="@count"/>
  </xsl:call-template>
</xsl:template>

<xsl:template match="scriptlet" mode="service">
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="string(.)"/>
    <xsl:with-param name="count" select="@count"/>
  </xsl:call-template>
</xsl:template>

<xsl:template match="include" mode="service">
  <xsl:value-of select="concat($nl, '/*##', @uri, '#*/', $nl)"/>
  <xsl:apply-templates select="*" mode="service"/>
  <xsl:value-of select="concat($nl, '/*##end#*/', $nl)"/>
</xsl:template>

<xsl:template match="jsp:useBean" mode="service">
  <xsl:variable name="type">
    <xsl:choose>
      <xsl:when test="@type"><xsl:value-of select="@type"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="@class"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="scope">
    <xsl:call-template name="scope"><xsl:with-param name="scope" select="@scope"/></xsl:call-template>
  </xsl:variable>
  <xsl:variable name="get" select="concat(' = (', $type, ') pageContext.getAttribute(', $q, @id, $q, ', ', $scope, ');')"/>
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat($type, ' ', @id, $get)"/>
  </xsl:call-template>
  <xsl:choose>
    <xsl:when test="@class or @beanName">
      <xsl:variable name="create">
        <xsl:choose>
          <xsl:when test="@class">
            <xsl:value-of select="concat('getAndSetBean(pageContext, ', $q, @id, $q, ', ', @class, '.class, ')"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:variable name="beanName">
              <xsl:call-template name="value"><xsl:with-param name="value" select="@beanName"/></xsl:call-template>
            </xsl:variable>
            <xsl:value-of select="concat('getAndSetNamedBean(pageContext, ', $q, @id, $q, ', ', $beanName, ', ')"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:variable>
      <!-- the body runs only when the bean is created -->
      <xsl:call-template name="line">
        <xsl:with-param name="code" select="concat('if (', @id, ' == null &amp;&amp; ', $helpers, '.', $create, $scope, ', ', @line, ')) {')"/>
      </xsl:call-template>
      <xsl:call-template name="line">
        <xsl:with-param name="code" select="concat(@id, $get)"/>
      </xsl:call-template>
      <xsl:apply-templates select="*" mode="service"/>
      <xsl:value-of select="concat($nl, '}')"/>
      <xsl:call-template name="line">
        <xsl:with-param name="code" select="concat('if (', @id, ' == null) ', @id, $get)"/>
      </xsl:call-template>
    </xsl:when>
    <xsl:otherwise>
      <xsl:call-template name="line">
        <xsl:with-param name="code" select="concat('if (', @id, ' == null) throw new java.lang.InstantiationException(',
            $q, 'The bean ', @id, ' is not found', $q, ');')"/>
      </xsl:call-template>
    </xsl:otherwise>
  </xsl:choose>
</xsl:template>

<xsl:template match="jsp:setProperty" mode="service">
  <xsl:variable name="bean" select="concat('pageContext.findAttribute(', $q, @name, $q, '), ', $q, @name, $q)"/>
  <xsl:variable name="value">
    <xsl:call-template name="value"><xsl:with-param name="value" select="@value"/></xsl:call-template>
  </xsl:variable>
  <xsl:call-template name="line">
    <xsl:with-param name="code">
      <xsl:choose>
        <xsl:when test="@property = '*'">
          <xsl:value-of select="concat($helpers, '.setBeanProperties(', $bean, ', request, ', @line, ');')"/>
        </xsl:when>
        <xsl:when test="@value">
          <xsl:value-of select="concat($helpers, '.setBeanProperty(', $bean, ', ', $q, @property, $q, ', ',
              $value, ', ', @line, ');')"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:value-of select="concat($helpers, '.setBeanProperty(', $bean, ', ', $q, @property, $q, ', ',
              $q, @param, $q, ', request, ', @line, ');')"/>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:with-param>
  </xsl:call-template>
</xsl:template>

<xsl:template match="jsp:getProperty" mode="service">
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat('out.print(', $helpers, '.getBeanProperty(pageContext.findAttribute(',
        $q, @name, $q, '), ', $q, @name, $q, ', ', $q, @property, $q, ', ', @line, '));')"/>
  </xsl:call-template>
</xsl:template>

<xsl:template match="jsp:include" mode="service">
  <xsl:variable name="url"><xsl:call-template name="url"/></xsl:variable>
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat(substring('out.flush(); ', 1, 100 * (@flush = 'true')),
        'pageContext.include(', $url, ');')"/>
  </xsl:call-template>
</xsl:template>

<xsl:template match="jsp:forward" mode="service">
  <xsl:variable name="url"><xsl:call-template name="url"/></xsl:variable>
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat('pageContext.forward(', $url, '); if (true) return;')"/>
  </xsl:call-template>
</xsl:template>

<!-- ================================================================ custom tags -->

<xsl:template match="tag" mode="service">
  <xsl:variable name="tag" select="concat('__tag', @id)"/>
  <xsl:variable name="eval" select="concat('__eval', @id)"/>
  <xsl:variable name="bodyTag" select="concat('((BodyTag) ', $tag, ')')"/>
  <xsl:variable name="parent">
    <xsl:choose>
      <xsl:when test="ancestor::tag"><xsl:value-of select="concat('__tag', ancestor::tag[1]/@id)"/></xsl:when>
      <xsl:otherwise>null</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat('Tag ', $tag, ' = ', $helpers, '.createTagHandler(pageContext, ', $q, @class, $q, '); ',
        $tag, '.setPageContext(pageContext); ', $tag, '.setParent(', $parent, ');')"/>
  </xsl:call-template>
  <xsl:for-each select="setter">
    <xsl:variable name="argument">
      <xsl:call-template name="argument"/>
    </xsl:variable>
    <xsl:call-template name="line">
      <xsl:with-param name="line" select="../@line"/>
      <xsl:with-param name="code" select="concat('((', ../@class, ') ', $tag, ').', @method, '(', $argument, ');')"/>
    </xsl:call-template>
  </xsl:for-each>
  <xsl:for-each select="variable[@scope != 'NESTED' and @declare = 'true']">
    <xsl:value-of select="concat($nl, @class, ' ', @name, ' = null;')"/>
  </xsl:for-each>
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat('int ', $eval, ' = ', $tag, '.doStartTag(); ',
        $helpers, '.checkStartVal(', $q, @prefix, ':', @name, $q, ', ', $eval, ', ',
        $helpers, '.instanceOf(', $tag, ', BodyTag.class) ? BodyTag.EVAL_BODY_TAG : Tag.EVAL_BODY_INCLUDE, ', @line, ');')"/>
  </xsl:call-template>
  <xsl:apply-templates select="variable[@scope = 'AT_BEGIN']" mode="synchronize"/>
  <xsl:value-of select="concat($nl, 'if (', $eval, ' != Tag.SKIP_BODY) {', $nl,
      'if (', $eval, ' == BodyTag.EVAL_BODY_TAG) { out = pageContext.pushBody(); ',
      $bodyTag, '.setBodyContent((BodyContent) out); ', $bodyTag, '.doInitBody(); }', $nl,
      'do {')"/>
  <xsl:for-each select="variable[@scope = 'NESTED']">
    <xsl:value-of select="concat($nl, substring(concat(@class, ' '), 1, 1000 * (@declare = 'true')),
        @name, ' = (', @class, ') pageContext.findAttribute(', $q, @name, $q, ');')"/>
  </xsl:for-each>
  <xsl:apply-templates select="variable[@scope = 'AT_BEGIN']" mode="synchronize"/>
  <xsl:apply-templates select="*" mode="service"/>
  <xsl:value-of select="concat($nl, '} while (', $eval, ' == BodyTag.EVAL_BODY_TAG &amp;&amp; ',
      $bodyTag, '.doAfterBody() == BodyTag.EVAL_BODY_TAG);', $nl,
      'if (', $eval, ' == BodyTag.EVAL_BODY_TAG) out = pageContext.popBody();', $nl,
      '}')"/>
  <xsl:call-template name="line">
    <xsl:with-param name="code" select="concat('if (', $tag, '.doEndTag() == Tag.SKIP_PAGE) return;')"/>
  </xsl:call-template>
  <xsl:apply-templates select="variable[@scope != 'NESTED']" mode="synchronize"/>
</xsl:template>

<xsl:template match="variable" mode="synchronize">
  <xsl:value-of select="concat($nl, @name, ' = (', @class, ') pageContext.findAttribute(', $q, @name, $q, ');')"/>
</xsl:template>

<!-- A tag attribute's value as its setter takes it; a literal is converted to the setter's type -->
<xsl:template name="argument">
  <xsl:variable name="convert" select="concat($helpers, '.convertString(', @type, '.class, ', $q, @value, $q, ')')"/>
  <xsl:choose>
    <xsl:when test="starts-with(@value, '%=')"><xsl:value-of select="xt:prepareRtexpr(string(@value))"/></xsl:when>
    <xsl:when test="@type = 'java.lang.String' or @type = 'java.lang.Object'">
      <xsl:value-of select="concat($q, @value, $q)"/>
    </xsl:when>
    <xsl:when test="@type = 'boolean'"><xsl:value-of select="concat('((Boolean) ', $convert, ').booleanValue()')"/></xsl:when>
    <xsl:when test="@type = 'byte'"><xsl:value-of select="concat('((Byte) ', $convert, ').byteValue()')"/></xsl:when>
    <xsl:when test="@type = 'char'"><xsl:value-of select="concat('((Character) ', $convert, ').charValue()')"/></xsl:when>
    <xsl:when test="@type = 'double'"><xsl:value-of select="concat('((Double) ', $convert, ').doubleValue()')"/></xsl:when>
    <xsl:when test="@type = 'float'"><xsl:value-of select="concat('((Float) ', $convert, ').floatValue()')"/></xsl:when>
    <xsl:when test="@type = 'int'"><xsl:value-of select="concat('((Integer) ', $convert, ').intValue()')"/></xsl:when>
    <xsl:when test="@type = 'long'"><xsl:value-of select="concat('((Long) ', $convert, ').longValue()')"/></xsl:when>
    <xsl:otherwise><xsl:value-of select="concat('(', @type, ') ', $convert)"/></xsl:otherwise>
  </xsl:choose>
</xsl:template>

</xsl:stylesheet>
