/*
 * Starts the runtime and loads model files into frames. main sets the Metal look and feel, builds
 * one frame, and opens either the first command-line argument or every file picked in a file
 * chooser, with one frame per file. Open_Document reads a file line by line into sections: the
 * lines before the first "[" line hold document settings, and each section opened by a "[" line is
 * an element, whose class is created by reflection, filled by its parse and added to a
 * JMCADRTSDocument. Once all elements exist, each output's "ID INPUT" text is replaced by the
 * target element and the index of its input.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.metal.MetalLookAndFeel;

import log.log_2;

public class JMCADRTS extends JFrame {

   /**
    * Printed to the console, logged, and used as the start of the window title.
    */
   public static final String VERSION = "JMCADRTS v 09.145 http://modeler.example";
    
    public JMCADRTS()
    {
	    super();
	    System.out.println(VERSION);
	    JMCADSystemProperties.checkInstall();
	    new JMCADSystemProperties();
	    new log_2().put(VERSION);
	    try
	    {
	    	setTitle(VERSION);
	    	setResizable(false);
	    	this.addWindowListener(new WindowAdapter()
	    	{
	    		public void windowClosing(WindowEvent e)
	    		{
	    			// Closing any frame ends the whole process, including any other frames opened
	    			// from the same chooser.
	    			System.exit(0);
	    		}
	    	});
	    }
	    catch (Exception e)
	    {
		    e.printStackTrace();
	    }
    }
 
    public static void main(String[] args)
    {
	    try
	    {
	        // These look-and-feel options are set before any frame is created, because
	        // setDefaultLookAndFeelDecorated only affects frames made after the call.
	        UIManager.put( "swing.boldMetal", Boolean.FALSE );
	        JDialog.setDefaultLookAndFeelDecorated( true );
	         JFrame.setDefaultLookAndFeelDecorated( true );
	        Toolkit.getDefaultToolkit().setDynamicLayout(true);
	        System.setProperty("sun.awt.noerasebackground", "true");
		    UIManager.setLookAndFeel(new MetalLookAndFeel());
	    }
	    catch (Exception e)
	    {
		    e.printStackTrace();
	    }
	    try
	    {
		    JMCADRTS jmcadm = new JMCADRTS();
		    /**
		     * Открываем файл, если не выбран файл то окно с выбором файла
		     */
		    if (args.length == 0)
		    {
		    	FileNameExtensionFilter filter_jmcad = new FileNameExtensionFilter(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Open_JMCAD_model_*.jmcad"), "jmcad");
			    
			    try
			    {
				    // The chooser opens in the .jmcad folder under the user's home and allows
				    // several files at once; cancelling it exits the program.
				    JFileChooser jfc = new JFileChooser(JMCADSystemProperties.user_home + File.separatorChar + ".jmcad");
				    jfc.setFileFilter(filter_jmcad);
				    jfc.setMultiSelectionEnabled(true);
				    if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
				    {
					    File[] f = jfc.getSelectedFiles();
					    // Files are opened only if the jmcad filter is still the selected one; if
					    // the user switched filters, nothing is loaded and an empty frame is
					    // shown.
					    if (jfc.getFileFilter().equals(filter_jmcad))
					    {
						    for (int i = 0; i < f.length; i++)
						    {
							    // Each further model gets a window of its own; the last one is shown
							    // below.
							    if (i > 0)
							    {
								    jmcadm.setVisible(true);
								    jmcadm = new JMCADRTS();
							    }
							    jmcadm.Open_Document(f[i].getAbsolutePath());
						    }// end for
					    }
				    }
				    else
				    {
					    System.exit(0);
				    }
			    }
			    catch (Exception e)
			    {
				    e.printStackTrace();
			    }
		    }
		    else
		    {
			    // Only the first argument is used.
			    jmcadm.Open_Document(args[0]);
		    }
		    jmcadm.setVisible(true);
		    jmcadm.validate();
		    	Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		    // Centring happens after setVisible and validate, and it overrides the position set by
		    // WINDOW_BOUNDS while keeping its size. For example, an 800 by 600 frame on a 1920 by
		    // 1080 screen is placed at (560, 240). Earlier frames from a multiple selection are
		    // not centred.
		    jmcadm.setLocation((d.width - jmcadm.getWidth()) / 2, (d.height - jmcadm.getHeight()) / 2);
	    }
	    catch (Exception e)
	    {
		    e.printStackTrace();
	    }
    }
    public void error(Object o) {
	    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error") + ": " + o, ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error") + "!", JOptionPane.ERROR_MESSAGE);
    	if (o instanceof Exception)((Exception)o).printStackTrace();
    	else System.out.println(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error:")+o);
    }
    
    /**
     * Loads the class named in a section header without initialising it, and creates it through
     * its no-argument constructor. A class that is not a JMCADObject fails in asSubclass with
     * ClassCastException, which ends loading at the outer catch of Open_Document.
     */
    private JMCADObject createObject(String sclass) throws Exception
    {
	    Class<?> c = Class.forName(sclass, false, JMCADRTS.class.getClassLoader());
	    return c.asSubclass(JMCADObject.class).newInstance();
    }
    
    public void Open_Document(String FileName)
    {
	    RandomAccessFile rf = null;
	    try
	    {
		    JMCADRTSDocument jmcdoc = new JMCADRTSDocument();
		    // The document panel is added to the frame before reading starts, so it stays in the
		    // frame even if loading fails part way.
		    this.getContentPane().add(jmcdoc, BorderLayout.CENTER);
		    rf = new RandomAccessFile(FileName, "r");
		    String section = null, line = null;
		    // readLine turns each byte into one char, which is why the text values below are
		    // decoded again.
		    while ((line = rf.readLine()) != null)
		    {
			    // A "[" line closes the section gathered so far and starts a new one; every other
			    // line is appended to the current section.
			    if (line.startsWith("["))
			    {
				    if (section != null && section.startsWith("["))
				    {
						// The header keeps its case: "[A1 = MyElement]" gives Id A1 and class
						// MyElement, and the class must be found under exactly that name.
						StringTokenizer st_mem = new StringTokenizer(section, "[] =\t");
						String sid = st_mem.nextToken();
						String sclass = st_mem.nextToken();
						JMCADObject jmcado = createObject(sclass);
						jmcado.Id=sid;
						jmcado.parse(section);
						jmcdoc.add(jmcado);
				    }
				    else if (section != null)
				    {
					    // A section that does not start with "[" holds the settings, one KEY =
					    // value per line, with keys matched in any case. A bad line is reported
					    // and the remaining lines are still read.
					    StringTokenizer st_mem = new StringTokenizer(section, "\n");
					    while (st_mem.hasMoreTokens())
					    {
						    try
						    {
							    String smem = st_mem.nextToken().trim();
							    if (smem.length() == 0)
								    continue;
							    StringTokenizer st = new StringTokenizer(smem, " =\t");
							    smem = st.nextToken();
							    if (smem.equalsIgnoreCase("TIME_SLEEP"))
							    {
								    jmcdoc.time_sleep = Integer.parseInt(st.nextToken());
								    continue;
							    }
							    if (smem
									    .equalsIgnoreCase("WINDOW_BOUNDS"))
							    {
							    	// WINDOW_BOUNDS gives the x, y, width and height of this
							    	// frame.
							    	setBounds(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
								    continue;
							    }
							    if (smem
									    .equalsIgnoreCase("TIME_DEBUG"))
							    {
								    jmcdoc.time_debug = Integer.parseInt(st.nextToken());
								    continue;
							    }
							    if (smem.equalsIgnoreCase("NAME"))
							    {
								    // nextToken("") returns the rest of the line, for example " =
								    // My model". The text after the first "=" is trimmed to "My
								    // model", and its chars are turned back into bytes and decoded
								    // as Cp1251.
								    jmcdoc.doc_name = st
										    .nextToken("");
								    jmcdoc.doc_name = new String(jmcdoc.doc_name.substring(jmcdoc.doc_name.indexOf("=") + 1).trim().getBytes("ISO8859_1"), "Cp1251");
								    continue;
							    }
							    if (smem.equalsIgnoreCase("AUTOR"))
							    {
								    jmcdoc.doc_autor = st
										    .nextToken("");
								    jmcdoc.doc_autor = new String(jmcdoc.doc_autor.substring(jmcdoc.doc_autor.indexOf("=") + 1).trim().getBytes("ISO8859_1"), "Cp1251");
								    continue;
							    }
							    if (smem.equalsIgnoreCase("INFO"))
							    {
								    jmcdoc.doc_info = st
										    .nextToken("");
								    jmcdoc.doc_info = new String(jmcdoc.doc_info.substring(jmcdoc.doc_info.indexOf("=") + 1).trim().getBytes("ISO8859_1"), "Cp1251");
								    continue;
							    }
						    }
						    catch (Exception e)
						    {
							    error(e);
						    }
					    }
				    }
				    section = line;
			    }
			    else
			    {
				    section += "\n" + line;
			    }
		    }
		    // The last section has no "[" line after it, so it is finished here after the loop; it is
		    // the settings when the model has no elements.
		    if (section != null && section.startsWith("["))
		    {
				StringTokenizer st_mem = new StringTokenizer(section, "[] =\t");
				String sid = st_mem.nextToken();
				String sclass = st_mem.nextToken();
				JMCADObject jmcado = createObject(sclass);
				jmcado.Id=sid;
				jmcado.parse(section);
				jmcdoc.add(jmcado);
			}
			else if (section != null)
			{
			    StringTokenizer st_mem = new StringTokenizer(section, "\n");
			    while (st_mem.hasMoreTokens())
			    {
				    try
				    {
					    String smem = st_mem.nextToken().trim();
					    if (smem.length() == 0)
						    continue;
					    StringTokenizer st = new StringTokenizer(smem, " =\t");
					    smem = st.nextToken();
					    if (smem.equalsIgnoreCase("TIME_SLEEP"))
					    {
						    jmcdoc.time_sleep = Integer.parseInt(st.nextToken());
						    continue;
					    }
					    if (smem
							    .equalsIgnoreCase("WINDOW_BOUNDS"))
					    {
					    	setBounds(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
						    continue;
					    }
					    if (smem
							    .equalsIgnoreCase("TIME_DEBUG"))
					    {
						    jmcdoc.time_debug = Integer.parseInt(st.nextToken());
						    continue;
					    }
					    if (smem.equalsIgnoreCase("NAME"))
					    {
						    jmcdoc.doc_name = st
								    .nextToken("");
						    jmcdoc.doc_name = new String(jmcdoc.doc_name.substring(jmcdoc.doc_name.indexOf("=") + 1).trim().getBytes("ISO8859_1"), "Cp1251");
						    continue;
					    }
					    if (smem.equalsIgnoreCase("AUTOR"))
					    {
						    jmcdoc.doc_autor = st
								    .nextToken("");
						    jmcdoc.doc_autor = new String(jmcdoc.doc_autor.substring(jmcdoc.doc_autor.indexOf("=") + 1).trim().getBytes("ISO8859_1"), "Cp1251");
						    continue;
					    }
					    if (smem.equalsIgnoreCase("INFO"))
					    {
						    jmcdoc.doc_info = st
								    .nextToken("");
						    jmcdoc.doc_info = new String(jmcdoc.doc_info.substring(jmcdoc.doc_info.indexOf("=") + 1).trim().getBytes("ISO8859_1"), "Cp1251");
						    continue;
					    }
				    }
				    catch (Exception e)
				    {
					    error(e);
				    }
			    }
			}
		    /*
			 * Все элементы созданы и теперь устанавливаем всякие связи
			 * всяческие
			 */
		    Component[] components = jmcdoc.getComponents();
		    // Every child of the document is taken to be an element. Linking waits until all
		    // elements are created, because a target may appear later in the file.
		    JMCADObject[] objects = new JMCADObject[components.length];
		    for (int i = 0; i < components.length; i++)
		    {
		    	objects[i] = (JMCADObject) components[i];
		    }
		    
		    for (int i = 0; i < objects.length; i++)
		    {
			    Object[] out_i = objects[i].out_obj;
			    for (int j = 0; j < out_i.length; j++)
			    {
				    try
				    {
				    	if (out_i[j] != null)
					    {
						    JMCADObject element = null; 
						    int index = -1;
						    // The target text "A1 X" splits into the element ID and the input
						    // name. parse upper-cased both, so the ID is compared with the
						    // upper-cased Id.
						    StringTokenizer stk = new StringTokenizer((out_i[j] + ""), " ");
						    String id = stk.nextToken(); // Id element
						    String in_name = stk.nextToken();// имя входа соединяемого с выходом
						    for (int el = 0; el < objects.length; el++)
						    {
							    // The loop has no break, so with duplicate IDs the last matching
							    // element wins. If no element matches, element stays null, the
							    // next line throws, error reports it, and the text stays in
							    // out_obj.
							    if (objects[el].Id.toUpperCase().equals(id)) element = objects[el];
						    }
						    String element_in_text[] = element.in_text;
						    for(int el = 0; el < element_in_text.length; el++)
						    {
						    	// index stays -1 when no input label matches; if labels are
						    	// duplicated, the last match wins.
						    	if(element_in_text[el].equals(in_name)) index = el;
						    }
						    objects[i].out_obj[j] = element;
						    objects[i].out_obj_index[j] = index;
					    }// end if
				    }// end try
				    catch (Exception e)
				    {
					    error(e);
				    }
			    }
		    }
		    jmcdoc.validate();
		    // The title gets " - " and the document name only when doc_name is not empty.
		    setTitle(VERSION + " " + FileName + (jmcdoc.doc_name.length() > 0 ? " - " + jmcdoc.doc_name : ""));
	    }
	    catch (Exception e)
	    {
		    // Any failure outside the per-line and per-link catches, such as a missing file or an
		    // unknown element class, stops loading and is reported here.
		    error(e);
	    }
	    finally
	    {
		    try
		    {
			    // rf is still null when the file could not be opened, and any error while closing
			    // is ignored.
			    if (rf != null) rf.close();
		    }
		    catch (Exception e)
		    {
		    }
	    }
    }
}
