/*
 * Records the latest SAX error, fatal error or warning, each replacing the one before;
 * getException returns it and clears it, so each is reported once.
 */
package cydarex.jrun.jsp;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class XTErrorHandler implements ErrorHandler {
  SAXException exception;

  public void error(SAXParseException e) {
    exception = e;
  }

  public void fatalError(SAXParseException e) {
    exception = e;
  }

  public SAXException getException() {
    SAXException e = exception;
    exception = null;
    return e;
  }

  public void warning(SAXParseException e) {
    exception = e;
  }
}
