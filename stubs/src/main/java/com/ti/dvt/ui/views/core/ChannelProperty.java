/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

/** A channel of the states graph. */
public class ChannelProperty {
	public enum PresentationOptions { Line, State }

	int presentation, fieldIndex = -1;
	String stateCategoryName, fieldName, hierarchyCategory;
	boolean modified, discrete, expandable;

	public void setPresentation(int p) { presentation = p; }
	public void setStateCategoryName(String s) { stateCategoryName = s; }
	public void setModified(boolean b) { modified = b; }
	public void setFieldName(String s) { fieldName = s; }
	public void setHierarchyCategory(String s) { hierarchyCategory = s; }
	public void setDiscrete(boolean b) { discrete = b; }
	public void setFieldIndex(int i) { fieldIndex = i; }
	public int getFieldIndex() { return fieldIndex; }
	public void setExpandable(boolean b) { expandable = b; }
}
