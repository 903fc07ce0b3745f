/*
 * Shows a StatModel's node tree in an SWT tree table with configurable columns of raw values,
 * percentages of a reference node, and differences between live and compare values. Callers add
 * Column entries through DisplayProperty, call create, then setInput. setupInput resolves each
 * column's reference node, computes per-column value ranges over the start node's subtree, adds
 * tree columns once per display-property change, and hands the model to the viewer.
 * ViewContentProvider and FieldLabelProvider turn nodes into rows and cell text, TreeListener
 * paints bars behind the text on SWT.EraseItem, and in energy-only mode a SystemNode gets cached
 * synthetic sub-rows. recreate disposes the tree and runs init again, so changed columns take
 * effect.
 */
package com.ti.dvt.msp430.power.views;

import com.ti.dvt.msp430.power.Activator;
import com.ti.dvt.msp430.power.core.DeviceStateRegister;
import com.ti.dvt.msp430.power.core.Measurement;
import com.ti.dvt.msp430.power.core.Node;
import com.ti.dvt.msp430.power.core.StatModel;
import com.ti.dvt.msp430.power.core.StatModel.PeripheralNode;
import com.ti.dvt.msp430.power.core.StatModel.SystemNode;
import com.ti.dvt.msp430.power.views.ProfilePage.DisplayProperty.Column;
import com.ti.dvt.msp430.power.views.ProfilePage.SystemSubNodeBase.Type;

import java.util.ArrayList;
import java.util.Formatter;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;

/*
 * Display model in table layout
 *
 * Usage:
 *    ProfilePage page = new ProfilePage();
 *    Control control = page.create ( parent );
 *    control.setLayoutData( ... );
 *
 */

public class ProfilePage {
  /**
   * Composite that init builds the tree and colors on; create or recreate must set it before init
   * runs.
   */
  Composite parent;
  /**
   * Stays null until init runs; setInput, repaint, expandNode and setupInput all dereference it,
   * so they need create to have been called first.
   */
  private TreeViewer treeViewer;
  ViewContentProvider contentProvider;
  ViewLabelProvider labelProvider;
  /**
   * Sibling ordering for the viewer, built by init to sort by the cycle field.
   */
  ValueSorter valueSorter;

  /**
   * Model being displayed; null means nothing is shown, and the label and percent helpers return
   * null or NaN for it.
   */
  StatModel model;
  /**
   * Compare model whose elapsed time only the Time sub-row reads, for its reference text.
   */
  StatModel refModel = null;
  /**
   * Node whose children become the top-level rows; ranges and the CPU auto-expand also start from
   * it.
   */
  Node startNode; // can be a subtree or any node

  Color barColor1;
  Color barColor2;
  /**
   * barColorInc2 and barColorDec2 are new Color objects that init derives from the system red and
   * green with one channel scaled to two thirds; the rest are shared system colors.
   */
  Color barColorInc1; // red
  Color barColorDec1;
  Color barColorInc2; // darker red
  Color barColorDec2;
  Color barColorBorder;
  Color colorWidgetBackground;
  Color colorWidgetBorder;


  /*
   * Display property
   */
  //-----------------------------------------------------------------------
  DisplayProperty displayProperty = new DisplayProperty();
  /**
   * True means the next setupInput must add tree columns; setupInput clears it after adding them,
   * so each Column gets exactly one tree column per tree instance. recreate sets it back to true.
   */
  boolean displayPropertyChanged = true;

  /**
   * Auto-expand depth given to the viewer in init and by setExpandLevel; the default expands every
   * level.
   */
  int expandLevel = AbstractTreeViewer.ALL_LEVELS;

  /**
   * Battery used by the BatteryLife sub-rows: 220 mAh at 3 V, which calLife turns into 220 * 3 *
   * 3600 * 1000 = 2,376,000,000 energy units.
   */
  Battery defaultBattery = new Battery ( "CR2032", 220., 3. );

  public ProfilePage () {
  }

  // Create the table
  public Control create( Composite parent ) {
    // The parent is stored on every call, but init runs only the first time; a later call returns
    // the control already built on the first parent.
    this.parent  = parent;
    if ( treeViewer == null ) {
      init();
    }

    return treeViewer.getControl();
  }

  /*
   * Get display property, can be used to add table column
   */
  public DisplayProperty getDisplayProperty () {
    return displayProperty;
  }

  /*
   * Set reference model for difference display column.
   * (optional)
   */
  public void setRefModel ( StatModel refModel ) {
    this.refModel = refModel;
  }

  /*
   * Specify model and start node
   * @param startNode - the top-level node to display
   */
  public void setInput ( StatModel model, Node startNode  ) {
    // A null model clears the viewer input and returns before startNode is touched; otherwise a
    // null start node falls back to the model root before setupInput builds columns and input.
    this.model = model;
    if ( model == null) {
      startNode = null;
      treeViewer.setInput(null);
      return;
    }
    if (startNode == null ) {
      startNode = model.getRoot();
    }
    this.startNode = startNode;

    setupInput();
  }

  /**
   * Builds the viewer, providers, sorter, colors and listeners. When a model is already present,
   * as after recreate, input is set up again on the new tree.
   */
  void init () {
    /*
     * Header, treeViewer
     */
    treeViewer = new TreeViewer( parent, SWT.NONE);
    contentProvider = new ViewContentProvider();
    labelProvider = new ViewLabelProvider();
    valueSorter = new ValueSorter ( StatModel.FIELD_CYCLE);
    treeViewer.setContentProvider(contentProvider);
    treeViewer.setLabelProvider(labelProvider);
    // ValueSorter orders siblings by category at level 1 and by the cycle field below that.
    treeViewer.setSorter(valueSorter);
    treeViewer.getTree().setLinesVisible(true);
    treeViewer.getTree().setHeaderVisible(true);
    treeViewer.setAutoExpandLevel(this.expandLevel);

    barColor1 =parent.getDisplay().getSystemColor ( SWT.COLOR_CYAN ) ;
    barColor2 = parent.getDisplay().getSystemColor ( SWT.COLOR_DARK_CYAN);
    barColorBorder = parent.getDisplay().getSystemColor ( SWT.COLOR_BLUE);

    barColorInc1 = parent.getDisplay().getSystemColor ( SWT.COLOR_RED );
    // getRGB returns a separate RGB value, so scaling it leaves the shared system color untouched.
    RGB rgb = barColorInc1.getRGB();
    // Compound assignment on the int channel truncates: a red channel of 255 becomes 170.
    rgb.red *= 2.0 / 3.0;
    barColorInc2 = new Color ( parent.getDisplay(), rgb );
    barColorDec1 = parent.getDisplay().getSystemColor ( SWT.COLOR_GREEN);
    rgb = barColorDec1.getRGB();
    rgb.green *= 2.0 / 3.0;
    barColorDec2 = new Color ( parent.getDisplay(), rgb);

    colorWidgetBackground = parent.getDisplay().getSystemColor ( SWT.COLOR_WIDGET_BACKGROUND);
    colorWidgetBorder = parent.getDisplay().getSystemColor ( SWT.COLOR_WIDGET_BORDER);

    // draw percent bar in table cell
    treeListener = new TreeListener();
    // The EraseItem listener paints bars into bar-type cells before SWT draws their text.
    treeViewer.getTree().addListener ( SWT.EraseItem, treeListener );

    mySelectionListener = new MySelectionListener();

    // Selected Node rows are forwarded to the model as selection events.
    treeViewer.getTree().addSelectionListener ( mySelectionListener );

    if ( model != null) {
      setupInput();
    }
  }

  //---------------------------------------------------------------------------
  // De-construction
  TreeListener treeListener;
  MySelectionListener mySelectionListener;

  /*
   * Rebuild the viewer so that changed display properties
   * (columns) are applied on the next input setup.
   */
  public Control recreate () {
    // Disposal needs the old listeners removed and the tree disposed; its columns go with it, so
    // the flag is set for setupInput to add them again.
    this.displayPropertyChanged = true;
    if ( treeViewer != null ) {
      treeViewer.getTree().removeListener( SWT.EraseItem, treeListener );
      treeViewer.getTree().removeSelectionListener ( mySelectionListener );
      treeViewer.getTree().dispose();
    }
    treeViewer = null;
    // init builds a fresh viewer on the stored parent and, if a model is set, calls setupInput,
    // which now adds the current columns.
    init();
    return treeViewer.getControl();
  }

  //---------------------------------------------------------------------------
  // Implementation
  void setupInput () {
    // With no model there is nothing to resolve, measure or show.
    if ( model == null ) {
      return;
    }

    // Reference nodes are looked up by name from the model root on every setup, so a column always
    // points into the current model. A column with no name keeps whatever refNode it already had.
    for ( Column column: displayProperty.columns ) {
      if ( column.refNodeName != null ) {
        column.refNode = model.findNode ( model.getRoot(), column.refNodeName, true );
      }
    }
    // Ranges are computed after reference nodes are resolved because percentage values depend on
    // refNode.
    updateColValRange();

    if ( displayPropertyChanged ) {
      for ( Column column: displayProperty.columns ) {
        // One viewer column per Column, in list order; TreeListener maps event.index back into
        // displayProperty.columns, so this order must match the list.
        TreeViewerColumn tvcolumn = new TreeViewerColumn( treeViewer, SWT.NONE);
        TreeColumn tcolumn = tvcolumn.getColumn();
        // 200 pixels is the fallback width; the switch below overrides it for name and bar
        // columns.
        tcolumn.setWidth(200);
        tcolumn.setMoveable(false);
        tcolumn.setText(column.getHeader());

        // default column width
        switch ( column.displayType ) {
        case Name:
          tcolumn.setWidth(180);
          break;

        case ValueInPercentAndBar:
        case ValueInPercentDiffAndBar:
        case ValueInPercentRefAndBar:
          tcolumn.setWidth(150);
          tcolumn.setAlignment(SWT.RIGHT);
          break;

        case ValueInPercentBarOnly:
        case ValueInPercentDiffBarOnly:
        case ValueInPercentRefBarOnly:
          tcolumn.setWidth(100);
          break;

        case Value:
        case ValueInPercent:
        case ValueInPercentDiff:
        case ValueInPercentRef:
        default:
          break;
        }

        // Each tree column gets its own label provider bound to its Column, which chooses how that
        // cell is computed.
        tvcolumn.setLabelProvider ( new FieldLabelProvider ( column ));
      }
      this.displayPropertyChanged = false;
    }
    // Setting the model as input makes the content provider return the start node's children as
    // the top rows.
    treeViewer.setInput ( model );

    if ( model != null ) {
      // auto-expand CPU node!
      Node cpu = model.findNode ( startNode, "CPU", true);
      if ( cpu != null ) {
        expandNode ( cpu, 0 );
      }
    }
    // The first column is packed after input is set, so its width fits the row names now present.
    treeViewer.getTree().getColumn(0).pack();
  }

  public void expandNode ( Node node ) {
    // -1 is the JFace value for all levels, so the whole subtree under the node is expanded.
    expandNode( node, -1 );
  }

  public void expandNode ( Node node, int level ) {
    // A null node expands the entire tree instead of a subtree.
    if ( node == null ) {
      treeViewer.expandAll();
    }
    else {
      treeViewer.expandToLevel( node, level );
    }
  }

  void updateColValRange () {
    // Ranges cover the start node and all its descendants, including nodes the viewer has not
    // expanded yet.
    Node node = startNode;
    for ( Column column: displayProperty.columns ) {
      // A fresh CalValue per column keeps one column's min and max from mixing with another's.
      CalValue cval = new CalValue();
      cval.findRange( node, column );
      column.rangeValue = cval.rangeValue;
      column.rangeRefValue = cval.rangeRefValue;
      column.rangeDiffValue = cval.rangeDiffValue;
    }
  }

  //-----------------------------------------------------------------------------
  // Implementation
  //-----------------------------------------------------------------------------
  boolean isEnergyOnlyMode () {
    // Only the presence of the property counts; any non-null value, whatever it holds, turns
    // energy-only mode on.
    Object property = this.model.getProperties().get( StatModel.Property_EnergyOnlyMode );
    if ( property != null ) {
      return true;
    }
    return false;
  }
  public Object [] getSystemNodeChildren ( Object parent ) {
    // Only a SystemNode in energy-only mode gets children here; in every other case the result is
    // an empty array.
    if ( parent instanceof SystemNode && isEnergyOnlyMode() ) {
      SystemNode sysParent = (SystemNode) parent;

      // fake child node
      SystemSubNode [] subNodes = (SystemSubNode []) sysParent.getProperties().get("SystemSubNodes");
      if ( subNodes == null) {
        // Six rows in the order Time, Energy, Power, Voltage, Current, BatteryLife, each keeping
        // the model that was current when it was made.
        subNodes = new SystemSubNode [6];
        subNodes[0] = new SystemSubNode ( sysParent, SystemSubNodeBase.Type.Time, model );
        subNodes[1] = new SystemSubNode ( sysParent, SystemSubNodeBase.Type.Energy, model );
        subNodes[2] = new SystemSubNode ( sysParent, SystemSubNodeBase.Type.Power, model );
        subNodes[3] = new SystemSubNode ( sysParent, SystemSubNodeBase.Type.Voltage, model );
        subNodes[4] = new SystemSubNode ( sysParent, SystemSubNodeBase.Type.Current, model );
        subNodes[5] = new SystemSubNode ( sysParent, SystemSubNodeBase.Type.BatteryLife, model );

        sysParent.getProperties().put("SystemSubNodes", subNodes );
      }
      return subNodes;
    }
    return new Object[0];
  }

  /*
   * public
   */
  public static String doubleToString ( double val, int decPt, boolean percent ) {
    // Format chosen by decPt: 0 truncates to a whole number, 1 to 3 round to that many decimals.
    // For example 99.97 gives "99" with 0 and "100.0" with 1.
    Formatter formatter = new Formatter();

    String text = "";
    switch ( decPt ) {
    case 0:
      // The cast drops the fraction toward zero, so -2.7 prints as "-2".
      long longVal = (long) val;
      text = formatter.format("%d", longVal ).toString();
      break;

    case 1:
      text = formatter.format("%.1f", val ).toString();
      break;

    case 2:
      text = formatter.format("%.2f", val ).toString();
      break;

    case 3:
      text = formatter.format("%.3f", val ).toString();
      break;

    // Any other decPt returns the empty string.
    default:
      break;
    }

    // Closing releases the Formatter once its text has been taken.
    formatter.close();

    return text;
  }

  /*
   * Active share of a peripheral measurement as a percentage of the elapsed time
   */
  double calPerifActivePercent ( PeripheralNode node, String measName ) {
    // Uses the live values; the three-argument form with true reads the compare side.
    return this.calPerifActivePercent ( node, measName, false );
  }

  /**
   * Percent of elapsed time a peripheral measurement accounts for, clamped at 100. For example
   * 2,500 over an elapsed 10,000 gives 25.0, and 15,000 over 10,000 gives 100.
   */
  double calPerifActivePercent ( PeripheralNode node, String measName, boolean useCompare ) {
    if ( this.model == null ) {
      return Double.NaN;
    }
    if ( node == null || measName == null ) {
      return Double.NaN;
    }

    // Live values are read first and replaced by compare values when useCompare is set.
    double cycles = node.getMeasurementValue( measName );
    double total  = this.model.getTargetStopWatch().getElapsedTime();

    if ( useCompare == true ) {
      cycles = node.getMeasurementCompareValue( measName );
      total = this.model.getTargetStopWatch().getCompareElapsedTime();
    }

    double percent = Double.NaN;

    if ( Double.isNaN( cycles ) || Double.isNaN( total )  ) {
      return Double.NaN;
    }
    // A zero or negative elapsed time leaves the result NaN instead of dividing by it.
    if ( total > 0) {
      percent = cycles * 100. / total;

      if ( percent > 100. ) {
        percent = 100.; // clamp, good for display!
      }
    }
    return percent;
  }

  /**
   * Energy divided by elapsed time, on the live or compare side. For example 5,000 over 1,000
   * gives 5; NaN or non-positive time gives NaN.
   */
  double calSystemPower ( SystemNode node, boolean useCompare ) {
    if ( this.model == null ) {
      return Double.NaN;
    }
    if ( node == null ) {
      return Double.NaN;
    }

    double energy = node.getMeasurementValue( StatModel.FIELD_ENERGY );
    double timespan = this.model.getTargetStopWatch().getElapsedTime();

    if ( useCompare == true ) {
      energy = node.getMeasurementCompareValue( StatModel.FIELD_ENERGY );
      timespan = this.model.getTargetStopWatch().getCompareElapsedTime();
    }

    if ( Double.isNaN( timespan ) || timespan <= 0 ) {
      return Double.NaN;
    }
    double val = energy / timespan;
    return val;
  }

  //-----------------------------------------------------------------------
  public void repaint() {
    // refresh asks the providers again for text and repaints bars; column ranges are recomputed
    // only by setupInput, not here.
    treeViewer.refresh();
  }

  public int getExpandLevel() {
    return expandLevel;
  }

  public void setExpandLevel(int expandLevel) {
    // An unchanged level does nothing; otherwise it is stored and, if the viewer exists, applied
    // to it now, or else applied later by init.
    if ( this.expandLevel == expandLevel ) {
      return;
    }

    this.expandLevel = expandLevel;
    if ( this.treeViewer != null ) {
      treeViewer.setAutoExpandLevel( expandLevel );
    }
  }

  //-----------------------------------------------------------------------
  // Battery for life cycle calculation
  //-----------------------------------------------------------------------
  public class Battery {
    String name;
    /**
     * Capacity and voltage are only set through the three-argument constructor or setCapacity; the
     * one-argument constructor leaves both at 0.
     */
    double capacity; // in mAH
    double voltage;

    public Battery(String name) {
      this.name = name;
    }

    public Battery ( String name, double capacity, double voltage ) {
      this.name = name;
      setCapacity ( capacity, voltage );
    }
    public void setCapacity ( double capacity, double voltage ) {
      this.capacity = capacity;
      this.voltage = voltage;
   }
    /*
     * Calculate life in days
     * @param energyMicroJ energy in uJ
     * @param timeSec period time in seconds
     */
    public double calLife ( double energyMicroJ, double timeSec ) {
      // With the default battery, 220 * 3 * 3600 * 1000 = 2.376e9. Energy 1,000 over 10 s is 100
      // per second, giving 2.376e7 s and then 275.0 days. Zero energy gives infinite life; NaN
      // input gives NaN.
      double cap = this.capacity * this.voltage * 3600. * 1000.; // in micro-joule
      double life = cap / (energyMicroJ / timeSec); // seconds
      life = life/86400.; // life span in days
      return life;
    }
  }

  //-----------------------------------------------------------------------
  // Display Property
  //-----------------------------------------------------------------------
  public class DisplayProperty {

    /**
     * One table column: header, measurement field, optional reference node, display type, and
     * three ranges that updateColValRange fills in setupInput.
     */
    public class Column {
      String header;         // column  header
      String tooltip;        // column  tooltip
      /**
       * Used as the measurement key in every value, percent and bar lookup for this column.
       */
      String  dataField;     // must be a double-type format, one of FIELD_CYCLE etc

      String refNodeName;    // for percentage calculation
      /**
       * Set by setupInput from refNodeName. When non-null, peripheral rows use the active-percent
       * path, and bars start at a fixed left margin instead of being indented by level.
       */
      Node   refNode;

      DisplayType displayType; // how to display the cell

      /**
       * Min and max of live, compare and difference values over the start node's subtree;
       * drawPercentDiffBar1 scales to rangeDiffValue.
       */
      Range rangeValue;
      Range rangeRefValue;
      Range rangeDiffValue;

      /**
       * Only the ranges are created here; header, field and display type stay unset until their
       * setters run.
       */
      public Column () {
        rangeValue = new Range();
        rangeRefValue  = new Range();
        rangeDiffValue = new Range();
        refNode = null;
      }
      public Column ( String header, String tooltip, String dataField, String refNodeName, DisplayType displayType ) {
        rangeValue = new Range();
        rangeRefValue  = new Range();
        rangeDiffValue = new Range();
        this.header = header;
        this.tooltip = tooltip;
        this.dataField = dataField;
        this.refNodeName = refNodeName;

        this.displayType = displayType;
     }

      public String getHeader() {
        return header;
      }

      public void setHeader(String header) {
        this.header = header;
      }

      public String getTooltip() {
        return tooltip;
      }

      public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
      }

      public String getDataField() {
        return dataField;
      }

      public void setDataField(String dataField) {
        this.dataField = dataField;
      }

      public String getRefNodeName() {
        return refNodeName;
      }

      public void setRefNodeName(String refNodeName) {
        this.refNodeName = refNodeName;
      }

      public DisplayType getDisplayType() {
        return displayType;
      }

      public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
      }
    }

    /**
     * List order is tree column order, and event.index in TreeListener indexes this list.
     */
    ArrayList<Column> columns = new ArrayList<Column>();

    /**
     * New columns appear in the tree only when setupInput next runs with displayPropertyChanged
     * set, that is on first setup or after recreate.
     */
    public void addColumn ( Column column ) {
      columns.add( column );
    }
    public void clear() {
      columns.clear();
    }

    // Global display options

    // should display diff value in parenthesis?
    boolean diffVisible = false;

    // Should *only* display value for leaf nodes
    boolean leafOnly = false;

    // lock function - don't update children at all
    boolean locked = false;

    /**
     * When true, Value cells append the live-minus-compare difference in parentheses and full bars
     * get an overlay for the difference.
     */
    public boolean isDiffVisible() {
      return diffVisible;
    }

    public void setDiffVisible(boolean diffVisible) {
      this.diffVisible = diffVisible;
    }

    /**
     * When true, non-leaf Node rows show only their Name column, and bars are skipped for them.
     */
    public boolean isLeafOnly() {
      return leafOnly;
    }

    public void setLeafOnly(boolean leafOnly) {
      this.leafOnly = leafOnly;
    }

    public ArrayList<Column> getColumns() {
      return columns;
    }

    // Will in effect until unlock is called.
    // While locked, don't update children
    public void lock () {
      // While locked, FieldLabelProvider returns null for every Node row and TreeListener paints
      // no bars; synthetic sub-rows still get their text.
      locked = true;
    }
    public void unlock () {
      locked = false;
    }
    public boolean isLocked() {
      return locked;
    }
  }

  /*
   * Selection listener
   */
  class MySelectionListener implements SelectionListener {
    /**
     * Only rows whose data is a Node are forwarded; synthetic sub-rows are ignored, and nothing is
     * sent without a model.
     */
    public void widgetSelected ( SelectionEvent event ) {

      if ( ! ( event.item.getData() instanceof Node ) ) {
        return;
      }
      Node node = (Node)event.item.getData();
      if ( node != null && model != null ) {
        model.fireSelectionEvent ( this, node );
      }
    }
    public void widgetDefaultSelected(SelectionEvent event) {
    }

  };
  //-----------------------------------------------------------------------
  // Custom SWT.EraseItem to draw percent bar
  class TreeListener implements Listener {
    /**
     * Checks run cheapest first: lock, column index, bar type. Synthetic sub-rows draw only
     * difference bars; Node rows pick percent and compare percent by node type and then draw a
     * full or difference bar.
     */
    public void handleEvent ( Event event ) {
      if ( displayProperty.isLocked() ) {
        return;  // no update at all!
      }
      // Events for cells beyond the configured columns are left to SWT's default painting.
      if (event.index >= displayProperty.columns.size() ) {
        return;
      }
      if ( ! isBar ( event ) ) {
        return;
      }
      // Sub-rows have no Node to measure, so only difference columns are drawn for them; Power
      // rows are skipped, and the other rows pass their percent change as the diff.
      if ( event.item.getData() instanceof SystemSubNodeBase ) {
        if ( isDiffBar( event ) ) {
          SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
          if ( snode.type == Type.Power ) {
            return;
          }
          // For example live energy 12 against a compare energy of 10 gives 20, drawn as a 20
          // percent difference bar.
          double dvalue = snode.calDiffPercent();
          drawPercentDiffBar( null, event, 100.0, dvalue );
        }
        return;
      }
      String measName = getMeasurementName( event );
      if ( measName == null ) {
        return;
      }
      Node node = (Node) event.item.getData();
      // Nodes without this column's measurement get no bar.
      Measurement ms = node.getMeasurement( measName );
      if ( ms == null ) {
        return;
      }

      double percent   = Double.NaN;
      double percent2  = Double.NaN;
      Column colProp = displayProperty.columns.get(event.index);

      if ( node instanceof PeripheralNode ) {
        // Peripheral percent is only computed for columns that have a reference node; otherwise
        // both values stay NaN and no bar appears.
        if ( colProp.refNode != null ) {
          percent = calPerifActivePercent ( (PeripheralNode) node, measName );
          percent2  = calPerifActivePercent ( (PeripheralNode) node, measName, true );
        }
      }
      else if ( node instanceof SystemNode ) {
        // For an energy column a SystemNode shows live power as a percent of compare power. For
        // example 6 against 5 gives percent 120, percent2 100 and a diff of 20.
        if ( colProp.dataField.equalsIgnoreCase( StatModel.FIELD_ENERGY ) ) {
          percent = calSystemPower( (SystemNode) node, false );
          percent2  = calSystemPower( (SystemNode) node,true );
          percent = percent * 100.0 / percent2;
          percent2 = 100.0;
        }
      }
      else {
        // general node, must be leaf node
        percent = node.getMeasurementValuePercentage( measName, colProp.refNode );
        percent2  = node.getMeasurementValuePercentage( measName, colProp.refNode, true );
      }

      Double diff = Double.NaN;  // diff value between 2 values
      // Ref columns show the compare value alone, so no difference is computed for them.
      if ( ! Double.isNaN( percent ) && ! Double.isNaN( percent2 ) &&
           colProp.displayType != DisplayType.ValueInPercentRefAndBar &&
           colProp.displayType != DisplayType.ValueInPercentRefBarOnly ) {

        diff = percent - percent2;
      }
      if ( isFullBar ( event ) ) {
        // SystemNode rows draw no full bar; only their difference bars are painted.
        if ( node instanceof SystemNode ) {
          ;
        }
        else if  ( isRefCol ( event ) ) {
          // Ref columns draw the compare percent; other full-bar columns draw the live one.
          drawPercentBar ( node, event, percent2, diff );
        }
        else {
          drawPercentBar ( node, event, percent, diff );
        }
      }
      else if ( isDiffBar ( event )) {
        drawPercentDiffBar ( node, event, percent, diff );
      }
    }

    /**
     * isRefCol, isFullBar and isDiffBar classify a cell by its column's display type; a type that
     * is in neither bar group, such as Value, gets no painting here.
     */
    boolean isRefCol ( Event event ) {
      Column colProp = displayProperty.columns.get(event.index);
      if ( colProp.displayType == DisplayType.ValueInPercentRefAndBar ||
           colProp.displayType == DisplayType.ValueInPercentRefBarOnly ) {

        return true;
      }
      return false;
    }
    boolean isFullBar ( Event event ) {
      Column colProp = displayProperty.columns.get(event.index);
      if ( colProp.displayType == DisplayType.ValueInPercentAndBar ||
           colProp.displayType == DisplayType.ValueInPercentBarOnly ||
           colProp.displayType == DisplayType.ValueInPercentRefAndBar ||
           colProp.displayType == DisplayType.ValueInPercentRefBarOnly ) {

        return true;
      }
      return false;
    }
    boolean isDiffBar ( Event event ) {
      Column colProp = displayProperty.columns.get(event.index);
      if ( colProp.displayType == DisplayType.ValueInPercentDiffAndBar ||
           colProp.displayType == DisplayType.ValueInPercentDiffBarOnly ) {

        return true;
      }
      return false;
    }
    /**
     * True when the column is either a full-bar or a difference-bar type.
     */
    boolean isBar ( Event event ) {
      boolean fullBar = isFullBar(event);
      boolean diffBar = isDiffBar ( event );
      if ( fullBar == false && diffBar == false ) {
        return false;
      }
      return true;
    }

    String getMeasurementName ( Event event ) {
      Column colProp = displayProperty.columns.get(event.index);
      return colProp.dataField;
    }

    /**
     * Draws a left-aligned bar whose width is percent of the usable width. For example, a
     * 200-pixel cell at level 2 has a 10-pixel offset and 200 - 10 - 5 - 30 = 155 usable pixels,
     * so 40 percent gives a 62-pixel bar.
     */
    public void drawPercentBar ( Node node, Event event, double percent, double diff ) {

      if ( Double.isNaN(percent) ) {
        return;
      }
      if ( displayProperty.leafOnly && node.isLeaf() == false ) {
        return;
      }
      // The percent callers clamp at 100, so the assertion is only checked at a non-zero
      // engineering level.
      if ( Activator.engineeringLevel > 0 ) {
        assert( percent <= 100.0 );
      }

      GC gc = event.gc;
      int xmargin = 5;  // margin from left border
      int textWid = 30; // place for text
      // Bars are indented five pixels per tree level, unless the column has a reference node,
      // which uses a single margin.
      int xoffset = node.getLevel() * xmargin;
      Column colProp = displayProperty.columns.get(event.index);
      if ( colProp.refNode != null ) {
        xoffset = xmargin;
      }
      int yoffset = 4; // to adjust row height

      int x = event.x + xoffset;
      int y = event.y + yoffset;
      int w = event.width - xoffset - xmargin - textWid;
      // Narrow cells get a zero-width bar instead of a negative width.
      if ( w < 0 ) w = 0;
      int h = event.height - 2 * yoffset;

      int wid = (int) (w * percent / 100.);
      assert( wid <= w );

      Color oldBackgrnd = gc.getBackground();
      Color oldForegrnd = gc.getForeground();

      // erase the text
      gc.setBackground ( colorWidgetBackground );
      gc.setForeground( colorWidgetBorder );
      gc.fillRectangle( x, y, w, h );

      // draw rect
      gc.setForeground( barColorBorder );
      // Even and odd tree levels alternate between cyan and dark cyan so nested bars stay
      // distinguishable.
      if ( node.getLevel() % 2 == 0) {
        gc.setBackground ( barColor1 ); // cyan
      }
      else {
        gc.setBackground ( barColor2 ); // dark cyan
      }
      gc.fillRectangle( x, y, wid, h);
      gc.drawRectangle( x, y, wid, h-2);

      // diff percent display
      if ( displayProperty.diffVisible && ! Double.isNaN(diff) && diff != 0.0) {
        int diffwid = (int) Math.abs ( w * diff / 100.0  );
        if ( diff > 0.0 )  {
          gc.setBackground ( barColorInc1 ); // red
          x = x + wid - diffwid;
          gc.fillRectangle( x, y, diffwid, h);
          gc.drawRectangle( x, y, diffwid, h-2);
        }
        else if ( diff < 0.0 ) {
          x = x + wid;
          gc.drawRectangle( x, y, diffwid, h-2);
        }
      }
      // The GC is shared with later painting of the row, so its colors are restored.
      gc.setBackground(oldBackgrnd);
      gc.setForeground(oldForegrnd);
    }


    /**
     * True for the node named PM_LPM and for its direct children; the difference bars swap their
     * colors for these.
     */
    boolean isLowPowerItem ( Node node ) {
      if ( node == null ) {
        return false;
      }
      String name = node.getName();
      if ( name.equals( DeviceStateRegister.PM_LPM ) ) {
        return true;
      }

      if ( node.getParent() != null && node.getParent().getName().equals( DeviceStateRegister.PM_LPM ) ) {
        return true;
      }
      return false;
    }

    /**
     * Substring test, so any field name containing "Energy" counts; the match is case-sensitive.
     */
    boolean isColumnEnergy ( Column col ) {
      if ( col.dataField.contains("Energy") ) {
        return true;
      }
      return false;
    }
    /**
     * Difference bars are drawn with the linear variant drawPercentDiffBar2.
     */
    public void drawPercentDiffBar ( Node node, Event event, double percent, double diff ) {
      drawPercentDiffBar2 ( node, event, percent, diff );
    }

    /**
     * Centered variant: the bar starts at the middle of the cell and is scaled so the column's
     * largest absolute difference, rounded up, reaches half the width.
     */
    public void drawPercentDiffBar1 ( Node node, Event event, double percent, double diff ) {
      if ( Double.isNaN( diff ) ) {
        return;
      }
      if ( displayProperty.leafOnly && node != null && node.isLeaf() == false ) {
        return;
      }

      GC gc = event.gc;
      int xmargin = 5;  // margin from left border
      int textWid = 30; // place for text
      // Synthetic sub-rows pass a null node, so they are treated as level 2 and use the single
      // left margin.
      int nodeLevel = 2;
      if ( node != null ) {
        nodeLevel = node.getLevel();
      }
      int xoffset = nodeLevel * xmargin;
      Column colProp = displayProperty.columns.get(event.index);
      if ( colProp.refNode != null || node == null ) {
        xoffset = xmargin;
      }
      int yoffset = 4; // to adjust row height

      int x = event.x + xoffset;
      int y = event.y + yoffset;
      int w = event.width - xoffset - xmargin - textWid;
      if ( w < 0 ) w = 0;
      int h = event.height - 2 * yoffset;

      Color oldBackgrnd = gc.getBackground();
      Color oldForegrnd = gc.getForeground();

      // erase the text
      gc.setBackground ( colorWidgetBackground );
      gc.setForeground( colorWidgetBorder );
      gc.fillRectangle( x, y, w, h );

      if ( nodeLevel % 2 == 0) {
        gc.setBackground ( barColor1 ); // cyan
      }
      else {
        gc.setBackground ( barColor2 ); // dark cyan
      }

      // find range
      int range = 10;
      // An unsampled range still holds MAX_VALUE, so the scale stays at 10. Otherwise it is the
      // ceiling of the largest magnitude, at least 1: max 3.2 and min -7.5 give 8.
      double drange = Math.max ( Math.abs(colProp.rangeDiffValue.max) , Math.abs( colProp.rangeDiffValue.min) );
      if ( ! Double.isNaN(drange )  && drange != Double.MAX_VALUE ) {
        range = (int) Math.ceil(drange);
        if ( range <= 1 ) {
          range = 1;
        }
      }
      // Half width uses integer division; with w 160 and range 8, a diff of 4 gives 80 * 4 / 8 =
      // 40 pixels, capped at half the width on either side.
      int wid = (int) (w/2 * diff / range);
      if ( wid > 0 ) {
        wid =  Math.min( wid, w/2 );
      }
      else if ( wid < 0 ) {
        wid =  Math.max( wid, -w/2 );
      }

      // The bar starts at the cell's center, so positive widths extend right and negative ones are
      // passed on as negative widths.
      x += w / 2;

      gc.setForeground( barColorBorder );
      // Increases paint red and decreases green, darker on odd levels. Low-power rows in
      // non-energy columns and BatteryLife sub-rows swap the two colors. A zero diff takes the
      // decrease branch.
      if ( diff > 0.0 ) {
        if ( nodeLevel % 2 == 0) {
          gc.setBackground(barColorInc1); // red
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp ) ) {
            gc.setBackground(barColorDec1); // green
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorDec1); // green
            }
          }
        }
        else {
          gc.setBackground(barColorInc2); // darker red
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp )) {
            gc.setBackground(barColorDec2); // darker green
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorDec2); // darker green
            }
          }
        }
      }
      else {
        if ( nodeLevel % 2 == 0) {
          gc.setBackground(barColorDec1); // green
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp ) ) {
            gc.setBackground(barColorInc1); // red
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorInc1); // red
            }
          }
        }
        else {
          gc.setBackground(barColorDec2); // darker green
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp )) {
            gc.setBackground(barColorInc2); // darker red
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorInc2); // darker red
            }
          }
        }
      }
      gc.fillRectangle( x, y, wid, h);
      gc.drawRectangle( x, y, wid, h-2);

      gc.setBackground(oldBackgrnd);
      gc.setForeground(oldForegrnd);
    }

    /**
     * Linear variant: the width grows with the absolute difference up to 50 percent points, and
     * the sign shows only in the color. For example, with w 155 a diff of -20 gives 62 pixels, and
     * a diff of 80 is capped to fill all 155.
     */
    public void drawPercentDiffBar2 ( Node node, Event event, double percent, double diff ) {

      if ( Double.isNaN( diff ) ) {
        return;
      }

      // Linear scale absolute value, capped at range
      int range = 50;
      double linDiff = Math.abs ( diff );
      if ( linDiff > range ) {
        linDiff = range;
      }

      // The leaf-only test applies only to real nodes; sub-rows with a null node still draw.
      if ( displayProperty.leafOnly && node != null && node.isLeaf() == false ) {
        return;
      }

      GC gc = event.gc;
      int xmargin = 5;  // margin from left border
      int textWid = 30; // place for text
      int nodeLevel = 2;
      if ( node != null ) {
        nodeLevel = node.getLevel();
      }
      int xoffset = nodeLevel * xmargin;
      Column colProp = displayProperty.columns.get(event.index);
      if ( colProp.refNode != null || node == null ) {
        xoffset = xmargin;
      }
      int yoffset = 4; // to adjust row height

      int x = event.x + xoffset;
      int y = event.y + yoffset;
      int w = event.width - xoffset - xmargin - textWid;
      if ( w < 0 ) w = 0;
      int h = event.height - 2 * yoffset;

      Color oldBackgrnd = gc.getBackground();
      Color oldForegrnd = gc.getForeground();

      // erase the text
      gc.setBackground ( colorWidgetBackground );
      gc.setForeground( colorWidgetBorder );
      gc.fillRectangle( x, y, w, h );

      if ( nodeLevel % 2 == 0) {
        gc.setBackground ( barColor1 ); // cyan
      }
      else {
        gc.setBackground ( barColor2 ); // dark cyan
      }

      // find range
      int wid = (int) (w * linDiff / range );
      // An exact zero gives no bar but still erases the area behind the text.
      if ( diff == 0.0 ) {
        wid = 0;
      }
      assert ( wid <= w );

      gc.setForeground( barColorBorder );
      if ( diff > 0.0 ) {
        if ( nodeLevel % 2 == 0) {
          gc.setBackground(barColorInc1); // red
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp ) ) {
            gc.setBackground(barColorDec1); // green
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorDec1); // green
            }
          }
        }
        else {
          gc.setBackground(barColorInc2); // darker red
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp )) {
            gc.setBackground(barColorDec2); // darker green
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorDec2); // darker green
            }
          }
        }
      }
      else {
        if ( nodeLevel % 2 == 0) {
          gc.setBackground(barColorDec1); // green
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp ) ) {
            gc.setBackground(barColorInc1); // red
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorInc1); // red
            }
          }
        }
        else {
          gc.setBackground(barColorDec2); // darker green
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp )) {
            gc.setBackground(barColorInc2); // darker red
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorInc2); // darker red
            }
          }
        }
      }
      // The width is non-negative here, so the bar always grows rightward from the left edge.
      gc.fillRectangle( x, y, Math.abs(wid), h);
      gc.drawRectangle( x, y, Math.abs(wid), h-2);

      gc.setBackground(oldBackgrnd);
      gc.setForeground(oldForegrnd);
    }

    /**
     * Log variant: the absolute diff times 10 is clamped to 1..1000, and its base-10 log, from 0
     * to 3, sets the width over a range of 3. For example a diff of 5 gives log10 50 = 1.70, and
     * with w 155 that is 87 pixels.
     */
    public void drawPercentDiffBarLog ( Node node, Event event, double percent, double diff ) {

      if ( Double.isNaN( diff ) ) {
        return;
      }

      // Log scale absolute value
      double logDiff = Math.abs ( diff );
      logDiff *= 10.0;
      // Differences under 0.1 clamp to 1, whose log is 0, so they draw no bar.
      if ( logDiff < 1. ) {
        logDiff = 1.;
      }
      else if ( logDiff > 1000. ) {
        logDiff = 1000.;
      }
      logDiff = Math.log10 ( logDiff );

      if ( displayProperty.leafOnly && node != null && node.isLeaf() == false ) {
        return;
      }

      GC gc = event.gc;
      int xmargin = 5;  // margin from left border
      int textWid = 30; // place for text
      int nodeLevel = 2;
      if ( node != null ) {
        nodeLevel = node.getLevel();
      }
      int xoffset = nodeLevel * xmargin;
      Column colProp = displayProperty.columns.get(event.index);
      if ( colProp.refNode != null || node == null ) {
        xoffset = xmargin;
      }
      int yoffset = 4; // to adjust row height

      int x = event.x + xoffset;
      int y = event.y + yoffset;
      int w = event.width - xoffset - xmargin - textWid;
      if ( w < 0 ) w = 0;
      int h = event.height - 2 * yoffset;

      Color oldBackgrnd = gc.getBackground();
      Color oldForegrnd = gc.getForeground();

      // erase the text
      gc.setBackground ( colorWidgetBackground );
      gc.setForeground( colorWidgetBorder );
      gc.fillRectangle( x, y, w, h );

      if ( nodeLevel % 2 == 0) {
        gc.setBackground ( barColor1 ); // cyan
      }
      else {
        gc.setBackground ( barColor2 ); // dark cyan
      }

      // find range
      int range = 3;
      int wid = (int) (w * logDiff / range );
      if ( diff == 0.0 ) {
        wid = 0;
      }
      assert ( wid <= w );

      gc.setForeground( barColorBorder );
      if ( diff > 0.0 ) {
        if ( nodeLevel % 2 == 0) {
          gc.setBackground(barColorInc1); // red
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp ) ) {
            gc.setBackground(barColorDec1); // green
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorDec1); // green
            }
          }
        }
        else {
          gc.setBackground(barColorInc2); // darker red
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp )) {
            gc.setBackground(barColorDec2); // darker green
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorDec2); // darker green
            }
          }
        }
      }
      else {
        if ( nodeLevel % 2 == 0) {
          gc.setBackground(barColorDec1); // green
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp ) ) {
            gc.setBackground(barColorInc1); // red
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorInc1); // red
            }
          }
        }
        else {
          gc.setBackground(barColorDec2); // darker green
          if ( isLowPowerItem(node) && ! isColumnEnergy( colProp )) {
            gc.setBackground(barColorInc2); // darker red
          }
          else if ( event.item.getData() instanceof SystemSubNodeBase ) {
            SystemSubNodeBase snode = (SystemSubNodeBase) event.item.getData();
            if ( snode.type == Type.BatteryLife ) {
              gc.setBackground(barColorInc2); // darker red
            }
          }
        }
      }
      gc.fillRectangle( x, y, Math.abs(wid), h);
      gc.drawRectangle( x, y, Math.abs(wid), h-2);

      gc.setBackground(oldBackgrnd);
      gc.setForeground(oldForegrnd);
    }
  }
  //-----------------------------------------------------------------------
  public class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {

    /**
     * The viewer's input is not cached; the methods below read model and startNode from the page
     * directly.
     */
    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
    }
    public void dispose() {
    }
    /**
     * Without a model the viewer gets no elements. When the input is the model, the rows are
     * startNode's children, so the start node itself is never a row.
     */
    public Object[] getElements(Object parent) {
      if ( model == null) {
        return null;
      }

      if ( parent.equals(model) ) {
        return getChildren(startNode);
      }
      return getChildren(parent);
    }

    /**
     * SystemNode and sub-row types are tested before the general Node branch, so a SystemNode's
     * real children are never returned: it gets the synthetic rows in energy-only mode and nothing
     * otherwise.
     */
    public Object [] getChildren(Object parent) {

      // Override for "Energy Only" mode
      if ( parent instanceof SystemNode ) {
        return getSystemNodeChildren ( parent );
      }
      if ( parent instanceof SystemSubNodeBase ) {
        return (( SystemSubNodeBase ) parent).getChildren();
      }

      if ( parent instanceof Node ) {
        Node parentNode = (Node)parent;
        Object [] children = parentNode.getChildren().toArray();

        // Special case for energy only mode
        if ( parent == startNode && isEnergyOnlyMode() ) {

          for ( int i = 0; i < children.length; i++ ) {
            if ( children[i] instanceof SystemNode ) {
              // return this node only - our child node
              Object[] array = new Object[1];
              array[0] = children[i];
              return array;
            }
          }
        }
        return children;
      }
      return new Object[0];
    }

    /**
     * Synthetic sub-rows are not Nodes, so they report no parent.
     */
    public Object getParent(Object child) {
      if ( child instanceof Node ) {
        return ((Node)child).getParent();
      }
      return null;
    }
    public boolean hasChildren(Object parent) {
      // A SystemNode reports children whatever the mode, so the viewer offers to expand it.
      if ( parent instanceof SystemNode ) {
        return true;  // energy only case!
      }
      if ( parent instanceof SystemSubNodeBase ) {
        // A Time, Energy or BatteryLife row has an empty array and shows as a leaf; Power, Current
        // and Voltage rows have stat children.
        if ( (( SystemSubNodeBase ) parent).getChildren().length > 0 ) {
          return true;
        }
        return false;
      }
      if ( parent instanceof Node ) {

        return ((Node)parent).hasChildren();
      }
      return false;
    }
  }

  class ViewLabelProvider extends LabelProvider {

    /**
     * Long name, or the short name when it is missing or empty; non-Node elements fall back to
     * toString.
     */
    public String getText(Object element) {
      if ( element instanceof Node ) {
        String displayName = ((Node)element).getLongName();
        if ( displayName == null || displayName.length() == 0 ) {
          displayName = ((Node)element).getName();
        }
        return displayName;
      }
      return element.toString();
    }

    public Image getImage(Object obj) {
      return super.getImage(obj);
    }
  }
  //-----------------------------------------------------------------------

  class ValueSorter extends ViewerSorter {
    /**
     * Measurement field used for ordering below level 1; null falls back to the default sorting.
     */
    String sortBy = null;

    public ValueSorter ( String sortBy ) {
      super();
      this.sortBy = sortBy;
    }
    public void sort(Viewer viewer, Object[] elements) {
      super.sort ( viewer, elements );
    }
    public int category(Object element) {
      return super.category ( element );
    }
    /**
     * Top-level order: System 10, CPU 8, PERIF 6, CLK 4, any other name 0.
     */
    private int getCatPriority ( Node node ) {
      if ( node.getName().equals("System")) {
        return 10;
      }
      if ( node.getName().equals("CPU")) {
        return 8;
      }
      if ( node.getName().equals("PERIF")) {
        return 6;
      }
      if ( node.getName().equals("CLK")) {
        return 4;
      }
      return 0;
    }
    /**
     * Level-1 nodes sort by category priority, highest first; System against CLK gives 4 - 10 =
     * -6, so System comes first. Deeper nodes sort by the sortBy value, largest first.
     */
    public int compare(Viewer viewer, Object e1, Object e2) {
      if ( sortBy == null) {
        return super.compare ( viewer, e1, e2 );
      }
      if ( e1 instanceof Node  && e2 instanceof Node ) {
        Node node1 = (Node) e1;
        Node node2 = (Node) e2;
        int level1 = node1.getLevel();
        int level2 = node2.getLevel();
        // Siblings share a level, so mixed levels are only checked when assertions are enabled.
        assert( level1 == level2 );  // cannot compare different hierarchy!

        if ( level1 == 1) {
          // always compare category
          int p1 = getCatPriority ( node1 );
          int p2 = getCatPriority ( node2 );
          return ( p2 - p1 ); // from high to low!
        }

        double val1 = node1.getMeasurementValue( sortBy );
        if ( Double.isNaN(val1) ) {
          val1 = 0.0;
        }
        double val2 = node2.getMeasurementValue( sortBy );
        if ( Double.isNaN(val2) ) {
          val2 = 0.0;
        }

        // Larger measurement values come first. A NaN value counts as 0, so nodes without the
        // field sort with the zero-valued ones.
        return Double.compare ( val2, val1 ); // descending order
      }

      // Non-Node pairs such as synthetic sub-rows compare equal, and the stable object sort keeps
      // them in content-provider order.
      return 0;
    }

    public boolean isSorterProperty(Object element, String property) {
      return super.isSorterProperty ( element, property );
    }
  }

  //-----------------------------------------------------------------------
  /*
   * A generic field (column) label provider
   *
   */
  class FieldLabelProvider extends ColumnLabelProvider {

    /**
     * Column this provider serves; its displayType selects the switch branch in getText.
     */
    Column columnProperty;

    public FieldLabelProvider ( Column columnProperty ) {
      super();
      this.columnProperty = columnProperty;
    }


    public void update(ViewerCell cell) {
      super.update ( cell );
    }

    /**
     * Text for one cell, or null for an empty cell. Sub-rows delegate to their own getText; Node
     * rows honor the lock and leaf-only settings, then compute by display type.
     */
    public String getText(Object element) {

      // Non-Node elements other than sub-rows get no text.
      if ( element instanceof Node == false ) {
        String retText = null;
        if ( element instanceof SystemSubNodeBase ) {
          SystemSubNodeBase snode = (SystemSubNodeBase) element;
          retText = snode.getText( columnProperty.displayType );
        }
        return retText;
      }
      Node node = (Node) element;

      // we are locked - don't update children!
      if ( displayProperty.isLocked() ) {
        return null;  // no update at all!
      }

      // With leaf-only display, non-leaf rows keep only their name column.
      if ( displayProperty.leafOnly && ! node.isLeaf() ) {
        if ( this.columnProperty.getDisplayType() != DisplayType.Name  ) {
          return null;
        }
      }

      String retText = null;

      double val = Double.NaN;
      double val2 = Double.NaN;

      switch ( columnProperty.displayType ) {

      case Name:
        {
          String displayName = node.getLongName();
          if ( displayName == null || displayName.length() == 0 ) {
            displayName = node.getName();
          }
          retText = displayName;
        }
        break;

      // When the column's field is the cycle constant, values are divided by a million before
      // being truncated to whole numbers. For example live 5,900,000 and compare 3,200,000 show "5
      // (2)" when differences are visible.
      case Value:
        val = node.getMeasurementValue( columnProperty.dataField );
        val2 = node.getMeasurementValue( columnProperty.dataField, true );

        if ( columnProperty.dataField == StatModel.FIELD_CYCLE ) {
          val = val / 1000000.0 ;
          val2 = val2 / 1000000.0;
        }
        if ( ! Double.isNaN( val ) ) {
          retText = Long.toString( (long) val );
          if ( displayProperty.diffVisible && ! Double.isNaN(val2) ) {
            double diff = val - val2;
            retText += " (" + Long.toString ( (long) diff ) +  ")";
          }
        }
        break;

      // Percent columns pick their calculation by node type: active percent for peripherals, power
      // ratio or fixed 100 for the system node, and the model's reference percentage for
      // everything else.
      case ValueInPercent:
      case ValueInPercentAndBar:
        if ( node instanceof PeripheralNode ) {
          // Special percent calculation!
          if ( columnProperty.refNode != null ) {
            val = calPerifActivePercent ( (PeripheralNode) node, columnProperty.dataField );
            val2  = calPerifActivePercent ( (PeripheralNode) node, columnProperty.dataField, true );
          }
        }
        else if ( node instanceof SystemNode ) {
          // Special percent calculation!

          if ( columnProperty.dataField != null ) {
            if ( columnProperty.dataField.equalsIgnoreCase( StatModel.FIELD_ENERGY ) ) {
              val = calSystemPower( (SystemNode) node, false );
              val2  = calSystemPower( (SystemNode) node, true );

              // Without a usable compare power the system row shows 100; otherwise live power 6
              // against compare 5 shows 120.
              if ( Double.isNaN( val2 ) || val2 == 0 ) {
                val = 100.0;
              }
              else {
                val = val * 100. / val2;
              }
              val2 = 100.0;
            }
            else if ( columnProperty.dataField.equalsIgnoreCase( StatModel.FIELD_CYCLE ) ) {
              // The cycle column of the system row is always 100 percent.
              val = 100.0;
            }
          }
        }
        else {
          // General node
          val = node.getMeasurementValuePercentage( columnProperty.dataField, columnProperty.refNode );
          val2  = node.getMeasurementValuePercentage( columnProperty.dataField, columnProperty.refNode, true );
        }

        // Values of 100 or more drop decimals, so 100.4 shows "100"; below that one decimal is
        // kept, so 99.96 rounds to "100.0".
        if ( ! Double.isNaN( val ) ) {
          if ( val >= 100.0 ) {
            retText = doubleToString ( val, 0, true );
          }
          else {
            retText = doubleToString ( val, 1, true );
          }
        }
        break;

      // Difference columns show live percent minus compare percent, computed from the same sources
      // as the percent columns.
      case ValueInPercentDiff:
      case ValueInPercentDiffAndBar:
        {
          double diff = Double.NaN;  // diff value between 2 values

          if ( node instanceof PeripheralNode ) {
            // Special percent calculation!
            if ( columnProperty.refNode != null ) {
              val = calPerifActivePercent ( (PeripheralNode) node, columnProperty.dataField );
              val2  = calPerifActivePercent ( (PeripheralNode) node, columnProperty.dataField, true );
            }
          }
          else if ( node instanceof SystemNode ) {
            // Special percent calculation!

            if ( columnProperty.dataField != null ) {
              if ( columnProperty.dataField.equalsIgnoreCase( StatModel.FIELD_ENERGY ) ) {
                val = calSystemPower( (SystemNode) node, false );
                val2  = calSystemPower( (SystemNode) node, true );

                if ( Double.isNaN( val2 ) || val2 == 0 ) {
                  val = 100.0;
                }
                else {
                  val = val * 100. / val2;
                }
                val2 = val2 / val2 * 100.0;
              }
              else if ( columnProperty.dataField.equalsIgnoreCase( StatModel.FIELD_CYCLE ) ) {
                val = 100.0;
                val2 = 100.0;
              }
            }
          }
          else {
            val = node.getMeasurementValuePercentage( columnProperty.dataField, columnProperty.refNode );
            val2  = node.getMeasurementValuePercentage( columnProperty.dataField, columnProperty.refNode, true );
          }

          if ( ! Double.isNaN( val ) && ! Double.isNaN( val2 ) ) {
            diff = val - val2;
          }
          if ( ! Double.isNaN( diff ) ) {
            // Decimals follow the live value, not the difference: live 120 against 100 shows "20"
            // without decimals.
            if ( val >= 100.0 ) {
              retText = doubleToString ( diff, 0, true );
            }
            else {
              retText = doubleToString ( diff, 1, true );
            }
          }
        }
        break;

      // Ref columns show only the compare-side percent; the system row shows 100 for energy and
      // cycle columns.
      case ValueInPercentRef:
      case ValueInPercentRefAndBar:
        if ( node instanceof PeripheralNode ) {
          // Special percent calculation!
          if ( columnProperty.refNode != null ) {
            val  = calPerifActivePercent ( (PeripheralNode) node, columnProperty.dataField, true );
          }
        }
        else if ( node instanceof SystemNode ) {
          // Special percent calculation!

          if ( columnProperty.dataField.equalsIgnoreCase( StatModel.FIELD_ENERGY ) ) {
            val = 100.0;
          }
          else if ( columnProperty.dataField.equalsIgnoreCase( StatModel.FIELD_CYCLE ) ) {
            val = 100.0;
          }
        }
        else {
          // General node
          val  = node.getMeasurementValuePercentage( columnProperty.dataField, columnProperty.refNode, true );
        }

        if ( ! Double.isNaN( val ) ) {
          if ( val >= 100.0 ) {
            retText = doubleToString ( val, 0, true );
          }
          else {
            retText = doubleToString ( val, 1, true );
          }
        }
        break;

      default:
        break;
      }
      return retText;
    }

    public Image getImage(Object element) {
      return super.getImage( element );
    }

    public Font getFont(Object element) {
      return super.getFont ( element );
    }
    public Color getForeground(Object element) {
      return super.getForeground ( element );
    }
    public Color getBackground(Object element) {
      return super.getBackground ( element );
    }
  }

  /**
   * Cell display kinds. Bar-only kinds get no text from FieldLabelProvider, and Default and
   * ValueRef get none for Node rows; only the synthetic sub-rows answer ValueRef.
   */
  public enum DisplayType {
    Default,
    Name,
    Value,
    ValueInPercent,
    ValueInPercentAndBar,
    ValueInPercentBarOnly,

    ValueInPercentDiff,
    ValueInPercentDiffAndBar,
    ValueInPercentDiffBarOnly,


    ValueInPercentRef,
    ValueInPercentRefAndBar,
    ValueInPercentRefBarOnly,

    ValueRef,
  }

  //-----------------------------------------------------------------------
  // min-max range
  class Range {
    /**
     * The extreme starting values mean no sample was taken; drawPercentDiffBar1 checks for them
     * before scaling.
     */
    double max = -Double.MAX_VALUE;
    double min = Double.MAX_VALUE;

    public Range () {
    }
    public void reset() {
      max = -Double.MAX_VALUE;
      min = Double.MAX_VALUE;
    }
    /**
     * NaN samples are skipped, so nodes without the measurement do not widen the range.
     */
    public void newSample ( double value ) {
      if ( Double.isNaN ( value ) ) {
        return;
      }
      max = Math.max ( max, value );
      min = Math.min ( min, value );
    }
  }

  // helper class for calculating min-max range of values
  class CalValue {
    /**
     * Scratch values for one node: live, compare and their difference, all NaN until read fills
     * them.
     */
    double value = Double.NaN;
    double refValue = Double.NaN;
    double diffValue = Double.NaN;

    Range rangeValue     ;
    Range rangeRefValue  ;
    Range rangeDiffValue ;
    public CalValue () {
      rangeValue     = new Range();
      rangeRefValue  = new Range();
      rangeDiffValue = new Range();
    }
    public void setValue( double value, double refValue ) {
      this.value = value;
      this.refValue = refValue;
      this.diff();
    }
    /**
     * Any NaN input makes the difference NaN, which Range then ignores.
     */
    void diff () {
      diffValue = value - refValue;
    }
    void reset () {
      value = Double.NaN;
      refValue = Double.NaN;
      diffValue = Double.NaN;
    }
    /**
     * Reads the values the column would show. Value columns use raw measurements, percent and
     * difference columns use the same percentages, and every other type, including Ref columns,
     * leaves NaN so its ranges stay unsampled.
     */
    public void read ( Node node, Column column ) {
      reset();
      if ( node == null || column == null ) {
        return;
      }
      switch ( column.displayType ) {
      case Value:
        this.value   = node.getMeasurementValue( column.dataField );
        this.refValue = node.getMeasurementValue( column.dataField, true );
        break;

      case ValueInPercent:
      case ValueInPercentAndBar:
      case ValueInPercentBarOnly:
        if ( node instanceof PeripheralNode ) {
          this.value =  calPerifActivePercent  ( (PeripheralNode) node, column.dataField );
          this.refValue =  calPerifActivePercent  ( (PeripheralNode) node, column.dataField, true );
        }
        else {
          this.value = node.getMeasurementValuePercentage ( column.dataField, column.refNode );
          this.refValue = node.getMeasurementValuePercentage ( column.dataField, column.refNode, true );
        }
        break;

      case ValueInPercentDiff:
      case ValueInPercentDiffAndBar:
      case ValueInPercentDiffBarOnly:
        if ( node instanceof PeripheralNode ) {
          this.value =  calPerifActivePercent  ( (PeripheralNode) node, column.dataField );
          this.refValue =  calPerifActivePercent  ( (PeripheralNode) node, column.dataField, true );
        }
        else {
          this.value = node.getMeasurementValuePercentage ( column.dataField, column.refNode );
          this.refValue = node.getMeasurementValuePercentage ( column.dataField, column.refNode, true );
        }
        break;

      default:
        break;
      }

      this.diff();
    }

    /**
     * Pre-order walk that samples the node itself, then every descendant. The node must not be
     * null, since its children are read after read returns.
     */
    public void findRange ( Node node, Column column ) {
      this.read( node, column );
      this.rangeValue.newSample( this.value );
      this.rangeRefValue.newSample( this.refValue );
      this.rangeDiffValue.newSample( this.diffValue );

      if ( node.hasChildren() ) {
        for ( Node child: node.getChildren() ) {
          findRange ( child, column );
        }
      }

    }

  }

  //-----------------------------------------------------------------------
  abstract static class SystemSubNodeBase {
    /**
     * The first six kinds name the system sub-rows; Mean, Min and Max name the stat rows under
     * Power, Current and Voltage.
     */
    public enum Type {
      Time,
      Energy,
      Power,
      Voltage,
      Current,
      Mean,
      Min,
      Max,
      BatteryLife,

    };
    Type type;

    /**
     * getChildren feeds the content provider, getText the label provider, and calDiffPercent the
     * difference bars; calMsDiff computes the live-against-compare change they share.
     */
    public abstract Object [] getChildren();

    public abstract void calMsDiff ( TParameter tparam, boolean percent );

    public abstract String getText ( DisplayType displayType );

    public abstract double calDiffPercent();

    /**
     * Carries one computation: the measurement, scale and unit set by prepareTParam in, and the
     * number and text produced by updateMsValue out.
     */
    class TParameter {
      String retText = null;
      Measurement ms = null;
      double scale = 1.0;
      String unit = "";

      /**
       * Stays NaN until a branch of updateMsValue stores a number; calMsDiff reads it after each
       * of its two update calls.
       */
      double value = Double.NaN;
    }
  }

  //-----------------------------------------------------------------------
  /*
   * System node - for energy only mode
   */
  public class SystemSubNode extends SystemSubNodeBase {

    StatModel model;
    SystemNode parent;

    SystemSubStatNode [] statNodes;

    /**
     * Child stat rows depend on type: Power and Current get Mean, Min and Max, Voltage gets Mean
     * only, and the others get none.
     */
    public SystemSubNode ( SystemNode parent, Type type, StatModel model ) {
      super();
      this.parent = parent;
      this.type = type;
      this.model = model;

      switch ( type ) {
      case Time:
      case Energy:
      case BatteryLife:
        statNodes = new SystemSubStatNode[0];
        break;

      case Power:
      case Current:
        statNodes = new SystemSubStatNode[3];
        statNodes[0] = new SystemSubStatNode ( this, Type.Mean );
        statNodes[1] = new SystemSubStatNode ( this, Type.Min );
        statNodes[2] = new SystemSubStatNode ( this, Type.Max );
        break;

      case Voltage:
        statNodes = new SystemSubStatNode[1];
        statNodes[0] = new SystemSubStatNode ( this, Type.Mean );
        break;

      default:
        break;
      }
    }

    @Override
    public Object[] getChildren() {
      return statNodes;
    }

    /**
     * The stopwatch's nanoseconds are divided with integer division, so 12,700,000,000 shows "12
     * sec".
     */
    String modelElapsedTimeInSec ( StatModel model ) {
      if ( model == null ) { return null; }

      long elapsedTime = model.getTargetStopWatch().getElapsedTime();
      elapsedTime /= 1000000000L;
      String result = Long.toString ( elapsedTime );
      result += " sec";
      return result;
    }

    @Override
    public void calMsDiff ( TParameter tparam, boolean percent ) {
      updateMsValue ( tparam, false );
      double val1 = tparam.value;

      updateMsValue ( tparam, true );
      double val2 = tparam.value;
      if ( Double.isNaN ( val1 ) || Double.isNaN ( val2 ) || val2 == 0 ) {
        tparam.retText = null;
        tparam.value = Double.NaN;
        return;
      }
      double diff = val1 - val2;
      if ( percent ) {
        diff = diff * 100.0 / val2;
      }
      tparam.value = diff;
      tparam.retText = doubleToString ( tparam.value, 1, false );
    }

    /**
     * Time writes text only; Energy writes number and text; Power writes only the number, so its
     * Value cell stays empty; BatteryLife writes days and text. Voltage and Current have no branch
     * and write nothing.
     */
    void updateMsValue ( TParameter tparam, boolean isRef ) {
      if ( tparam == null ) return;

      switch ( type ) {
      case Time:
        if ( ! isRef ) {
          // The reference time comes from refModel and is left unset when no compare model was
          // given.
          tparam.retText = modelElapsedTimeInSec ( model );
        }
        else {
          if ( refModel != null ) {
            tparam.retText = modelElapsedTimeInSec ( refModel );
          }
        }
        break;

      case Energy:
        {
          if (tparam.ms == null) {
            break;
          }

          double total;

          if (isRef) {
            total = tparam.ms.getCompareValue();
          }
          else {
            total = tparam.ms.getValue();
          }
          if (Double.isNaN(total)) {
            break;
          }
          // Energy is scaled by 1e-9 into the unit label, so a raw 2.5e9 shows "2.50 mJ".
          total *= tparam.scale;
          tparam.value = total;
          tparam.retText = doubleToString(total, 2, false);
          tparam.retText += " " + tparam.unit;
        }
        break;

      case Power:
        {
          if (tparam.ms == null) {
            break;
          }

          double val;
          if (isRef) {
            val = tparam.ms.getCompareValue();
          }
          else {
            val = tparam.ms.getValue();
          }
          if (Double.isNaN(val)) {
            break;
          }
          val *= tparam.scale;
          tparam.value = val;
        }
        break;

      case BatteryLife:
        {
          if ( tparam.ms == null) {
            break;
          }

          double energyUJ;  // in micro-joule
          if ( isRef ) {
            // The raw energy is scaled by 1e-6 before calLife; NaN on either side leaves the row
            // unchanged.
            energyUJ = tparam.ms.getCompareValue() * 1.e-6;
          }
          else {
            energyUJ = tparam.ms.getValue() * 1.e-6;
          }
          if ( Double.isNaN( energyUJ ) ) {
            break;
          }


          // Elapsed time comes from this row's own model, on the compare side when isRef is set.
          long elapsedTime = model.getTargetStopWatch().getElapsedTime();
          if ( isRef ) {
            elapsedTime = model.getTargetStopWatch().getCompareElapsedTime();
          }
          // The stopwatch value is in nanoseconds.
          double life = defaultBattery.calLife ( energyUJ, elapsedTime * 1.e-9 ); // in seconds
          // The value stored is in days. Raw energy 1e9 over 10e9 ns gives 1,000 over 10 s, which
          // with the default battery is 275.0 days.
          tparam.value = life; // days

          tparam.retText = defaultBattery.name + ": ";
          if ( Double.isNaN( life ) ) {
            // A NaN lifetime prints as 0 instead of NaN.
            tparam.retText += "0";
          }
          else {
            tparam.retText += doubleToString ( life, 1, false );
          }

          tparam.retText += " " + tparam.unit;
          tparam.retText += " (est.)";
        }
        break;

      default:
        break;
      }
    }

    /**
     * Percent change from compare to live, used by TreeListener for the difference bar width.
     */
    @Override
    public double calDiffPercent() {
      TParameter tparam = prepareTParam();
      calMsDiff ( tparam, true );
      return tparam.value;
    }

    @Override
    public String getText(DisplayType displayType) {

      TParameter tparam = prepareTParam();

      switch ( displayType ) {
      case Name:
        tparam.retText = type.name();
        if ( type == Type.BatteryLife ) {
          tparam.retText = "Battery Life";
        }
        break;

      case Value:
        updateMsValue ( tparam, false );
        break;

      case ValueInPercentDiff:
      case ValueInPercentDiffAndBar:
        switch ( type ) {
        case Energy:
          calMsDiff ( tparam, true );
          return tparam.retText;

        case BatteryLife:
          calMsDiff ( tparam, true );
          return tparam.retText;

        default:
          return tparam.retText;
        }

      case ValueRef:
        updateMsValue ( tparam, true );
        break;

      default:
        break;
      }

      return tparam.retText;
    }

    /**
     * Maps the row type to its measurement field, scale and unit. Time has no measurement because
     * its text comes from the stopwatch; Current scales 1,500,000 to 1.5 mA and Voltage 3,300 to
     * 3.3 V.
     */
    private TParameter prepareTParam () {
      TParameter tparam = new TParameter();
      switch ( type ) {
      case Time:
        tparam.scale = 1.e-9;  // nano-sec to sec
        tparam.unit = "sec";
        break;
      case Energy:
        tparam.ms = parent.getMeasurement( StatModel.FIELD_ENERGY );
        tparam.scale = 1.e-9;
        tparam.unit = "mJ";
        break;
      case Power:
        tparam.ms = parent.getMeasurement( StatModel.FIELD_POWER );
        tparam.scale = 1.0;  // mW
        tparam.unit = "mW";
        break;
      case Voltage:
        tparam.ms = parent.getMeasurement( StatModel.FIELD_VOLTAGE );
        tparam.scale = 1.e-3;  // mV to V
        tparam.unit = "V";
        break;
      case Current:
        tparam.ms = parent.getMeasurement( StatModel.FIELD_CURRENT );
        tparam.scale = 1.e-6 ; // nA to mA
        tparam.unit = "mA";
        break;
      case BatteryLife:
        tparam.ms = parent.getMeasurement( StatModel.FIELD_ENERGY );
        tparam.scale = 1.0;
        tparam.unit = "day";
        break;

      default:
        break;
      }
      return tparam;
    }

    //-----------------------------------------------------------------------
    public class SystemSubStatNode extends SystemSubNodeBase {

      /**
       * The enclosing SystemSubNode. prepareTParam calls here resolve to that enclosing row's
       * private method, so a stat row takes its measurement, scale and unit from the Power,
       * Current or Voltage row above it.
       */
      SystemSubNode parent = null;
      public SystemSubStatNode ( SystemSubNode parent, Type stype ) {
        this.parent = parent;
        this.type   = stype;
      }
      @Override
      public Object[] getChildren() {
        return new Object[0];
      }

      @Override
      public void calMsDiff ( TParameter tparam, boolean percent ) {
        // Same calculation as the enclosing row's calMsDiff, but through this class's
        // updateMsValue, so it compares Mean, Min or Max values.
        updateMsValue ( tparam, false );

        double val1 = tparam.value;

        updateMsValue ( tparam, true );
        double val2 = tparam.value;

        if ( Double.isNaN ( val1 ) || Double.isNaN ( val2 ) || val2 == 0 ) {
          tparam.value = Double.NaN;
          tparam.retText = null;
          return;
        }
        double diff = val1 - val2;
        if ( percent ) {
          diff = diff * 100.0 / val2;
        }
        tparam.value = diff;
        tparam.retText = doubleToString ( tparam.value, 1, false );
      }

      /**
       * Works from the enclosing row's measurement; nothing is written when there is none.
       */
      void updateMsValue ( TParameter tparam, boolean isRef ) {
        if (tparam == null || tparam.ms == null ) {
          return;
        }
        switch ( type ) {
        case Mean:
          // The mean is computed only when the count of the side read is non-zero.
          if ( (isRef ? tparam.ms.getCompareCount() : tparam.ms.getCount()) != 0) {
            double total;
            long   count;
            if (isRef) {
              total = tparam.ms.getCompareAccTotal() * tparam.scale;
              count = tparam.ms.getCompareCount();
            }
            else {
              total = tparam.ms.getAccTotal() * tparam.scale;
              count = tparam.ms.getCount();
            }
            if (Double.isNaN(total)) {
              break;
            }
            double mean = 0;
            if (count != 0) {
              mean = total / count;
            }

            tparam.value = mean;
            tparam.retText = doubleToString(mean, 2, false);
            tparam.retText += " " + tparam.unit;
          }
          break;

        case Min:
        case Max:
          // Watermarks hold the lowest and highest samples; the compare side uses its own
          // watermarks.
          Measurement.Range watermark;

          if (isRef) {
            watermark = tparam.ms.getCompareWatermarks();
          }
          else {
            watermark = tparam.ms.getWatermarks();
          }
          if (watermark == null) {
            break;
          }

          double val;
          if (type == Type.Min) {
            val = watermark.getLo();
            // A low watermark still at MAX_VALUE means no sample, so nothing is shown.
            if (val == Double.MAX_VALUE) {
              val = Double.NaN;
            }
          }
          else {
            val = watermark.getHi();
            // The high watermark still at -MAX_VALUE means no sample was taken. It is shown as
            // nothing.
            if (val == -Double.MAX_VALUE) {
              val = Double.NaN;
            }
          }
          if (Double.isNaN(val)) {
            break;
          }
          // Min and Max are scaled like the mean but printed with three decimals.
          val *= tparam.scale;
          tparam.value = val;
          tparam.retText = doubleToString(val, 3, false);
          tparam.retText += " " + tparam.unit;
          break;

        default:
          break;
        }
      }

      @Override
      public double calDiffPercent() {
        TParameter tparam = prepareTParam();
        this.calMsDiff( tparam, true );
        return tparam.value;
      }

      @Override
      public String getText(DisplayType displayType) {

        TParameter tparam = prepareTParam();

        switch ( displayType ) {
        case Name:
          tparam.retText = type.name();
          break;

        case Value:
          updateMsValue ( tparam, false );
          break;

        case ValueInPercentDiff:
        case ValueInPercentDiffAndBar:
          {
            updateMsValue ( tparam, false );
            double val1 = tparam.value;
            updateMsValue ( tparam, true );
            double val2 = tparam.value;

            if ( Double.isNaN ( val1 ) || Double.isNaN( val2 ) || val2 == 0 ) {
              tparam.retText = null;
              break;
            }
            else {
              // For example a mean of 3.3 against a compare mean of 3.0 gives 10.0.
              double diff = ( val1 - val2 ) * 100.0 / val2;
              tparam.retText = doubleToString ( diff, 1, false );
            }
          }
          break;

        case ValueRef:
          updateMsValue ( tparam, true );
          break;

        default:
          break;
        }

        return tparam.retText;
      }
    }
  }
}
