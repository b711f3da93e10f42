/*
 * Holds the state for translating one JSP page: the servlet context, the request, the servlet
 * path, the class name derived from that path, the scripting language, the content type and the
 * tag libraries registered by URI. Output file paths are built from a directory plus the class
 * name and an extension. saveLineNumberTable keeps the table in memory and serializes it to
 * outputDir/className.lnt, and the static loadLineNumberTable reads that same name back at request
 * time through the context's real path. Declaration and script code are handed on as request
 * attributes, so those two setters need a non-null request.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.Logger;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.StringUtils;
import cydarex.jrun.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class TranslationContext {
  public static final String DEFAULT_CONTENT_TYPE = "text/html; charset=iso-8859-1";
  public static final String DEFAULT_CHARSET = "iso-8859-1";

  private String contentType = DEFAULT_CONTENT_TYPE;
  private String servletPath;
  // Log support
  private Logger logger;

  private String language;

  private ServletRequest request;
  private ServletContext context;
  private String className;
  private Hashtable taglibs = new HashtableNS();
  private JSPLineNumberTable jspLineNumberTable;
  private String outputDir;

  public TranslationContext(ServletContext servletContext, String servletPath, HttpServletRequest request,
                            String outputDir) {
    this.context = servletContext;
    this.request = request;
    this.servletPath = servletPath;
    className = JRunJSPStaticHelpers.getClassName(servletPath);
    language = "java"; // The default
    this.outputDir = outputDir;
  }

  public String expandURI(String uri) {
    return expandURI(getServletPath(), uri);
  }

  /**
   * A URI not starting with '/' is resolved against the servlet path's directory, everything up to
   * and including its last '/'; for example servletPath "/app/a.jsp" and uri "b.jsp" give
   * "/app/b.jsp". With no '/' in servletPath the index is -1, the prefix is empty and the uri
   * comes back unchanged. The uri must be non-empty, or charAt(0) throws.
   */
  static String expandURI(String servletPath, String uri) {
    String expandedURI = null;
    if (uri.charAt(0) != '/') {
      final int lastSlashIdx = servletPath.lastIndexOf('/');
      expandedURI = servletPath.substring(0, lastSlashIdx+1) + uri;
    } else {
      expandedURI = uri;
    }
    return expandedURI;
  }

  /**
   * Takes the charset parameter of the content type, so "text/html" without a charset falls back
   * to DEFAULT_CHARSET.
   */
  String getCharacterEncoding() {
    String characterEncoding = StringUtils.getHeaderParameter(contentType, "charset");
    if (characterEncoding == null) {
      characterEncoding = DEFAULT_CHARSET;
    }
    return characterEncoding;
  }

  public String getClassName() {
    return className;
  }

  String getContentType() {
    return contentType;
  }

  String getLanguage() {
    return language;
  }

  public JSPLineNumberTable getLineNumberTable() {
    return jspLineNumberTable;
  }

  /**
   * String.valueOf turns a null directory into the text "null", so the result is then a relative
   * path beginning with "null".
   */
  String getPathToClassFile(String directory) {
    return new StringBuffer(String.valueOf(directory))
            .append(File.separatorChar)
            .append(className).append(".class").toString();
  }

  String getPathToJavaFile(String directory) {
    return new StringBuffer(String.valueOf(directory))
            .append(File.separatorChar)
            .append(className).append(".java")
            .toString();
  }

  String getPathToXMLFile(String directory) {
    return new StringBuffer(String.valueOf(directory))
            .append(File.separatorChar)
            .append(className).append(".xml")
            .toString();
  }

  ServletContext getServletContext() {
    return context;
  }

  public String getServletPath() {
    return servletPath;
  }

  JRunTagLibraryInfo getTaglib(String uri) {
    return (JRunTagLibraryInfo) taglibs.get(uri);
  }

  /**
   * Rebuilds the .lnt file name the way saveLineNumberTable builds it, from the class name of the
   * request's servlet path, but under JSPServlet.JSP_OUTPUT_DIR resolved by the servlet context
   * instead of the translation's outputDir.
   */
  public static JSPLineNumberTable loadLineNumberTable(PageContext pageContext) {
    JSPLineNumberTable lineNumberTable = null;
    final HttpServletRequest httpRequest = ((HttpServletRequest)pageContext.getRequest());
    final String jspUri = Utils.getServletPath(httpRequest);
    final String pageClassName = JRunJSPStaticHelpers.getClassName(jspUri);
    // location of the line number table
    final String lineTablePath = new StringBuffer(JSPServlet.JSP_OUTPUT_DIR)
            .append(File.separatorChar)
            .append(pageClassName)
            .append(".lnt")
            .toString();
    final ServletContext servletContext = pageContext.getServletContext();
    final String realPath = servletContext.getRealPath(lineTablePath);
    FileInputStream input = null;
    try {
      input = new FileInputStream(realPath);
      ObjectInputStream objectInput = new ObjectInputStream(input);
      lineNumberTable = (JSPLineNumberTable)objectInput.readObject();
    } catch (ClassNotFoundException ignored) {
      lineNumberTable = null;
    } catch (IOException ioe) {
      lineNumberTable = null;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignored) { }
      }
    }
    return lineNumberTable;
  }

  void putTaglib(String uri, JRunTagLibraryInfo jtli) {
    taglibs.put(uri, jtli);
  }

  /**
   * The field is set before writing, so getLineNumberTable returns the new table even when the
   * write fails; the IOException still reaches the caller, and JSPXTOutputHandler.endDocument
   * wraps it in a SAXException. Any existing file of that name is overwritten.
   */
  public void saveLineNumberTable(JSPLineNumberTable lineNumberTable) throws IOException {
    this.jspLineNumberTable = lineNumberTable;
    FileOutputStream outputStream = null;
    // location of the line number table
    String filename = new StringBuffer(String.valueOf(outputDir))
            .append(File.separatorChar)
            .append(className)
            .append(".lnt")
            .toString();
    try {
      outputStream = new FileOutputStream(filename);
      ObjectOutputStream objectOutput = new ObjectOutputStream(outputStream);
      objectOutput.writeObject(lineNumberTable);
      // Pushes the object stream's buffered bytes into the file before the finally block closes
      // the underlying stream.
      objectOutput.flush();
    } finally {
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setDeclarationCode(String declarationCode) {
    request.setAttribute("cydarex.jrun.jsp.DECLARATIONS", declarationCode);
  }

  /**
   * The field is assigned before the check, so after the exception the context still holds the
   * rejected language.
   */
  void setLanguage(String language) {
    this.language = language;
    // Without a request we are precompiling, which only supports the "java" language
    if (request == null && !language.equals("java")) {
      throw new RuntimeException(
              "Only JSP pages written in the Java language can be precompiled");
    }
  }

  public void setScriptingCode(String scriptCode) {
    request.setAttribute("cydarex.jrun.jsp.SCRIPT", scriptCode);
  }
}
