// Stand-in for the servlet engine that hosts the JSP engine (not part of this project): serves a
// folder as a web application over HTTP on 127.0.0.1.
package cydarex.jrun.servlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cydarex.jrun.JRunServletException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Usage: WebServer <web application folder> <port>. A JRunServletException is answered with its
 * status and message, a FileNotFoundException (a page that is not there) with 404, any other
 * exception with 500 and its message.
 */
public class WebServer implements HttpHandler {
    private WebApplication application;
    private HttpServer server;

    public WebServer(File root, int port) throws Exception {
        application = new WebApplication(root);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java cydarex.jrun.servlet.WebServer <web application folder> <port>");
            System.exit(1);
        }
        WebServer server = new WebServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.err.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getPort() + "/");
    }

    public WebApplication getApplication() {
        return application;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Response response = new Response(exchange);
        try {
            try {
                application.service(new RequestWrapper(application, exchange, response), response);
            } catch (Throwable t) {
                int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                if (t instanceof JRunServletException) {
                    status = ((JRunServletException) t).getStatus();
                } else if (t instanceof FileNotFoundException) {
                    status = HttpServletResponse.SC_NOT_FOUND;
                }
                String message = t.getMessage();
                if (t instanceof ServletException && ((ServletException) t).getRootCause() != null) {
                    message = message + "\r\n" + ((ServletException) t).getRootCause();
                }
                application.log(exchange.getRequestURI() + ": " + message);
                response.sendError(status, message);
            }
            response.getWriter().close();
        } finally {
            exchange.close();
        }
    }
}
