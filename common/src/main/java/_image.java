/*
 * Decorative block that shows an image file and has no ports. write saves the file name and parse
 * restores it and loads the image. The edit dialog's chooser only sets the name, and edit_post
 * loads it. load_image resizes the block to the image and rebuilds it, removing the port panels
 * that init adds back.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
Class _image - image
*
*/

public class _image extends JMCADObject{

  private final Image img=new ImageIcon(getClass().getResource("_image.png")).getImage();
  private Image image=null;
  private String image_file="";
  private File file=null;
  private JTextField tf;

    @Override
  public void write(RandomAccessFile file) throws IOException
  {
    super.write(file);
    // Only the name is saved, since the chooser stores getName without the directory.
    file.writeBytes("image = "+image_file+"\n");
  }

  @Override
  public void parse(String str)
  {
    super.parse(str);
    StringTokenizer st=new StringTokenizer(str,"\n");
    while(st.hasMoreTokens())
    {
      try{
        String str1=st.nextToken().trim();
        if(str1.length()==0)continue;
        StringTokenizer st1=new StringTokenizer(str1, " =,\t");
        String name=st1.nextToken();
        if(name.equalsIgnoreCase("IMAGE"))
        {
          // Only the first token is kept, so a name containing a space, '=', comma or tab is cut
          // at that character.
          image_file=st1.nextToken();
        }
      }catch(Exception e)
      { 
        error(e);
      }
    }
    try{
      init();
    }catch(Exception e)
    { error(e); }
    // Loading after init lets load_image size the panel itself.
    if(image_file!=null && image_file.length()>0)
      load_image();
  }

  public _image()
  {
    super();
    ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("Image");
    isVisual=true;
    w=36;
    h=36;
    // Borderless and transparent, so only the picture shows.
    panel_c.setBorder(null);
    panel_c.setOpaque(false);
    setOpaque(false);
    panel_c.setSize(36,36);
    try{
      init();
    }catch(Exception e)
    {
      e.printStackTrace();
    }
    panel_c.setSize(36,36);
    // init adds the port panels; removing them leaves a block with no ports, and load_image
    // repeats this after its own init.
    remove(panel_in);
    remove(panel_out);
  }

  @Override
  public void edit_pre()
  {
    edit_panel=new JPanel(new VerticalFlowLayout());
    tf=new JTextField();
    JPanel panel1=new JPanel(new BorderLayout());
    tf.setText(image_file);
    JButton bt=new JButton("...");
    bt.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        try{
          FileNameExtensionFilter filter = new FileNameExtensionFilter("Open *.jpg, *.jpeg, *.gif, *.png","jpg", "jpeg", "gif","png");
          JFileChooser fch=new JFileChooser(".");
          fch.addChoosableFileFilter(filter);
          fch.setMultiSelectionEnabled(false);
          int val=fch.showOpenDialog((Component)evt.getSource());
          if(val==JFileChooser.APPROVE_OPTION)
          {
            file=fch.getSelectedFile();
            // The name is taken only when the image filter is the active one; a file picked under
            // another filter is ignored.
            if(fch.getFileFilter().equals(filter))
            {
              if(file!=null)
              {
                // load_image resolves this bare name through JMCADSystemProperties.findFile and
                // getResource.
                image_file=file.getName();
                tf.setText(image_file);
              }
            }
          } 
        }catch(Exception e){ error(e); }
      }
    });
    panel1.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("File")),BorderLayout.NORTH);
    panel1.add(tf,BorderLayout.CENTER);
    panel1.add(bt,BorderLayout.EAST);
    edit_panel.add(panel1);
  }
  @Override
  public void edit_post(){
    try{
      // Loads image_file as set by the chooser; the text field is not read here.
      load_image();
    }catch(Exception ex){ error(ex); }
  }

  private void load_image()
  {
    ImageIcon icon=new ImageIcon(getClass().getResource(JMCADSystemProperties.findFile(image_file)));
    image=icon.getImage();
    // The block takes the image's pixel size.
    w=icon.getIconWidth();
    h=icon.getIconHeight();
    panel_c.setSize(w,h);
    try{
      init();
    }catch(Exception e)
    {
      e.printStackTrace();
    }
    panel_c.setSize(w,h);
    remove(panel_in);
    remove(panel_out);
    revalidate();   
  }

  @Override
  public void paint_info(Graphics g)
  {
    // The bundled icon shows until an image is loaded.
    g.drawImage(image==null?img:image,0,0,this);
  }
}
