package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.portable.ApplicationException;
import com.syrorio.jbroker.web.portable.ClientResponse;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.XMLScrap;

import java.io.IOException;
import java.io.Reader;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.util.Map;

// Scrap types used below: 2 = element start, 3 = element end, 4 = value
class ClientResponseImpl extends ServerRequestImpl
  implements ClientResponse
{
  private static final boolean _debug = false;
  private String _faultCode;
  private String _faultString;

  /**
   * Parses a SOAP response with the request parser. lookForException must run before the body is
   * read, so that a Fault becomes an exception.
   */
  ClientResponseImpl(Reader reader, 
                     EncodingStyle encodingStyle, 
                     TypeMappingRegistry typeMappingRegistry,
                     boolean isDocument, 
                     Map props,
                     String charset)
    throws IOException
  {
    super(reader, encodingStyle, typeMappingRegistry, 
          true, null, props, null, charset);
    // Set after super, so the caller's flag replaces the one passed up as true.
    this._isDocument = isDocument;
  }

  @Override
  public void lookForException()
    throws ApplicationException, IOException
  {
    // peek does not consume, so readMethodStart still sees this scrap.
    XMLScrap scrap = _reader.peek();

    // If the next scrap is not an element start, it cannot be a
    // 'Fault' element, so move on with the normal processing.
    if (scrap.type() != 2) {
      readMethodStart();
      return;
    }

    // Switch on the start element. We are looking for a 'Fault'
    // start element. if we get it, then there is an exception, if we
    // don't then there is the possibility that this is there is just
    // a normal method start.
    if (scrap.getLocalName().equalsIgnoreCase(Constants.FAULT))
      readExceptionInfo();
    else {
      readMethodStart();
    }
  }

  @Override
  void readMethodStart() throws IOException
  {
    super.readMethodStart();
    if (_isDocument) return;
    // Skips a SOAP 1.2 rpc result element: its start, its value and its end. The next read then
    // sees what follows it.
    QName start = peek();
    // The responder could have returned void. So we have null
    if (start == null) return;
    // Skip a SOAP 1.2 rpc 'result' element naming the return value
    if (start.equals(_RPC_RESULT)) {
      _reader.next(2);
      _reader.next(4);
      _reader.next(3);
    }
  }

  // have read the fault
  public void readExceptionInfo() 
    throws ApplicationException, IOException
  {
    // The reads follow a fixed order: Fault, faultcode, value, end, then faultstring. SOAP 1.2
    // adds one extra start element inside Code.
    _reader.next(); // Fault

    _reader.next(2); // faultcode (Code in SOAP 1.2)

    boolean isSoap12 = isSOAP12();
    if (isSoap12)_reader.next(2);//local faultcode
    
    XMLScrap scrap = _reader.next(4);

    String faultCode = scrap.getContent();

    // Only text up to the first colon is removed, e.g. "SOAP-ENV:Server.Error" becomes
    // "Server.Error" and "a:b:c" becomes "b:c".
    int ind = faultCode.indexOf(':');

    if (ind != -1)
      faultCode = faultCode.substring(ind + 1);

    _reader.next(3); //</faultcode>

    if (isSoap12){//<value>SOAP-ENV:Receiver</value>

      // Skips everything up to </Code>, including any nested subcodes.
      do{ 
       XMLScrap scrapi = _reader.next();
       if( scrapi != null && scrapi.type() == 3 && 
          scrapi.getLocalName().equalsIgnoreCase("Code"))//</Code>
          break;

      } while(true);

    }

    _reader.next(2); // faultstring

    scrap = _reader.next(4);
    String faultString = scrap.getContent();


    _reader.next(3); //</faultstring>
   
    //Is the faultactor present?
    scrap = _reader.peek();
    // Unlike Fault and detail, faultactor is matched case-sensitively.
    if (scrap.type() == 2 && scrap.getLocalName().equals("faultactor"))
    {
       // the faultactor start is only peeked, so it is counted by the loop
       int depth = 0;
       // Depth count for <faultactor>x</faultactor>: the start gives 1, the value leaves it
       // unchanged, the end gives 0 and the loop stops.
       do {
         switch(_reader.next().type()){
           case 2 :
             depth++;
             break;
           case 3 :
             depth--;
         }

       } while( depth > 0);
        
    }
    
    // Now read the detail element
    Object detail = null;
    // With a detail element, the exception is thrown while this response is positioned inside
    // detail, so its contents can be read from it.
    scrap = _reader.peek();
    if (scrap.type() == 2 &&
        scrap.getLocalName().equalsIgnoreCase(Constants.DETAIL)) {

    // If yes, <detail> parsing starts
    _reader.next(2); // read in <detail> from stream

    QName detQName = peek();
    throw new ApplicationException(faultCode, faultString,
                                   detQName, this);

    }

    // Codes are matched exactly after the prefix is removed. Unknown codes, Client among them,
    // give a RemoteException naming both code and string.
    if (faultCode.equals(Constants.SERVER)) {
      throw new RemoteException
        ("unknown exception at the server: " + faultString);

    } else if (faultCode.equals(Constants.SERVER_ERROR)) {
      Error err = (detail != null) ?
        (Error)detail : new Error(faultString);
      throw new ServerError("error at server", err);

    } else if (faultCode.equals(Constants.SERVER_EXCEPTION)) {
      throw (detail != null) ?
        (new ServerException(faultString, (Exception)detail)) :
        new ServerException(faultString);

    } else if (faultCode.equals(Constants.SERVER_RUNTIME)) {
      throw new RuntimeException
        ("unknown runtime exception at server: " + faultString);

    } else {
      throw new RemoteException("unknown exception: "
				+ faultCode + ":" + faultString);
    }
  }

  private boolean isSOAP12(){
    return _soap_env_uri.equalsIgnoreCase(Constants.SOAP12_ENV_URI);
  }

  private static final QName _RPC_RESULT =
    new QName("http://www.w3.org/2002/06/soap-rpc", "result");

}
