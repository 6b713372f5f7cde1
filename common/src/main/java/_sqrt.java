/*
 * Takes the square root of input X on each calc, puts it on OUT and then clears X to NaN; the
 * block shows a fixed icon.
 */
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

public class _sqrt extends JMCADObject{

  private final Image img=new ImageIcon(getClass().getResource("_sqrt.gif")).getImage();

  public _sqrt(){
    super();
    ToolTipText="<html>OUT=X<sup>0.5</sup></html>";

    in=new double[1];
    in[0]=Double.NaN;
    in_text=new String[1];
    in_text[0]="X";

    out=new double[1];
    out[0]=Double.NaN;
    out_text=new String[1];
    out_text[0]="OUT";

    out_obj=new Object[1];
    out_obj_index=new int[1];

    w=76; h=36;
    try{
      init();
    } catch(Exception e){e.printStackTrace();}
  }

  public void paint_info(Graphics g){
    g.drawImage(img,0,0,this);
  }

  public void calc(){
    // A negative X gives NaN, and -0.0 gives -0.0.
    out[0]=Math.sqrt(in[0]);

    in[0]=Double.NaN;
  }

}
