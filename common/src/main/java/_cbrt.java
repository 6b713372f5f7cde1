/*
 * Outputs the cube root of its single input X on each calc and then clears the input to NaN; the
 * constructor sets up one input, one output and the icon before calling the base init.
 */
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

public class _cbrt extends JMCADObject{

    private final Image img = new ImageIcon( getClass().getResource("_cbrt.gif") ).getImage();

    public _cbrt(){
        super();
        
        ToolTipText = "<html>OUT=X<sup>1/3</sup></html>";
        in = new double[1];
        in[0] = Double.NaN;
        in_text= new String[1];
        in_text[0] = "X";
        
        out = new double[1];
        out[0] = Double.NaN;
        out_text= new String[1];
        out_text[0] = "OUT";

        out_obj = new Object[1];
        out_obj_index = new int[1];

        w = 76;
        h = 36;

        try{
            init();
        }catch( Exception e ){
            e.printStackTrace();
        }
    }

    // ペイントメソッド(オーバライド)
    public void paint_info( Graphics g ){
        g.drawImage( img , 0,0, this );
    }
    
    public void calc(){
        // Math.cbrt keeps the sign, so -8 gives -2, whereas Math.pow(x, 1.0/3) would give NaN; a
        // NaN input stays NaN.
        out[0] = Math.cbrt(in[0]);
        in[0] = Double.NaN;
    }
}
