/*
 * Emits a constant value chosen in a JSpinner on its single output and has no inputs. The
 * spinner's change listener copies the spinner value into out[0]. write saves out[0] as "value =
 * ...", and parse restores both out[0] and the spinner. Both the constructor and parse call init
 * followed by init_post, which places the spinner in panel_c, and start calls put on every run.
 */
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class _const extends JMCADObject{

    public JSpinner sp = new JSpinner();

    public void write( RandomAccessFile out_file)throws IOException{
        super.write( out_file );
        // out[0] is what gets saved, because the change listener keeps it equal to the spinner
        // value.
        out_file.writeBytes( "value = " + out[0] + "\n");
    }

    public void parse( String rtext ){

        super.parse( rtext );

        StringTokenizer tokens = new StringTokenizer( rtext , "\n" );

        while(  tokens.hasMoreTokens() ){

            try{
                String token = tokens.nextToken().trim();

                if( token.length() == 0 )continue;
                StringTokenizer st = new StringTokenizer(token," =,\t");

                String key = st.nextToken();

                if( key.equalsIgnoreCase("VALUE") ){
                    out[0] = Double.parseDouble( st.nextToken() );
                    // Setting the model value fires the change listener when the value differs,
                    // and the listener writes the same value back into out[0].
                    sp.getModel().setValue(new Double(out[0]));
                }
            }catch( Exception exp ){
                error( exp );
            }
        }

        try{
            init();
        }catch( Exception e ){
            error( e );
        }

        try{
            init_post();
        }catch( Exception e ){
            error( e );
        }
    }

    public _const(){
        super();

        isGeneranor = true;
        isVisual = true;

        // The number model has no minimum or maximum, starts at 0.0 and steps by 1. Its values are
        // Doubles, which the listener's cast relies on.
        sp.setModel(new SpinnerNumberModel(new Double(0), null, null, new Double(1)));

        ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Constant");
        sp.setToolTipText( ToolTipText );

        sp.addChangeListener( new ChangeListener(){
            public void stateChanged( ChangeEvent ce ){
                out[0] = ((Double)sp.getModel().getValue()).doubleValue();
            }
        } );

        in = new double[0];
        in_text= new String[0];

        out = new double[1];
        out[0] = 0.0;

        out_text = new String[1];
        out_text[0]="OUT";

        out_obj = new Object[1];
        out_obj_index = new int[1];

        w = 90;
        h = 20;
        try{
            init();
        }catch( Exception e ){
            e.printStackTrace();
        }
        try{
            init_post();
        }catch( Exception e ){
            error( e );
        }
    }

    // ペイントメソッド(オーバライド)
    public void paint_info( Graphics g ){
    }

    /**
     * The timing arguments are ignored; each call only runs put.
     */
    synchronized public void start(long time_from,long time_current,long time_sleep) {
        put();
    }

    public void init_post(){
        try{
            panel_c.add( sp , BorderLayout.CENTER );
        }catch( Exception e ){
            error( e );
        }
    }

}
