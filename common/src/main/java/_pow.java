/*
 * Raises input X to the power Y on each calc, puts the result on OUT and clears both inputs to
 * NaN; the block shows a fixed icon.
 */
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

public class _pow extends JMCADObject{

  private final Image img=new ImageIcon(getClass().getResource("_pow.gif")).getImage();

  public _pow(){
    super();
    ToolTipText="<html>OUT=X<sup>y</sup></html>";

    in=new double[2];
    in[0]=Double.NaN; in[1]=Double.NaN;
    in_text=new String[2];
    in_text[0]="X"; in_text[1]="Y";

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

    // By Math.pow rules, a Y of 0 gives 1 even when X is NaN; otherwise a NaN input gives NaN.
    out[0]=Math.pow(in[0],in[1]);

    in[0]=Double.NaN;
    in[1]=Double.NaN;
  }

}
