/*
 * Builds a block's inputs and outputs from a model file. init_pre reads the named class resource
 * and splits it into "[...]" sections. It makes one input per section whose header ends in _docin
 * and one output per _docout, each labelled with the text inside in[0]{...} or out[0]{...}. The
 * file name is saved as a "model = ..." line; parse sets it and runs init_pre before handing the
 * text to super.parse and init, so the port arrays already have their final sizes. edit_post
 * repeats init_pre and init for a newly chosen name.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class _doc extends JMCADObject {

	private final Image img = new ImageIcon(getClass().getResource("_doc.gif")).getImage();

	private JTextField tf = new JTextField();

	/**
	 * Resolved through getResourceAsStream relative to this class; an empty or blank name leaves
	 * the ports as they are.
	 */
	public String file_name = "";
	private RandomAccessFile fin;

	public void write(RandomAccessFile out) throws IOException {

		super.write(out);

		out.writeBytes("model = " + file_name + "\n");
	}

	public void parse(String s1) {
		StringTokenizer st = new StringTokenizer(s1, "\n");
		while (st.hasMoreTokens()) {
			try {
				String s = st.nextToken().trim();
				if (s.length() == 0) {
					continue;
				}
				StringTokenizer params = new StringTokenizer(s, " =,\t");
				String param = params.nextToken();
				if (param.equalsIgnoreCase("MODEL")) {
					file_name = params.nextToken();
				}
			} catch (Exception e) {
				error(e);
			}
		}
		try {
			init_pre();
		} catch (Exception e) {
			error(e);
		}
		super.parse(s1);
		try {
			init();
		} catch (Exception e) {
			error(e);
		}
	}

	public _doc() {
		super();

		this.ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Model_from_file");

		this.w = 60;
		this.h = 36;

		try {
			init_pre();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init_pre() {
		try {
			if (file_name == null || file_name.trim().length() == 0) {
				return;
			}
			// Each entry is a whole section: its header line, a newline, then its body lines.
			Vector _docin = new Vector();
			Vector _docout = new Vector();
			// The model is read whole from the class resource.
			DataInputStream in_d = new DataInputStream(this.getClass().getResourceAsStream(file_name));
			byte[] in_b = in_d.readAllBytes();
			in_d.close();
			// Bytes are decoded with the platform's default charset.
			String model = new String(in_b);
			// Split the model into "[...]" sections and collect the _docin / _docout blocks
			StringTokenizer model_tokens = new StringTokenizer(model, "\n");
			String shema_name = "";
			String shema = "";
			String token;
			while (model_tokens.hasMoreTokens()) {
				// StringTokenizer skips empty lines, and each kept line is trimmed before testing.
				token = model_tokens.nextToken().trim();
				// A bracketed line closes the previous section. Its type is the last token of the
				// header: "[b 3 = _docin]" splits into "b", "3", "_docin", giving "_docin".
				if (token.startsWith("[") && token.endsWith("]")) {
					if (shema_name.length() > 0) {
						StringTokenizer name = new StringTokenizer(shema_name, " \t=[]");
						String type = "";
						while (name.hasMoreTokens()) {
							type = name.nextToken();
						}
						if (type.equalsIgnoreCase("_docin")) {
							_docin.addElement(shema_name + "\n" + shema);
						} else
							if (type.equalsIgnoreCase("_docout")) {
								_docout.addElement(shema_name + "\n" + shema);
							}
					}
					shema_name = token;
					shema = "";
				} else {
					// Lines before the first header collect under an empty name and are dropped
					// when the first header arrives.
					shema += token + "\n";
				}
			}
			// The last section has no following header, so it is filed here after the loop.
			if (shema_name.length() > 0) {
				StringTokenizer name = new StringTokenizer(shema_name, " \t=[]");
				String type = "";
				while (name.hasMoreTokens()) {
					type = name.nextToken();
				}
				if (type.equalsIgnoreCase("_docin")) {
					_docin.addElement(shema_name + "\n" + shema);
				} else
					if (type.equalsIgnoreCase("_docout")) {
						_docout.addElement(shema_name + "\n" + shema);
					}
			}

			ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Model_from_file")
					+ (file_name.length() > 0 ? " - " + file_name : "");

			// A file with no _docin or _docout sections gives a block with no ports at the smaller
			// 60x36 size.
			if (_docin.size() == 0 && _docout.size() == 0) {
				w = 60;
				h = 36;
				this.in = new double[0];
				this.in_text = new String[0];
				this.out = new double[0];
				this.out_obj = new Object[0];
				this.out_obj_index = new int[0];
				return;
			}
			this.w = 76;
			this.h = 36;

			this.in = new double[_docin.size()];
			this.in_text = new String[_docin.size()];

			this.out = new double[_docout.size()];
			this.out_obj = new Object[_docout.size()];
			this.out_obj_index = new int[_docout.size()];

			for (int i = 0; i < _docout.size(); i++) {
				out[i] = Double.NaN;
			}

			this.out_text = new String[_docout.size()];
			for (int i = 0; i < _docout.size(); i++) {
				String ss = _docout.elementAt(i).toString();
				// The label is the text after the first "out[0]{" up to the next "}": a section
				// containing "out[0]{Speed}" yields "Speed".
				ss = ss.substring(ss.indexOf("out[0]{") + 7);
				ss = ss.substring(0, ss.indexOf("}"));
				out_text[i] = ss;
			}

			for (int i = 0; i < _docin.size(); i++) {
				in[i] = Double.NaN;
			}
			this.in_text = new String[_docin.size()];
			for (int i = 0; i < _docin.size(); i++) {
				String ss = _docin.elementAt(i).toString();
				ss = ss.substring(ss.indexOf("in[0]{") + 6);
				ss = ss.substring(0, ss.indexOf("}"));
				this.in_text[i] = ss;
			}
		} catch (Exception e) {
			error(e);
		}
	}

	@Override
	public void paint_info(Graphics g) {
		// The -18 offsets centre an image 36 pixels square in panel_c.
		g.drawImage(img, panel_c.getWidth() / 2 - 18, panel_c.getHeight() / 2 - 18, this);
	}

	@Override
	public void calc() {
	}

	@Override
	public void edit_pre() {
		tf.setText(file_name);
		JButton button = new JButton("...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					FileNameExtensionFilter filter = new FileNameExtensionFilter(
							ResourceBundle.getBundle("JMCAD_Internationalize").getString("Open_JMCAD_model_*.jmcad"), "jmcad");
					JFileChooser fc = new JFileChooser(".");
					fc.addChoosableFileFilter(filter);
					fc.setMultiSelectionEnabled(false);

					int result = fc.showOpenDialog((Component) ae.getSource());
					if (result == JFileChooser.APPROVE_OPTION) {
						File file = fc.getSelectedFile();
						// A file is taken only while the jmcad filter is active, and only its bare
						// name is kept, without the directory.
						if (fc.getFileFilter().equals(filter)) {
							if (file != null) {
								tf.setText(file.getName());
							}
						}
					}
				} catch (Exception e) {
					error(e);
				}
			}
		});
		edit_panel.add(tf, BorderLayout.CENTER);
		edit_panel.add(button, BorderLayout.EAST);
	}

	@Override
	public void edit_post() {
		try {
			file_name = tf.getText();
			init_pre();
			init();
			// init_pre may have changed the port count and size, so the component is laid out
			// again.
			revalidate();
		} catch (Exception e) {
			error(e);
		}
	}
}
