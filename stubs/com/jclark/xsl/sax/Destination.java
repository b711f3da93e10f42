// Stand-in for the XSLT library's interface of the same name, which no registry serves: the
// place a transformation's output goes.
package com.jclark.xsl.sax;

import java.io.IOException;
import java.io.OutputStream;

public interface Destination {
    OutputStream getOutputStream(String contentType, String encoding) throws IOException;
}
