package cydarex.jrun.util;

import java.util.StringTokenizer;

public class StringUtils {
    /**
     * The value of a parameter of a header such as "text/html; charset=UTF-8", with any quotes
     * taken off, or null when the header has no such parameter. Names are matched ignoring case.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(header, ";");
        if (st.hasMoreTokens()) {
            st.nextToken(); // the header's value itself
        }
        while (st.hasMoreTokens()) {
            String param = st.nextToken();
            int eq = param.indexOf('=');
            if (eq != -1 && param.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = param.substring(eq + 1).trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    public static int occurrences(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * True for a character that may follow a backslash in Java source: b t n f r " ' \ u and the
     * octal digits.
     */
    public static boolean isJavaEscape(char c) {
        return "btnfr\"'\\u01234567".indexOf(c) != -1;
    }
}
