/*
 * Cubes input X on each calc, puts the result on OUT and then clears X to NaN; the block shows a
 * fixed icon.
 */
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

public class _sqr3 extends JMCADObject{

  private final Image img=new ImageIcon(getClass().getResource("_sqr3.gif")).getImage();

  public _sqr3(){
    super();
    ToolTipText="<html>OUT=X<sup>3</sup></html>";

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
    // The sign is kept, so -2 gives -8; a NaN X gives NaN.
    out[0]=Math.pow(in[0],3);

    in[0]=Double.NaN;
  }

}
