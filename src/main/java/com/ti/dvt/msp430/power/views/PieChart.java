/*
 * Draws a pie chart of a model node's children onto the parent composite, with each slice sized by
 * that child's percentage of its parent for the chosen data field, and turns clicks on the parent
 * into model selection events. setInput picks the parent node and asks the parent to redraw. The
 * paint listener registered on the parent then calls onPaint, which rebuilds the slices list and
 * the shared geometry fields cx, cy, cw and cr. findClickedSlice reads those same fields and
 * slices, so a click maps to a slice only after a paint with the current layout. A child holding
 * the PropSelected property is drawn last, pushed outward with a highlight outline and a forced
 * label.
 */
package com.ti.dvt.msp430.power.views;

import com.ti.dvt.msp430.power.core.Node;
import com.ti.dvt.msp430.power.core.StatModel;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class PieChart extends Composite {
	
	/**
	 * Key looked up in each child's properties; a child that holds it becomes the highlighted
	 * slice.
	 */
	public final static String PropSelected = "PIE_SELECTED";
	
	// Controller Data
	StatModel model;     // Statistics Model
	/**
	 * Its children become the slices; null falls back to the model root at paint time.
	 */
	Node pnode;          // Current Parent Node To Visualize Children
	String nodeName;     // Name of the Current Parent Node
	
	/**
	 * When non-null, this fixes the drawing area; when null, onPaint recomputes drawArea from the
	 * parent's client area minus a margin on every paint.
	 */
	Rectangle bounds;      // Bounding Box
	Rectangle drawArea;    // Area To Draw The Pie Chart
	Color colorLine;       // Color For Lines
	Color colorFill;       // Color For Fill
	Color colorTextBright; // Color for Text (Bright)
	Color colorTextDark; 
	Color colorHilite;
	int lineWidth = 2;	// Pixels
	/**
	 * Field passed to getMeasurementValuePercentage to size each slice.
	 */
	String dataField = StatModel.FIELD_CYCLE;

	public PieChart(Composite parent, int style, Rectangle bounds) {
		super(parent, style);
		this.bounds = bounds;
		if (this.bounds != null) {
			drawArea = this.bounds;
		}
		
		final PaintListener paintListener = new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				onPaint(e);		
			}
		};
		// Listeners sit on the parent, so the chart paints into the parent's area and click
		// coordinates are in the parent's space, the same space as cx and cy.
		parent.addPaintListener(paintListener);
		final MouseListener mouseListener = new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent arg0) {
				onMouseClick(arg0);
			}
			
			@Override
			public void mouseDown(MouseEvent arg0) {
				
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				
			}
		};
		parent.addMouseListener(mouseListener);
		// The parent may outlive the chart.
		addDisposeListener(e -> {
			parent.removePaintListener(paintListener);
			parent.removeMouseListener(mouseListener);
		});
		// System colors belong to the display and are not disposed by this class.
		colorFill = parent.getDisplay().getSystemColor(SWT.COLOR_CYAN);
		colorLine = parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		colorTextDark = parent.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		colorTextBright = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		colorHilite = parent.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
	}
	
	public void setInput(StatModel model, String nodeName) {
		Node node = null;
		if (model != null) {
			node = model.findNode(model.getRoot(), nodeName, true);
		}
		// A name that matches no node gives null here, which the overload below replaces with the
		// root.
		setInput(model, node);
	}
	
	public void setInput(StatModel model, Node node) {
		this.model = model;
		if (this.model == null) {
			pnode = null;
			nodeName = null;
			return;
		}
		else if (node == null) {
			node = model.getRoot();
		}
		pnode = node;
		nodeName = pnode.getName();
		// The redraw triggers the parent's paint listener and so onPaint.
		getParent().setRedraw(true);
		getParent().redraw();
	}
	
	// Convert Degrees to Radian
	double degToRad(int deg) {
		double rad = (deg*Math.PI/180);
		return rad;
	}
	
	// Convert Radian to Degree
	int radToDeg(double rad) {
		// atan2 yields values in (-π, π]; adding 2π maps negatives into [0, 2π), e.g. -π/2 becomes
		// 3π/2, or 270 degrees.
		if (rad < 0) {
			rad += 2*Math.PI;
		}
		int deg = (int) Math.round((rad*180/Math.PI));
		return deg;
	}
	
	// Holds data about each pie chart slice
	class Slice {
		float sval;   // Start value (%age)
		float eval;   // End Value (%age)
		double ang;   // Angle (rad)
		double sang;  // Start Angle (rad)
		double eang;  // End Angle (rad)
		int tx,ty;    // Text Position
		String label;
		/**
		 * Percentages map to angles by 2π/100, e.g. sval 25 and val 50 give sang π/2 and eang
		 * 3π/2, and the label sits at two thirds of the radius at angle π. It reads cx, cy and cr,
		 * so it must be built after onPaint sets them.
		 */
		public Slice(String label, float sval, float val) {
			this.label = label;
			this.sval = sval;
			eval = this.sval + val;
			ang = val * 2 * Math.PI/100;
			sang = sval * 2 * Math.PI/100;
			eang = eval * 2 * Math.PI/100;
			tx = (int)(cx + Math.round(cr*2/3 * Math.cos(sang + (eang - sang)/2)));
			ty = (int)(cy - Math.round(cr*2/3 * Math.sin(sang + (eang - sang)/2)));
		}
		
		// Draw the Arc
		public void draw(GC gc, boolean fill, boolean outline, boolean text, boolean hilite) {
			int rectX = cx - cw/2;
			int rectY = cy - cw/2;
			int _cx = cx;
			int _cy = cy;
			// The highlight shifts the slice 10 pixels along its mid-angle; y is subtracted
			// because screen y grows downward.
			if (hilite) {
				double _midAngle = (sang + eang)/2;
				double offset = 10;
				double offsetY =  (offset * Math.sin(_midAngle));
				double offsetX =  (offset * Math.cos(_midAngle));
				rectX += offsetX;
				rectY -= offsetY;
				_cx += offsetX;
				_cy -= offsetY;
			}
			if (fill) {
				// SWT arc angles are degrees counter-clockwise from three o'clock, matching the
				// radian convention used here.
				gc.fillArc(rectX, rectY, cw + 1, cw + 1, radToDeg(sang), radToDeg(ang));
			}
			if (outline) {
				int sx = (int) (_cx + Math.round(cr * Math.cos(sang)));
				int sy = (int) (_cy - Math.round(cr * Math.sin(sang)));
				int ex = (int) (_cx + Math.round(cr * Math.cos(eang)));
				int ey = (int) (_cy - Math.round(cr * Math.sin(eang)));
				if (hilite) {
					gc.setForeground(colorHilite);
					gc.drawArc(rectX, rectY, cw + 1, cw + 1, radToDeg(sang), radToDeg(ang));
					gc.drawLine(_cx, _cy, sx, sy);
					gc.drawLine(_cx, _cy, ex, ey);
				}
				else {
				
					gc.setForeground(colorLine);
					gc.drawArc(rectX, rectY, cw + 1, cw + 1, radToDeg(sang), radToDeg(ang));
					gc.drawLine(_cx, _cy, sx, sy);
					gc.drawLine(_cx, _cy, ex, ey);				
				}
			}
			if (text) {
				// Text color follows the HSB brightness of the slice's fill: above 0.65 uses dark
				// text, otherwise bright.
				float brightness = gc.getBackground().getRGB().getHSB()[2];
				if (brightness > 0.65) {
					gc.setForeground(colorTextDark);
				}
				else {
					gc.setForeground(colorTextBright);
				}
				// Only slices wider than 20 percent, or the highlighted one, get a label, to avoid
				// crowding thin slices.
				if ((eval - sval) > 20 || hilite) {
					gc.drawText(label, tx, ty);
				}
			}
		}
	}
	// Pie Chart Drawing Arena. Used For Mouse Selection
	int cx,cy,cw,cr;
	ArrayList<Slice> slices = new ArrayList<Slice>();
	
	public void onPaint() {
		Event event = new Event();
		// Paints outside a paint event by making a GC on the parent, clearing its client area with
		// the widget background, then taking the normal paint path; the finally block disposes the
		// GC.
		GC gc = new GC(getParent());
		try {
			event.display = getParent().getDisplay();
			event.gc = gc;
			event.widget = getParent();
			PaintEvent pe = new PaintEvent(event);
	
			Rectangle clientArea = getParent().getClientArea();
			Color _bc = gc.getBackground();
			gc.setBackground(event.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			gc.fillRectangle(clientArea);
			gc.setBackground(_bc);
			
			onPaint(pe);
		}
		finally 
		{
			gc.dispose();
		}
	}
	
	public void onPaint(PaintEvent event) {
		if (model == null) {
			return;
		}
		
		int margin = 10;
		// E.g. a 300x200 client area gives drawArea 280x180 at (10,10), so cw 180, cx 150, cy 100
		// and cr 90.
		if (bounds == null) {
			drawArea = getParent().getClientArea();
			if (drawArea.width > 2*margin) {
				drawArea.width -= 2*margin;
				drawArea.x += margin;
			}
			if (drawArea.height > 2*margin) {
				drawArea.height -= 2*margin;
				drawArea.y += margin;
			}
		}
		cw = Math.min(drawArea.width, drawArea.height);
		cx = drawArea.x + drawArea.width/2;
		cy = drawArea.y + drawArea.height/2;
		cr = cw/2;
		
		GC gc = event.gc;
		// GC state is saved here and restored after drawing so the parent's later painting is
		// unaffected.
		Color _bgColor = gc.getBackground(); 
		Color _fgColor = gc.getForeground();
		int _lineWidth = gc.getLineWidth();
		
		gc.setForeground(colorLine);
		gc.setBackground(colorFill);
		gc.setLineWidth(lineWidth);
		
		if (pnode == null) {
			pnode = model.getRoot();
		}
		Collection<Node> nodes = pnode.getChildren();
		float totalPercent = 0;
		
		slices.clear();
		Color dcolor = event.display.getSystemColor(SWT.COLOR_CYAN);
		RGB rgb = dcolor.getRGB();
		int maxV = Math.max(rgb.red, rgb.green);
		maxV = Math.max(maxV, rgb.blue);
				
		// Each slice darkens by this step per channel, e.g. a maximum component of 255 with four
		// children gives a step of 51.
		int coffset = (int)(maxV/(nodes.size() + 1));
		Slice hilitedSlice = null;
		RGB hilitedRgb = null;
		
		for(Node node : nodes) {
			float percent = (float) node.getMeasurementValuePercentage(dataField, node.getParent());
			Slice slice = new Slice(node.getName(), totalPercent,percent);
			slices.add(slice);
			gc.setBackground(new Color(event.display, rgb));
			
			if (node.getProperties().containsKey(PropSelected)) {
				// Handle this separately to be drawn last
				hilitedSlice = slice;
				// Copied because rgb is darkened in place below.
				hilitedRgb = new RGB(rgb.red, rgb.green, rgb.blue);
			}
			else {
				slice.draw(gc, true, true, false, false);
			}
			// Channels clamp at 0 rather than going negative.
			rgb.red = (rgb.red >= coffset) ? rgb.red - coffset : 0;
			rgb.green = (rgb.green >= coffset) ? rgb.green - coffset : 0;
			rgb.blue = (rgb.blue >= coffset) ? rgb.blue - coffset : 0;
			// The running sum becomes the next slice's start, so the slices follow one another
			// counter-clockwise.
			totalPercent += percent;
		}
		if (hilitedSlice != null) {
			gc.setBackground(new Color(event.display, hilitedRgb));
			hilitedSlice.draw(gc, true, true, true, true);
		}
		gc.setBackground(_bgColor);
		gc.setForeground(_fgColor);
		gc.setLineWidth(_lineWidth);
	}
	
	// Find the Slice which is clicked by the user
	
	public Slice findClickedSlice(int x, int y) {
		
		// Convert x,y into cx,cy offset
		int _dx = x - cx;
		int _dy = cy - y;
		// Points farther from the center than the radius hit no slice.
		int _r = (int) Math.sqrt((_dx*_dx + _dy*_dy));
		if (_r > cr) {
			return null;
		}
		double _angleRadian = Math.atan2(_dy, _dx);
		if (_angleRadian < 0) {
			_angleRadian += 2*Math.PI;
		}
		
		Slice foundSlice = null;
		for(Slice slice: slices) {
			// The comparisons are strict, so a click exactly on a slice boundary matches nothing
			// and yields null.
			if (_angleRadian > slice.sang && _angleRadian < slice.eang) {
				foundSlice = slice;
				break;
			}
		}
		return foundSlice;
	}
	
	public void onMouseClick(MouseEvent event) {
		if (model == null) {
			return;
		}
		Slice foundSlice = findClickedSlice(event.x, event.y);
		if (foundSlice != null) {
			// The slice label, which is the child's name, goes to the model; a miss sends null.
			model.fireSelectionEvent(this, foundSlice.label);
		}
		else {
			model.fireSelectionEvent(this, (String) null);
		}
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getDataField() {
		return dataField;
	}

	/**
	 * Takes effect on the next paint; no redraw is requested here.
	 */
	public void setDataField(String dataField) {
		this.dataField = dataField;
	}
	
}
