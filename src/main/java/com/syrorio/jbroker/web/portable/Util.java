/*
 * Converts stub objects to and from Java serialization bytes for the JNDI Reference path.
 * Serialization uses a plain ObjectOutputStream. Deserialization goes through a stream subclass
 * whose class lookup first tries the default resolution, then the current thread's context class
 * loader inside a privileged action. Classes visible only to the calling application's loader can
 * therefore still be restored.
 */
package com.syrorio.jbroker.web.portable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

class Util {

    /**
     * Loads and initializes the class under doPrivileged. A ClassNotFoundException is unwrapped
     * and rethrown. Any other checked failure is dropped and null is returned, which resolveClass
     * then turns into a ClassNotFoundException.
     */
    private static Class loadClassFromContextClassLoader(String className) throws ClassNotFoundException {
        Class                   _clazz = null;

        try
        {
            _clazz = (Class)AccessController.doPrivileged
                    (new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return Class.forName(className, true
                                                 , Thread.currentThread()
                                                          .getContextClassLoader());
                        }
                    });
        }
        catch (PrivilegedActionException _privEx) {
            Exception               _ex = _privEx.getException();
            if (_ex instanceof ClassNotFoundException) {
                throw (ClassNotFoundException)_ex;
            }
        }

        return _clazz;
    }

    static Object deserialize(byte[] bytes) throws Exception {
        return StubObjectInputStream.deserialize(bytes);
    }

    /**
     * Closing the stream before toByteArray flushes its buffered block data, so the array holds
     * the complete stream.
     */
    static byte[] serialize(Object obj) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.close();
        return bos.toByteArray();
    }

    /**
     * Stub Object Input Stream  Class
     *
     */
    private static class StubObjectInputStream extends ObjectInputStream {

        private final ByteArrayInputStream _bis;

        /**
         * The ObjectInputStream constructor reads the stream header at once, so empty or
         * non-serialized input fails here with an IOException such as StreamCorruptedException.
         */
        public StubObjectInputStream(byte[] bytes) throws IOException, StreamCorruptedException  {
            this(new ByteArrayInputStream(bytes));
        }

        /**
         * Constructor
         *
         * @param bis ByteArrayInputStream
         * @throws IOException
         * @throws StreamCorruptedException
         */
        private StubObjectInputStream(ByteArrayInputStream bis) throws IOException, StreamCorruptedException {
            super(bis);
            _bis = bis;
        }

        /**
         * Deserialize for stub.
         *
         * @param bytes byte[]
         * @throws Exception
         * @return Object
         */
        public static Object deserialize(byte[] bytes) throws Exception {
            // Reads exactly one top-level object; any bytes after it are ignored.
            ObjectInputStream ois = new StubObjectInputStream(bytes);
            Object obj = ois.readObject();
            ois.close();
            return obj;
        }

        /**
         * resolve class for deserialize.
         *
         * @param desc ObjectStreamClass
         * @throws IOException
         * @throws ClassNotFoundException
         * @return Class
         */
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException  {
            Class clz = null;
            try {
                // Default resolution is tried first; only when it cannot find the class is the
                // context class loader consulted. For example, an application class unknown to the
                // default loader is found in the second step.
                clz = super.resolveClass(desc);
            } catch (ClassNotFoundException e) {
                clz = Util.loadClassFromContextClassLoader(desc.getName());
            }
            // A null result from the fallback loader becomes a ClassNotFoundException naming the
            // class, so readObject never receives a null class.
            if(clz == null) {
                throw new ClassNotFoundException(desc.getName());
            }
            return clz;
        }

    }
}
