/*
 * Connects a simulation block to a parallel port. Each finite value arriving on input IN is
 * written to the port as one byte, and each byte the port reports is pushed into the block linked
 * to output OUT. The port name is saved as a "PortName = ..." line by write and read back by
 * parse, or picked in the editor from the parallel ports the library lists. calc_pre opens the
 * port and sets the streams and this listener, which calc and parallelEvent both use. calc_post
 * closes them again.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.ParallelPort;
import gnu.io.ParallelPortEvent;
import gnu.io.ParallelPortEventListener;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class _dev_LPT extends JMCADObject implements ParallelPortEventListener {

	private final Image img = new ImageIcon(getClass().getResource("_dev_LPT.gif")).getImage();
	private JComboBox cb_port = new JComboBox();
	private String PortName = "";
	/**
	 * Set once the combo box has been filled, so edit_pre lists the ports only the first time an
	 * editor opens; ports that appear later are not offered.
	 */
	private boolean PortChacked = false;
	private ParallelPort PPort = null;
	private InputStream ins;
	private OutputStream outs;

	public void write(RandomAccessFile out) throws IOException {
		super.write(out);
		// parse reads the value only up to its first space, '=', comma or tab, so the name is
		// restored only up to such a character.
		out.writeBytes("PortName = " + this.PortName + "\n");
	}

	@Override
	public void parse(String data) {
		super.parse(data);

		StringTokenizer st = new StringTokenizer(data, "\n");
		while (st.hasMoreTokens()) {
			try {
				String s = st.nextToken().trim();
				if (s.length() == 0) {
					continue;
				}
				// With '=' and space both as separators, "PortName = LPT1" splits into the tokens
				// "PortName" and "LPT1".
				StringTokenizer params = new StringTokenizer(s, " =,\t");
				String param = params.nextToken();
				if (param.equalsIgnoreCase("PORTNAME")) {
					try {
						// A line holding only the key makes nextToken throw; error reports it and
						// PortName keeps its previous value.
						this.PortName = params.nextToken();
					} catch (Exception e) {
						error(e);
					}
				}
			} catch (Exception e) {
				error(e);
			}
		}
		try {
			init();
		} catch (Exception e) {
			error(e);
		}
		JPanel p1 = new JPanel();
		JPanel p2 = new JPanel();

		p1.setBackground(java.awt.Color.YELLOW);
		p2.setBackground(java.awt.Color.GREEN);

		// Splits the centre area into a yellow left half and a green right half with a 1x2 grid,
		// as the constructor does.
		this.panel_c.setLayout(new GridLayout(1, 2));
		this.panel_c.add(p1);
		this.panel_c.add(p2);
	}

	public _dev_LPT() {
		super();

		this.ToolTipText = "Parallel Port (IEEE 1284)";
		// One input and one output slot, both starting at NaN; NaN in in[0] means there is nothing
		// to send.
		this.in = new double[1];
		this.in[0] = Double.NaN;
		this.in_text = new String[1];
		this.in_text[0] = "IN";
		this.out = new double[1];
		this.out[0] = Double.NaN;
		this.out_text = new String[1];
		this.out_text[0] = "OUT";
		// out_obj[0] and out_obj_index[0] hold the linked target block and its input index, which
		// parallelEvent feeds.
		this.out_obj = new Object[1];
		this.out_obj_index = new int[1];

		this.w = 76;
		this.h = 36;

		JPanel p1 = new JPanel();
		JPanel p2 = new JPanel();

		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		p1.setBackground(java.awt.Color.YELLOW);
		p2.setBackground(java.awt.Color.GREEN);

		this.panel_c.setLayout(new GridLayout(1, 2));
		this.panel_c.add(p1);
		this.panel_c.add(p2);
	}

	@Override
	public void paint_info(Graphics g) {
		g.drawImage(img, 0, 0, this);
	}

	@Override
	public void calc_pre() {
		try {
			CommPortIdentifier cp = CommPortIdentifier.getPortIdentifier(this.PortName);
			// The port name also serves as the owner name, and open waits at most 2000 ms for a
			// port held by another owner.
			PPort = (ParallelPort) cp.open(this.PortName, 2000);
			ins = PPort.getInputStream();
			outs = PPort.getOutputStream();
			// The library allows one listener per port, so any earlier registration is removed
			// before this object is added.
			PPort.removeEventListener();
			PPort.addEventListener(this);
			// Asks for PAR_EV_BUFFER events, the only event type parallelEvent acts on.
			PPort.notifyOnBuffer(true);
		} catch (Exception e) {
			error(e);
		}
	}

	@Override
	public void calc() {
		try {
			// NaN marks that no new value has arrived since the last write
			if (!(Double.isNaN(in[0])) && !(Double.isInfinite(in[0]))) {
				// The cast truncates toward zero and then keeps the low 8 bits: 65.7 gives 65, and
				// 300.0 gives 44 (300 - 256).
				outs.write((byte) in[0]);
				in[0] = Double.NaN;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void calc_post() {
		// Closing order is streams first, then the port; a failure closing a stream skips the
		// other stream, but the port is closed in any case.
		try {
			ins.close();
			outs.close();
		} catch (Exception e) {
			error(e);
		} finally {
			if (PPort != null) PPort.close();
		}
	}

	@Override
	public void edit_pre() {
		if (!PortChacked) {
			Vector names = new Vector();
			Enumeration ports = CommPortIdentifier.getPortIdentifiers();
			while (ports.hasMoreElements()) {
				CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
				if (port.getPortType() == CommPortIdentifier.PORT_PARALLEL) {
					names.addElement(port.getName());
				}
			}
			Object[] items = new String[names.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = names.elementAt(i) + "";
			}
			DefaultComboBoxModel model = new DefaultComboBoxModel(items);
			cb_port.setModel(model);
			PortChacked = true;
		}

		cb_port.setSelectedItem(PortName);

		this.edit_panel = new JPanel(new BorderLayout());

		this.edit_panel.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Port")
				+ ": "), BorderLayout.EAST);
		this.edit_panel.add(cb_port, BorderLayout.CENTER);
	}

	@Override
	public void edit_post() {
		try {
			// With no item selected, the concatenation stores the text "null" as the port name.
			PortName = cb_port.getSelectedItem() + "";
		} catch (Exception e) {
			error(e);
		}
	}

	public void parallelEvent(ParallelPortEvent event) {
		switch (event.getEventType()) {
			case ParallelPortEvent.PAR_EV_BUFFER:
				try {
					int data;
					// Drains every byte already buffered, so one event can forward several values;
					// read() returns 0..255, which is never NaN or infinite. With OUT unlinked the
					// bytes are dropped.
					while ((data = ins.read()) > -1) {
						if (!(Double.isInfinite(data)) && !(Double.isNaN(data)) && out_obj[0] != null) {
							((JMCADObject) out_obj[0]).set(data, out_obj_index[0]);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
		}
	}
}
