import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The model settings that the documents' setConfig fill and read: generator period, debug delay,
 * name, author and information.
 */
public class JMCADConfigPanel extends JPanel {
	public JTextField delay = new JTextField(10);
	public JTextField delay_debug = new JTextField(10);
	public JTextField name = new JTextField(20);
	public JTextField autor = new JTextField(20);
	public JTextField info = new JTextField(20);

	public JMCADConfigPanel() {
		// Zero rows lets the grid grow one row per label and field pair, two columns wide.
		super(new GridLayout(0, 2, 5, 5));
		String[] keys = { "Delay", "Debug_delay", "Name", "Autor", "Info" };
		JTextField[] fields = { delay, delay_debug, name, autor, info };
		for (int i = 0; i < keys.length; i++) {
			// Labels and fields are added in pairs in the order of keys, so the two arrays must
			// stay aligned.
			add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString(keys[i])));
			add(fields[i]);
		}
	}
}
