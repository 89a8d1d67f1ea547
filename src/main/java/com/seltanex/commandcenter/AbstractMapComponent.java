/*
 * Base for map widgets that show either a pin view or a detail view, and that can nest other map
 * components' views inside their own. Subclasses build the pin and detail panels and components.
 * addAttachedComponents wraps another component's detail view, and optionally its pin view, in
 * boxes added to this component's own detail and pin components. It records them in an
 * AttachedUnit so removeAttachedComponents can take them out again. Most MapComponentInterface
 * operations throw UnsupportedOperationException naming the called method, unless a subclass
 * overrides them. Painting is skipped while inactive, and hit testing uses only the visible
 * content panel.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.render.OperatingEnvironment;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A base class for map objects.
 *
 */
public abstract class AbstractMapComponent extends JComponent implements MapComponentInterface {

	private static final long serialVersionUID = 1L;
	
	private static String LOG_ID = "AbstractMapComponent";
	
	/**
	 * True selects the pin panel and false the detail panel, in getVisibleContentPanel and so in
	 * both contains methods.
	 */
	protected boolean pinMode = true;
	public  boolean isPinMode() {return pinMode;}
	/**
	 * Null here; a subclass that returns a host makes getVisibleContentPanel return null, so
	 * contains is false at every point.
	 */
	public  PowerUnit getHost() {return null;}
	public abstract boolean isMouseCapturing();
	public abstract boolean isActive();
	public abstract void setSelected(boolean selected);
	public abstract boolean isSelected();
	
	public JComponent getPinContentPanel() {
		return pinContentPanel;
	}

	public JPanel getDetailContentPanel() {
		return detailContentPanel;
	}

	public JComponent getPinComponent() {
		return pinComponent;
	}

	public JComponent getDetailComponent() {
		return detailComponent;
	}

	protected JPanel pinContentPanel;
	protected JPanel detailContentPanel;
	
	protected JComponent pinComponent;
	protected JComponent detailComponent;
	
	public JComponent getVisibleContentPanel()
	{
		if (getHost() != null)
			return null;
		
		return pinMode ? pinContentPanel : detailContentPanel;
	}

	/**
	 * Accesses in add and remove synchronize on this list itself; during removal the Swing remove
	 * calls run while holding that lock.
	 */
	protected List<AttachedUnit>	attachedUnits = new ArrayList<AttachedUnit>();

	/**
	* A unit attached to this component, together with the
	* components added for it to the pin and detail views.
	*/
	public class AttachedUnit {
		/**
		 * Matched with equals in removeAttachedComponents.
		 */
		private PowerUnit unit;
		/**
		 * Null until set; removeAttachedComponents skips null views, which covers units added
		 * without a pin view.
		 */
		private JComponent	pinComponent;
		private JComponent	detailComponent;
		
		public AttachedUnit(PowerUnit unit) {
			this.unit = unit;
		}

		public JComponent getPinComponent() {
			return pinComponent;
		}

		public void setPinComponent(JComponent pinComponent) {
			this.pinComponent = pinComponent;
		}

		public JComponent getDetailComponent() {
			return detailComponent;
		}

		public void setDetailComponent(JComponent detailComponent) {
			this.detailComponent = detailComponent;
		}
	}

	@Override
	public void activate() {}

	@Override
	public void inactivate() {}

	/**
	 * Registers the unit before building views. The detail view is always built, but the pin view
	 * only when hasAttachedPinView is true. Both this component's and the attached component's
	 * detail and pin components must be non-null for the views that get built.
	 */
	protected AttachedUnit addAttachedComponents(PowerUnit unit, AbstractMapComponent attachedMapComponent, boolean hasAttachedPinView)
	{
		AttachedUnit	au = new AttachedUnit(unit);
		synchronized (attachedUnits) {
			attachedUnits.add(au);
		}

		addAttachedDetailView(au, attachedMapComponent);
		
		if (hasAttachedPinView)
			addAttachedPinView(au, attachedMapComponent);
		
		return au;
	}

	/**
	 * Removes every entry whose unit equals the argument, not only the first, and takes its boxes
	 * out of pinComponent and detailComponent.
	 */
	protected void removeAttachedComponents(PowerUnit unit)
	{
		boolean found = false;
		synchronized (attachedUnits) {
			Iterator<AttachedUnit>	auiter = attachedUnits.iterator();
			while (auiter.hasNext()) {
				AttachedUnit au = auiter.next();
				if (au.unit.equals(unit)) {
					if (au.getPinComponent() != null) {
						pinComponent.remove(au.getPinComponent());
					}

					if (au.getDetailComponent() != null) {
						detailComponent.remove(au.getDetailComponent());
					}
					
					auiter.remove();
					found = true;
				}
			}
		}

		// Reached when no entry matched, including when the list is empty.
		if (!found)
			Log.error(LOG_ID, "attachedUnits does not contain '" + unit + "'");
	}

	private void addAttachedDetailView(AttachedUnit au, AbstractMapComponent attachedMapComponent) {
		// Horizontal layout: a 4-pixel strut, a column holding a white vertical separator above a
		// 20-pixel strut, another 4-pixel strut, then the attached detail view.
		Box     detailAttachedUnitPanel = Box.createHorizontalBox();
		au.setDetailComponent(detailAttachedUnitPanel);
		getDetailComponent().add(detailAttachedUnitPanel);
		
		detailAttachedUnitPanel.add(Box.createHorizontalStrut(4));

		Box     sb      = Box.createVerticalBox();
		detailAttachedUnitPanel.add(sb);
		// Alignment 0 is top alignment; the attached view also gets 0, so the separator column and
		// the view line up at the top.
		sb.setAlignmentY(0);
		JSeparator separator = new JSeparator(JSeparator.VERTICAL);
		separator.setForeground(Color.white);
		separator.setAlignmentY(0.5f);
		sb.add(separator);
		sb.add(Box.createVerticalStrut(20));

		detailAttachedUnitPanel.add(Box.createHorizontalStrut(4));

		attachedMapComponent.getDetailComponent().setAlignmentY(0);
		detailAttachedUnitPanel.add(attachedMapComponent.getDetailComponent());
	}

	private void addAttachedPinView(AttachedUnit au, AbstractMapComponent attachedMapComponent) {
		JComponent pinAttachedUnitPanel = Box.createVerticalBox();
		au.setPinComponent(pinAttachedUnitPanel);
		getPinComponent().add(pinAttachedUnitPanel);
		
		// A horizontal strut has zero height, so in this vertical box it only adds a minimum width
		// of 4 pixels.
		pinAttachedUnitPanel.add(Box.createHorizontalStrut(4));
		
		// The attached pin view is forced visible before it is added, whatever its earlier state.
		attachedMapComponent.getPinComponent().setVisible(true);
		pinAttachedUnitPanel.add(attachedMapComponent.getPinComponent());
	}

	@Override
	public void previewResizeBoard(int effectiveBoardWidth, int effectiveBoardHeight) {
		// getMethodName names the overridden method, e.g. calling this on a subclass com.x.Foo
		// throws "com.x.Foo does not support previewResizeBoard".
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void previewSetType(OperatingEnvironment env) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void previewNowPlaying(Sequence previewSequence) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void previewSetPattern(int p) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void addAttachedUnit(PowerUnit unit) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void removeAttachedUnit(PowerUnit unit) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public JComponent asJComponent() {
		return this;
	}

	@Override
	public void setStatusLabel(String string, Color color, boolean visible) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void setStatusLabel(String string) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void setBandwidthLabel(String string) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void setStatusLabelForegroundColor(Color c) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void setVoltageLabel(String string, Color color, boolean visible) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void setVoltageLabel() {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}
	
	@Override
	public void setIdLabel(String label) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}


	@Override
	public void setMessageLabel(String string, Color color, boolean visible) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void setMessageLabel(String string) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void setThumbnailImage(Image image) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public JComponent getSubComponentContainer() {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public Point getPositionOffset() {
		// Null means no offset; callers must handle it unless a subclass overrides this.
		return null;
	}

	@Override
	public void setPositionOffset(int x, int y) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public Point getArrowPosition() {
		return null;
	}

	@Override
	public void setArrowPosition(int x, int y) {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	@Override
	public void paint(Graphics graphics)
	{
		// JComponent.paint draws the component, its border and its children, so an inactive
		// component shows nothing at all.
		if (!isActive()) {
			return;
		} else {
			super.paint(graphics);
		}
	}	

	@Override
	public Dimension getMinimumSize() {
		// Ties the minimum size to the preferred size, so a layout honouring minimum sizes does
		// not shrink the component below its preferred size.
		return getPreferredSize();
	}

	private String getMethodName() {
		StackTraceElement[] ste = new Throwable().getStackTrace();
		// Index 0 is getMethodName itself and index 1 is its caller, the unsupported method that
		// builds the message.
		return ste[1].getMethodName();
	}

	/**
	 * Not an override; it throws unless a subclass replaces it.
	 */
	public void savePositionHint() {
		throw new UnsupportedOperationException(this.getClass().getName()+" does not support "+getMethodName());
	}

	/**
	* Bounding test only uses the visible content panel.
	*/
	@Override
	public boolean contains(int x, int y)
	{
		// Returns false while the component has a host, or when the selected panel has not been
		// created.
		if (getVisibleContentPanel() != null) {
			return getVisibleContentPanel().getBounds().contains(x,y);
		} else {
			return false;
		}
	}

	@Override
	public boolean contains(Point p) {
		if (getVisibleContentPanel() != null) {
			return getVisibleContentPanel().getBounds().contains(p);
		} else {
			return false;
		}
	}

}
