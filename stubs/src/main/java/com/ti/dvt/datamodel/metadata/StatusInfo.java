/* Stand-in for the vendor analysis framework (not the real product): a status sent down the data model. */
package com.ti.dvt.datamodel.metadata;

public class StatusInfo {
	public final Level level;
	public final String message, detail, source;

	/** A null message clears the status. */
	public StatusInfo(Level level, String message, String detail, String source) {
		this.level = level;
		this.message = message;
		this.detail = detail;
		this.source = source;
	}
}
