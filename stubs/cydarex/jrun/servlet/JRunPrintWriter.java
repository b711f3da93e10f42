// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the
// response's buffered writer.
package cydarex.jrun.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public abstract class JRunPrintWriter extends PrintWriter {
    public static final String NEWLINE = System.getProperty("line.separator");

    protected JRunPrintWriter(Writer out) {
        super(out);
    }

    public abstract void writeEx(String s, int off, int len) throws IOException;

    public abstract int getRemaining();

    public abstract void clear();
}
