/*
 * Starts the viewer: main sets the Metal look and feel, opens a model document from the first
 * command-line argument or from files picked in a dialog, then shows it in a fixed-size frame
 * centred on the screen. The constructor prints and logs the version, and closing the window exits
 * the JVM.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.metal.MetalLookAndFeel;

import log.log_2;

/**Главный класс, открывающий документ модели в окне воспроизведения.
 *@see JMCADRTCDocument
 */
public class JMCADRTC extends JFrame
{
/**Версия платформы.
 *@see #main(String[])
 */
public final static String VERSION   = "JMCADRTC v 09.145 http://project.example";

/**Конструктор.
 */
public JMCADRTC()
{
 System.out.println(VERSION);
 JMCADSystemProperties.checkInstall();
 new JMCADSystemProperties();
 new log_2().put(VERSION);
 try
 {
  setTitle(VERSION);
  setResizable(false);
  addWindowListener
  (
   new WindowAdapter()
   {public void windowClosing(WindowEvent source){System.exit(0);}}
  );
 }catch(Exception e){e.printStackTrace();}
}

/**Вскрыть документ hname при открытии платформы.
 *@param hname Если длина < 1, то файлы выбираются в диалоге.
 *В противном случае будет вскрыт файл(считаем, что путь введен полностью).
 */
public static void main(String hname[])
{
 try
 {
  //*****Изменяем LookAndFeel*******
  UIManager.put("swing.boldMetal", Boolean.FALSE);
  // These decoration flags only affect frames and dialogs created afterwards, so they must be set
  // before any window exists.
  JDialog.setDefaultLookAndFeelDecorated(true);
  JFrame.setDefaultLookAndFeelDecorated(true);
  Toolkit.getDefaultToolkit().setDynamicLayout(true);
  System.setProperty("sun.awt.noerasebackground","true");
  UIManager.setLookAndFeel(new MetalLookAndFeel());
 }
 catch(Exception e){e.printStackTrace();}
 
 JMCADRTCDocument Document = null;
 
 //выбор файлов в диалоге, если параметры командной строки не заданы
 if(hname.length == 0)
 {
  FileNameExtensionFilter jmcadrtc_filter = new FileNameExtensionFilter(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Open_JMCAD_model_*.jmcad"),"jmcad");
  try
  {
   JFileChooser FC = new JFileChooser(JMCADSystemProperties.user_home+File.separatorChar+".jmcad");
   FC.setFileFilter(jmcadrtc_filter);
   FC.setMultiSelectionEnabled(true);
   if(FC.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
   {
    File []f = FC.getSelectedFiles();
    // Files are opened only while the chosen filter is the jmcad one; if the user switched to
    // another filter, Document stays null.
    if(FC.getFileFilter().equals(jmcadrtc_filter))
    {
     // Each selected file is opened in turn, but Document keeps only the last one, so picking
     // three files shows the third.
     for(int i = 0; i < f.length; i++)
     {
      Document = JMCADRTCDocument.Document_Open(f[i].getAbsolutePath());
     }
    }
   }
  }catch(Exception e){e.printStackTrace();}
 }
 else
 {
  // Only the first argument is used; any further arguments are ignored.
  Document = JMCADRTCDocument.Document_Open(hname[0]);
 }
 try
 {
  JMCADRTC window = new JMCADRTC();
  Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
  window.getContentPane().setLayout(new BorderLayout());
  // If no document was opened, Document is null and this throws; the catch below prints it and the
  // window is never shown.
  Document.Document_setVisual(true);
  // Half the free space on each side centres the window, e.g. screen width 1920 minus window width
  // 800 gives 1120, so x is 560.
  int StartX     = size.width - Document.window_visual_w;
  int StartY     = size.height - Document.window_visual_h;
  window.setSize(Document.window_visual_w,Document.window_visual_h);
  window.setLocation(StartX/2,StartY/2);
  window.getContentPane().add(Document,BorderLayout.CENTER);
  window.setVisible(true);
 }
 catch(Exception e){e.printStackTrace();}
}
}
