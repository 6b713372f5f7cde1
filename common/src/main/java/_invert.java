/*
 * One-input block that outputs the negated input and draws a fixed icon; the input is reset to NaN
 * after each calc so a stale value is not reused.
 */
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

/**
    Class _invert 
 */

public class _invert extends JMCADObject{

  private final Image img=new ImageIcon(getClass().getResource("_invert.gif")).getImage();

  public _invert()
  {
    super();
    ToolTipText="OUT=-IN";
    in=new double[1];
    in[0]=Double.NaN;
    in_text=new String[1];
    in_text[0]="IN";
    out=new double[1];
    out[0]=Double.NaN;
    out_text=new String[1];
    out_text[0]="OUT";
    out_obj=new Object[1];
    out_obj_index=new int[1];
    
    w=76;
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
    // NaN stays NaN and 0.0 becomes -0.0.
    out[0]=-in[0];
    in[0]=Double.NaN;
  }
}
