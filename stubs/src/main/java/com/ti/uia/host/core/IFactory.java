/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

public interface IFactory {
	class FactoryException extends Exception {
		private static final long serialVersionUID = 1L;

		public FactoryException(String msg) {
			super(msg);
		}
	}

	class UnsupportedTypeException extends FactoryException {
		private static final long serialVersionUID = 1L;

		public UnsupportedTypeException(String msg) {
			super(msg);
		}
	}
}
