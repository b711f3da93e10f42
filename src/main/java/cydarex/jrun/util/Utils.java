package cydarex.jrun.util;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class Utils {
    /**
     * The canonical form of a file path, or its absolute form when that cannot be had.
     */
    public static String getCanonicalPath(String path) {
        File f = new File(path);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * The path of the page being run: the included page's during an include, else the request's.
     */
    public static String getServletPath(HttpServletRequest request) {
        String path = (String) request.getAttribute("javax.servlet.include.servlet_path");
        if (path == null) {
            path = request.getServletPath();
        }
        return path;
    }
}
