/*
 * Holds a model's blocks (JMCADObject components) on a Swing panel: it places and pans them with
 * the mouse, draws wires from output ports to input ports, runs the simulation on a background
 * thread, and saves or loads the model as text. Document_Add_Object queues a block that the next
 * mouse press drops in place. Document_Calc toggles a worker thread that resets inputs, calls
 * calc_pre, drives the generator blocks tick by tick until isCalc is cleared, then calls
 * calc_post. Document_Open rebuilds blocks by reflection and turns each stored link text into a
 * block reference plus input index, which paint then uses. The UI thread and the worker share
 * isCalc and tsolve.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JMCADDocument extends JPanel{
	
	/********************INFO***************************/
	
	public String doc_name="",doc_autor="",doc_info="";	
	
	/**
	 * When true, the worker selects each generator after stepping it and sleeps time_debug ms, so
	 * a run can be watched step by step.
	 */
	private boolean isDebug=false;
	/**
	 * In visual mode, blocks without their own isVisual flag are hidden and paint draws no wires.
	 */
	private boolean isVisual=false;
	private String file_name=null;	
	/**
	 * Last mouse position; mouseDragged moves every block by the change since this point.
	 */
	private int x=0,y=0;
	/**
	 * Set and cleared from the UI thread and polled by the worker loop, hence volatile.
	 */
	private volatile boolean isCalc=false;		
	
	//Настройки
	
	public long time_from=0,time_to=0,time_sleep=10,time_current=0;
	/**
	 * Pause in ms after each generator step, and once more after each whole tick, while debug is
	 * on.
	 */
	public long time_debug=500;
	/**
	 * Only saved to and loaded from the model file here; nothing in this class lays out a window
	 * from these values.
	 */
	public int window_x=0,window_y=0,window_w=500,window_h=400;
	public int window_visual_x=0,window_visual_y=0,window_visual_w=0,window_visual_h=0;
	public boolean window_max=false,window_visual_max=false;	
	
	/**
	 * The current worker; an older worker compares itself with this to learn that a newer run has
	 * replaced it.
	 */
	private volatile Thread tsolve;
	
	/**
	 * Block waiting to be placed; the next mousePressed consumes it and sets it back to null.
	 */
	private Object addObject;
	
	/**
	 * Documents opened for each _doc block; only Document_Open fills it.
	 */
	private Vector<JMCADDocument> sub_doc=new Vector<JMCADDocument>();
	
	public JMCADDocument() {
		try{
		// With no layout manager, blocks keep the absolute positions set with setLocation.
		setLayout(null);
		setBackground(Color.white);
		addComponentListener(new ComponentAdapter() {		
			public void componentResized(ComponentEvent e) {
				repaint();				
			}	
			
		});
		
		addMouseListener(new MouseAdapter() {						
			public void mouseReleased(MouseEvent e) {				
				repaint();
				validate();	
			}	
			public void mousePressed(MouseEvent e) {									
				// The pending object must be a JMCADObject, since the cast happens here rather
				// than in Document_Add_Object.
				if(addObject!=null){					
					JMCADObject obj=((JMCADObject)addObject);
					obj.setLocation(e.getX(),e.getY());
					// The Id is built from the current time in milliseconds.
					obj.Id="Object"+new Date().getTime();
					add(obj);
					addObject=null;
					// Puts the toolbar back in select mode and clears the palette choice, so one
					// pick places one block.
					getJMCAD().b_select.setSelected(true);
					getJMCAD().tree_menu.clearSelection();
					repaint();
					validate();					
				}
				// Recorded on every press so that dragging starts its deltas from here.
				x=e.getX();
				y=e.getY();
			}
			
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()==2)setConfig();
			}
			
		});
		
		// Panning the whole model by dragging exists only when JMCAD.isSingle is false.
		if(!JMCAD.isSingle)
		addMouseMotionListener(new MouseMotionAdapter() {		
			public void mouseDragged(MouseEvent e) {	            
	            Component[] cmp=getComponents();			
				for(int i=0;i<cmp.length;i++){					
					// Shifts each block by the mouse delta; a press at (100,100) followed by a
					// drag event at (110,95) moves every block by (+10,-5).
					cmp[i].setLocation(cmp[i].getLocation().x-x+e.getX(),cmp[i].getLocation().y-y+e.getY());
				}
				x=e.getX();
				y=e.getY();
				repaint();			    
	            validate();
			}			
		});		
		
		} catch (Exception e) {e.printStackTrace();}
	}		
	
	/**
	 * Only stores the object; it is added to the panel on the next mouse press.
	 */
	public void Document_Add_Object(Object obj){
		this.addObject=obj;
	}
	
	/**
	 * The worker sees the cleared flag at its next loop check or generator step, then still runs
	 * calc_post on every block.
	 */
	public void Document_Calc_Stop(){
		isCalc=false;
	}
	
	//Запуск расчета
	
	public void Document_Calc(){
		// A call during a run acts as stop. The worker also resets the start button and menu when
		// it leaves its loop.
		if(isCalc){
			System.out.println("*** Interrupted Calc *** "+(file_name==null?"":file_name));
			isCalc=false;
			getJMCAD().b_start.setSelected(false);
			getJMCAD().reset_menu();			
		}else{
			isCalc=true;
			getJMCAD().b_start.setSelected(true);
			getJMCAD().reset_menu();
			// A run stopped a moment ago may still be in its tick or calc_post: the new worker
			// waits for it, and it leaves isCalc to the new run.
			final Thread last=tsolve;
			tsolve=new Thread(){			
				// Field initialisers run on the calling thread, so the worker uses the blocks
				// present at the start; blocks added during a run are not stepped.
				Component[] comp=getComponents(),comp_gen;
				int comp_count=0;
				public void run(){
					if(last!=null)try{last.join();}catch (InterruptedException e) {}
					// Two passes: the first counts generators, the second fills an array of
					// exactly that size.
					for(int i=0;i<comp.length;i++)if(((JMCADObject)comp[i]).isGeneranor)comp_count++;
					comp_gen=new Component[comp_count];
					comp_count=0;
					for(int i=0;i<comp.length;i++)if(((JMCADObject)comp[i]).isGeneranor){comp_gen[comp_count]=comp[i];comp_count++;}
					
					time_from=System.currentTimeMillis();
					System.out.println("Start Time:\t"+time_from+" ms ("+(file_name==null?"":file_name)+")");
					for(int i=0;i<comp.length;i++){
						JMCADObject o=((JMCADObject)comp[i]);
						// Every input of every block is set to NaN before that block's calc_pre.
						for(int j=0;j<o.in.length;j++)o.in[j]=Double.NaN;
						o.calc_pre();
					}
		        	// The loop also ends when tsolve points to a newer worker, so an older run
		        	// cannot keep stepping blocks alongside a new one.
		        	while (isCalc && tsolve==this) {
		        		// Each tick waits time_sleep ms; a value of 0 or below skips the wait and
		        		// ticks back to back.
		        		if(time_sleep>0)try{Thread.sleep(time_sleep);}catch (Exception e) {}
		        		time_current=System.currentTimeMillis();
		        		// Only generator blocks are stepped directly, each given the run start
		        		// time, the current time and the tick length; the isCalc check lets a stop
		        		// take effect in the middle of a tick.
		        		for (int i = 0; i < comp_gen.length && isCalc; i++) {
		        			((JMCADObject)comp_gen[i]).start(time_from,time_current,time_sleep);
		        			if(Document_isDebug()){
		        				((JMCADObject)comp_gen[i]).isSelected=true;
		        				((JMCADObject)comp_gen[i]).repaint();
		        				try{Thread.sleep(time_debug);}catch (Exception e) {}
		        			}
		        		}
		        		// After a whole debug tick, selections and all in/out values are cleared
		        		// through Document_Clear_Selected before the next tick.
		        		if(Document_isDebug()){Document_Clear_Selected();try{Thread.sleep(time_debug);}catch (Exception e) {}}
		        	}
		        	// calc_post runs on every block however the loop ended, including when a newer
		        	// run replaced this one.
		        	for(int i=0;i<comp.length;i++){
						JMCADObject o=((JMCADObject)comp[i]);
						o.calc_post();
					}
		        	getJMCAD().b_start.setSelected(false);
					getJMCAD().reset_menu();
					time_to=System.currentTimeMillis();
					System.out.println("Stop Time:\t"+time_to+" ms ("+(file_name==null?"":file_name)+")");
					System.out.println("Calc Time:\t"+(time_to-time_from)+" ms ("+(file_name==null?"":file_name)+")");
		        	System.out.println("*** End Calc *** "+(file_name==null?"":file_name));
		        	// A replaced worker leaves isCalc alone so that it does not stop the newer
		        	// run.
		        	if(tsolve==this)isCalc=false;
				}
		      };
		    // Minimum priority keeps the simulation loop behind the Swing event thread.
		    tsolve.setPriority(Thread.MIN_PRIORITY);
		    tsolve.start();
		    System.out.println("\n\n*** Start Calc *** "+(file_name==null?"":file_name));		    
		}
	}
	
	public void Document_Clear_Selected(){
		// Every child is cast to JMCADObject, so the panel must hold nothing else.
		Component[] cmp=getComponents();
		for(int i=0;i<cmp.length;i++){
			JMCADObject o=((JMCADObject)cmp[i]);
			o.isSelected=false;
			o.clear_in();
			o.clear_out();
			o.repaint();
		}
		repaint();
	}
	
	public boolean Document_isCalc(){return isCalc;}
	public boolean Document_isDebug(){return isDebug;}
	/**
	 * Switching debug also clears selections and port values left by an earlier run.
	 */
	public void Document_setDebug(boolean isDebug){this.isDebug=isDebug;Document_Clear_Selected();}
	
	public boolean Document_isVisual(){return isVisual;}
	public void Document_setVisual(boolean isVisual){
		this.isVisual=isVisual;
		Component[] cmp=getComponents();
		
		// The default background of a fresh JPanel; visual mode recolours the blocks and the panel
		// with it.
		Color defBackColor=(new JPanel()).getBackground(); 
		
		for(int i=0;i<cmp.length;i++){
			JMCADObject o=((JMCADObject)cmp[i]);
			
			// Blocks not marked visual are hidden when visual mode is turned on and shown again
			// when it is turned off.
			if(!o.isVisual){
				o.setVisible(!isVisual);			
			}else{							
				// Adds 10 px of width for inputs and 10 px for outputs; a block with both and
				// size_visual_w of 80 becomes 100 wide.
				int delta=0;
				if(o.in.length>0)delta+=10;
				if(o.out.length>0)delta+=10;							
				o.panel_in.removeAll();
				o.panel_out.removeAll();
				o.panel_in.setBackground(defBackColor);
				o.panel_out.setBackground(defBackColor);
				o.panel_c.setBackground(defBackColor);
				Component[] comp_h=o.panel_c.getComponents();
				for(int j=0;j<comp_h.length;j++)comp_h[j].setBackground(defBackColor);
				comp_h=o.getComponents();
				for(int j=0;j<comp_h.length;j++)comp_h[j].setBackground(defBackColor);
				o.setBackground(defBackColor);
				// Moves each visual block to its stored visual position and size, whichever way
				// the mode is switched.
				o.setLocation(o.position_visual_x,o.position_visual_y);					
				o.w=o.size_visual_w;
				o.h=o.size_visual_h;
				o.setSize(o.size_visual_w+delta,o.size_visual_h);				
			}
		}		
		setBackground(defBackColor);		
		Document_Clear_Selected();
	}
	
	public String Document_Save(){
		// Saves under the current file name.
		return Document_Save(getFileName());
	}
	
	public String Document_Save(String file_name){				
		// A name without the extension gets it, so "model" is written as "model.jmcad".
		if(!file_name.endsWith(".jmcad"))file_name+=".jmcad";
		File f=new File(file_name);
		System.out.println("Save model - "+f.getAbsolutePath());
		// Deleting the file and then calling setLength(0) means no bytes from an older, longer
		// file are left behind.
		f.delete();
		
		try{			
			RandomAccessFile file=new RandomAccessFile(file_name, "rw");
			file.setLength(0);
			Component[] cmp=getComponents();			
			// Header of one "key = value" line per setting, then a blank line, then each block's
			// own write output followed by a newline; Document_Open reads the header back in its
			// non-bracket branch.
			file.writeBytes("time_sleep = "+time_sleep+"\n");
			file.writeBytes("window_bounds = "+window_x+" "+window_y+" "+window_w+" "+window_h+"\n");
			file.writeBytes("window_visual_bounds = "+window_visual_x+" "+window_visual_y+" "+window_visual_w+" "+window_visual_h+"\n");
			file.writeBytes("window_maximum = "+window_max+"\n");
			file.writeBytes("window_visual_maximum = "+window_visual_max+"\n");
			file.writeBytes("debug = "+Document_isDebug()+"\n");
			file.writeBytes("time_debug = "+time_debug+"\n");
			// Text is encoded as Cp1251 bytes and carried in an ISO8859_1 string, so writeBytes,
			// which keeps the low byte of each char, writes exactly those bytes. Document_Open
			// reverses this.
			file.writeBytes("name = "+(new String(doc_name.getBytes("Cp1251"),"ISO8859_1"))+"\n");
			file.writeBytes("autor = "+(new String(doc_autor.getBytes("Cp1251"),"ISO8859_1"))+"\n");
			// Newlines in info become spaces because every header value must fit on one line.
			file.writeBytes("info = "+(new String(doc_info.replace('\n',' ').getBytes("Cp1251"),"ISO8859_1"))+"\n\n");
			for(int i=0;i<cmp.length;i++){((JMCADObject)cmp[i]).write(file);file.writeBytes("\n");}
			file.close();	
		}catch (Exception e) {error(e);}
		
		// Runs even after a failed write, and also retitles the enclosing internal frame.
		setFileName(file_name);
		return getFileName();
	}
	
	/**
	 * Returns an empty document if the file cannot be found or an unexpected error occurs, and
	 * null if a header line or a link fails to parse.
	 */
	public static JMCADDocument Document_Open(String _file_name){
		
		JMCADDocument doc=new JMCADDocument();
		doc.sub_doc.removeAllElements();
		RandomAccessFile file=null;
		try{			
			String file_name=JMCADSystemProperties.findFile(_file_name);		
			if(file_name==null)return doc;
			
			file=new RandomAccessFile(file_name, "r");
			
			//Буфер блоков
			String st=null;
			String st_block=null;		
			
			doc.doc_name="";
			doc.file_name=file_name;	
						
			// Lines build up in st_block until a line starting with "[" arrives; then the finished
			// block is handled and the new line starts the next one. Before the first "[",
			// concatenation onto null puts the text "null" on the first line, which matches no key
			// and is skipped.
			while ((st=file.readLine())!=null){
				if(st.startsWith("[")){					
					if(st_block!=null && st_block.startsWith("[")){						
						// The first two tokens, split on brackets, spaces, '=' and tabs, are the
						// block Id and the class name.
						StringTokenizer t=new StringTokenizer(st_block,"[] =\t");
						String id=t.nextToken();
						String class_name=t.nextToken();														
						// The class is loaded by its plain name and built with its no-argument
						// constructor; it must extend JMCADObject.
						JMCADObject obj=(JMCADObject)Class.forName(class_name).newInstance();
						obj.Id=id;
						if(doc.Document_isVisual())obj.setVisible(obj.isVisual);
						obj.parse(st_block);
						doc.add(obj);	
						// A _doc block opens the file it names with a recursive call and keeps the
						// result in sub_doc.
						if(class_name.equals("_doc"))doc.sub_doc.add(Document_Open(((_doc)obj).file_name));
					}else if(st_block!=null){						
						// A block without "[" is the header: one setting per line, matched by its
						// first word in any letter case.
						StringTokenizer t=new StringTokenizer(st_block,"\n");
						while (t.hasMoreTokens()) {
							try{
							String s=t.nextToken().trim();
							if(s.length()==0)continue;
							StringTokenizer lc=new StringTokenizer(s," =\t");
							String l=lc.nextToken();
							
							if(l.equalsIgnoreCase("TIME_SLEEP")){
								doc.time_sleep=Integer.parseInt(lc.nextToken());
							}else if(l.equalsIgnoreCase("WINDOW_BOUNDS")){
								doc.window_x=Integer.parseInt(lc.nextToken());
								doc.window_y=Integer.parseInt(lc.nextToken());
								doc.window_w=Integer.parseInt(lc.nextToken());
								doc.window_h=Integer.parseInt(lc.nextToken());
							}else if(l.equalsIgnoreCase("WINDOW_VISUAL_BOUNDS")){
								doc.window_visual_x=Integer.parseInt(lc.nextToken());
								doc.window_visual_y=Integer.parseInt(lc.nextToken());
								doc.window_visual_w=Integer.parseInt(lc.nextToken());
								doc.window_visual_h=Integer.parseInt(lc.nextToken());
							}else if(l.equalsIgnoreCase("DEBUG")){
								doc.Document_setDebug(Boolean.parseBoolean(lc.nextToken()));
							}else if(l.equalsIgnoreCase("TIME_DEBUG")){
								doc.time_debug=Integer.parseInt(lc.nextToken());
							}else if(l.equalsIgnoreCase("WINDOW_MAXIMUM")){
								doc.window_max=Boolean.parseBoolean(lc.nextToken());
							}else if(l.equalsIgnoreCase("WINDOW_VISUAL_MAXIMUM")){
								doc.window_visual_max=Boolean.parseBoolean(lc.nextToken());
							}else if(l.equalsIgnoreCase("NAME")){
								// nextToken("") returns the rest of the line, and the text after
								// the first '=' is trimmed, so spaces in the value survive: "name
								// = My model" yields "My model".
								doc.doc_name=lc.nextToken("");
								doc.doc_name=doc.doc_name.substring(doc.doc_name.indexOf("=")+1).trim();
								// Undoes Save's encoding by reading the bytes back as Cp1251.
								doc.doc_name=new String(doc.doc_name.getBytes("ISO8859_1"),"Cp1251");					
							}else if(l.equalsIgnoreCase("AUTOR")){
								doc.doc_autor=lc.nextToken("");
								doc.doc_autor=doc.doc_autor.substring(doc.doc_autor.indexOf("=")+1).trim();
								doc.doc_autor=new String(doc.doc_autor.getBytes("ISO8859_1"),"Cp1251");				
							}else if(l.equalsIgnoreCase("INFO")){
								doc.doc_info=lc.nextToken("");
								doc.doc_info=doc.doc_info.substring(doc.doc_info.indexOf("=")+1).trim();
								doc.doc_info=new String(doc.doc_info.getBytes("ISO8859_1"),"Cp1251");				
							}
							}catch (Exception e) {					
								// One malformed header line abandons the whole load.
								return null;
							}
						}
						
					}
					
					// The "[" line opens the next block, which is handled when the following "["
					// arrives or after end of file.
					st_block=st;
				}else{
					st_block+="\n"+st;
				}
			}
			
			// The final block has no "[" line after it, so it is handled here with the same code
			// as in the loop; a change to one copy must be made in the other.
			if(st_block!=null && st_block.startsWith("[")){						
				StringTokenizer t=new StringTokenizer(st_block,"[] =\t");
				String id=t.nextToken();
				String class_name=t.nextToken();							
				JMCADObject obj=(JMCADObject)Class.forName(class_name).newInstance();
				obj.Id=id;						
				if(doc.Document_isVisual())obj.setVisible(obj.isVisual);
				obj.parse(st_block);
				doc.add(obj);
				if(class_name.equals("_doc"))doc.sub_doc.add(Document_Open(((_doc)obj).file_name));
			}else if(st_block!=null){						
				StringTokenizer t=new StringTokenizer(st_block,"\n");
				while (t.hasMoreTokens()) {
					try{
					String s=t.nextToken().trim();
					if(s.length()==0)continue;
					StringTokenizer lc=new StringTokenizer(s," =\t");
					String l=lc.nextToken();
					
					if(l.equalsIgnoreCase("TIME_SLEEP")){
						doc.time_sleep=Integer.parseInt(lc.nextToken());
					}else if(l.equalsIgnoreCase("WINDOW_BOUNDS")){
						doc.window_x=Integer.parseInt(lc.nextToken());
						doc.window_y=Integer.parseInt(lc.nextToken());
						doc.window_w=Integer.parseInt(lc.nextToken());
						doc.window_h=Integer.parseInt(lc.nextToken());
					}else if(l.equalsIgnoreCase("WINDOW_VISUAL_BOUNDS")){
						doc.window_visual_x=Integer.parseInt(lc.nextToken());
						doc.window_visual_y=Integer.parseInt(lc.nextToken());
						doc.window_visual_w=Integer.parseInt(lc.nextToken());
						doc.window_visual_h=Integer.parseInt(lc.nextToken());
					}else if(l.equalsIgnoreCase("DEBUG")){
						doc.Document_setDebug(Boolean.parseBoolean(lc.nextToken()));
					}else if(l.equalsIgnoreCase("TIME_DEBUG")){
						doc.time_debug=Integer.parseInt(lc.nextToken());
					}else if(l.equalsIgnoreCase("WINDOW_MAXIMUM")){
						doc.window_max=Boolean.parseBoolean(lc.nextToken());
					}else if(l.equalsIgnoreCase("WINDOW_VISUAL_MAXIMUM")){
						doc.window_visual_max=Boolean.parseBoolean(lc.nextToken());
					}else if(l.equalsIgnoreCase("NAME")){
						doc.doc_name=lc.nextToken("");
						doc.doc_name=doc.doc_name.substring(doc.doc_name.indexOf("=")+1).trim();
						doc.doc_name=new String(doc.doc_name.getBytes("ISO8859_1"),"Cp1251");					
					}else if(l.equalsIgnoreCase("AUTOR")){
						doc.doc_autor=lc.nextToken("");
						doc.doc_autor=doc.doc_autor.substring(doc.doc_autor.indexOf("=")+1).trim();
						doc.doc_autor=new String(doc.doc_autor.getBytes("ISO8859_1"),"Cp1251");				
					}else if(l.equalsIgnoreCase("INFO")){
						doc.doc_info=lc.nextToken("");
						doc.doc_info=doc.doc_info.substring(doc.doc_info.indexOf("=")+1).trim();
						doc.doc_info=new String(doc.doc_info.getBytes("ISO8859_1"),"Cp1251");				
					}
					}catch (Exception e) {					
						return null;
					}
				}				
			}
			
			//Проверить подсоединение подсхем			
			for(int i=0;i<doc.sub_doc.size();i++){
				// Prints each opened sub-document with its block count to the console.
				System.out.println("---"+i+"---");
				System.out.println("Doc = "+doc.file_name);
				System.out.println("Doc Sub = "+doc.sub_doc.elementAt(i).file_name);							
				System.out.println("Doc Sub Length = "+doc.sub_doc.elementAt(i).getComponents().length);
				System.out.println("---"+i+"---");
			}
			
			
			
			//Подсоединим выходы к входам
			Component[] cmp_=doc.getComponents();
			JMCADObject[] cmp=new JMCADObject[cmp_.length];
			for(int i=0;i<cmp_.length;i++)cmp[i]=(JMCADObject)cmp_[i];
			for(int i=0;i<cmp.length;i++){				
				Object out_obj[]=cmp[i].out_obj;			
				for(int j=0;j<out_obj.length;j++){
					try{
					if(out_obj[j]!=null){						
						JMCADObject obj=null;						
						int index=-1;
						StringTokenizer t=new StringTokenizer(out_obj[j]+""," ");
						String id=t.nextToken();
						String in_name=t.nextToken();
						// The stored Id is compared with the uppercased block Id, and the last
						// match wins; if no block matches, obj stays null and the next line
						// throws, so the load returns null.
						for(int k=0;k<cmp.length;k++)if(cmp[k].Id.toUpperCase().equals(id))obj=cmp[k];
						
						String in_text[]=obj.in_text;					
						// The index stays -1 if no input has that name; paint then fails on
						// getComponent(-1) and drops the link.
						for(int k=0;k<in_text.length;k++)if(in_text[k].equals(in_name))index=k;
						
						cmp[i].out_obj[j]=obj;
						cmp[i].out_obj_index[j]=index;
					}
					}catch (Exception e) {						
						return null;
					}
				}
			}
			
			// Prints each _doc block to the console.
			for(int i=0;i<cmp.length;i++){
				if(cmp[i].getClass().getName().equals("_doc"))System.out.println(cmp[i]);
			}
			
		} catch (Exception e) {		
			// Other failures, such as a missing class or an I/O error, return whatever has been
			// built so far.
			return doc;
		} finally {
			try{if(file!=null)file.close();}catch (Exception e) {}
		}
		return doc;
	}
	
	/**
	 * Walks up the parent chain and returns null when no JMCAD ancestor exists, so callers such as
	 * Document_Calc need the panel to be inside one.
	 */
	public JMCAD getJMCAD(){
		Component cmp=this;
		while(cmp!=null && !(cmp instanceof JMCAD))cmp=cmp.getParent();
		return ((JMCAD)cmp);
	}
	
	/**
	 * Same walk for the internal frame; setFileName relies on it being found.
	 */
	public JInternalFrame getJInternalFrame(){
		Component cmp=this;
		while(cmp!=null && !(cmp instanceof JInternalFrame))cmp=cmp.getParent();
		return ((JInternalFrame)cmp);
	}
	
	public void paint(Graphics g) {
		// The children are painted first, so the wires drawn below lie on top of the blocks.
		super.paint(g);
		if(!isVisual){
			g.setColor(Color.black);
			((Graphics2D)g).setStroke(new BasicStroke(2F));			
			Component[] cmp=getComponents();
			int x1=0,y1=0,x2=0,y2=0;
			for(int i=0;i<cmp.length;i++){
				Object obj[]=((JMCADObject)cmp[i]).out_obj;
				int index[]=((JMCADObject)cmp[i]).out_obj_index;
				for(int j=0;j<obj.length;j++){				
					try{
					if(obj[j]!=null){
						// Each port centre is the sum of the block, panel and port positions plus
						// half the port size; output j maps to the j-th component of panel_out.
						x1=cmp[i].getLocation().x+((JMCADObject)cmp[i]).panel_out.getLocation().x+((JMCADObject)cmp[i]).panel_out.getComponent(j).getLocation().x+((JMCADObject)cmp[i]).panel_out.getComponent(j).getWidth()/2;
						y1=cmp[i].getLocation().y+((JMCADObject)cmp[i]).panel_out.getLocation().y+((JMCADObject)cmp[i]).panel_out.getComponent(j).getLocation().y+((JMCADObject)cmp[i]).panel_out.getComponent(j).getHeight()/2;
						x2=((JMCADObject)obj[j]).getLocation().x+((JMCADObject)obj[j]).panel_in.getLocation().x+((JMCADObject)obj[j]).panel_in.getComponent(index[j]).getLocation().x+((JMCADObject)obj[j]).panel_in.getComponent(index[j]).getWidth()/2;
						y2=((JMCADObject)obj[j]).getLocation().y+((JMCADObject)obj[j]).panel_in.getLocation().y+((JMCADObject)obj[j]).panel_in.getComponent(index[j]).getLocation().y+((JMCADObject)obj[j]).panel_in.getComponent(index[j]).getHeight()/2;									
						// Ports within 40 px of each other on both axes are joined by one straight
						// line.
						if(Math.abs(x1-x2)<=40 && Math.abs(y1-y2)<=40){
							g.drawLine(x2,y2,x1,y1);
						}else{
							// Longer wires leave the output through a 12 px stub. If the output
							// lies to the right of the input, the wire turns back along a
							// horizontal line at yt; otherwise it runs diagonally to the input's
							// 12 px stub.
							g.drawLine(x1,y1,x1+12,y1);
							if(x1>x2){
								int yt=0;
								// yt lies midway between the facing edges: y1=100, source height
								// 60, y2=300, target height 40 gives (100+30+300-20)/2=205.
								if(y1<y2)
								yt=(y1+cmp[i].getHeight()/2+y2-((JMCADObject)obj[j]).getHeight()/2)/2;
								else yt=(y1-cmp[i].getHeight()/2+y2+((JMCADObject)obj[j]).getHeight()/2)/2;									
								g.drawLine(x1+12,y1,x1+12,yt);
								g.drawLine(x1+12,yt,x2-12,yt);
								g.drawLine(x2-12,y2,x2-12,yt);
							}else{
								g.drawLine(x1+12,y1,x2-12,y2);
							}
							g.drawLine(x2-12,y2,x2,y2);
						}
					}	
					}catch (Exception e) {obj[j]=null;}		
				}							
			}				
		}
	}
	
	public String getFileName(){
		return file_name;
	}
	
	public void setFileName(String file_name){
		this.file_name=file_name;
		// The title is the file name, plus " - " and the model name when that name is not empty.
		getJInternalFrame().setTitle(this.file_name+((doc_name.length()>0)?(" - "+doc_name):""));
	}
	
	public void error(Object exc){
		// Shows a localised dialog, then prints the stack trace for exceptions or a console line
		// for anything else.
		JOptionPane.showMessageDialog(this,ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error")+": "+exc,ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error")+"!",JOptionPane.ERROR_MESSAGE);
		if(exc instanceof Exception)((Exception)exc).printStackTrace();
		else System.out.println(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error")+": "+exc);
	}
	
	public void setConfig(){
		
		try{
		JMCADConfigPanel p=new JMCADConfigPanel();
		// In visual or single mode only the tick delay can be edited.
		if(isVisual || JMCAD.isSingle){
			p.delay_debug.setEnabled(false);
			p.name.setEnabled(false);
			p.autor.setEnabled(false);
			p.info.setEnabled(false);
		}
		p.delay.setText(time_sleep+"");
		p.delay_debug.setText(time_debug+"");
		p.name.setText(doc_name);
		p.autor.setText(doc_autor);
		p.info.setText(doc_info);
		Object[] options ={ResourceBundle.getBundle("JMCAD_Internationalize").getString("Ok"), ResourceBundle.getBundle("JMCAD_Internationalize").getString("Cancel"), ResourceBundle.getBundle("JMCAD_Internationalize").getString("Help") };		
		int result = JOptionPane.showOptionDialog(this,p,ResourceBundle.getBundle("JMCAD_Internationalize").getString("Configuring_model"),JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
		// Button 0 (Ok) copies the fields back in this order; if the debug delay is not a number,
		// time_sleep and the text fields are already changed when the error dialog appears. Button
		// 2 opens help instead.
		if(result==0){
			time_sleep=Integer.parseInt(p.delay.getText());		
			doc_name=p.name.getText();
			doc_autor=p.autor.getText();
			doc_info=p.info.getText();
			time_debug=Integer.parseInt(p.delay_debug.getText());
		}else if(result==2)getJMCAD().showHelp("config",ResourceBundle.getBundle("JMCAD_Internationalize").getString("Configuring_model"));
		}catch (Exception e) {error(e);}
	}
}
