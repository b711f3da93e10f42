/*
 * Runtime helpers that generated JSP page code calls. They create and register beans in page,
 * request, session or application scope, and read or write bean properties through BeanUtils,
 * turning request strings into typed values. They also instantiate tag handlers, check tag return
 * codes, derive class names from page paths, and map an exception thrown in _jspService back to a
 * JSP source line. Every failure report goes through makeException, which always throws a
 * ServletException, so code after a make*Exception call runs only when no error occurred. The only
 * shared state is the constant hexDigits table.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.scripting.LineNumberTable;
import cydarex.jrun.util.RB;

import java.beans.Beans;
import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * This class is used to provide a set of static utility
 * methods for the JSP compiler.
 */
public class JRunJSPStaticHelpers {
    /**
     * Lowercase hex digit for each nibble value 0 to 15, read by getCharAsChars.
     */
    static final char[] hexDigits = {
	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    
    /**
     * A return value of zero passes for any handler. Any other value must equal useClassic
     * exactly, or a ServletException is thrown naming the tag and line. useClassic also picks the
     * message: 1 selects the plain tag message and any other value the body tag message. For
     * example, retval 2 with useClassic 1 fails with the plain tag message.
     */
    public static final void checkStartVal(String tag, int retval, int useClassic, int lineno) 
    throws ServletException {
	if (retval == 0) {
	    return;
	}
        
	if (retval != useClassic) {
	    if (useClassic == 1) {
		throw new ServletException(RB.getString(JRunJSPStaticHelpers.class, "JRunJSPStaticHelpers.TagReturnedBadValue", tag, String.valueOf(lineno)));
	    } else {
		throw new ServletException(RB.getString(JRunJSPStaticHelpers.class, "JRunJSPStaticHelpers.BodyTagReturnedBadValue", tag, String.valueOf(lineno)));
	    }
	}
    }

    /**
     * Unsupported target types, including String and Short, return null. Boolean.valueOf yields
     * false for anything but "true" in any case. Character uses only the first char, so an empty
     * string throws StringIndexOutOfBoundsException. Numeric types throw NumberFormatException on
     * text they cannot parse. For example, (Integer.TYPE, "42") gives Integer 42.
     */
    public static Object convertString(Class c, String val) {
        if (c == Boolean.TYPE || c == Boolean.class)
            return Boolean.valueOf(val);
        else if (c == Byte.TYPE || c == Byte.class)
            return Byte.valueOf(val);
        else if (c == Character.TYPE || c == Character.class)
            return new Character(val.charAt(0));
        else if (c == Double.TYPE || c == Double.class)
            return Double.valueOf(val);
        else if (c == Integer.TYPE || c == Integer.class)
            return Integer.valueOf(val);
        else if (c == Float.TYPE || c == Float.class)
            return Float.valueOf(val);
        else if (c == Long.TYPE || c == Long.class)
            return Long.valueOf(val);
        else 
            return null;
    }
    
    /**
     * c must be an array class; the new array has c's component type and the same length as val.
     * For example, int[].class with {"1","2"} gives an int array {1, 2}.
     */
    public static Object convertStringArray(Class c, String[] val) {
        Object result = Array.newInstance(c.getComponentType(), val.length);

        for (int i = 0; i < val.length; i++) {
            // Array.set unwraps the boxed value into a primitive slot. If convertString returned
            // null for a primitive component, Array.set throws IllegalArgumentException.
            Array.set(result, i, convertString(c.getComponentType(), val[i]));
        }
        
        return result;
    }

    /**
     * Instantiates beanClass through its no-argument constructor. Any exception, checked or not,
     * is rethrown as a jsp:useBean ServletException carrying lineno.
     */
    private static void createBean(PageContext pc, String name, Class beanClass,
				   int scope, int lineno)
    throws ServletException {
	try {
	    Object instance = beanClass.newInstance();
	    pc.setAttribute(name, instance, scope);
            // The two-argument setAttribute stores in page scope, so the bean is also visible
            // under name on this page, whatever scope was requested.
            pc.setAttribute(name, instance);
	} catch (Exception e) {
	    makeUBException(e, lineno);
	}
    }
    
    /**
     * Like createBean, but it resolves beanName through java.beans.Beans using the page class's
     * loader. Beans.instantiate may return a deserialized instance as well as a newly constructed
     * one.
     */
    private static void createNamedBean(PageContext pc, String name,
					String beanName, int scope, int lineno)
    throws ServletException {
	try {
	    Class pageClass = pc.getPage().getClass();
	    Object instance = Beans.instantiate(pageClass.getClassLoader(), beanName);
	    pc.setAttribute(name, instance, scope);
            pc.setAttribute(name, instance);
	} catch (Exception e) {
	    makeUBException(e, lineno);
	}
    }
    
    /**
     * This routine is used by the generated JSP code to handle tag handlers
     */
    public static Tag createTagHandler(PageContext pc, String className) throws ServletException {
	Tag tag = null;

	try {
	    Class pageClass = pc.getPage().getClass();
	    // The handler class is loaded by the page's own class loader, not this class's. It is
	    // pushed on the JRunPageContext handler stack before being returned, so pc must be a
	    // JRunPageContext.
	    tag = (Tag)pageClass.getClassLoader().loadClass(className).newInstance();
	    ((JRunPageContext)pc).pushTagHandler(tag);
	} catch (RuntimeException re) {
	    // Runtime exceptions, including a ClassCastException from either cast, pass through
	    // unchanged. Only checked exceptions are wrapped with the class name.
	    throw re;
	} catch (Exception e) {
	    throw new ServletException(RB.getString(JRunJSPStaticHelpers.class, "JRunJSPStaticHelpers.TagHandlerCreateException", className), e);
	}
	return tag;
    }
    
    /**
     * Returns true when it created a new bean and false when one already existed under name.
     * Callers can use that to tell a new bean from an existing one.
     */
    public static boolean getAndSetBean(PageContext pc, 
					String name, 
					Class beanClass, 
					int scope,
					int lineno) 
    throws ServletException {
        if (scope == PageContext.APPLICATION_SCOPE) {
            // Locking the shared context makes the null check and the creation one step for every
            // caller that locks the same object. Without it, two requests could both see no bean
            // and each create one, and the second would replace the first.
            synchronized (pc.getServletContext()) {
                if (pc.getAttribute(name, scope) == null) {
                    createBean(pc, name, beanClass, scope, lineno);
                    return true;
                }
            }
            
            return false;
        } else if (scope == PageContext.SESSION_SCOPE) {
            synchronized (pc.getSession()) {
                if (pc.getAttribute(name, scope) == null) {
                    createBean(pc, name, beanClass, scope, lineno);
                    return true;
                }
            }

            return false;
        } else { /* request or page scope */
            // Page and request scope are per request, so no existence check is made: a bean is
            // always created and true is always returned.
            createBean(pc, name, beanClass, scope, lineno);
            return true;
        }
    }
    
    /**
     * Same check-then-create pattern and return value as getAndSetBean, but the bean comes from
     * createNamedBean and is resolved by name, not by Class.
     */
    public static boolean getAndSetNamedBean(PageContext pc, 
				     	     String name, 
				     	     String className, 
				     	     int scope,
				     	     int lineno)
    throws ServletException {
        if (scope == PageContext.APPLICATION_SCOPE) {
            synchronized (pc.getServletContext()) {
                if (pc.getAttribute(name, scope) == null) {
                    createNamedBean(pc, name, className, scope, lineno);
                    return true;
                }
            }
            
            return false;
        } else if (scope == PageContext.SESSION_SCOPE) {
            synchronized (pc.getSession()) {
                if (pc.getAttribute(name, scope) == null) {
                    createNamedBean(pc, name, className, scope, lineno);
                    return true;
                }
            }

            return false;
        } else { /* request or page scope */
            createNamedBean(pc, name, className, scope, lineno);
            return true;
        }
    }
 
    /**
     * Returns the property value's toString text. A property whose value is null renders as the
     * four-letter string "null". Every lookup failure becomes a jsp:getProperty ServletException.
     * For an InvocationTargetException, the getter's own exception is attached as the cause rather
     * than the wrapper.
     */
    public static String getBeanProperty(Object instance, String name, String propName, int lineno) 
    throws ServletException {
	// makeGPException always throws, so a null bean never reaches BeanUtils.
	if (instance == null) {
	    makeGPException(new IllegalArgumentException("Bean was null"), lineno);
	}
	Object returnVal = null;

	try {
	    returnVal = BeanUtils.getProperty(instance, propName);
	} catch (IntrospectionException iex) {
	    makeGPException(iex, lineno);
	} catch (NoSuchPropertyException npe) {
	    makeGPException("The property doesn't exist.", npe, lineno);
	} catch (NoSuchMethodException nm) {
	    makeGPException("The property doesn't have a get method.", nm, lineno);
	} catch (IllegalAccessException ia) {
	    makeGPException("The get method was inaccessible.", ia, lineno);
	} catch (InvocationTargetException it) {
	    makeGPException("The property get method threw an exception.", it.getTargetException(), lineno);
	}
	
	if (returnVal == null) {
	    return "null";
	}

        return returnVal.toString();
    }
	
    /**
     * Writes the hex digits of c, most significant first and without leading zeros, into result
     * and returns how many were written. For example, '.' (0x2e) writes '2','e' and returns 2. A
     * char is at most 0xFFFF, so at most 4 digits are written. A zero char writes nothing and
     * returns 0.
     */
    private static int getCharAsChars(char c, char[] result) {
	// Figure out how many digits
	int numDigits = 0;
	char tmpC = c;
	// Each shift drops one nibble, so the loop counts the significant hex digits.
	while (tmpC > 0) {
	    tmpC = (char) (tmpC >> 4);
	    numDigits++;
	}

	for (int i = 0; i < numDigits; i++) {
	    // Digit i is taken from the nibble at shift 4*(numDigits-1-i). With numDigits 2, i=0 uses
	    // bits 4 to 7 and i=1 uses bits 0 to 3.
	    result[i] = hexDigits[(c >> (4 * (numDigits - 1 - i))) & 0xF];
	}

	return numDigits;
    }
    
	
    /**
     * Example: "/a/b.jsp" becomes "jrun__a__b2ejsp8". The leading '/' is skipped, the next '/'
     * becomes "__", '.' becomes "2e" and the length 8 is appended as "8". The length suffix keeps
     * apart inputs that would otherwise encode to the same text.
     */
    public static String getClassName(String classNameBase) {
	// Prefix with jrun__, skip the first character, hex-encode characters that are not
	// valid in identifiers ('/' becomes "__") and append the length in hex.
	StringBuffer sb = new StringBuffer(classNameBase.length() * 2);
	char[] chars = classNameBase.toCharArray();
	// Four slots hold the longest hex form of a char, 0xFFFF. The buffer is reused for each
	// encoded character.
	char[] hexChars = new char[4];

	sb.append("jrun__");

	// Starting at index 1 drops the first character whatever it is.
	for (int i = 1; i < chars.length; i++) {
	    char c = chars[i];
	    if (!Character.isJavaIdentifierPart(c)) {
		if (c == '/') {
		    sb.append('_');
		    sb.append('_');
		} else {
		    sb.append(hexChars, 0, getCharAsChars(c, hexChars));
		}
	    } else {
		sb.append(c);
	    }
	}
	// The length is cast to char, so only its low 16 bits are encoded.
	sb.append(hexChars, 0, getCharAsChars((char) classNameBase.length(), hexChars));

	return sb.toString();
    }

    /**
     * Renders the full printStackTrace output, including any cause chain, into a String.
     */
    public static String getStackTraceAsString(Throwable t) {
	StringWriter sw = new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	return sw.toString();
    }

    /**
     * Returns the first line whose text contains method as a substring, or null when no line does.
     * The match is by substring, so "_jspService" also matches any longer method name that
     * contains it.
     */
    public static String getStackTraceLine(String stackTrace, String method) {
	StringReader sr = new StringReader(stackTrace);
	BufferedReader br = new BufferedReader(sr);
	try {
            do {
                String curLine = br.readLine();
                
                if (curLine == null) {
                    return null;
                }
                
                if (curLine.indexOf(method) == -1) {
                    continue;
                } 
                
                return curLine;
            } while (true);
	} catch (IOException ioe) {
	    // A StringReader reads from memory.
	    return null; // shouldn't happen
	}
    }
	
    public static String getStackTraceLine(Throwable t, String method) {
	String stackTrace = getStackTraceAsString(t);
	return getStackTraceLine(stackTrace, method);
    }

    /**
     * Returns the number between the first ':' and the next ')'. For example, "at
     * jrun__x._jspService(jrun__x.java:42)" gives 42. Returns -1 when either character is missing,
     * as in "(Unknown Source)". Text between them that is not an integer throws
     * NumberFormatException.
     */
    public static int getStackTraceLineNumber(String stackTrace) {
	int beginIndex, endIndex;
	
	beginIndex = stackTrace.indexOf(':');
	if (beginIndex == -1) {
	    return -1;
	}

	endIndex = stackTrace.indexOf(')', beginIndex);
	if (endIndex == -1) {
	    return -1;
	}

	return Integer.valueOf(stackTrace.substring(beginIndex + 1, endIndex));
    }

    /**
     * Returns -1 when no stack line mentions method. Otherwise it returns the line number parsed
     * from the first line that does.
     */
    public static int getStackTraceLineNumber(Throwable t, String method) {
	String stackTrace = getStackTraceLine(getStackTraceAsString(t), method);
	if (stackTrace == null) {
	    return -1;
	}
	return getStackTraceLineNumber(stackTrace);
    }

    /**
     * Builds the exception rather than throwing it; the caller decides what to do with it. The
     * original throwable is always kept as the cause.
     */
    public static ServletException handleException(Throwable t, PageContext pc) {
	int line;
	String file;
	LineNumberTable lineTable =
	    TranslationContext.loadLineNumberTable(pc);
	// The line number comes from the first _jspService frame in the trace, which is a line of the
	// generated servlet. The table maps that line back to the JSP source.
	if ((line = getStackTraceLineNumber(t, "_jspService")) >= 0 &&
	    lineTable != null) {
	    int sLine = lineTable.getSourceLine(line);
	    String sFile = lineTable.getSourceFile(line);
        
	    // A mapped line of -1 means the table has no entry, so the generic message is used
	    // instead.
	    if (sLine != -1) {
		return new ServletException("Exception thrown on line '" + sLine + 
					    "' from page '" + sFile + "'.",
					    t);
	    }
	}

	// Just return the generic error.
	return new ServletException("Exception thrown processing JSP page.",
				    t);
    }

    /**
     * Null o always gives false, as with the instanceof operator.
     */
    public static boolean instanceOf(Object o, Class t) {
	return t.isInstance(o);
    }

    /**
     * Always throws; the makeGP, makeSP and makeUB variants all end here. The tag name is wrapped
     * in HTML entity brackets, so the message shows as a tag when rendered as HTML.
     */
    private static void makeException(String tagName, String message, int lineNumber)
    throws ServletException {
        throw new ServletException("&lt;" + tagName + "&gt; on line '" + lineNumber + "' failed." + message);
    }
    
    private static void makeException(String tagName, String message, Throwable t, int lineNumber)
    throws ServletException {
        throw new ServletException("&lt;" + tagName + "&gt; on line '" + lineNumber + "' failed." + message, t);
    }

    /**
     * The GP, SP and UB helpers fix the tag name as jsp:getProperty, jsp:setProperty or
     * jsp:useBean. The variants without a message pass an empty string.
     */
    private static void makeGPException(String message, int lineNumber)
    throws ServletException {
        makeException("jsp:getProperty", message, lineNumber);
    }
    
    private static void makeGPException(String message, Throwable t, int lineNumber)
    throws ServletException {
        makeException("jsp:getProperty", message, t, lineNumber);
    }

    private static void makeGPException(Throwable t, int lineNumber)
    throws ServletException {
        makeException("jsp:getProperty", "", t, lineNumber);
    }

    private static void makeSPException(String message, int lineNumber)
    throws ServletException {
        makeException("jsp:setProperty", message, lineNumber);
    }
    
    private static void makeSPException(String message, Throwable t, int lineNumber)
    throws ServletException {
        makeException("jsp:setProperty", message, t, lineNumber);
    }

    private static void makeSPException(Throwable t, int lineNumber)
    throws ServletException {
        makeException("jsp:setProperty", "", t, lineNumber);
    }
    
    private static void makeUBException(Exception t, int lineNumber)
    throws ServletException {
        makeException("jsp:useBean", "", t, lineNumber);
    }
    
    private static void makeUBException(String message, int lineNumber)
    throws ServletException {
        makeException("jsp:useBean", message, lineNumber);
    }
    
    private static void makeUBException(String message, Throwable t, int lineNumber)
    throws ServletException {
        makeException("jsp:useBean", message, t, lineNumber);
    }

    /**
     * For each request parameter whose name matches a writable bean property, it sets that
     * property from the parameter of the same name. Parameters with no matching setter are skipped
     * without error.
     */
    public static void setBeanProperties(Object instance, String name, ServletRequest req, int lineno) 
    throws ServletException {
	if (instance == null) {
	    makeSPException("The object '" + name + "' was null.", lineno);
	}

	Enumeration e = req.getParameterNames();
	while (e.hasMoreElements()) {
	    String propName = (String) e.nextElement();
            
            try {
                // An empty paramName is passed on as propName, so the request overload reads the
                // parameter with the property's own name.
                if (BeanUtils.containsSettableProperty(instance.getClass(), propName)) {
                    setBeanProperty(instance, name, propName, propName, req, lineno);
	        }
            } catch (IntrospectionException ie) {
                makeSPException("Introspection on object '" + name + "' failed.", ie, lineno);
            }
	}
    }

    /**
     * Each primitive overload boxes its value and delegates to the Object overload, which does the
     * null check and error mapping.
     */
    public static void setBeanProperty(Object instance, String name, String propName, byte val, int lineNumber)
    throws ServletException {
        setBeanProperty(instance, name, propName, new Byte(val), lineNumber);
    }
    
    public static void setBeanProperty(Object instance, String name, String propName, char val, int lineNumber)
    throws ServletException {
        setBeanProperty(instance, name, propName, new Character(val), lineNumber);
    }
    
    public static void setBeanProperty(Object instance, String name, String propName, double val, int lineNumber)
    throws ServletException {
        setBeanProperty(instance, name, propName, new Double(val), lineNumber);
    }
    
    public static void setBeanProperty(Object instance, String name, String propName, float val, int lineNumber)
    throws ServletException {
        setBeanProperty(instance, name, propName, new Float(val), lineNumber);
    }
    
    public static void setBeanProperty(Object instance, String name, String propName, int val, int lineNumber)
    throws ServletException {
        setBeanProperty(instance, name, propName, new Integer(val), lineNumber);
    }
    
    public static void setBeanProperty(Object instance, String name, String propName, long val, int lineNumber)
    throws ServletException {
        setBeanProperty(instance, name, propName, new Long(val), lineNumber);
    }
    
    /**
     * Sets val as given, with no type conversion. Each BeanUtils failure becomes a jsp:setProperty
     * ServletException. For a setter that threw, its own exception is kept as the cause.
     */
    public static void setBeanProperty(Object instance, String name, String propName, Object val, int lineNumber)
    throws ServletException {
	if (instance == null) {
	    makeSPException("The bean '" + name + "' was null.", lineNumber);
	}

	try {
	    BeanUtils.setProperty(instance, propName, val);
	} catch (IntrospectionException ie) {
	    makeSPException("Exception was thrown getting property descriptor.", ie, lineNumber);
	} catch (NoSuchPropertyException npe) {
	    makeSPException("The property '" + propName + "' didn't have a set method.", npe, lineNumber);
	} catch (NoSuchMethodException nm) {
	    makeSPException("The property '" + propName + "' didn't have a set method.", nm, lineNumber);
	} catch (IllegalAccessException ie) {
	    makeSPException("The property set method was inaccessible.", ie, lineNumber);
	} catch (InvocationTargetException ite) {
	    makeSPException("The property set method threw an exception.", ite.getTargetException(), lineNumber);
	}
    }

    /**
     * Converts val to the property's type only when val is not already an instance of it. A
     * primitive type's isInstance is always false, so an int property given "42" is set from
     * Integer 42. A String property receives val unchanged.
     */
    public static void setBeanProperty(Object instance, String name, String propName, String val, int lineNumber)
    throws ServletException {
	Class propType = null;
	
	if (instance == null) {
	    makeSPException("The bean '" + name + "' was null.", lineNumber);
	}

        try {
            propType = BeanUtils.getPropertyType(instance.getClass(), propName);
        } catch (IntrospectionException ie) {
            makeSPException(ie, lineNumber);
        } catch (NoSuchPropertyException npe) {
            makeSPException("The property '" + propName + "' didn't have a set method.", npe, lineNumber);
        }	
        
        // Reaching here implies propType was found, because each failed lookup above throws.
        if (!propType.isInstance(val)) {
            Object valAsType = convertString(propType, val);
            setBeanProperty(instance, name, propName, valAsType, lineNumber);
        } else {
            setBeanProperty(instance, name, propName, (Object) val, lineNumber);
        }
    }
    
    /**
     * paramName selects the request parameter and propName the bean property. Missing or empty
     * request values leave the property unchanged rather than clearing it.
     */
    public static void setBeanProperty(Object instance, String name, String propName, String paramName, 
    ServletRequest req, int lineno) 
    throws ServletException {
	Class propType = null;

	if (instance == null) {
	    makeSPException("The object '" + name + "' was null.", lineno);
	}
	
        try {
            propType = BeanUtils.getPropertyType(instance.getClass(), propName);
        } catch (IntrospectionException ie) {
            makeSPException("Introspection on object '" + name + "' failed.", ie, lineno);
        } catch (NoSuchPropertyException npe) {
            makeSPException("Introspection on object '" + name + "' failed.", npe, lineno);
        }	

	// An empty or null paramName falls back to the property name.
	if (paramName == null || paramName.equals("")) {
	    paramName = propName;
	}
        
        // Array properties take every value of the parameter. Scalar properties take only the
        // first value, through getParameter.
        if (propType.isArray()) {
            String[] req_vals = req.getParameterValues(paramName);
            int nonEmptyReqVals = 0;
			
            if (req_vals == null) {
               return;
            }
			
            // Empty strings are dropped in two passes: one counts them to size the new array and
            // one copies the rest. For example, {"a","","b"} becomes {"a","b"}. If every value is
            // empty, an empty array is still set.
            for (int i = 0; i < req_vals.length; i++) {
               if (!req_vals[i].equals("")) {
                  nonEmptyReqVals++;
                }
            }
			
            String[] req_vals2 = new String[nonEmptyReqVals];
            
            for (int i = 0, k = 0; i < req_vals.length; i++) {
                if (!req_vals[i].equals("")) {
                   req_vals2[k++] = req_vals[i];
                }
            }

            Object valtoSet = req_vals2;
			
            // A String[] property takes the filtered strings directly. Any other array type is
            // converted element by element.
            if (!propType.isInstance(valtoSet)) {
               valtoSet = convertStringArray(propType, req_vals2);
            }

            setBeanProperty(instance, name, propName, valtoSet, lineno);
		
        } else {
            String val = req.getParameter(paramName);
			
            // An absent or empty scalar parameter returns without calling the setter, so the bean
            // keeps its current value.
            if (val == null || val.equals("")) {
               return;
            }
		
            Object valtoSet = val;
		
            if (!propType.isInstance(val)) {
               valtoSet = convertString(propType, val);
            }

            setBeanProperty(instance, name, propName, valtoSet, lineno);
        }
    }

    /**
     * Boxes the boolean and delegates to the Object overload, like the other primitive overloads.
     */
    public static void setBeanProperty (Object instance, String name, String propName, boolean val, int lineNumber)
    throws ServletException {
        setBeanProperty(instance, name, propName, new Boolean(val), lineNumber);
    } 
}
