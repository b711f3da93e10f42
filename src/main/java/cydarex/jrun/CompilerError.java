package cydarex.jrun;

/**
 * One error reported by the compiler: the line of the generated source and the message.
 */
public class CompilerError {
    private int lineNumber;
    private String errorMessage;

    public CompilerError(int lineNumber, String errorMessage) {
        this.lineNumber = lineNumber;
        this.errorMessage = errorMessage;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
