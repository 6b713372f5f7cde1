/*
 * Base for a block-diagram element drawn as a Swing panel, with input connector buttons on the
 * west, output buttons on the east and a centre panel painted with a red cross. parse reads the
 * element's section of a model file (position, input and output labels, and output targets as "ID
 * INPUT" text) and then calls init, which sizes the panel and rebuilds one button per input and
 * output. At run time values flow through set, which stores an input and, once no input is NaN,
 * calls put. put runs calc, resets the inputs to NaN and hands each output to the set of its
 * target element at the recorded input index. The arrays are read together by index: in[i] goes
 * with in_text[i], and out[i] goes with out_text[i], out_obj[i] and out_obj_index[i].
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JMCADObject extends JPanel {
    /**
     * Element identifier from the section header of the model file; Open_Document compares it,
     * upper-cased, with the target IDs taken from OUT lines.
     */
    public String Id;
    public boolean isGeneranor = false;
    public String ToolTipText;
    public JPanel edit_panel;
    private int x, y;
    public boolean isSelected;
    private boolean isDragged;
    // элемент с визуализацией
    public boolean isVisual = false;
    /**
     * w and h are the panel size applied by init; read_pre sets 62 by 42, and init can raise h but
     * never lowers it.
     */
    public int w, h, size_visual_w, size_visual_h;
    // inputs
    public double[] in = {};
    // outputs
    public double[] out = {};
    /**
     * Target of each output: after parse it holds the text "ID INPUT" from an OUT line, and
     * Open_Document replaces that with the target element itself; put casts it to JMCADObject, so
     * an output still holding text or null delivers nothing.
     */
    public Object out_obj[] = {};
    /**
     * Input index on the target element for each output, found by Open_Document by matching the
     * input name against the target's in_text; it is -1 when no label matches.
     */
    public int out_obj_index[] = {};
    // labels
    public String in_text[] = {};
    /**
     * Connector labels, shown as button tooltips by init; in_text also supplies the input names
     * that OUT lines refer to.
     */
    public String out_text[] = {};
    // панели соединений
    public JPanel panel_in, panel_out, panel_c;

    public void write( RandomAccessFile file ) throws IOException {

    }

    /**
     * Each line is trimmed and upper-cased before it is read, so labels and target IDs are stored
     * in upper case; blank lines and lines starting with "[" are skipped, and unknown keys are
     * ignored.
     */
    public void parse( String section ) {

        StringTokenizer lines = new StringTokenizer( section, "\n" );

        while ( lines.hasMoreTokens( ) ) {

            try {
                String line = lines.nextToken( ).trim( ).toUpperCase( );

                if ( line.length( ) == 0 || line.startsWith( "[" ) )
                    continue;

                // Splitting on spaces, "=", commas, tabs and brackets turns "POSITION = 10, 20"
                // into POSITION, 10, 20, which places the panel at x 10, y 20.
                StringTokenizer tokens = new StringTokenizer( line, " =,\t[]{}" );
                String key = tokens.nextToken( );

                if ( ( key.equals( "POSITION" ) ) ) {
                    setLocation( Integer.parseInt( tokens.nextToken( ) ),
                            Integer.parseInt( tokens.nextToken( ) ) );

                    continue;
                }
                if ( ( key.equals( "IN" ) ) ) {
                    try {
                        // The index must fall inside in_text, whose length is fixed before parse
                        // runs; otherwise error reports the exception and only this line is lost.
                        in_text[ Integer.parseInt( tokens.nextToken( ) ) ] = tokens
                                .nextToken( );

                    } catch ( Exception e ) {
                        error( e );
                    }

                    continue;
                }
                if ( ( key.equals( "OUT" ) ) ) {
                    try {
                        int out_i = Integer.parseInt( tokens.nextToken( ) );

                        out_text[ out_i ] = tokens.nextToken( );

                        // Exactly two tokens left after the label mean a link: "OUT 0 = SUM A1 X"
                        // stores the label SUM and the target text "A1 X". Any other count leaves
                        // out_obj[0] unchanged.
                        if ( tokens.countTokens( ) == 2 ) {
                            out_obj[ out_i ] = tokens.nextToken( ) + " "
                                    + tokens.nextToken( );
                        }
                    } catch ( Exception e ) {
                        error( e );
                    }

                    continue;
                }
            } catch ( Exception e ) {
                // A malformed line, such as POSITION followed by a non-number, is reported, and
                // reading continues with the next line.
                error( e );
            }

        }

        try {
            // init runs only after every line has been read, so the rebuilt buttons get the labels
            // just parsed.
            init( );
        } catch ( Exception e ) {
            error( e );
        }
    }

    private void read_pre( ) {
        w = 62;
        h = 42;
        isSelected = false;
        isDragged = false;
        edit_panel = new JPanel( new BorderLayout( ) );
        setLayout( new BorderLayout( ) );
        panel_in = new JPanel( );
        panel_out = new JPanel( );
        VerticalFlowLayout vfl_out = new VerticalFlowLayout( );
        VerticalFlowLayout vfl_in = new VerticalFlowLayout( );
        vfl_out.setAlignment( 1 );
        vfl_in.setAlignment( 1 );
        panel_out.setLayout( vfl_out );
        panel_in.setLayout( vfl_in );

        // The centre panel paints its own children first and then draws paint_info on top of them.
        panel_c = new JPanel( new BorderLayout( ) ) {
            public void paint( Graphics g ) {
                super.paint( g );
                paint_info( g );
            }
        };
        panel_c.setBorder( BorderFactory.createEtchedBorder( Color.white,
                new Color( 148, 145, 140 ) ) );
        panel_in.setBackground( Color.white );
        panel_out.setBackground( Color.white );

        add( panel_in, BorderLayout.WEST );
        add( panel_out, BorderLayout.EAST );
        add( panel_c, BorderLayout.CENTER );
    }

    public JMCADObject() {
        // read_pre must run before init, because init fills the panels that read_pre creates.
        read_pre( );
        setOpaque( false );
        panel_in.setOpaque( false );
        panel_out.setOpaque( false );

        // An exception from init is only printed here, so construction still completes.
        try {
            init( );
        } catch ( Exception e ) {
            e.printStackTrace( );
        }
        revalidate( );
    }

    /* Методы */
    public void paint( Graphics g ) {
        super.paint( g );
        ( ( Graphics2D ) g ).setStroke( new BasicStroke( 5 ) );
        // A selected element gets a red frame drawn with a 5-pixel stroke; the frame is left out
        // while isDragged is set.
        if ( isSelected && !isDragged ) {
            g.setColor( Color.red );
            g.drawRect( 0, 0, getWidth( ), getHeight( ) );
        }
    }

    public void init( ) throws Exception {
        // Each connector needs 15 pixels, plus 5 spare. With 3 inputs that is 50, which is above
        // the default 42, so h becomes 50; with 2 inputs it is 35, so h stays 42.
        h = Math.max( h, Math.max( in.length * 15 + 5, out.length * 15 + 5 ) );
        setSize( w, h );
        setToolTipText( ToolTipText );
        // Removing and re-adding the three panels, and clearing their contents, lets init run
        // again (parse calls it after the constructor already did) without duplicating buttons.
        this.removeAll( );
        this.add( panel_in, BorderLayout.WEST );
        this.add( panel_out, BorderLayout.EAST );
        this.add( panel_c, BorderLayout.CENTER );
        panel_in.removeAll( );
        panel_out.removeAll( );
        panel_c.removeAll( );

        // in_text and out_text must be at least as long as in and out; otherwise the index throws
        // and init stops with only some of the buttons built.
        for ( int i = 0; i < in.length; i++ ) {
            JButton button = new JButton( );
            button.setToolTipText( in_text[ i ] );
            button.setPreferredSize( new Dimension( 10, 10 ) );
            panel_in.add( button );
        }
        for ( int i = 0; i < out.length; i++ ) {
            JButton button = new JButton( );
            button.setToolTipText( out_text[ i ] );
            button.setPreferredSize( new Dimension( 10, 10 ) );
            panel_out.add( button );
        }
    }

    /**
     * Draws a red cross from corner to corner over panel_c, using a 7-pixel stroke.
     */
    public void paint_info( Graphics g ) {
        g.setColor( Color.red );
        ( ( Graphics2D ) g ).setStroke( new BasicStroke( 7 ) );
        g.drawLine( 0, 0, panel_c.getWidth( ), panel_c.getHeight( ) );
        g.drawLine( 0, panel_c.getHeight( ), panel_c.getWidth( ), 0 );
    }

    /**
     * Opens a property dialog built from the edit_panel that edit_pre prepares, the element name
     * and a Visual_Element check box. All captions come from the JMCAD_Internationalize resource
     * bundle.
     */
    protected void edit( ) {
        edit_pre( );
        JPanel jp_major = new JPanel( new BorderLayout( ) );
        JCheckBox jcb = new JCheckBox( ResourceBundle.getBundle(
                "JMCAD_Internationalize" ).getString( "Visual_Element" ),
                isVisual );
        Object ob[] = {
                ResourceBundle.getBundle( "JMCAD_Internationalize" ).getString(
                        "Ok" ),
                ResourceBundle.getBundle( "JMCAD_Internationalize" ).getString(
                        "Cancel" ),
                ResourceBundle.getBundle( "JMCAD_Internationalize" ).getString(
                        "Help" ) };
        jp_major.add( new JLabel( "<html>"
                + ResourceBundle.getBundle( "JMCAD_Internationalize" )
                        .getString( "Element" )
                + ": <font color=blue>" + ToolTipText + "</font></html>" ),
                BorderLayout.NORTH );
        jp_major.add( edit_panel, BorderLayout.CENTER );
        jp_major.add( jcb, BorderLayout.SOUTH );
        int vybor = JOptionPane.showOptionDialog( this, jp_major,
                ResourceBundle.getBundle( "JMCAD_Internationalize" ).getString(
                        "Properties" ), JOptionPane.YES_NO_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, ob, ob[ 0 ] );
        // 0 - ok; 1- cancel
        if ( vybor == 0 ) {
            // Only Ok changes anything. Cancel, Help (index 2) or closing the dialog (-1) keep
            // isVisual as it was and skip edit_post.
            isVisual = jcb.isSelected( );
            edit_post( );
        }
    }

    /**
     * Resets every input button of every element in the same parent to the default button colour.
     * Every sibling must be a JMCADObject, or the cast throws.
     */
    protected void clear_in( ) {
        Component comp[] = getParent( ).getComponents( );

        for ( int j = 0; j < comp.length; j++ ) {
            Component buttons[] = ( ( JMCADObject ) comp[ j ] ).panel_in
                    .getComponents( );
            for ( int i = 0; i < buttons.length; i++ ) {
                ( ( JButton ) buttons[ i ] ).setBackground( new JButton( ).getBackground( ) );
            }

        }
    }

    /**
     * Does the same reset as clear_in, but for the output buttons.
     */
    protected void clear_out( ) {
        Component comp[] = getParent( ).getComponents( );

        for ( int j = 0; j < comp.length; j++ ) {
            Component buttons[] = ( ( JMCADObject ) comp[ j ] ).panel_out
                    .getComponents( );
            for ( int i = 0; i < buttons.length; i++ ) {
                ( ( JButton ) buttons[ i ] ).setBackground( new JButton( ).getBackground( ) );
            }

        }

    }

    private void join( ) {
        int in_num = -1;
        int in_index = -1;

        Component comp[] = getParent( ).getComponents( );
        for ( int j = 0; j < comp.length; j++ ) {
            Component buttons[] = ( ( JMCADObject ) comp[ j ] ).panel_in
                    .getComponents( );
            for ( int i = 0; i < buttons.length; i++ ) {
                if ( ( ( JButton ) buttons[ i ] ).getBackground( ) == Color.red ) {
                    in_num = j;
                    in_index = i;
                }

            }

        }

        for ( int j = 0; j < comp.length; j++ ) {
            Component buttons[] = ( ( JMCADObject ) comp[ j ] ).panel_out
                    .getComponents( );
            for ( int i = 0; i < buttons.length; i++ ) {
                if ( ( ( JButton ) buttons[ i ] ).getBackground( ) == Color.red && in_num != -1 ) {
                    ( ( JMCADObject ) comp[ j ] ).out_obj[ i ] = comp[ in_num ];
                    ( ( JMCADObject ) comp[ j ] ).out_obj_index[ i ] = in_index;
                    clear_in( );
                    clear_out( );
                }

            }

        }
        getParent( ).repaint( );
    }

    /**
     * Тактовые методы
     */
    public synchronized void start( long time_from, long time_current, long time_sleep ) {
    };

    public synchronized void calc_pre( ) {
    };

    /**
     * The clock hooks start, calc_pre, calc and calc_post do nothing in this class; put calls calc
     * and then forwards out unchanged.
     */
    public synchronized void calc( ) {
    };

    public synchronized void calc_post( ) {
    };

    /* Вспомогательные методы */
    public Frame getFrame( Component comp ) {
        // Climbs the parent chain to the nearest Frame, and returns null when the component is not
        // inside one.
        while ( ( comp != null ) && ( comp instanceof Frame == false ) ) {
            comp = comp.getParent( );
        }
        return ( Frame ) comp;
    }

    public Frame getFrame( ) {
        return getFrame( this );
    }

    /**
     * Stores the value at input i and fires the element once isSet finds that every input holds a
     * number. Example: with two inputs both NaN, set(1.0, 0) gives [1.0, NaN] and nothing runs;
     * set(2.0, 1) then gives [1.0, 2.0] and put runs. An out-of-range index is only printed.
     */
    protected void set( double value, int i ) {
        try {
            in[ i ] = value;
            if ( isSet( ) )
                put( );
        } catch ( Exception e ) {
            e.printStackTrace( );
        }
    }

    public void edit_pre( ) {
        // A fresh panel showing ToolTipText is built each time edit opens the dialog.
        edit_panel = new JPanel( new BorderLayout( ) );
        edit_panel.add( new JLabel( ToolTipText ), BorderLayout.CENTER );
    }

    public void edit_post( ) {
    }

    /**
     * Shows the message in a modal error dialog, then prints the stack trace if the argument is an
     * exception, or the text otherwise.
     */
    protected void error( Object error ) {
        JOptionPane.showMessageDialog( this,
                ResourceBundle.getBundle( "JMCAD_Internationalize" ).getString(
                        "Error" )
                        + ": " + error, ResourceBundle.getBundle(
                        "JMCAD_Internationalize" ).getString( "Error" ) + "!",
                JOptionPane.ERROR_MESSAGE );

        if ( error instanceof Exception )
            ( ( Exception ) error ).printStackTrace( );
        else
            System.out.println( "Error: " + error );

    }

    /**
     * Forwarding calls set on other elements, which can fire their put in turn, so a value can
     * cascade through the whole diagram before this call returns.
     */
    protected void put( ) {
        try {
            calc( );
            // Inputs are reset before the outputs are passed on, so a loop that brings a value
            // back does not fire this element again until all its inputs are new.
            for ( int i = 0; i < in.length; i++ ) {
                in[ i ] = Double.NaN;
            }
            // An output whose target is null or is not an element throws here; that exception is
            // dropped so the remaining outputs are still sent.
            for ( int i = 0; i < out.length; i++ ) {
                try {
                    ( ( JMCADObject ) out_obj[ i ] )
                            .set( out[ i ], out_obj_index[ i ] );
                } catch ( Exception ex ) {
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace( );
        }
    }

    /**
     * Returns true when no input is NaN; an element with no inputs counts as set.
     */
    private boolean isSet( ) {
        for ( int i = 0; i < in.length; i++ ) {
            if ( Double.isNaN( in[ i ] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the nearest enclosing JMCADRTSDocument, or null when the element is not inside one.
     */
    protected JMCADRTSDocument getDocument( ) {
        Component pr = this;
        while ( ( pr != null ) && !( pr instanceof JMCADRTSDocument ) ) {
            pr = pr.getParent( );
        }
        return ( JMCADRTSDocument ) pr;
    }
}
