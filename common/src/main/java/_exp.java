/*
 * Block that computes OUT = e^IN. The constructor sets up one input port and one output port, both
 * starting as NaN. calc applies Math.exp to the input and then sets the input back to NaN.
 */
import java.awt.Color;
import java.awt.Graphics;

public class _exp extends JMCADObject{
	public _exp(){
		ToolTipText="<html>OUT=e<sup>IN</sup></html>";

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

		w=75;
		h=10;
		try{
			init();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void paint_info(Graphics g){
		g.setColor(Color.black);
		g.drawString("exp", 5, 16);
	}
	public void calc(){
		out[0]=Math.exp(in[0]);
		in[0]=Double.NaN;
	}
}
