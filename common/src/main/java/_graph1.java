/*
 * Time plot block. It copies its single input to its output and also records (time, value)
 * samples, which it draws as a blue polyline over a gray grid in an off-screen image. calc_pre
 * resets the samples, scales and image before a run. Each start call then records a time and the
 * horizontal scale, each calc records a value and the vertical scale, and calc_post draws the
 * whole curve once when real-time display is off. In real-time mode calc redraws periodically
 * itself, but not while paint_info is copying the image. Width, height and the real-time flag go
 * out through write, come back through parse, and are changed through edit_pre/edit_post.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _graph1 extends JMCADObject{
	/**
	 * offscreen holds the grid plus the curve. offscreen_grid holds only the grid and is copied
	 * under every redraw, which erases the previous curve.
	 */
	private BufferedImage offscreen,offscreen_grid;
	private Graphics2D offgraphics,offgraphics_grid;
	private Vector valueX,valueY;
	/**
	 * sx and sy are data units per pixel, and dx and dy are pixel offsets that put the minimum at
	 * pixel 0. count and count_i throttle real-time redraws.
	 */
	private double sx,sy,min_x,max_x,min_y,max_y,dx,dy,count,count_i;
	/**
	 * Size of the drawing area in pixels; the saved width is this plus 40.
	 */
	private int w_c,h_c;

	/**
	 * Set only while paint_info draws; calc skips its redraw during that time.
	 */
	private boolean isPainted=false;
	private boolean isRt=true;
	private JTextField tfw=new JTextField(),tfh=new JTextField();
	private JCheckBox cb=new JCheckBox(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Display_of_data_in_real_time"),false);

	public void write(RandomAccessFile rf)	throws IOException{
		super.write(rf);
		rf.writeBytes("width = "+w_c+"\n");
		rf.writeBytes("height = "+h_c+"\n");
		rf.writeBytes("real_time = "+cb.isSelected()+"\n");
	}
	public void parse(String text){
		super.parse(text);
		StringTokenizer st2=new StringTokenizer(text, "\n");
		String line;
		StringTokenizer st=null;
		String tx;
		while(st2.hasMoreTokens()){
			try{
				line=st2.nextToken().trim();
				if(line.length()==0)continue;
				st=new StringTokenizer(line, " =,\t");
				tx=st.nextToken();
				if(tx.equalsIgnoreCase("WIDTH")){
					tx=st.nextToken();
					// The saved width is the chart width, the block gets 40 extra pixels, and w_c
					// takes them off again.
					try{ w=Integer.parseInt(tx)+40;
					}catch(Exception er){ error(er);}
					w_c=w-40;
				}
				else if(tx.equalsIgnoreCase("HEIGHT")){
					tx=st.nextToken();
					try{ h=Integer.parseInt(tx);
					}catch(Exception er){ error(er);}
					h_c=h;
				}else if(tx.equalsIgnoreCase("REAL_TIME")){
					tx=st.nextToken();
					try{ isRt=Boolean.valueOf(tx).booleanValue();
					}catch(Exception er){ error(er);}
					cb.setSelected(isRt);
				}
			}catch(Exception er){ error(er);}
		}
		try{
			init();
		}catch(Exception er){ error(er);}

	}

	public _graph1(){
		isVisual=true;
		isGeneranor=true;
		ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("The_time_graph:_Y_-_a_variable;_X_-_time_ti");
		in=new double[1];
		in[0]=Double.NaN;
		in_text=new String[1];
		in_text[0]="IN";

		out=new double[1];
		out[0]=Double.NaN;
		out_text=new String[1];
		out_text[0]="OUT";

		out_obj=new Object[1];
		out_obj_index=new int[1];

		w=150;
		h=100;
		w_c=150;
		h_c=100;
		try{
			init();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void paint_info(final Graphics g){
		isPainted=true;
		if(offscreen!=null) g.drawImage(offscreen,0,0,this);
		else g.drawImage(getImageGrid(),0,0,this);
		isPainted=false;
	}
	private BufferedImage getImageGrid(){
		offscreen_grid=new BufferedImage(w_c,h_c,BufferedImage.TYPE_3BYTE_BGR);
		offgraphics_grid=(Graphics2D)offscreen_grid.getGraphics();
		offgraphics_grid.setColor(panel_c.getBackground());
		offgraphics_grid.fillRect(0,0,w_c,h_c);
		offgraphics_grid.setColor(Color.gray);
		offgraphics_grid.setStroke(new BasicStroke(1.0f));
		// With w_c=150 the step is 15, so lines fall at 0, 15, ..., 150: eleven vertical lines.
		double step=w_c/10.0;
		for(double pos=0.0;pos<=w_c+1;pos+=step)
			offgraphics_grid.draw(new Line2D.Double(pos,0.0,pos,h_c));
		step=h_c/10.0;
		for(double pos=0.0;pos<=h_c+1;pos+=step)
			offgraphics_grid.draw(new Line2D.Double(0,pos,w_c,pos));
		return offscreen_grid;
	}
	public void calc_pre(){
		valueX=new Vector();
		valueY=new Vector();
		if(panel_c.getWidth()!=0) w_c=panel_c.getWidth();
		if(panel_c.getHeight()!=0) h_c=panel_c.getHeight();
		count_i=0.0;
		// count is rescaled by the chart width here, then recomputed on every start call.
		count=count/w_c;
		sx=1;
		sy=1;
		min_x=Double.MAX_VALUE;
		max_x=Double.MIN_VALUE;
		min_y=Double.MAX_VALUE;
		max_y=-Double.MAX_VALUE;
		valueX.removeAllElements();
		valueY.removeAllElements();
		offscreen=(BufferedImage)panel_c.createImage(w_c,h_c);
		offgraphics=(Graphics2D)offscreen.getGraphics();
	}
	public void calc(){
		out[0]=in[0];
		// Infinite values are skipped, but they are still passed to the output.
		if(Double.isInfinite(in[0]))return;
		valueY.addElement(new Double(in[0]));
		min_y=Math.min(min_y,in[0]);
		max_y=Math.max(max_y,in[0]);
		// Vertical scale in data units per pixel. With only one sample, or all samples equal,
		// max_y-min_y is 0; any scale then draws the signal on the bottom line, so 1 is taken.
		sy=(max_y-min_y)/h_c;
		if(sy==0)sy=1;
		// Example: min_y=-2, max_y=2, h_c=100 gives sy=0.04 and dy=50. A value of 0 maps to
		// y=100-0-50=50 (the middle), 2 maps to 0 (the top) and -2 maps to 100 (the bottom).
		dy=-min_y/sy;
		in[0]=Double.NaN;
		if(!isRt)return;
		// A redraw happens only once count_i goes past count; count_i then resets, and otherwise
		// it just grows by one per call.
		if(count<count_i){
			if(isPainted)return;
			offgraphics.drawImage(offscreen_grid,null,0,0);
			offgraphics.setColor(Color.BLUE);
			offgraphics.setStroke(new BasicStroke(2f));
			double[] x=new double[valueX.size()];
			double[] y=new double[valueY.size()];
			for(int i=0; i<valueX.size() && i<valueY.size(); i++){
				// Sample i in valueX pairs with sample i in valueY, so the loop stops at the
				// shorter list.
				x[i]=((Double)valueX.elementAt(i)).doubleValue()/sx+dx;
				y[i]=h_c-((Double)valueY.elementAt(i)).doubleValue()/sy-dy;
			}
			try{
				for(int i=0; i<x.length-1; i++)
					offgraphics.draw(new Line2D.Double(x[i],y[i],x[i+1],y[i+1]));
			}catch(Exception ex){
			}
			repaint();
			count_i=0;
		}else count_i+=1;
		in[0]=Double.NaN;
	}
	public void calc_post(){
		// In real-time mode the curve has already been drawn by calc.
		if(isRt)return;
		offgraphics.drawImage(offscreen_grid,null,0,0);
		offgraphics.setColor(Color.BLUE);
		offgraphics.setStroke(new BasicStroke(2f));
		if(valueX==null || valueY==null)return;
		double[] x=new double[valueX.size()];
		double[] y=new double[valueY.size()];
		for(int i=0; i<valueX.size() && i<valueY.size(); i++){
			x[i]=((Double)valueX.elementAt(i)).doubleValue()/sx+dx;
			y[i]=h_c-((Double)valueY.elementAt(i)).doubleValue()/sy-dy;
		}
		try{
			for(int i=0; i<x.length-1; i++)
				offgraphics.draw(new Line2D.Double(x[i],y[i],x[i+1],y[i+1]));
		}catch(Exception ex){
		}
		repaint();
	}
	public synchronized void start(long time_from, long time_current, long time_sleep){
		// Adds one time sample per call, matched by index with the values appended in calc.
		valueX.addElement(new Double(time_current));
		min_x=time_from;
		max_x=time_current;
		// integer division on the raw long values
		count=(time_from-time_current)/h;
		// Example: time_from=0, time_current=300, w_c=150 gives sx=2 and dx=0, so the newest time
		// lands at x=150, the right edge.
		sx=(max_x-min_x)/w_c;
		dx=-min_x/sx;
	}
	public void edit_pre(){
		edit_panel=new JPanel(new VerticalFlowLayout());
		tfw.setText(""+w_c);
		tfh.setText(""+h_c);
		cb.setSelected(isRt);
		JPanel p=new JPanel(new BorderLayout());
		JPanel p1=new JPanel(new BorderLayout());
		p.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Width")),BorderLayout.WEST);
		p.add(tfw,BorderLayout.CENTER);
		p1.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Height")),BorderLayout.WEST);
		p1.add(tfh,BorderLayout.CENTER);
		edit_panel.add(p);
		edit_panel.add(p1);
		edit_panel.add(cb);
	}
	public void edit_post(){ try{
		// The fields hold the chart size, and the block gets 40 extra pixels of width, as in
		// parse.
		this.setSize(Integer.parseInt(tfw.getText())+40,Integer.parseInt(tfh.getText()));
		validate();
		revalidate();
		// The size is read back from the laid-out panel rather than from the text fields, because
		// layout decides the actual size.
		w_c=panel_c.getWidth();
		h_c=panel_c.getHeight();
		size_visual_w=w_c;
		size_visual_h=h_c;
		w=w_c;
		h=h_c;
		sx=(max_x-min_x)/w_c;
		dx=-min_x/sx;
		sy=(max_y-min_y)/h_c;
		if(sy==0)sy=1;
		dy=-min_y/sy;
		// The image and grid are rebuilt at the new size, and the scales above are recomputed for
		// the samples already collected.
		offscreen=(BufferedImage)panel_c.createImage(w_c,h_c);
		offgraphics=(Graphics2D)offscreen.getGraphics();
		getImageGrid();
		// isRt is cleared for a moment so that calc_post redraws the recorded curve at once; it is
		// then restored from the checkbox.
		isRt=false;
		calc_post();
		panel_c.removeAll();
		isRt=cb.isSelected();
		validate();
	}catch(Exception er){ error(er); }}
}
