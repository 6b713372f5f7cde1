/*
 * Passes its single input to its output and draws a scrolling trace of recent values, converting
 * samples to pixel rows with an OpenCL kernel when a GPU context can be set up and with a plain
 * loop otherwise. calc_pre sizes the buffers to panel_c, resets the range, builds the grid image
 * and then creates the context, queue, program and kernel, setting joclinit only if every step
 * succeeds. Each calc step stores the sample, updates the scale and, on the GPU path, uploads
 * samples and scale parameters, runs one work item per sample and reads the rows back before
 * drawing. calc_post releases the OpenCL objects and redraws on the CPU. write, parse, edit_pre
 * and edit_post persist and change the size.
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

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;

public class _oscillograph_gpu extends JMCADObject{
	/**
	 * Trace image holding the grid, the plotted samples and the range labels; calc and calc_post
	 * paint it, paint_info shows it.
	 */
	private BufferedImage offscreen;
	/**
	 * Grid-only image, copied onto offscreen as the background before each redraw.
	 */
	private BufferedImage offscreen_grid;
	private Graphics2D offgraphics;
	private Graphics2D offgraphics_grid;
	/**
	 * Sample history as floats, newest at index 0, capped at w_c entries; the float form is what
	 * the kernel reads.
	 */
	private Vector<Float> valueY;
	/**
	 * sy is value units per pixel and dy the pixel offset; both are also passed to the kernel.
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
	 * Starts true, so calc records samples but draws nothing until paint_info has run once and
	 * cleared it.
	 */
	private boolean isPainted=true;

	  
	  private JTextField tfw=new JTextField();
	  private JTextField tfh=new JTextField();

	  /**
	   * Appends the drawing size after the superclass data, in the form parse reads back.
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
			  // "width = 150" splits into "width" and "150"; a key with no value throws and is
			  // reported through error.
			  StringTokenizer stparam=new StringTokenizer(txt," =,\t");
			  String key=stparam.nextToken();

			  if (key.equalsIgnoreCase("WIDTH")){
				String value=stparam.nextToken();
				// The stored width is the drawing width plus 40: "width = 150" gives w 190 and w_c
				// 150.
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
	  public _oscillograph_gpu(){
		  // ラベル表示？
		ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("Display_of_data_in_real_time");
		// ビジュアル表示必要
		isVisual=true;
		
		
		// 入力ノード1つの作成
		in=new double[1];
		// NaN marks an input with no value yet; calc resets it after each use.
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
		  // Set for the duration of the copy so calc skips drawing into the image meanwhile.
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
		  // With the strict bound, w_c 150 gives lines at x 0, 15, ..., 135, none on the right or
		  // bottom edge.
		  for(double x=0;x<w_c;x+=w_c/10.0){
			  offgraphics_grid.draw(new Line2D.Double(x,0,x,h_c));
		  }
		  for(double y=0;y<h_c;y+=h_c/10.0){
			  offgraphics_grid.draw(new Line2D.Double(0,y,w_c,y));
		  }
		  return offscreen_grid;
	  }

	  // 計算準備
	  public void calc_pre(){
		valueY=new Vector<Float>();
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
		// The grid is rebuilt before the context setup, so a run without a GPU has it too.
		getImageGrid();
		long paramSize[] = new long[1];
		try {
			cl_platform_id platforms[] = new cl_platform_id[1];
			// Only the first platform is fetched and used.
			CL.clGetPlatformIDs(platforms.length, platforms, null);
			cl_context_properties props = new cl_context_properties();
			props.addProperty(CL.CL_CONTEXT_PLATFORM, platforms[0]);
			// Only GPU devices are requested; a null context leaves joclinit false and calc on the
			// CPU path.
			context = CL.clCreateContextFromType(props, CL.CL_DEVICE_TYPE_GPU, null, null, null);
			if (context==null) {joclinit=false;return;}
			// From here a failing OpenCL call throws, which the catch below handles.
			CL.setExceptionsEnabled(true);
			CL.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES,0, null, paramSize);
			// The query returns the device list size in bytes, so dividing by the handle size
			// gives the device count; the queue uses the first device.
			int numDevices = (int) paramSize[0]/ Sizeof.cl_device_id;
			cl_device_id devices[] = new cl_device_id[numDevices];
			CL.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES,paramSize[0], Pointer.to(devices), null);
			commandQueue = CL.clCreateCommandQueue(context, devices[0], 0, null);
			// The kernel name looked up next must match the function name in programSource.
			program = CL.clCreateProgramWithSource(context,1, new String[]{programSource}, null, null);
			CL.clBuildProgram(program, 0, null, null, null, null);
			kernel = CL.clCreateKernel(program, "sampleKernel", null);	
			joclinit=true;
		}catch(Exception e){
			// Any failure during setup releases whatever was created and leaves joclinit
			// false, so calc falls back to the CPU loop.
			try{
				System.out.println("JOCL Error!");
				// Only what was created is released: a step that failed left its object unset.
				if(kernel!=null)CL.clReleaseKernel(kernel);
				if(program!=null)CL.clReleaseProgram(program);
				if(commandQueue!=null)CL.clReleaseCommandQueue(commandQueue);
				CL.clReleaseContext(context);
			}catch(Exception e2){e2.printStackTrace();}
		}
	  }
	  /**
	   * True only after every setup step in calc_pre succeeds; calc picks its branch on it and
	   * calc_post clears it.
	   */
	  private boolean joclinit=false;
	  private cl_kernel kernel;
	  private cl_context context;
	  private cl_program program;
	  private cl_command_queue commandQueue;
	  // 各サンプル値を画面上のY座標に変換するカーネル
	  private static String programSource = 
	   "__kernel void sampleKernel(__global float *Y, __global  float *param) "
	     + "{ "
	     + "int index = get_global_id(0);  "
	     + " Y[index]=param[0]-Y[index]/param[1]-param[2]; "
	     + "} ";
	  
	  // 計算・描画
	  public void calc(){
	  	// The input passes to the output even when it is infinite and not plotted.
	  	out[0] = in[0];
		if(Double.isInfinite(in[0]))return;
			
	  	// The newest sample goes to the front; setSize then drops the oldest entries beyond w_c.
	  	valueY.insertElementAt(new Float(in[0]),0);
		if (valueY.size()>w_c) {
			valueY.setSize(w_c);
			valueY.trimToSize();
		}
		min_y=(Math.min(min_y,in[0]));
		max_y=(Math.max(max_y,in[0]));
		sy=(max_y-min_y)/(h_c-4);
		// A constant signal has no range; any scale then plots it at min_y, so 1 is taken.
		if(sy==0)sy=1;
		// The plotted row is h_c - 2 - (v - min_y)/sy: for min 0, max 10 and h_c 104, sy is 0.1
		// and dy 2, so v 10 lands at y 2 and v 0 at y 102.
		dy=-(min_y)/sy+2;
		
		in[0]=Double.NaN;
		// While painting, the sample is still recorded and only the drawing is skipped.
		if (isPainted) return;
		offgraphics.drawImage(offscreen_grid,null,0,0);
        offgraphics.setColor(Color.GREEN);
		offgraphics.setStroke(new BasicStroke(2));
		int last=valueY.size()-1;
		// The oldest sample goes first, so the array index equals the pixel column.
		float[] values=new float[valueY.size()];
		for(int k=0;k<valueY.size();k++){
			values[k]=valueY.elementAt(last-k);
		}
		if(joclinit) {
			float[] params=new float[3];
			// The order h_c, sy, dy must match param[0], param[1] and param[2] in the kernel.
			params[0]=h_c;
			params[1]=(float)sy;
			params[2]=(float)dy;
			
			Pointer srcDataPointer= Pointer.to(values);
			Pointer params_=Pointer.to(params);
			cl_mem[] memObject = new cl_mem[2];
			// USE_HOST_PTR buffers wrap the Java arrays; both are created, used and released
			// within this one step.
			memObject[0] = CL.clCreateBuffer(context,CL.CL_MEM_USE_HOST_PTR,Sizeof.cl_float * values.length, srcDataPointer, null);
			memObject[1] = CL.clCreateBuffer(context,CL.CL_MEM_USE_HOST_PTR,Sizeof.cl_float * params.length, params_, null);
			CL.clSetKernelArg(kernel, 0,Sizeof.cl_mem, Pointer.to(memObject[0]));
			CL.clSetKernelArg(kernel, 1,Sizeof.cl_mem, Pointer.to(memObject[1]));
			long globalWorkSize[] = new long[]{ values.length};
			long localWorkSize[] = new long[]{ 1 };
			// One work item per sample, each in its own work group of size 1.
			CL.clEnqueueNDRangeKernel(commandQueue, kernel, 1,null, globalWorkSize, localWorkSize,0, null, null);

			// The blocking read (CL_TRUE) writes the converted rows back into values before the
			// drawing below uses them.
			CL.clEnqueueReadBuffer(commandQueue, memObject[0],CL.CL_TRUE,0,values.length*Sizeof.cl_float,srcDataPointer, 0, null,null);
			CL.clReleaseMemObject(memObject[0]);
			CL.clReleaseMemObject(memObject[1]);
		}else {	
			// The CPU fallback applies the kernel's formula to the same oldest-first order.
			for(int k=0;k<valueY.size();k++){
				values[k]=(float) (h_c-valueY.elementAt(last-k)/sy-dy);
			}
		}
		
		try{
		  // Draws one segment between each pair of adjacent columns; a single sample draws none.
		  for(int k=0;k<values.length-1;k++){
			offgraphics.draw(new Line2D.Double(k,values[k],k+1,values[k+1]));
		  }
		  offgraphics.setColor(Color.YELLOW);
		  offgraphics.drawString(max_y+"",3,10);
		  offgraphics.drawString(min_y+"",3,h_c-3);
		  
		}catch(Exception e){}
		repaint();
	  }

	  // 計算後処理
	  public void calc_post(){
		  // OpenCL objects are freed at the end of every run and joclinit is cleared, so a next
		  // run whose setup fails takes the CPU path; calc_pre recreates them.
		  if(joclinit) {
			  CL.clReleaseKernel(kernel);
			  CL.clReleaseProgram(program);
			  CL.clReleaseCommandQueue(commandQueue);
			  CL.clReleaseContext(context);
			  kernel=null;program=null;commandQueue=null;
			  joclinit=false;
		  }
	  	// This redraw runs after the release, so it always uses the CPU formula, here in double
	  	// precision.
	  	offgraphics.drawImage(offscreen_grid,null,0,0);
        offgraphics.setColor(Color.GREEN);
		offgraphics.setStroke(new BasicStroke(2));
		if (valueY==null) return;
		int last=valueY.size()-1;
			double[] values=new double[valueY.size()];
		for(int k=0;k<valueY.size();k++){
			values[k]=(h_c-valueY.elementAt(last-k)/sy-dy);
		}
		try{
		  for(int k=0;k<valueY.size()-1;k++){
			offgraphics.draw(new Line2D.Double(k,values[k],k+1,values[k+1]));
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
		// The fields start with the current drawing size; edit_post reads them back.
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
				// The component width is the entered width plus twice panel_in's width;
				// non-numeric text throws before anything changes and is reported through error.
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
				// calc_pre then rebuilds the buffers at the new size, clears the history and sets
				// up OpenCL again.
				offscreen=null;
				calc_pre();
				validate();
			}catch(Exception e){
				error(e);
			}
	  }
}
