/*
 * Connects a simulation block to a serial port. Each finite value on input TxD is sent as one
 * byte, and each received byte is pushed into the block linked to output RxD. Port name, baud
 * rate, data bits, stop bits and parity are saved as "key = value" lines by write and restored by
 * parse, or chosen in a five-row editor. calc_pre opens the port with these settings and sets the
 * streams and this listener, which calc and serialEvent both use. calc_post closes them at the end
 * of a run.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

public class _dev_RS232 extends JMCADObject implements SerialPortEventListener {

	private final Image img = new ImageIcon(getClass().getResource("_dev_RS232.gif")).getImage();
	/**
	 * Each box offers text choices that edit_post parses back into the fields; a stored value
	 * missing from a list cannot be shown as selected.
	 */
	private JComboBox cb_port = new JComboBox(),
			cb_br = new JComboBox(new String[] { "110", "150", "300", "600", "1200", "2400", "4800", "9600",
					"19200", "38400", "57600", "115200" }), cb_db = new JComboBox(new String[] { "5", "6", "7", "8" }),
			cb_sb = new JComboBox(new String[] { "1", "1.5", "2" }),
			cb_p = new JComboBox(new String[] { "NONE", "ODD", "EVEN", "MARK", "SPACE" });
	private String PortName = "";
	/**
	 * Defaults give 9600 baud, 8 data bits, 1 stop bit and no parity until parse or edit_post
	 * changes them.
	 */
	private int BaudRate = 9600;
	private int DataBits = 8;
	/**
	 * Passed unchanged to setSerialPortParams, so it has to be one of the library's stop-bit codes
	 * rather than a plain count.
	 */
	private int StopBits = 1;
	/**
	 * Kept as a name; calc_pre maps it to the library's parity constant when the port opens.
	 */
	private String Parity = "NONE";
	private boolean PortChacked = false;
	private SerialPort SPort = null;
	private InputStream ins;
	private OutputStream outs;

	public void write(RandomAccessFile out) throws IOException {

		super.write(out);

		out.writeBytes("PortName = " + this.PortName + "\n");
		// Numbers are written in decimal, and parse reads them back with Integer.parseInt.
		out.writeBytes("BaudRate = " + this.BaudRate + "\n");
		out.writeBytes("DataBits = " + this.DataBits + "\n");
		out.writeBytes("StopBits = " + this.StopBits + "\n");
		out.writeBytes("Parity = " + this.Parity + "\n");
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
				// Same tokenising as the key: the value ends at the first space, '=', comma or tab.
				StringTokenizer params = new StringTokenizer(s, " =,\t");
				String param = params.nextToken();
				if (param.equalsIgnoreCase("PORTNAME")) {
					try {
						this.PortName = params.nextToken();
					} catch (Exception e) {
						error(e);
					}
				} else if (param.equalsIgnoreCase("BAUDRATE")) {
					try {
						// A value that is not an integer makes parseInt throw; error reports it
						// and the previous setting stays.
						this.BaudRate = Integer.parseInt(params.nextToken());
					} catch (Exception e) {
						error(e);
					}
				} else if (param.equalsIgnoreCase("DATABITS")) {
					try {
						this.DataBits = Integer.parseInt(params.nextToken());
					} catch (Exception e) {
						error(e);
					}
				} else if (param.equalsIgnoreCase("STOPBITS")) {
					try {
						// 1.5 stop bits are stored as SerialPort.STOPBITS_1_5 (3), as edit_post sets it.
						this.StopBits = Integer.parseInt(params.nextToken());
					} catch (Exception e) {
						error(e);
					}
				} else if (param.equalsIgnoreCase("PARITY")) {
					try {
						this.Parity = params.nextToken();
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

		this.panel_c.setLayout(new GridLayout(1, 2));
		this.panel_c.add(p1);
		this.panel_c.add(p2);
	}

	public _dev_RS232() {
		super();

		this.ToolTipText = "RS-232";
		this.in = new double[1];
		for (int i = 0; i < in.length; i++) {
			this.in[i] = Double.NaN;
		}
		this.in_text = new String[1];
		// TxD is what this block transmits and RxD is what it receives from the port.
		this.in_text[0] = "TxD";
		this.out = new double[1];
		this.out[0] = Double.NaN;
		this.out_text = new String[1];
		this.out_text[0] = "RxD";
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
			// The port name doubles as the owner name, and open waits at most 2000 ms for a port
			// held by another owner.
			SPort = (SerialPort) cp.open(this.PortName, 2000);
			// Matching ignores case. A parity name that matches none of the five branches skips
			// setSerialPortParams entirely, so the port keeps whatever settings it had when
			// opened.
			if (this.Parity.equalsIgnoreCase("NONE")) {
				SPort.setSerialPortParams(this.BaudRate, this.DataBits, this.StopBits, SerialPort.PARITY_NONE);
			} else if (this.Parity.equalsIgnoreCase("ODD")) {
				SPort.setSerialPortParams(this.BaudRate, this.DataBits, this.StopBits, SerialPort.PARITY_ODD);
			} else if (this.Parity.equalsIgnoreCase("EVEN")) {
				SPort.setSerialPortParams(this.BaudRate, this.DataBits, this.StopBits, SerialPort.PARITY_EVEN);
			} else if (this.Parity.equalsIgnoreCase("MARK")) {
				SPort.setSerialPortParams(this.BaudRate, this.DataBits, this.StopBits, SerialPort.PARITY_MARK);
			} else if (this.Parity.equalsIgnoreCase("SPACE")) {
				SPort.setSerialPortParams(this.BaudRate, this.DataBits, this.StopBits, SerialPort.PARITY_SPACE);
			}
			ins = SPort.getInputStream();
			outs = SPort.getOutputStream();
			// The library accepts one listener per port, so any earlier one is removed before this
			// object registers.
			SPort.removeEventListener();
			SPort.addEventListener(this);
			// Requests DATA_AVAILABLE events, the only type serialEvent handles.
			SPort.notifyOnDataAvailable(true);
		} catch (Exception e) {
			error(e);
		}
	}

	@Override
	public void calc() {
		try {
			// NaN marks that no new value has arrived since the last write
			if (!(Double.isNaN(in[0])) && !(Double.isInfinite(in[0]))) {
				// The cast truncates toward zero, and write sends the low 8 bits of the int: 65.9
				// sends 65, and 321 also sends 65 (321 - 256).
				outs.write((int) in[0]);
				in[0] = Double.NaN;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void calc_post() {
		// Streams are closed before the port; an exception stops the stream closes, but the port
		// is closed in any case, so the next run can open it again.
		try {
			ins.close();
			outs.close();
		} catch (Exception e) {
			error(e);
		} finally {
			if (SPort != null) SPort.close();
		}
	}

	@Override
	public void edit_pre() {
		if (!PortChacked) {
			Vector names = new Vector();
			Enumeration ports = CommPortIdentifier.getPortIdentifiers();
			while (ports.hasMoreElements()) {
				CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
				// Only serial ports are offered; the parallel block filters the same enumeration
				// for PORT_PARALLEL instead.
				if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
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
		// Fields are turned back into the box's strings: 9600 selects "9600".
		cb_br.setSelectedItem(BaudRate + "");
		cb_db.setSelectedItem(DataBits + "");
		// The 1.5 code is shown as "1.5"; 1 and 2 are shown as their own digits.
		cb_sb.setSelectedItem(StopBits == SerialPort.STOPBITS_1_5 ? "1.5" : StopBits + "");
		cb_p.setSelectedItem(Parity);

		// Labels go in column 0 and combo boxes in column 1, one setting per row. The first pair
		// sets no grid position, so the default relative placement puts it in row 0 ahead of rows
		// 1 to 4.
		this.edit_panel = new JPanel(new GridBagLayout());

		GridBagConstraints gridBagConstraints1;

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(
				new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Port")
						+ ": "), gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(cb_port, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(
				new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Baud_Rate")
						+ ": "), gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(cb_br, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(
				new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Data_Bits")
						+ ": "), gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(cb_db, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(
				new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Stop_Bits")
						+ ": "), gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(cb_sb, gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 4;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel
				.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Parity") + ": "), gridBagConstraints1);

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 4;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		this.edit_panel.add(cb_p, gridBagConstraints1);
	}

	@Override
	public void edit_post() {
		try {
			// With no port selected, the concatenation stores the text "null" as the port name.
			PortName = cb_port.getSelectedItem() + "";
			BaudRate = Integer.parseInt(cb_br.getSelectedItem() + "");
			DataBits = Integer.parseInt(cb_db.getSelectedItem() + "");
			// "1.5" maps to the library's 1.5 code; "1" or "2" is parsed to 1 or 2, which match
			// the library's codes for one and two stop bits.
			StopBits = "1.5".equals(cb_sb.getSelectedItem()) ? SerialPort.STOPBITS_1_5 : Integer.parseInt(cb_sb.getSelectedItem() + "");
			// If any parse above throws, the fields after it keep their old values and error
			// reports the failure.
			Parity = cb_p.getSelectedItem() + "";
		} catch (Exception e) {
			error(e);
		}
	}

	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				try {
					int data;
					// Drains everything buffered per event; read() yields 0..255 or -1, so the NaN
					// and infinity tests always pass. With RxD unlinked the bytes are dropped.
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
