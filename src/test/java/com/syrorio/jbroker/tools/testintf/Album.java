package com.syrorio.jbroker.tools.testintf;

import java.awt.Image;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.activation.DataHandler;
import javax.xml.transform.Source;

/** Remote interface whose parameters and results travel as MIME attachments. */
public interface Album extends Remote {
    /**
     * Both the parameter and the result of each call are attachments, not part of the SOAP body.
     */
    DataHandler echo(DataHandler d) throws RemoteException;
    /**
     * Takes two attachments and answers with a plain String.
     */
    String sizes(DataHandler a, DataHandler b) throws RemoteException;
    Source echoXml(Source s) throws RemoteException;
    Image half(Image i) throws RemoteException;
}
