/*
 * Holds one loaded model as a panel of JMCADObject components, loads it from a sectioned text
 * file, draws the wires between component contacts and runs the model on a background thread.
 * Document_Open builds the components, reads the header settings and then turns each textual
 * output link into a target object and input index. Document_Calc starts or stops a worker that
 * resets inputs, calls calc_pre, ticks every generator component at the time_sleep interval until
 * stopped, then calls calc_post. The GUI thread and the worker share isCalc and tsolve. Visual
 * mode moves and resizes visual components, hides the rest and stops wire drawing.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JMCADRTCDocument extends JPanel {
	public String doc_name="";//Model Name
	public String doc_autor="";//Model Autor
	public String doc_info="";//Model Information
	private boolean isVisual=false;//Visual Mode?
	private String file_name=null;//Model Name File
	private int x=0,y=0;
	/**
	 * Written by the GUI thread and read by the worker on every tick, so it is volatile. The
	 * worker only clears it when it is still the current run.
	 */
	private volatile boolean isCalc=false;
	public long time_from=0,time_to=0;
	/**
	 * Milliseconds to sleep before each generator tick. A value of 0 or less skips the sleep, and
	 * it is also passed to every generator's start call.
	 */
	public long time_sleep=10;//CPU STOP Time
	public long time_current=0;
	public long time_debug=500;
	//Model Window
	public int window_x=0,window_y=0,window_w=500,window_h=400;
	//Visual Model Window
	public int window_visual_x=0,window_visual_y=0,window_visual_w=0,window_visual_h=0;
	public boolean window_max=false;//Model Window Maximum?
	public boolean window_visual_max=false;//Visual Model Window Maximum?
	/**
	 * The worker of the most recent run. A worker keeps ticking only while it is still this one.
	 */
	private volatile Thread tsolve;
	public JMCADRTCDocument() {
		try {
			// A null layout keeps each component at the bounds it sets itself. A double click
			// anywhere on the empty panel opens the model settings.
			setLayout(null);
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					if (event.getClickCount()==2)
						setConfig();
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void Document_Calc_Stop() {
		isCalc=false;
	}
	/**
	 * Acts as a toggle. When a run is active, this call only clears the flag, and the worker then
	 * leaves its loop, calls calc_post and logs the times.
	 */
	public void Document_Calc() {
		if (isCalc) {
			System.out.println("*** Interrupted Calc *** "+(file_name==null?"":file_name));
			isCalc=false;
		}else {
			isCalc=true;
			// A run stopped a moment ago may still be in its tick or calc_post: the new worker
			// waits for it, and it leaves isCalc to the new run.
			final Thread last=tsolve;
			tsolve=new Thread() {
				// This field initializer runs on the calling thread while the worker is created,
				// so the run uses the components present at start. Components added later are not
				// ticked.
				Component[] comp=getComponents();
				Component[] comp_gen;
				int comp_count=0;
				public void run() {
					if (last!=null) try {
						last.join();
					}catch(InterruptedException e) {}
					//Collect the signal generators
					for (int i=0;i<comp.length;i++)
						if (((JMCADObject)comp[i]).isGeneranor==true)
							comp_count++;
					// The first pass counts the generators so the array can be sized exactly. The
					// second pass fills it in panel order.
					comp_gen=new Component[comp_count];
					comp_count=0;
					for (int i=0;i<comp.length;i++)
						if (((JMCADObject)comp[i]).isGeneranor==true) {
							comp_gen[comp_count]=comp[i];
							comp_count++;
						}
					time_from=System.currentTimeMillis();
					System.out.println("Start Time:	"+time_from+" ms ("+(file_name==null?"":file_name)+")");
					for (int i=0;i<comp.length;i++) {
						JMCADObject comp_obj=(JMCADObject)comp[i];
						// Every input starts as NaN before calc_pre, so values left from a
						// previous run do not leak into this one.
						for (int ii=0;ii<comp_obj.in.length;ii++) comp_obj.in[ii]=Double.NaN;
						comp_obj.calc_pre();
					}
					// The tsolve check ends an older worker once a newer run has replaced it, even
					// though the new run has set isCalc back to true.
					while (isCalc&&tsolve==this) {
						if (time_sleep>0) try {
							Thread.sleep(time_sleep);
						}catch(Exception e) {}
						time_current=System.currentTimeMillis();
						for (int i=0;i<comp_gen.length;i++) {
							// The flag is checked again between generators, so a stop takes effect
							// inside a tick rather than after all generators have run.
							if (isCalc) ((JMCADObject)comp_gen[i]).start(time_from,time_current,time_sleep);
							else break;
						}
					}
					for (int i=0;i<comp.length;i++)
						((JMCADObject)comp[i]).calc_post();
					time_to=System.currentTimeMillis();
					System.out.println("Stop Time:	"+time_to+" ms ("+(file_name==null?"":file_name)+")");
					System.out.println("Calc Time:	"+(time_to-time_from)+" ms ("+(file_name==null?"":file_name)+")");
					System.out.println("*** End Calc *** "+(file_name==null?"":file_name));
					// When a newer run has already started, isCalc belongs to it and must stay
					// set.
					if (tsolve==this) isCalc=false;
				}
			};
			tsolve.setPriority(Thread.MIN_PRIORITY);
			tsolve.start();
			System.out.println("*** Start Calc *** "+(file_name==null?"":file_name));
		}
	}
	public void Document_Clear_Selected() {
		Component[] comp=getComponents();
		for (int i=0;i<comp.length;i++) {
			((JMCADObject)comp[i]).isSelected=false;
			((JMCADObject)comp[i]).clear_in();
			((JMCADObject)comp[i]).clear_out();
			comp[i].repaint();
		}
		repaint();
	}
	public boolean Document_isCalc() {
		return isCalc;
	}
	public boolean Document_isVisual() {
		return isVisual;
	}
	public void Document_setVisual(boolean isVisual) {
		this.isVisual=isVisual;
		Component[] comp=getComponents();
		Color cl=new JPanel().getBackground();
		for (int i=0;i<comp.length;i++) {
			JMCADObject co=(JMCADObject)comp[i];
			if (co.isVisual) {//Visual Components
				// Adds 10 px of width for each side that has contacts. For example, a component
				// with inputs and outputs and a visual width of 100 is sized 120 wide.
				int size_px=0;
				if (co.in.length>0) size_px+=10;
				if (co.out.length>0) size_px+=10;
				//Visual ENABLE
				co.panel_in.removeAll();
				co.panel_out.removeAll();
				co.panel_in.setBackground(cl);
				co.panel_out.setBackground(cl);
				co.panel_c.setBackground(cl);
				Component[] comp1=co.panel_c.getComponents();
				for (int ii=0;ii<comp1.length;ii++) comp1[ii].setBackground(cl);
				comp1=co.getComponents();
				for (int ii=0;ii<comp1.length;ii++) comp1[ii].setBackground(cl);
				co.setBackground(cl);
				//Visual Coordinate Setting
				co.setLocation(co.position_visual_x,co.position_visual_y);
				co.w=co.size_visual_w;
				co.h=co.size_visual_h;
				co.setSize(co.size_visual_w+size_px,co.size_visual_h);
			}else {//NonVisual Components
				// Non-visual components are hidden in visual mode and shown again when it is
				// switched off.
				co.setVisible(!isVisual);
			}
		}
		//Background
		this.setBackground(cl);
		Document_Clear_Selected();
	}
	/**
	 * The class is looked up without being initialized, through this class's loader. asSubclass
	 * throws if the class is not a JMCADObject, and the component is then built with its
	 * no-argument constructor.
	 */
	private static JMCADObject newComponent(String className) throws Exception {
		Class<?> c=Class.forName(className,false,JMCADRTCDocument.class.getClassLoader());
		return c.asSubclass(JMCADObject.class).newInstance();
	}
	/**
	 * Returns an empty document when the file does not exist or when reading fails, and returns
	 * null when a setting line cannot be parsed. The component links are resolved only after every
	 * section has been read, because a link can point to a component defined later in the file.
	 */
	public static JMCADRTCDocument Document_Open(String path) {
		JMCADRTCDocument doc=new JMCADRTCDocument();
		RandomAccessFile raf=null;
		try {
			if (new File(path).exists()==false) return doc;
			raf=new RandomAccessFile(path,"r");
			String temp=null;
			doc.doc_name="";
			String line="";
			// Lines are gathered into temp until the next line starting with "[". The finished
			// section is then handled, so each section is processed one step late and the last one
			// after the loop.
			while ((line=raf.readLine())!=null) {
				if (line.startsWith("[")) {
					if (temp!=null&&temp.startsWith("[")) {
						//Component section: [Id] = ClassName
						StringTokenizer stt=new StringTokenizer(temp,"[] =\t");
						String id=stt.nextToken();
						JMCADObject obj=newComponent(stt.nextToken());
						obj.Id=id;
						if (doc.Document_isVisual()) obj.setVisible(obj.isVisual);
						obj.parse(temp);
						doc.add(obj);
					}else
						if (temp!=null) {//Parsing
							StringTokenizer st=new StringTokenizer(temp,"\n");
							while (st.hasMoreTokens()) {
								try {
									temp=st.nextToken().trim();
									if (temp.length()!=0) {
										StringTokenizer st_string=new StringTokenizer(temp," =\t");
										String key=st_string.nextToken();
										//Signal Generator Time Sleep Parsing
										if (key.equalsIgnoreCase("TIME_SLEEP")) {
											doc.time_sleep=Integer.parseInt(st_string.nextToken());
										}
										//MCAD Window coordinate and size Parsing
										else if (key.equalsIgnoreCase("WINDOW_BOUNDS")) {
											doc.window_x=Integer.parseInt(st_string.nextToken());
											doc.window_y=Integer.parseInt(st_string.nextToken());
											doc.window_w=Integer.parseInt(st_string.nextToken());
											doc.window_h=Integer.parseInt(st_string.nextToken());
										}
										//Visual MCAD Window coordinate and size Parsing
										else if (key.equalsIgnoreCase("WINDOW_VISUAL_BOUNDS")) {
											doc.window_visual_x=Integer.parseInt(st_string.nextToken());
											doc.window_visual_y=Integer.parseInt(st_string.nextToken());
											doc.window_visual_w=Integer.parseInt(st_string.nextToken());
											doc.window_visual_h=Integer.parseInt(st_string.nextToken());
										}
										else if (key.equalsIgnoreCase("TIME_DEBUG"))
											doc.time_debug=Integer.parseInt(st_string.nextToken());
										else if (key.equalsIgnoreCase("WINDOW_MAXIMUM"))
											doc.window_max=Boolean.parseBoolean(st_string.nextToken());
										else if (key.equalsIgnoreCase("WINDOW_VISUAL_MAXIMUM"))
											doc.window_visual_max=Boolean.parseBoolean(st_string.nextToken());
										//Model Name
										else if (key.equalsIgnoreCase("NAME")) {
											// Takes the rest of the line, including any later '='
											// or spaces, and drops everything up to the first '='.
											// readLine maps each byte to one char, so getBytes
											// with ISO8859_1 recovers the raw bytes, which are
											// then decoded as Cp1251.
											doc.doc_name=st_string.nextToken("");
											doc.doc_name=doc.doc_name.substring(doc.doc_name.indexOf("=")+1).trim();
											doc.doc_name=new String(doc.doc_name.getBytes("ISO8859_1"),"Cp1251");//CP1251
										}
										//Model Autor
										else if (key.equalsIgnoreCase("AUTOR")) {
											doc.doc_autor=st_string.nextToken("");
											doc.doc_autor=doc.doc_autor.substring(doc.doc_autor.indexOf("=")+1).trim();
											doc.doc_autor=new String(doc.doc_autor.getBytes("ISO8859_1"),"Cp1251");//CP1251
										}
										//Model Information
										else if (key.equalsIgnoreCase("INFO")) {
											doc.doc_info=st_string.nextToken("");
											doc.doc_info=doc.doc_info.substring(doc.doc_info.indexOf("=")+1).trim();
											doc.doc_info=new String(doc.doc_info.getBytes("ISO8859_1"),"Cp1251");//CP1251
										}
									}
								}catch(Exception e) {
									// Any bad setting line, such as a non-numeric TIME_SLEEP,
									// abandons the whole open and returns null.
									return null;
								}
							}
						}
					temp=line;
				}
				else temp+="\n"+line;
			}
			// The trailing section is a component, or the header when the model has no components.
			if (temp!=null&&temp.startsWith("[")) {
				//Component section: [Id] = ClassName
				StringTokenizer stt=new StringTokenizer(temp,"[] =\t");
				String id=stt.nextToken();
				JMCADObject obj=newComponent(stt.nextToken());
				obj.Id=id;
				if (doc.Document_isVisual()) obj.setVisible(obj.isVisual);
				obj.parse(temp);
				doc.add(obj);
			}else if (temp!=null) {//Parsing
				StringTokenizer st=new StringTokenizer(temp,"\n");
				while (st.hasMoreTokens()) {
					try {
						temp=st.nextToken().trim();
						if (temp.length()!=0) {
							StringTokenizer st_string=new StringTokenizer(temp," =\t");
							String key=st_string.nextToken();
							//Signal Generator Time Sleep Parsing
							if (key.equalsIgnoreCase("TIME_SLEEP")) {
								doc.time_sleep=Integer.parseInt(st_string.nextToken());
							}
							//MCAD Window coordinate and size Parsing
							else if (key.equalsIgnoreCase("WINDOW_BOUNDS")) {
								doc.window_x=Integer.parseInt(st_string.nextToken());
								doc.window_y=Integer.parseInt(st_string.nextToken());
								doc.window_w=Integer.parseInt(st_string.nextToken());
								doc.window_h=Integer.parseInt(st_string.nextToken());
							}
							//Visual MCAD Window coordinate and size Parsing
							else if (key.equalsIgnoreCase("WINDOW_VISUAL_BOUNDS")) {
								doc.window_visual_x=Integer.parseInt(st_string.nextToken());
								doc.window_visual_y=Integer.parseInt(st_string.nextToken());
								doc.window_visual_w=Integer.parseInt(st_string.nextToken());
								doc.window_visual_h=Integer.parseInt(st_string.nextToken());
							}
							else if (key.equalsIgnoreCase("TIME_DEBUG"))
								doc.time_debug=Integer.parseInt(st_string.nextToken());
							else if (key.equalsIgnoreCase("WINDOW_MAXIMUM"))
								doc.window_max=Boolean.parseBoolean(st_string.nextToken());
							else if (key.equalsIgnoreCase("WINDOW_VISUAL_MAXIMUM"))
								doc.window_visual_max=Boolean.parseBoolean(st_string.nextToken());
							//Model Name
							else if (key.equalsIgnoreCase("NAME")) {
								doc.doc_name=st_string.nextToken("");
								doc.doc_name=doc.doc_name.substring(doc.doc_name.indexOf("=")+1).trim();
								doc.doc_name=new String(doc.doc_name.getBytes("ISO8859_1"),"Cp1251");//CP1251
							}
							//Model Autor
							else if (key.equalsIgnoreCase("AUTOR")) {
								doc.doc_autor=st_string.nextToken("");
								doc.doc_autor=doc.doc_autor.substring(doc.doc_autor.indexOf("=")+1).trim();
								doc.doc_autor=new String(doc.doc_autor.getBytes("ISO8859_1"),"Cp1251");//CP1251
							}
							//Model Information
							else if (key.equalsIgnoreCase("INFO")) {
								doc.doc_info=st_string.nextToken("");
								doc.doc_info=doc.doc_info.substring(doc.doc_info.indexOf("=")+1).trim();
								doc.doc_info=new String(doc.doc_info.getBytes("ISO8859_1"),"Cp1251");//CP1251
							}
						}
					}catch(Exception e) {
						return null;
					}
				}
			}
			// The links are resolved only now, once every component from the file is in the panel.
			Component[] comp=doc.getComponents();
			JMCADObject[] jsobject=new JMCADObject[comp.length];
			for (int i=0;i<comp.length;i++)
				jsobject[i]=(JMCADObject)comp[i];
			for (int i=0;i<jsobject.length;i++) {
				Object[] m=jsobject[i].out_obj;
				//Components OUT-IN Objects Setting
				for (int ii=0;ii<m.length;ii++)
					try {
						if (m[ii]!=null) {//ON Connection
							JMCADObject target=null;
							int index=-1;
							// A link entry reads "Id InputName", for example "G1 IN". The Id is
							// compared with each component's upper-cased Id, and the last match
							// wins. The input index is the last in_text entry equal to the name,
							// or -1 when none matches.
							StringTokenizer st=new StringTokenizer(m[ii]+""," ");
							String id=st.nextToken();
							String in_name=st.nextToken();
							for (int x=0;x<jsobject.length;x++)
								if (jsobject[x].Id.toUpperCase().equals(id)) target=jsobject[x];
							String[] in_text=target.in_text;
							for (int x=0;x<in_text.length;x++)
								if (in_text[x].equals(in_name)) index=x;
							jsobject[i].out_obj[ii]=target;
							jsobject[i].out_obj_index[ii]=index;
						}
					}catch(Exception e) {
						// The first link that cannot be resolved, for example one with an unknown
						// Id, ends the linking and returns the document with the remaining links
						// unresolved.
						return doc;
					}
			}
			return doc;
		}catch(Exception e) {
			return doc;
		}finally {
			try {
				if (raf!=null) raf.close();
			}catch(Exception e) {}
		}
	}
	public JMCADRTC getJMCADRTC() {
		Component c=this;
		while ((c!=null)&&(c instanceof JMCADRTC==false)) c=c.getParent();
		return (JMCADRTC)c;
	}
	public void paint(Graphics g) {
		super.paint(g);
		// Visual mode draws only the components themselves, with no wires.
		if (isVisual) return;
		g.setColor(Color.black);
		Graphics2D g2d=(Graphics2D)g;
		g2d.setStroke(new BasicStroke(2.0f));
		Component[] comp=this.getComponents();
		int x1,y1,x2,y2;
		int s_size=12;
		for (int i=0;i<comp.length;i++) {
			Object[] m=((JMCADObject)comp[i]).out_obj;
			int[] m1=((JMCADObject)comp[i]).out_obj_index;
			for (int ii=0;ii<m.length;ii++)
				try {
					if (m[ii]!=null) {//Connection on
						int y1r=0;
						// Each end is the center of the contact component, translated from contact
						// to contact panel to owning component to this document: output contact ii
						// on the source and input contact m1[ii] on the target.
						x1=comp[i].getLocation().x+((JMCADObject)comp[i]).panel_out.getLocation().x+((JMCADObject)comp[i]).panel_out.getComponent(ii).getLocation().x+((JMCADObject)comp[i]).panel_out.getComponent(ii).getWidth()/2;
						y1=comp[i].getLocation().y+((JMCADObject)comp[i]).panel_out.getLocation().y+((JMCADObject)comp[i]).panel_out.getComponent(ii).getLocation().y+((JMCADObject)comp[i]).panel_out.getComponent(ii).getHeight()/2;
						x2=((JMCADObject)m[ii]).getLocation().x+((JMCADObject)m[ii]).panel_in.getLocation().x+((JMCADObject)m[ii]).panel_in.getComponent(m1[ii]).getLocation().x+((JMCADObject)m[ii]).panel_in.getComponent(m1[ii]).getWidth()/2;
						y2=((JMCADObject)m[ii]).getLocation().y+((JMCADObject)m[ii]).panel_in.getLocation().y+((JMCADObject)m[ii]).panel_in.getComponent(m1[ii]).getLocation().y+((JMCADObject)m[ii]).panel_in.getComponent(m1[ii]).getHeight()/2;
						//Close contacts are joined by a straight line
						if ((Math.abs(x1-x2)<=40)&&(Math.abs(y1-y2)<=40)) g.drawLine(x2,y2,x1,y1);
						else {
							// Both ends get a 12 px horizontal stub, leaving the output to the
							// right and entering the input from the left.
							g.drawLine(x1,y1,x1+s_size,y1);
							if (x1>x2) {//Target lies to the left: route around between the components
								if (y1<y2) {
									// The horizontal run goes halfway between the source's lower
									// half and the target's upper half. For example, y1=100 with a
									// source height of 40 gives 120, and y2=300 with a target
									// height of 60 gives 270, so the wire crosses at y=195.
									y1r=(y1+comp[i].getHeight()/2+y2-((JMCADObject)m[ii]).getHeight()/2)/2;
								}else {
									y1r=(y1-comp[i].getHeight()/2+y2+((JMCADObject)m[ii]).getHeight()/2)/2;
								}
								g.drawLine(x1+s_size,y1,x1+s_size,y1r);
								g.drawLine(x1+s_size,y1r,x2-s_size,y1r);
								g.drawLine(x2-s_size,y2,x2-s_size,y1r);
							}else {
								// When the target is to the right, the two stubs are joined by one
								// diagonal.
								g.drawLine(x1+s_size,y1,x2-s_size,y2);
							}
							g.drawLine(x2-s_size,y2,x2,y2);
						}
					}
				}catch(Exception e) {
					// A link whose contacts cannot be located, such as one with an index out of
					// range, is removed from the source's out_obj, so it is not drawn again.
					m[ii]=null;
				}
		}
	}
	public String getFileName() {
		return file_name;
	}
	public void setFileName(String file_name) {
		this.file_name=file_name;
	}
	public void error(Object o) {
		// The error is shown in a dialog, and an exception also gets its stack trace printed.
		JOptionPane.showMessageDialog(this,ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error")+": "+o,ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error")+"!",JOptionPane.ERROR_MESSAGE);
		if (o instanceof Exception) ((Exception)o).printStackTrace();
		else System.out.println(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error:")+o);
	}
	public void setConfig() {//Setting Model
    	try {
    		JMCADConfigPanel panel=new JMCADConfigPanel();
    		// Only the delay field is left enabled. The name, author, info and debug-delay values
    		// are still read back on Ok, so they keep the text they were given here.
    		panel.delay_debug.setEnabled(false);
    		panel.name.setEnabled(false);
    		panel.autor.setEnabled(false);
    		panel.info.setEnabled(false);
    		panel.delay.setText(time_sleep+"");
    		panel.delay_debug.setText(time_debug+"");
    		panel.delay_debug.setEditable(false);
			panel.name.setText(doc_name);
			panel.autor.setText(doc_autor);
			panel.info.setText(doc_info);
			Object[] os={ResourceBundle.getBundle("JMCAD_Internationalize").getString("Ok"),ResourceBundle.getBundle("JMCAD_Internationalize").getString("Cancel")};
			if (JOptionPane.showOptionDialog(this,panel,ResourceBundle.getBundle("JMCAD_Internationalize").getString("Configuring_model"),JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE,null,os,os[0])==0) {//Ok
				// A non-numeric delay throws before any field is assigned, and the error dialog is
				// shown instead.
				time_sleep=Integer.parseInt(panel.delay.getText());
				doc_name=panel.name.getText();
				doc_autor=panel.autor.getText();
				doc_info=panel.info.getText();
				time_debug=Integer.parseInt(panel.delay_debug.getText());
			}
    	}catch (Exception e) {error(e);}
	}
}
