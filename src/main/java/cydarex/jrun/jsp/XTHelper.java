/*
 * Static string helpers that share one static TranslationContext, set by setTranslationContext;
 * every caller sees the context set last. getLastModified returns "0" and the two store methods do
 * nothing when no context is set. The store methods return an empty string and do their work as a
 * side effect on the request.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.scripting.ScriptEngineFactory;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import sun.net.www.protocol.file.FileURLConnection;

public class XTHelper {
  private static TranslationContext tc;

  /**
   * Returns null when the language is supported and otherwise throws with a message naming the
   * language.
   */
  public static String checkScriptingLanguage(String scriptLanguage) throws Exception {
    if (!ScriptEngineFactory.supportsLanguage(scriptLanguage))
      throw new Exception( RB.getString(tc, "XTHelper.NoScriptEngine", scriptLanguage) );
    else
      return null;
  }

  /**
   * A resource the context cannot find throws a RuntimeException, while a MalformedURLException is
   * only logged at debug level and leaves the result at "0".
   */
  public static String getLastModified(String file) throws IOException {
    String result = "0";
    final Logger logger = LogManager.getLogger("jsp");
    if (tc == null) {
      return result;
    }
    try {
      final ServletContext servletContext = tc.getServletContext();
      URL url = servletContext.getResource(file);
      if (url == null) {
        throw new RuntimeException( RB.getString(tc, "XTHelper.LastModifiedException", file, "No such resource") );
      }
      final URLConnection urlConnection = url.openConnection();
      long lastModified = 0;
      // For file URLs the time is read from the file at the URL's path, and for other connections
      // from the connection's last-modified value.
      if (urlConnection instanceof FileURLConnection) {
        final File f = new File( url.getFile() );
        lastModified = f.lastModified();
      } else {
        lastModified = urlConnection.getLastModified();
      }
      result = String.valueOf(lastModified);
    } catch (MalformedURLException e) {
      if (logger.isDebugEnabled()) {
        logger.logDebug( RB.getString(tc, "XTHelper.LastModifiedException", file, e.getMessage()) );
      }
    }
    return result;
  }

  public static String getTranslationVersion() {
    return String.valueOf(14);
  }

  /**
   * "java.util.*,java.io.File" becomes "import java.util.*;" and "import java.io.File;", each
   * followed by the line separator. Tokens are not trimmed, so a space after a comma stays in the
   * import.
   */
  public static String parseImports(String imports) {
    final StringTokenizer stringTokenizer = new StringTokenizer(imports, ",");
    final StringBuffer sb = new StringBuffer();
    final String semiSep = new StringBuffer(";").append(System.getProperty("line.separator")).toString();
    for (; stringTokenizer.hasMoreTokens(); ) {
      sb.append(
              new StringBuffer("import ").append(stringTokenizer.nextToken()).append(semiSep).toString()
      );
    }
    return sb.toString();
  }

  /**
   * Trims, then drops the first two characters and the last one: " $(abc) " gives "abc". The
   * trimmed text needs at least three characters, or substring throws.
   */
  public static String prepareRtexpr(String in) {
    in = in.trim();
    return in.substring(2,in.length()-1);
  }

  static void setTranslationContext(TranslationContext tc) {
    XTHelper.tc = tc;
  }

  public static String storeDeclarationsInRequest(String declarations) {
    if (tc == null) {
      return "";
    }
    tc.setDeclarationCode(declarations);
    return "";
  }

  public static String storeScriptInRequest(String script) {
    if (tc == null) {
      return "";
    }
    tc.setScriptingCode(script);
    return "";
  }

  /**
   * Removes at most one trailing '&': "a=1&b=2&" gives "a=1&b=2".
   */
  public static String stripLastAmp(String in) {
    if (!in.endsWith("&")) {
      return in;
    }
    return in.substring(0,in.length()-1);
  }
}
