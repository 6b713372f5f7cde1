/*
 * Base Swing block of a dataflow diagram: a centre panel sits between a west column of input
 * buttons and an east column of output buttons. Clicking an input button and an output button on
 * sibling elements marks them red, and join() records the link in the output owner's out_obj and
 * out_obj_index. At run time set() stores a value at an input, and once no input is NaN, put()
 * runs calc() (empty here), resets the inputs and passes each out[i] to the linked element's
 * set(). write() and parse() save and restore position, visual settings, contact names and links
 * as a text section, and parse() then calls init() to rebuild the buttons.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public  class JMCADObject extends JPanel {
	public String Id;
	public String ToolTipText;
	public JPanel edit_panel;
	/**
	 * Pointer position at the last press, relative to this element; mouseDragged uses it as the
	 * grab offset.
	 */
	private int x, y;
	/**
	 * Location used in visual mode; write() fills it from the current location the first time it
	 * computes the visual size.
	 */
	public int position_visual_x = 0, position_visual_y = 0;
	public boolean isSelected;
	public boolean isGeneranor = false;
	/**
	 * Set while dragging and cleared on release, so a drag neither toggles selection nor shows the
	 * red frame.
	 */
	private boolean isDragged;
	public boolean isVisual = false;
	/**
	 * w and h start at 62 and 42 in read_pre(); init() may enlarge h.
	 */
	public int w, h, size_visual_w, size_visual_h;

	/**
	 * NaN marks an input still waiting for a value; isSet() treats an empty array as ready.
	 */
	public double in[] = new double[0];
	public double out[] = new double[0];
	/**
	 * out_obj[i] is the element fed by output i and out_obj_index[i] the input slot on it; null
	 * means unlinked.
	 */
	public Object out_obj[] = new Object[0];
	public int out_obj_index[] = new int[0];
	public String in_text[] = new String[0];
	public String out_text[] = new String[0];
	public JPanel panel_in, panel_out, panel_c;
	// Debug steps are marked in a red of their own: join() takes only Color.red for a chosen contact.
	private static final Color DEBUG_MARK = new Color(255, 0, 0);

	/*
	 * Writes this element's section of the document file.
	 */
	public void write(RandomAccessFile f) throws IOException {
		if (isVisual) {
			// The visual size is computed only while both values are still zero, so a size set by
			// parse() or an earlier save is kept. Example: no inputs, panel_c 40 wide and panel_in
			// 10 wide gives size_visual_w = 50.
			if (size_visual_w == 0 && size_visual_h == 0) {
				if (in.length == 0)
					size_visual_w = panel_c.getWidth() + panel_in.getWidth();
				else if (out.length == 0)
					size_visual_w = panel_c.getWidth() + panel_out.getWidth();
				else
					size_visual_w = panel_c.getWidth();
				size_visual_h = panel_c.getHeight();
				// Panels not yet laid out report zero, so the fallback takes the whole width minus
				// any side column that holds contacts.
				if (size_visual_w == 0 && size_visual_h == 0) {
					size_visual_w = getWidth() - (in.length != 0 ? panel_in.getWidth() : 0) - (out.length != 0 ? panel_out.getWidth() : 0);
					size_visual_h = getHeight();
				}
				position_visual_x = getLocation().x;
				position_visual_y = getLocation().y;
			}
		}
		// Header line "[Id = class]"; parse() skips any line that starts with "[".
		f.writeBytes("[" + Id + " = " + this.getClass().getName() + "]\n");
		f.writeBytes("position = " + this.getLocation().x + "," + this.getLocation().y + "\n");
		f.writeBytes("visual = " + isVisual + "\n");
		if (isVisual)
			f.writeBytes("position_visual = " + position_visual_x + "," + position_visual_y + "\n");
		if (isVisual)
			f.writeBytes("size_visual = " + size_visual_w + "," + size_visual_h + "\n");
		for (int i = 0; i < in_text.length; i++)
			f.writeBytes("in[" + i + "]{" + in_text[i] + "}\n");
		// A linked output adds the target's Id and input name, e.g. "out[0]{y} = A2 x".
		for (int i = 0; i < out_obj.length; i++) {
			if (out_obj[i] != null)
				f.writeBytes("out[" + i + "]{" + out_text[i] + "} = " + ((JMCADObject) out_obj[i]).Id + " " + ((JMCADObject) out_obj[i]).in_text[out_obj_index[i]] + "\n");
			else
				f.writeBytes("out[" + i + "]{" + out_text[i] + "}\n");
		}
	}

	/*
	 * Reads the section written by write(); outgoing links are stored as "id input" strings.
	 */
	public void parse(String s) {
		StringTokenizer st = new StringTokenizer(s, "\n");
		while (st.hasMoreTokens())
			try {
				// The whole line is uppercased, so restored contact names come back in capitals;
				// Boolean.parseBoolean still accepts "TRUE".
				String t = st.nextToken().trim().toUpperCase();
				if (t.length() == 0 || t.startsWith("["))
					continue;
				// These delimiters split "OUT[0]{Y} = A2 X" into OUT, 0, Y, A2, X, so a contact
				// name containing a space or delimiter is cut short.
				StringTokenizer token = new StringTokenizer(t, " =,\t[]{}");
				t = token.nextToken();
				if (t.equalsIgnoreCase("POSITION"))
					this.setLocation(Integer.parseInt(token.nextToken()), Integer.parseInt(token.nextToken()));
				else if (t.equalsIgnoreCase("POSITION_VISUAL")){
					position_visual_x = Integer.parseInt(token.nextToken());
					position_visual_y = Integer.parseInt(token.nextToken());
				}else if (t.equalsIgnoreCase("SIZE_VISUAL")) {
					size_visual_w = Integer.parseInt(token.nextToken());
					size_visual_h = Integer.parseInt(token.nextToken());
				}else if (t.equalsIgnoreCase("VISUAL")) {
						isVisual = Boolean.parseBoolean(token.nextToken());
				} else if (t.equalsIgnoreCase("IN"))
					try {
						in_text[Integer.parseInt(token.nextToken())] = token.nextToken();
					} catch (Exception e) {
						error(e);
					}
				else if (t.equalsIgnoreCase("OUT"))
					try {
						int i = Integer.parseInt(token.nextToken());
						out_text[i] = token.nextToken();
						// Exactly two tokens left means a link. The text "A2 X" stands in out_obj,
						// and put() can only forward along an entry that is a JMCADObject.
						if (token.countTokens() == 2)
							out_obj[i] = token.nextToken() + " " + token.nextToken();
					} catch (Exception e) {
						error(e);
					}
			} catch (Exception e) {
				error(e);
			}
		try {
			// Rebuilds the buttons so their tooltips show the names just read.
			init();
		} catch (Exception e) {
			error(e);
		}
	}

	private void read_pre() {
		w = 62;
		h = 42;
		isSelected = false;
		isDragged = false;
		edit_panel = new JPanel(new BorderLayout());
		this.setLayout(new BorderLayout());
		panel_in = new JPanel();
		panel_out = new JPanel();
		VerticalFlowLayout vfl1 = new VerticalFlowLayout();
		VerticalFlowLayout vfl2 = new VerticalFlowLayout();
		vfl2.setAlignment(1);
		vfl1.setAlignment(1);
		panel_out.setLayout(vfl1);
		panel_in.setLayout(vfl2);
		// paint_info() runs after the children paint, so its drawing lies on top of them.
		panel_c = new JPanel(new BorderLayout()) {
			public void paint(Graphics g) {
				super.paint(g);
				paint_info(g);
			}
		};
		panel_c.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)));
		panel_in.setBackground(Color.white);
		panel_out.setBackground(Color.white);
		add(panel_in, BorderLayout.WEST);
		add(panel_out, BorderLayout.EAST);
		add(panel_c, BorderLayout.CENTER);
		// With JMCAD.isSingle set, the element gets no mouse handling and cannot be selected,
		// moved or edited.
		if (!JMCAD.isSingle)
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2)
						edit();
				}

				public void mousePressed(MouseEvent e) {
					x = e.getX();
					y = e.getY();
					repaint();
				}

				public void mouseReleased(MouseEvent e) {
					// Each release toggles selection, and a drag toggles it back, so only a plain
					// click changes it.
					isSelected = !isSelected;
					if (isDragged) {
						isSelected = !isSelected;
						isDragged = false;
					}
					repaint();
					try {
						getParent().repaint();
					} catch (Exception ee) {
					}
					JMCADObject.this.validate();
				}

				public void mouseEntered(MouseEvent e) {
					// The yellow frame is drawn straight through getGraphics() rather than by
					// paint(), so the next repaint erases it; mouseExited() forces that repaint.
					Graphics2D g2 = (Graphics2D) ((JMCADObject) e.getSource()).getGraphics();
					g2.setColor(Color.YELLOW);
					g2.setStroke(new BasicStroke(7));
					g2.drawRect(0, 0, getWidth(), getHeight());
					g2.dispose();
				}

				public void mouseExited(MouseEvent e) {
					repaint();
					getDocument().repaint();
				}
			});
		if (!JMCAD.isSingle)
			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					isDragged = true;
					// Mouse coordinates are relative to this element, so the element moves by the
					// pointer's offset from where it was pressed (x, y), and follows the pointer.
					setLocation(getLocation().x - x + e.getX(), getLocation().y - y + e.getY());
					repaint();
					try {
						getParent().repaint();
					} catch (Exception ee) {
					}
				}
			});
	}

	public JMCADObject() {
		read_pre();
		this.setOpaque(false);
		panel_in.setOpaque(false);
		panel_out.setOpaque(false);
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		revalidate();
	}

	public void paint(Graphics g) {
		super.paint(g);
		((Graphics2D) g).setStroke(new BasicStroke(5));
		if (isSelected && !isDragged) {
			g.setColor(Color.red);
			g.drawRect(0, 0, getWidth(), getHeight());
		}
	}

	/*
	 * Rebuilds the input and output buttons; the height grows to fit them.
	 */
	public void init() throws Exception {
		// Each contact needs 15 px plus a 5 px margin: 4 inputs give 65, so h becomes max(42, 65)
		// = 65. h never shrinks here.
		h = Math.max(h, Math.max(in.length * 15 + 5, out.length * 15 + 5));
		setSize(w, h);
		setToolTipText(ToolTipText);
		// Clearing and re-adding the three panels lets init() run again without duplicating
		// components or buttons.
		removeAll();
		add(panel_in, BorderLayout.WEST);
		add(panel_out, BorderLayout.EAST);
		add(panel_c, BorderLayout.CENTER);
		panel_in.removeAll();
		panel_out.removeAll();
		panel_c.removeAll();
		for (int i = 0; i < in.length; i++) {
			JButton b = new JButton();
			b.setToolTipText(in_text[i]);
			b.setPreferredSize(new Dimension(10, 10));
			if (!JMCAD.isSingle)
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Unmarks every input button among the siblings first, so at most one
						// input is red when join() runs.
						clear_in();
						((JButton) e.getSource()).setBackground(Color.red);
						join();
					}
				});
			panel_in.add(b);
		}
		for (int i = 0; i < out.length; i++) {
			JButton b = new JButton();
			b.setToolTipText(out_text[i]);
			b.setPreferredSize(new Dimension(10, 10));
			if (!JMCAD.isSingle)
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						clear_out();
						((JButton) e.getSource()).setBackground(Color.red);
						join();
					}
				});
			panel_out.add(b);
		}
	}

	/**
	 * The default centre drawing is a red cross; subclasses can override it with their own
	 * drawing.
	 */
	public void paint_info(Graphics g) {
		g.setColor(Color.red);
		((Graphics2D) g).setStroke(new BasicStroke(7));
		g.drawLine(0, 0, panel_c.getWidth(), panel_c.getHeight());
		g.drawLine(0, panel_c.getHeight(), panel_c.getWidth(), 0);
	}

	/*
	 * Properties dialog
	 */
	protected void edit() {
		// edit_pre() refills the cleared edit_panel; edit_post() runs only when Ok is pressed,
		// after isVisual is taken from the checkbox.
		edit_panel.removeAll();
		edit_pre();
		JPanel p = new JPanel(new BorderLayout());
		JCheckBox cb = new JCheckBox(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Visual_Element"), isVisual);
		Object o[] =
			{ ResourceBundle.getBundle("JMCAD_Internationalize").getString("Ok"), ResourceBundle.getBundle("JMCAD_Internationalize").getString("Cancel"),
					ResourceBundle.getBundle("JMCAD_Internationalize").getString("Help") };
		p.add(new JLabel("<html>" + ResourceBundle.getBundle("JMCAD_Internationalize").getString("Element") + ": <font color=blue>" + ToolTipText + "</font></html>"), BorderLayout.NORTH);
		p.add(edit_panel, BorderLayout.CENTER);
		p.add(cb, BorderLayout.SOUTH);
		int n = JOptionPane.showOptionDialog(this, p, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Properties"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, o, o[0]);
		if (n == JOptionPane.YES_OPTION) {
			isVisual = cb.isSelected();
		edit_post();
		} else if(n == 2){
			// third option: Help
			showHelp();
		}
	}

	protected void clear_in() {
		// Every sibling is cast to JMCADObject, so the parent must hold only such elements.
		Component c[] = getParent().getComponents();
		for (int i = 0; i < c.length; i++) {
			Component cc[] = ((JMCADObject) c[i]).panel_in.getComponents();
			for (int j = 0; j < cc.length; j++)
				((JButton) cc[j]).setBackground(new JButton().getBackground());
		}
	}

	protected void clear_out() {
		Component c[] = getParent().getComponents();
		for (int i = 0; i < c.length; i++) {
			Component cc[] = ((JMCADObject) c[i]).panel_out.getComponents();
			for (int j = 0; j < cc.length; j++)
				((JButton) cc[j]).setBackground(new JButton().getBackground());
		}
	}

	/*
	 * Connects the marked output button to the marked input button.
	 */
	private void join() {
		// Marked buttons are found by identity with Color.red, the object the button listeners
		// set. If several inputs matched, the last one found would win.
		int in_num = -1, in_index = -1;
		Component c[] = getParent().getComponents();
		for (int i = 0; i < c.length; i++) {
			Component cc[] = ((JMCADObject) c[i]).panel_in.getComponents();
			for (int j = 0; j < cc.length; j++)
				if (((JButton) cc[j]).getBackground() == Color.red) {
					in_num = i;
					in_index = j;
				}
		}
		for (int i = 0; i < c.length; i++) {
			Component cc[] = ((JMCADObject) c[i]).panel_out.getComponents();
			for (int j = 0; j < cc.length; j++)
				if (((JButton) cc[j]).getBackground() == Color.red && in_num != -1) {
					((JMCADObject) c[i]).out_obj[j] = c[in_num];
					((JMCADObject) c[i]).out_obj_index[j] = in_index;
					clear_in();
					clear_out();
				}
		}
		getParent().repaint();
	}

	/**
	 * Lifecycle hooks with empty bodies; subclasses supply the behaviour.
	 */
	public synchronized void start(long time_from, long time_current, long time_sleep) {
	}

	public synchronized void calc_pre() {
	}

	public synchronized void calc() {
	}

	public synchronized void calc_post() {
	}

	public Frame getFrame(final Component c){
    // Walks up the parents to the nearest Frame; returns null when there is none.
    Component cc = c;
    while(cc != null)
    {
        if(cc instanceof Frame)
            break;
        else
            cc = cc.getParent();
    }

    return (Frame)cc;
	}

	public Frame getFrame(){
		return getFrame(JMCADObject.this);
	}
	public void showHelp() {
		JDialog dialog=new JDialog(getFrame(JMCADObject.this), ResourceBundle.getBundle("JMCAD_Internationalize").getString("Help") );
		dialog.setSize(400,300);
		JScrollPane p=new JScrollPane();
		JEditorPane editorPane = new JEditorPane();
		p.getViewport().add(editorPane, null);
		try {
			// Tries the page for the current locale first, e.g. help/X_en_US.html for class X, and
			// on any exception falls back to help/X.html.
			editorPane.setPage(JMCAD.class.getResource("help/"+this.getClass().getName()+"_"+Locale.getDefault()+".html"));
		} catch (Exception e) {
			try {
				editorPane.setPage(JMCAD.class.getResource("help/"+this.getClass().getName()+".html"));
			} catch (Exception ee) {
			}
		}
		editorPane.setEditable(false);
		dialog.getContentPane().add(p);
		dialog.setVisible(true);
	}
	
	protected void set(double v, int i) {
		// The call into put() forwards values to other elements' set(), so propagation runs
		// depth-first on the caller's thread.
		try {
			in[i] = v;
			if (isSet())
				put();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void edit_pre() {
	}

	public void edit_post() {
	}

	protected void error(Object o) {
		JOptionPane.showMessageDialog(JMCADObject.this, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error") + ": " + o, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error") + "!",
				JOptionPane.ERROR_MESSAGE);
		if (o instanceof Exception)
			((Exception) o).printStackTrace();
		else
			System.out.println("Error: " + o);
	}

	/*
	 * Calculates, resets the inputs to NaN and passes each output to its linked input.
	 */
	protected void put() {
		try {
			calc();
			// In debug mode the element shows as selected and the thread pauses for time_debug
			// milliseconds before propagating.
			if (isDebug()) {
				isSelected = true;
				repaint();
				try {
					Thread.sleep(getTimeDebug());
				} catch (Exception e) {
				}
			}
			// Inputs are reset before propagation, so the next firing again waits for every input,
			// also when a loop brings a value back to this element.
			for (int i = 0; i < in.length; i++)
				in[i] = Double.NaN;
			// Calling set() through a null or non-element out_obj entry throws, and the inner
			// catch skips that output while the others still propagate.
			for (int i = 0; i < out.length; i++)
				try {
					// A visual document has no contacts to paint.
					if (isDebug() && !getDocument().Document_isVisual()) {
						panel_out.getComponent(i).setBackground(DEBUG_MARK);
						repaint();
						try {
							Thread.sleep(getTimeDebug());
						} catch (Exception e) {
						}
						((JMCADObject) out_obj[i]).panel_in.getComponent(out_obj_index[i]).setBackground(DEBUG_MARK);
						((JMCADObject) out_obj[i]).repaint();
						try {
							Thread.sleep(getTimeDebug());
						} catch (Exception e) {
						}
					}
					((JMCADObject) out_obj[i]).set(out[i], out_obj_index[i]);
				} catch (Exception e) {
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false as soon as any input is NaN.
	 */
	private boolean isSet() {
		boolean s = true;
		for (int i = 0; i < in.length; i++)
			if (Double.isNaN(in[i])) {
				s = false;
				break;
			}
		return s;
	}

	protected JMCADDocument getDocument() {
		// Walks up to the enclosing JMCADDocument, or returns null when none encloses this
		// element, which makes isDebug() and getTimeDebug() throw.
		Component c = this;
		while (c != null) {
			if (c instanceof JMCADDocument)
				break;
			c = c.getParent();
		}
		return (JMCADDocument) c;
	}

	protected boolean isDebug() {
		return getDocument().Document_isDebug();
	}

	protected long getTimeDebug() {
		return getDocument().time_debug;
	}
}
