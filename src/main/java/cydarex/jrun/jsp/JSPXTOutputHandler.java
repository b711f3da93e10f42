package cydarex.jrun.jsp;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import com.jclark.xsl.sax.Destination;
import com.jclark.xsl.sax.OutputDocumentHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class JSPXTOutputHandler implements OutputDocumentHandler {
  private OutputStream out = null;
  private static final int DEFAULT_BUF_LENGTH = 8*1024;
  private byte[] buf = new byte[DEFAULT_BUF_LENGTH];
  private int bufUsed = 0;
  private String lineSeparator = System.getProperty("line.separator");
  private StringBuffer lines;
  private int currentPageIndex = -1;
  private Vector pages = new Vector();
  // indices of the pages that are open, the innermost last
  private Stack pageIndices = new Stack();
  private TranslationContext transCxt;

  private static final String DEBUGGING_ERROR = "JSPXTOutputHandler.DebuggingCorruption";

  private Logger logger;

  public JSPXTOutputHandler() {
    logger = LogManager.getLogger("jsp");
  }

  // number of lines in the translated output represented by the current
  // debugging info in the XML
  private int debuggableLines = 0;

  public void characters(char chars[], int start, int length)
      throws SAXException {
    if (length == 0) {
      return;
    }
    int ch; // the character
    final int endIndex = start+length;
    int i = start;
    for ( ; ; ) {

      ch = chars[i++];
      switch (ch) {
      case '\n':
        writeRaw(lineSeparator);
        // add line number information to vector.
        if (debuggableLines > 0) {
          --debuggableLines;
        } else {
          lines.append(",0:-1");
        }
        // Check for debugging information
        final int remainingChars = endIndex-i;
        if (remainingChars > 2 &&
            chars[i] == '/' &&
            chars[i+1] == '*' &&
            chars[i+2] == '#') {
          // Check for page info
          if (remainingChars > 3 && chars[i+3] == '#') {
            final int pageInfoStart = i+4;
            // Snarf up the string naming this page
            int j = pageInfoStart;
            while (j < endIndex && chars[j] != '#') {
              ++j;
            }
            final String newPageName = new String(chars, pageInfoStart, j-pageInfoStart);
            if (newPageName.equals("end")) {
              // this is a pop
              pageIndices.pop();
              currentPageIndex = pageIndices.empty() ? -1 : ((Integer) pageIndices.peek()).intValue();
            } else {
              // this is a push
              pages.addElement(newPageName);
              currentPageIndex = pages.size() - 1;
              pageIndices.push(new Integer(currentPageIndex));
            }
            if (!logger.isDebugEnabled()) {
              // Skip the rest of the marker, including the newline and the */
              // Do not do this if we're debugging JRun
              i = j + 4;
            }
            break;
          }
          // The character array contains /*#<line number>#<count of lines>#*/\n
          // We want to snarf up the line number and number of lines
          // We also want to ignore the rest of the line
          // Look for the next # because the number is everything from the
          // character after the first # to the character before the next #
          final int firstHashIdx = i + 2;
          int j = firstHashIdx + 1;
          while (j < endIndex && chars[j] != '#') {
            ++j;
          }
          if (j >= endIndex) {
            throw new SAXException(RB.getString(this, DEBUGGING_ERROR, "second"));
          }
          int nextHashIdx = j+1;
          while (nextHashIdx < endIndex && chars[nextHashIdx] != '#') {
            ++nextHashIdx;
          }
          if (nextHashIdx >= endIndex) {
            throw new SAXException(RB.getString(this, DEBUGGING_ERROR, "third"));
          }
          final int pageLineNumber = Integer.valueOf( new String(chars, firstHashIdx+1, j-firstHashIdx-1) ).intValue();
          debuggableLines = Integer.valueOf( new String(chars, j+1, nextHashIdx-j-1) ).intValue();
          for (int lineCount = 0; lineCount < debuggableLines; ++lineCount) {
            lines.append( new StringBuffer(",")
              .append(currentPageIndex).append(":").append(pageLineNumber+lineCount).toString() );
          }
          if (!logger.isDebugEnabled()) {
            // Skip the rest of the marker up to the newline
            // Do not do this if we're debugging JRun
            i = nextHashIdx + 3;
          }
          break;
        }
        break;

      case '\r':
        // Before a line feed the carriage return is dropped: the line feed ends the line.
        if (chars[i] != '\n')
          put((byte) ch);
        break;
      case '\\':
        // Drop a backslash that is neither escaped itself nor the start
        // of a Java escape sequence.
        if (i-1 == start || chars[i-2] != '\\') {
          if (!StringUtils.isJavaEscape(chars[i])) {
            if (logger.isDebugEnabled()) {
              System.err.println("Dropping backslash");
              if (i-1 != start)
                System.err.println("Previous: " + chars[i-2]);
              System.err.println("Next: " + chars[i]);
            }
            break;
          }
        }
      default:
        if (ch >= 0 && ch <= 127)
          put((byte) ch);
        else {
          put((byte) '\\');
          put((byte) 'u');
          put((byte) toHex((ch >> 12) & 0xF));
          put((byte) toHex((ch >> 8) & 0xF));
          put((byte) toHex((ch >> 4) & 0xF));
          put((byte) toHex(ch & 0xF));
        }
      }
      if (i >= endIndex)
        break;
    }
  }

  public void comment(String data) throws SAXException {}

  public void endDocument() throws SAXException {
    try {
      if (bufUsed != 0)
        flushBuf();
      // Turn vector of pages into array of Strings
      final String[] pageArray = new String[pages.size()];
      pages.copyInto(pageArray);
      final JSPLineNumberTable jspLineNumberTable = new JSPLineNumberTable(lines.toString(), pageArray);
      transCxt.saveLineNumberTable(jspLineNumberTable);
    } catch (IOException e) {
      throw new SAXException(e);
    } finally {
      pages.removeAllElements();
      pageIndices.removeAllElements();
      debuggableLines = 0;
      lines = null;
      currentPageIndex = -1;
      try {
        out.close();
      } catch (IOException ignored) { }
      finally {
        out = null;
      }
    }
  }

  public void endElement(String name) throws SAXException {}

  private final void flushBuf() throws SAXException {
    try {
      out.write(buf, 0, bufUsed);
      bufUsed = 0;
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void ignorableWhitespace(char str[], int start, int length) {}

  public DocumentHandler init(Destination destination,
      AttributeList atts) throws SAXException, IOException {
    out = destination.getOutputStream(null, null);
    return this;
  }

  public DocumentHandler init(Destination destination, AttributeList atts,
      TranslationContext translationContext)
      throws SAXException, IOException {
    transCxt = translationContext;
    return init(destination, atts);
  }

  public void processingInstruction(String target, String data) {}

  private final void put(byte c) throws SAXException {
    if (bufUsed == buf.length)
      flushBuf();
    buf[bufUsed++] = c;
  }

  public void setDocumentLocator(Locator locator) {}

  public void startDocument() throws SAXException {
    try {
      final String header = new StringBuffer("// Generated by JRun, do not edit")
              .append(lineSeparator)
              .toString();
      out.write(header.getBytes());
      // Initialize line debugging info
      lines = new StringBuffer(100);
      lines.append("0:-1,0:-1");
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void startElement(String name, AttributeList alist) throws SAXException {
  }

  private static final char hex_digit[] =  {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

  private static final char toHex(int n) {
    return hex_digit[n & 0xF];
  }

  private void writeRaw(String str) throws SAXException {
    for (int i=0, len=str.length(); i < len; ++i) {
      char c = str.charAt(i);
      if (c >= 0 && c <= 127)
        put((byte) c);
      else {
        put((byte) '\\'); put((byte) 'u');
        put((byte) toHex((c >> 12) & 0xF));
        put((byte) toHex((c >> 8) & 0xF));
        put((byte) toHex((c >> 4) & 0xF));
        put((byte) toHex(c & 0xF));
      }
    }
  }
}
