/*
 * Gives the engine's JSP specification version, fixed at "1.1".
 */
package cydarex.jrun.jsp;

import javax.servlet.jsp.JspEngineInfo;

class JRunJspEngineInfo extends JspEngineInfo {
    public String getSpecificationVersion() {
        return "1.1";
    }
}
