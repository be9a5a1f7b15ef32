package com.syrorio.jbroker.util;

/**
 * Facts about the running Java VM.
 */
public final class JavaVMUtil {

    /**
     * True on a VM later than 1.3, i.e. one with its own https URL handler (JSSE).
     */
    public static boolean isPost13() {
        String v = System.getProperty("java.specification.version", "");
        // From Java 9 the version has no "1." prefix ("9", "17"), so any such VM counts as later.
        if (!v.startsWith("1.")) {
            return true;
        }
        return v.compareTo("1.3") > 0;
    }
}
