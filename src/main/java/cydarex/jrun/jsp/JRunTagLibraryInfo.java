/*
 * Reads a tag library descriptor resource from the servlet context, parses it into a DOM document,
 * and fills the inherited TagLibraryInfo fields with the library's details and one TagInfo per
 * tag, each carrying its TagAttributeInfo array. The constructor drives the whole path: it opens
 * the stream, parses under the class lock with an entity resolver built from the DTD mappings,
 * then calls initialize, which calls buildTagInfo, which calls buildAttributeInfo, all reading
 * text through getChildElementData. Any failure while reading, parsing or building reaches the
 * caller as a ParseException naming the location. The static resolveTLDLocation maps a taglib URI
 * to a descriptor path before any instance exists, and toString dumps the parsed result.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.ServletService;
import cydarex.jrun.servlet.JRunURLConnection;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.SAXReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JRunTagLibraryInfo extends TagLibraryInfo
{
    /**
     * One builder is shared by all instances, and each constructor installs its own entity
     * resolver on it and parses while holding the class's lock. If creation fails, docBuilder
     * stays null and every later construction fails with a ParseException.
     */
    private static DocumentBuilder docBuilder;
    /**
     * Used for reading the descriptor, DTD mappings and loading TagExtraInfo classes; buildTagInfo
     * casts it to ServletLoader, so a context that is not one fails as soon as a tag names a
     * teiclass.
     */
    private ServletContext context;
    private String location;
    private Logger logger;

    static
    {
        try
        {
            docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch ( Exception e )
        {
            System.err.println( "Error: " + e );
        }
    }

    /**
     * location is a resource path inside the servlet context; if getResourceAsStream returns null,
     * DocumentBuilder.parse throws IllegalArgumentException for the null stream, which the catch
     * below turns into a ParseException.
     */
    JRunTagLibraryInfo( String prefix, String uri, TranslationContext cxt, String location )
    throws IOException, ParseException
    {
        super( prefix, uri );
        this.context = cxt.getServletContext();
        this.location = location;
        this.logger = LogManager.getLogger( "jsp" );

        InputStream tld = null;
        try
        {
            tld = context.getResourceAsStream(location);
            Document doc;
            // Setting the resolver and parsing must both happen under the lock, because the
            // builder is shared; otherwise another thread could swap in its own resolver between
            // the two calls.
            synchronized ( JRunTagLibraryInfo.class )
            {
                docBuilder.setEntityResolver( new SAXReader( getDtdMappings() ) );

                doc = docBuilder.parse( tld );
            }
            // Runs outside the lock since the parsed document belongs to this call alone; a
            // ParseException it throws is caught below and re-wrapped with the location.
            initialize( doc );
        }
        catch ( Exception e )
        {
            // Catching Exception also covers unchecked failures such as a ClassCastException from
            // the ServletLoader cast or a NullPointerException from an empty element.
            throw new ParseException( RB.getString(this, "JRunTagLibraryInfo.ErrorParsingTLD", location,
                                                                      e.getMessage() ) );
        }
        finally
        {
            if ( tld != null )
            {
                try
                {
                    tld.close();
                }
                catch ( IOException ignored ) { }
            }
        }
    }

    /**
     * Only the exact text "true" sets required or rtexprvalue, so "True" or "yes" yields false; a
     * missing name or type element leaves that value null.
     */
    private TagAttributeInfo buildAttributeInfo( Element node )
    {
        String name = null;
        String type = null;
        boolean required = false;
        boolean canBeRTE = false;

        name = getChildElementData( node, "name" );
        type = getChildElementData( node, "type" );

        if ( "true".equals( getChildElementData( node, "required" ) ) )
        {
            required = true;
        }
        if ( "true".equals( getChildElementData( node, "rtexprvalue" ) ) )
        {
            canBeRTE = true;
        }

        return new TagAttributeInfo( name, required, type, canBeRTE );
    }

    private TagInfo buildTagInfo( Element node )
    throws ParseException
    {
        String tagName = getChildElementData( node, "name" );
        String tagClass = getChildElementData( node, "tagclass" );
        String bodycontent = getChildElementData( node, "bodycontent" );
        String infoString = getChildElementData( node, "info" );
        String teiClass = getChildElementData( node, "teiclass" );

        TagExtraInfo tei = null;

        // The TagExtraInfo class is only loaded when teiclass is present; each of the three
        // checked failures becomes a ParseException naming both the class and the tag.
        if ( teiClass != null )
        {
            try
            {
                tei = (TagExtraInfo) ( (ServletLoader) this.context ).loadClass( teiClass )
                .newInstance();
            }
            catch ( ClassNotFoundException cnfe )
            {
                throw new ParseException( RB.getString(this, "JRunTagLibraryInfo.TEIClassNotFound",
                                                    teiClass, tagName ) );
            }
            catch ( InstantiationException e )
            {
                throw new ParseException( RB.getString(this, "JRunTagLibraryInfo.TEIInitException",
                                                    teiClass, tagName,
                                                    e.getMessage() ) );
            }
            catch ( IllegalAccessException iae )
            {
                throw new ParseException( RB.getString(this, "JRunTagLibraryInfo.TEIInitException",
                                                    teiClass, tagName,
                                                    iae.getMessage() ) );
            }

        }

        // getElementsByTagName searches all descendants, so every attribute element nested
        // anywhere under this tag is collected, in document order.
        NodeList attributes = node.getElementsByTagName( "attribute" );

        TagAttributeInfo[] attInfo = new TagAttributeInfo[ attributes.getLength() ];

        for ( int i = 0; i < attInfo.length; i++ )
        {
            attInfo[ i ] = buildAttributeInfo( (Element) attributes.item( i ) );
        }

        // Matching ignores case and anything else, including a missing element, becomes "JSP":
        // "Empty" gives "EMPTY", "tagDependent" gives "TAGDEPENDENT", null gives "JSP".
        if ( "tagdependent".equalsIgnoreCase( bodycontent ) )
        {
            bodycontent = "TAGDEPENDENT";
        }
        else if ( "empty".equalsIgnoreCase( bodycontent ) )
        {
            bodycontent = "EMPTY";
        }
        else
        {
            bodycontent = "JSP";
        }

        return new TagInfo( tagName, tagClass, bodycontent, infoString, this, tei, attInfo );

    }
    
    /**
     * Returns the text of the first matching descendant, not just a direct child, so on the root
     * element a missing library-level info would pick up the first tag's info. An element with no
     * children, such as an empty info element, makes getFirstChild return null and the call throw
     * NullPointerException.
     */
    private String getChildElementData( Element node, String name )
    {
        NodeList nl = node.getElementsByTagName( name );

        if ( nl.getLength() == 0 )
        {
            return null;
        }
        return nl.item( 0 ).getFirstChild().getNodeValue();
    }
    
	/**
	 * Collects init parameters of the wrapped application context whose names start with the
	 * prefix, keyed by the remainder: "webapp.dtd-mapping.abc" becomes key "abc". The value is
	 * read through this.context rather than the wrapped one. Returns an empty set when the context
	 * is not a ServletService or has no wrapped context.
	 */
	protected Properties getDtdMappings()
	{
		Properties properties = new Properties();

		if( context != null )
		{
			if( context instanceof ServletService )
			{
				ServletContext app = ((ServletService) context).getServletContext();

				if( app != null )
				{
					String prefix = "webapp.dtd-mapping.";
					Enumeration names = app.getInitParameterNames();

					while( names.hasMoreElements() )
					{
						String key = (String) names.nextElement();

						if( key.startsWith( prefix ) )
						{
							properties.put( key.substring( prefix.length() ), context.getInitParameter( key ) );
						}
					}
				}
			}
		}

		return properties;
	}

    public String getLocation() 
    {
        return location;
    }

	/**
	 * The uri field is only replaced when the descriptor has a uri element, so otherwise the
	 * constructor's uri stays; tags is always assigned, possibly as an empty array.
	 */
	private void initialize( Document document ) throws ParseException
	{
		Element node = document.getDocumentElement();
		super.info = getChildElementData( node, "info" );
		super.jspversion = getChildElementData( node, "jspversion" );
		super.shortname = getChildElementData( node, "shortname" );
		super.tlibversion = getChildElementData( node, "tlibversion" );
		String uri = getChildElementData( node, "uri" );
		if( uri != null )
		{
			super.uri = uri; 
		}

		NodeList tags = node.getElementsByTagName( "tag" );

		super.tags = new TagInfo[ tags.getLength() ];

		for( int i = 0; i < super.tags.length; i++ )
		{
		   super.tags[ i ] = buildTagInfo( (Element) tags.item( i ) );
		}
	}

	/**
	 * A context init parameter "web-app.taglib-uri." plus the uri takes precedence; otherwise an
	 * absolute uri is used as is and a relative one goes through expandURI. Returns null when the
	 * resource does not exist or cannot be opened.
	 */
	public static String resolveTLDLocation( String prefix, String uri, TranslationContext cxt )
	{
		ServletContext context = cxt.getServletContext();

		// Taglib URI mapping from the context init parameters
		String tldName = context.getInitParameter( "web-app.taglib-uri." + uri );
		if( tldName == null )
		{
			tldName = uri;
			if( !uri.startsWith("/") )
				tldName = cxt.expandURI(uri);
		}

		try
		{
			URL url = context.getResource( tldName );

			if( url == null )
			{
				return null;
			}

	        // resolve the target resource behind the JRun URL handler
            URLConnection c = url.openConnection();
            // Connected before its target resource is read; an IOException here, like a
            // MalformedURLException, ends in a null result.
            c.connect();

            Object resource = (c instanceof JRunURLConnection) ? ((JRunURLConnection) c).getTargetResource() : null;
            // When the path names a container, the descriptor must sit at META-INF/taglib.tld
            // inside it: "/lib/tags" becomes "/lib/tags/META-INF/taglib.tld" if that exists, else
            // the result is null.
            if (resource instanceof ResourceContainer)
            {
                // a container: use its META-INF/taglib.tld if present
                String metaTld = tldName + "/META-INF/taglib.tld";
                if (context.getResource( metaTld ) != null)
                {
                    tldName = metaTld;
                }
                else
                {
                    tldName = null;
                }
            }
        }
        catch (MalformedURLException e)
        {
            tldName = null; // invalid URL
        }
        catch (IOException e)
        {
            tldName = null; // not found
        }
        
        if (tldName != null)
        {
            if (LogManager.getLogger().isDebugEnabled())
            {
                LogManager.getLogger().logDebug((RB.getString(JRunTagLibraryInfo.class, "JRunTagLibraryInfo.ResolvedTLD", uri, tldName)));
            }
        }

        return tldName;
	}

    /**
     * Writes a header with the attribute count, then four lines per attribute; attributes must not
     * be null.
     */
    public void tagAttributesToString( String name, TagAttributeInfo[] attributes, PrintWriter writer )
    {
        writer.print( "\t\t-----------  " );
        writer.print( name + " Attributes: " + attributes.length );
        writer.println( "  -----------" );

        for ( int i = 0; i < attributes.length; i++ )
        {
            writer.println( "\t\t  Name: " + attributes[ i ].getName() );
            writer.println( "\t\t  Type: " + attributes[ i ].getTypeName() );
            writer.println( "\t\t  Required?: " + attributes[ i ].isRequired() );
            writer.println( "\t\t  Run Time Expression?: " + attributes[ i ].canBeRequestTime() );
        }
    }

    /**
     * The TagExtraInfo line and the attribute block are written only when those values are
     * present.
     */
    public void tagToString( TagInfo tagInfo, PrintWriter writer )
    {
        writer.println( "\t -------------------------" );
        writer.print( "\t Name: " );
        writer.println( tagInfo.getTagName() );
        writer.print( "\t Info: " );
        writer.println( tagInfo.getInfoString() );
        writer.print( "\t Class: " );
        writer.println( tagInfo.getTagClassName() );
        writer.print( "\t BodyContent: " );
        writer.println( tagInfo.getBodyContent() );
        if ( tagInfo.getTagExtraInfo() != null )
        {
            writer.println( "\t TagExtraInfo: " + tagInfo.getTagExtraInfo().getClass().getName() );
        }
        if ( tagInfo.getAttributes() != null )
        {
            tagAttributesToString( tagInfo.getTagName(), tagInfo.getAttributes(), writer );
        }
    }

    /**
     * Relies on tags being non-null, which initialize guarantees once the constructor has
     * completed.
     */
    public String toString()
    {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter( sw );

        writer.println( "" );
        writer.println( "-------------------------" );
        writer.println( "" );
        writer.print( "Info: " );
        writer.println( this.info );
        writer.print( "Version: " );
        writer.println( this.tlibversion );
        writer.print( "Prefix: " );
        writer.println( this.prefix );
        writer.print( "URI: " );
        writer.println( this.uri );
        writer.print( "JSP Version: " );
        writer.println( this.jspversion );
        writer.print( "----------  " );
        writer.print( "Tags: " );
        writer.print( this.tags.length );
        writer.println( "  ----------" );
        for ( int i = 0; i < this.tags.length; i++ )
        {
            tagToString( this.tags[ i ], writer );
        }

        return sw.toString();
    }
}
