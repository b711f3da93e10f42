/*
 * Maps each line of a generated Java source back to the JSP file and line it came from. The
 * constructor parses a comma-separated list of "pageIndex:jspLine" pairs into two parallel arrays,
 * and the getters look them up by generated line number, with the page index chosen from the files
 * array.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.scripting.LineNumberTable;
import cydarex.jrun.util.StringUtils;

import java.io.Serializable;
import java.util.StringTokenizer;

public class JSPLineNumberTable implements LineNumberTable, Serializable {
    private int[] jspLines;
    private int[] pageIndices;
    private String[] files;

    public JSPLineNumberTable(String lineTable, String[] files) {
        this.files = files;
        int n = StringUtils.occurrences(lineTable, ',');
        this.jspLines = new int[n + 1];
        this.pageIndices = new int[n + 1];
        StringTokenizer st = new StringTokenizer(lineTable, ",");
        int timesThrough = 0;
        while (st.hasMoreTokens()) {
            String lineRef = st.nextToken();
            int colonIndex = lineRef.indexOf(':');
            this.pageIndices[timesThrough] = Integer.valueOf(lineRef.substring(0, colonIndex)).intValue();
            this.jspLines[timesThrough] = Integer.valueOf(lineRef.substring(colonIndex + 1)).intValue();
            timesThrough++;
        }
    }

    public String getSourceFile(int line) {
        return files[pageIndices[line]];
    }

    public int getSourceLine(int line) {
        return jspLines[line];
    }
}
