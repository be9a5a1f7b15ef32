// Stand-in for the JMS provider's queue connection factory: an ActiveMQ factory whose broker URL is
// the system property jbroker.jms.broker.url (default: the in-VM broker vm://localhost).
package com.syrorio.jms.api;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JMQQueueConnectionFactory extends ActiveMQConnectionFactory {

	public JMQQueueConnectionFactory() {
		super(System.getProperty("jbroker.jms.broker.url",
			"vm://localhost?broker.persistent=false&broker.useJmx=false&jms.watchTopicAdvisories=false"));
	}
}
