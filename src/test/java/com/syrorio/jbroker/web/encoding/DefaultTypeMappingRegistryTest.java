/*
 * Exercises DefaultTypeMappingRegistry through its JAX-RPC methods (register, getTypeMapping,
 * removeTypeMapping) and through its own lookups by class, QName and namespace. It also tests
 * importing mapping lines from Properties, from files and from class path resources. Each line
 * names a Java class, a serializer and a deserializer class, a namespace, a local name and a
 * schema location. Imports land in the default type mapping, and marshalers from the older mapping
 * package come back wrapped in delegates.
 */
package com.syrorio.jbroker.web.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.SerializerFactory;
import javax.xml.rpc.encoding.TypeMapping;

import org.junit.Test;

public class DefaultTypeMappingRegistryTest {

    /**
     * Two distinct public-field classes, so one can be registered while the other is not.
     */
    public static class Point {
        public int x;
    }

    public static class Line {
        public Point from;
    }

    /**
     * Class names of the current and the older PublicFieldsMarshaler, written into mapping lines
     * as text.
     */
    private static final String PFM = PublicFieldsMarshaler.class.getName();
    private static final String OLD_PFM = com.syrorio.jbroker.web.mapping.PublicFieldsMarshaler.class.getName();
    private static final ClassLoader LOADER = DefaultTypeMappingRegistryTest.class.getClassLoader();

    /**
     * Uses the same class as serializer and deserializer. For Point, PFM, urn:test and Point, the
     * schema location is urn:test/Point.xsd.
     */
    private static String line(Class c, String ser, String ns, String local) {
        return c.getName() + " " + ser + " " + ser + " " + ns + " " + local + " " + ns + "/" + local + ".xsd";
    }

    @Test
    public void jaxrpcRegisterLookupAndRemove() {
        DefaultTypeMappingRegistry reg = new DefaultTypeMappingRegistry();
        TypeMapping tm = reg.createTypeMapping();
        // No mapping was registered for urn:enc before, so register returns null.
        assertNull(reg.register("urn:enc", tm));
        assertSame(tm, reg.getTypeMapping("urn:enc"));

        QName qn = new QName("urn:test", "Point");
        SerializerFactory sf = new DefaultSerializerFactory(new PublicFieldsMarshaler());
        tm.register(Point.class, qn, sf, new DefaultDeserializerFactory(new PublicFieldsMarshaler()));
        assertTrue(tm.isRegistered(Point.class, qn));
        assertFalse(tm.isRegistered(Line.class, qn));
        assertSame(sf, tm.getSerializer(Point.class, qn));
        // A type registered in tm is also found by the registry's own class lookup.
        assertEquals(qn, reg.get(Point.class).getQName());

        try {
            // A null default mapping is refused with IllegalArgumentException.
            reg.registerDefault(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Removing the mapping also drops its types from the class lookup.
        assertTrue(reg.removeTypeMapping(tm));
        assertNull(reg.getTypeMapping("urn:enc"));
        assertNull(reg.get(Point.class));
    }

    @Test
    public void putThenGetByClassAndName() throws Exception {
        DefaultTypeMappingRegistry reg = new DefaultTypeMappingRegistry();
        QName qn = new QName("urn:test", "Point");
        TypeMap map = new TypeMap(Point.class, new PublicFieldsMarshaler(), new PublicFieldsMarshaler(), qn);
        reg.put(map);

        assertSame(map, reg.get(Point.class));
        assertSame(map, reg.get(qn));
        // The library's own QName type finds the same map as the javax one.
        assertSame(map, reg.get(new com.syrorio.jbroker.web.QName("urn:test", "Point")));
        // The namespace argument limits the search to that namespace's mapping; urn:other has
        // none, so the result is null.
        assertSame(map, reg.get(Point.class, "urn:test"));
        assertNull(reg.get(Point.class, "urn:other"));
        // put also registers the map in a type mapping for its namespace.
        assertTrue(reg.getTypeMapping("urn:test").isRegistered(Point.class, qn));

        // an imported mapping goes into the default mapping, which is searched first
        Properties p = new Properties();
        p.setProperty("k", line(Point.class, PFM, "urn:dflt", "P"));
        reg.importTypeMappings(p);
        assertEquals(new QName("urn:dflt", "P"), reg.get(Point.class).getQName());
        // The namespaced lookup still returns the map put into urn:test.
        assertSame(map, reg.get(Point.class, "urn:test"));
    }

    @Test
    public void importPropertiesWrapsOldMappingApi() throws Exception {
        DefaultTypeMappingRegistry reg = new DefaultTypeMappingRegistry();
        Properties p = new Properties();
        p.setProperty("a", line(Point.class, PFM, "urn:test", "Point"));
        p.setProperty("b", line(Line.class, OLD_PFM, "urn:test", "Line"));
        reg.importTypeMappings(p);

        TypeMap point = reg.get(new QName("urn:test", "Point"));
        // A marshaler from the current package is used as it is.
        assertTrue(point.getSerializer() instanceof PublicFieldsMarshaler);
        assertEquals("urn:test/Point.xsd", point.getXMLType().getLocationURLStr());
        TypeMap l = reg.get(Line.class);
        // A marshaler from the older mapping package is wrapped in a serializer delegate and a
        // deserializer delegate.
        assertTrue(l.getSerializer() instanceof SerializerDelegate);
        assertTrue(l.getDeserializer() instanceof DeserializerDelegate);
        assertTrue(reg.getDefaultTypeMapping().isRegistered(Line.class, new QName("urn:test", "Line")));
    }

    @Test
    public void importFromFileAndResource() throws Exception {
        // Writes one mapping line to a temporary file with Properties.store, so the file importer
        // reads that same format.
        File f = File.createTempFile("typemap", ".type.mappings");
        f.deleteOnExit();
        Properties p = new Properties();
        p.setProperty("line", line(Line.class, OLD_PFM, "urn:file", "Line"));
        FileWriter w = new FileWriter(f);
        p.store(w, null);
        w.close();

        DefaultTypeMappingRegistry reg = new DefaultTypeMappingRegistry();
        reg.importTypeMappingsFromFile(f.getPath(), LOADER);
        // The resource is resolved on the class path through LOADER; the last assertion expects it
        // to map Point in urn:test with location urn:test/Point.xsd.
        reg.importTypeMappings("com/syrorio/jbroker/web/encoding/test.type.mappings", LOADER);
        assertEquals(new QName("urn:file", "Line"), reg.get(Line.class).getQName());
        assertEquals("urn:test/Point.xsd", reg.get(Point.class, "urn:test").getXMLType().getLocationURLStr());
    }

    @Test
    public void badLineAndMissingResource() throws Exception {
        DefaultTypeMappingRegistry reg = new DefaultTypeMappingRegistry();
        Properties p = new Properties();
        // The class named in this line cannot be loaded, and the TypeMappingException message is
        // that class name alone.
        p.setProperty("bad", "no.such.Type " + PFM + " " + PFM + " urn:test X loc");
        try {
            reg.importTypeMappings(p);
            fail();
        } catch (TypeMappingException e) {
            assertEquals("no.such.Type", e.getMessage());
        }
        try {
            // A resource absent from the class path gives an IOException whose message ends in
            // "not found".
            reg.importTypeMappings("no/such.type.mappings", LOADER);
            fail();
        } catch (IOException e) {
            assertEquals("no/such.type.mappings not found", e.getMessage());
        }
    }
}
