// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): a resource
// that holds other resources, such as a .jar.
package cydarex.jrun;

public interface ResourceContainer {
}
