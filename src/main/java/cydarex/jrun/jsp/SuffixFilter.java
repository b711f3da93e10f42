package cydarex.jrun.jsp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;

public class SuffixFilter implements FilenameFilter {

  private String suffix;

  public SuffixFilter(String suffix) {
    this.suffix = suffix;
  }

  @Override
  public boolean accept(File dir, String name) {
    // The match is a case-sensitive suffix test. With a suffix of ".jsp", a name that is exactly
    // ".jsp" is also accepted, as are directories.
    return name.endsWith(suffix);
  }

  /**
   * Expands wildcards in suffix given by file name.
   * @param initialFileName a file name with a "*" wildcard as the last
   *   character before the extension, i.e. "/foo/bar/baz/*.jsp"
   */
  public static Vector expandSuffixWildCard(String initialFileName) {
    Vector results = new Vector();
    expandSuffixWildCard(initialFileName, results);
    return results;
  }

  /**
   * Expands wildcards in suffix given by file name.
   * @param initialFileName a file name with a "*" wildcard as the last
   *   character before the extension, i.e. "/foo/bar/baz/*.jsp"
   * @param accumulator a vector in which to place the wildcard matches; nothing is added
   *   when the name contains no wildcard
   */
  public static void expandSuffixWildCard(String initialFileName, Vector accumulator) {
    final int lastStarIndex = initialFileName.lastIndexOf("*");
    if (lastStarIndex == -1) {
      return;
    }
    final File directory =
            new File(initialFileName.substring(0, lastStarIndex));
    final String[] fileNames =
            directory.list( new SuffixFilter(initialFileName.substring(lastStarIndex+1)) );
    // list returns null when the path is not a readable directory, and then nothing is added.
    if (fileNames != null) {
      for (int suffixCount = 0; suffixCount < fileNames.length; ++suffixCount) {
        String directoryName = null;
        try {
          directoryName = directory.getCanonicalPath();
        } catch (IOException e) {
          // The absolute path may end with a separator. It is trimmed so the join below does not
          // double it.
          directoryName = directory.getAbsolutePath();
          if (directoryName.endsWith(File.separator)) {
            directoryName = directoryName.substring(0, directoryName.length()-1);
          }
        }
        accumulator.addElement( new StringBuffer( directoryName )
                .append(File.separatorChar)
                .append( fileNames[suffixCount] )
                .toString() );
      }
    }
  }
}
