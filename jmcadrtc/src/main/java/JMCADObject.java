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

/**Окружающая среда для объекта JMCAD.
 * <br>Окружение обеспечивает:
 * <br>- методы для отрисовки;
 * <br>- установку входов;
 * <br>- возврат значений заданных как выходы.
 *<br>
 *<br>Ограничения на объекты, которые попадают в окружающую среда: все компоненты контейнера-родителя
 *должны быть объектами класса <b>JMCADObject</b>.
 */
public class JMCADObject extends JPanel
{

/**Идентификатор JMCADObject.
 */
public String Id;

/**Текст комментария к объекту JMCADObject.
 */
public String ToolTipText;

/**Панель Swing для реализации вариантов ввода значений свойств объекта.
 */
public JPanel edit_panel;

/**Координаты объекта.
 */
private int x;

/**Координаты объекта.
 */
private int y;

/**Координаты визуального объекта.
 */
public int position_visual_x = 0;

/**Координаты визуального объекта.
 */
public int position_visual_y = 0;

/**Выделли ли объект?
 */
public boolean isSelected;

/**Является ли объект генератором сигнала.
 */
public boolean isGeneranor = false;

/**Перетаскивается ли объект (рамка выделения при этом не рисуется).
 */
private boolean isDragged;

/**Визуальный блок?
 */
public boolean isVisual = false;

/**Ширина блока.
 */
public int w;

/**Высота блока.
 */
public int h;

/**Ширина визуального блока.
 */
public int size_visual_w;

/**Высота визуального блока.
 */
public int size_visual_h;

/**Значения входов.
 */
public double [] in = new double[0];

/**Значения выходов.
 */
public double [] out = new double[0];

/**Блоки, подключенные к выходам.
 */
public Object [] out_obj = new Object[0];

/**Номера входов блоков, подключенных к соответствующим выходам.
 */
public int [] out_obj_index = new int[0];

/**Комментарии к входам.
 */
public String [] in_text = new String[0];

/**Комментарии к выходам.
 */
public String [] out_text = new String[0];

/**Входные контакты.
 */
public JPanel panel_in;

/**Выходные контакты.
 */
public JPanel panel_out;

/**Панель отрисовки.
 */
public JPanel panel_c;
  /**Записать параметры объекта.
   *@param File - файл для записи
   *@exception IOException - если произошла ошибка ввода-вывода
   */
  public void write(RandomAccessFile File) throws IOException
  {
  
  }
  
  /**Загрузить передопределенные значения параметров.
   * <br>
   * <br>Текст, подлежащий parse, сначала переводится в верхний регистр.
   * <br>
   * <br>Разбираются позиции, визуальные размеры, а также комментарии и подключения входов и выходов.
   *@param Parameters - передопределяемые значения.
   */
  public void parse(String Parameters) 
  {
  // The whole text is upper-cased below, so keys match in any case, and comment texts stored in
  // in_text and out_text come out in upper case.
  StringTokenizer tokenizer = new StringTokenizer(Parameters,"\n");
   while(tokenizer.hasMoreTokens())
   {
    try
    {
     String Item = tokenizer.nextToken();
     Item = Item.trim().toUpperCase();
     if(Item.length() == 0) continue;
     // Section header lines such as "[...]" carry no values and are skipped.
     if(Item.startsWith("[")) continue;
     // Space, '=', ',', tab and brackets all split tokens, so "POSITION = 10, 20" gives POSITION,
     // 10, 20. A comment text with spaces keeps only its first word.
     StringTokenizer tokenizer_item = new StringTokenizer(Item," =,\t[]{}");
     String s = tokenizer_item.nextToken();
     if(s.equalsIgnoreCase("POSITION"))
     {
      setLocation(Integer.parseInt(tokenizer_item.nextToken()),Integer.parseInt(tokenizer_item.nextToken()));
     }
     else if(s.equalsIgnoreCase("POSITION_VISUAL"))
     {
      position_visual_x = Integer.parseInt(tokenizer_item.nextToken());
      position_visual_y = Integer.parseInt(tokenizer_item.nextToken());
     }
     else if(s.equalsIgnoreCase("SIZE_VISUAL"))
     {
      size_visual_w = Integer.parseInt(tokenizer_item.nextToken());
      size_visual_h = Integer.parseInt(tokenizer_item.nextToken());
     }
     else if(s.equalsIgnoreCase("VISUAL"))
     {
      isVisual = Boolean.parseBoolean(tokenizer_item.nextToken());
     }
     else if(s.equalsIgnoreCase("IN"))
     {
      // The index must lie within in_text, which has to be sized before parse runs. A bad index or
      // missing text is reported and only this line is dropped.
      try{in_text[Integer.parseInt(tokenizer_item.nextToken())] = tokenizer_item.nextToken();}
      catch(Exception e){error(e);}
     }
     else if(s.equalsIgnoreCase("OUT"))
     {
      try
      {
       int out_num = Integer.parseInt(tokenizer_item.nextToken());
       out_text[out_num] = tokenizer_item.nextToken();
       // A connection is taken only when exactly two tokens remain. It is stored as the string "A
       // B", not as a block reference.
       if(tokenizer_item.countTokens() == 2)
       {
        out_obj[out_num] = tokenizer_item.nextToken()+" "+tokenizer_item.nextToken();
       }
      }catch(Exception e){error(e);}
     }
    }catch(Exception e){error(e);}
   }
   // Contacts are rebuilt after parsing, because the tooltip texts may have changed.
   try{init();}
   catch(Exception e){error(e);}
    
  }
  
  /**Предварительное заполнение данных.
   */
  private void read_pre() 
  {
   // Default block size. init may raise h to fit the contacts.
   w = 62;
   h = 42;
   isSelected = false;
   isDragged = false;
  
   edit_panel = new JPanel(new BorderLayout());

  
   setLayout(new BorderLayout());
   panel_in = new JPanel();
   panel_out = new JPanel();
   VerticalFlowLayout layout_1 = new VerticalFlowLayout();
   VerticalFlowLayout layout_2 = new VerticalFlowLayout();
   layout_1.setAlignment(1);
   layout_2.setAlignment(1);
   panel_out.setLayout(layout_1);
   panel_in.setLayout(layout_2);
   // The cross is drawn after the children, so it stays on top of them. Subclasses change the
   // picture through paint_info.
   panel_c = new JPanel(new BorderLayout())
   {
    public void paint(Graphics g)
    {
     super.paint(g);
     paint_info(g);
    }
   };
    panel_c.setBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)));
   panel_in.setBackground(Color.white);
   panel_out.setBackground(Color.white);
   add(panel_in,BorderLayout.WEST);
   add(panel_out,BorderLayout.EAST);
   add(panel_c,BorderLayout.CENTER);
  }

   /**Конструктор.
   */
  public JMCADObject() 
  {
   //******************начальные установки******************
   read_pre();
   
   // The block is transparent, so the parent shows through around the contacts.
   setOpaque(false);
   panel_in.setOpaque(false);
   panel_out.setOpaque(false);
   
   //**************конец начальных установок***************

   try{init();}
   catch(Exception e)
   {
    e.printStackTrace();
   }

   revalidate();
  }
  
  /**Отрисовка*/
  public void paint(Graphics g)
  {
   super.paint(g);
   ((Graphics2D)g).setStroke(new BasicStroke(5.0f));
   // The selection frame is hidden while the block is being dragged.
   if((isSelected)&&(!isDragged)) 
   {
    g.setColor(Color.red);
    g.drawRect(0,0,getWidth(),getHeight());
   }
  }
  
  /**Иницилизация объекта.
   * <br>Метод <b>parse</b> вызывает метод <b>init()</b>.
   */
  public void init() throws Exception
  {
   // Each contact needs 15 px plus a 5 px margin; h only grows. Example: 4 inputs give 4*15+5 = 65
   // > 42, so h = 65.
   h = Math.max(h,Math.max(in.length*15+5,out.length*15+5));
   setSize(w,h);
   
   setToolTipText(ToolTipText);

   int i;
   // init runs from both the constructor and parse. Clearing first keeps repeated calls from
   // stacking duplicate contacts.
   removeAll();
   add(panel_in,BorderLayout.WEST);
   add(panel_out,BorderLayout.EAST);
   add(panel_c,BorderLayout.CENTER);
   panel_in.removeAll();
   panel_out.removeAll();
   panel_c.removeAll();
   

   
   for(i = 0; i < in.length; i++)
   {
    JButton Button = new JButton();
    // in_text and out_text must be at least as long as in and out. Otherwise the index exception
    // leaves init, and the contacts stay half built.
    Button.setToolTipText(in_text[i]);
    Button.setPreferredSize(new Dimension(10,10));
    panel_in.add(Button);
   }
   for(i = 0; i < out.length; i++)
   {
    JButton Button = new JButton();
    Button.setToolTipText(out_text[i]);
    Button.setPreferredSize(new Dimension(10,10));
    panel_out.add(Button);
   }
  }
  
  /**Нарисовать красный крест на <b>panel_c</b>.
   */
  public void paint_info(Graphics g)
  {
   g.setColor(Color.red);
   ((Graphics2D)g).setStroke(new BasicStroke(7.0f));
   //show red x
   g.drawLine(0,0,panel_c.getWidth(),panel_c.getHeight());
   g.drawLine(0,panel_c.getHeight(),panel_c.getWidth(),0);
  }
  
  /**Редактирование настроек блока.
   */
  protected void edit()
  {
   edit_pre();
   JPanel panel = new JPanel(new BorderLayout());
   
   JCheckBox VisualCheck = new JCheckBox(ResourceBundle.getBundle("JMCAD_Internationalize").getString("Visual_Element"),isVisual);
   
   Object[] option = new Object[3];
   option[0] = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Ok");
   option[1] = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Cancel");
   option[2] = ResourceBundle.getBundle("JMCAD_Internationalize").getString("Help");

   panel.add(new JLabel("<html>"+ResourceBundle.getBundle("JMCAD_Internationalize").getString("Element")+": <font color=blue>"+ToolTipText+"</font></html>"),BorderLayout.NORTH);
   panel.add(edit_panel,BorderLayout.CENTER);
   panel.add(VisualCheck,BorderLayout.SOUTH);
   
   // The option index is the return value: 0 Ok, 1 Cancel, 2 Help. Closing the dialog returns -1
   // and changes nothing.
   int result = JOptionPane.showOptionDialog(this,panel,ResourceBundle.getBundle("JMCAD_Internationalize").getString("Properties"),
                                             JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE,null,option,option[0]);
   switch(result)
   {
    case 0:
    {
     // The visual flag is applied only on Ok, and before edit_post, so edit_post sees the new
     // value.
     isVisual = VisualCheck.isSelected();

     edit_post();
    }break;
    // Help applies no changes.
    case 2:
    {showHelp();}
    default: 
    {}
   }
   
  }
  
  /**Очистить входы всех блоков.
   */
  protected void clear_in()
  {
   // Every sibling in the parent must be a JMCADObject, or the cast throws ClassCastException. A
   // fresh JButton supplies the default background of the look and feel.
   Component [] Element = getParent().getComponents();
   for(int i = 0; i < Element.length; i++)
   {
    Component [] Button = ((JMCADObject)Element[i]).panel_in.getComponents();
    for(int j = 0; j < Button.length; j++)
    {
     ((JButton)Button[j]).setBackground(new JButton().getBackground());
    }
   }
  }
  
  /**Очистить выходы всех блоков.
   */
  protected void clear_out()
  {
   Component [] Element = getParent().getComponents();
   for(int i = 0; i < Element.length; i++)
   {
    Component [] Button = ((JMCADObject)Element[i]).panel_out.getComponents();
    for(int j = 0; j < Button.length; j++)
    {
     ((JButton)Button[j]).setBackground(new JButton().getBackground());
    }
   }
  }

  /**Сделать назначения так, чтобы все помеченные выходы попали на помеченные входы.
   */
  private void join()
  {

   int id = -1;
   int in = -1;
   Component [] Element = getParent().getComponents();
   for(int i = 0; i < Element.length; i++)
   {
    Component [] Button = ((JMCADObject)Element[i]).panel_in.getComponents();
    for(int j = 0; j < Button.length; j++)
    {
     // A red background marks a chosen contact. If several inputs are red, the last one found
     // wins.
     if(((JButton)Button[j]).getBackground() == Color.red)
     {
      id = i;
      in = j;
     }
    }
   }
   for(int i = 0; i < Element.length; i++)
   {
    Component [] Button = ((JMCADObject)Element[i]).panel_out.getComponents();
    for(int j = 0; j < Button.length; j++)
    {
     if(((JButton)Button[j]).getBackground() == Color.red)
     {
      // Outputs are linked only when an input is marked. After a link all marks are cleared, so
      // one call links at most one output.
      if(id != -1)
      {
       ((JMCADObject)Element[i]).out_obj[j] = Element[id];
       ((JMCADObject)Element[i]).out_obj_index[j] = in;
       clear_in();
       clear_out();
      }
     }
    }
   }
   getParent().repaint();
  }
  
 /**Запуск.
  *@param time_from время начала расчета
  *@param time_current текущее время
  *@param time_sleep шаг счетчика времени
  */
 public synchronized void start(long time_from,long time_current,long time_sleep)
 {
  
 }
 
  /**Действия перед вычислениями.
   *@see #calc
   */
 public synchronized void calc_pre()
 {

 }
 
 /**Вычисления.
  *@see #calc_pre
  */
 public synchronized void calc()
 {

 }
 
 /**Действия после вычислений.
  *@see #calc
  */
 public synchronized void calc_post()
 {

 }
 
 /**Приведение объекта к фрейму
  */
public Frame getFrame(Component parent_document) 
{
  // Returns null when no Frame encloses the component.
  while ((parent_document != null) && (! (parent_document instanceof Frame))) 
  {
    parent_document = parent_document.getParent();
  }
  return (Frame) parent_document;
}

/**Приведение объекта к фрейму
 */
public Frame getFrame() {
    return getFrame(this);
}

/**Показать подсказку - результат нажатия кнопки "Помощь".
 *@see #edit
 */
public void showHelp()
{

}

 /**Установить входное значение.
  *@param val Значяение
  *@param n Входной порт
  */
 protected void set(double val,int n)
 {
  try{
   in[n] = val;
   
   // The block computes only once every input holds a non-NaN value. An empty input array counts
   // as set.
   if(isSet())
   {
    put();
   }
  }catch(Exception e){e.printStackTrace();}
 }
 
 /**Метод вызывается перед редактированием объекта.
  */
public void edit_pre(){}
 
 /**Метод вызывается после редактирования объекта, если пользователь нажал Ok.
  *@see #edit_pre
  */
public void edit_post(){}

 /**Вернуть ошибку.
  *@param e Ошибка или сообщение.
  */
 protected void error(Object e)
 {
  // The dialog is modal and blocks until it is closed. The error is then also printed to the
  // console.
  JOptionPane.showMessageDialog(this,ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error")+": "+e,
                                     ResourceBundle.getBundle("JMCAD_Internationalize").getString("Error")+"!",JOptionPane.ERROR_MESSAGE);
  if(e instanceof Exception)
  {
   ((Exception)e).printStackTrace();
  }
  else System.out.println("Error: "+e);

 }
 
 /**Вычислить, передать выходы на подключенные входы и сбросить свои входы.
  *@see #calc
  */
 protected void put()
 {
  try
  {
   calc();
   for(int i = 0; i < in.length; i++)
   {
    // Inputs go back to NaN before the outputs are passed on, so the block waits for a full new
    // set before it computes again, even when a loop brings a value back to it.
    in[i] = Double.NaN;
   }
   for(int i = 0; i < out.length; i++)
   {
    // Outputs without a connected block fail here and are skipped. set on the target may itself
    // fire put, so the signal spreads depth-first.
    try{((JMCADObject)out_obj[i]).set(out[i],out_obj_index[i]);}catch(Exception e){}
   }
  }catch(Exception e){e.printStackTrace();}
 }
 
/**Установлены ли все входы?
 */
private boolean isSet()
{
 for(int i = 0; i < in.length; i++)
 {
  // A freshly allocated input array holds 0.0, which counts as set.
  if(Double.isNaN(in[i]))
  {
   return false;
  }
 }
 return true;
}



  /**Вернуть объект класса <b>JMCADRTCDocument</b> в котором находится блок.
   */
  protected JMCADRTCDocument getDocument()
  {
   Component obj = this;
   // Returns null when the block is not inside a JMCADRTCDocument.
   while ((obj != null) && (! (obj instanceof JMCADRTCDocument))) 
   {
    obj = obj.getParent();
   }
   return (JMCADRTCDocument)obj;
  }
  
}
