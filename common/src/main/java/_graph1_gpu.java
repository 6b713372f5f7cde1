/*
 * Time graph block that records each input value against simulation time and draws the curve as a
 * blue polyline over a gray grid in an offscreen image. calc_pre must run first: it creates the
 * sample vectors, sizes the image to the panel and tries to build an OpenCL GPU context, queue and
 * kernel. start then appends a time sample and recomputes the horizontal scale, and calc appends
 * the value and rescales vertically. In real-time mode calc redraws every few ticks, mapping all
 * samples to pixels on the GPU or on the host. calc_post frees the OpenCL objects and draws the
 * final curve on the host; both paths compute x/sx+dx and h_c-y/sy-dy.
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

/**
Class _graph1_gpu - a time graph
*
*/
public class _graph1_gpu extends JMCADObject{

  /**
   * offscreen holds the drawn curve shown by paint_info; offscreen_grid is the background built by
   * getImageGrid and copied under every redraw to erase the previous curve.
   */
  private BufferedImage offscreen, offscreen_grid;
  private Graphics2D offgraphics, offgraphics_grid;
  /**
   * valueX gets one time sample per start call and valueY one input value per calc call; index i
   * of both forms one point, and both are recreated in calc_pre.
   */
  private Vector valueX, valueY;
  /**
   * sx and sy are data units per pixel, and dx and dy are pixel offsets that put the minimum at
   * pixel 0; count is the number of calc ticks between real-time redraws and count_i the ticks
   * since the last one.
   */
  private float sx, sy, dx, dy, count, count_i, min_x, min_y, max_x, max_y;
  /**
   * Plot area in pixels; parse and edit_post size the block 40 pixels wider than w_c.
   */
  private int w_c, h_c;
  /**
   * isPainted is true only while paint_info draws, so calc skips a redraw then; isRt enables
   * redrawing inside calc.
   */
  private boolean isPainted=false, isRt=true;

  private JTextField tfw=new JTextField(), tfh=new JTextField();
  /**
   * Real-time checkbox, saved by write as real_time and mirrored into isRt.
   */
  private JCheckBox cb=new JCheckBox(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Display_of_data_in_real_time"), true);
  
  @Override
  public void write(RandomAccessFile file) throws IOException
  {
    // The base fields come first, then three name = value lines that parse reads back.
    super.write(file);
    file.writeBytes("width = "+w_c+"\n");
    file.writeBytes("height = "+h_c+"\n");
    file.writeBytes("real_time = "+cb.isSelected()+"\n");
  }

  @Override
  @SuppressWarnings("empty-statement")
  public void parse(String str) 
  {
    super.parse(str);
    StringTokenizer st=new StringTokenizer(str,"\n");
    while(st.hasMoreTokens())
    {
      try{
        String str1=st.nextToken().trim();
        if(str1.length()==0)continue;
        // Splitting on space, '=', comma and tab turns "width = 150" into the name "width" and the
        // value "150".
        StringTokenizer st1=new StringTokenizer(str1, " =,\t");
        String name=st1.nextToken();
        if(name.equalsIgnoreCase("WIDTH"))
        {
          String value=st1.nextToken();
          try{
            // The block is 40 pixels wider than the plot, so width 150 gives w=190 and w_c=150; if
            // parsing fails, w keeps its old value and w_c still follows it.
            w=Integer.parseInt(value)+40;
          }catch(Exception e)
          {
            error(e);
          }
          w_c=w-40;
        }
        else if(name.equalsIgnoreCase("HEIGHT"))
        {
          String value=st1.nextToken();
          try{
            h=Integer.parseInt(value);
          }catch(Exception e)
          { 
            error(e); 
          }
          h_c=h;
        }
        else if(name.equalsIgnoreCase("REAL_TIME"))
        {
          String value=st1.nextToken();
          try{
            // Boolean yields true only for "true" in any case, so any other text turns real-time
            // off.
            isRt=(new Boolean(value)).booleanValue();
          }catch(Exception e)
          {
            error(e);
          }
          cb.setSelected(isRt);
        }
      }catch(Exception e)
      {
        // A name with no value makes nextToken throw; the error is reported and the loop goes on
        // with the next line.
        error(e);
      }
    }
    try{
      // init rebuilds the block with the w and h just read.
      init();
    }catch(Exception e)
    { 
      error(e);
    }
  }

  public _graph1_gpu()
  {
    super();
    isVisual=true;
    isGeneranor=true;
    ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("The_time_graph:_Y_-_a_variable;_X_-_time_ti");
    // A single input IN is passed straight through to a single output OUT by calc.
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

    // Default size has no extra 40, unlike parse and edit_post.
    w=150;
    h=100;
    w_c=150;
    h_c=100;
    try{
      init();
    }catch(Exception e)
    { 
      e.printStackTrace();
    }
  }

  @Override
  public void paint_info(Graphics g)
  {
    // The flag brackets the draw so that calc does not redraw offscreen at the same moment.
    isPainted=true;
    if(offscreen!=null)g.drawImage(offscreen,0,0,this);
    else g.drawImage(getImageGrid(),0,0,this);
    isPainted=false; 
  }
  
  private BufferedImage getImageGrid()
  {
      // Every call allocates a new w_c×h_c image and stores it in offscreen_grid, so the grid
      // follows the current plot size.
      offscreen_grid = new BufferedImage(w_c, h_c, BufferedImage.TYPE_3BYTE_BGR);
      offgraphics_grid = (Graphics2D)offscreen_grid.getGraphics();

      offgraphics_grid.setColor(panel_c.getBackground());
      offgraphics_grid.fillRect(0, 0, w_c, h_c);
      // сетка
      offgraphics_grid.setColor(Color.gray);
      offgraphics_grid.setStroke(new BasicStroke(1.0f));
      
      // Ten cells per axis: w_c=150 gives d=15 and lines at 0, 15, …, 150; the +1 lets the last
      // line at w_c survive rounding in the summed doubles.
      double d=w_c/10.0;
      for(double i=0;i<=w_c+1;i=i+d)
          offgraphics_grid.draw(new Line2D.Double(i,0,i,h_c));
      d=h_c/10.0;
      for(double i=0;i<=h_c+1;i=i+d)
          offgraphics_grid.draw(new Line2D.Double(0,i,w_c,i));
      
      return offscreen_grid;
  }

  @Override
  public void calc_pre()
  {
    // New vectors on each run drop the samples of the previous run.
    valueX = new Vector();
    valueY = new Vector();
    // A zero panel size means no layout yet, so the stored size is kept.
    if(panel_c.getWidth()!=0) w_c=panel_c.getWidth();
    if(panel_c.getHeight()!=0) h_c=panel_c.getHeight();
    count_i=0;
    // start assigns count afresh each time it runs, so this division holds only until its next
    // call.
    count/=w_c;
    sx=1;
    sy=1;
    // The extremes start at opposite limits so the first sample sets them.
    min_x=Float.MAX_VALUE;
    max_x=Float.MIN_VALUE;
    min_y=Float.MAX_VALUE;
    max_y=-Float.MAX_VALUE;
    valueX.removeAllElements();
    valueY.removeAllElements();
    // The curve image is sized to the plot area just chosen.
    offscreen = (BufferedImage)panel_c.createImage(w_c, h_c);
    offgraphics = (Graphics2D)offscreen.getGraphics();
    
    //Initailize JOCL...
    long[] s=new long[1];
    try{
            // The platform that will be used
            System.out.println("Obtaining platform...");
            // Only the first platform is requested.
            cl_platform_id[] platforms = new cl_platform_id[1];
            CL.clGetPlatformIDs(platforms.length, platforms, null);
            // Initialize the context properties
            cl_context_properties contextProperties = new cl_context_properties();
            contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM,
                    platforms[0]);
            // Create an OpenCL context on a GPU device
            context = CL.clCreateContextFromType(contextProperties, CL.CL_DEVICE_TYPE_GPU, null, null, null);
            // Without a GPU context joclinit stays false and calc and calc_post use only the host
            // transform.
            if (context == null)
            {
                // No context for a GPU device could be created
                System.out.println("Unable to create a OpenCL context.");
                joclinit=false;
                return;
            }
            else System.out.println("Created an OpenCL context on a GPU device.");
            // Enable exceptions and subsequently omit error checks
            CL.setExceptionsEnabled(true);
            // Obtain the list of devices available for the context
            CL.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES, 0, null, s);      
            // The device count is the byte size divided by one handle's size; a list two handles
            // long gives 2, and the queue uses devices[0].
            int numDevices = (int) s[0] / Sizeof.cl_device_id;
            cl_device_id devices[] = new cl_device_id[numDevices];
            CL.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES,
                                       s[0], Pointer.to(devices), null);  
            // Create a command-queue
            commandQueue = CL.clCreateCommandQueue(context, devices[0], 0, null);  
            // Create the program from the source code
            program = CL.clCreateProgramWithSource(context,
                             1, new String[]{ programSource }, null, null);
            // Build the program
            CL.clBuildProgram(program, 0, null, null, null, null);  
            // Create the kernel
            kernel = CL.clCreateKernel(program, "sampleKernel", null);  
        // Set only after every step succeeded; with exceptions now enabled, a failing step jumps
        // to the catch and leaves joclinit unchanged.
        joclinit=true;
  
    }catch(Exception e){
        try{
            System.out.println("JOCL Error!");
            // Only what was created is released: a step that failed left its object unset.
            if(kernel!=null)CL.clReleaseKernel(kernel);
            if(program!=null)CL.clReleaseProgram(program);
            if(commandQueue!=null)CL.clReleaseCommandQueue(commandQueue);
            CL.clReleaseContext(context);
        }catch(Exception e2){
            e2.printStackTrace();
        }
    }
  }

  @Override
  public void calc()
  {
    // Input goes to the output unchanged on every call, even when it is not recorded.
    out[0]=in[0];
    // Infinite inputs are neither stored nor used for scaling.
    if(Double.isInfinite(in[0]))return;
    valueY.addElement(new Float(in[0]));
    min_y=(float)Math.min(min_y, in[0]);
    max_y=(float)Math.max(max_y, in[0]);
    // Vertical scale in data units per pixel, widened as new extremes arrive. With min_y=-5,
    // max_y=5 and h_c=100, sy=0.1 and dy=50. A constant signal has no range; any scale then
    // draws it on the bottom line, so 1 is taken.
    sy=(max_y-min_y)/h_c;
    if(sy==0)sy=1;
    dy=-min_y/sy; 
    // The input is cleared so the next call sees a new value only if one arrives.
    in[0]=Double.NaN; 
    // With real-time off, samples are only collected and calc_post draws them.
    if(!isRt)return;
    // With count=2, calls at count_i 0, 1 and 2 only increment, and the call at count_i 3 redraws
    // and resets, so every fourth call draws.
    if(count<count_i)
    {
      // count_i is not reset, so the next call tries the redraw again.
      if(isPainted) return;
      offgraphics.drawImage(offscreen_grid,null,0,0);
      
      offgraphics.setColor(Color.BLUE);
      offgraphics.setStroke(new BasicStroke(2.0f));
      // Each array is sized from its own vector.
      float[] valueXX=new float[valueX.size()];
      float[] valueYY=new float[valueY.size()];
      // The GPU path copies the vectors into arrays, uploads X, Y and the parameters, runs the
      // kernel and reads the transformed X and Y back into the same arrays.
      if(joclinit){
        for(int i=0; i<valueX.size(); i++)
                      valueXX[i]=((Float)valueX.elementAt(i)).floatValue();
        for(int i=0; i<valueY.size(); i++)
                      valueYY[i]=((Float)valueY.elementAt(i)).floatValue();
        // The order matches the kernel's param indexes: 0=sx, 1=dx, 2=sy, 3=dy, 4=h_c.
        float[] d={sx, dx, sy, dy, h_c};        
          // These pointers serve both for the upload and for the readback that overwrites valueXX
          // and valueYY.
          Pointer pInput = Pointer.to(valueXX);
          Pointer pInput2 = Pointer.to(valueYY);
          Pointer pInput3 = Pointer.to(d);   
          // Allocate the memory, copying the host data into it
          // xmem[0]                      
          cl_mem memObjects[]=new cl_mem[7];
          //param: Pointer hostPtr
          memObjects[0]=CL.clCreateBuffer(context,
                           CL.CL_MEM_COPY_HOST_PTR,
                           Sizeof.cl_float*valueXX.length, pInput, null);
          // ymem[1]
          memObjects[1]=CL.clCreateBuffer(context,
                           CL.CL_MEM_COPY_HOST_PTR,
                           Sizeof.cl_float*valueYY.length, pInput2, null);
          // dmem[2]
          memObjects[2]=CL.clCreateBuffer(context,
                           CL.CL_MEM_COPY_HOST_PTR,
                           Sizeof.cl_float*d.length, pInput3, null);
          // Set the arguments for the kernel
          CL.clSetKernelArg(kernel, 0,
                          Sizeof.cl_mem, Pointer.to(memObjects[0]));
          // Argument indexes 0, 1 and 2 match the kernel parameters X, Y and param.
          CL.clSetKernelArg(kernel, 1,
                          Sizeof.cl_mem, Pointer.to(memObjects[1]));
          CL.clSetKernelArg(kernel, 2,
                      Sizeof.cl_mem, Pointer.to(memObjects[2]));   
          // Set the work-item dimensions
          // One work item per pair, so no item reads past the shorter buffer.
          long[] global_work_size = new long[]{
              (valueXX.length<valueYY.length)?valueXX.length:valueYY.length};
          // With a local size of 1, any global size divides evenly into work groups.
          long[] local_work_size = new long[]{1};   
          // Execute the kernel
          CL.clEnqueueNDRangeKernel(commandQueue, kernel, 1, null,
              global_work_size, local_work_size, 0, null, null);   
          // Read the output data
          // xmem offset=0 global
          // ymem offset=0 global
          //cl_event=null
          CL.clEnqueueReadBuffer(commandQueue, memObjects[0], CL.CL_TRUE, 0,
              valueXX.length*Sizeof.cl_float, pInput, 0, null, null);      
          // Both reads block (CL_TRUE), so the arrays hold pixel coordinates before drawing;
          // elements past the global size come back unchanged.
          CL.clEnqueueReadBuffer(commandQueue, memObjects[1], CL.CL_TRUE, 0,
              valueYY.length*Sizeof.cl_float, pInput2, 0, null, null);
          // release
          CL.clReleaseMemObject(memObjects[0]);
          // Buffers are created and released on each redraw, so none persist between calls.
          CL.clReleaseMemObject(memObjects[1]);
          CL.clReleaseMemObject(memObjects[2]);
      }
      // Without an OpenCL context the arrays are filled on the host, as calc_post does.
      else transform(valueXX,valueYY);
      try{
          
          // Consecutive points are joined; fewer than two points draw nothing.
          for(int i=0;i<valueXX.length-1;i++)
                      offgraphics.draw(new Line2D.Double(valueXX[i], valueYY[i],valueXX[i+1], valueYY[i+1]));
      }catch(Exception e){e.printStackTrace();}
      repaint();
      count_i=0;
    }
    else count_i++;
  }

  /**
        Deallocate memory and free up resources
   */
  @Override
  public void calc_post()
  {     
      //DEALLOCATE OPENCL RESOURCES...
      if(joclinit){
          // Released in reverse order of creation; clearing joclinit keeps a later calc_post from
          // releasing them again.
          CL.clReleaseKernel(kernel);
          CL.clReleaseProgram(program);
          CL.clReleaseCommandQueue(commandQueue);
          CL.clReleaseContext(context);
          kernel=null;program=null;commandQueue=null;
          joclinit=false;
      }
    
    
    // The final curve is drawn whether or not real-time mode was on.
    offgraphics.drawImage(offscreen_grid,null,0, 0);
    offgraphics.setColor(Color.BLUE);
    offgraphics.setStroke(new BasicStroke(2.0f)); 
    // The vectors exist only once calc_pre has run.
    if(valueX==null || valueY==null) return;
    float[] valueXX=new float[valueX.size()];
    float[] valueYY=new float[valueY.size()];
    transform(valueXX,valueYY);
    try{
      for(int i=0;i<valueXX.length-1;i++)
        offgraphics.draw(new Line2D.Double(valueXX[i], valueYY[i],valueXX[i+1], valueYY[i+1]));
    }catch(Exception e){}
    repaint();
  }

  private void transform(float[] valueXX, float[] valueYY)
  {
    // Host version of the kernel mapping, bounded by the shorter vector. With min_y=-5, max_y=5
    // and h_c=100 (sy=0.1, dy=50), the value 0 maps to 100-0-50=50, the middle row; h_c minus is
    // used because pixel rows grow downward.
    for(int i=0;i<valueX.size() && i<valueY.size();i++)
    {
        valueXX[i]=((Float)valueX.elementAt(i)).floatValue()/sx+dx;
        valueYY[i]=h_c-((Float)valueY.elementAt(i)).floatValue()/sy-dy;
    }
  }

  @Override
  public synchronized void start(long time_from, long time_current, long time_sleep)
  {
    // Keeping the low 24 bits holds times where a float stores integers exactly.
    valueX.addElement(new Float(time_current&0xFFFFFF));
    min_x=time_from&0xFFFFFF;
    max_x=time_current&0xFFFFFF;
    // Ticks between redraws in calc. With time_from=1000, time_current=0 and h=100 this gives
    // count=10; calc_pre later divides it by w_c.
    count=(time_from-time_current)/h;
    // dx=-min_x/sx makes x/sx+dx equal (x-min_x)/sx, so min_x lands on pixel 0.
    sx=(max_x-min_x)/w_c;
    dx=-min_x/sx;
  }
  
  @Override
  public void edit_pre() 
  {
    // The fields are refilled from the current state each time the dialog opens.
    edit_panel=new JPanel(new VerticalFlowLayout());
    tfw.setText(""+w_c);
    tfh.setText(""+h_c);
    cb.setSelected(isRt);
    JPanel panel1=new JPanel(new BorderLayout());
    JPanel panel2=new JPanel(new BorderLayout());
    panel1.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Width")),BorderLayout.WEST);
    panel1.add(tfw,BorderLayout.CENTER);
    panel2.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Height")),BorderLayout.WEST);
    panel2.add(tfh,BorderLayout.CENTER);
    edit_panel.add(panel1);
    edit_panel.add(panel2);
    edit_panel.add(cb);
  }

  @Override
  public void edit_post(){
    try{
      // 40 pixels are added to the width as in parse; then the plot size is read back from the
      // laid-out panel.
      setSize(Integer.parseInt(tfw.getText())+40,Integer.parseInt(tfh.getText()));
      validate();revalidate(); 
      w_c=panel_c.getWidth();
      h_c=panel_c.getHeight();
      size_visual_w=w_c; size_visual_h=h_c;
      w=w_c;h=h_c;
      // Scales are recomputed for the new size so the stored samples fit it.
      sx=(max_x-min_x)/w_c;
      dx=-min_x/sx;
      sy=(max_y-min_y)/h_c;
      if(sy==0)sy=1;
      dy=-min_y/sy;
      offscreen = (BufferedImage)panel_c.createImage(w_c, h_c);
      offgraphics = (Graphics2D)offscreen.getGraphics(); 
      // The grid is rebuilt at the new size before calc_post copies it.
      getImageGrid();
      // calc_post redraws the stored samples (and frees any OpenCL objects), and only then does
      // isRt take the checkbox state.
      isRt=false;
      calc_post();
      panel_c.removeAll();
      isRt=cb.isSelected();
      validate();
    }catch(Exception ex){ error(ex); }
  }
  
    //kernel function...
    private static String programSource =
            "__kernel void sampleKernel(__global float *X,"
            + "             __global float *Y,"
            + "             __global float *param){"
            // номера work_items
            + "   int index = get_global_id(0); "
            // обработка
            + "    X[index] = X[index]/param[0]+param[1];"
            + "    Y[index] = param[4] - Y[index]/param[2]-param[3];"
            + "}";

    /**
     * kernel, context, program and commandQueue are created in calc_pre and released in calc_post
     * or its catch; joclinit is true only while they are all usable.
     */
    private cl_kernel kernel;
    //esential objects
    private cl_context context;
    private cl_program program;
    //queue
    private cl_command_queue commandQueue;
    
    //init of JOCL
    private boolean joclinit=false;
    
    
    
}
