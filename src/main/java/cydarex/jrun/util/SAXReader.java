package cydarex.jrun.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTDs of the documents the engine parses through a table of public identifiers to
 * locations, a URL or a file path each. An identifier that is not in the table resolves as usual.
 */
public class SAXReader implements EntityResolver {
    private Properties dtdMappings;

    public SAXReader(Properties dtdMappings) {
        this.dtdMappings = dtdMappings;
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        String location = (publicId == null) ? null : dtdMappings.getProperty(publicId);
        if (location == null) {
            return null;
        }
        try {
            return new InputSource(new URL(location).toString());
        } catch (MalformedURLException e) {
            return new InputSource(new File(location).toURI().toString());
        }
    }
}
