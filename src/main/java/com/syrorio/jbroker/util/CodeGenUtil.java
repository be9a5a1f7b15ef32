package com.syrorio.jbroker.util;

import java.rmi.Remote;
import java.util.Vector;

/**
 * Class-hierarchy helpers for the code generators.
 */
public final class CodeGenUtil {

    /**
     * The class itself when it is a remote interface, then every interface it extends or
     * implements, through its superclasses too, that is a java.rmi.Remote; Remote itself and
     * duplicates are left out.
     */
    public static Class[] getAllRemoteInterfaces(Class c) {
        Vector found = new Vector();
        // An interface is added directly; addRemote then adds its Remote super-interfaces.
        if (c.isInterface())
            addRemote(c, found);
        // Superclasses are walked too, since getInterfaces lists only the interfaces a class
        // declares itself.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Class[] intfs = k.getInterfaces();
            for (int i = 0; i < intfs.length; i++)
                addRemote(intfs[i], found);
        }
        return (Class[]) found.toArray(new Class[found.size()]);
    }

    private static void addRemote(Class intf, Vector found) {
        // The contains check keeps a super-interface reached by two paths from being added twice;
        // order is depth first, in declaration order.
        if (intf == Remote.class || !Remote.class.isAssignableFrom(intf) || found.contains(intf))
            return;
        found.addElement(intf);
        Class[] supers = intf.getInterfaces();
        for (int i = 0; i < supers.length; i++)
            addRemote(supers[i], found);
    }

    /**
     * The superclass chain of c from the topmost class below stop down to c itself; stop and its
     * ancestors are left out. An interface gives just [c].
     */
    public static Vector getSuperclasses(Class c, Class stop) {
        Vector chain = new Vector();
        for (Class k = c; k != null && k != stop; k = k.getSuperclass())
            chain.insertElementAt(k, 0);
        return chain;
    }
}
