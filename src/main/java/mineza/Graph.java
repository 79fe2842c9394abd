/*
 * Builds Swing panels that show a picture or draw line, bar and pie charts from Resource trees.
 * Base.initialize chooses where the data list comes from: an inline "data" child, a named data
 * set, or the owner's binding context. It wraps that list in a GData. Lines.initialize then builds
 * GLine series and passes each one with a value item through GData.getLimits, which sets both the
 * value limits and the item count. paintComponent turns those limits into an axis scale and hands
 * it to paintData, which Bars overrides to draw bars. Each panel needs its constructor and then
 * initialize before it paints, because paintData reads the scale fields that paintComponent has
 * just set.
 */
package mineza;

import ixsarex.Resource;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class Graph
  {
  /**
   * Panel that shows one picture loaded by initialize, stretched over its fixed size; it reports
   * no data set, data item or pages of its own.
   */
  public static class Image extends JPanel implements Renderable
    {
    Resource R;
    Renderer renderer;
    Renderable P;
    GData gdata;
    /**
     * Stays null until a load succeeds; until then only the background is painted.
     */
    java.awt.Image image;
    /**
     * Both handlers are read from the "actions" child, and the renderer's shared action handler is
     * the mouse listener that receives the clicks.
     */
    String onLeftClick;
    String onRightClick;
    Style style;

    /**
     * Size comes from pw and ph: when both are zero the panel is 100 by 100; otherwise a zero side
     * alone falls back to 100, so pw=250 with no ph gives 250 by 100.
     */
    public Image(Resource S, Renderer renderer, Renderable P)
      {
      Dimension size=null;

      setBackground(Color.white);
      this.P=P;
      this.renderer=renderer;
      R=S;
      // Links the describing resource back to this panel.
      R.cargo=this;
      setVisible(true);
      int w=Style.string2int(S.get("pw"));
      int h=Style.string2int(S.get("ph"));
      if (w==0&&h==0)
        size=new Dimension(100,100);
      else
        {
        if (w==0) w=100;
        if (h==0) h=100;
        size=new Dimension(w,h);
        }
      // Minimum, preferred, maximum and actual size are all set to the same value, so a layout
      // manager that honours them cannot resize the picture.
      setMinimumSize(size);
      setPreferredSize(size);
      setMaximumSize(size);
      setSize(size);
      Resource event;
      // A mouse listener is added only when an "actions" child exists.
      event=S.findResource("actions");
      if (event!=null)
        {
        onLeftClick=event.get("onLeftClick");
        onRightClick=event.get("onRightClick");
        addMouseListener(this.renderer.actionHandler);
        }
      }

    /**
     * Binding placeholders in the url are resolved against the owner's binding context before the
     * url is used.
     */
    public boolean initialize()
      {
      String url=Resource.replXifs(R.get("url"),P.getBindingContext());
      boolean local=false;
      URL im_url=null;
      File file=null;
      if (url.startsWith("relpath://"))
        {
        local=true;
        url=url.substring(10,url.length());
        file=new File(url);
        }
      else im_url=renderer.app.getURL(url);
      // Any read error is only printed, and initialize still returns true, so a bad url leaves a
      // blank panel; ImageIO.read also yields null for a format it cannot decode.
      try
        {
        if (local) image=ImageIO.read(file);
        else image=ImageIO.read(im_url);
        }
      catch(Exception e)
        {
        System.out.println(e);
        }
      repaint();
      return(true);
      }

    /**
     * The image is scaled to the panel's current size, so its aspect ratio is not kept.
     */
    protected void paintComponent(Graphics g)
      {
      super.paintComponent(g);
      if (image!=null)
        {
        Dimension size=getSize();
        g.drawImage(image,0,0,size.width,size.height,this);
        }
      }

    /**
     * Returns pixels when the renderer lays out in pixels, otherwise millimetres, for example 200
     * px / Y_PIXELS_PER_MM.
     */
    public double getMinimalHeightMM()
      {
      Dimension size=getSize();
      if (renderer.layoutInPixels) return(size.height);
      else return(((double)size.height)/Renderer.Y_PIXELS_PER_MM);
      }

    public double getMinimalWidthMM()
      {
      Dimension size=getSize();
      if (renderer.layoutInPixels) return(size.width);
      else return(((double)size.width)/Renderer.X_PIXELS_PER_MM);
      }

    public JComponent getJComponent() { return(this); }

    public boolean nextPage() { return(false); }

    public boolean previousPage() { return(false); }

    public double getAvailableHeightMM() { return(0.0); }

    public double getAvailableWidthMM() { return 0.0; }

    public double getCurrentHeightMM() { return(getMinimalHeightMM()); }

    public double getCurrentWidthMM() { return(getMinimalWidthMM()); }

    public Resource getDataSet() { return(null); }

    public Resource getDataItem() { return(null); }

    public void restoreDataSet() { }

    /**
     * Values come from the owner's binding context, while getBindingContext below gives null, so
     * this panel adds no context of its own.
     */
    public String getDataValue(String key) { return(P.getBindingContext().get(key)); }

    public Resource getBindingContext() { return(null); }

    public Resource getResource() { return(R); }

    /**
     * A background colour makes the panel opaque unless the style has a background gradient, in
     * which case it stays non-opaque; no background leaves it transparent, and a null style is
     * stored with nothing else changed.
     */
    public void applyStyle(Style style)
      {
      this.style=style;
      if (style==null) return;
      if (style.foreground!=null) setForeground(style.foreground);
      if (style.background!=null)
        {
        setBackground(style.background);
        if (this.style.backgroundGradient!=0) setOpaque(false);
        else setOpaque(true);
        } else setOpaque(false);
      if (style.font!=null) setFont(style.font);
      if (style.border!=null) setBorder(style.border);
      }

    public Renderable getOwner() { return(P); }

    }

  /**
   * Keeps all of the Lines setup and axis drawing and changes only how each series is painted: as
   * side-by-side bars in every x slot.
   */
  public static class Bars extends Lines
    {
    public Bars(Resource S, Renderer renderer, Renderable P)
      {
      super(S,renderer,P);
      }

    /**
     * lineCount is at least one here because paintComponent calls this only when count is
     * positive, and only getLimits, which runs per configured line, sets count.
     */
    protected void paintData(Graphics2D g,int x,int dx)
      {
      int c=gdata.getCount();
      int bh=(int)graphDataHeight;
      int bx;
      int y;
      int w;
      double val;
      int m;
      Resource data;

      // Pixel row of the value zero; bars grow up from it for positive values and down from it for
      // negative ones.
      y=(int)(graphDataY-graphDataHeight*(0.0-minimumValue)/valueRange);
      // All bars of a slot share 7/8 of its width: dx=80 with two lines gives w=35.
      w=(dx*7)/(8*lineCount);
      for (int l=0;l<lineCount;++l)
        {
        GLine _cl=lines[l];
        data=gdata.data.child;
        g.setColor(_cl.color);
        bx=x+dx/2-w*lineCount/2+l*(w+1);
        for (m=0;m<c;++m)
          {
          val=_cl.getValue(data);
          bh=(int)(graphDataY-graphDataHeight*(val-minimumValue)/valueRange);
          if (val>=0)
            {
            // The bar runs from the value's row bh down to the zero row y, with its label 14
            // pixels above the top.
            Style.gradientRect(g,bx,bh,w,y-bh,_cl.color,_cl.colorChanging);
            if (drawLineValues)
              g.drawString(""+val,bx,bh-14);
            }
          else
            {
            Style.gradientRect(g,bx,y,w,bh-y,_cl.color,_cl.colorChanging);
            if (drawLineValues)
              g.drawString(""+val,bx,y+2);
            }
          // Slots advance by dx as the data list is walked, in step with the count taken from
          // getLimits.
          bx+=dx;
          data=data.next;
          }
        }
      }
    }

  /**
   * Line chart in which each child of the data resource is one x position and each GLine reads one
   * value from it; axes, grid, legend and rotated x labels are drawn here for both lines and bars.
   */
  public static class Lines extends Base
    {
    /**
     * At most 16 series; further line definitions are ignored.
     */
    GLine[] lines=new GLine[16];
    protected int lineCount;
    String xlabel_xif;
    String axes_color;
    String axes_text_color;
    /**
     * Minimum and maximum across all measured lines; an optional "limits" resource overrides them,
     * and paintComponent widens them in place.
     */
    GLimits limits=new GLimits();
    /**
     * Axis offsets and legend width come from renderer.loadMMUnit: x_offset is the left margin of
     * the y axis, y_offset the bottom margin of the x axis, and w_legend the width kept free on
     * the right.
     */
    int x_offset,y_offset,w_legend;
    /**
     * The scale fields below are recomputed in every paintComponent and read by paintData.
     */
    protected double minimumValue;
    protected double maximumValue;
    protected double valueRange;

    protected double graphDataWidth;
    protected double graphDataHeight;
    protected double graphDataY;
    protected int stepCount;

    public Lines(Resource S, Renderer renderer, Renderable P)
      {
      super(S,renderer,P);
      setLayout(null);
      }

    /**
     * Series come either from a "lines" resource with a "source" child, which names a data set in
     * the renderer whose children are the lines, or from the children of "lines" itself.
     */
    public boolean initialize()
      {
      Resource T,data,source=null;

      if (!super.initialize()) return(false);
      T=R.findResource("lines");
      data=null;
      if (T!=null)
        if ((data=T.findResource("source"))!=null)
          {
          // In source mode the field names (valueItem and the rest) are taken from the "lines"
          // resource, and each child of the named set is one line.
          source=T; T=renderer.getDataSet().findResource(data.sData);
          if (T!=null) T=T.child;
          }
      if (source==null) // own lines
        if (T!=null)
          {
          // A "lines" entry without children refers by its sData to another resource under R whose
          // children are used instead.
          if (T.child==null) // reference is used here
            T=R.findResource(T.sData);
          T=T.child; // first line
          }
      lineCount=0;
      while (T!=null&&lineCount<lines.length)
        {
        GLine _l=new GLine();
        _l.tranparency=Style.string2int(T.get("transparency"));
        String color=T.get("color");
        // Uncoloured lines cycle through autoColors by index and are not filled; a colour with a
        // gradient forces fill, otherwise fill needs "Y".
        if (color==null) _l.color=autoColors[lineCount%autoColors.length];
        else
          {
          _l.color=Style.string2color(color);
          if ((_l.colorChanging=Style.colorGradient(color))!=0) _l.fill=true;
          else _l.fill="Y".equals(T.get("fill"));
          }
        String stroke=T.get("stroke");
        // "dotted" is the only stroke name recognised; any other keeps the plain stroke.
        if (stroke!=null&&"dotted".equals(stroke))  _l.stroke=dottedStroke;
        if (source!=null)
          {
          _l.value_xif=source.get("valueItem");
          _l.value_path=source.get("valueBlock");
          _l.value_path_item=source.get("valueSelector");
          _l.value_path_key=source.get("valueKey");
          _l.legend=source.get("legend");
          // Here valueKey and legend name attributes of each line item: valueKey="name" makes each
          // line's key that line's own "name" attribute.
          if (_l.value_path_key!=null)
            _l.value_path_key=T.get(_l.value_path_key);
          if (_l.legend!=null) _l.legend=T.get(_l.legend);
          }
        else
          {
          _l.value_xif=T.get("valueItem");
          _l.value_path=T.get("valueBlock");
          _l.value_path_item=T.get("valueSelector");
          _l.value_path_key=T.get("valueKey");
          _l.legend=T.get("legend");
          }
        if (_l.legend==null) _l.legend="legend";
        // A block lookup needs both valueBlock and valueSelector, with the key defaulting to the
        // legend text; otherwise both are cleared and getValue reads valueItem straight from each
        // data item.
        if (_l.value_path!=null&&_l.value_path_item!=null)
          {
          if (_l.value_path_key==null) // same as legend
            _l.value_path_key=_l.legend;
          }
        else _l.value_path_item=_l.value_path=null;
        lines[lineCount++]=_l;
        // Only lines with a value item widen the limits and set the item count; the limits carry
        // over from one line to the next.
        if (_l.value_xif!=null) gdata.getLimits(_l,limits);
        T=T.next;
        }
      xlabel_xif=R.get("axes|x|labelItem");
      x_offset=renderer.loadMMUnit(R,"axes|y|x");
      y_offset=renderer.loadMMUnit(R,"axes|x|y");
      w_legend=renderer.loadMMUnit(R,"legend|w");
      axes_color=R.get("axes|color");
      if (axes_color==null) axes_color="#a0a0a0";
      axes_text_color=R.get("axes|textColor");
      if (axes_text_color==null) axes_text_color="#0";
      // A "limits" resource replaces both the min and the max found from the data, after binding
      // substitution.
      T=R.findResource("limits");
      if (T!=null)
        {
        limits.min=Style.string2double(Resource.replXifs(T.get("min"),P.getBindingContext()));
        limits.max=Style.string2double(Resource.replXifs(T.get("max"),P.getBindingContext()));
        }
      return(true);
      }

    /**
     * For each series: plot a 4x4 point per item unless no_points is "Y", then link it to the
     * previous point, either as a two-pixel line or as a fill down to the baseline.
     */
    protected void paintData(Graphics2D g,int x,int dx)
      {
      int c=gdata.getCount();
      int y,py;
      boolean points;
      double val;
      int _px,l,m;
      boolean fill,no_points="Y".equals(R.get("no_points"));
      int colorChanging;
      Resource data;
      java.awt.Stroke _s=g.getStroke();
      
      for (l=0;l<lineCount;++l)
        {
        GLine _cl=lines[l];
        data=gdata.data.child;
        points=!no_points;
        fill=_cl.fill;
        colorChanging=_cl.colorChanging;
        g.setColor(_cl.color);

        // The first point sits in the middle of the first slot, on the same x as the tick marks
        // that paintComponent draws.
        _px=x+dx/2;
        py=0;
        for (m=0;m<c;++m)
          {
          val=_cl.getValue(data);
          y=(int)(graphDataY-graphDataHeight*(val-minimumValue)/valueRange);
          if (points)
            g.fillRect(_px-2,y-2,4,4);
          if (m>0)
            {
            float _y,dy;
            if (fill)
              {
              // Fill goes one pixel column at a time with _y interpolated: py=100, y=60, dx=20
              // gives a step of -2 across 21 columns, each drawn from _y down to the baseline.
              _y=(float)py; dy=y;
              if (dx!=0) dy=(dy-py)/dx;
              for (int xc=_px-dx;xc<=_px;++xc,_y+=dy)
                if (colorChanging!=0)
                  Style.gradientRect(g,xc,(int)_y,1,
                    (int)(graphDataY-_y),_cl.color,colorChanging);
                else g.drawLine(xc,(int)_y,xc,(int)graphDataY);
              }
            else
              {
              // A line is drawn twice, one pixel apart, to make it two pixels thick; a custom
              // stroke is used for both and the previous stroke restored afterwards.
              if (_cl.stroke!=null)
                {
                g.setStroke(_cl.stroke);
                g.drawLine(_px-dx,py,_px,y);
                g.drawLine(_px-dx,py-1,_px,y-1);
                g.setStroke(_s);
                }
               else
                {
                g.drawLine(_px-dx,py,_px,y);
                g.drawLine(_px-dx,py-1,_px,y-1);
                }
              }
            }
          py=y;
          _px+=dx;
          data=data.next;
          }
        }
      }

    /**
     * Returns the pixel where the axes meet: x_offset past the left inset and y_offset above the
     * bottom inset.
     */
    public Point getOrigin()
      {
      Dimension size=getSize();
      Insets insets=getInsets();
      int w=size.width-insets.left-insets.right;
      int h=size.height-insets.top-insets.bottom;
      return(new Point(x_offset+insets.left,h-y_offset+insets.top));
      }

    protected void paintComponent(Graphics g)
      {
      super.paintComponent(g);
      Dimension size=getSize();
      Insets insets=getInsets();
      int w=size.width-insets.left-insets.right;
      int h=size.height-insets.top-insets.bottom;

      if (isOpaque())
        {
        if (style==null||style.backgroundGradient==0)
          { g.setColor(Color.white); g.fillRect(0,0,size.width,size.height); }
        else
          Style.gradientRect((Graphics2D)g,0,0,size.width,size.height,style.background,style.backgroundGradient);
        }
      Graphics2D g2d=(Graphics2D)g;
      AffineTransform _at=g2d.getTransform();
      g.setColor(Color.black);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      // Limits are clamped in place so the scale always includes zero and reaches at least 10.
      if (limits.min>0) limits.min=0;
      if (limits.max<10) limits.max=10;
      // Grows the range in decades and then in tenths until it covers the span, and anchors the
      // minimum on a multiple of the step: limits -3..42 give span 45, range 45, step 4.5, minimum
      // -4.5, maximum 45, stepCount 11 and valueRange 49.5.
      double span=Math.abs(limits.max-limits.min);
      valueRange=1;
      while (valueRange*10<=span) valueRange*=10;
      double tenth=valueRange/10;
      while (valueRange<span) valueRange+=tenth;
      double gridStep=valueRange/10,step;
      minimumValue=step=gridStep;
      if (step<1) step=1;
      while (minimumValue<limits.min) minimumValue+=step;
      while (minimumValue>limits.min) minimumValue-=step;
      maximumValue=minimumValue;
      stepCount=0;
      while (maximumValue<limits.max)
        { ++stepCount; maximumValue+=step; }
      valueRange=maximumValue-minimumValue;
      int xoff=x_offset+insets.left;
      int y=h-y_offset+insets.top;
      int ww=w-xoff-w_legend;
      int _y=y;
      Color sc=g.getColor();
      // The baseline is at row y, with 10 pixels kept free above the data area.
      graphDataHeight=y-10;
      graphDataY=y;
      graphDataWidth=ww;
      int x,_x,dx,c;
      double zv;
      double dy=graphDataHeight/stepCount;
      FontMetrics fm=g2d.getFontMetrics();
      int fh=fm.getHeight();
      Color ac=Style.string2color(axes_color),atc=Style.string2color(axes_text_color);
      boolean no_grid="Y".equals(R.get("no_grid"));
      if (!no_grid)
        {
        Stroke _s=g2d.getStroke();
        g2d.setStroke(dottedStroke);
        zv=minimumValue;
        for (int m=0;m<=stepCount;++m,zv+=step)
          {
          // Grid labels show the integer part of each step value (-4.5 shows as "-4") and are
          // right-aligned 5 pixels left of x_offset.
          String str=Style.formatDoubleString(Integer.toString((int)zv),0," ");
          x=fm.bytesWidth(str.getBytes(),0,str.length());
          g.setColor(atc);
          g.drawString(str,x_offset-x-5,_y+3*fh/8);
          g.setColor(ac);
          g.drawLine(x_offset-2,_y,ww+x_offset,_y);
          // Each grid row is recomputed from the baseline, so rounding does not build up over the
          // steps.
          _y=(int)(graphDataY-dy*(m+1));
          }
        g2d.setStroke(_s);
        // The axis lines are drawn only when the grid is on.
        g.drawLine(xoff,y,xoff,0);
        g.drawLine(xoff,y,ww+x_offset,y);
        }
      // One legend row per series: a square of markerSize pixels, then its text, with rows spaced
      // markerSize+2 apart (18 gives 20).
      if (w_legend>0)
        {
        g.setColor(sc);
        int dh=(int)legendMarkerSize+2;
        _y=insets.top+14;
        _x=x_offset+ww+14;
        GLine _cl;
        for (int l=0;l<lineCount;++l)
          {
          _cl=lines[l];
          g2d.setColor(_cl.color);
          g2d.fillRect(_x,_y,dh-2,dh-2);
          g.setColor(sc);
          g.drawString(_cl.legend,_x+dh,_y+dh/2);
          _y+=dh;
          }
        }
      // Nothing is plotted until getLimits has counted the items.
      if (gdata.getCount()>0)
        {
        c=gdata.getCount();
        // Slot width is ww/c plus 0.2, truncated, with a minimum of 1: ww=500 and c=7 give 71.
        dx=(int)(0.2+(double)ww/c);
        if (dx<1) dx=1;
        x=xoff+dx/2;
        if (!no_grid)
          {
          g.setColor(ac);
          for (int m=0;m<c;++m)
            { g.drawLine(x,y-2,x,y+2); x+=dx; }
          }
        paintData(g2d,xoff,dx);
        g.setColor(sc);
        // x axis labels are drawn rotated by 90 degrees
        g2d.translate(size.width-insets.right-w_legend,0);
        g2d.rotate(Math.PI/2);
        _x=ww-dx/2;
        Resource data=gdata.data.child;
        String val;
        if (xlabel_xif!=null)
          {
          g.setColor(atc);
          for (int m=0;m<c;++m)
            {
            val=data.get(xlabel_xif);
            if (val==null) val="<unknown>";
            g2d.drawString(val,y+5,_x);
            // Lowering _x by dx moves the next label one slot to the right on screen.
            _x-=dx;
            data=data.next;
            }
          }
        }
      // Restores the transform saved before the rotation, so later painting is not rotated.
      g2d.setTransform(_at);
      }
    }

  /**
   * Pie chart of one series: each item of the data list is a segment, coloured from autoColors in
   * order, and a legend is drawn to the right of the pie.
   */
  public static class Pie extends Base
    {
    GLine L;

    public Pie(Resource S, Renderer renderer, Renderable P)
      {
      super(S,renderer,P);
      setLayout(null);
      }

    public boolean initialize()
      {
      Resource T;

      if (!super.initialize()) return(false);
      T=R.findResource("segments");
      // segments/valueItem sizes each segment and labelItem gives its legend text; no block lookup
      // is used.
      L=new GLine();
      if (T!=null)
        {
        L.value_xif=T.get("valueItem");
        L.value_path_item=T.get("labelItem");
        }
      return(true);
      }

    /**
     * A first pass finds the widest label and the total value, and the second draws each segment
     * and its legend row; x and dx are not used.
     */
    protected void paintData(Graphics2D g,int x,int dx)
      {
      int x1,y1,startAngle,theta,dtheta;
      double val,total=0;
      Dimension size=getSize();
      Font f=g.getFont();
      FontMetrics fm=g.getFontMetrics(f);
      int ls,lpadding=10,lw,ww,wh;
      Resource data;
      String str;
      ls=f.getSize()+5;
      if (ls<22) ls=22;

      for (ww=0,data=gdata.data.child;data!=null;data=data.next)
        {
        if (L.value_path_item!=null)
          {
          str=data.get(L.value_path_item);
          if (str!=null)
            if ((lw=fm.charsWidth(str.toCharArray(),0,str.length()))>ww) ww=lw;
          }
        total+=L.getValue(data);
        }
      // Legend width gets padding on both sides plus 15 pixels for the swatch, and the pie takes
      // the remaining width less 10; 30 pixels of height are kept free for the rim.
      if (ww>0) ww+=lpadding*2+15;
      x1=5; y1=5;
      ww=size.width-2*x1-ww; wh=size.height-30;
      int cc=0;
      int cn=autoColors.length;
      startAngle=0;
      data=gdata.data.child;
      int yl=lpadding;

      while (data!=null)
        {
        val=L.getValue(data);
        g.setColor(autoColors[cc%cn]);

        // Each segment's angle is rounded on its own: values 1, 1 and 2 give 90, 90 and 180
        // degrees.
        theta=startAngle+(int)Math.round(360.0/total*val);
        dtheta=(int)Math.round(360.0/total*val);

        // Arcs run counter-clockwise from three o'clock, so segments past 180 degrees lie in the
        // lower half; a darker copy is stroked 21 times while the oval grows up to 20 pixels
        // taller, drawing a rim below.
        if (startAngle>180||theta>180)
          {
          g.setColor(g.getColor().darker());
          for (int h=0;h<=20;++h)
            g.drawArc(x1,y1,ww,wh+h,startAngle,Math.min(theta,dtheta));
          }

        g.setColor(autoColors[cc%cn]); // last color
        g.fillArc(x1,y1,ww,wh,startAngle,dtheta);

        startAngle+=dtheta;
        if (L.value_path_item!=null)
          {
          str=data.get(L.value_path_item);
          if (str!=null)
            {
            // The swatch still uses the segment colour, and only the text switches to the
            // foreground; items without a label get no legend row, yet they still use up a colour.
            g.fill3DRect(ww+lpadding+4,yl+(ls-20),20,20,true);
            g.setColor(getForeground());
            g.drawString(str,ww+lpadding+28,yl+f.getSize());
            yl+=ls;
            }
          }
        data=data.next;
        ++cc;
        }
      }

    protected void paintComponent(Graphics g)
      {
      super.paintComponent(g);
      Dimension size=getSize();
      if (isOpaque())
        {
        if (style==null||style.backgroundGradient==0)
          { g.setColor(Color.white); g.fillRect(0,0,size.width,size.height); }
        else
          Style.gradientRect((Graphics2D)g,0,0,size.width,size.height,style.background,style.backgroundGradient);
        }
      Graphics2D g2d=(Graphics2D)g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      paintData(g2d,0,0);
      }
    }

  /**
   * Shared base of the charts: it reads style and actions, resolves the data list in initialize,
   * and reports its size in millimetres or pixels.
   */
  public static class Base extends JPanel implements Renderable
    {
    Resource R;
    Renderer renderer;
    Renderable P;
    GData gdata;
    String onLeftClick;
    String onRightClick;
    Resource dataSet;
    Resource dataItem;
    Resource bindingContext;
    boolean dataInitialized;

    boolean drawLineValues;
    protected double legendMarkerSize;
    Style style;

    public Base(Resource S, Renderer renderer, Renderable P)
      {
      this.P=P;
      this.renderer=renderer;
      R=S;
      R.cargo=this;
      // Size is set through renderer.loadSizeComp.
      renderer.loadSizeComp(S,this,140,140);
      String stylename=S.get("style");
      // A named style has its bindings resolved against the owner first; without one the owner's
      // font is used, which requires the owner to be an AWT Component.
      if (stylename!=null)
        applyStyle(this.renderer.findStyle(Resource.replXifs(stylename,P.getBindingContext())));
      else setFont(((Component)P).getFont());
      Resource event;
      event=S.findResource("actions");
      if (event!=null)
        {
        onLeftClick=event.get("onLeftClick");
        onRightClick=event.get("onRightClick");
        addMouseListener(this.renderer.actionHandler);
        }
      }

    public String getDataValue(String key) { return(P.getBindingContext().get(key)); }

    /**
     * Data sources are tried in order: an inline "data" child, then a named dataSet, then the
     * owner's binding context. Only a named set that cannot be found makes this return false.
     */
    public boolean initialize()
      {
      String dataSetName;
      Resource S=R.findResource("data");

      // A marker size of zero or missing falls back to 18.
      if ((legendMarkerSize=renderer.loadMMUnit(R,"legend|markerSize"))==0)
        legendMarkerSize=18;
      if (S!=null)
        {
        gdata=new GData();
        gdata.data=S;
        // drawLineValues is read only for inline data, so other sources keep it false.
        drawLineValues="Y".equals(R.get("drawLineValues"));
        return(true);
        }
      if ((dataSetName=R.get("dataSet"))!=null)
        {
        // A named set is looked up in the owner's current data item, or in the renderer's data set
        // when the owner has none.
        if ((S=P.getDataItem())==null)
          S=renderer.getDataSet();
        dataSet=(S!=null) ?S.findResource(dataSetName):null;
        boolean retval=(dataSet!=null);
        gdata=new GData();
        gdata.data=dataSet;
        return(retval);
        }

      bindingContext=P.getBindingContext();
      gdata=new GData();
      gdata.data=bindingContext;
      return(true);
      }

    public double getMinimalHeightMM()
      {
      Dimension size=getSize();
      if (renderer.layoutInPixels) return(size.height);
      else return(((double)size.height)/Renderer.Y_PIXELS_PER_MM);
      }

    public double getMinimalWidthMM()
      {
      Dimension size=getSize();
      if (renderer.layoutInPixels) return(size.width);
      else return(((double)size.width)/Renderer.X_PIXELS_PER_MM);
      }

    public JComponent getJComponent() { return(this); }

    public boolean nextPage() { return(false); }

    public boolean previousPage() { return(false); }

    public double getAvailableHeightMM() { return(0.0); }

    public double getAvailableWidthMM() { return 0.0; }

    public double getCurrentHeightMM() { return(getMinimalHeightMM()); }

    public double getCurrentWidthMM() { return(getMinimalWidthMM()); }

    public Resource getDataSet() { return(null); }

    public Resource getDataItem() { return(null); }

    public void restoreDataSet() { }

    public Resource getBindingContext() { return(null); }

    public Resource getResource() { return(R); }

    public void applyStyle(Style style)
      {
      this.style=style;
      if (style==null) return;
      if (style.foreground!=null) setForeground(style.foreground);
      if (style.background!=null)
        {
        setBackground(style.background);
        if (this.style.backgroundGradient!=0) setOpaque(false);
        else setOpaque(true);
        } else setOpaque(false);
      if (style.font!=null) setFont(style.font);
      if (style.border!=null) setBorder(style.border);
      }

    public Renderable getOwner() { return(P); }

    }

  /**
   * Wraps the data list; count is the number of children, set only by getLimits.
   */
  static class GData
    {
    public Resource data;
    int count;

    /**
     * Widens limits by every child's value for one line. found carries over between calls, so
     * several lines share one range; a list with no values at all sets min and max to 0.
     */
    public void getLimits(GLine l,GLimits limits)
      {
      Resource d=data.child;
      double v;
      count=0;
      while (d!=null)
        {
        v=l.getValue(d);
        if (limits.found)
          {
          if (v>limits.max) limits.max=v;
          else if (v<limits.min) limits.min=v;
          }
        else
          {
          limits.found=true;
          limits.max=v;
          limits.min=v;
          }
        // count is reset on each call, and every call walks the same list, so it always ends as
        // the list length.
        ++count;
        d=d.next;
        }
      if (!limits.found)
        {
        limits.max=0;
        limits.min=0;
        }
      }

    public int getCount() { return(count); }

    }

  /**
   * found marks that a first value has set both min and max.
   */
  static class GLimits
    {
    public double min;
    public double max;
    public boolean found;
    }

  /**
   * One series: colour, optional stroke, fill and gradient code (colorChanging, non-zero for a
   * gradient), its legend text, and how to read its value from a data item.
   */
  static class GLine
    {
    public java.awt.Color color;
    public java.awt.Stroke stroke;
    public int colorChanging;
    public int tranparency;
    public String value_xif;
    public String value_path;
    public String value_path_key;
    public String value_path_item;
    public String legend;
    public boolean fill;

    /**
     * With no block, reads value_xif from the item itself. Otherwise it searches the item's
     * value_path block for the child whose value_path_item attribute equals value_path_key and
     * reads value_xif there, returning 0.0 if the block, its children or a match is missing.
     */
    public double getValue(Resource data)
      {
      if (value_path==null) return(Style.string2double(data.get(value_xif)));
      data=data.findResource(value_path);
      if (data!=null &&(data=data.child)!=null)
        {
        while (data!=null&&!value_path_key.equals(data.get(value_path_item)))
          data=data.next;
        if (data!=null)
          return(Style.string2double(data.get(value_xif)));
        }
      return(0.0);
      }
    }

  /**
   * One-pixel stroke with 2-pixel dashes and gaps, used for the grid and for "dotted" lines.
   */
  static Stroke dottedStroke=new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2f,new float[] { 2f, 2f,},0);
  /**
   * Eleven colours, taken in turn by index modulo the length for uncoloured lines and for pie
   * segments.
   */
  static Color[] autoColors=
    new Color[] { new Color(255,64,0), Color.yellow, new Color(0,96,160), new Color(255,255,224), new Color(168,96,64), Color.cyan, Color.orange, new Color(32,32,96), new Color(128,224,128), Color.pink, Color.gray };
  }
