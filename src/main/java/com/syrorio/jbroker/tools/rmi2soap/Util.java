package com.syrorio.jbroker.tools.rmi2soap;

import com.syrorio.jbroker.tools.wsdlast.ASTBinding;
import com.syrorio.jbroker.tools.wsdlast.ASTMessage;
import com.syrorio.jbroker.tools.wsdlast.ASTOperation;
import com.syrorio.jbroker.tools.wsdlast.ASTPart;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapBinding;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapBodyMessage;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapOperation;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapPart;
import com.syrorio.jbroker.util.Formatter;
import com.syrorio.jbroker.util.PrimitiveUtil;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Helpers that emit Java source text for generated stubs and skeletons. Most methods return or
 * print code fragments rather than doing the work themselves.
 */
public class Util {
    private static final Class[] _primitives = {
        boolean.class,
        byte.class,
        char.class,
        double.class,
        float.class,
        int.class,
        long.class,
        short.class };
    /**
     * Holds the primitive type names ("boolean", "int", ...) in the same order as _primitives, so
     * index i in both arrays refers to the same type.
     */
    private static final String[] _primNames = new String[_primitives.length];

    static {
        for (int i=0; i < _primitives.length; ++i) {
            _primNames[i] = _primitives[i].getName();
        }
    }

    private static Hashtable streamMethods;

    static {
        streamMethods = new Hashtable(17);

        // The indices 0 to 7 depend on the order of _primitives. Reordering that array without
        // updating these lines would pair names with the wrong suffix.
        streamMethods.put(_primNames[0], "Boolean");
        streamMethods.put(_primNames[1], "Byte");
        streamMethods.put(_primNames[2], "Char");
        streamMethods.put(_primNames[3], "Double");
        streamMethods.put(_primNames[4], "Float");
        streamMethods.put(_primNames[5], "Int");
        streamMethods.put(_primNames[6], "Long");
        streamMethods.put(_primNames[7], "Short");
    }

    /*
     * Returns a String with the Java source code for a primitive type wrapper.
     */
    public static String getPrimitiveWrapper(String itsDataMemberDataType, String value) {
        String wrapper;

        // special cases char
        if (itsDataMemberDataType.equals("char")) {
            wrapper = "String";
            return "(\"\" + " + value + ")";

        // else just return the wrapper
        } else {
            // Any other type name is looked up in PrimitiveUtil.primitiveWrappers, so only
            // primitive names are expected here. For "int" and value "x" this yields "new
            // <wrapper>(x)".
            wrapper = (String) PrimitiveUtil.primitiveWrappers.get(itsDataMemberDataType);
            return "new " + wrapper + "(" + value + ")";
        }
    }

    /*
     * Returns a String that will construct a web.ObjectWrapper
     */
    public static String getObjectWrapper(String nestedValue, QName itsName) {
        return "new com.syrorio.jbroker.web.ObjectWrapper(\"" + itsName.getNamespaceURI() +
            "\", " + "\"" + itsName.getLocalPart() + "\", " + nestedValue + ")";
    }

    /*
     * Returns a String for writing an Object.
     */
    public static String getParmWrite(String parmName, QName itsName) {
        return "out.writeObject(" + parmName + ",  \"" + itsName.getNamespaceURI() + 
            "\", \"" + itsName.getLocalPart() + "\");";
    }

    /*
     * Returns a String for writing an Object.
     */
    public static String getParmWrite(String parmName, ASTSoapPart part) {
        // Without a type QName, only the element QName is passed to writeObject. Otherwise the
        // generated call also carries the type namespace and local name.
        if (part.getTypeQName() == null) {
            return getParmWrite(parmName, part.getQName());
        }
        return "out.writeObject(" + parmName + ",  \"" + part.getQName().getNamespaceURI() +
            "\", \"" + part.getQName().getLocalPart() + "\", \"" +
            part.getTypeQName().getNamespaceURI() + "\", \"" + part.getTypeQName().getLocalPart() +
            "\");";
    }

    /*
     * outNestedParameters:  will the Object parameter have parts
     * that are unwrapped?
     *
     * true: the part is written directly as "arg".
     *
     * false: element parts are written wrapped in a
     *      new jbroker.web.ObjectWrapper("topName.nsURI", "topName.name", arg)
     *
     * MIME parts are written as attachments of nestedValue.
     */
    public static String getParmWrite(boolean outNestedParameters, ASTSoapPart part,
            String nestedValue) {
        String result;

        QName topName = part.getQName();
        // MIME parts are written as attachments and take nestedValue as the argument. The wrapping
        // rules below apply only to non-MIME parts.
        if (part.getMimePart()) {
            return getMIMEParmWrite(part, nestedValue);
        }
        //If the object's nested parts are unwrapped
        if (outNestedParameters) {
            if (part.isElement()) {
                result = getParmWrite("arg", part);
            } else {
                result = getParmWrite("arg", part);
            }
        //Else, the object's nested parts are wrapped
        } else {
            // Only element parts are wrapped in an ObjectWrapper when nested parameters stay
            // wrapped. The read side in generateParmRead reads such parts back as ObjectWrapper to
            // match.
            if (part.isElement()) {
                result = getParmWrite(getObjectWrapper("arg", topName), part);
            } else {
                result = getParmWrite("arg", part);
            }
        }
        return result;
    }

    /*
     * Generate MIME writeAttachment call for part.
     *
     * @param part part to write
     * @param parmName name of parm to write
     * @return string with writeAttachment call
     */
    public static String getMIMEParmWrite(ASTSoapPart part, String parmName) {
        String result;

        // An element attachment is identified by its QName. A non-element attachment is identified
        // by a null namespace and the part name.
        if (part.isElement()) {
            result = "out.writeAttachment(" + parmName + ", \"" + part.getQName().getNamespaceURI() +
                "\", \"" + part.getQName().getLocalPart() +
                "\", \"" + part.getMimeType() + "\");";
        } else {
            result  = "out.writeAttachment(" + parmName + ", null, \"" + part.getName() +        
                "\", \"" + part.getMimeType() + "\");";
        }

        return result;
    }

    /*
     * Generates the code to write a parameter.
     *
     * If the formal parm type is a wrapper class, the actual parm
     * is a primitive type, so first instantiate a wrapper for the primitive.
     */
    public static void generateParmWrite(ASTSoapPart part, String testParm, int mode, boolean
            outNestedParameters, boolean forSkel, Formatter formatter) {

        // mode 1 is only written by the skeleton
        if ((mode == 1) && !forSkel) {
            return;
        }
        // mode 2 is not written by the skeleton
        if ((mode == 2) && forSkel) {
            return;
        }
        // the value is held in a holder object
        if (mode != 1) {
            // For a primitive in a holder, the value is first copied into a local named testParm +
            // "Value" and then boxed. For "p", this emits "p.value" into pValue and assigns "arg =
            // new <wrapper>(pValue)".
            if (part.isInOutPrimitive()) {
                String primTestName = testParm + "Value";
                formatter.println(part.getInOutType() + " " + primTestName + " = " + testParm + ".value;");
                formatter.println
                    ("arg = " + getPrimitiveWrapper
                        (part.getInOutType(), primTestName) + ";");
            } else {
                formatter.println("arg = " + testParm + ".value;");
            }
        } else {

            // If formal parm is a wrapper, wrap actual parm
            if (part.isPrimitive()) {
                formatter.println
                    ("arg = " + getPrimitiveWrapper
                        (part.getDataType(), testParm) + ";");
            } else {    // Object
                formatter.println("arg = " + testParm + ";");
            }
        }

        // Every path above assigns the generated local "arg", and this write always uses "arg", so
        // the generated method must declare it beforehand.
        formatter.println(getParmWrite(outNestedParameters, part, "arg"));
    }

    /*
     * Same as generateParmWrite, using the part's own mode.
     *
     * @see generateParmWrite()
     */ 
    public static void generateParmWrite(ASTSoapPart part, String testParm,
            boolean outNestedParameters, boolean forSkel, Formatter formatter) {
        generateParmWrite(part, testParm, part.getMode(), outNestedParameters, forSkel, formatter);
    }

    /*
     * Generate the readObject call for getting a Part.
     *
     * @param mode Mode of parameter
     */
    public static void generateParmRead(String istream, ASTSoapPart part, String testParm,
            int mode, boolean inNestedParameters, boolean forSkel, Formatter formatter) {
        QName   partName = part.getQName();
        String  itsDataMemberDataType = part.getDataType();
        String  typeWrapper = null;
        String  wrapperObj = null;

        // mode 1 is not read by the skeleton
        if (forSkel && mode == 1) {
            return;
        }
        // for mode 2 the stub only creates an empty holder instance
        if (mode == 2 && !forSkel) {
            formatter.println(itsDataMemberDataType + " " + testParm + " = new " + itsDataMemberDataType + "();");
            return;
        }

        if (mode != 1) {

            // Only the stub declares the holder here. The skeleton code must already have a holder
            // variable named testParm in scope, since ".value" is assigned to it below.
            if (!forSkel) { // if this is a stub
                // create an instance of the holder class so we can set its value
                formatter.println(itsDataMemberDataType + " " + testParm + " = new " + itsDataMemberDataType + "();");
            }

            // if this is a primitive value
            if (part.isInOutPrimitive()) {
                // use the inouttype
                itsDataMemberDataType = part.getInOutType();

                // get the wrapper class for this primitive value
                typeWrapper = (String) PrimitiveUtil.primitiveWrappers.get(itsDataMemberDataType);

                // declare a local wrapper object for the value read
                wrapperObj = testParm + "Wrapper";
                // print, not println: this emits only the declaration and cast. The read call
                // printed below completes the same statement.
                formatter.print(typeWrapper + " " + wrapperObj + " = (" + typeWrapper + ")");

            // else its an object and we just need to create a local to pass to read
            } else { // object
                // use the inouttype
                itsDataMemberDataType = part.getInOutType();

                wrapperObj = testParm + "Wrapper";
                formatter.println(itsDataMemberDataType + " " + wrapperObj + " = null;");

                // This opens a generated try block that is closed only in the matching branch
                // after the read call. The primitive branches open no try, so both halves must
                // keep the same isInOutPrimitive / isPrimitive test.
                formatter.println("try {");
                formatter.startBlock();

                // The type used here is the holder's content type, part.getInOutType(), not the
                // holder class itself.
                formatter.println(wrapperObj + " = (" + itsDataMemberDataType + ")");
            }
        } else {
            if (part.isPrimitive()) {

                typeWrapper = (String) PrimitiveUtil.primitiveWrappers.get(itsDataMemberDataType);
                wrapperObj = testParm + "Wrapper";
                formatter.print(typeWrapper + " " + wrapperObj + " = (" + typeWrapper + ")");

            } else {
                formatter.println(itsDataMemberDataType + " " + testParm + " = null;");

                formatter.println("try {");
                formatter.startBlock();

                formatter.println(testParm + " = (" + itsDataMemberDataType + ")");
            }
        }
        
        // The read below is chosen in the same priority as getParmWrite: MIME first, then
        // unwrapped nested parameters, then wrapped.
        if (part.getMimePart()) {
            if (part.isElement()) {
                formatter.println(istream + ".readAttachment(" + "\"" + partName.getNamespaceURI() + "\", "
                    + "\"" + partName.getLocalPart() + "\", "
                    + itsDataMemberDataType + ".class);");
            } else {
                formatter.println(istream + ".readAttachment(null, "
                    + "\"" + part.getName() + "\", "
                    + itsDataMemberDataType + ".class);");
            }
        //If the object's nested parts are unwrapped
        } else if (inNestedParameters) {

            // if an element, it just reads using the qname.
            if (part.isElement()) {
                formatter.println(istream + ".readObject(" + itsDataMemberDataType + ".class, "
                    + "\"" + partName.getNamespaceURI() + "\", "
                    + "\"" + partName.getLocalPart() + "\");");
            } else {
                formatter.println(getParmRead(istream, itsDataMemberDataType, part.getName()));
            }
        //Else, the object's nested parts are wrapped
        } else {
            if (part.isElement()) {
                // In wrapped mode an element is read as an ObjectWrapper and cast to the declared
                // type by the prefix printed above.
                formatter.println(getParmRead(istream,
                    "com.syrorio.jbroker.web.ObjectWrapper", part.getName()));
            } else {
                formatter.println(getParmRead(istream, itsDataMemberDataType, part.getName()));
            }
        }

        // This branches on mode and primitiveness exactly as above, so each generated try is
        // closed and each wrapper local is consumed.
        if (mode != 1) {
            if (part.isInOutPrimitive()) {
                formatter.println(testParm + ".value = " + getPrimitiveFromObject(part.getInOutType(),
                    wrapperObj) + ";");
            } else {
                formatter.endBlock();
                formatter.println("} catch (java.io.EOFException eofExc) {");
                formatter.startBlock();
        
                //Handle reading a null object
                //(When nested parameters are unwrapped, the top-level object is null)
                if (inNestedParameters) {
                    formatter.println(wrapperObj + " = null;");
                } else {
                    formatter.println("throw ServiceException.mapToRemote(eofExc);");
                }
        
                formatter.endBlock();
                formatter.println("}");
                formatter.println(testParm + ".value = " + wrapperObj + ";");
            }
        } else {
            if (part.isPrimitive()) {
                // For a plain primitive, the local testParm is declared only here, after the
                // wrapper has been read, by unboxing wrapperObj.
                formatter.println(itsDataMemberDataType + " " + testParm + " = "
                    + getPrimitiveFromObject(part.getDataType(), wrapperObj) + ";");
            } else {
                formatter.endBlock();
                formatter.println("} catch (java.io.EOFException eofExc) {");
                formatter.startBlock();
        
                //Handle reading a null object
                //(When nested parameters are unwrapped, the top-level object is null)
                if (inNestedParameters) {
                    formatter.println(testParm + " = null;");
                } else {
                    formatter.println("throw ServiceException.mapToRemote(eofExc);");
                }
        
                formatter.endBlock();
                formatter.println("}");
            }
        }
    }

    /*
     * Generate the readObject call for getting a Part, using the part's own mode.
     *
     * @param inNestedParameters Are parts of object nested (unwrapped)?
     * @param forSkel Is this generating code to read from the client?
     */
    public static void generateParmRead(String inStream, ASTSoapPart part, String testParm,
            boolean inNestedParameters, boolean forSkel, Formatter formatter) {
        generateParmRead(inStream, part, testParm, part.getMode(), inNestedParameters, forSkel, formatter);
    }

    /*
     * Generate the readObject call for reading a fault.
     */
    public static void generateFaultParmRead(String istream, ASTPart part,
            boolean inNestedParameters, Formatter formatter) {
        QName   partName = part.getQName();
        String  itsName = part.getName();
        String  itsDataMemberDataType = part.getDataType();
        // Fault parts are read into a local named after the part itself; a primitive part into
        // <part>Wrapper, which the caller unboxes. No holder, mode, MIME or EOF handling applies,
        // and no try block is opened.
        String  testParm = itsName;
        String  typeWrapper = null;
        String  wrapperObj = null;

        // if this is a primitive value
        if (part.isPrimitive()) {

            // get the wrapper class for this primitive value
            typeWrapper = (String) PrimitiveUtil.primitiveWrappers.get(itsDataMemberDataType);

            // declare a local wrapper object for the value read
            wrapperObj = testParm + "Wrapper";
            // print, not println: the read call printed next finishes this statement.
            formatter.print(typeWrapper + " " + wrapperObj + " = (" + typeWrapper + ")");

        // else its an object and we just need to create a local to pass to read
        } else { // object
            formatter.println(itsDataMemberDataType + " " + testParm + " = null;");
            formatter.println(testParm + " = (" + itsDataMemberDataType + ")");
        }

        //If the object's nested parts are unwrapped
        if (inNestedParameters) {

            // if an element, it just reads using the qname.
            if (part.isElement()) {
                formatter.println(istream + ".readObject(" + itsDataMemberDataType + ".class, "
                    + "\"" + partName.getNamespaceURI() + "\", "
                    + "\"" + partName.getLocalPart() + "\");");
            } else {
                formatter.println(getParmRead(istream, itsDataMemberDataType,
                    part.getName()));
            }
        //Else, the object's nested parts are wrapped
        } else {
            if (part.isElement()) {
                formatter.println(getParmRead(istream, "com.syrorio.jbroker.web.ObjectWrapper", part.getName()));
            } else {
                formatter.println(getParmRead(istream, itsDataMemberDataType, part.getName()));
            }
        }
    }

    /**
     * Return a string expression that extracts a primitive from an object.
     */
    public static String getPrimitiveFromObject(String dataType, String objectName) {
        // char values travel as Strings (see getPrimitiveWrapper). Other types use the wrapper
        // accessor, e.g. "int" and "w" give "w.intValue()".
        if (dataType.equals("char")) {
            return objectName + ".charAt(0)";
        } else {
            return objectName + "." + dataType + "Value()";
        }
    }

    /*
     * Returns a String that will read a single Object (for use inside a generated method).
     */
    public static String getParmRead(String istream, String parmType, String partName) {
        return istream + ".readObject(" + parmType + ".class" + ", "
            + "\"" + partName + "\");";
    }

    /*
     * Generates the code for returning from a skeleton method.
     *
     */
    public static void generateSkelReturn(ASTSoapBodyMessage message, boolean outNestedParameters, Formatter formatter) {
        // A null or void message produces no code, so the generated skeleton method writes no
        // return part.
        if (message == null || message.isVoid()) {
            return;
        }

        // on the server, the return value is in a variable called "result".
        ASTPart[] parts = message.getParts();
        // Only the first part with mode 2 is treated as the return value. It is written as a plain
        // (mode 1) value from the variable "result", with the skeleton flag set.
        for (int i=0; i < parts.length; ++i) {
            if (parts[i].getMode() == 2) {
                generateParmWrite(((ASTSoapPart)parts[i]), "result", 1, outNestedParameters,
                    true, formatter);
                break;
            }
        }
    }

    /*
     * Generates the code for returning from a stub method.
     */
    public static void generateReturn(ASTSoapBodyMessage message, Formatter formatter, boolean inNestedParameters) {
        // Unlike the skeleton, the stub still emits an explicit "return;" for void messages.
        if (message == null || message.isVoid()) {
            formatter.println("return;");
            return;
        }
        ASTPart[] parts = message.getParts();
        for (int i=0; i < parts.length; ++i) {
            if (parts[i].getMode() == 2) {
                // Mode 1 with the stub flag makes generateParmRead declare a local "ret" of the
                // part's data type. The following return depends on that name.
                generateParmRead("in", (ASTSoapPart)parts[i], "ret", 1, inNestedParameters, false, formatter);
                formatter.println("return ret;");
                break;
            }
        }
    }

    public static String getStubNamePrefix(String className) {
        return insertUnderscore(className);
    }

    /**
     * Generate header info(like date, package name, ect).
     */
    public static void generateHeader(Formatter formatter, String name) {
        // Date
        formatter.println("// " + (new Date()) + "\n");

        // package prefix
        if (packageName(name) != null) {
            // packageName returns null for an unqualified name, so no package line is emitted in
            // that case.
            formatter.println("package " + packageName(name) + ";\n");
        }
        formatter.flush();
    }

    /**
     * Generate import statements so we don't have to worry about class path.
     */

    public static void generateImports(Formatter formatter, ASTBinding bind, HashSet imports) {
        String packageName = bind.getPackage();

        // Type imports are collected only when the binding has a non-empty package. Unqualified
        // user types from inputs, outputs and faults are then imported by their bare name.
        if (packageName != null && packageName.length() > 0) {
            Hashtable hashPackTypes = new Hashtable();
            ASTOperation[] operations = bind.getOperations();

            for (int j=0; j < operations.length ; j++) {
                if (operations[j] == null) {
                    continue;
                   }
                ASTSoapOperation op = (ASTSoapOperation) operations[j];
                ASTSoapBodyMessage m = (ASTSoapBodyMessage) op.getInput();
                if (m != null) {
                    ASTPart[] parts = m.getParts();

                    for (int k=0; k < parts.length; ++k) {
                        String typeName = getGlobalPackageType(parts[k]);
                        if (typeName != null) {
                            // Using the name as both key and value removes duplicates when a type
                            // appears in several parts. Enumeration order is not defined, so
                            // import order can vary between runs.
                            hashPackTypes.put(typeName, typeName);
                        }
                       }
                }

                m = (ASTSoapBodyMessage) op.getOutput();
                if (m != null) {
                    ASTPart[] parts = m.getParts();

                    for (int k=0; k < parts.length; ++k) {
                        String typeName = getGlobalPackageType(parts[k]);
                        if (typeName != null) {
                            hashPackTypes.put(typeName, typeName);
                        }
                    }
                }
                ASTMessage faults[] = op.getFaults();
                if (faults != null)
                    for (int k=0; k < faults.length; ++k) {
                        if (faults[k] != null) {
                            ASTPart parts[] = faults[k].getParts();
                            for (int j2=0; j2 < parts.length; ++j2) {
                                String typeName = getGlobalPackageType(parts[j2]);
                                if (typeName != null) {
                                    hashPackTypes.put(typeName, typeName);
                                }
                            }
                        }
                    }
            }

            Enumeration types = hashPackTypes.elements();
            String packageType;

            while (types.hasMoreElements()) {
                packageType = (String) types.nextElement();
                formatter.println("import " + packageType + ";");

               }

            // blank line after the type imports, if any were written
            if (hashPackTypes.size() > 0) {
                formatter.println();
            }
        }
        Iterator it = imports.iterator();
        while (it.hasNext()) {
            Object value = it.next();
            // Each entry in imports is a package and is imported with a wildcard. For "a.b", this
            // gives "import a.b.*;".
            formatter.println("import " + value + ".*;");

        }
        formatter.println();
    }

    /** Removes the package name from a fully qualified type name */
    public static String removePackageName(String type) {
        if (type == null) {
            return null;
               }
        // For example, "a.b.Foo" gives "Foo", and a name with no dot is returned unchanged.
        return (type.lastIndexOf(".") == -1)
            ? type
            : type.substring(type.lastIndexOf(".") + 1);
       }

    /** Extracts the package part of a fully qualified type name */
    public static String packageName(String type) {
        String semiQualifiedType = null;
        // For example, "a.b.Foo" gives "a.b", and a name without a dot gives null.
        int indexOfDot = type.lastIndexOf('.');
        if (indexOfDot != -1) {
            semiQualifiedType = type.substring(0, indexOfDot);
        }

        return semiQualifiedType;
    }

    /** Returns the (array element) data type only if it is unqualified and not a primitive or void */
    static String getGlobalPackageType(ASTPart part) {
        String dataType = part.getDataType();
        // Everything from the first "[]" onward is cut off, so "Foo[][]" becomes "Foo". The result
        // is null for primitives, qualified names and "void".
        int indexOfBrackets = dataType.indexOf("[]");
        if (indexOfBrackets != -1) {
            dataType = dataType.substring(0, indexOfBrackets);
               }

        String globalPackageType =
            (!isPrimitive(dataType) && (dataType.indexOf('.') == -1) ? dataType : null);
            return "void".equals(globalPackageType) ? null : globalPackageType;
       }

    /**
     * Put an underscore in front of the last part.
     * If there are no periods, just place the underscore as the first character. 
     */
    public static String insertUnderscore(String className) {
        // For example, "a.b.Foo" gives "a.b._Foo", and "Foo" gives "_Foo".
        int indexOfDot = className.lastIndexOf('.');
        if (indexOfDot == -1) {
            return "_" + className;
        } else {
            return className.substring(0, indexOfDot) + "." + "_" + className.substring(indexOfDot + 1);
        }
    }

    /**
     * Does the type represent a primitive, like int or float?
     */
    public static boolean isPrimitive(String type) {
        for (int i=0; i < _primNames.length; ++i) {
            if (type.equals(_primNames[i]))
                return true;
        }
        return false;
    }

    /**
     * Returns a String representing the file name given the class name.
     * That is, without the package name.
     */
    public static String fileName(String className) {
        String simpleName = className;                               // in case no '.'

        // For example, "a.b.Foo" gives "Foo".
        int lastDotPos = className.lastIndexOf('.');
        if (lastDotPos != -1) {
            simpleName = className.substring(lastDotPos + 1);
        }

        return simpleName;
    }

    /*
     *  Returns a java src File object given the qualified file name.
     */
    public static File getFile(File outputDir, String qualifiedFileName) {
        return getFile(outputDir, qualifiedFileName, ".java");
    }

    /* 
     * Returns a file object given the qualified file name and the suffix.
     */
    protected static File getFile(File outputDir, String qualifiedFileName, String suffix) {
        // create the subdirectories if they don't exist
        String fullFileName = qualifiedFileName.replace('.', File.separatorChar);
        // Dots in the name become directories. With suffix ".java", "a.b.Foo" maps to
        // outputDir/a/b/Foo.java.
        File sourceFile = new File(outputDir, fullFileName + suffix);
        File path = new File(sourceFile.getParent());
        // The parent directories are created here as a side effect, so the caller can open the
        // returned file directly. The file itself is not created.
        path.mkdirs();

        return sourceFile;
    }

    public static void writeRootMIMEHeaders(Formatter formatter) {
        formatter.println();
        // This emits a static Properties field in the generated class, holding the Content-Type
        // and Content-Id headers for the SOAP root part.
        formatter.println("private static java.util.Properties _rootHeaders = new java.util.Properties();");
        formatter.println("static {");
        formatter.startBlock();
        formatter.println("_rootHeaders.setProperty(\"Content-Type\", \"text/xml; charset=UTF-8\");");
        formatter.println("_rootHeaders.setProperty(\"Content-Id\", \"<soapbody>\");");
        formatter.endBlock();
        formatter.println("}");
    }

    public static void generatePortType(ASTSoapBinding binding,
            Formatter formatter, String portTypeClassName) {
        // The generated port type constant is built from the binding's namespace and port type
        // class name. Both are embedded as string literals.
        formatter.println("private static final java.lang.String portNs = \"" + binding.getNsURI() + "\";");
        formatter.println("private static final java.lang.String portName = \"" + binding.getPortTypeClassName() + "\";");
        formatter.println("private static final " + portTypeClassName +
            " _portType =");
        formatter.startBlock();
        formatter.println("new " + portTypeClassName + "(portNs, portName);");
        formatter.endBlock();
        formatter.println();
    }
}
