/*
 * Tests that Java values, dates and thrown exceptions survive a trip through a SOAP helper,
 * `SoapPath`, across both envelope versions and both rpc/encoded and document/literal styles.
 * `Bean` carries data through getter/setter properties with a recursive child, `Fields` through
 * public fields, and `Refused` is a checked exception whose code must be rebuilt from the fault
 * detail. Each test builds a `SoapPath` and then does one of three things: a full round trip with
 * `echo`, feeding a hand-written reply to `request(...).createResponse`, or `call` with a lambda
 * that plays the service and throws.
 */
package com.syrorio.jbroker.web.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.web.portable.ApplicationException;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.ClientResponse;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.junit.Test;

public class SoapRoundTripTest {

    /**
     * Bean's equals compares name, count and child recursively, so `Arrays.deepEquals` checks the
     * whole nested graph rather than the outer object alone.
     */
    public static class Bean {
        private String name;
        private int count;
        private Bean child;
        public String getName() { return name; }
        public void setName(String n) { name = n; }
        public int getCount() { return count; }
        public void setCount(int c) { count = c; }
        public Bean getChild() { return child; }
        public void setChild(Bean c) { child = c; }
        public boolean equals(Object o) {
            return o instanceof Bean && Objects.equals(name, ((Bean) o).name) && count == ((Bean) o).count
                && Objects.equals(child, ((Bean) o).child);
        }
    }

    public static class Fields {
        public String s;
        public double d;
        public boolean equals(Object o) {
            // The double is compared with ==, so -0.5 must come back bit-for-bit, not as a rounded
            // decimal.
            return o instanceof Fields && Objects.equals(s, ((Fields) o).s) && d == ((Fields) o).d;
        }
    }

    /**
     * The no-arg constructor and setCode allow a reader to rebuild the exception property by
     * property; the message "refused " + code is what the fault string is checked against.
     */
    public static class Refused extends Exception {
        private int code;
        public Refused() {}
        public Refused(int code) { super("refused " + code); this.code = code; }
        public int getCode() { return code; }
        public void setCode(int c) { code = c; }
    }

    private static final String[] ENVS = { SoapPath.ENV11, SoapPath.ENV12 };

    @Test
    public void valuesTravelInRpcEncodedAndDocumentLiteralOverSoap11And12() throws Exception {
        // The same nested Bean sits at index 8 and again at index 11, so rpc/encoded has a shared
        // reference to preserve.
        Bean nested = new Bean();
        nested.setName("outer");
        nested.setCount(2);
        nested.setChild(new Bean());
        // "inner <&>" and the quotes in fields.s force XML escaping of both text and
        // attribute-sensitive characters.
        nested.getChild().setName("inner <&>");
        Fields fields = new Fields();
        fields.s = "a'b\"c";
        fields.d = -0.5;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(1700000001000L);
        // values and classes are parallel arrays; index 10 is a null typed as String.
        Object[] values = { true, 42, 1234567890123L, 3.25, "h\u00e9llo", new byte[] { 0, 1, (byte) 255 },
            new int[] { 1, -2, 3 }, new String[] { "a", "b" }, nested, fields, null, nested,
            new Date(1700000000000L), cal };
        Class[] classes = { boolean.class, int.class, long.class, double.class, String.class, byte[].class,
            int[].class, String[].class, Bean.class, Fields.class, String.class, Bean.class, Date.class, Calendar.class };
        for (boolean doc : new boolean[] { false, true }) {
            for (String env : ENVS) {
                String label = (doc ? "document/literal " : "rpc/encoded ") + env;
                // The first constructor argument is the negation of doc, so the loop runs
                // rpc/encoded (true, false) and document/literal (false, true) over each envelope.
                Object[] back = new SoapPath(!doc, doc, env).echo(values, classes);
                // Calendar.equals also compares settings such as the time zone, so the calendar is
                // checked by millisecond only and then swapped for the original, letting
                // deepEquals judge every other slot.
                assertEquals(label, cal.getTimeInMillis(), ((Calendar) back[13]).getTimeInMillis());
                back[13] = cal;
                assertTrue(label + ": " + Arrays.deepToString(back), Arrays.deepEquals(values, back));
                // Shared identity is asserted only for rpc/encoded; document/literal may return
                // two equal but distinct beans.
                if (!doc)
                    assertSame(label, back[8], back[11]);
            }
        }
    }

    @Test
    public void dateTimeWithAZoneIsReadInThatZone() throws Exception {
        // 2023-11-14T22:13:20Z; the fraction of a second is dropped, as the writer drops it
        for (String text : new String[] { "2023-11-14T23:13:20+01:00", "2023-11-14T17:13:20.250-05:00" }) {
            // The request is used only to obtain a response parser; the reply XML is built by hand
            // so that zoned dateTime text reaches the reader.
            ClientRequest req = new SoapPath(true, false, SoapPath.ENV11).request("echo");
            String reply = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='" + SoapPath.ENV11 + "' xmlns:xsd='"
                + Constants.XSD_URI + "' xmlns:xsi='" + Constants.XSI_URI_2001 + "'><SOAP-ENV:Body>"
                + "<ns1:echoResponse xmlns:ns1='" + SoapPath.NS + "'><d xsi:type='xsd:dateTime'>" + text
                + "</d><c xsi:type='xsd:dateTime'>" + text + "</c></ns1:echoResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";
            ClientResponse cr = req.createResponse(new StringReader(reply), null);
            // The reply is checked for a fault before any value is read from it.
            cr.lookForException();
            assertEquals(text, 1700000000000L, ((Date) cr.readObject(Date.class, "d")).getTime());
            assertEquals(text, 1700000000000L, ((Calendar) cr.readObject(Calendar.class, "c")).getTimeInMillis());
        }
    }

    @Test
    public void datesAndCalendarsSurviveConcurrentCalls() throws Exception {
        // Worker threads report through this slot because an assertion thrown in another thread
        // would not fail the test; the loop condition also stops the other threads once one has
        // failed.
        final Throwable[] failure = new Throwable[1];
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Thread t starts 400 days after thread t-1, for example 34,560,000,000 ms later for t
            // = 1, and then steps by one hour and one second. Its 200 calls cover about 8.3 days,
            // so the threads never overlap in dates.
            final long base = 1000000000000L + t * 400L * 86400000L;
            threads[t] = new Thread(() -> {
                try {
                    // Each thread owns its SoapPath, so any cross-thread mix-up must come from
                    // state below that level.
                    SoapPath path = new SoapPath(true, false, SoapPath.ENV11);
                    for (int i = 0; i < 200 && failure[0] == null; i++) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(base + i * 3601000L);
                        Object[] back = path.echo(new Object[] { cal.getTime(), cal },
                            new Class[] { Date.class, Calendar.class });
                        assertEquals(cal.getTime(), back[0]);
                        assertEquals(cal.getTime(), ((Calendar) back[1]).getTime());
                    }
                } catch (Throwable e) {
                    failure[0] = e;
                }
            });
            threads[t].start();
        }
        for (Thread t : threads)
            t.join();
        // Rethrown on the test thread so that a worker failure fails the test.
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    @Test
    public void thrownExceptionsComeBackAsFaults() throws Exception {
        // i = 0 is encoded over SOAP 1.1, i = 1 is encoded over SOAP 1.2, and i = 2 is
        // document/literal over SOAP 1.1.
        for (int i = 0; i < 3; i++) {
            final SoapPath path = new SoapPath(i < 2, i == 2, i == 1 ? SoapPath.ENV12 : SoapPath.ENV11);
            for (final Exception thrown : new Exception[] { new Refused(7), new RemoteException("down") }) {
                ClientRequest req = path.request("echo");
                // The argument is written under path.ns() as arg0, which the lambda reads back
                // before throwing, so the fault is raised after a normal request decode.
                req.writeObject("x", path.ns(), "arg0");
                try {
                    path.call(req, in -> {
                        in.readObject(String.class, "arg0");
                        throw thrown;
                    });
                    fail("no fault");
                } catch (ApplicationException e) {
                    assertTrue(thrown instanceof Refused);
                    assertEquals("refused 7", e.getFaultString());
                    assertEquals(7, ((Refused) e.getDetail()).getCode());
                    // The detail element's encodingStyle must follow the path's encoding;
                    // path.reply holds the raw reply text for the match.
                    String style = path.encoded ? Constants.SOAP_ENC_URI : Constants.LITERAL_ENC_URI;
                    assertTrue(path.reply, path.reply.contains("<detail SOAP-ENV:encodingStyle='" + style + "'>"));
                } catch (RemoteException e) {
                    assertTrue(thrown.getClass() == RemoteException.class);
                    // SOAP 1.2 faults carry only the Receiver code, so only 1.1 keeps the exception kind.
                    assertTrue(e.toString(), SoapPath.ENV12.equals(path.env) || e instanceof ServerException);
                }
            }
        }
    }
}
