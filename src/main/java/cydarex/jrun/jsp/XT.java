package cydarex.jrun.jsp;

import com.jclark.xsl.sax.Destination;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;

/**
 * Applies a stylesheet to the XML that JSPParser writes for a page. The stylesheet is compiled
 * once, so one XT serves every page of its language. The output goes to a JSPXTOutputHandler,
 * which writes the .java file and the line number table.
 */
public class XT {
  private Templates templates;

  public XT(InputSource stylesheet) throws SAXException {
    try {
      StreamSource source = new StreamSource(stylesheet.getSystemId());
      templates = TransformerFactory.newInstance().newTemplates(source);
    } catch (TransformerException e) {
      throw new SAXException(e.getMessageAndLocation());
    }
  }

  private static XMLReader newXMLReader() throws SAXException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newSAXParser().getXMLReader();
    } catch (javax.xml.parsers.ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }

  public void process(InputSource xml, final OutputStream javaFile, TranslationContext context)
      throws SAXException, IOException {
    XMLReader reader = newXMLReader();
    XTErrorHandler errorHandler = new XTErrorHandler();
    reader.setErrorHandler(errorHandler);

    JSPXTOutputHandler outputHandler = new JSPXTOutputHandler();
    outputHandler.init(new Destination() {
      public OutputStream getOutputStream(String contentType, String encoding) {
        return javaFile;
      }
    }, null, context);
    // The transformation gives SAX2 events; the adapter hands them on as the SAX1 calls that
    // the output handler takes.
    XMLReaderAdapter adapter = new XMLReaderAdapter(newXMLReader());
    adapter.setDocumentHandler(outputHandler);

    try {
      Transformer transformer = templates.newTransformer();
      transformer.transform(new SAXSource(reader, xml), new SAXResult(adapter));
    } catch (TransformerException e) {
      SAXException problem = errorHandler.getException();
      if (problem != null) {
        throw problem;
      }
      // An exception thrown by one of XTHelper's functions is the cause that explains the failure
      Throwable cause = e;
      while (cause.getCause() != null && cause.getCause() != cause) {
        cause = cause.getCause();
      }
      throw new SAXException(cause.getMessage() != null ? cause.getMessage() : e.getMessageAndLocation());
    }
    SAXException problem = errorHandler.getException();
    if (problem != null) {
      throw problem;
    }
  }
}
