/*
 * Plots a rolling history of 2 to 9 input signals as colored lines over a gray grid, and copies
 * each input to the matching output. calc_pre allocates a history vector per input, the frame
 * image and the grid image, all sized to the center panel. Each calc pushes the newest samples,
 * trims the histories to the plot width, widens the shared value range and redraws the frame;
 * calc_post draws it once more. parse and edit_post rebuild every port array for the chosen input
 * count and run init again. write stores the input count and plot size, which parse reads back.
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _oscillograph_multi extends JMCADObject{

  /**
   * offscreen is the finished frame that paint_info copies; offscreen_grid is the grid background
   * drawn under every frame.
   */
  private BufferedImage offscreen,offscreen_grid;
  private Graphics2D offgraphics,offgraphics_grid;

  /**
   * One history per input, newest sample at index 0, holding at most w_c entries once calc has
   * trimmed it.
   */
  private Vector[] valueY;
  /**
   * sy is value units per pixel and dy the pixel offset that puts min_y 2 px above the bottom;
   * min_y and max_y are reset only in calc_pre, so during a run the range only widens.
   */
  private double sy,min_y,max_y,dy;
  private int w_c,h_c;

  /**
   * Set while paint_info copies offscreen, so calc skips drawing into the image being copied.
   */
  private boolean isPainted=false;
  /**
   * Pixel y for each column of the trace being drawn; it has w_c entries, matching the history
   * limit.
   */
  private double[] vy;

  public void write(RandomAccessFile rs) throws IOException{
    super.write(rs);
    // Width is written as w_c, the plot width without the 40 that parse adds to w.
    rs.writeBytes("inputs = "+in.length+"\n");
    rs.writeBytes("width = "+w_c+"\n");
    rs.writeBytes("height = "+h_c+"\n");
  }

  /**
   * Reads key/value lines split on space, '=', comma and tab, with keys matched
   * case-insensitively; lines other than WIDTH, HEIGHT and INPUTS are left to super.parse.
   */
  public void parse(String s){
    StringTokenizer st=new StringTokenizer(s,"\n");
    while(st.hasMoreTokens()){
      try{
        String str=st.nextToken().trim();
        if(str.length()==0) continue;
        StringTokenizer t=new StringTokenizer(str," =,\t");
        String key=t.nextToken();
        if(key.equalsIgnoreCase("WIDTH")){
          String value=t.nextToken();
          try{
            // Example: "width = 150" gives w=190 and w_c=150. If the number fails to parse, w
            // keeps its old value and w_c is still set to w-40.
            w=Integer.parseInt(value)+40;
          } catch(Exception e){error(e);}
          w_c=w-40;
          continue;
        }
        if(key.equalsIgnoreCase("HEIGHT")){
          String value=t.nextToken();
          try{
            h=Integer.parseInt(value);
          } catch(Exception e){error(e);}
          h_c=h;
          continue;
        }
        if(key.equalsIgnoreCase("INPUTS")){
          String value=t.nextToken();
          try{
            // If INPUTS fails to parse, in keeps its previous length.
            in=new double[Integer.parseInt(value)];
          } catch(Exception e){error(e);}
        }
      } catch(Exception e){error(e);}
    }

    // The other port arrays are rebuilt after the loop, so they match in.length wherever the
    // INPUTS line appears.
    in_text=new String[in.length];
    out=new double[in.length];
    out_text=new String[in.length];
    out_obj=new Object[in.length];
    out_obj_index=new int[in.length];

    for(int i=0;i<in.length;i++){
      in[i]=Double.NaN;
      in_text[i]="IN"+i;
      out[i]=Double.NaN;
      out_text[i]="OUT"+i;
    }

    // The base parse runs only once every port array has its final length.
    super.parse(s);

    try{
      init();
    } catch(Exception e){error(e);}

  }

  /**
   * Index i in this list stands for i+2 inputs: edit_pre selects in.length-2 and edit_post
   * allocates index+2.
   */
  String[] st_inputs={"2","3","4","5","6","7","8","9"};
  JComboBox list_inputs=new JComboBox(st_inputs);
  private JTextField tfw=new JTextField();
  private JTextField tfh=new JTextField();

  public _oscillograph_multi(){
    super();
    isVisual=true;

    ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("Display_of_data_in_real_time");

    in=new double[2];
    in[0]=Double.NaN; in[1]=Double.NaN;
    in_text=new String[2];
    in_text[0]="IN0"; in_text[1]="IN1";

    out=new double[2];
    out[0]=Double.NaN; out[1]=Double.NaN;
    out_text=new String[2];
    out_text[0]="OUT0"; out_text[1]="OUT1";

    out_obj=new Object[2];
    out_obj_index=new int[2];

    // At first w equals w_c. After parse, w is the width plus 40.
    w=150; h=100; w_c=150; h_c=100;

    try{
      init();
    } catch(Exception e){e.printStackTrace();}
  }

  public void paint_info(Graphics g){
    isPainted=true;
    // Until calc_pre has created the frame, a freshly drawn grid is shown instead.
    if(offscreen!=null) g.drawImage(offscreen,0,0,this);
    else g.drawImage(getImageGrid(),0,0,this);
    isPainted=false;
  }

  /**
   * Uses the center panel's size where it is nonzero and otherwise keeps w_c and h_c. Each axis
   * gets lines at every tenth of its size. For w_c=150 the step is 15, so the lines fall at 0, 15,
   * ..., 150. The +1 in the bound keeps the last line even when the summed steps overshoot
   * slightly. The result is kept in offscreen_grid for calc and calc_post.
   */
  private BufferedImage getImageGrid(){
    if(panel_c.getWidth()!=0) w_c=panel_c.getWidth();
    if(panel_c.getHeight()!=0) h_c=panel_c.getHeight();

    offscreen_grid=new BufferedImage(w_c,h_c,BufferedImage.TYPE_3BYTE_BGR);
    offgraphics_grid=(Graphics2D)offscreen_grid.getGraphics();
    offgraphics_grid.clearRect(0,0,w_c,h_c);
    offgraphics_grid.setColor(Color.gray);
    offgraphics_grid.setStroke(new BasicStroke(1));

    for(double a=0,step=w_c/10.0;a<=w_c+1;a+=step){
      offgraphics_grid.draw(new Line2D.Double(a,0,a,h_c));
    }

    for(double a=0,step=h_c/10.0;a<=h_c+1;a+=step){
      offgraphics_grid.draw(new Line2D.Double(0,a,w_c,a));
    }

    return offscreen_grid;
  }

  /**
   * Must run before calc, which relies on valueY, offscreen, offgraphics, vy and the grid. It
   * discards all history and resets the range so that the first sample sets both min_y and max_y.
   */
  public void calc_pre(){
    valueY=new Vector[in.length];
    for(int i=0;i<valueY.length;i++) valueY[i]=new Vector();

    if(panel_c.getWidth()!=0) w_c=panel_c.getWidth();
    if(panel_c.getHeight()!=0) h_c=panel_c.getHeight();

    sy=1; min_y=Double.MAX_VALUE; max_y=-Double.MAX_VALUE;
    for(int i=0;i<valueY.length;i++) valueY[i].removeAllElements();
    offscreen=new BufferedImage(w_c,h_c,BufferedImage.TYPE_3BYTE_BGR);
    offgraphics=(Graphics2D)offscreen.getGraphics();
    vy=new double[w_c];
    getImageGrid();
  }

  public void calc(){
    // If any input is infinite, the whole step is skipped: outputs, history and range are left
    // unchanged and the inputs are not cleared.
    for(int i=0;i<in.length;i++) if(Double.isInfinite(in[i])) return;

    for(int i=0;i<in.length;i++) out[i]=in[i];

    for(int i=0;i<valueY.length;i++) valueY[i].insertElementAt(new Double(in[i]),0);
    // Every calc adds one sample to each history, so all histories have the same length and
    // checking the first is enough. setSize drops the oldest samples at the tail.
    if(valueY[0].size()>w_c){
      for(int i=0;i<in.length;i++){
        valueY[i].setSize(w_c);
        valueY[i].trimToSize();
      }
    }

    for(int i=0;i<in.length;i++){
      min_y=Math.min(min_y,in[i]);
      max_y=Math.max(max_y,in[i]);
    }

    // The range is spread over h_c-4 pixels. Example: min -1, max 1, h_c=104 give sy=0.02 and
    // dy=52, so value 1 maps to y=104-50-52=2 and value -1 to y=102.
    sy=(max_y-min_y)/(h_c-4);
    // Equal constant inputs have no range; any scale then plots them at min_y, so 1 is taken.
    if(sy==0)sy=1;
    dy=-min_y/sy+2;
    // Inputs are cleared to NaN once they have been consumed.
    for(int i=0;i<in.length;i++) in[i]=Double.NaN;

    if(isPainted) return;
    // Drawing the grid first wipes the previous traces.
    offgraphics.drawImage(offscreen_grid,null, 0, 0);
    offgraphics.setStroke(new BasicStroke(2f));
    // There is one color for each index from 0 to 8, so each of up to 9 inputs gets its own color.
    for(int i=0;i<in.length;i++){
      if(i==0) offgraphics.setColor(Color.RED);
      else if(i==1) offgraphics.setColor(Color.GREEN);
      else if(i==2) offgraphics.setColor(Color.BLUE);
      else if(i==3) offgraphics.setColor(Color.CYAN);
      else if(i==4) offgraphics.setColor(Color.MAGENTA);
      else if(i==5) offgraphics.setColor(Color.ORANGE);
      else if(i==6) offgraphics.setColor(Color.PINK);
      else if(i==7) offgraphics.setColor(Color.WHITE);
      else if(i==8) offgraphics.setColor(Color.YELLOW);

      // The history is read in reverse, so the oldest sample is at x=0 and the newest at the right
      // edge.
      for(int x=0;x<valueY[i].size();x++) vy[x]=h_c-((Double)valueY[i].elementAt(valueY[i].size()-1-x)).doubleValue()/sy-dy;
      try{
        // Each segment joins two adjacent columns, so a single sample draws nothing.
        for(int x=0;x<valueY[i].size()-1;x++) offgraphics.draw(new Line2D.Double(x,vy[x],x+1,vy[x+1]));
      } catch(Exception e){}
    }

    try{
      offgraphics.setColor(Color.YELLOW);
      // The current maximum is labeled at the top left and the minimum at the bottom left.
      offgraphics.drawString(max_y+"",3,10);
      offgraphics.drawString(min_y+"",3,h_c-3);
    } catch(Exception e){}
    repaint();
  }

  /**
   * Redraws the same frame as calc but ignores isPainted, so the final state is drawn even if the
   * last calc skipped drawing.
   */
  public void calc_post(){
    offgraphics.drawImage(offscreen_grid,null, 0, 0);
    offgraphics.setStroke(new BasicStroke(2f));
    for(int i=0;i<in.length;i++){
      if(i==0) offgraphics.setColor(Color.RED);
      else if(i==1) offgraphics.setColor(Color.GREEN);
      else if(i==2) offgraphics.setColor(Color.BLUE);
      else if(i==3) offgraphics.setColor(Color.CYAN);
      else if(i==4) offgraphics.setColor(Color.MAGENTA);
      else if(i==5) offgraphics.setColor(Color.ORANGE);
      else if(i==6) offgraphics.setColor(Color.PINK);
      else if(i==7) offgraphics.setColor(Color.WHITE);
      else if(i==8) offgraphics.setColor(Color.YELLOW);

      for(int x=0;x<valueY[i].size();x++) vy[x]=h_c-((Double)valueY[i].elementAt(valueY[i].size()-1-x)).doubleValue()/sy-dy;
      try{
        for(int x=0;x<valueY[i].size()-1;x++) offgraphics.draw(new Line2D.Double(x,vy[x],x+1,vy[x+1]));
      } catch(Exception e){}
    }

    try{
      offgraphics.setColor(Color.YELLOW);
      offgraphics.drawString(max_y+"",3,10);
      offgraphics.drawString(min_y+"",3,h_c-3);
    } catch(Exception e){}
    repaint();
  }

  public void edit_pre(){
    edit_panel=new JPanel(new VerticalFlowLayout());

    tfw.setText(""+w_c);
    tfh.setText(""+h_c);
    // Selects the list entry for the current input count, following the index rule above.
    list_inputs.setSelectedIndex(in.length-2);

    JPanel p0=new JPanel(new BorderLayout());
    JPanel p1=new JPanel(new BorderLayout());
    JPanel p2=new JPanel(new BorderLayout());

    p0.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Width")),BorderLayout.WEST);  p0.add(tfw,BorderLayout.CENTER);
    p1.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Height")),BorderLayout.WEST); p1.add(tfh,BorderLayout.CENTER);
    p2.add(new JLabel("Inputs"),BorderLayout.WEST);                  p2.add(list_inputs,BorderLayout.CENTER);

    edit_panel.add(p0); edit_panel.add(p1); edit_panel.add(p2);
  }

  public void edit_post(){
    try{
      in=new double[list_inputs.getSelectedIndex()+2];
      in_text=new String[in.length];
      out=new double[in.length];
      out_text=new String[in.length];
      out_obj=new Object[in.length];
      out_obj_index=new int[in.length];

      for(int i=0;i<in.length;i++){
        in[i]=Double.NaN;
        in_text[i]="IN"+i;
        out[i]=Double.NaN;
        out_text[i]="OUT"+i;
      }

      try{
        init();
      } catch(Exception e){error(e);}

      // The block is at least 15 px tall per input plus 5; for example, 9 inputs need 140. If
      // either field fails to parse, error is called and the resize is skipped, but the ports have
      // already been rebuilt.
      int h1=Integer.parseInt(tfh.getText());
      int h2=in.length*15+5;
      int hh=Math.max(h1,h2);
      setSize(Integer.parseInt(tfw.getText())+panel_in.getWidth()*2,hh);
      validate(); revalidate();

      // The plot size is read back from the panel after layout, so it reflects what the layout
      // actually gave.
      w_c=panel_c.getWidth();h_c=panel_c.getHeight();
      w=w_c; h=h_c;

      size_visual_w=w_c; size_visual_h=h_c;
      sy=(max_y-min_y)/h_c;
      dy=-min_y/sy;
      // calc_pre reallocates the frame and grid at the new size, discarding all history.
      offscreen=null;calc_pre();
      validate();
    } catch(Exception e){error(e);}
  }
}
