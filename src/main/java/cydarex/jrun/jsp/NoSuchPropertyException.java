package cydarex.jrun.jsp;

/**
 * Thrown by BeanUtils when a bean has no property of the given name.
 */
public class NoSuchPropertyException extends Exception {
    public NoSuchPropertyException(String message) {
        super(message);
    }
}
