package cydarex.jrun;

import java.io.IOException;

/**
 * Compiles the Java source of a translated page.
 */
public interface JavaCompiler {
    void compile(String javaFile, String outputDir) throws CompilationFailedException, IOException;

    String getClasspath();

    void setClasspath(String classpath);
}
