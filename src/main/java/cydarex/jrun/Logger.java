package cydarex.jrun;

/**
 * A named log. Debug messages go to standard error while debugging is enabled.
 */
public class Logger {
    private String name;
    private boolean debugEnabled = false;

    Logger(String name) {
        this.name = name;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void logDebug(String message) {
        System.err.println(name + ": " + message);
    }
}
