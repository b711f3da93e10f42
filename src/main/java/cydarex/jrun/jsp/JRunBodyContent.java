/*
 * Collects everything written to it in a growable in-memory character buffer with no size limit.
 * Each print overload turns its value into a String and ends in print(String); each println is
 * that print followed by newLine. reset, clear and clearBuffer all empty the buffer, while
 * getString, getReader and writeOut read it and leave it as it is, so the same text can be read
 * more than once.
 */
package cydarex.jrun.jsp;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The body of a tag, kept in memory until the tag writes it out. A body inside this one comes
 * from pushBody, which makes it once and hands the same one out again after.
 */
public class JRunBodyContent extends BodyContent {
    /**
     * Holds the body text; CharArrayWriter grows as needed, so writes never fail for lack of
     * space.
     */
    private CharArrayWriter buffer = new CharArrayWriter();
    /**
     * Made on the first pushBody call and kept afterwards.
     */
    private JRunBodyContent nested;

    public JRunBodyContent(JspWriter enclosing) {
        // The enclosing writer is kept by BodyContent and returned by its getEnclosingWriter.
        super(enclosing);
    }

    public JRunBodyContent pushBody() {
        if (nested == null) {
            // The nested body encloses this one, so its text is written into this buffer when it
            // is written out.
            nested = new JRunBodyContent(this);
        }
        // Later calls return this same object, holding whatever its buffer already contains.
        return nested;
    }

    public void reset() {
        buffer.reset();
    }

    public Reader getReader() {
        // toCharArray copies the text, so the reader sees what was written so far and nothing
        // written later.
        return new CharArrayReader(buffer.toCharArray());
    }

    public String getString() {
        return buffer.toString();
    }

    public void writeOut(Writer out) throws IOException {
        // Copies the text to out without emptying the buffer.
        buffer.writeTo(out);
    }

    public void write(char[] chars, int off, int len) {
        buffer.write(chars, off, len);
    }

    public void clear() {
        reset();
    }

    public void clearBuffer() {
        reset();
    }

    public void close() {
    }

    public int getRemaining() {
        return 0;
    }

    public void newLine() throws IOException {
        // Uses the platform separator, so a line ends with "\n" on Unix and "\r\n" on Windows.
        print(System.getProperty("line.separator"));
    }

    public void print(String s) {
        // A null string is written as the four characters "null", like PrintWriter.
        if (s == null) s = "null";
        buffer.write(s, 0, s.length());
    }

    public void print(boolean b) {
        print(String.valueOf(b));
    }

    public void print(char c) {
        print(String.valueOf(c));
    }

    public void print(int i) {
        print(String.valueOf(i));
    }

    public void print(long l) {
        print(String.valueOf(l));
    }

    public void print(float f) {
        print(String.valueOf(f));
    }

    public void print(double d) {
        print(String.valueOf(d));
    }

    public void print(char[] s) {
        // A null array throws NullPointerException from the String constructor.
        print(new String(s));
    }

    public void print(Object obj) {
        // String.valueOf gives "null" for a null object, so that case reaches print(String)
        // already converted.
        print(String.valueOf(obj));
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(String s) throws IOException {
        print(s);
        newLine();
    }

    public void println(boolean b) throws IOException {
        print(b);
        newLine();
    }

    public void println(char c) throws IOException {
        print(c);
        newLine();
    }

    public void println(int i) throws IOException {
        print(i);
        newLine();
    }

    public void println(long l) throws IOException {
        print(l);
        newLine();
    }

    public void println(float f) throws IOException {
        print(f);
        newLine();
    }

    public void println(double d) throws IOException {
        print(d);
        newLine();
    }

    public void println(char[] s) throws IOException {
        print(s);
        newLine();
    }

    public void println(Object obj) throws IOException {
        print(obj);
        newLine();
    }
}
