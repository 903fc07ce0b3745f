/* Stand-in for the vendor analysis framework (not the real product): status levels. */
package com.ti.dvt.datamodel.metadata;

public enum Level {
	INFO, WARNING, ERROR
}
