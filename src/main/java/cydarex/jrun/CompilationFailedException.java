package cydarex.jrun;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Thrown by a JavaCompiler when a source file does not compile. It holds one CompilerError for
 * each error the compiler reported, and the compiler's whole output as its message.
 */
public class CompilationFailedException extends Exception {
    private Vector errors;

    public CompilationFailedException(String output, Vector errors) {
        super(output);
        this.errors = errors;
    }

    public Enumeration getErrors() {
        return errors.elements();
    }
}
