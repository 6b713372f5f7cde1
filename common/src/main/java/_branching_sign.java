/*
 * Splits one input by its sign across two outputs: a non-negative value goes to OUT1 with OUT2 set
 * to zero, and a negative value goes to OUT2 with OUT1 set to zero. The constructor sets up one
 * input and two outputs before calling the base init.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

public class _branching_sign extends JMCADObject{

    private final Image img = new ImageIcon( getClass().getResource("_branching_sign.gif") ).getImage();

    public _branching_sign(){      
        super();
        
        ToolTipText = "OUT1=IN>=0 OUT2=IN<=0";
        in = new double[1];
        in[0] = Double.NaN;
        in_text= new String[1];
        in_text[0] = "IN";
        
        out = new double[2];
        out[0] = Double.NaN;
        out[1] = Double.NaN;
        out_text= new String[2];
        out_text[0] = "OUT1";
        out_text[1] = "OUT2";

        out_obj = new Object[2];
        out_obj_index = new int[2];

        w = 72;
        h = 36;

        try{
            init();
        }catch( Exception e ){
            e.printStackTrace();
        }
    }

    // ペイントメソッド(オーバライド)
    public void paint_info( Graphics g ){
        g.setColor( Color.WHITE );
        g.fillRect( 0,0,w,h );
        g.drawImage( img , 0,0, this );
    }
    
    public void calc(){
        // For example, 3 gives (3, 0) and -2 gives (0, -2). Zero takes this branch and gives (0,
        // 0). NaN fails the comparison and lands in the else branch, giving (0, NaN).
        if( in[0] >= 0 ){            
            out[0] = in[0];
            out[1] = 0;
        }else{
            out[0] = 0;
            out[1] = in[0];
        }
        in[0] = Double.NaN;
    }
}
