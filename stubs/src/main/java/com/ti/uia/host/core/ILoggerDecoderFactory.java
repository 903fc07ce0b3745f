/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

public interface ILoggerDecoderFactory {
	ILoggerDecoder createInstance(Session session);
}
