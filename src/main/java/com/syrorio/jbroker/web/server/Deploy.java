package com.syrorio.jbroker.web.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Deploys archives to the application server, by name.
 */
public interface Deploy extends Remote {

	/**
	 * As a Remote interface, arguments cross the wire by value, so the byte[] is sent whole.
	 */
	void deploy(String arg0, byte[] arg1) throws RemoteException;

	void undeploy(String arg0) throws RemoteException;

	String[] list() throws RemoteException;
}
