/*
 * Generates Java client stub source for every SOAP binding in a parsed WSDL document. setASTDoc
 * must be called before generate, since it supplies the document and creates the two tables
 * generate fills. generate walks all services and ports, keeps one ASTSoapBinding per binding name
 * in _bindings, and keeps a list of soap Binding locations per name in _ports. It then sets
 * _stubName for each binding and calls createStub, which writes the class header and calls
 * generateBody for the constructors, one method per operation, type-mapping statics and MIME root
 * headers.
 */
package com.syrorio.jbroker.tools.rmi2soap.generic;

import com.syrorio.jbroker.tools.rmi2soap.Util;
import com.syrorio.jbroker.tools.wsdlast.ASTBinding;
import com.syrorio.jbroker.tools.wsdlast.ASTDocument;
import com.syrorio.jbroker.tools.wsdlast.ASTHttpPort;
import com.syrorio.jbroker.tools.wsdlast.ASTMessage;
import com.syrorio.jbroker.tools.wsdlast.ASTOperation;
import com.syrorio.jbroker.tools.wsdlast.ASTPart;
import com.syrorio.jbroker.tools.wsdlast.ASTPort;
import com.syrorio.jbroker.tools.wsdlast.ASTService;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapBinding;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapBodyMessage;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapFaultMessage;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapOperation;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapPart;
import com.syrorio.jbroker.tools.wsdlast.ASTSoapPort;
import com.syrorio.jbroker.util.Formatter;
import com.syrorio.jbroker.web.Binding;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * CodeGen class for creating XML-RPC stub classes.
 *
 */
public class StubGenerator implements com.syrorio.jbroker.tools.rmi2soap.CodeGenerator, Constants
{
    /**
     * Parsed WSDL document, read by generate and by the import, type-mapping and root-header
     * helpers; set only through setASTDoc.
     */
    protected ASTDocument _astdoc;
    /**
     * Qualified name of the stub being written; generate sets it just before each createStub call,
     * which derives _fileName and the output file from it.
     */
    protected String _stubName;
    /**
     * Simple class name derived from _stubName, used for the generated class and both
     * constructors.
     */
    protected String _fileName;
    /**
     * Binding name to the first ASTSoapBinding seen with that name; a later port using the same
     * name does not replace it, so each name yields one stub.
     */
    protected Hashtable _bindings;
    /**
     * Binding name to a Vector of Binding("soap", location), one per port with a location, in port
     * order; emitted as the stub's static _bindings array.
     */
    protected Hashtable _ports;
    /**
     * True unless the options table has a "localnocopy" entry; set at the start of generate.
     */
    protected boolean _copyOnLocal;
    protected String _directs[];
    static Hashtable encodingURIMapping;
    private static final boolean _debug = false;
    private static final String SOAP11_ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Compared case-insensitively by isSOAP12 to pick SOAP 1.2 content types.
     */
    private static final String SOAP12_ENV_URI = "http://www.w3.org/2002/06/soap-envelope";

    static
    {
        encodingURIMapping = new Hashtable();
        encodingURIMapping.put("http://schemas.xmlsoap.org/soap/encoding/", "soap");
    }

    /**
     * Creates fresh tables so bindings and ports gathered for an earlier document are not carried
     * into the next generate call.
     */
    public void setASTDoc(ASTDocument doc) {
        _astdoc = doc;
        _bindings = new Hashtable();
        _ports = new Hashtable();
    }

    /**
     * Returns true when no SOAP binding exists or every stub is written; an exception while
     * writing prints its trace and returns false, and stubs written before it stay in files.
     */
    public boolean generate(Hashtable options, Vector files) {
        _copyOnLocal = options.get("localnocopy") == null;
        boolean success = true;
        ASTService[] services = _astdoc.getServices();

        if (services != null) {
            for (int i=0; i < services.length; i++) {
                ASTPort[] ports = services[i].getPorts();
                if (ports == null)
                    continue;
                for (int j=0; j < ports.length; j++) {
                    ASTBinding binding = ports[j].getBinding();

                    // Ports with a non-SOAP binding add neither a stub nor a location.
                    if (binding == null || !(binding instanceof ASTSoapBinding))
                        continue;

                    String name = binding.getName();
                    if (!_bindings.containsKey(name))
                        _bindings.put(name, binding);

                    // Only HTTP and SOAP ports carry a location; a binding whose ports give none
                    // is still registered and its stub gets an empty _bindings array.
                    String URLStr = null;
                    if (ports[j] instanceof ASTHttpPort)
                        URLStr = ((ASTHttpPort)ports[j]).getLocation();
                    else if (ports[j] instanceof ASTSoapPort)
                        URLStr = ((ASTSoapPort)ports[j]).getLocation();
                    if (URLStr != null) {
                        Binding bnd = new Binding("soap", URLStr);
                        // The Vector is created on first use, so ports A and B on binding X give X
                        // -> [soap A, soap B].
                        Vector bndings = (Vector)_ports.get(name);
                        if (bndings == null) {
                            bndings = new Vector();
                            _ports.put(name, bndings);
                        }
                        bndings.add(bnd);
                    }
                }
            }
        }

        if (_bindings.size() == 0)
            return success;

        try {
            // Hashtable enumeration order is unspecified, so stubs are not written in document
            // order.
            Enumeration e = _bindings.elements();
            while (e.hasMoreElements()) {
                // create the composite name
                ASTSoapBinding b = (ASTSoapBinding)e.nextElement();

                // With package P and port type Calc, old style yields P + "_Calc_ServiceStub";
                // otherwise the binding's file name plus "_Stub" follows the package.
                if (options.get("oldstyle") != null)
                    _stubName = b.getPackage() + "_" +
                        b.getPortTypeClassName() + "_ServiceStub";
                else
                    _stubName = b.getPackage() + b.getFileName() + "_Stub";

                // createStub reads _stubName, so it must be assigned immediately before this call.
                createStub(options, files, b);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Writes one stub file and appends it to files; a File already in files (compared by path) is
     * neither rewritten nor added again.
     */
    void createStub(Hashtable options, Vector files, ASTSoapBinding b)
        throws Exception
    {
        _fileName = Util.fileName(_stubName);
        File f = Util.getFile((File)options.get("destDir"), _stubName);
        if (files.contains(f))
            return;
        if (options.get("verbose") != null)
            System.out.println("creating: " + f.getPath());
        // FileOutputStream truncates any existing file at this path.
        FileOutputStream os = new FileOutputStream(f);

        Formatter form = new Formatter("    ", os);
        Util.generateHeader(form, _stubName);
        Util.generateImports(form, b, _astdoc.getPkgsWithHolders());
        generateStandardImports(form);
        // The extends and implements lines are indented one level under the class line, and the
        // brace is printed back at class level.
        form.println("public class " + _fileName);
        form.startBlock();
        form.println("extends com.syrorio.jbroker.web.portable.Stub");
        form.println("implements " + b.getPortTypeClassName());
        form.endBlock();
        form.println("{");
        generateBody(b, options, form);
        form.println("}");
        // Flushing before close pushes the Formatter's buffered text into the file.
        form.flush();
        os.close();
        files.addElement(f);
    }

    /**
     * Order matters: the _tmprops declaration is emitted before the static block that fills it,
     * because static initializers run in source order; both depend on the same hasTypeMappings
     * test, so they appear together or not at all.
     */
    void generateBody(ASTSoapBinding binding, Hashtable options, Formatter form)
    {
        form.startBlock();
        generateConstructor(binding, options, form);
        ASTOperation ops[] = binding.getOperations();
        if (ops != null) {
            for (int i=0; i < ops.length; i++) {
                if (ops[i] == null)
                    continue;
                // Every operation of a SOAP binding is cast to ASTSoapOperation; a
                // ClassCastException propagates to generate and makes it return false.
                generateMethod((ASTSoapOperation)ops[i], form);
                // A blank line separates methods but not after the last array entry.
                if (i != ops.length-1)
                    form.println();
            }
        }
        generateDeclaration(form);
        generateStaticSection(form);
        generateRootHeaders(binding, form);
        form.endBlock();
    }

    void generateConstructor(ASTSoapBinding binding,
        Hashtable options, Formatter form)
    {
        // Emits _portType using the jBroker QName class, not javax.xml.namespace.QName.
        Util.generatePortType(binding, form, "com.syrorio.jbroker.web.QName");
        // One entry per collected port location; the trailing comma before "};" is legal in a Java
        // array initializer.
        form.println("private static final Binding[] _bindings = new Binding[] {");
        form.startBlock();
        Vector bvector = (Vector)_ports.get(binding.getName());
        if (bvector != null) {
            Enumeration e = bvector.elements();
            while (e.hasMoreElements()) {
                Binding b = (Binding)e.nextElement();
                form.println("new Binding(\"" + b.getProtocol() + "\",");
                form.println("    \"" + b.getURLStr() + "\"),");
            }
        }
        form.endBlock();
        form.println("};");
        form.println();

        form.println("public " + _fileName + "()");
        form.startBlock("{");
        // The no-arg constructor passes null so the other constructor builds a default registry.
        form.println("this(null);");
        form.endBlock("}");
        form.println();
        form.println("public " + _fileName +
            "(DefaultTypeMappingRegistry tmr)");
        form.startBlock("{");
        form.println("super(_portType, _bindings);");
        String xsduri;
        // Only the first URI of the "xsd" option is used; without it the 2001 XML Schema namespace
        // is the default.
        if (options.get("xsd") != null) {
            String xsduris[] = (String[])options.get("xsd");
            xsduri = xsduris[0];
        } else
            xsduri = "http://www.w3.org/2001/XMLSchema";
        form.println("_setProperty(\"xmlrpc.schema.uri\",");
        form.println("   (Object) \"" + xsduri + "\".intern());");
        form.println("_setProperty(\"version\", (Object) \"1.1\");");
        form.println("TypeMappingRegistry _tm = null;");
        form.println("try {");
        form.startBlock();
        form.println("if (tmr != null)");
        form.println("    _tm = tmr;");
        form.println("else {");
        form.println("    _tm = new DefaultTypeMappingRegistry();");
        // Emitted only with type mappings, because _tmprops is declared only then; otherwise the
        // stub would reference an undeclared field.
        if (_astdoc.hasTypeMappings())
            form.println("    if (_tmprops.size() > 0) _tm.importTypeMappings(_tmprops);");
        form.println("}");
        form.println("_setTypeMappingRegistry(_tm);");
        form.endBlock();
        // Any exception while installing the registry is rethrown as a JAXRPCException carrying
        // the original message.
        form.println("} catch (java.lang.Exception ex) {");
        form.startBlock();
        form.println("throw new JAXRPCException(\"failed to initialize type mapping \" + ");
        form.println("    \"registry: \" + ex.getMessage());");
        form.endBlock();
        form.println("}");
        form.endBlock("}");
        form.println();
    }

    /**
     * Parameters are numbered in order: all input parts, then output parts other than mode 3 when
     * the output has out parameters. Input parts a, b and output parts r (mode 3), c give (A
     * _arg0, B _arg1, C _arg2). generateMethodBody uses the same numbering.
     */
    void generateMethod(ASTSoapOperation op, Formatter form)
    {
        form.print("public "+ op.getReturnType() + " " + op.getMethodName() + "(");

        ASTSoapBodyMessage input = (ASTSoapBodyMessage)op.getInput();
        ASTSoapBodyMessage output = (ASTSoapBodyMessage)op.getOutput();

        int argNum = 0;
        int i;

        if (input != null) {
            ASTPart parms[] = input.getParts();
            for (i=0; i < parms.length; i++) {
                // Post-increment puts a comma before every argument except the first.
                if (argNum++ > 0)
                    form.write(", ");
                form.write(parms[i].getDataType());
                form.write(" _arg" + (argNum - 1));
            }
        }

        if (output != null && output.hasOutParameters()) {
            ASTPart parms[] = output.getParts();
            for (i=0; i < parms.length; i++) {
                if (parms[i].getMode() == 3)
                    continue;
                if (argNum++ > 0)
                    form.write(", ");
                form.write(parms[i].getDataType());
                form.write(" _arg" + (argNum - 1));
            }
        }

        form.println(") ");
        ASTMessage faults[] = op.getFaults();
        form.startBlock();
        // Faults whose name ends in RemoteException are declared as java.rmi.RemoteException;
        // every other fault is declared by its class name.
        form.print("throws ");
        if (faults != null) {
            for (i=0; i < faults.length; i++) {
                if (faults[i] == null)
                    continue;
                if (faults[i].getName().endsWith("RemoteException"))
                    form.print("java.rmi.RemoteException");
                else
                    form.print(faults[i].getClassName());
                if (i != faults.length - 1)
                    form.print(", ");
            }
        }
        form.println();
        form.endBlock();
        form.println("{");
        form.startBlock();
        generateMethodBody(op, form);
        form.endBlock();
        form.println("}");
    }

    /**
     * The generated body sets the operation name, builds the request and content type, marshals
     * _argN, invokes, reads back results and returns, inside a try whose handlers come from
     * writeApplicationExceptionHandler and generateAppExceptions.
     */
    protected void generateMethodBody(ASTSoapOperation op, Formatter form)
    {
        ASTSoapBodyMessage input = (ASTSoapBodyMessage)op.getInput();
        ASTSoapBodyMessage output = (ASTSoapBodyMessage)op.getOutput();
        int nextArg;
        // Document-style operations pass literal=true to every part read and write helper.
        boolean literal = op.isDocument();


        form.println("ClientResponse in = null;");
        form.println();
        form.println("try {");
        form.startBlock();

        // create output stream
        form.println("// create an output stream");
        String nameOfOp = op.getMangledName();

        // The operation QName combines the operation namespace with its mangled name.
        form.println("_getDelegate().setProperty(\"xmlrpc.soap.operation.name\",");
        form.println("    new QName(\"" + op.getNsURI() + "\", ");
        form.println("        \"" + nameOfOp + "\"));");

        // add all root headers to delegate properties
        if (op.hasMimeInput()) {
            form.println(
              "_getDelegate().setProperty(\"xmlrpc.soap.mime.headers\", _rootHeaders);");
        }

        form.println();
        form.println("//create request");
        form.println("ClientRequest out = ");
        form.startBlock();


        String style = op.getInputEncodingStyle();

        String literalStr = literal ? "true" : "false";
        String soapuri = op.getSOAPURI();
        String action = op.getAction();
        // An action with no quote at either end becomes a literal whose runtime value keeps its
        // quotes: urn:calc turns into "\"urn:calc\"". A null action is emitted as the literal
        // null.
        if (action != null && !action.startsWith("\"")
            && !action.endsWith("\""))
            action = "\"\\\"" + action + "\\\"\"";
        // _request receives the operation name, true, the input encoding style, the literal flag,
        // the action expression and the SOAP URI.
        form.println("_request(\"" + nameOfOp + "\", true, \"" + style + 
            "\", " + literalStr + ", " + action + ", \"" + 
            soapuri + "\");");
        form.endBlock();

        if (action != null)
            form.println("_getDelegate().setProperty(\"soapAction\", (Object) " + action + ");");

        // Any URI other than the SOAP 1.2 envelope URI gets SOAP 1.1 text/xml content types.
        boolean isSoap12 = isSOAP12(soapuri);
        String contentType;
        form.print("java.lang.String contentType = \"");

        // MIME input uses a fixed multipart type with utf-8. Other requests end in "charset=", and
        // the stub appends the runtime charset property, so the default becomes "text/xml;
        // charset=utf-8".
        if (op.hasMimeInput()) {
            if (isSoap12) {
                contentType = "Multipart/Related; boundary=\\\"MIME_boundary\\\"; type=\\\"application/soap+xml\\\"; start=\\\"<soapbody>\\\"; charset=utf-8";
            } else {
                contentType = "Multipart/Related; boundary=\\\"MIME_boundary\\\"; type=\\\"text/xml\\\"; start=\\\"<soapbody>\\\"; charset=utf-8";
            }
        } else if (isSoap12) {
            contentType = "application/soap+xml; charset=";
        } else {
            contentType = "text/xml; charset=";
        }
        form.print(contentType);
        form.println("\";");

        if (!op.hasMimeInput()) {
            form.println("java.lang.String charset = (java.lang.String) _getDelegate().getProperty(\"jbroker.web.charset\");");
            form.println("if (charset == null) charset = \"utf-8\";");
            form.println("contentType += charset;");
        }
        form.println("_getDelegate().setProperty(com.syrorio.jbroker.web.core.Constants.HTTP_CONTENT_TYPE, (Object) contentType);");

        // Copied after the content type is set so the request carries it.
        form.println("out._setProperties(_getDelegate().getProperties());");
        form.println("Object arg = null;");


        //
        // Marshal parameters
        //
        int argNum = 0;
        int resultNum = 0;

        // Marshalling follows the signature's order and mode-3 skip so each _argN written matches
        // its declared parameter.
        if (input != null && input.hasParts()) {
            form.println();
            form.println("// marshal the parameters");
            ASTPart parms[] = input.getParts();
            for (int i=0; i < parms.length; i++) {
                Util.generateParmWrite((ASTSoapPart)parms[i],
                    "_arg" + (argNum++), literal, true, form);
            }
        }

        if (output != null && output.hasOutParameters()) {
            // The marshal comment is printed once, here only when the input loop did not print it.
            if (input == null || !input.hasParts()) {
                form.println();
                form.println("// marshal the parameters");
            }
            ASTPart parms[] = output.getParts();
            for (int i=0; i < parms.length; i++) {
                if (parms[i].getMode() == 3)
                    continue;
                Util.generateParmWrite((ASTSoapPart)parms[i],
                    "_arg" + (argNum++), literal, true, form);
            }

        }

        //
        // Do invocation
        //
        form.println();
        form.println("// do the invocation");
        form.println("in = _invoke(out);");


        //
        // Unmarshal return values
        //
        resultNum = 0;
        form.println();
        form.println("// unmarshal the results");
        if (input != null && input.hasParts()) {
            ASTPart parms[] = input.getParts();
            for (int i=0; i < parms.length; i++) {
                if (parms[i].getMode() == 3) {
                    nextArg = resultNum++;
                    Util.generateParmRead("in", (ASTSoapPart)parms[i],
                        "_arg" + nextArg, literal, true, form);
                } else {
                    resultNum++;
                }
            }
        }

        if (output != null && output.hasOutParameters()) {
            ASTPart parms[] = output.getParts();
            for (int i=0; i < parms.length; i++) {
                if (parms[i].getMode() == 3)
                    continue;
                nextArg = resultNum++;

                Util.generateParmRead("in",
                    (ASTSoapPart)parms[i], "_arg" + nextArg, literal, true, form);
            }
        }

        form.println();
        form.println("// return");


        Util.generateReturn((ASTSoapBodyMessage)op.getOutput(), form, literal);
        form.println();
        form.endBlock();

        // The ApplicationException handler must precede the Throwable catch, or it would never be
        // reached.
        writeApplicationExceptionHandler(op, form);

        form.println("} catch (java.lang.Throwable t) {");
        form.startBlock();
        generateAppExceptions(op.getFaults(), form);
        form.endBlock();
        form.println("}");
    }

    /**
     * With exactly one declared fault, the handler always throws RemoteException. Otherwise it
     * builds an if/else chain on the fault QName, with one branch per fault not named
     * RemoteException whose first part exists and is not remote. A final else throws
     * RemoteException, and IOException maps through mapToRemote.
     */
    private void writeApplicationExceptionHandler(ASTSoapOperation op,
      Formatter form) {
        ASTMessage faults[] = op.getFaults();
        form.println("} catch (ApplicationException ae) {");
        form.startBlock();
        form.println("try {");
        form.startBlock();
        // faults is read without a null check here, unlike in generateMethod.
        if (faults.length == 1) {
            writeReadDetail(form);
            form.endBlock();
            writeCatchIOException(form);
            form.endBlock();
            return;
        }

        form.println("QName excQName = ae.getQName();");
        form.println("InputStream is = ae.getInputStream();");

        for (int i = 0; i < faults.length; i++) {
            ASTSoapFaultMessage fault = (ASTSoapFaultMessage)faults[i];
            if (fault.getName().equals("RemoteException"))
                continue;
            ASTPart parms[] = fault.getParts();
            if (parms == null || parms.length == 0 ||
                (parms.length > 0 && (parms[0]).isRemote()))
                continue;
            // Document operations match the first part's element QName, namespaced faults match
            // namespace plus part name, and the rest match the local part name only.
            if (op.isDocument()) {
                QName n = parms[0].getQName();
                form.println("if (excQName.getNamespaceURI().equals("); 
                form.println("    \"" + n.getNamespaceURI() + "\") &&  ");
                form.println("    excQName.getLocalPart().equals(\"" + 
                    n.getLocalPart() + "\")) {");
            } else if (fault.getNamespace() != null) {
                form.println("if (excQName.getNamespaceURI().equals("); 
                form.println("    \"" + fault.getNamespace() + "\") &&  ");
                form.println("    excQName.getLocalPart().equals(\"" + 
                    parms[0].getName() + "\")) {");
            } else {
                form.println("if (excQName.getLocalPart().equals(\"" + 
                    parms[0].getName() + "\")) {");
            }

            form.startBlock();

            // Built from the array index, so names are unique and skipped faults leave gaps.
            String ident = "ex" + i;

            form.println(fault.getClassName() + " " + ident + " = null;");
            form.println("try {");
            form.startBlock();
            // The emitted statements depend on generateFaultParmRead declaring a variable named
            // after the part, plus a <name>Wrapper for primitive parts.
            Util.generateFaultParmRead("is", parms[0], op.isDocument(), form);
            // A complex-type fault reads the exception object directly; otherwise the value is
            // passed to the fault constructor, and an int part "code" becomes new
            // F(codeWrapper.intValue()).
            if (fault.getComplexTypeFault()) {
                form.println(ident + " = " + parms[0].getName() + ";");
            } else {
                form.print(ident + " = new " + fault.getClassName() + "(");
                if (parms[0].isPrimitive()) {
                    form.print(parms[0].getName() + "Wrapper." +
                        parms[0].getDataType() + "Value()");
                } else {
                    form.print(parms[0].getName());
                }
                form.println(");");
            }
            form.endBlock();
            // A stream that ends mid-read becomes a ServiceException.
            form.println("} catch (java.io.EOFException eofExc) {");
            form.startBlock();
            form.print("throw new ServiceException(");
            form.println("\"unable to read \" + ");
            form.println("    \"exception information from stream\");");
            form.endBlock();
            form.println("}");
            form.println("throw " + ident + ";");
            form.endBlock();
            // "} else " chains to the next branch or the final catch-all block.
            form.print("} else ");
        }

        form.println("{");
        form.startBlock();
        writeReadDetail(form);
        form.endBlock();
        form.println("}");
        form.endBlock();

        writeCatchIOException(form);
        form.endBlock();
    }

    /**
     * Calls getDetail, then throws RemoteException with the server fault string and ae as the
     * cause.
     */
    private void writeReadDetail(Formatter form) {
            form.println("ae.getDetail();");
            form.print("throw new java.rmi.RemoteException(");
            form.println("\"unknown exception \" + ");
            form.println("    \"at server \" + ae.getFaultString() , ae);");
    }

    /**
     * Closes the try opened at the start of the ApplicationException handler.
     */
    private void writeCatchIOException(Formatter form) {
        form.println("} catch (java.io.IOException ioe) {");
        form.startBlock();
        form.println("throw ServiceException.mapToRemote(ioe);");
        form.endBlock();
        form.println("}");
    }

    /**
     * If any fault part is an application exception, the stub unwraps a ServiceException's target
     * before mapToRemote, so the original exception is mapped; otherwise the Throwable is mapped
     * directly.
     */
    void generateAppExceptions(ASTMessage faults[], Formatter form)
    {
        boolean foundFaults = false;
        for (int i=0; i < faults.length; i++) {
            if (faults[i] == null)
                continue;
            ASTPart parms[] = faults[i].getParts();
            if (parms == null)
                continue;
            for (int j=0; j < parms.length; j++) {
                if (parms[j] != null && parms[j].isAppEx())
                    foundFaults = true;
            }
        }

        if (foundFaults) {
            form.println("if (t instanceof ServiceException) {");
            form.startBlock();
            form.println("ServiceException sex = (ServiceException) t;");
            form.println("if (sex.getTargetException() != null)");
            form.startBlock();
            form.println("t = sex.getTargetException();");
            form.endBlock();
            form.endBlock("}");
            form.println();
        }

        form.println("// map to remote exception");
        form.println("throw ServiceException.mapToRemote(t);");
    }

    void generateDeclaration(Formatter form)
    {
        if (_astdoc.hasTypeMappings()) {
            form.println();
            form.println("static final java.util.Properties _tmprops = new java.util.Properties();");
        }
    }

    void generateStaticSection(Formatter form)
    {
        if (_astdoc.hasTypeMappings()) {
            form.println("static {");
            form.startBlock();
            generateTypeMappings(form);
            form.endBlock();
            form.println("}");
        }
    }

    /**
     * Emits the MIME root headers once per stub, on the first operation with MIME input, however
     * many have it.
     */
    void generateRootHeaders(ASTSoapBinding binding, Formatter form)
    {
        ASTOperation ops[] = binding.getOperations();
        if (ops == null)
            return;

        for (int i=0; i < ops.length; i++) {
            if (ops[i] == null)
                continue;
            ASTSoapOperation o = (ASTSoapOperation)ops[i];
            if (o.hasMimeInput()) {
                Util.writeRootMIMEHeaders(form);
                return;
            }
        }
    }

    /**
     * Each type URI to class name entry becomes one _tmprops.put line, with the values inserted
     * unescaped into string literals.
     */
    void generateTypeMappings(Formatter form)
    {
        Hashtable mappings = _astdoc.getTypeMappings();
        if (mappings == null || mappings.size() <= 0)
            return;
        Set entrySet = mappings.entrySet();
        Iterator iter = entrySet.iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry)iter.next();
            Object typeURI = e.getKey();
            Object className = e.getValue();
            form.println("_tmprops.put(\"" + typeURI + "\", \"" +
                className + "\");");
        }
    }

    /**
     * Imports every class the generated constructor and method bodies refer to by simple name.
     */
    protected void generateStandardImports(Formatter form) {
        form.println("import javax.xml.rpc.JAXRPCException;");
        form.println();
        form.println("import com.syrorio.jbroker.web.Binding;");
        form.println("import com.syrorio.jbroker.web.QName;");
        form.println("import com.syrorio.jbroker.web.ServiceException;");
        form.println();
        form.println("import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;");
        form.println("import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;");
        form.println();
        form.println("import com.syrorio.jbroker.web.portable.ApplicationException;");
        form.println("import com.syrorio.jbroker.web.portable.ClientResponse;");
        form.println("import com.syrorio.jbroker.web.portable.ClientRequest;");
        form.println("import com.syrorio.jbroker.web.portable.InputStream;");
        form.println();
    }

    /**
     * Returns false for null, since equalsIgnoreCase rejects null.
     */
    private static boolean isSOAP12(String uri) {
        return SOAP12_ENV_URI.equalsIgnoreCase(uri);
    }
}
