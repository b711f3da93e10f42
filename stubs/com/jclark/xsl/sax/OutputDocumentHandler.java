// Stand-in for the XSLT library's interface of the same name, which no registry serves: a SAX
// DocumentHandler that receives a transformation's output and writes it to a Destination.
package com.jclark.xsl.sax;

import java.io.IOException;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

public interface OutputDocumentHandler extends DocumentHandler {
    DocumentHandler init(Destination destination, AttributeList atts) throws SAXException, IOException;
}
