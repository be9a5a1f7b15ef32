package com.syrorio.jbroker.web.server;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

/**
 * JAX-RPC service interface of the Deploy service.
 */
public interface DeployService extends Service {

	/**
	 * Declares the JAX-RPC ServiceException, as port getters of javax.xml.rpc.Service do.
	 */
	Deploy getDeployPort() throws ServiceException;
}
