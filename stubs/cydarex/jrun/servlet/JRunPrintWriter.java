// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): the
// response's buffered writer.
package cydarex.jrun.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Keeps what is written in a buffer of the response's buffer size and writes it to out when the
 * buffer is full (auto flush) or flushed. out commits the response on its first write or flush.
 */
public class JRunPrintWriter extends PrintWriter {
    public static final String NEWLINE = System.getProperty("line.separator");
    private char[] buffer;
    private int count;

    public JRunPrintWriter(Writer out, int bufferSize) {
        super(out);
        buffer = new char[bufferSize];
    }

    /**
     * Like write, but gives the IOException of the stream to the caller.
     */
    public void writeEx(String s, int off, int len) throws IOException {
        synchronized (lock) {
            while (len > 0) {
                if (count == buffer.length) {
                    flushBuffer();
                    if (buffer.length == 0) {
                        out.write(s, off, len);
                        return;
                    }
                }
                int n = Math.min(len, buffer.length - count);
                s.getChars(off, off + n, buffer, count);
                count += n;
                off += n;
                len -= n;
            }
        }
    }

    public void write(String s, int off, int len) {
        try {
            writeEx(s, off, len);
        } catch (IOException e) {
            setError();
        }
    }

    public void write(char[] buf, int off, int len) {
        write(new String(buf, off, len), 0, len);
    }

    public void write(int c) {
        write(String.valueOf((char) c), 0, 1);
    }

    public void println() {
        write(NEWLINE, 0, NEWLINE.length());
    }

    public int getRemaining() {
        return buffer.length - count;
    }

    public int getBufferSize() {
        return buffer.length;
    }

    /**
     * What is already buffered stays; it is written out first when it does not fit the new size.
     */
    public void setBufferSize(int size) throws IOException {
        synchronized (lock) {
            if (count > size) {
                flushBuffer();
            }
            char[] newBuffer = new char[size];
            System.arraycopy(buffer, 0, newBuffer, 0, count);
            buffer = newBuffer;
        }
    }

    /**
     * Drops what is buffered.
     */
    public void clear() {
        count = 0;
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    /**
     * Writes the buffer out and commits the response.
     */
    public void flush() {
        try {
            synchronized (lock) {
                flushBuffer();
                out.flush();
            }
        } catch (IOException e) {
            setError();
        }
    }

    public void close() {
        try {
            synchronized (lock) {
                flushBuffer();
                out.close();
            }
        } catch (IOException e) {
            setError();
        }
    }
}
