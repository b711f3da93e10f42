package cydarex.jrun.scripting;

/**
 * Maps a line of generated source back to the page file and line it came from.
 */
public interface LineNumberTable {
    String getSourceFile(int line);

    int getSourceLine(int line);
}
