/*
 * A portless visual block that shows a text label at a chosen width. The label txt takes the
 * center slot in place of panel_c after each init. write saves the text and the label width, parse
 * restores them, and edit_pre and edit_post move both through two text fields.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _text extends JMCADObject{

  public JTextField txt_edit=new JTextField();
  public JTextField size_edit=new JTextField();
  public JLabel txt=new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Text")+"...");

  public void write(RandomAccessFile rs) throws IOException{
    super.write(rs);
    // writeBytes keeps only the low byte of each char. Encoding to Cp1251 and reading those bytes
    // as ISO8859_1 turns each byte into one char, so exactly the Cp1251 bytes reach the file.
    rs.writeBytes("text = "+new String(txt.getText().getBytes("Cp1251"),"ISO8859_1")+"\n");
    // Stores the label's current width, not w, which also includes the port panels.
    rs.writeBytes("size = "+txt.getWidth()+"\n");
  }

  public void parse(String s){
    // The base keys are read first; TEXT and SIZE are then applied on top.
    super.parse(s);

    StringTokenizer st=new StringTokenizer(s,"\n");
    while(st.hasMoreTokens()){
      try{
        String str=st.nextToken();
        if(str.length()==0) continue;
        StringTokenizer t=new StringTokenizer(str," =\t");
        String key=t.nextToken();
        if(key.equalsIgnoreCase("TEXT")){
          try{
            // This throws when nothing follows the key; error then reports it and the text is left
            // unchanged.
            t.nextToken();
            // The value is everything after the first '=', trimmed, so spaces and '=' inside the
            // text survive: "text = a = b" gives "a = b".
            str=str.substring(str.indexOf("=")+1);
            str=str.trim();

            // Reverses the encoding used in write, turning the stored Cp1251 bytes back into
            // characters.
            txt.setText(new String(str.getBytes("ISO8859_1"),"Cp1251"));
          } catch(Exception e){error(e);}

          continue;
        }
        if(key.equalsIgnoreCase("SIZE")){
          try{
            // w is the label width plus both port panels; the block itself is set 20 px wider than
            // w.
            w=Integer.parseInt(t.nextToken())+panel_in.getWidth()+panel_out.getWidth();
            txt.setPreferredSize(new Dimension(w,txt.getHeight()));
            setSize(w+20,h);
          } catch(Exception e){error(e);}
        }
      } catch(Exception e){error(e);}
    }

    remove(panel_c);
    add(txt,BorderLayout.CENTER);
  }

  public _text(){
    super();
    isVisual=true;
    ToolTipText=ResourceBundle.getBundle("JMCAD_Internationalize").getString("Text");

    in=new double[0];
    in_text=new String[0];
    out=new double[0];
    out_text=new String[0];
    out_obj=new Object[0];
    out_obj_index=new int[0];

    // The label starts 100 px wide and keeps its natural height.
    txt.setPreferredSize(new Dimension(100,txt.getPreferredSize().height));

    w=txt.getPreferredSize().width; h=txt.getPreferredSize().height;
    txt.setBackground(Color.WHITE); txt.setForeground(Color.BLACK);
    panel_c.setSize(w-panel_in.getWidth()-panel_out.getWidth(),h);

    try{ init(); } catch(Exception e){e.printStackTrace();}
     // The label replaces the center panel once init has run.
     remove(panel_c); add(txt,BorderLayout.CENTER);
  }

  public void edit_pre(){
    edit_panel=new JPanel(new VerticalFlowLayout());

    txt_edit.setText(txt.getText());
    size_edit.setText(txt.getWidth()+"");

    JPanel p0=new JPanel(new BorderLayout());
    JPanel p1=new JPanel(new BorderLayout());

    p0.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Text")),BorderLayout.WEST);
    p1.add(new JLabel(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Size")),BorderLayout.WEST);

    p0.add(txt_edit,BorderLayout.CENTER);
    p1.add(size_edit,BorderLayout.CENTER);

    edit_panel.add(p0); edit_panel.add(p1);
  }

  public void edit_post(){
    try{
      // If the size does not parse, error is called and neither the text nor the width changes.
      w=Integer.parseInt(size_edit.getText())+panel_in.getWidth()+panel_out.getWidth();
      txt.setText(txt_edit.getText());
      panel_c.setSize(w-panel_in.getWidth()-panel_out.getWidth(),h);

      try{
        init();
      } catch(Exception e){e.printStackTrace();}

      remove(panel_c);  add(txt,BorderLayout.CENTER);
      getParent().validate(); revalidate();

    } catch(Exception e){error(e);}
  }

  /**
   * Nothing is drawn here; the label txt shows the text.
   */
  public void paint_info(Graphics g){}

}
