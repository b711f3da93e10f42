/*
 * Finds a property by exact, case-sensitive name among the descriptors that Introspector gives for
 * a class, then calls its read or write method by reflection. getProperty, setProperty and
 * getPropertyType throw NoSuchPropertyException when no property has the name, while
 * containsSettableProperty answers false instead. A property that exists but lacks the needed
 * accessor gives NoSuchMethodException.
 */
package cydarex.jrun.jsp;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes bean properties through the beans' introspected property descriptors.
 */
public class BeanUtils {
    private static PropertyDescriptor getDescriptor(Class beanClass, String propName)
    throws IntrospectionException {
        // Every call walks the full descriptor list, comparing names one by one.
        PropertyDescriptor[] descriptors = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getName().equals(propName)) {
                return descriptors[i];
            }
        }
        // Null marks a missing property; getExistingDescriptor turns it into an exception, and
        // containsSettableProperty into false.
        return null;
    }

    private static PropertyDescriptor getExistingDescriptor(Class beanClass, String propName)
    throws IntrospectionException, NoSuchPropertyException {
        PropertyDescriptor descriptor = getDescriptor(beanClass, propName);
        if (descriptor == null) {
            throw new NoSuchPropertyException("No property '" + propName + "' in " + beanClass.getName());
        }
        return descriptor;
    }

    public static Object getProperty(Object bean, String propName)
    throws IntrospectionException, NoSuchPropertyException, NoSuchMethodException,
           IllegalAccessException, InvocationTargetException {
        // The bean's runtime class is introspected, so a subclass's extra properties are found; a
        // null bean throws NullPointerException here.
        Method read = getExistingDescriptor(bean.getClass(), propName).getReadMethod();
        if (read == null) {
            throw new NoSuchMethodException("No get method for property '" + propName + "'");
        }
        // An exception thrown by the getter itself reaches the caller wrapped in
        // InvocationTargetException.
        return read.invoke(bean, new Object[0]);
    }

    public static void setProperty(Object bean, String propName, Object value)
    throws IntrospectionException, NoSuchPropertyException, NoSuchMethodException,
           IllegalAccessException, InvocationTargetException {
        Method write = getExistingDescriptor(bean.getClass(), propName).getWriteMethod();
        if (write == null) {
            throw new NoSuchMethodException("No set method for property '" + propName + "'");
        }
        // Method.invoke unwraps a boxed value for a primitive setter, for example an Integer for
        // setCount(int); a value of the wrong type gives IllegalArgumentException.
        write.invoke(bean, new Object[] { value });
    }

    public static Class getPropertyType(Class beanClass, String propName)
    throws IntrospectionException, NoSuchPropertyException {
        return getExistingDescriptor(beanClass, propName).getPropertyType();
    }

    public static boolean containsSettableProperty(Class beanClass, String propName)
    throws IntrospectionException {
        PropertyDescriptor descriptor = getDescriptor(beanClass, propName);
        // True only when the property exists and has a setter, so a read-only property gives
        // false.
        return descriptor != null && descriptor.getWriteMethod() != null;
    }
}
