/*
 * JspWriter that sends all output to the JRunPrintWriter taken from the servlet response and sizes
 * the response buffer to match. Every print, println and write variant turns its argument into a
 * String and funnels it through print(String). When autoFlush is off, that method rejects any
 * string longer than the space left in the buffer. init must run before output, because it binds
 * the response and writer that every other method uses.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.servlet.JRunPrintWriter;
import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * JRunJspWriter is our implementation of JspWriter, an abstract class that extends java.io.Writer.
 *
 */
public class JRunJspWriter extends JspWriter {
    /**
     * Resource key for the message used when clear is called after output has been committed.
     */
    private static final String CLEAR_AFTER_FLUSH = "JRunJspWriter.ClearAfterFlush";

    private ServletResponse response;
    /**
     * Cast from response.getWriter(), so the response must return a JRunPrintWriter.
     */
    private JRunPrintWriter jrunPrintWriter;
    
   
    protected JRunJspWriter(ServletResponse response, int bufSize, boolean autoFlush) throws IOException {
        super(bufSize, autoFlush);
        init(response, bufSize, autoFlush);
    }

    /**
     * Sets the inherited bufferSize and autoFlush fields and binds the response. Calling it again
     * rebinds the writer to another response.
     */
    void init(ServletResponse response, int bufSize, boolean autoFlush) throws IOException {
        this.bufferSize = bufSize;
        this.autoFlush = autoFlush;
        this.response = response;
        // Unlike the plain PrintWriter type, JRunPrintWriter offers clear, getRemaining and
        // writeEx.
        jrunPrintWriter = (JRunPrintWriter)response.getWriter();
        response.setBufferSize(bufSize);
    }

    public void clear() throws IOException {
        // Once the response is committed, discarding the buffer would leave the client with
        // partial output, so clear fails. clearBuffer makes no such check.
        if (response.isCommitted()) {
            throw new IOException(RB.getString(this, CLEAR_AFTER_FLUSH));
        }
        
        clearBuffer();
    }

    public void clearBuffer() {
        jrunPrintWriter.clear();
    }

    public void close() throws IOException {
        jrunPrintWriter.close();
    }

    public void flush() throws IOException {
        jrunPrintWriter.flush();
    }

    /**
     * Returns -1 before init has bound a writer.
     */
    public int getRemaining() {
        return (jrunPrintWriter == null ? -1 : jrunPrintWriter.getRemaining());
    }

    public void newLine() throws IOException {
        print(JRunPrintWriter.NEWLINE);
    }

    public void print(char c) throws IOException {
        this.print(String.valueOf(c));
    }

	public void print(double d) throws IOException {
        this.print(String.valueOf(d));
    }

	public void print(float f) throws IOException {
        this.print(String.valueOf(f));
	}

	public void print(int i) throws IOException {
        this.print(String.valueOf(i));
	}

	public void print(long l) throws IOException {
        this.print(String.valueOf(l));
	}

    public void print(Object obj) throws IOException {
        this.print(obj == null ? "null" : obj.toString());
    }

    public void print(String s) throws IOException {
        if (s == null) s = "null";

        // With autoFlush off, output must fit in the remaining buffer space. For example, 10 chars
        // left and an 11-char string throws, and nothing is written. With autoFlush on, the writer
        // is left to flush as needed.
        if (!autoFlush) {
            if (getRemaining() < (s.length())) throw new IOException(RB.getString(this, response.getLocale(), "JRunJspWriter.AutoFlushError"));
        }

        jrunPrintWriter.writeEx(s, 0, s.length());
    }

	public void print(boolean b) throws IOException {
        this.print(String.valueOf(b));
    }

    public void print(char[] s) throws IOException {
        this.print(String.copyValueOf(s));
    }

    public void println() throws IOException {
        this.newLine();
    }

    public void println(char c) throws IOException {
        // Holding the Writer lock keeps the value and its newline together when other println
        // calls on this writer run at the same time.
        synchronized (lock) {
            print(c);
            newLine();
        }
    }

	public void println(double d) throws IOException {
        synchronized (lock) {
            print(d);
            newLine();
        }
    }

	public void println(float f) throws IOException {
        synchronized (lock) {
            print(f);
            newLine();
        }
	}

	public void println(int i) throws IOException {
        synchronized (lock) {
            print(i);
            newLine();
        }
	}

	public void println(long l) throws IOException {
        synchronized (lock) {
            print(l);
            newLine();
        }
	}

    public void println(Object obj) throws IOException {
        synchronized (lock) {
            print(obj);
            newLine();
        }
    }

    public void println(String s) throws IOException {
        synchronized (lock) {
            print(s);
            newLine();
        }
    }

	public void println(boolean b) throws IOException {
        synchronized (lock) {
            print(b);
            newLine();
        }
    }

    public void println(char[] s) throws IOException {
        synchronized (lock) {
            print(s);
            newLine();
        }
    }

    /**
     * The int is cast to char, so only its low 16 bits are written.
     */
    public void write(int i) throws IOException {
        write(new char[] { (char)i});
    }

    public void write(String s) throws IOException {
        this.print(s);
    }

    public void write(char[] buffer) throws IOException {
        this.print(buffer);
    }

    public void write(char[] buffer, int off, int len) throws IOException {
        // Copies len chars starting at off into a String and prints it, so the same buffer-space
        // check applies.
        this.print(String.copyValueOf(buffer, off, len));
    }
}
