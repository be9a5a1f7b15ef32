package com.syrorio.jbroker.util;

import javax.lang.model.SourceVersion;

/**
 * Turns XML names into Java identifiers. A prefix ("tns:foo") is dropped; characters that
 * cannot be part of a Java identifier separate words, and the word after a separator starts with
 * an upper-case letter ("my-type" gives "myType" as a variable, "MyType" as a class).
 */
public final class JavaUtil {

    private JavaUtil() {
    }

    /**
     * True for a legal Java identifier that is not a keyword or literal.
     */
    public static boolean isJavaVarName(String name) {
        return name != null && SourceVersion.isName(name) && name.indexOf('.') == -1;
    }

    public static String toVariableName(String name) {
        String s = toIdentifier(name);
        if (s.length() == 0)
            return s;
        s = Character.toLowerCase(s.charAt(0)) + s.substring(1);
        return isJavaVarName(s) ? s : "_" + s;
    }

    public static String toClassName(String name) {
        String s = toIdentifier(name);
        if (s.length() == 0)
            return s;
        s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        return isJavaVarName(s) ? s : "_" + s;
    }

    private static String toIdentifier(String name) {
        name = name.substring(name.lastIndexOf(':') + 1);
        StringBuffer sb = new StringBuffer();
        boolean upper = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isJavaIdentifierPart(c)) {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
