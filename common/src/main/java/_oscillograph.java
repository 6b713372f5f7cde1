/*
 * Passes its single input straight to its output and draws a scrolling trace of recent input
 * values on an offscreen image. calc_pre sizes the buffers to panel_c, resets the value range and
 * builds the grid image. Each calc step then stores the value at the head of a history capped at
 * the panel width, widens the running min/max, recomputes the scale and redraws grid, trace and
 * range labels. calc_post repeats that redraw after the run, and paint_info copies the result to
 * the screen. write and parse persist the size, which edit_pre and edit_post let the user change.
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _oscillograph extends JMCADObject{
	/**
	 * Trace image holding the grid, the plotted samples and the range labels; calc and calc_post
	 * paint it, paint_info shows it.
	 */
	private BufferedImage offscreen;
	/**
	 * Grid-only image, copied onto offscreen as the background before each redraw of the trace.
	 */
	private BufferedImage offscreen_grid;
	private Graphics2D offgraphics;
	private Graphics2D offgraphics_grid;
	/**
	 * Sample history with the newest value at index 0, capped at w_c entries so each sample maps
	 * to one pixel column.
	 */
	private Vector valueY;
	/**
	 * sy is value units per pixel and dy the pixel offset, together placing min_y and max_y inside
	 * the drawing height.
	 */
	private double sy;
	private double min_y;
	private double max_y;
	private double dy;
	

	/**
	 * Drawing area size, refreshed from panel_c whenever that panel reports a non-zero size.
	 */
	private int w_c;
	private int h_c;
	/**
	 * True while paint_info copies the image, so calc does not draw into it at the same time.
	 */
	private boolean isPainted=false;
	/**
	 * Pixel y of each stored sample by x column; sized w_c in calc_pre, and the history cap keeps
	 * the index within it.
	 */
	private double vy[];

	  
	  private JTextField tfw=new JTextField();
	  private JTextField tfh=new JTextField();	 

	  /**
	   * Appends the drawing size after the superclass data, in the "key = value" form parse reads
	   * back.
	   */
	  public void write(RandomAccessFile out) throws IOException{
		  super.write(out);
		  out.writeBytes("width = "+w_c+"\n");
		  out.writeBytes("height = "+h_c+"\n");
	  }
	  
	  public void parse(String data){
		  super.parse(data);
	        StringTokenizer st=new StringTokenizer(data,"\n");
		  while(st.hasMoreTokens()){
			try{  
			  String txt=st.nextToken().trim();
			  if (txt.length()==0) continue;
			  // Splitting on spaces, '=', ',' and tabs turns "width = 150" into the tokens "width"
			  // and "150"; a key with no value throws and is reported through error.
			  StringTokenizer stparam=new StringTokenizer(txt," =,\t");
			  String key=stparam.nextToken();

			  if (key.equalsIgnoreCase("WIDTH")){
				String value=stparam.nextToken();
				// The stored width is the drawing width plus 40: "width = 150" gives w 190 and w_c
				// 150. If the number does not parse, w keeps its value and w_c is derived from it.
				try{w=Integer.parseInt(value)+40;}catch(Exception e){error(e);}
				w_c=w-40;
				continue;
			  }
			  if (key.equalsIgnoreCase("HEIGHT")){
				String value=stparam.nextToken();
				try{h=Integer.parseInt(value);}catch(Exception e){error(e);}
				h_c=h;
				continue;
			  }

			}catch(Exception e){error(e);}
		  }
		  try{
			  // init runs once after all lines are read, so the loaded size takes effect.
			  init();
		  }catch(Exception e){
			error(e);
		  }
	  }

	  // コンストラクタ
	  public _oscillograph(){
		  // ラベル表示？
		ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("Display_of_data_in_real_time");
		// ビジュアル表示必要
		isVisual=true;
		
		
		// 入力ノード1つの作成
		in=new double[1];
		// NaN marks an input with no value yet; calc resets it to NaN after each use.
		in[0]=Double.NaN;
		in_text=new String[1];		
		in_text[0]="IN";
		
		// 出力ノード1つの作成
		out=new double[1];
		out[0]=Double.NaN;
		out_text=new String[1];		
		out_text[0]="OUT";

		// カスタムノードはなし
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


	  // 部品ごとに書き換え
	  public void paint_info(Graphics g){
		  isPainted=true;
		  if (offscreen!=null){
			  g.drawImage(offscreen,0,0,this);
		  }else{
			  // Before the first run there is no trace image, so the bare grid is shown.
			  g.drawImage(getImageGrid(),0,0,this);
		  }
		  isPainted=false;
	  }
	  private BufferedImage getImageGrid(){
	  		// A zero panel size keeps the last known size.
	  		if (panel_c.getWidth()!=0){
	  			w_c=panel_c.getWidth();
			}
			if (panel_c.getHeight()!=0){
				h_c=panel_c.getHeight();
			}
			
		  offscreen_grid = new BufferedImage(w_c, h_c,  BufferedImage.TYPE_3BYTE_BGR);
		  offgraphics_grid= (Graphics2D) offscreen_grid.getGraphics();
		  offgraphics_grid.clearRect(0,0,w_c,h_c);
		  offgraphics_grid.setColor(Color.gray);
          offgraphics_grid.setStroke(new BasicStroke(1));
		  // The step is a tenth of the size, a fraction below 10 pixels.
		  for(double x=0;x<=w_c+1;x+=w_c/10.0){
			  offgraphics_grid.draw(new Line2D.Double(x,0,x,h_c));
		  }
		  for(double y=0;y<=h_c+1;y+=h_c/10.0){
			  offgraphics_grid.draw(new Line2D.Double(0,y,w_c,y));
		  }
		  return offscreen_grid;
	  }

	  // 計算準備
	  public void calc_pre(){
		valueY=new Vector();
	  	if (panel_c.getWidth()!=0){
			w_c=panel_c.getWidth();
		}
		if (panel_c.getHeight()!=0){
			h_c=panel_c.getHeight();
		}
		sy=1;
		// The range starts inverted so the first sample sets both min_y and max_y.
		min_y=Double.MAX_VALUE;
		max_y=-Double.MAX_VALUE;
		valueY.removeAllElements();
		offscreen = new BufferedImage(w_c, h_c,BufferedImage.TYPE_3BYTE_BGR);
		offgraphics = (Graphics2D) offscreen.getGraphics();
		vy=new double[w_c];
		
		getImageGrid();
	  }
	  
	  // 計算・描画
	  public void calc(){
	  	// The input passes to the output even when it is infinite and not plotted.
	  	out[0] = in[0];
		if(Double.isInfinite(in[0]))return;
			
	  	// The newest sample goes to the front; setSize then drops the oldest entries beyond w_c.
	  	valueY.insertElementAt(Double.valueOf(in[0]),0);
		if (valueY.size()>w_c) {
			valueY.setSize(w_c);
			valueY.trimToSize();
		}
		min_y=(Math.min(min_y,in[0]));
		max_y=(Math.max(max_y,in[0]));
		// Scale maps the value range onto the panel height less a 2-pixel margin top and bottom;
		// e.g. min -1, max 1, h_c 104 gives sy 0.02 units per pixel. With one sample, or all
		// samples equal, there is no range; any scale then plots the signal at min_y, so 1 is taken.
		sy=(max_y-min_y)/(h_c-4);
		if(sy==0)sy=1;
		// With dy = 2 - min_y/sy the plotted y is h_c - 2 - (v - min_y)/sy: in the example above
		// dy is 52, so v 1 lands at y 2 and v -1 at y 102.
		dy=-(min_y)/sy+2;
		
		in[0]=Double.NaN;
		// While paint_info is copying, the sample is still recorded and only the drawing is
		// skipped.
		if (isPainted) return;
		offgraphics.drawImage(offscreen_grid,null,0,0);
        offgraphics.setColor(Color.GREEN);
		offgraphics.setStroke(new BasicStroke(2));
		int last=valueY.size()-1;
		for(int k=0;k<valueY.size();k++){
			// Reading from the end of the history puts the oldest sample at x 0 and the newest at
			// x size-1, so the trace scrolls left.
			vy[k]=(h_c-((Double)valueY.elementAt(last-k)).doubleValue()/sy-dy);
		}
		try{
		  for(int k=0;k<valueY.size()-1;k++){
			offgraphics.draw(new Line2D.Double(k,vy[k],k+1,vy[k+1]));
		  }
		  
		  offgraphics.setColor(Color.YELLOW);

		  // max_y is labelled at the top-left, min_y just above the bottom edge.
		  offgraphics.drawString(max_y+"",3,10);
		  offgraphics.drawString(min_y+"",3,h_c-3);
		  
		}catch(Exception e){}
		repaint();
	  }

	  // 計算後処理
	  public void calc_post(){
	  	// Repeats calc's redraw once after the run, so the final trace appears even if the last
	  	// steps skipped drawing.
	  	offgraphics.drawImage(offscreen_grid,null,0,0);
        offgraphics.setColor(Color.GREEN);
		offgraphics.setStroke(new BasicStroke(2));
		if (valueY==null) return;
		int last=valueY.size()-1;
		for(int k=0;k<valueY.size();k++){
			vy[k]=(h_c-((Double)valueY.elementAt(last-k)).doubleValue()/sy-dy);
		}
		try{
		  for(int k=0;k<valueY.size()-1;k++){
			offgraphics.draw(new Line2D.Double(k,vy[k],k+1,vy[k+1]));
		  }
		  
		  offgraphics.setColor(Color.YELLOW);

		  offgraphics.drawString(max_y+"",3,10);
		  offgraphics.drawString(min_y+"",3,h_c-3);
		  
		}catch(Exception e){}
		repaint();
	  }
	  
	  // オシロスコープ編集ダイアログを開く直前で呼ばれます
	  public void edit_pre(){
		// パネルの作成
		edit_panel=new JPanel(new VerticalFlowLayout());
		// 幅と高さの入力欄を追加
		tfw.setText(w_c+"");
		tfh.setText(h_c+"");
		JPanel pw=new JPanel(new BorderLayout());
		JPanel ph=new JPanel(new BorderLayout());
		pw.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Width")),BorderLayout.WEST);
		pw.add(tfw, BorderLayout.CENTER);
		ph.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Height")),BorderLayout.WEST);
		ph.add(tfh, BorderLayout.CENTER);
		edit_panel.add(pw);
		edit_panel.add(ph);
	  }

	  // 編集内容を反映する
	  public void edit_post(){
	  		try{
				// The component width is the entered width plus twice panel_in's width; a
				// non-numeric entry throws before anything changes and is reported through error.
				setSize(Integer.parseInt(tfw.getText())+panel_in.getWidth()*2,Integer.parseInt(tfh.getText()));
				validate();
				revalidate();
				// After layout, the actual panel_c size becomes both the drawing size and the
				// saved size.
				w_c=panel_c.getWidth();
				h_c=panel_c.getHeight();
				w=w_c;
				h=h_c;
				size_visual_w=w_c;
				size_visual_h=h_c;
				   sy=(max_y-min_y)/(h_c);
					dy=-(min_y)/sy;
				// calc_pre then builds new buffers at the new size and clears the history.
				offscreen=null;
				calc_pre();
				validate();
			}catch(Exception e){
				error(e);
			}
	  }
}
