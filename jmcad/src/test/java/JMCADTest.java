/*
 * Drives the editor as a user would, building each frame on the Swing event thread and disposing
 * it after every test. place picks a palette leaf and presses on the document; link clicks an
 * output contact, then an input contact. Blocking dialogs are opened with invokeLater so the test
 * thread stays free to find them with Models.dialog, fill them and press their buttons. The tests
 * cover saving, reopening and running a built model, dragging, selecting and deleting, debug runs,
 * visual mode, and the settings, properties, help and about dialogs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor, JMCAD, with its documents, under a display. */
public class JMCADTest {
	/**
	 * A fresh editor for each test, made in show and disposed in close.
	 */
	JMCAD jmcad;

	@BeforeEach
	public void show() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			jmcad = new JMCAD();
			jmcad.setVisible(true);
		});
	}

	@AfterEach
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(jmcad::dispose);
	}

	/**
	 * Dispatched synchronously with no modifiers and no popup trigger, so a caller on the event
	 * thread sees its effect on return.
	 */
	static void mouse(Component c, int id, int x, int y, int clicks) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false));
	}

	/** Chooses the block in the palette and presses on the document where it goes. */
	JMCADObject place(JMCADDocument doc, String name, int x, int y) throws Exception {
		// Waits until the millisecond clock has moved on, so two blocks placed back to back are
		// never made in the same millisecond; the wait is named for a new Id.
		long now = System.currentTimeMillis();
		Models.waitFor("a new Id", () -> System.currentTimeMillis() > now);
		SwingUtilities.invokeAndWait(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) jmcad.tree_menu.getModel().getRoot();
			// Searches every palette node depth first; selecting the leaf fires the palette
			// listener, which creates the block and releases b_select.
			for (Enumeration<TreeNode> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
				if (node.toString().equals(name)) jmcad.tree_menu.setSelectionPath(new TreePath(node.getPath()));
			}
			assertFalse(jmcad.b_select.isSelected());
			// Pressing on the document places the pending block at that point.
			mouse(doc, MouseEvent.MOUSE_PRESSED, x, y, 1);
		});
		// b_select is down again once the block is placed, and the new block is the document's
		// last component.
		assertTrue(jmcad.b_select.isSelected());
		return (JMCADObject) doc.getComponent(doc.getComponentCount() - 1);
	}

	/** Presses an output contact, then an input contact. */
	static void link(JMCADObject from, int out, JMCADObject to, int in) throws Exception {
		// Output first: the order of the two clicks makes the link.
		SwingUtilities.invokeAndWait(() -> {
			((JButton) from.panel_out.getComponent(out)).doClick();
			((JButton) to.panel_in.getComponent(in)).doClick();
		});
	}

	@Test
	public void builtModelSurvivesSaveAndOpenAndRunsFromTheStartButton() throws Exception {
		SwingUtilities.invokeAndWait(() -> jmcad.actionPerformed(new ActionEvent(jmcad, 0, "new")));
		JMCADDocument doc = jmcad.getDocument();
		_const c = (_const) place(doc, "_const", 20, 30);
		JMCADObject sq = place(doc, "_sqr", 150, 30);
		link(c, 0, sq, 0);
		// Linking stores the target block in the output's out_obj slot.
		assertSame(sq, c.out_obj[0]);
		SwingUtilities.invokeAndWait(() -> c.sp.getModel().setValue(3.0));
		String file = new File("built.jmcad").getAbsolutePath();
		// Saved through JMCAD.save, so the window bounds go into the file too.
		jmcad.save(doc, file);

		JMCADDocument again = JMCADDocument.Document_Open(file);
		// Models.isOpen reads /proc/self/fd, so this checks that reading released the file.
		assertFalse(Models.isOpen(file));
		assertEquals(2, again.getComponentCount());
		_const c2 = Models.block(again, c.Id);
		JMCADObject sq2 = Models.block(again, sq.Id);
		assertEquals(new Point(20, 30), c2.getLocation());
		// The constant's 3.0 comes back as its output value, and its link comes back as the
		// reopened Sqr block on input 0.
		assertEquals(3.0, c2.out[0]);
		assertSame(sq2, c2.out_obj[0]);
		assertEquals(0, c2.out_obj_index[0]);

		SwingUtilities.invokeAndWait(() -> {
			// The reopened document gets its own window, which becomes active, so b_start runs it.
			jmcad.addDocument(again, file);
			jmcad.b_start.doClick();
		});
		// The run happens off the event thread, so the test polls for 3 squared.
		Models.waitFor("3 squared", () -> sq2.out[0] == 9);
		assertTrue(again.Document_isCalc());
		assertTrue(jmcad.b_start.isSelected());
		// A second click stops the run, and the button follows the document's state.
		SwingUtilities.invokeAndWait(jmcad.b_start::doClick);
		assertFalse(again.Document_isCalc());
		assertFalse(jmcad.b_start.isSelected());
	}

	@Test
	public void blocksAreDraggedSelectedAndDeleted() throws Exception {
		// The example model's blocks are found by their Ids.
		SwingUtilities.invokeAndWait(() -> assertTrue(jmcad.open(Models.example())));
		JMCADDocument doc = jmcad.getDocument();
		JMCADObject c = Models.block(doc, "Const"), root = Models.block(doc, "Sqrt");
		Point at = c.getLocation();
		SwingUtilities.invokeAndWait(() -> {
			mouse(c, MouseEvent.MOUSE_PRESSED, 2, 2, 1);
			mouse(c, MouseEvent.MOUSE_DRAGGED, 5, 7, 1);
			mouse(c, MouseEvent.MOUSE_RELEASED, 5, 7, 1);
			// A press and release with no drag selects the block; the dragged Const ends
			// unselected.
			mouse(root, MouseEvent.MOUSE_PRESSED, 2, 2, 1);
			mouse(root, MouseEvent.MOUSE_RELEASED, 2, 2, 1);
		});
		// pressed at (2, 2), it follows the pointer to (5, 7)
		assertEquals(new Point(at.x + 3, at.y + 5), c.getLocation());
		assertFalse(c.isSelected);
		assertTrue(root.isSelected);
		SwingUtilities.invokeAndWait(() -> jmcad.actionPerformed(new ActionEvent(jmcad, 0, "delete")));
		// Only Sqrt was selected, so one of the example's four blocks goes, and Const's link into
		// it is cleared.
		assertEquals(3, doc.getComponentCount());
		assertNull(c.out_obj[0]);
	}

	@Test
	public void debugRunMarksItsSteps() throws Exception {
		SwingUtilities.invokeAndWait(() -> assertTrue(jmcad.open(Models.example())));
		JMCADDocument doc = jmcad.getDocument();
		JMCADObject c = Models.block(doc, "Const"), root = Models.block(doc, "Sqrt"), scope = Models.block(doc, "Scope");
		// A longer debug delay keeps each step's marks up long enough to be seen.
		doc.time_debug = 100;
		SwingUtilities.invokeAndWait(() -> {
			doc.Document_setDebug(true);
			jmcad.b_start.doClick();
		});
		// A debug step marks the block it works on as selected.
		Models.waitFor("a debug step marked on the root block", () -> root.isSelected);
		// an input pressed while a debug step marks Const's output takes no link from it
		Models.waitFor("Const's output marked", () -> Color.red.equals(c.panel_out.getComponent(0).getBackground()));
		SwingUtilities.invokeAndWait(((JButton) scope.panel_in.getComponent(0))::doClick);
		assertSame(root, c.out_obj[0]);
		// The run still delivers 4 to the oscillograph with its links unchanged.
		Models.waitFor("4 on the oscillograph", () -> scope.out[0] == 4);
		SwingUtilities.invokeAndWait(jmcad.b_start::doClick);
	}

	/** Clicks the menu item with this text. */
	void menu(String text) throws Exception {
		// Looks through every menu for items with this text; clicking a check item toggles it and
		// sends its command.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < jmcad.getJMenuBar().getMenuCount(); i++)
				for (Component item : jmcad.getJMenuBar().getMenu(i).getMenuComponents())
					if (text.equals(((JMenuItem) item).getText())) ((JMenuItem) item).doClick();
		});
	}

	@Test
	public void visualOffBringsBackTheDiagramAndVisualRunsInDebug() throws Exception {
		SwingUtilities.invokeAndWait(() -> assertTrue(jmcad.open(Models.example())));
		JMCADDocument doc = jmcad.getDocument();
		JMCADObject c = Models.block(doc, "Const");
		// Moved before visual mode so the test can tell the visual layout from the restored one.
		SwingUtilities.invokeAndWait(() -> c.setLocation(30, 50));
		Dimension size = c.getSize();
		// Visual on hides Sqrt and moves Const to (20, 20).
		menu("Visual");
		assertFalse(Models.<JMCADObject>block(doc, "Sqrt").isVisible());
		assertEquals(new Point(20, 20), c.getLocation());
		menu("Visual");
		// Visual off rebuilds the blocks, so they are looked up again; the old references no
		// longer belong to the document.
		JMCADObject back = Models.block(doc, "Const"), root = Models.block(doc, "Sqrt");
		assertEquals(new Point(30, 50), back.getLocation());
		assertEquals(size, back.getSize());
		assertEquals(1, back.panel_out.getComponentCount());
		assertSame(root, back.out_obj[0]);
		assertTrue(root.isVisible());
		assertEquals(Color.white, doc.getBackground());
		// The document keeps its own file name, not the temporary copy's.
		assertEquals(Models.example(), doc.getFileName());

		// Visual on again, then a debug run at a short step delay still reaches 4 and is stopped.
		menu("Visual");
		menu("Debug");
		doc.time_debug = 20;
		menu("Start/Stop");
		JMCADObject scope = Models.block(doc, "Scope");
		Models.waitFor("4 on the oscillograph", () -> scope.out[0] == 4);
		menu("Start/Stop");
	}

	/** The dialog's combo box that offers this item. */
	static JComboBox<?> comboWith(Container c, Object item) {
		// Finds the combo box by an item in its model, as the dialog offers no other handle on it.
		return Models.find(c, JComboBox.class, combo -> ((DefaultComboBoxModel<?>) combo.getModel()).getIndexOf(item) >= 0);
	}

	/** Opens a dialog that holds this class, presses its Help and waits for the help page with this text. */
	static void helpShows(Runnable open, Class<?> holding, String text) throws Exception {
		// Opened later on the event thread because the dialog blocks until closed; Help then opens
		// a second dialog whose page may load after it shows, so the text is awaited before that
		// dialog alone is disposed.
		SwingUtilities.invokeLater(open);
		Models.press(Models.dialog(holding), "Help");
		JEditorPane page = Models.find(Models.dialog(JEditorPane.class), JEditorPane.class);
		Models.waitFor("the help page with " + text, () -> page.getText().contains(text));
		SwingUtilities.getWindowAncestor(page).dispose();
	}

	@Test
	public void settingsPropertiesHelpAndAboutDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> jmcad.actionPerformed(new ActionEvent(jmcad, 0, "new")));
		JMCADDocument doc = jmcad.getDocument();
		// Settings opens its dialog later so this thread can fill the Delay field and press Ok;
		// the document's period is then 25.
		SwingUtilities.invokeLater(doc::setConfig);
		JDialog settings = Models.dialog(JMCADConfigPanel.class);
		SwingUtilities.invokeAndWait(() -> Models.find(settings, JMCADConfigPanel.class).delay.setText("25"));
		Models.press(settings, "Ok");
		Models.waitFor("the new period", () -> doc.time_sleep == 25);

		helpShows(doc::setConfig, JMCADConfigPanel.class, "Generator period");

		JMCADObject bits = place(doc, "_bit_from", 20, 30);
		// A double click opens the block's properties; entering 4 gives the block four outputs and
		// four contacts.
		SwingUtilities.invokeLater(() -> mouse(bits, MouseEvent.MOUSE_CLICKED, 5, 5, 2));
		JDialog properties = Models.dialog(JTextField.class);
		SwingUtilities.invokeAndWait(() -> Models.find(properties, JTextField.class).setText("4"));
		Models.press(properties, "Ok");
		Models.waitFor("4 bit outputs", () -> bits.out.length == 4 && bits.panel_out.getComponentCount() == 4);

		helpShows(() -> mouse(bits, MouseEvent.MOUSE_CLICKED, 5, 5, 2), JTextField.class, "Convert a value into bits");

		// 1.5 stop bits chosen in a serial port's properties are there when they open again
		JMCADObject com = place(doc, "_dev_RS232", 150, 100);
		SwingUtilities.invokeLater(() -> mouse(com, MouseEvent.MOUSE_CLICKED, 5, 5, 2));
		JDialog port = Models.dialog(JComboBox.class);
		SwingUtilities.invokeAndWait(() -> comboWith(port, "1.5").setSelectedItem("1.5"));
		Models.press(port, "Ok");
		// The first dialog must be gone before the next search, or Models.dialog could find it
		// again.
		Models.waitFor("the properties to close", () -> !port.isShowing());
		SwingUtilities.invokeLater(() -> mouse(com, MouseEvent.MOUSE_CLICKED, 5, 5, 2));
		JDialog again = Models.dialog(JComboBox.class);
		assertEquals("1.5", comboWith(again, "1.5").getSelectedItem());
		// Cancel closes the reopened properties without changes.
		Models.press(again, "Cancel");

		// About uses a message dialog that blocks, so it is opened later and then disposed.
		SwingUtilities.invokeLater(() -> jmcad.actionPerformed(new ActionEvent(jmcad, 0, "about")));
		JDialog about = Models.dialog(JMCADAbout.class);
		SwingUtilities.invokeAndWait(about::dispose);
	}
}
