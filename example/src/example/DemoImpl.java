/*
 * Implements the Demo operations as plain computations on their arguments. main serves this class
 * as a servlet under /demo in an embedded Jetty server bound to the loopback address.
 */
package example;

import java.util.Date;

import javax.xml.rpc.holders.IntHolder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The implementation of Demo, on the servlet skeleton rmi2soap generates; main serves it in
 * Jetty at http://127.0.0.1:<port>/demo (port from the first argument, default 8090). It also
 * compiles on the message-driven skeleton of rmi2soap -mdb (see DemoMdb and run-jms.sh).
 */
public class DemoImpl extends Demo_ServiceSkeleton {

    public int add(int a, int b) {
        return a + b;
    }

    public String greet(String name) {
        return "Hello, " + name + "!";
    }

    public int[] reverse(int[] values) {
        // Fills a new array from the end, so the argument is left unchanged; [1, 2, 3] gives [3,
        // 2, 1] and an empty array gives an empty one.
        int[] r = new int[values.length];
        for (int i = 0; i < values.length; i++)
            r[i] = values[values.length - 1 - i];
        return r;
    }

    public Person birthday(Person person) {
        // Returns a new Person; the argument itself is not modified.
        return new Person(person.getName(), person.getAge() + 1);
    }

    public int count(IntHolder counter, int step) {
        int old = counter.value;
        // The holder is changed in place, so with 10 and 5 the caller gets 10 back and sees 15 in
        // the holder.
        counter.value += step;
        return old;
    }

    public Date nextDay(Date date) {
        // Adds a fixed 86,400,000 ms rather than a calendar day.
        return new Date(date.getTime() + 24L * 60 * 60 * 1000);
    }

    public int withdraw(int amount) throws DemoException {
        if (amount < 0) {
            DemoException e = new DemoException();
            e.setMessage("cannot withdraw " + amount);
            throw e;
        }
        // Amounts above 100 are not refused; they give a negative result.
        return 100 - amount;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // A non-numeric port argument throws NumberFormatException before the server starts.
        connector.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        // Jetty creates the DemoImpl instance from its class name, so DemoImpl needs a public
        // no-arg constructor.
        context.addServlet(DemoImpl.class.getName(), "/demo");
        server.setHandler(context);
        server.start();
        System.out.println("serving http://127.0.0.1:" + connector.getLocalPort() + "/demo");
        // Blocks the main thread until the server stops.
        server.join();
    }
}
