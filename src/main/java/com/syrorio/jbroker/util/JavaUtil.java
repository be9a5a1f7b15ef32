package com.syrorio.jbroker.util;

import javax.lang.model.SourceVersion;

/**
 * Turns XML names into Java identifiers. A prefix ("tns:foo") is dropped; characters that
 * cannot be part of a Java identifier separate words, and the word after a separator starts with
 * an upper-case letter ("my-type" gives "myType" as a variable, "MyType" as a class).
 */
public final class JavaUtil {

    /**
     * True for a legal Java identifier that is not a keyword or literal.
     */
    public static boolean isJavaVarName(String name) {
        // SourceVersion.isName also accepts dotted names such as "a.b", so the dot is ruled out
        // separately.
        return name != null && SourceVersion.isName(name) && name.indexOf('.') == -1;
    }

    public static String toVariableName(String name) {
        return toIdentifier(name, false);
    }

    public static String toClassName(String name) {
        return toIdentifier(name, true);
    }

    private static String toIdentifier(String name, boolean upperFirst) {
        // Without a colon lastIndexOf gives -1 and the whole name is kept.
        name = name.substring(name.lastIndexOf(':') + 1);
        StringBuffer sb = new StringBuffer();
        boolean upper = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isJavaIdentifierPart(c)) {
                // Leading separators capitalise nothing: "-foo" gives "foo"; a run of separators
                // capitalises once.
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        // A name with no identifier characters gives "", with no underscore added.
        if (sb.length() == 0)
            return "";
        char first = sb.charAt(0);
        sb.setCharAt(0, upperFirst ? Character.toUpperCase(first) : Character.toLowerCase(first));
        String s = sb.toString();
        // A keyword or a leading digit gets "_": "class" as a variable gives "_class", "1st" gives
        // "_1st".
        return isJavaVarName(s) ? s : "_" + s;
    }
}
