/*
 * Builds the editor's main frame: a palette tree of block class names, a toolbar, a menu bar whose
 * items all carry action commands handled in actionPerformed, and a desktop with one internal
 * frame per JMCADDocument. The active document is the selected frame's first content component, so
 * every command works on whichever window is in front. Picking a palette leaf creates that class
 * by name and hands it to the document to place, and Select cancels it. After document commands
 * and on frame activation, reset_menu copies the document's run, debug and visual state into the
 * controls. main sets run-only mode from its arguments before the frame is built.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.tree.DefaultMutableTreeNode;

import log.log_2;

/**
 * The editor: a palette of blocks, and a desktop with a window for each model document.
 */
public class JMCAD extends JFrame implements ActionListener {

	/**
	 * Printed, written to the log, used as the frame title and handed to JMCADNewVersionInfo at
	 * startup.
	 */
	public final static String VERSION = "JMCAD v 09.145 http://project.example";

	//Run-only mode: one model, no editing
	public static boolean isSingle = false;

	/**
	 * b_select is down while no palette block is waiting to be placed; b_start's state is not kept
	 * by the button alone but reset from Document_isCalc in reset_menu.
	 */
	public JToggleButton b_select = new JToggleButton("Select", true), b_start = new JToggleButton("Start");
	/**
	 * Public so code outside the frame, such as the tests, can select palette entries.
	 */
	public JTree tree_menu;

	private JDesktopPane desktop = new JDesktopPane();
	/**
	 * m_start sends the same start command as b_start, so menu and toolbar toggle the same run.
	 */
	private JCheckBoxMenuItem m_start = new JCheckBoxMenuItem("Start/Stop"), m_debug = new JCheckBoxMenuItem("Debug"), m_visual = new JCheckBoxMenuItem("Visual");

	//Palette: a folder of block classes for each kind
	private static final String[][] BLOCKS = {
		{ "Math", "_const", "_var", "_sqrt", "_sqr", "_sqr3", "_cbrt", "_pow", "_hypot", "_exp", "_invert", "_branching_sign" },
		{ "Bit", "_bit_from", "_bit_to" },
		{ "Control", "_control_calc", "_control_scale_crane" },
		{ "Plot", "_graph1", "_graph1_gpu", "_oscillograph", "_oscillograph_gpu", "_oscillograph_multi" },
		{ "Device", "_dev_RS232", "_dev_LPT" },
		{ "Other", "_text", "_image", "_doc" } };

	public JMCAD() {
		System.out.println(VERSION);
		// Must come before the log line: log_2 writes into the .jmcad folder and only prints a
		// stack trace when it cannot.
		JMCADSystemProperties.checkInstall();
		new log_2().put(VERSION);
		setTitle(VERSION);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(900, 650);

		// Each BLOCKS row gives a folder from its first entry and leaves from the rest; leaf text
		// is later passed to Class.forName, so it must be the exact name of a class in the default
		// package.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Blocks");
		for (String[] group : BLOCKS) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(group[0]);
			for (int i = 1; i < group.length; i++) node.add(new DefaultMutableTreeNode(group[i]));
			root.add(node);
		}
		tree_menu = new JTree(root);
		// getRowCount is read again on each pass, so rows revealed by expanding a folder are also
		// visited and every folder ends up open.
		for (int i = 0; i < tree_menu.getRowCount(); i++) tree_menu.expandRow(i);
		tree_menu.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree_menu.getLastSelectedPathComponent();
				// Folders, a cleared selection and an empty desktop place nothing.
				if (node == null || !node.isLeaf() || getDocument() == null) return;
				try {
					// The block comes from its no-argument constructor; if the class is missing or
					// cannot be built, the trace is printed and nothing reaches the document.
					getDocument().Document_Add_Object(Class.forName(node.toString()).getDeclaredConstructor().newInstance());
					b_select.setSelected(false);
				} catch (Exception ex) {ex.printStackTrace();}
			}
		});

		JToolBar tools = new JToolBar();
		tools.add(b_select);
		tools.add(b_start);
		// actionPerformed switches on these commands, not on the button texts.
		b_select.setActionCommand("select");
		b_start.setActionCommand("start");
		b_select.addActionListener(this);
		b_start.addActionListener(this);

		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File"), model = new JMenu("Model"), help = new JMenu("Help");
		// Run-only mode leaves File with just Exit, and below also drops Delete selected and the
		// palette.
		if (!isSingle) {
			addItem(file, new JMenuItem("New"), "new");
			addItem(file, new JMenuItem("Open"), "open");
			addItem(file, new JMenuItem("Save"), "save");
			addItem(file, new JMenuItem("Save as"), "save_as");
		}
		addItem(file, new JMenuItem("Exit"), "exit");
		addItem(model, m_start, "start");
		addItem(model, m_debug, "debug");
		addItem(model, m_visual, "visual");
		addItem(model, new JMenuItem("Settings"), "config");
		if (!isSingle) addItem(model, new JMenuItem("Delete selected"), "delete");
		addItem(help, new JMenuItem("About"), "about");
		bar.add(file);
		bar.add(model);
		bar.add(help);
		setJMenuBar(bar);

		getContentPane().add(tools, BorderLayout.NORTH);
		if (!isSingle) getContentPane().add(new JScrollPane(tree_menu), BorderLayout.WEST);
		getContentPane().add(desktop, BorderLayout.CENTER);
	}

	private void addItem(JMenu menu, JMenuItem item, String command) {
		item.setActionCommand(command);
		item.addActionListener(this);
		menu.add(item);
	}

	/** The document of the active window, or null. */
	public JMCADDocument getDocument() {
		// Relies on addDocument having put the document as the content pane's first component.
		JInternalFrame f = desktop.getSelectedFrame();
		return f == null ? null : (JMCADDocument) f.getContentPane().getComponent(0);
	}

	/** Shows a document in a new window, at the bounds saved in it. */
	public void addDocument(JMCADDocument doc, String title) {
		// The flags are resizable, closable, maximizable and iconifiable; run-only windows cannot
		// be closed.
		JInternalFrame f = new JInternalFrame(title, true, !isSingle, true, true);
		f.getContentPane().add(doc, BorderLayout.CENTER);
		// A document keeps separate bounds and maximised flags for visual and diagram mode, and
		// the pair for its current mode is used; save writes back the same pair.
		boolean max = doc.Document_isVisual() ? doc.window_visual_max : doc.window_max;
		if (doc.Document_isVisual()) f.setBounds(doc.window_visual_x, doc.window_visual_y, doc.window_visual_w, doc.window_visual_h);
		else f.setBounds(doc.window_x, doc.window_y, doc.window_w, doc.window_h);
		f.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameActivated(InternalFrameEvent e) {
				reset_menu();
			}
		});
		// setMaximum and setSelected come after the frame is on the desktop and visible; either
		// may throw a veto exception, which is only printed, and selecting also fires
		// internalFrameActivated.
		desktop.add(f);
		f.setVisible(true);
		try {
			f.setMaximum(max || isSingle);
			f.setSelected(true);
		} catch (Exception e) {e.printStackTrace();}
		reset_menu();
	}

	/** Opens a model file in a new window; false when it could not be read. */
	public boolean open(String file_name) {
		// A null document and one with no file name both count as a failed read, reported with the
		// path.
		JMCADDocument doc = JMCADDocument.Document_Open(file_name);
		if (doc == null || doc.getFileName() == null) {
			JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error") + ": " + file_name, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error") + "!", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		addDocument(doc, file_name);
		doc.setFileName(doc.getFileName());
		return true;
	}

	/** Keeps the window's bounds in the document, then saves it. */
	public void save(JMCADDocument doc, String file_name) {
		// getNormalBounds gives the size the window returns to when not maximised, so a maximised
		// window saves its restore size plus a true flag, not the desktop's size.
		JInternalFrame f = doc.getJInternalFrame();
		Rectangle r = f.getNormalBounds();
		if (doc.Document_isVisual()) {
			doc.window_visual_x = r.x; doc.window_visual_y = r.y; doc.window_visual_w = r.width; doc.window_visual_h = r.height;
			doc.window_visual_max = f.isMaximum();
		} else {
			doc.window_x = r.x; doc.window_y = r.y; doc.window_w = r.width; doc.window_h = r.height;
			doc.window_max = f.isMaximum();
		}
		doc.Document_Save(file_name);
	}

	private JFileChooser chooser() {
		// Starts in user_home/.jmcad and lists only files ending in .jmcad.
		JFileChooser fc = new JFileChooser(JMCADSystemProperties.user_home + File.separatorChar + ".jmcad");
		fc.setFileFilter(new FileNameExtensionFilter(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Open_JMCAD_model_*.jmcad"), "jmcad"));
		return fc;
	}

	/** Removes the selected blocks and the links into them. */
	public void deleteSelected(JMCADDocument doc) {
		// The first pass removes selected blocks; the second clears any remaining output whose
		// target is no longer a child of this document, so no link points at a removed block.
		// Entries that are not components stay as they are.
		for (Component c : doc.getComponents()) if (((JMCADObject) c).isSelected) doc.remove(c);
		for (Component c : doc.getComponents()) {
			Object[] out_obj = ((JMCADObject) c).out_obj;
			for (int i = 0; i < out_obj.length; i++) if (out_obj[i] instanceof Component && ((Component) out_obj[i]).getParent() != doc) out_obj[i] = null;
		}
		// Repaints so the removed blocks and their link lines disappear.
		doc.repaint();
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Exit, New, About and Open need no open document and are handled first.
		if (cmd.equals("exit")) System.exit(0);
		if (cmd.equals("new")) {addDocument(new JMCADDocument(), "New"); return;}
		if (cmd.equals("about")) {JOptionPane.showMessageDialog(this, new JMCADAbout(), "About", JOptionPane.PLAIN_MESSAGE); return;}
		if (cmd.equals("open")) {
			JFileChooser fc = chooser();
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) open(fc.getSelectedFile().getAbsolutePath());
			return;
		}
		JMCADDocument doc = getDocument();
		// Every other command needs an active window; with none, only the controls are refreshed.
		if (doc == null) {reset_menu(); return;}
		// Document_Add_Object(null) drops a pending block; clearing the tree selection lets the
		// same leaf fire valueChanged again next time.
		if (cmd.equals("select")) {doc.Document_Add_Object(null); b_select.setSelected(true); tree_menu.clearSelection();}
		else if (cmd.equals("start")) doc.Document_Calc();
		else if (cmd.equals("debug")) doc.Document_setDebug(m_debug.isSelected());
		else if (cmd.equals("visual")) setVisual(doc, m_visual.isSelected());
		else if (cmd.equals("config")) doc.setConfig();
		else if (cmd.equals("delete")) deleteSelected(doc);
		else if (cmd.equals("save") && doc.getFileName() != null) save(doc, doc.getFileName());
		else if (cmd.equals("save") || cmd.equals("save_as")) {
			// Reached by Save as, and by Save on a document that has no file name yet.
			JFileChooser fc = chooser();
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) save(doc, fc.getSelectedFile().getAbsolutePath());
		}
		// Runs after every document command, so the start button and check items show the
		// document's actual state whatever the command did.
		reset_menu();
	}

	/** Visual on keeps a copy of the diagram as it stands; visual off stops a run and puts the copy's blocks back in its place. */
	public void setVisual(JMCADDocument doc, boolean visual) {
		JInternalFrame f = doc.getJInternalFrame();
		if (visual) {
			// Name and title are read before saving the copy and put back after, so the document
			// keeps its own file name and title rather than the copy's.
			String file_name = doc.getFileName(), title = f.getTitle();
			try {
				File copy = File.createTempFile("diagram", ".jmcad");
				copy.deleteOnExit();
				// The value Document_Save returns is kept on the frame and read back as a file
				// path when visual mode ends; a failed save goes to doc.error.
				f.putClientProperty("diagram", doc.Document_Save(copy.getPath()));
			} catch (Exception e) {doc.error(e);}
			doc.setFileName(file_name);
			f.setTitle(title);
		}
		// The copy is taken before visual mode is switched on, so it holds the diagram layout, not
		// the visual one.
		doc.Document_setVisual(visual);
		if (visual) return;
		// Document_Calc toggles the run, so it is called only while the model runs, to stop it.
		if (doc.Document_isCalc()) doc.Document_Calc();
		// Blocks read from the copy replace the current ones, bringing back positions, sizes and
		// links; anyone holding old block references must look them up again.
		JMCADDocument copy = JMCADDocument.Document_Open((String) f.getClientProperty("diagram"));
		doc.removeAll();
		for (Component c : copy.getComponents()) doc.add(c);
		// The background is set back to white after the visual view.
		doc.setBackground(Color.white);
		doc.revalidate();
		doc.repaint();
	}

	/** Sets the start button and the menu's check items to the active document's state. */
	public void reset_menu() {
		JMCADDocument doc = getDocument();
		// With no active document every toggle shows off.
		boolean calc = doc != null && doc.Document_isCalc();
		b_start.setSelected(calc);
		m_start.setSelected(calc);
		m_debug.setSelected(doc != null && doc.Document_isDebug());
		m_visual.setSelected(doc != null && doc.Document_isVisual());
	}

	/** A dialog titled title showing help/name.html. */
	public void showHelp(String name, String title) {
		JDialog dialog = new JDialog(this, title);
		dialog.setSize(400, 300);
		JEditorPane editorPane = new JEditorPane();
		try {
			// The page is looked up on the class path next to JMCAD; a load failure is printed and
			// the dialog still opens empty.
			editorPane.setPage(JMCAD.class.getResource("help/" + name + ".html"));
		} catch (Exception e) {e.printStackTrace();}
		editorPane.setEditable(false);
		dialog.getContentPane().add(new JScrollPane(editorPane));
		dialog.setVisible(true);
	}

	/** With a model path: that model alone, run-only. */
	public static void main(String[] args) {
		try {
			// Look-and-feel settings go first so every window made afterwards uses them.
			UIManager.put("swing.boldMetal", Boolean.FALSE);
			JDialog.setDefaultLookAndFeelDecorated(true);
			JFrame.setDefaultLookAndFeelDecorated(true);
			Toolkit.getDefaultToolkit().setDynamicLayout(true);
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		} catch (Exception e) {e.printStackTrace();}
		// Set before the constructor, which reads it to leave out editing menus and the palette;
		// the first argument is the model opened.
		isSingle = args.length > 0;
		JMCAD window = new JMCAD();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		if (isSingle) window.open(args[0]);
		// Started last, once the frame is showing and any model is open.
		new JMCADNewVersionInfo(VERSION).start();
	}
}
