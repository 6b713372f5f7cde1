/*
 * Two-input block that computes OUT = (X²+Y²)^0.5 with Math.hypot and draws a fixed icon; each
 * calc clears both inputs to NaN so a value is used only once.
 */
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

/**
 Class _hypot
 */

public class _hypot extends JMCADObject{

  private final Image img=new ImageIcon(getClass().getResource("_hypot.gif")).getImage();

  public _hypot()
  {
    super();
    ToolTipText="<html>OUT=(X<sup>2</sup>+Y<sup>2</sup>)<sup>0.5</sup></html>";
    in=new double[2];
    in[0]=Double.NaN;
    in[1]=Double.NaN;
    in_text=new String[2];
    in_text[0]="X";
    in_text[1]="Y";
    out=new double[1];
    out[0]=Double.NaN;
    out_text=new String[1];
    out_text[0]="OUT";
    out_obj=new Object[1];
    out_obj_index=new int[1];
    
    w=90;
    h=36;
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
    g.drawImage(img,0,0,this);
  }
  
  @Override
  public void calc()
  {
    // Math.hypot avoids intermediate overflow; it gives infinity if either input is infinite and
    // otherwise NaN if either is NaN.
    out[0]=Math.hypot(in[0],in[1]);
    in[0]=Double.NaN;
    in[1]=Double.NaN;
  }
}
