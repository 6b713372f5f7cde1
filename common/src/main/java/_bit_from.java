/*
 * Splits the integer part of one input value into a configurable number of bit outputs, with the
 * lowest bit on OUT0. The bit count is saved as a "bit = n" line by write and read back by parse.
 * It can also be changed through a text field built in edit_pre and applied in edit_post. Each
 * change of the count reruns init_pre, so the output arrays are rebuilt to match before init.
 */
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _bit_from extends JMCADObject {
	public void write(RandomAccessFile raf) throws IOException {
		super.write(raf);
		raf.writeBytes("bit = "+bit+"\n");
	}
	/**
	 * Only the BIT key is read here, one setting per line, with space, '=', comma or tab as
	 * separators. A malformed value is reported through error and leaves the previous count in
	 * place.
	 */
	public void parse(String text) {
		StringTokenizer st=new StringTokenizer(text,"\n");
		while (st.hasMoreTokens()) {
			try {
				String temp=st.nextToken().trim();
				if (temp.length()!=0) {
					StringTokenizer st_string=new StringTokenizer(temp," =,\t");
					String key=st_string.nextToken();
					if (key.equalsIgnoreCase("BIT")) {//BIT COUNT Parsing
						try {
							bit=Integer.parseInt(st_string.nextToken());
						}catch(Exception e) {
							error(e);
						}
					}
				}
			}catch(Exception e) {
				error(e);
			}
		}
		// The contact arrays are rebuilt with the parsed bit count before super.parse and init
		// run.
		init_pre();//Preprocessing
		super.parse(text);
		try {
			init();//Initialization
		}catch(Exception e) {error(e);}
	}
	private final Image img=new ImageIcon(getClass().getResource("_bit_from.gif")).getImage();
	private JTextField tf;
	private int bit=8;//Bit Count
	public _bit_from() {
		init_pre();//Preprocessing
		try {
			init();//Initialization
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void init_pre() {//Preprocessing
		ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("Convert_double_value_into_bits");			
		//Input Contacts
		in=new double[1];
		in_text=new String[1];
		in[0]=Double.NaN;
		in_text[0]="IN";
		//Component Size
		w=68;
		h=38;
		// A zero or negative count is clamped to 0, which leaves no outputs and the narrower 68 px
		// width. Any positive count widens the component to 78 px.
		if (bit<=0) {
			w=68;
			bit=0;
		}else w=78;
		//Output Contacts
		out=new double[bit];
		out_text=new String[bit];
		out_obj=new Object[bit];
		out_obj_index=new int[bit];
		for (int i=0;i<bit;i++) {
			out[i]=Double.NaN;
			out_text[i]="OUT"+i;
		}
	}
	public void paint_info(Graphics g) {
		g.drawImage(img,panel_c.getWidth()/2-18,panel_c.getHeight()/2-18,this);//Image
	}
	public void calc() {
		// The cast truncates toward zero and turns NaN into 0. For example, 5.7 becomes 5 (binary
		// 101), giving OUT0=1, OUT1=0, OUT2=1 and 0 on every higher output. A negative value is
		// split in two's complement, so -1 sets every output to 1.
		int x=(int)in[0];//Parse to int
		int y=1;
		for (int i=0;i<out.length;i++) {//Bit Calc
			out[i]=((x&y)!=0?1:0);
			y<<=1;
		}
		in[0]=Double.NaN;//OFF
	}
	public void edit_pre() {
		edit_panel=new JPanel(new VerticalFlowLayout());
		tf=new JTextField();
        JPanel p1=new JPanel(new BorderLayout());
        tf.setText(bit+"");
        p1.add(new JLabel("Bit"),BorderLayout.NORTH);
        p1.add(tf,BorderLayout.CENTER);
        edit_panel.add(p1);
	}
	public void edit_post() {
		try {//Edit Preprocessing
			// A non-numeric entry throws here, before init_pre, so the count and the contacts stay
			// unchanged and only the error is shown.
			bit=Integer.parseInt(tf.getText());
			init_pre();//Preprocessing
			init();//Initialization
			revalidate();
		}catch(Exception e) {error(e);}
	}
}
