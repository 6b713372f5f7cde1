/*
 * A numeric variable block built on _const's spinner sp: editing the spinner puts its value on
 * OUT, and a number arriving on IN replaces it. The spinner has no bounds, starts at 0 and steps
 * by 1. start sends the current value with put and then clears IN.
 */
import java.util.ResourceBundle;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class _var extends _const{

  public _var(){
    super();
    isGeneranor=true;
    isVisual=true;

    // The model is unbounded, starts at 0.0 and changes by 1.0 per step.
    sp.setModel(new SpinnerNumberModel(Double.valueOf(0.0),null,null,Double.valueOf(1.0)));

    ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("Variable");
    sp.setToolTipText(ToolTipText);

    sp.addChangeListener(new ChangeListener(){
       public void stateChanged(ChangeEvent event){
         // The field out is read when the event fires, so the listener writes into the array
         // assigned below, not the one that existed when it was added.
         out[0]=((SpinnerNumberModel)sp.getModel()).getNumber().doubleValue();
       }
     });

    in=new double[1];
    in[0]=Double.NaN;
    in_text=new String[1];
    in_text[0]="IN";

    out=new double[1];
    // OUT starts at 0 rather than NaN, matching the spinner's initial value.
    out[0]=0;
    out_text=new String[1];
    out_text[0]="OUT";

    out_obj=new Object[1];
    out_obj_index=new int[1];

    w=90; h=20;
    try{ init(); } catch(Exception e){e.printStackTrace();}
    try{ init_post(); } catch(Exception e){error(e);}
  }

  public synchronized void start(long time_from,long time_current,long time_sleep){
    put();
    // Clears IN after put, so a value left from an earlier run is not taken as new input.
    in[0]=Double.NaN;
  }

  public synchronized void calc(){
    // A value arriving on IN overrides the spinner value and is passed on at once. When no input
    // arrives, out[0] keeps its last value.
    if(!Double.isNaN(in[0])) out[0]=in[0];
  }
}
