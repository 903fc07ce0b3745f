/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public interface IProgress {
	interface ISource {
		boolean canContinue(long worked, long total);

		void done();
	}
}
