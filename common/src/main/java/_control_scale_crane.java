/*
 * Multiplies its single input by an adjustable factor, value, and outputs the product. The factor
 * lies in a from..to range that is set in the edit dialog or loaded from "min", "max" and "value"
 * lines. The + and - buttons step the factor by one hundredth of the range, clamped at the ends. A
 * small label shows the factor's position in the range as a percentage. init_post replaces
 * panel_c's content with the scale image, the percentage label and the buttons, and it runs after
 * init in both the constructor and parse.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _control_scale_crane extends JMCADObject{

    // スケール用のイメージ
    public JLabel label = new JLabel( new ImageIcon( getClass().getResource("_control_scale_crane.gif") ) );

    // 数値用のラベル
    public JLabel label_txt = new JLabel( "0%" );

    /**
     * Edit fields for from, to and value in that order. They are reused across edit_pre calls and
     * read back by edit_post.
     */
    private JTextField tf0 = new JTextField();
    private JTextField tf1 = new JTextField();
    private JTextField tf2 = new JTextField();

    /**
     * The multiplier that calc uses, stored as a raw number rather than a percentage. With the
     * range 0..100 and value 50, the label shows 50% and an input of 2 gives 100.
     */
    private double value=0;
    /**
     * from and to only bound the button steps and scale the percentage; calc does not use them.
     */
    private double from=0;
    private double to=100;

    private JPanel pc0 = new JPanel( new BorderLayout() );
    private JPanel pc1 = new JPanel( new BorderLayout() );

    private JButton plas = new JButton("+");
    private JButton minus = new JButton("-");


    // 値のセーブ
    public void write( RandomAccessFile out_file)throws IOException{
        super.write( out_file );
        out_file.writeBytes( "min = " + from + "\n");
        out_file.writeBytes( "max = " + to + "\n");
        out_file.writeBytes( "value = " + value + "\n");
    }


    // 値のロード
    public void parse( String rtext ){

        super.parse( rtext );

        StringTokenizer tokens = new StringTokenizer( rtext , "\n" );

        while(  tokens.hasMoreTokens() ){
            try{
                String token = tokens.nextToken().trim();

                if( token.length() == 0 )continue;

                StringTokenizer st = new StringTokenizer(token," =,\t");

                String key = st.nextToken();

                if( key.equalsIgnoreCase("MIN") ){
                    String val = st.nextToken();
                    // A literal NaN is skipped, so the field keeps its previous value instead of
                    // becoming NaN. Other unparseable text is passed to error.
                    if( !val.equalsIgnoreCase("NAN") ){
                        try {
                            from =  Double.parseDouble( val );
                        }catch( Exception e ){
                            error(e);
                        }
                    }
                }else if( key.equalsIgnoreCase("MAX") ){
                    String val = st.nextToken();
                    if( !val.equalsIgnoreCase("NAN") ){
                        try {
                            to =  Double.parseDouble( val );
                        }catch( Exception e ){
                            error(e);
                        }
                    }
                }else if( key.equalsIgnoreCase("VALUE") ){
                    String val = st.nextToken();
                    if( !val.equalsIgnoreCase("NAN") ){
                        try {
                            value =  Double.parseDouble( val );
                        }catch( Exception e ){
                            error(e);
                        }
                    }
                }

            }catch( Exception exp ){
                // A key with no value makes nextToken throw; the exception is reported here, and
                // the loop goes on to the next line.
                error( exp );
            }
        }

        // 特殊初期化部分
        try{
            // init and init_post run after the fields are parsed, so the percentage label in
            // init_post reflects the loaded values.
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

    public _control_scale_crane(){
        super();
        
        isVisual = true;
        
        ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Scaling_of_entrance_value");
        in = new double[1];
        in_text= new String[1];
        in[0]=Double.NaN;
        in_text[0] = "IN";
        
        out = new double[1];
        out[0]=Double.NaN;
        out_text= new String[1];
        out_text[0] = "OUT";
        
        out_obj = new Object[1];
        out_obj_index = new int[1];
        
        w = 79;
        h = 64;

        minus.addActionListener( new ActionListener(){
            public void actionPerformed( ActionEvent ae ){
                // Steps down by one hundredth of the range. With 0..100 and value 50, the factor
                // becomes 49 and the label shows 49%. The value never goes below from.
                value -= (to-from)/100.0;
                if( value < from )value = from;
                // If to equals from, the step is 0 and the ratio is NaN; Math.round of NaN is 0,
                // so the label shows "0%".
                label_txt.setText( Math.round(( (value-from) / (to-from) ) * 100.0) + "%" );
            }
        });
        plas.addActionListener( new ActionListener(){
            public void actionPerformed( ActionEvent ae ){
                value += (to-from)/100.0;
                // Clamps at the top of the range. With 0..100 and value 99.5, a press gives 100.5,
                // which is cut back to 100.
                if( value > to )value = to;
                label_txt.setText( Math.round(( (value-from) / (to-from) ) * 100.0) + "%" );
            }
        });

        try{
            init();
        }catch( Exception e ){
            e.printStackTrace();
        }
        try{
            init_post();
        }catch( Exception e ){
            e.printStackTrace();
        }

    }


    public void init_post(){
        pc0.add( label , BorderLayout.CENTER );

        plas.setMargin( new Insets(0,0,0,0) );
        minus.setMargin( new Insets(0,0,0,0) );
        plas.setFont(new Font( minus.getFont().getFontName(), Font.PLAIN, 8  ));
        minus.setFont(new Font( minus.getFont().getFontName(), Font.PLAIN, 8  ));
        // BorderLayout sizes its components from their preferred size, so the 12x12 preferred size
        // is what sets the buttons' size here.
        plas.setMaximumSize( new Dimension( 5,5 ) );
        minus.setMaximumSize( new Dimension( 5,5 ) );
        plas.setPreferredSize( new Dimension( 12,12 ) );
        minus.setPreferredSize( new Dimension( 12,12 ) );

        pc1.add( minus , BorderLayout.WEST );
        pc1.add( plas , BorderLayout.EAST );
        
        // Clearing panel_c first means that each call leaves only pc0 in it.
        panel_c.removeAll();
        panel_c.add( pc0 , BorderLayout.CENTER );
        pc0.add( label_txt , BorderLayout.NORTH );

        pc0.add( pc1 , BorderLayout.SOUTH );
        panel_c.setBorder( null );
        
        // All the containers are made transparent so that the scale image and the buttons show
        // over the component's background.
        panel_c.setOpaque( false );
        pc0.setOpaque( false );
        pc1.setOpaque( false );
        setOpaque( false );

        label_txt.setHorizontalAlignment( JLabel.CENTER );
        label_txt.setFont(new Font( minus.getFont().getFontName(), Font.PLAIN, 8  ));
        // The percentage is (value-from)/(to-from)*100, rounded. For example, from 10, to 20 and
        // value 15 give 50%. A value outside the range gives a percentage below 0 or above 100.
        label_txt.setText( Math.round(( (value-from) / (to-from) ) * 100.0) + "%" );
    }

    public void calc(){
        // A NaN input gives a NaN output. Afterwards the input is reset to NaN.
        out[0] = in[0]*value;
        in[0] = Double.NaN;
    }
    
    // ペイントメソッド(オーバライド)
    public void paint_info( Graphics g ){

    }

    // 編集用メソッド(オーバライド)
    public void edit_pre(){
        // A new edit panel is built on each call, while the three fields are reused and prefilled
        // with the current from, to and value.
        edit_panel = new JPanel( new VerticalFlowLayout() );
        tf0.setText( "" + from );
        tf1.setText( "" + to );
        tf2.setText( "" + value );

        JPanel pj0 = new JPanel( new BorderLayout() );
        JPanel pj1 = new JPanel( new BorderLayout() );
        JPanel pj2 = new JPanel( new BorderLayout() );
        pj0.add( new JLabel( ResourceBundle.getBundle("JMCAD_Internationalize").getString("Minimum_value") ) , BorderLayout.WEST);
        pj0.add( tf0 , BorderLayout.CENTER);
        pj1.add( new JLabel( ResourceBundle.getBundle("JMCAD_Internationalize").getString("Maximum_value") ) , BorderLayout.WEST);
        pj1.add( tf1 , BorderLayout.CENTER);
        pj2.add( new JLabel( ResourceBundle.getBundle("JMCAD_Internationalize").getString("Value") ) , BorderLayout.WEST);
        pj2.add( tf2 , BorderLayout.CENTER);

        edit_panel.add( pj0 );
        edit_panel.add( pj1 );
        edit_panel.add( pj2 );
    }
    
    public void edit_post(){
        try{
            // All three entries are parsed before any is assigned, so one bad entry leaves from,
            // to and value all unchanged. A value outside from..to is accepted as typed.
            double f = Double.parseDouble(tf0.getText());
            double t = Double.parseDouble(tf1.getText());
            double v = Double.parseDouble(tf2.getText());

            from = f;
            to = t;
            value = v;
            label_txt.setText( Math.round(( (value-from) / (to-from) ) * 100.0) + "%" );
        }catch( Exception e ){
            error(e);
        }
    }

}
