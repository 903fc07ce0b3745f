/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.decoder;

public interface TargetDecoder {
}
