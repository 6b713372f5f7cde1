/*
 * A toggle button that starts and stops the document's calculation and has no inputs or outputs. A
 * click that selects the button calls Document_Calc, and a click that deselects it calls
 * Document_Calc_Stop. calc_pre and calc_post select and deselect the button around a run, so its
 * icon shows whether a run is in progress. After the base init in the constructor, and again after
 * the base parse, every child component is removed. The component is then rebuilt as four
 * transparent filler panels around the button, which sits in the center.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class _control_calc extends JMCADObject{

    // 実行/停止ボタン用のイメージ
    public ImageIcon img_run = new ImageIcon( getClass().getResource("_on.gif") );
    public ImageIcon img_stop = new ImageIcon( getClass().getResource("_off.gif") );
    /**
     * Unselected, the button shows img_run; selected, it shows img_stop.
     */
    public JToggleButton bt = new JToggleButton();

    public void parse( String rtext ){
        super.parse( rtext );
        // Anything the base parse laid out is discarded here, so the button has to be added again
        // below.
        removeAll();
        // 全て削除してボタンを中央に配置し直します。
        JPanel p0 = new JPanel( new FlowLayout() );
        JPanel p1 = new JPanel( new VerticalFlowLayout() );
        JPanel p2 = new JPanel( new VerticalFlowLayout() );
        JPanel p3 = new JPanel( new VerticalFlowLayout() );
        // The fillers are transparent so that they do not paint over the component's background.
        p0.setOpaque( false );
        p1.setOpaque( false );
        p2.setOpaque( false );
        p3.setOpaque( false );

        add( p0 , BorderLayout.SOUTH );
        add( p1 , BorderLayout.NORTH );
        add( p2 , BorderLayout.WEST );
        add( p3 , BorderLayout.EAST );
        // The button is added last in the center, so the four edge panels only pad around it.
        add( bt , BorderLayout.CENTER );
        
    }

    public _control_calc(){
        super();
        
        isVisual = true;
        
        ToolTipText = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Start_and_model_stop");
        in = new double[0];
        in_text= new String[0];
        out = new double[0];
        out_text= new String[0];
                
        out_obj = new Object[0];
        out_obj_index = new int[0];

        w = 56;
        h = 56;

        // With no border, content fill or focus ring, and with zero margins, only the icon is
        // drawn.
        bt.setBorderPainted( false );
        bt.setContentAreaFilled( false );
        bt.setFocusPainted( false );
        bt.setIcon( img_run );
        bt.setSelectedIcon( img_stop );
        bt.setMargin( new Insets(0,0,0,0) );
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ae){
                // By the time the listener runs, the click has already toggled the selection, and
                // start_stop acts on the new state.
                start_stop();
            }
        });
        bt.setToolTipText( ToolTipText );

        try{
            init();
        }catch( Exception e ){
            e.printStackTrace();
        }
        // 全て削除してボタンを中央に配置し直します。
        removeAll();

        // Repeats the layout from parse, because init above may have added components that
        // removeAll has just cleared.
        JPanel p0 = new JPanel( new VerticalFlowLayout() );
        JPanel p1 = new JPanel( new VerticalFlowLayout() );
        JPanel p2 = new JPanel( new VerticalFlowLayout() );
        JPanel p3 = new JPanel( new VerticalFlowLayout() );
        p0.setOpaque( false );
        p1.setOpaque( false );
        p2.setOpaque( false );
        p3.setOpaque( false );

        add( p0 , BorderLayout.SOUTH );
        add( p1 , BorderLayout.NORTH );
        add( p2 , BorderLayout.WEST );
        add( p3 , BorderLayout.EAST );

        add( bt , BorderLayout.CENTER );

    }

    // 計算の開始・終了時にボタンの状態を切り替えます
    public void calc_pre(){
        // Setting the selection in code does not fire the ActionListener, so this only changes the
        // icon and does not call start_stop again.
        bt.setSelected( true );
    }
    public void calc_post(){
        bt.setSelected( false );
    }

    private void start_stop(){
        // Selected after a click means the user pressed the run icon, so calculation starts;
        // unselected means stop was pressed.
        if( bt.isSelected() ){
            getDocument().Document_Calc();
        }else{
            getDocument().Document_Calc_Stop();
        }
    }

    // ペイントメソッド(オーバライド)
    public void paint_info( Graphics g ){

    }
}
