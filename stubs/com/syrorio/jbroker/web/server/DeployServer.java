// Stand-in for the application server's implementation of the Deploy service: keeps the deployed archives by name in memory.
package com.syrorio.jbroker.web.server;

import java.rmi.RemoteException;
import java.util.TreeMap;

public class DeployServer extends Deploy_ServiceSkeleton {

	private final TreeMap _archives = new TreeMap();

	public synchronized void deploy(String name, byte[] archive) throws RemoteException {
		_archives.put(name, archive);
	}

	public synchronized void undeploy(String name) throws RemoteException {
		if (_archives.remove(name) == null) {
			throw new RemoteException("not deployed: " + name);
		}
	}

	public synchronized String[] list() throws RemoteException {
		return (String[]) _archives.keySet().toArray(new String[_archives.size()]);
	}
}
