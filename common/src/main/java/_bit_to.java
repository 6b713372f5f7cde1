/*
 * Packs a configurable number of numeric inputs into one integer output, treating input i as bit
 * i. The bit count is saved as a "bit = n" line by write and read back in parse. After reading it,
 * init_pre rebuilds the input arrays and labels before the base class parse and init run. edit_pre
 * and edit_post offer the same count through a text field and rebuild the same way, and calc ORs
 * each input, truncated to int, shifted left by its index.
 */
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _bit_to extends JMCADObject{

    private final Image img = new ImageIcon( getClass().getResource("_bit_to.gif") ).getImage();  

    private JTextField tf;

    /**
     * Number of inputs, one per bit; starts at 8, and init_pre resets it to 0 when it is not
     * positive.
     */
    private int bit=8;

    public void write( RandomAccessFile out_file)throws IOException{
        super.write( out_file );
        out_file.writeBytes( "bit = " + bit + "\n");
    }

    public void parse( String rtext ){

        StringTokenizer tokens = new StringTokenizer( rtext , "\n" );

        while(  tokens.hasMoreTokens() ){
            try{
                String token = tokens.nextToken().trim();

                if( token.length() == 0 )continue;
                StringTokenizer st = new StringTokenizer(token," =,\t");

                String key = st.nextToken();
                // Only the BIT key is read here. A malformed number is passed to error, and bit
                // keeps its previous value.
                if( key.equalsIgnoreCase("BIT") ){
                    try {
                        bit = Integer.parseInt( st.nextToken() );
                    } catch( Exception e ){
                        error( e );
                    }
                }
            }catch( Exception exp ){
                error( exp );
            }
        }

        // Runs after the loop so that in and in_text are resized to the parsed bit count before
        // the base class parse and init run.
        init_pre();
        super.parse( rtext );

        try{
            init();
        }catch( Exception e ){
            error( e );
        }
    }

    public _bit_to(){
      super();

        init_pre();
        try{
            init();
        }catch( Exception e ){
            e.printStackTrace();
        }
    }

    public void init_pre(){
        ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Convert_bits_into_double_value");
        out = new double[1];
        out_text = new String[1];
        out[0] = Double.NaN;
        out_text[0]="OUT";

        out_obj = new Object[1];
        out_obj_index = new int[1];

        w = 68;
        h = 38;

        // A zero or negative count gives no inputs and the narrower width of 68; any positive
        // count uses a width of 78.
        if( bit <= 0 ){
            w = 68;
            bit = 0;
        }else{
            w = 78;
        }

        in = new double[bit];
        in_text = new String[bit];

        for( int i=0;i<bit;i++ )in_text[i] = "IN"+i;
    }

    // ペイントメソッド(オーバライド)
    public void paint_info( Graphics g ){
        g.drawImage( img , panel_c.getWidth()/2-18 , panel_c.getHeight()/2-18 , this );
    }

    public void calc(){
        int out_value = 0;
        for( int i=0;i<in.length;i++ ){
            // Each input is cast to int, truncating toward zero, and shifted to its index. For
            // example, inputs 1,0,1 give 1 | 0<<1 | 1<<2 = 5. A NaN input casts to 0 and adds
            // nothing, and a value of 3 at index 1 sets bits 1 and 2, giving 6.
            out_value |= (((int)in[i])<<i);

        }
        out[0] = out_value;
        // Only in[0] is reset to NaN here; the other inputs keep their last values.
        in[0] = Double.NaN;
    }

    public void edit_pre(){
        edit_panel = new JPanel( new VerticalFlowLayout() );
        tf = new JTextField();
        JPanel p = new JPanel( new BorderLayout() );
        tf.setText( "" + bit );
        p.add( new JLabel("Bit") , BorderLayout.NORTH);
        p.add( tf , BorderLayout.CENTER);
        edit_panel.add( p );
    }
    public void edit_post(){
        try{
            // A non-integer entry throws before init_pre runs, so the bit count and layout stay as
            // they were and the exception goes to error.
            bit = Integer.parseInt( tf.getText() );
            init_pre();
            init();
            revalidate();

        }catch( Exception e ){
            error(e);
        }
    }

}
