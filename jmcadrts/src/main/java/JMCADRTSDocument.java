import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JMCADRTSDocument extends JPanel {
	public String doc_name = ""; //Document name
	public String doc_autor = ""; //Document autor
	public String doc_info = ""; //Document information

	private String file_name = null; //File name
	private volatile boolean isCalc = false; //Is calculation processing

	//Diagnostic information
	public long time_from = 0; //Start calc time
	public long time_to = 0; //Stop calc time
	public long time_sleep = 10; //Wait time
	public long time_current = 0; //Current time
	public long time_debug = 500; //Debug delay
	public int window_x = 0; //Window position location X
	public int window_y = 0; //Window position location Y
	public int window_w = 500; //Window width
	public int window_h = 400; //Window height

	private volatile Thread tsolve; //Calculation Therad

	public JMCADRTSDocument() {
		try {
			this.setLayout(null);
			this.setBackground(Color.white);
			this.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					if (evt.getClickCount() == 2)
						setConfig();
				}
			});
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	// Stop calcualtion
	public void Document_Calc_Stop() {
		isCalc = false;
	}

	//Start or stop calculation
	public void Document_Calc() {
		if (isCalc) {
			System.out.println("*** Interrupted Calc *** "	+ ((file_name == null) ? "" : file_name));
			isCalc = false;
		} else {
			isCalc = true;
			// A run stopped a moment ago may still be in its tick or calc_post: it ends when it
			// sees a newer thread, and the new one waits for it.
			final Thread last = tsolve;
			//Start calculation trhead
			tsolve = new Thread() {
				// The component list is snapshotted when the thread object is built, so objects
				// added or removed during a run are not seen until the next start; every child
				// must be a JMCADObject or the casts below throw.
				Component comp[] = getComponents();

				// Generator objects
				Component comp_gen[];
				int comp_count = 0;

				public void run() {
					if (last != null) {
						try {
							last.join();
						} catch (InterruptedException exc) {}
					}
					//Init generator
					for (int i = 0; i < comp.length; i++)
						if (((JMCADObject) comp[i]).isGeneranor)
							comp_count++;
					// Two passes size the generator array exactly: first count, then reset the
					// counter and fill.
					comp_gen = new Component[comp_count];
					comp_count = 0;
					for (int i = 0; i < comp.length; i++)
						if (((JMCADObject) comp[i]).isGeneranor)
							comp_gen[comp_count++] = comp[i];
					time_from = System.currentTimeMillis();
					System.out.println("Start Time:\t" + time_from + " ms ("	+ ((file_name == null) ? "" : file_name) + ")");
					//Init objects
					for (int i = 0; i < comp.length; i++) {
						((JMCADObject) comp[i]).calc_pre();
					}

					// The loop ends when isCalc goes false, from Document_Calc,
					// Document_Calc_Stop or the end of run, or when a newer run has started; with
					// time_sleep of zero or less it spins without pausing.
					while (isCalc && tsolve == this) {
						//Time sleep
						if (time_sleep > 0) {
							try {
								Thread.sleep(time_sleep);
							}catch (Exception exc) {}
						}
						time_current = System.currentTimeMillis();
						//Update generators
						for (int i = 0; i < comp_gen.length; i++) {
							// Rechecked per generator so a stop request skips the remaining
							// generators in the same tick.
							if (isCalc)
								((JMCADObject) comp_gen[i]).start(time_from, time_current, time_sleep);
						}
					}
					//Post calculation objects
					for (int i = 0; i < comp.length; i++) {
						((JMCADObject) comp[i]).calc_post();
					}
					//Stop calculation information
					time_to = System.currentTimeMillis();
					System.out.println("Stop Time:\t" + time_to + " ms ("	+ ((file_name == null) ? "" : file_name) + ")");
					System.out.println("Calc Time:\t" + (time_to - time_from) + " ms ("	+ ((file_name == null) ? "" : file_name) + ")");
					System.out.println("*** End Calc *** " + ((file_name == null) ? "" : file_name));
					// calc_post runs for every object before isCalc is cleared here, unless a newer
					// run has started.
					if (tsolve == this)
						isCalc = false;
				}
			};
			//Set Low JAVA Thread Pririty;
			tsolve.setPriority(Thread.MIN_PRIORITY);
			tsolve.start();

			System.out.println("*** Start Calc *** "	+ ((file_name == null) ? "" : file_name));
		}
	}

	//Is calculation processing
	public boolean Document_isCalc() {
		return isCalc;
	}

	//Return root CADRTS if document
	public JMCADRTS getJMCADRTS() {
		Component f = this;
		while (f != null && !(f instanceof JMCADRTS)) {
			f = f.getParent();
		}
		// Returns null when the panel is not inside a JMCADRTS.
		return ((JMCADRTS) f);
	}

	//Paint
	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(Color.black);
		((Graphics2D) g).setStroke(new BasicStroke(2));
		Component comp[] = getComponents();
		//Paint all objects
		for (int i = 0; i < comp.length; i++) {
			//Paint all connections
			//Get out obj list
			Object out_obj[] = ((JMCADObject) comp[i]).out_obj;
			//Get out obj conn index list
			int out_obj_index[] = ((JMCADObject) comp[i]).out_obj_index;
			for (int j = 0; j < out_obj.length; j++) {
				try {
					if (out_obj[j] != null) {
						int x1 = 0, y1 = 0, x2 = 0, y2 = 0, y3 = 0;
						//Get out connection coordinate
						x1 = comp[i].getLocation().x + ((JMCADObject) comp[i]).panel_out.getLocation().x + ((JMCADObject) comp[i]).panel_out.getComponent(j).getLocation().x + (((JMCADObject) comp[i]).panel_out.getComponent(j).getWidth()) / 2;
						y1 = comp[i].getLocation().y + ((JMCADObject) comp[i]).panel_out.getLocation().y + ((JMCADObject) comp[i]).panel_out.getComponent(j).getLocation().y + (((JMCADObject) comp[i]).panel_out.getComponent(j).getHeight()) / 2;
						//Get connection coordinate
						x2 = ((JMCADObject) out_obj[j]).getLocation().x + ((JMCADObject) out_obj[j]).panel_in.getLocation().x + ((JMCADObject) out_obj[j]).panel_in.getComponent(out_obj_index[j]).getLocation().x + (((JMCADObject) out_obj[j]).panel_in.getComponent(out_obj_index[j]).getWidth()) / 2;
						y2 = ((JMCADObject) out_obj[j]).getLocation().y + ((JMCADObject) out_obj[j]).panel_in.getLocation().y + ((JMCADObject) out_obj[j]).panel_in.getComponent(out_obj_index[j]).getLocation().y + (((JMCADObject) out_obj[j]).panel_in.getComponent(out_obj_index[j]).getHeight()) / 2;

						//Draw connection
						if (Math.abs(x1 - x2) > 40 || Math.abs(y1 - y2) > 40) {
							g.drawLine(x1, y1, x1 + 12, y1);
							// When the target lies left of the source, the wire goes round through
							// y3, halfway between the facing edges of the two objects, e.g. y1
							// 100, heights 60 and 40, y2 300: (100 + 30 + 300 - 20) / 2 = 205.
							if (x1 > x2) {
								if (y1 < y2) {
									y3 = (y1 + comp[i].getHeight() / 2 + y2 - ((JMCADObject) out_obj[j]).getHeight() / 2) / 2;
								} else {
									y3 = (y1 - comp[i].getHeight() / 2 + y2 + ((JMCADObject) out_obj[j]).getHeight() / 2) / 2;
								}

								g.drawLine(x1 + 12, y1, x1 + 12, y3);
								g.drawLine(x1 + 12, y3, x2 - 12, y3);
								g.drawLine(x2 - 12, y2, x2 - 12, y3);
							} else {
								g.drawLine(x1 + 12, y1, x2 - 12, y2);
							}
							g.drawLine(x2 - 12, y2, x2, y2);
						} else {
							g.drawLine(x2, y2, x1, y1);
						}
					}
				} catch (Exception exc) {
					// A link whose coordinates cannot be computed, such as a bad pin index, is
					// cleared so it is not drawn again.
					out_obj[j] = null;
				}
			}
		}
	}
	public void error(Object mess) {
		JOptionPane.showMessageDialog(
			this,
			ResourceBundle
				.getBundle("JMCAD_Internationalize")
				.getString("Error")
				+ ": " + mess,
			ResourceBundle.getBundle("JMCAD_Internationalize").getString(
				"Error")
				+ "!",
			JOptionPane.ERROR_MESSAGE);
		// Exceptions get a stack trace; other messages are printed with the localized prefix.
		if (mess instanceof Exception)
			((Exception) mess).printStackTrace();
		else
			System.out.println(
				ResourceBundle
					.getBundle("JMCAD_Internationalize")
					.getString("Error:")
					+ mess);
	}

	// Set Document confituration
	public void setConfig() {
		try {
			JMCADConfigPanel panel = new JMCADConfigPanel();
			panel.delay_debug.setEnabled(false);
			panel.name.setEnabled(false);
			panel.autor.setEnabled(false);
			panel.info.setEnabled(false);
			panel.delay.setText(time_sleep + "");
			panel.delay_debug.setText(time_debug + "");
			panel.delay_debug.setEditable(false);
			panel.name.setText(doc_name);
			panel.autor.setText(doc_autor);
			panel.info.setText(doc_info);

			Object options[] =
				{
					ResourceBundle.getBundle("JMCAD_Internationalize").getString(
						"Ok"),
					ResourceBundle.getBundle("JMCAD_Internationalize").getString(
						"Cancel")};
			int ret = JOptionPane.showOptionDialog(this, panel,
				ResourceBundle.getBundle("JMCAD_Internationalize").getString(
				"Configuring_model"), JOptionPane.YES_NO_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
			// Index 0 is the Ok option; Cancel or closing the dialog leaves every setting
			// unchanged.
			if (ret == 0) {
				// A non-numeric delay throws here and is reported through error, leaving later
				// fields unchanged.
				time_sleep = Integer.parseInt(panel.delay.getText());
				doc_name = panel.name.getText();
				doc_autor = panel.autor.getText();
				doc_info = panel.info.getText();
				time_debug = Integer.parseInt(panel.delay_debug.getText());
			}

		} catch (Exception exc) {
			error(exc);
		}
	}
}
