// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): what the
// engine's resource URLs open.
package cydarex.jrun.servlet;

import cydarex.jrun.ResourceContainer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The resource is a file, or an entry of a .jar when the URL's path runs on past the jar's name:
 * ".../t.jar/META-INF/taglib.tld".
 */
public class JRunURLConnection extends URLConnection {
    /**
     * The handler of the URLs that the web application gives out.
     */
    public static final URLStreamHandler HANDLER = new URLStreamHandler() {
        protected URLConnection openConnection(URL url) {
            return new JRunURLConnection(url);
        }
    };
    private File file;
    private String entry;

    public JRunURLConnection(URL url) {
        super(url);
        String path = url.getFile();
        file = new File(path);
        int jar = path.indexOf(".jar/");
        if (!file.exists() && jar != -1) {
            file = new File(path.substring(0, jar + ".jar".length()));
            entry = path.substring(jar + ".jar/".length());
        }
    }

    /**
     * Whether the file, or the entry in its jar, is there.
     */
    public boolean exists() {
        if (entry == null) {
            return file.exists();
        }
        try {
            return readEntry() != null;
        } catch (IOException e) {
            return false;
        }
    }

    private byte[] readEntry() throws IOException {
        ZipFile jar = new ZipFile(file);
        try {
            ZipEntry zipEntry = jar.getEntry(entry);
            if (zipEntry == null) {
                return null;
            }
            InputStream in = jar.getInputStream(zipEntry);
            byte[] data = in.readAllBytes();
            in.close();
            return data;
        } finally {
            jar.close();
        }
    }

    public void connect() {
        connected = true;
    }

    public InputStream getInputStream() throws IOException {
        if (entry == null) {
            return new FileInputStream(file);
        }
        byte[] data = readEntry();
        if (data == null) {
            throw new IOException("No entry " + entry + " in " + file);
        }
        return new ByteArrayInputStream(data);
    }

    public long getLastModified() {
        return file.lastModified();
    }

    /**
     * The file, or for a .jar itself, a ResourceContainer.
     */
    public Object getTargetResource() {
        if (entry == null && file.getName().endsWith(".jar")) {
            return new ResourceContainer() {
            };
        }
        return file;
    }
}
