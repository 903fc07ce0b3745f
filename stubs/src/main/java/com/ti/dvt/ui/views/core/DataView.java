/*
 * Stand-in for the vendor analysis views (not the real product): one plain Eclipse view for the
 * table, line and dvtgraph view types. It shows the buffer's records as rows with the channels
 * the view's properties name, the axis unit and span and the status; no chart is drawn. A
 * selected row tells the pane's listeners: the record (table) or its time (graphs).
 */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.datamodel.solution.ViewModel;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class DataView extends ViewPart {
	ViewModel.ViewInfo info;
	Pane pane;
	Label header;
	Table table;
	final ArrayList<Integer> columns = new ArrayList<Integer>();
	String shownColumns = "";

	static boolean closeOnShutdown = false;

	@Override
	public void createPartControl(Composite parent) {
		if (!closeOnShutdown) {
			// the views show solutions that end with the IDE: none is restored in the next session
			closeOnShutdown = true;
			PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
				public boolean preShutdown(IWorkbench workbench, boolean forced) {
					for (IWorkbenchWindow w : workbench.getWorkbenchWindows()) {
						for (IWorkbenchPage page : w.getPages()) {
							for (IViewReference ref : page.getViewReferences()) {
								if (ref.getId().startsWith("com.ti.dvt.ui.views.")) page.hideView(ref);
							}
						}
					}
					return true;
				}

				public void postShutdown(IWorkbench workbench) {
				}
			});
		}
		String id = getViewSite().getId() + ":" + getViewSite().getSecondaryId();
		info = SolutionManager.getDefault().findView(id);
		parent.setLayout(new GridLayout(1, false));
		header = new Label(parent, SWT.WRAP);
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		table = new Table(parent, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		if (info == null) {
			// a view restored from an earlier session: its solution is gone
			header.setText("No open solution has the view " + id);
			parent.getDisplay().asyncExec(() -> getSite().getPage().hideView(this));
			return;
		}
		setPartName(info.getTitle());
		pane = info.openPane();
		table.addListener(SWT.SetData, e -> {
			TableItem item = (TableItem) e.item;
			IDataField[] rec = record(table.indexOf(item));
			if (rec == null) return;
			for (int c = 0; c < columns.size(); c++) {
				IDataField f = rec[columns.get(c)];
				boolean hex = pane.getBuffer().getFormat().getDisplayFormat(columns.get(c)) == IChannelDescriptor.DisplayFormat.Hex;
				item.setText(c, hex && f instanceof Numeric ? Long.toHexString(((Numeric) f).longValue()) : f.toString());
			}
		});
		table.addListener(SWT.Selection, e -> select(table.getSelectionIndex()));
		refresh();
	}

	IDataField[] record(int index) {
		IBuffer b = pane.getBuffer();
		if (b == null || b.getFormat() == null || index < 0 || index >= b.count()) return null;
		try {
			IDataField[] rec = b.getFormat().createRecord();
			b.getRecord(index, rec);
			return rec;
		} catch (InstantiationException | IllegalAccessException e) {
			return null;
		}
	}

	/** Tells the pane's listeners of the selected record, or of its time. */
	void select(int index) {
		IDataField[] rec = record(index);
		if (rec == null) return;
		if (pane instanceof TablePane) {
			StructuredSelection sel = new StructuredSelection(new Object[] { rec });
			((TablePane) pane).setSelectedObject(sel);
			pane.notifyRangeChange(new PropertyChangeEvent(pane, "selection", null, sel));
		} else {
			double time = ((ULong) rec[0]).doubleValue();
			pane.notifyRangeChange(new PropertyChangeEvent(pane, "rangeChange", null, new RangeChange(Double.NaN, Double.NaN, time)));
		}
	}

	/** The fields to show: Time and the visible channels, or every field of a table. */
	ArrayList<Integer> visibleFields(IChannelDescriptor fmt) {
		ArrayList<Integer> fields = new ArrayList<Integer>();
		Object props = info.getProperties();
		if (props == null) {
			for (int i = 0; i < fmt.getFieldCount(); i++) fields.add(i);
			return fields;
		}
		fields.add(0);
		if (props instanceof LineBaseProp) {
			for (ChannelProp c : ((LineBaseProp) props).getChannelProps()) {
				try {
					if (c.isVisible()) fields.add(fmt.findField(c.getField()));
				} catch (NoSuchFieldException e) {
				}
			}
		} else {
			for (ChannelProperty c : ((DVTGraphProperty) props).getChannelProperties()) {
				if (c.getFieldIndex() > 0) fields.add(c.getFieldIndex());
			}
		}
		return fields;
	}

	void refresh() {
		if (table.isDisposed()) return;
		IBuffer b = pane.getBuffer();
		StringBuilder text = new StringBuilder(info.getTitle());
		Object props = info.getProperties();
		if (props instanceof LineBaseProp || props instanceof DVTGraphProperty) {
			AxesProp axes = props instanceof LineBaseProp ? ((LineBaseProp) props).getAxesProps().get(0)
					: ((DVTGraphProperty) props).getAxesProps().get(0);
			text.append("   X: time (ns), ").append(axes.getXAxis().getRange());
			text.append("   Y unit: ").append(axes.getYAxis().getUnit().isEmpty() ? "-" : axes.getYAxis().getUnit());
			text.append(" (").append(axes.getYAxis().getDisplayFormat()).append(")");
		}
		if (b instanceof Buffer && ((Buffer) b).getStatus() != null && ((Buffer) b).getStatus().message != null) {
			text.append("\nStatus: ").append(((Buffer) b).getStatus().detail.replace('\n', ' '));
		}
		text.append("\nRecords: ").append(b == null ? 0 : b.count());
		if (!text.toString().equals(header.getText())) {
			header.setText(text.toString());
			header.getParent().layout();
		}
		if (b != null && b.getFormat() != null) {
			ArrayList<Integer> fields = visibleFields(b.getFormat());
			StringBuilder names = new StringBuilder();
			for (int f : fields) names.append(b.getFormat().getFieldName(f)).append(',');
			if (!names.toString().equals(shownColumns)) {
				shownColumns = names.toString();
				for (TableColumn c : table.getColumns()) c.dispose();
				columns.clear();
				columns.addAll(fields);
				for (int f : fields) {
					TableColumn c = new TableColumn(table, SWT.LEFT);
					c.setText(b.getFormat().getFieldName(f));
					c.setWidth(90);
				}
				table.clearAll();
			}
			if (table.getItemCount() != b.count()) {
				table.setItemCount(b.count());
				table.clearAll();
			}
		}
		table.getDisplay().timerExec(500, this::refresh);
	}

	/** Focus alone selects no row, so the pane's listeners hear only of the user's selections. */
	@Override
	public void setFocus() {
		table.getParent().forceFocus();
	}

	/** Closes the views of a closed solution ("type:title@runtime" ids). */
	public static void closeViews(String[] viewIds) {
		if (!PlatformUI.isWorkbenchRunning()) return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				IWorkbenchPage page = w.getActivePage();
				if (page == null) continue;
				for (String id : viewIds) {
					int i = id.lastIndexOf(':');
					IViewReference ref = page.findViewReference(id.substring(0, i), id.substring(i + 1));
					if (ref != null) page.hideView(ref);
				}
			}
		});
	}

	@Override
	public void dispose() {
		if (info != null) info.closePane();
		super.dispose();
	}
}
