/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

import java.util.HashMap;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/** Properties kept by id. */
public class PropertySource implements IPropertySource {
	final HashMap<Object, Object> values = new HashMap<Object, Object>();

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return new IPropertyDescriptor[0];
	}

	public Object getPropertyValue(Object id) {
		return values.get(id);
	}

	public boolean isPropertySet(Object id) {
		return values.containsKey(id);
	}

	public void resetPropertyValue(Object id) {
		values.remove(id);
	}

	public void setPropertyValue(Object id, Object value) {
		values.put(id, value);
	}
}
