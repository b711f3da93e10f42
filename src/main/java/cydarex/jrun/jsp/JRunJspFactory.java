/*
 * JspFactory that hands out JRunPageContext objects and engine information. A context already tied
 * to a wrapped request is reused; otherwise a new one is made. Either way it is initialized before
 * being returned.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.servlet.RequestWrapper;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class JRunJspFactory extends JspFactory
{
   JRunJspFactory() {}

   /**
    * Created once per factory and returned on every getEngineInfo call.
    */
   JspEngineInfo engineInfo = new JRunJspEngineInfo();

   public JspEngineInfo getEngineInfo()
   {
      return engineInfo;
   }

   /**
    * Reuses the page context attached to a wrapped request when possible,
    * otherwise creates a new one.
    */
   public PageContext getPageContext(Servlet s,
     ServletRequest req, ServletResponse resp,
     String errPageURL, boolean needsSession, int bufSize,
     boolean autoflush)
   {
      PageContext pc = null;
      // Only a RequestWrapper can supply an existing context; any other request gets a new
      // context.
      if (req instanceof RequestWrapper)
         pc = JRunPageContext.getPageContext((RequestWrapper) req,
            s.getServletConfig().getServletContext());
      else
         pc = new JRunPageContext(s.getServletConfig().getServletContext());
      try {
         pc.initialize(s, req, resp, errPageURL, needsSession, 
                       bufSize, autoflush);
      }
      catch (IOException ioe) {
         // getPageContext cannot declare IOException, so a failed initialize becomes an unchecked
         // exception.
         throw new RuntimeException("Initialize threw IOException: " + ioe);
      }
      return pc;
   }

   public void releasePageContext(PageContext pc)
   {
      // Release is delegated to the context itself.
      pc.release();
   }
}
