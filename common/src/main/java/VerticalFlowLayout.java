import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out one under another at their preferred sizes, 5 pixels apart and
 * 5 pixels from the edges. Alignment 0 puts them at the left, 1 centres them, 2 puts them at the
 * right.
 */
public class VerticalFlowLayout implements LayoutManager {
	private int align = 0;
	private final int gap = 5;

	public void setAlignment(int align) {
		this.align = align;
	}

	/**
	 * Components are read from the container at layout time, so nothing is kept here.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets ins = parent.getInsets();
		// Height starts with the top gap, and each visible component adds its height plus the gap
		// below it. Heights 20 and 30 give 5 + 25 + 35 = 65 before insets.
		int w = 0, h = gap;
		for (Component c : parent.getComponents())
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				w = Math.max(w, d.width);
				h += d.height + gap;
			}
		return new Dimension(w + 2 * gap + ins.left + ins.right, h + ins.top + ins.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets ins = parent.getInsets();
		int free = parent.getWidth() - ins.left - ins.right - 2 * gap;
		int y = ins.top + gap;
		for (Component c : parent.getComponents())
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				// The offset is the spare width times align over two. With free 100 and width 60,
				// align 0, 1 or 2 gives 0, 20 or 40. A component wider than free gets a negative
				// offset.
				c.setBounds(ins.left + gap + (free - d.width) * align / 2, y, d.width, d.height);
				y += d.height + gap;
			}
	}
}
