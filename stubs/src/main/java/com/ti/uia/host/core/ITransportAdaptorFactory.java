/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

public interface ITransportAdaptorFactory {
	ITransportAdaptor createInstance(Session session, Endpoint endpoint, ITransportAdaptor.PortType type) throws IFactory.FactoryException;
}
