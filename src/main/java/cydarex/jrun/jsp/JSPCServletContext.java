/*
 * Provides a ServletContext and ServletLoader backed by a directory on disk: getRealPath,
 * getResource and getResourceAsStream resolve paths against the document root, and loadClass uses
 * Class.forName. Every other method returns null or zero or does nothing, so callers get no
 * attributes, init parameters, dispatchers or servlets from it.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.ServletLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

class JSPCServletContext
    implements ServletContext, ServletLoader
{
    private String docroot;

    /**
     * A root without a leading slash is made absolute, so "web" becomes "/web"; a null root throws
     * NullPointerException.
     */
    public JSPCServletContext( String docroot )
    {
        if ( !docroot.startsWith( "/" ) )
        {
            docroot = '/' + docroot;
        }
        this.docroot = docroot;
    }

    public void destroyAll()
    {}

    public Object getAttribute( String name )
    {
        return null;
    }

    public Enumeration getAttributeNames()
    {
        return null;
    }

    public ServletContext getContext( String contextPath )
    {
        return null;
    }

    public String getInitParameter( String name )
    {
        return null;
    }

    public Enumeration getInitParameterNames()
    {
        return null;
    }

    public Calendar getLastRequestTime( String uri )
    {
        return null;
    }

    public Enumeration getLoadedServletNames()
    {
        return null;
    }

    public int getMajorVersion()
    {
        return 0;
    }

    public String getMimeType( String file )
    {
        return null;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public RequestDispatcher getNamedDispatcher( String name )
    {
        return null;
    }

    /**
     * Joins the path to the root as a child and canonicalizes it: "/web" and "/a/../b.jsp" give
     * "/web/b.jsp"; if canonicalizing fails, the plain joined path is returned.
     */
    public String getRealPath( String path )
    {
        File f = new File( docroot, path );

        try
        {
            return f.getCanonicalPath();
        }
        catch ( IOException e )
        {
            return f.getPath();
        }
    }

    public RequestDispatcher getRequestDispatcher( String path )
    {
        return null;
    }

    public URL getResource( String path )
    throws MalformedURLException
    {
        File f = new File( this.docroot + path );
        if ( !f.exists() )
        {
            return null;
        }

        return new URL( "file://" + this.docroot + path );
    }

    /**
     * Any failure, from building the URL or opening the stream, results in null instead of an
     * exception.
     */
    public InputStream getResourceAsStream( String path )
    {
        InputStream is;

        try
        {
            URL url = getResource( path );
            is = ( url != null ) ? url.openStream() : null;
        }
        catch ( Exception e )
        {
            is = null;
        }

        return is;
    }

    public String getServerInfo()
    {
        return null;
    }

    public Servlet getServlet( String name )
    {
        return null;
    }

    public Enumeration getServletNames()
    {
        return null;
    }

    public Servlet getServletReference( String uri )
    throws ServletException
    {
        return null;
    }

    public Enumeration getServlets()
    {
        return null;
    }

    public Calendar getTimeLoaded( String uri )
    {
        return null;
    }

    public Class loadClass( String className )
    throws ClassNotFoundException
    {
        return Class.forName( className );
    }

    public Servlet loadServlet( String uri )
    throws ServletException
    {
        return null;
    }

    public void log( Exception exception, String msg )
    {}

    public void log( String msg )
    {}

    public void log( String message, Throwable throwable )
    {}

    public Servlet reloadServlet( String uri )
    throws ServletException
    {
        return null;
    }

    public void removeAttribute( String name )
    {}

    public void setAttribute( String name, Object value )
    {}

    public void setUnavailable( UnavailableException unavailableException )
    {}

    public void unloadServlet( String uri )
    throws ServletException
    {}
}
