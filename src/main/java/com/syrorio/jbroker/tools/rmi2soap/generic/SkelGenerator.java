/*
 * Generates the Java source of an abstract SOAP service skeleton class for each distinct SOAP
 * binding reachable from the services in a WSDL AST document. setASTDoc must run first, because
 * generate reads _astdoc and fills _bindings, keyed by binding name. For each binding, generate
 * calls generateNames, which sets the name fields that the later emit methods read, then writes
 * the class header, the imports and an extends/implements clause. generateBody then emits, in a
 * fixed order, a constructor, init, the SOAP dispatch tables with _invoke, isDocument,
 * type-mapping statics and MIME root headers. Flags come from the options Hashtable, and each file
 * written is recorded in the shared generated Vector.
 */
package com.syrorio.jbroker.tools.rmi2soap.generic;

import com.syrorio.jbroker.tools.rmi2soap.Util;
import com.syrorio.jbroker.tools.wsdlast.ASTBinding;
import com.syrorio.jbroker.tools.wsdlast.ASTDocument;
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
import com.syrorio.jbroker.util.Formatter;
import com.syrorio.jbroker.util.PrimitiveUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Subclasses can change the output through the protected hooks generateNames,
 * getImplementedInterfaces and generateBody, and through the emit methods that generateBody calls.
 */
public class SkelGenerator
  implements com.syrorio.jbroker.tools.rmi2soap.CodeGenerator, Constants
{
  protected ASTDocument _astdoc;
  /**
   * Port type class names. By default these become the generated class's implements list.
   */
  protected String[] _directs;
  /**
   * Fully qualified skeleton name, built by generateNames.
   */
  protected String _skelName;
  /**
   * Derived from _skelName by Util.fileName; used as the class name in both the class declaration
   * and the constructor.
   */
  protected String _fileName;
  protected String[] _implements;
  /**
   * When true, generated operation calls go to methods of the skeleton itself; when false, they
   * are prefixed with "_target.".
   */
  protected boolean _inheritance = true;
  /**
   * Base class of the generated skeleton. generate replaces it with the MDB base when the mdb
   * option is present.
   */
  protected String _extends = "com.syrorio.jbroker.web.portable.ServletSkeleton";
  /**
   * Set from the oldstyle option; inserts "_" between the package and the port type class name.
   */
  protected boolean _oldstyle;
  protected boolean _mdb;
  /**
   * Binding name to ASTSoapBinding, so that several ports sharing one binding produce a single
   * skeleton.
   */
  protected HashMap _bindings;

  public void setASTDoc(ASTDocument document)
  {
    _astdoc = document;
    // A fresh map for each document, so bindings from an earlier document are not generated again.
    _bindings = new HashMap();
  }

  protected void generateNames(ASTSoapBinding binding)
  {
    // If getPackage returns "a.b." and the port type class is "Calc", this yields
    // "a.b.Calc_ServiceSkeleton", or "a.b._Calc_ServiceSkeleton" when oldstyle is set.
    _skelName = (binding.getPackage() + (_oldstyle ? "_" : "") + binding.getPortTypeClassName() + "_ServiceSkeleton");
    _directs = new String[] { binding.getPortTypeClassName() };
    // Must follow the _directs assignment, because the default getImplementedInterfaces returns
    // _directs.
    _implements = getImplementedInterfaces();
  }

  /**
   * Returns true when there are no SOAP bindings or every file is written. Any exception stops the
   * loop and makes it return false. Files already listed in generated are skipped, and new ones
   * are appended.
   */
  public boolean generate(Hashtable options, Vector generated)
  {
    boolean success = true;
    // Both flags are presence tests only; the option values are ignored.
    _oldstyle = (options.get("oldstyle") != null);
    _mdb = (options.get("mdb") != null);
    if (_mdb)
    {
      // The field is not reset anywhere, so on the same instance a later call without mdb still
      // uses the MDB base.
      _extends = "com.syrorio.jbroker.web.portable.MDBSkeleton";
    }
    ASTService[] services = _astdoc.getServices();
    if (services != null)
    {
      int n = 0;
      while (n < services.length)
      {
        ASTPort[] ports = services[n].getPorts();
        if (ports != null)
        {
          int o = 0;
          while (o < ports.length)
          {
            ASTBinding binding = ports[o].getBinding();
            // Ports without a SOAP binding are skipped.
            if ((binding != null) && ((binding instanceof ASTSoapBinding)))
            {
              String name = binding.getName();
              // The first binding seen under a given name is kept.
              if (!_bindings.containsKey(name)) {
                _bindings.put(name, binding);
              }
            }
            o++;
          }
        }
        n++;
      }
    }
    // With no SOAP bindings, no file is opened and the call counts as a success.
    if (_bindings.size() == 0) {
      return success;
    }
    try
    {
      int n;
      // HashMap iteration order is unspecified, so skeletons are not written in document order.
      for (Iterator iter = _bindings.values().iterator(); iter.hasNext(); )
      {
        ASTSoapBinding binding = (ASTSoapBinding)iter.next();
        generateNames(binding);
        _fileName = Util.fileName(_skelName);
        // destDir is expected to hold a File.
        File file = Util.getFile((File)options.get("destDir"), _skelName);
        // The generated Vector may be shared with other generators; a file already in it is not
        // written again.
        if (!generated.contains(file))
        {      
	        if (options.get("verbose") != null)
	        {
	          System.out.println("creating: " + file.getPath());
	        }      
	        FileOutputStream stream = new FileOutputStream(file);
	        Formatter formatter = new Formatter("    ", stream);
	        Util.generateHeader(formatter, _skelName);
	        Util.generateImports(formatter, binding, _astdoc.getPkgsWithHolders());
	        generateStandardImports(formatter);
	        formatter.println("public abstract class " + _fileName);
	        // The indented block only formats the extends and implements clauses; the class body's
	        // brace is printed after endBlock.
	        formatter.startBlock();      
	        formatter.println("extends " + _extends);
	        if (_implements != null)
	        {
	           formatter.print("implements ");	      
		       n = 0;
		       while (n < _implements.length)
		       {
		         // A comma follows every entry except the last, so ["A", "B"] prints "implements
		         // A, B".
		         formatter.print(_implements[n] + (n == _implements.length - 1 ? "" : ", "));
		         ++n;
		       }
		       formatter.println();
	        }
	        formatter.endBlock();      
	        formatter.println("{");      
	        generateBody(binding, options, formatter);
	        formatter.println("}");      
	        formatter.flush();      
	        stream.close();
	        // Recorded only after a successful close, so a failed file is never listed as
	        // generated.
	        generated.addElement(file);
        }
      }
    }
    catch (Exception ex)
    {
      // A failure on one binding also abandons every binding not yet reached in the iteration.
      ex.printStackTrace();
      success = false;
    }
    return success;
  }

  /**
   * Default: only the port type interface. Subclasses may add more.
   */
  protected String[] getImplementedInterfaces()
  {
    return _directs;
  }

  protected void generateBody(ASTSoapBinding binding, Hashtable options, Formatter formatter)
  {
    formatter.startBlock();
    generateConstructor(binding, options, formatter);
    generateInit(binding, options, formatter);
    generateInvokeMethod(binding, formatter);
    generateAdditionalMethods(binding, formatter);
    // generateDeclaration must come before generateStaticSection, because Java rejects a static
    // block that reads _tmprops by simple name before its declaration.
    generateDeclaration(formatter);
    generateStaticSection(formatter);
    generateRootHeaders(binding, formatter);
    formatter.endBlock();
  }

  protected void generateConstructor(ASTSoapBinding binding, Hashtable options, Formatter formatter)
  {
    Util.generatePortType(binding, formatter, "com.syrorio.jbroker.web.QName");
    formatter.println("public " + _fileName + "()");
    formatter.startBlock("{");
    // The generated class compiles only if _portType is declared, either in the generated source
    // or in the base class.
    formatter.println("super(_portType);");
    formatter.endBlock("}");
    formatter.println();
  }

  protected void generateInit(ASTSoapBinding binding, Hashtable options, Formatter formatter)
  {
    formatter.println("public void init()");
    formatter.println("    throws ServletException");
    formatter.startBlock("{");
    // The xsd option holds a String array, and only its first element is used. Without it, the
    // 2001 XML Schema URI is emitted.
    String xsdUri = (options.get("xsd") != null) ? ((String[])options.get("xsd"))[0] : "http://www.w3.org/2001/XMLSchema";
    formatter.println("_setProperty(\"xmlrpc.schema.uri\", \"" + xsdUri + "\");");
    formatter.println("_setProperty(\"version\", \"1.1\");");
    // Uses the same condition as generateDeclaration, so _tmprops exists whenever this code refers
    // to it. Checked failures are rethrown as ServletException.
    if (_astdoc.hasTypeMappings())
    {
      formatter.println("try {");
      formatter.startBlock();
      formatter.println("TypeMappingRegistry _tm = new DefaultTypeMappingRegistry();");
      formatter.println("_tm.importTypeMappings(_tmprops);");
      formatter.println("_setTypeMappingRegistry(_tm);"); 

      formatter.endBlock();
      formatter.println("} catch (java.lang.Exception ex) {");
      formatter.startBlock();
      formatter.println("throw new ServletException(\"failed to populate default type \" +");
      formatter.println("    \"mapping registry: \" + ex.getMessage());");
      formatter.endBlock();
      formatter.println("}");
    }
    // Each handler name is emitted as a class literal, so it must be a class name that can be
    // resolved in the generated source. No config or headers are passed.
    String[] handlerNames = (String[])options.get("serverhandler");
    if (handlerNames != null)
    {
      formatter.println("java.util.ArrayList handlers = new java.util.ArrayList();");
      int i = 0;
      while (i < handlerNames.length)
      {
        formatter.println("handlers.add(new javax.xml.rpc.handler.HandlerInfo(" + handlerNames[i] + ".class, null, null));");
        ++i;
      }
      formatter.println("_setHandlerChain(handlers);");
    }
    formatter.endBlock("}");
    formatter.println();
  }

  protected void generateAdditionalMethods(ASTSoapBinding binding, Formatter formatter)
  {
    // The table must be emitted first, because the kind it returns decides the body of isDocument.
    generateIsDocumentMethod(formatter, generateDocumentMethodTable(binding, formatter));
  }

  // Returns 0 if no operation is document style, 1 if all are, 2 if mixed (a lookup table is emitted).
  public int generateDocumentMethodTable(ASTSoapBinding binding, Formatter formatter)
  {
    // Collects the Java literal text for the action of each document-style operation.
    Vector strs = new Vector();
    ASTOperation[] operations = binding.getOperations();
    // A binding with no operation array counts as having no document operations.
    if (operations == null) {
      return 0;
    }
    int i = 0;
    while (i < operations.length)
    {
      // Null entries still count in operations.length but never in strs, so they can only make the
      // result 0 or 2.
      if (operations[i] != null)
      {
        ASTSoapOperation operation = (ASTSoapOperation)operations[i];
        String name = operation.getAction();
        if ((name != null) && (!name.startsWith("\"")) && (!name.endsWith("\""))) 
        {
          // An unquoted action such as urn:add becomes the Java literal for the string "urn:add"
          // with its quote characters included.
          name = "\"\\\"" + name + "\\\"\"";
        }
        else if (name == null) {
          // A null action becomes the Java empty-string literal.
          name = "\"\"";
        }
        if (operation.isDocument()) {
          strs.add(name);
        }
      }
      ++i;
    }
    // An empty operations array also returns 1 here, because 0 == 0 is checked before the zero
    // case.
    if (strs.size() == operations.length) {
      return 1;
    }
    if (strs.size() == 0) {
      return 0;
    }
    formatter.println();
    formatter.print("private static java.util.HashSet _documentMethods =");

    formatter.println("new java.util.HashSet();");
    formatter.println("static {");
    formatter.startBlock();
    i = 0;
    while (i < strs.size())
    {
      String name = (String)strs.elementAt(i);
      // Names wrapped above, and the empty literal, start with a quote and are emitted as-is. Only
      // an action that ends with a quote but does not start with one reaches the else branch.
      if (name.charAt(0) == '"') {
        formatter.println("_documentMethods.add(" + name + ");");
      }
      else {
        formatter.println("_documentMethods.add(\"" + name + "\");");
      }
      ++i;
    }
    formatter.endBlock();
    formatter.println("}");
    return 2;
  }

  protected void generateIsDocumentMethod(Formatter formatter, int tableKind)
  {
    formatter.println();
    formatter.println("public boolean isDocument(java.lang.String action)");
    formatter.startBlock("{");
    // 1 and 0 give constant answers and need no table; 2 uses the _documentMethods set emitted by
    // generateDocumentMethodTable.
    if (tableKind == 1) {
      formatter.println("return true;");
    }
    else if (tableKind == 0) {
      formatter.println("return false;");
    }
    else if (tableKind == 2) {
      formatter.println("if (action == null) return false;");
      // First tries the action as received, then wrapped in quote characters, since the table may
      // hold either form.
      formatter.println("if (_documentMethods.contains(action)) return true;");
      formatter.println("return _documentMethods.contains(\"\\\"\"+action+\"\\\"\");");
    }
    formatter.endBlock("}");
  }

  protected void generateInvokeMethod(ASTSoapBinding binding, Formatter formatter)
  {
    // _atable maps SOAPAction text to the operation index that the switch in _invoke uses.
    formatter.println("private static java.util.Map _atable = new java.util.HashMap();");
    formatter.println("static {");
    formatter.startBlock();
    ASTOperation[] operations = binding.getOperations();
    if (operations != null)
    {
      int i = 0;
      while (i < operations.length)
      {
        if (operations[i] != null)
        {
          String name = ((ASTSoapOperation)operations[i]).getAction();
          // Null actions and the quoted empty action are left out, so such operations can only be
          // dispatched through _mtable.
          if ((name != null) && (!name.equals("\"\"")))
          {
            // only actions that identify a single operation go into the table
            boolean unique = true;
            int j = 0;
            while (j < operations.length)
            {
              if (i != j)
              {
                ASTSoapOperation operation = (ASTSoapOperation)operations[j];
                // Compares the raw action strings before quoting. An action shared by several
                // operations is left out of the table, and those operations are dispatched by
                // method name.
                if (name.equals(operation.getAction()))
                {
                  unique = false;
                  break;
                }
              }
              ++j;
            }
            if (unique)
            {
              if ((name != null) && (!name.startsWith("\"")) && (!name.endsWith("\"")))
              {
                name = "\"\\\"" + name + "\\\"\"";
              }
              // For the action urn:add at index 2, this emits _atable.put("\"urn:add\"", new
              // java.lang.Integer(2)).
              formatter.println("_atable.put(" + name + "," + " new java.lang.Integer(" + i + "));");
            }
          }
        }
        ++i;
      }
    }
    formatter.endBlock();
    formatter.println("}");
    formatter.println();
    // _mtable maps a method name, or for document style the first input element's local name, to
    // the operation index.
    formatter.println("private static java.util.Map _mtable = new java.util.HashMap();");
    formatter.println("static {");
    formatter.startBlock();
    operations = binding.getOperations();
    if (operations != null)
    {
      int i = 0;
      while (i < operations.length)
      {
        if (operations[i] != null)
        {
          ASTSoapOperation operation = (ASTSoapOperation)operations[i];
          String name = operation.getMangledName();
          if (operation.isDocument())
          {
            ASTPart[] parms = operation.getInput().getParts();
            if (parms.length != 0)
            {
              // Document-style requests are keyed by the local name of the first input part's
              // element QName, not by the Java method name.
              name = parms[0].getQName().getLocalPart();
            }
            else {
              // Matches the fallback that _invoke uses when the request has no method name.
              name = "___void";
            }
          }
          // If two operations produce the same key, HashMap.put keeps the later index.
          formatter.println("_mtable.put(\"" + name + "\"," + " new java.lang.Integer(" + i + "));");
        }
        ++i;
      }
    }
    formatter.endBlock();
    formatter.println("}");
    formatter.println();
    formatter.println("public ServerResponse _invoke(ServerRequest in)");
    formatter.println("    throws java.io.IOException");
    formatter.println("{");
    
    formatter.startBlock();
    formatter.println("ServerResponse out = null;");
    formatter.println("java.lang.String soapEncURI = \"soap\";");
    formatter.println("java.lang.String literalURI = \"literal\";");
    operations = binding.getOperations();
    // With no operations, _invoke has no dispatch code and returns null.
    if ((operations != null) && (operations.length != 0))
    {
      formatter.println();
      formatter.println("try {");
      formatter.startBlock();
      formatter.println();
      formatter.println("java.lang.Integer _m = null;");
      formatter.println("java.lang.String sac = in.getAction();");
      // Lookup order: the raw action, then the action in quotes, then the method name. The first
      // hit wins.
      formatter.println("if (sac != null) _m = (java.lang.Integer) _atable.get(sac);");
      formatter.println();
      formatter.println("if (_m == null) {");
      formatter.startBlock();
      // If sac is null, the concatenation produces the text null in quotes, and that key is looked
      // up instead.
      formatter.println("sac = \"\\\"\" + sac + \"\\\"\";");
      formatter.println("_m = (java.lang.Integer) _atable.get(sac);");
      formatter.endBlock();
      formatter.println("}");

      formatter.println();
      formatter.println("if (_m == null) {");
      formatter.startBlock();
      formatter.println("java.lang.String methodName = in.getMethod();"); 
      formatter.println("if (methodName == null) methodName = \"___void\";");

      formatter.println("_m = (java.lang.Integer) _mtable.get(methodName);");
      formatter.endBlock();
      formatter.println("}");
      formatter.println();      
      formatter.println("if (_m == null) ");
      formatter.println("    throw new ServiceException(\"unable to dispatch SOAP request\");");
      formatter.println();
      formatter.println("switch(_m.intValue()) {");
      formatter.startBlock();
      int i = 0;
      // The loop position i becomes the case label, so it matches the Integer values stored in
      // both tables.
      while (i < operations.length)
      {
        generateMethod(i, (ASTSoapOperation)operations[i], formatter);
        ++i;
      }
      formatter.endBlock();
      formatter.println("}");
      formatter.println();
      formatter.endBlock();
      // Any Throwable, including the dispatch ServiceException, becomes an exception reply. The
      // SOAP_DEBUG system property also prints its stack trace.
      formatter.println("} catch (java.lang.Throwable ex) {");
      formatter.startBlock();
      formatter.println("if (System.getProperty(\"SOAP_DEBUG\") != null) ex.printStackTrace();");
      formatter.println("out = in.createExceptionReply();");
      formatter.println("out.writeException(ex, null, \"exception\");");
      formatter.endBlock();
      formatter.println("}");
    }
    formatter.println();
    formatter.println("return out;");
    formatter.endBlock();
    formatter.println("}");
  }

  /**
   * Emits one switch case: read the arguments, call the operation, create the reply, write back
   * argument values and the return value, and optionally catch application faults.
   */
  protected void generateMethod(int index, ASTSoapOperation operation, Formatter formatter)
  {
    int i = 0;
    boolean document = operation.isDocument();
    // Set when any part of any fault is an application exception. Only then is the call wrapped in
    // try with one catch per fault.
    boolean process_exceptions = false;
    ASTMessage[] faults = operation.getFaults();
    i = 0;
    while (i < faults.length)
    {
      if (faults[i] != null)
      {
        ASTPart[] parts = faults[i].getParts();
        if (parts != null)
        {
          int j = 0;
          while (j < parts.length)
          {
            if ((parts[j] != null) && (parts[j].isAppEx())) {
              process_exceptions = true;
            }
            ++j;
          }
        }
      }
      ++i;
    }
    String name = operation.getMangledName();
    formatter.println();
    // The case comment shows the mangled name beside the operation name only when the two differ.
    if (name.equals(operation.getName())) {
      formatter.println("// " + name);
    }
    else {
      formatter.println("// " + operation.getName() + " ( " + name + " )");
    }
    formatter.println("case " + index + ": {");
    formatter.startBlock();
    if (process_exceptions)
    {
      formatter.println("try {");
      formatter.startBlock();
    }
    formatter.println("in.setEncodingStyleURI(\"" + operation.getInputEncodingStyle() + "\");");
    i = 0;
    ASTSoapBodyMessage input = (ASTSoapBodyMessage)operation.getInput();
    ASTSoapBodyMessage output = (ASTSoapBodyMessage)operation.getOutput();
    // Arguments are numbered consecutively: all input parts first, then output parts whose mode is
    // not 3. Two input parts and one such output part give _arg0, _arg1 and _arg2.
    if ((input != null) && (input.hasParts()))
    {
      ASTPart[] parts = input.getParts();
      int j = 0;
      while (j < parts.length)
      {
        Util.generateParmRead("in", (ASTSoapPart)parts[j], "_arg" + i++, document, false, formatter);		
        ++j;
      }
    }
    if ((output != null) && (output.hasOutParameters()))
    {
      ASTPart[] parts = output.getParts();
      int j = 0;
      while (j < parts.length)
      {
        if (parts[j].getMode() != 3)
        {
          Util.generateParmRead("in", (ASTSoapPart)parts[j], "_arg" + i++, document, false, formatter);
        }
        ++j;
      }
    }
    output = (ASTSoapBodyMessage)operation.getOutput();
    // A result variable is declared only for a non-void output; generateSkelReturn later writes
    // it.
    if ((output != null) && (!output.isVoid())) {
      formatter.print(operation.getReturnType() + " result = ");
    }
    formatter.print((_inheritance ? "" : "_target.") + operation.getMethodName() + "(");
    // k follows the same numbering as the read phase, so each _argN goes to the same position in
    // the call.
    int k = 0;
    if ((input != null) && (input.hasParts()))
    {
      ASTPart[] parts = input.getParts();
      int j = 0;
      while (j < parts.length)
      {
        if (k != 0) 
        {
          formatter.print(", ");
        }
        formatter.print("_arg" + k++);
        ++j;
      }
    }
    if ((output != null) && (output.hasOutParameters()))
    {
      ASTPart[] parts = output.getParts();
      int j = 0;
      while (j < parts.length)
      {
        if (parts[j].getMode() != 3)
        {
          if (k != 0) 
          {
            formatter.print(", ");
          }
          formatter.print("_arg" + k++);
        }
        ++j;
      }
    }
    formatter.println(");");
    formatter.println("//create reply");
    if (operation.hasMimeOutput())
    {
	    // _rootHeaders is emitted by generateRootHeaders whenever any operation has MIME output,
	    // so this reference is backed.
	    formatter.println("out = in.createReply(_rootHeaders);");
	    formatter.println("//set the content type");
	    formatter.println("out._getProperties().put(\"http.content.type\", \"Multipart/Related; boundary=\\\"MIME_boundary\\\"; type=\\\"text/xml\\\"; start=\\\"<soapbody>\\\"; charset=utf-8\");");
    }
    else
    {
      formatter.println("out = in.createReply();");
    }
    formatter.println("in.setEncodingStyleURI(\"" + operation.getOutputEncodingStyle() + "\");");
    formatter.println("java.lang.Object arg = null;");
    // i restarts at 0 and advances through the same parts as the read phase, so each _argN written
    // back refers to the variable read for that part. Input parts are written back only when their
    // mode is 3.
    k = 0;
    i = 0;
    if ((input != null) && (input.hasParts()))
    {
      ASTPart[] parts = input.getParts();
      int j = 0;
      while (j < parts.length)
      {
        if (parts[j].getMode() == 3)
        {
          Util.generateParmWrite((ASTSoapPart)parts[j], "_arg" + i++, document, false, formatter);
        }
        else {
          ++i;
          ++k;
        }
        ++j;
      }
    }
    if ((output != null) && (output.hasOutParameters()))
    {
      ASTPart[] parts = output.getParts();
      int j = 0;
      while (j < parts.length)
      {
        if (parts[j].getMode() != 3)
        {
          Util.generateParmWrite((ASTSoapPart)parts[j], "_arg" + i++, document, false, formatter);

        }
        ++j;
      }
    }
    Util.generateSkelReturn(output, document, formatter);
    if (process_exceptions)
    {
      // Closes the try block's indentation. Each fault's "} catch" line closes the block before
      // it.
      formatter.endBlock();
      
      i = 0;
      while (i < faults.length)
      {
        if (faults[i] != null)
        {
          ASTSoapFaultMessage fault = (ASTSoapFaultMessage)faults[i];
          String cn = fault.getClassName();          
          String faultns = null;
          String faultname = null;
          formatter.println("} catch (" + cn + " ex) {");
          formatter.startBlock();
          formatter.println("out = in.createExceptionReply();");
          ASTPart[] parms = fault.getParts();
          // Only the first fault part supplies the detail value and the fault's name.
          ASTPart parm = parms[0];
          name = parm.getName();
          // Document style takes the namespace and local name from the part's element QName; RPC
          // style uses the fault's namespace and the part name.
          if (operation.isDocument())
          {
            QName qname = parm.getQName();
            faultns = qname.getNamespaceURI();
            faultname = qname.getLocalPart();
          }
          else
          {
            faultns = fault.getNamespace();
            faultname = parm.getName();
          }
          formatter.println("Object " + name + " = null;");          
          // Complex-type faults and RemoteException leave the detail null. Otherwise it comes from
          // a getter named after the part: a part named code gives ex.getCode().
          if ((!fault.getComplexTypeFault()) && 
            (!fault.getName().equals("RemoteException"))) 
          {
            formatter.print(name + " = ");
	        if (parm.isPrimitive())
	        {
	          // Primitive values are boxed with the wrapper class that
	          // PrimitiveUtil.primitiveWrappers lists for the part's data type.
	          formatter.print("new " + PrimitiveUtil.primitiveWrappers.get(parm.getDataType()) + "(");
	        }
            formatter.print("ex.get" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "()");
	        if (parm.isPrimitive())
	        {
	          formatter.print(")");
	        }
            formatter.println(";");
          }
          // Without a namespace, the three-argument form of writeException is emitted.
          if (faultns == null) {
            formatter.println("out.writeException(ex, " + name + ", \"" + faultname + "\");");
          }
          else
          {
            formatter.println("out.writeException(ex, " + name + ", \"" + faultns + "\", " + "\"" + faultname + "\");");
          }
          formatter.endBlock();
        }
        ++i;
      }
      // Closes the last catch block.
      formatter.println("}");
    }
    formatter.println("break;");
    formatter.endBlock();
    formatter.println("}");
  }

  void generateDeclaration(Formatter formatter) {
  	// Declared only under the same condition as the static block and the init code that use it.
  	if (_astdoc.hasTypeMappings())
  	{
	  formatter.println();
      formatter.println("static final java.util.Properties _tmprops = new java.util.Properties();");
    }
  }

  void generateStaticSection(Formatter formatter) {
  	if (_astdoc.hasTypeMappings())
  	{
      formatter.println("static {");
      formatter.startBlock();
      generateTypeMappings(formatter);
      formatter.endBlock();
      formatter.println("}");
    }
  }

  void generateRootHeaders(ASTSoapBinding binding, Formatter formatter) {
    ASTOperation[] operations = binding.getOperations();
    if (operations != null) {
      for (int i = 0; i < operations.length; i++) {
        if ((operations[i]!= null) && (((ASTSoapOperation)operations[i]).hasMimeOutput())) {
            // The break emits the root MIME headers at most once, however many operations have
            // MIME output.
            Util.writeRootMIMEHeaders(formatter);
            break;
        }
      }
    }
  }

  void generateTypeMappings(Formatter formatter) {
    Hashtable tmappings = _astdoc.getTypeMappings();
    if ((tmappings != null) && (tmappings.size() > 0)) 
    {
      Iterator iter = tmappings.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry me = (Map.Entry)iter.next();
        // Each mapping is emitted through string concatenation of its key and value. Hashtable
        // order decides the order of the put calls.
        formatter.println("_tmprops.put(\"" + me.getKey() + "\", \"" + me.getValue() + "\");");
      }
    }
  }

  /**
   * These imports cover the simple names used in the generated init and _invoke code.
   */
  protected void generateStandardImports(Formatter formatter)
  {
    formatter.println("import javax.servlet.ServletException;"); 
    formatter.println();
    formatter.println("import com.syrorio.jbroker.web.ServiceException;"); 	  
    formatter.println();
	formatter.println("import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;");
    formatter.println("import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;");
    formatter.println();
    formatter.println("import com.syrorio.jbroker.web.portable.ServerResponse;");
    formatter.println("import com.syrorio.jbroker.web.portable.ServerRequest;");
    formatter.println();
  }  
  
  

}
