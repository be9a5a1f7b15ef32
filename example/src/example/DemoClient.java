/*
 * Runs the same sequence of Demo calls three ways against one endpoint URL: through a directly
 * constructed stub, through the port the service object hands out, and through a hand-built
 * dynamic Call for count alone. Both stub paths have the endpoint property set before callAll
 * runs. The dynamic Call is configured entirely by hand, so its names, action, encoding and types
 * must match what the server expects.
 */
package example;

import java.util.Arrays;
import java.util.Date;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.holders.IntHolder;

/**
 * Calls the Demo service through the generated stub, through the generated service's
 * getDemoPort() and through a dynamic Call. The endpoint is the first argument (default
 * http://127.0.0.1:8090/demo).
 */
public class DemoClient {
    /**
     * Namespace of the port and operation names given to createCall, and the prefix of the
     * SOAPAction value.
     */
    static final String NS = "http://www.example";
    static final QName XSD_INT = new QName("http://www.w3.org/2001/XMLSchema", "int");

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:8090/demo";

        System.out.println("-- generated stub");
        Demo_Stub stub = new Demo_Stub();
        stub._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, url);
        callAll(stub);

        System.out.println("-- DemoServiceImpl.getDemoPort()");
        DemoService service = new DemoServiceImpl();
        Demo port = service.getDemoPort();
        ((javax.xml.rpc.Stub) port)._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, url);
        callAll(port);

        System.out.println("-- javax.xml.rpc.Call");
        // The operation's local name "count" selects the method on the server; both names share
        // NS.
        Call call = service.createCall(new QName(NS, "DemoPort"), new QName(NS, "count"));
        call.setTargetEndpointAddress(url);
        call.setProperty(Call.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
        // The SOAPAction value carries its own double quotes around the namespace followed by
        // "/count".
        call.setProperty(Call.SOAPACTION_URI_PROPERTY, "\"" + NS + "/count\"");
        call.setProperty(Call.ENCODINGSTYLE_URI_PROPERTY, "http://schemas.xmlsoap.org/soap/encoding/");
        // The order of addParameter calls fixes the order of the values in invoke's array; the
        // INOUT parameter's new value comes back in getOutputValues.
        call.addParameter("arg0", XSD_INT, int.class, ParameterMode.INOUT);
        call.addParameter("arg1", XSD_INT, int.class, ParameterMode.IN);
        call.setReturnType(XSD_INT, int.class);
        Object old = call.invoke(new Object[] { new Integer(5), new Integer(3) });
        // Served by DemoImpl, count returns the old 5 and the first output value is 5 + 3 = 8.
        System.out.println("count(5, 3) = " + old + ", counter now " + call.getOutputValues().get(0));
    }

    static void callAll(Demo demo) throws Exception {
        System.out.println("add(2, 3) = " + demo.add(2, 3));
        System.out.println("greet(\"World\") = " + demo.greet("World"));
        System.out.println("reverse([1, 2, 3]) = " + Arrays.toString(demo.reverse(new int[] { 1, 2, 3 })));
        System.out.println("birthday(Ann (41)) = " + demo.birthday(new Person("Ann", 41)));
        // Served by DemoImpl, this prints 10 as the returned value and 15 in the holder once it is
        // updated from the response.
        IntHolder counter = new IntHolder(10);
        int before = demo.count(counter, 5);
        System.out.println("count(10, 5) = " + before + ", counter now " + counter.value);
        Date date = new Date(1700000000000L);
        System.out.println("nextDay(" + date + ") = " + demo.nextDay(date));
        // DemoImpl returns 100 - 30 = 70.
        System.out.println("withdraw(30) = " + demo.withdraw(30));
        try {
            // A negative amount makes DemoImpl throw DemoException with the message "cannot
            // withdraw -5"; reaching the next line means no fault came back.
            demo.withdraw(-5);
            System.out.println("withdraw(-5) returned, no exception");
        } catch (DemoException e) {
            System.out.println("withdraw(-5) threw " + e.getClass().getName() + ": " + e.getMessage());
        }
    }
}
