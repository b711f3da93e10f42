package cydarex.jrun.jsp;

import javax.servlet.jsp.HttpJspPage;

/**
 * What every compiled page is. The page names the translation version it was made by, the files
 * it was made from (the page and every file it includes, as URIs, a null ending the list) and
 * their modification times at translation, so JSPServlet can tell when to translate it again.
 */
public interface JRunJspPage extends HttpJspPage {
    int __getTranslationVersion();

    String[] __getDependencies();

    long[] __getLastModifiedTimes();
}
