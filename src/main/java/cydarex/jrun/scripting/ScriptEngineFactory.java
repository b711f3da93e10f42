package cydarex.jrun.scripting;

import javax.servlet.ServletConfig;

/**
 * Knows the scripting languages that pages may be written in. Java is the only one: its pages
 * are compiled by JavaCompilerService, so there is no engine to set up.
 */
public class ScriptEngineFactory {
    public static void init(ServletConfig config) {
    }

    public static boolean supportsLanguage(String language) {
        return "java".equals(language);
    }
}
