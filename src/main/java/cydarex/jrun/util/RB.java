package cydarex.jrun.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the engine's messages. Each package keeps its messages in a bundle named "messages"
 * beside its classes; the caller, an object or a Class, names the package. A null caller reads
 * the JSP engine's bundle. {0}, {1}, ... in a message are replaced by the arguments.
 */
public class RB {
    private static final String DEFAULT_PACKAGE = "cydarex.jrun.jsp";

    public static String getString(Object caller, String key, Object... args) {
        return getString(caller, Locale.getDefault(), key, args);
    }

    public static String getString(Object caller, Locale locale, String key, Object... args) {
        String pkg = DEFAULT_PACKAGE;
        if (caller != null) {
            Class c = (caller instanceof Class) ? (Class) caller : caller.getClass();
            pkg = c.getName().substring(0, c.getName().lastIndexOf('.'));
        }
        String message;
        try {
            message = ResourceBundle.getBundle(pkg + ".messages", locale == null ? Locale.getDefault() : locale,
                    RB.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            message = key;
        }
        return MessageFormat.format(message, args);
    }
}
