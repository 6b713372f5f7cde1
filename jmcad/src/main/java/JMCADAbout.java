/*
 * Builds an about panel with an icon on the west and a single column of text lines in the centre,
 * some of them blue clickable labels. The constructor calls initComponents to create and lay out
 * every label, then gives the five clickable labels a hand cursor. Each clickable label's mouse
 * listener forwards to a private handler that asks the desktop to open a web address or the mail
 * client. Any failure is caught and ignored, so a click on a system without desktop support does
 * nothing.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JMCADAbout extends JPanel
{
  /**
   * Field initializers run before the constructor body, so the icon is already loaded when
   * initComponents assigns it to jLabel1.
   */
  ImageIcon img_java = new ImageIcon(JMCADAbout.class.getResource("java.gif"));
  private JLabel jLabel1;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JLabel jLabel2;
  private JLabel jLabel6;
  private JLabel jLabel8;
  private JLabel jLabel7;
  private JLabel lb_mail;
  private JLabel jLabel10;
  private JLabel jLabel5;
  private JLabel lb_www;
  private JLabel jLabel3;
  private JLabel jLabel4;
  public JLabel lb_project;
  private JLabel jLabel11;
  private JLabel jLabel12;
  public JLabel lb_support;
  private JLabel jLabel9;
  private JLabel jLabel13;
  public JLabel lb_download;
  
  public JMCADAbout()
  {
    super();
    initComponents();
    // This must come after initComponents, because the label fields stay null until it assigns
    // them and setCursor on null would throw NullPointerException.
    lb_mail.setCursor(new Cursor(Cursor.HAND_CURSOR));
    lb_www.setCursor(new Cursor(Cursor.HAND_CURSOR));
    lb_project.setCursor(new Cursor(Cursor.HAND_CURSOR));
    lb_support.setCursor(new Cursor(Cursor.HAND_CURSOR));
    lb_download.setCursor(new Cursor(Cursor.HAND_CURSOR));
  }
  
  private void initComponents()
  {
    jLabel1 = new JLabel();
    jPanel1 = new JPanel();
    jPanel2 = new JPanel();
    jLabel2 = new JLabel();
    jLabel6 = new JLabel();
    jLabel8 = new JLabel();
    jLabel7 = new JLabel();
    lb_mail = new JLabel();
    jLabel10 = new JLabel();
    jLabel5 = new JLabel();
    lb_www = new JLabel();
    jLabel3 = new JLabel();
    jLabel4 = new JLabel();
    lb_project = new JLabel();
    jLabel11 = new JLabel();
    jLabel12 = new JLabel();
    lb_support = new JLabel();
    jLabel9 = new JLabel();
    jLabel13 = new JLabel();
    lb_download = new JLabel();
    // The icon goes in WEST and the text panel in CENTER, so the text takes whatever width the
    // icon leaves.
    setLayout(new BorderLayout());
    
    jLabel1.setIcon(img_java);
    add(jLabel1, BorderLayout.WEST);
    
    jPanel1
        .setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    jPanel1.setLayout(new BorderLayout());
    
    // A row count of zero lets the grid grow one row per added component in a single column, and
    // every row gets the same height.
    jPanel2.setLayout(new GridLayout(0, 1));
    
    jLabel2.setText("Copyright \u00A9 2008 by John Sample");
    jPanel2.add(jLabel2);
    
    jLabel6.setText("All Rights Reserved.");
    jPanel2.add(jLabel6);
    
    // jLabel8 never gets text, so it shows as an empty row that spaces the groups apart; jLabel10,
    // jLabel3, jLabel11 and jLabel9 do the same below.
    jPanel2.add(jLabel8);
    
    jLabel7.setText("Contact:");
    jPanel2.add(jLabel7);
    
    lb_mail.setForeground(Color.blue);
    lb_mail.setText("E-Mail: jsample@mail.example ");
    lb_mail.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        lb_mailMouseClicked(evt);
      }
    });
    
    jPanel2.add(lb_mail);
    
    jPanel2.add(jLabel10);
    
    jLabel5.setText("For more information, please visit");
    jPanel2.add(jLabel5);
    
    lb_www.setForeground(Color.blue);
    lb_www.setText("http:// jmcad.sf.net/");
    lb_www.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        lb_wwwMouseClicked(evt);
      }
    });
    
    jPanel2.add(lb_www);
    
    jPanel2.add(jLabel3);
    
    jLabel4.setText("Development");
    jPanel2.add(jLabel4);
    
    lb_project.setForeground(Color.blue);
    lb_project.setText("http://sf.net/projects/jmcad/");
    lb_project.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        lb_projectMouseClicked(evt);
      }
    });
    
    jPanel2.add(lb_project);
    
    jPanel2.add(jLabel11);
    
    jLabel12.setText("Support");
    jPanel2.add(jLabel12);
    
    lb_support.setForeground(Color.blue);
    lb_support.setText("http://sf.net/tracker/?group_id=216987");
    lb_support.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        lb_supportMouseClicked(evt);
      }
    });
    
    jPanel2.add(lb_support);
    
    jPanel2.add(jLabel9);
    
    jLabel13.setText("Download");
    jPanel2.add(jLabel13);
    
    lb_download.setForeground(Color.blue);
    lb_download.setText("http://sf.net/projects/jmcad/files/");
    lb_download.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        lb_downloadMouseClicked(evt);
      }
    });
    
    jPanel2.add(lb_download);
    
    // PAGE_START keeps the grid at its preferred height at the top of jPanel1 instead of
    // stretching the rows to fill the space.
    jPanel1.add(jPanel2, BorderLayout.PAGE_START);
    
    add(jPanel1, BorderLayout.CENTER);
  }
  
  /**
   * Desktop.getDesktop throws when the platform has no desktop support, and browse can throw on
   * I/O errors; both are swallowed here.
   */
  private void lb_wwwMouseClicked(MouseEvent evt)
  {
	try{Desktop.getDesktop().browse(new URI("http://jmcad.sf.net/"));} catch(Exception e){}
  }
  
  private void lb_mailMouseClicked(MouseEvent evt)
  {
    // mail with a mailto URI opens the default mail client with the address filled in.
    try {Desktop.getDesktop().mail(new URI("mailto:jsample@mail.example"));}
    // no mail client available: open the web site instead
    catch(Exception e) {
    // If browsing also fails, the inner catch swallows it too, so nothing happens.
    try{Desktop.getDesktop().browse(new URI("http://jmcad.sf.net/"));} catch(Exception ee){}
    }
  }
  
  private void lb_projectMouseClicked(MouseEvent evt)
  {
	try{Desktop.getDesktop().browse(new URI("http://sf.net/projects/jmcad/"));} catch(Exception e){}
  }
  
  /**
   * The address opened here is written out separately from the label's text, so changing one does
   * not change the other; the same holds for the download handler.
   */
  private void lb_supportMouseClicked(MouseEvent evt)
  {
	  try{Desktop.getDesktop().browse(new URI("http://sourceforge.net/tracker/?group_id=216987"));} catch(Exception e){}
  }
  
  private void lb_downloadMouseClicked(MouseEvent evt)
  {
	  try{Desktop.getDesktop().browse(new URI("http://sourceforge.net/projects/jmcad/files/"));} catch(Exception e){}
  }
}
