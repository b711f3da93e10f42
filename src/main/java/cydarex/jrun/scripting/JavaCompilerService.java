/*
 * Splits the compiler command on whitespace, fills the markers into each word, runs the command as
 * a child process and reads its merged output line by line. Each line is both kept for the
 * exception message and tried as an error line, so CompilationFailedException carries the full
 * text and the parsed errors together. Only the exit status decides failure: a nonzero status
 * throws even when no line parsed, and a zero status returns even if some did. The class path
 * starts as the running JVM's own class path.
 */
package cydarex.jrun.scripting;

import cydarex.jrun.CompilationFailedException;
import cydarex.jrun.CompilerError;
import cydarex.jrun.JavaCompiler;
import cydarex.jrun.ServletService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Compiles pages by running a compiler command. In the command %c stands for the class path, %d
 * for the output directory and %f for the .java file. The engine loads it as a service; JSPC
 * creates it directly.
 */
public class JavaCompilerService extends ServletService implements JavaCompiler {
    public static final String DEFAULT_COMPILER_SPEC = "javac -classpath %c -d %d %f";
    private String compilerSpec;
    private String classpath = System.getProperty("java.class.path");

    public JavaCompilerService() {
        this(null);
    }

    public JavaCompilerService(String compilerSpec) {
        this.compilerSpec = (compilerSpec == null) ? DEFAULT_COMPILER_SPEC : compilerSpec;
    }

    public void compile(String javaFile, String outputDir) throws CompilationFailedException, IOException {
        // Splitting happens before substitution, so a class path or file name containing spaces
        // still stays one argument.
        StringTokenizer st = new StringTokenizer(compilerSpec);
        String[] command = new String[st.countTokens()];
        for (int i = 0; i < command.length; i++) {
            String arg = st.nextToken();
            arg = replace(arg, "%c", classpath);
            arg = replace(arg, "%d", outputDir);
            // With the default command, an output directory "/out" and file "/out/A.java" give
            // javac, -classpath, the class path, -d, /out, /out/A.java.
            command[i] = replace(arg, "%f", javaFile);
        }
        // Merging standard error into standard output lets one reader see the compiler's messages,
        // whichever stream it uses.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuffer output = new StringBuffer();
        Vector errors = new Vector();
        String line;
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        while ((line = reader.readLine()) != null) {
            output.append(line).append(System.getProperty("line.separator"));
            CompilerError error = parseError(line);
            if (error != null) {
                errors.addElement(error);
            }
        }
        int status;
        try {
            status = process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while compiling " + javaFile);
        }
        // The error list may be empty here when no output line matched the expected error form.
        if (status != 0) {
            throw new CompilationFailedException(output.toString(), errors);
        }
    }

    /**
     * Reads a "file.java:line: message" line of compiler output, or gives null for any other line.
     */
    static CompilerError parseError(String line) {
        // The first ".java:" is taken, so a Windows path such as C:\src\A.java:12: still finds the
        // line number after it.
        int fileEnd = line.indexOf(".java:");
        if (fileEnd == -1) {
            return null;
        }
        int lineStart = fileEnd + ".java:".length();
        int lineEnd = line.indexOf(':', lineStart);
        if (lineEnd == -1) {
            return null;
        }
        try {
            int lineNumber = Integer.parseInt(line.substring(lineStart, lineEnd));
            return new CompilerError(lineNumber, line.substring(lineEnd + 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String replace(String s, String marker, String value) {
        // Only the first occurrence of the marker in a word is replaced.
        int index = s.indexOf(marker);
        if (index == -1) {
            return s;
        }
        return s.substring(0, index) + value + s.substring(index + marker.length());
    }

    public String getClasspath() {
        return classpath;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }
}
