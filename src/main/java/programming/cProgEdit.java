/*
 * Paints each visible row of a text panel with syntax coloring, and pulls declaration lines out of
 * source text. Word sets registered through addKeyList carry a color, a bold flag and an optional
 * string of characters that must come right before a word, and setDelimiters fixes which
 * characters split a row into words. iPaintRow cuts the visible part of a row into alternating
 * delimiter and word runs, and setTextColor picks each word's color from the first set that fits.
 * The static factories build ready editors by calling the initializers in a fixed order, which
 * decides both the set priority and which delimiters apply. getMethods strips comments and
 * literals, optionally narrows the text to one class body, and returns the lines that come before
 * each top-level brace block.
 */
package programming;

import ixsarex.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class cProgEdit extends cTextPanel
{
  /**
   * Each entry is a set's word list wrapped in commas, so a lookup of ",word," matches whole
   * entries only: ",if,else," contains ",if," but not ",i,". This array and the next two are
   * indexed by set number and filled up to set_count.
   */
  private String[] key_set=new String[32];
  private Color[] col_set=new Color[32];
  private boolean[] font_bold=new boolean[32];
  /**
   * Number of filled set slots; addKeyList ignores any set beyond the 32nd without an error.
   */
  private int set_count=0;
  /**
   * While this is empty, isDelimiter is always false, so iPaintRow draws the whole visible row as
   * one word run.
   */
  private String delimiters="";
  /**
   * For each set, the characters allowed directly before one of its words; null accepts any
   * preceding character.
   */
  public String[] startDelimiters=new String[32];
  private Color delimColor=Color.black;
  protected String sourceName=null;
  /**
   * Written by getMethods, which resets it to null on every call and sets it only when a matching
   * class declaration names a base type.
   */
  public String detectedExtends=null;
  
  private Font _cf=new Font("Courier New",Font.PLAIN,13);
  private Font _kf=new Font("Courier New",Font.BOLD,13);

  public cProgEdit() 
  { 
    setName("SOURCE-CODE");
    setFont(_cf);
  }

  /**
   * Slots are taken in call order, and setTextColor gives the earliest matching set priority, so
   * the order of calls decides which color a word listed in several sets receives.
   */
  public void addKeyList(String keyList, Color color, boolean bold, String startDels)
  {
    if(set_count<32)
    {
      key_set[set_count]=","+cTextPanel.defStr(keyList)+",";
      font_bold[set_count]=bold;
      startDelimiters[set_count]=startDels;
      col_set[set_count++]=color;
    }
  }

  /**
   * A null start-delimiter string means the words are colored whatever character precedes them;
   * the two-argument form also makes them non-bold.
   */
  public void addKeyList(String keyList, Color color, boolean bold) { addKeyList(keyList,color,bold,null); }
  public void addKeyList(String keyList, Color color) { addKeyList(keyList,color,false); }

  /**
   * Used only for rows whose visible text, once trimmed, begins with //.
   */
  static Color commentColor=new Color(0,128,0); 

  /**
   * These four lists are the same strings as four of the sets Xinitialize registers; Xinitialize
   * passes its own literals rather than these constants.
   */
  public static final String Xkeywords="long,double,string,item,block,allocated,varargs,import,variables,prototypes,synonym,global_replace,replace,link,export,const,final_module,compile_only,override,xsuper";
  public static final String Xcommands="xret,return,if,else,repeat,while,catch,try,end,include,whilein,ifin,overlap,whilefetch,assertzero,whilequery,exception,ifquery";
  public static final String Xoperators="xargcount,xargdouble,xargstring,xarglong,xnum2str,xstrcat,xstrleft,xstrright,xstrmid,xstr2num,xsdatetimediff,xfor,xstrlen,xstrcut,xifnot,xfopen,xfread,xfwrite,xfclose,xstrat,xstrrepl,xquiton,xnumround,xloadfile,xstrchar,xstrchar=,xstrcharat,xstrtrim,xifchild,xifnext,xifisblock,xifgets,xifgetl,xifgetd,xifs=,xifl=,xifd=,xifsbyname,xiflbyname,xifdbyname,xif~,xifname,xstrupr,xstrlwr,xsdate,xstime,xsdatetime,xstrnl,xifbyname,xifchilds=,xifload,xstratfrom,xstrreplsub,xstrappend,xstralloc,xifsbyname=,xiflbyname=,xifdbyname=,xsleep,xstrexpcut,xifset,xifreset,xptr,xptrchar,xptrshort,xptrlong,xptrstring,xptrdouble,xptrchar=,xptrshort=,xptrlong=,xptrstring=,xptrdouble=,xoutputhandler,xifinherit,xifchilds,xifchildl,xifchildd,xexec,xfdelete,xifsave,xptrcopy,xifchildl=,xifchildd=,xstop,xifdetach,xiffirst,xsdatetimeadd,xappname,xwebreq,xloadx,xrunx,xunloadx,xlparam,xsparam,xloadchild,xstrstruct,xstrmd5,xmd5,xifsortblockbyvalue,xifremove,xstrstruct";
  public static final String XfastXoperators="xwebhome,xweboutzero,xservertype,xparameter,xdbparameter,xappstring,xweblogininfo,xwebloginstr,xwebparam,xwebparamlong,xwebparamdouble,xwebout,xweboutdata,xwebswitchlogin,xwebreq,xwebflush,xwebdontsendstatus,xifwebout,xwebgetformupload,xifsetsystem,xwebloginstr,xcachestring,xcachelong,xcachedouble,xcacheappstring,xcacheapplong,xcacheappdouble,xcacheremove,xlocalfilename,xwebgetpost,xwebblockoutput";
  public static final String XfastXsqlOps="xsqllogin,xsqlclearlogin,xsqldriverinfo,xsqlconn,xsqldisconn,xsqlisolation,xsqlresultset,xsqlpreserve,xsqlbindstr,xsqlbindlong,xsqlbinddbl,xsqlgetstr,xsqlgetlong,xsqlgetdbl,xsqlgetbinary,xsqlprep,xsqlexec,xsqlprepandexec,xsqlinto,xsqlfetch,xsqlfetchnext,xsqlcommit,xsqlrollback,xsqlerrorinfo,xsqltran,xsqlrowcount,xsqlgetinfo,xsqlclearerror,xsqldate2sql,xsqlopenconn,xsqlgetcur,xsqlgetxif,xsqlbindbinary,xsqlgetregcur,xsqlbindreadvalue,xsqlgetdata,xsqlbinddata,xsqlparamquery,xsqlparamexec,xsqlquery,xsqlgetinfowithdecimals,xsqldescribecolumn,xsqllastcmd,xsqlgetxif,xsqlmodified,xsqlseterror,xsqlbindvalue";

  /**
   * Replaces the previous delimiters, so when several initializers run, the last one wins. A
   * newline is appended so that a row-end character also counts as a delimiter.
   */
  public void setDelimiters(String delims, Color color)
  {
    delimiters=cTextPanel.defStr(delims)+"\n";
    delimColor=color;
  }

  /**
   * screenY counts rows from the top of the view, and __firstRow is added to it to find the text
   * row; a row offset of -1 means nothing is drawn.
   */
  public void iPaintRow(Graphics g, int screenY)
  {
    getSize();
    int ofs=getRowOfs(screenY+__firstRow);
    if(ofs==-1) return;
   
    String row=getRowFromOfs(ofs);
    int len=row.length();
      
    FontMetrics fm=g.getFontMetrics();

    // fillBlock is called before any text is drawn, so the text is drawn over whatever it paints.
    fillBlock(g,screenY,ofs,row);
    
    g.setColor(Color.black);
    // Characters before __firstChar are scrolled out horizontally; a row no longer than that gets
    // no text drawn.
    if(__firstChar<row.length())
    {
      String s=row.substring(__firstChar,row.length());
      char[] sd=s.toCharArray();
      String r;
      // Starting with bDelim true makes the first pass consume a leading delimiter run, which may
      // be empty. With "if(x)" and the Java delimiters, the runs are "" (skipped), "if", "(", "x",
      // ")".
      boolean bDelim=true;
      int i,j,pc;
      // From here on, ofs holds the pixel x position of the next run, no longer a text offset.
      ofs=0;
      len=s.length();
      i=j=0;
      
      // Only a row that starts with // after trimming is drawn in one piece; a // that follows
      // code on the same row is split and colored like any other text.
      if(cTextPanel.defStr(s).trim().startsWith("//")) 
      { 
        // coloreaz doar comentariul
        g.setColor(commentColor);
        g.setFont(_cf);
        // The y coordinate is the text baseline, 3 pixels above the row's bottom edge: with
        // rowHeight 16, screen row 0 draws at y = 13.
        g.drawString(s,1+ofs,(1+screenY)*rowHeight-3);
      }
      else
      while(i<len)
      {
        // This is the char just before the run about to be drawn, so for a word it is the last
        // delimiter. 255 marks the row start, which "</" and "<" do not contain, so restricted
        // words at column 0 stay black.
        pc=(i>0 ? (int)sd[i-1] : 255);
        // incerc o delimitare
        while(i<len && isDelimiter(sd[i])==bDelim) i++;
        // An empty run only flips bDelim below, so two runs of the same kind never meet.
        if(i>j) 
        {
          r=s.substring(j,i);
          if(bDelim) { g.setColor(delimColor); g.setFont(_cf); }
          else setTextColor(g,r,pc);
          g.drawString(r,1+ofs,(1+screenY)*rowHeight-3);
          // Advancing by the run's measured width makes the next run start right after this one.
          ofs+=bytesWidth(fm,r,0,i-j);
        }
        bDelim=!bDelim;
        j=i;
      }
    }
  }

  /**
   * Takes an int so that a char widens directly to it; the match is a plain indexOf in the
   * delimiters string.
   */
  public boolean isDelimiter(int c) { return delimiters.indexOf(c)>=0; }

  private void setTextColor(Graphics g, String r, int pc)
  {
    // For example, "set" becomes ",set,", which is found in ",values,set,delete," but not in
    // ",setvar,".
    r=","+r+",";

    int i;
    // Sets are searched in the order they were added, and the first set containing the word that
    // may follow pc wins. A word listed twice, such as "case" in the Java and SQL lists, takes the
    // earlier set's color.
    for(i=0;i<set_count && key_set[i].indexOf(r)<0;i++);
    
    // verifica daca cuvantul asta poate sta dupa caracterul asta
    while(i<set_count && startDelimiters[i]!=null && startDelimiters[i].indexOf(pc)==-1) for(i++;i<set_count && key_set[i].indexOf(r)<0;i++);
    
    // Reaching here with i < set_count means a set both lists the word and accepts pc. In the HTML
    // editor, "td" after "<" gets the pairs color, while "td" after a space fails the "</" check
    // and no later set lists it, so it falls to the black branch.
    if(i<set_count) 
    { g.setColor(col_set[i]);
      
      // The font is set for every word, so a bold keyword never carries its font over to the next
      // run.
      if(font_bold[i]) g.setFont(_kf);
      else g.setFont(_cf);
    }
    else 
    { 
      g.setColor(Color.black);
      g.setFont(_cf);
    }
  }
  
  public String cutSubstrings(String s, String sb, String se, boolean leaveLastChar)
  {
    int i,j;

    while(true)
    {
      i=s.indexOf(sb); if(i==-1)  return s;
      j=s.indexOf(se,i+sb.length()); if(j==-1) return s;
      s=s.substring(0,i)+s.substring(j-(leaveLastChar ? 1 : 0)+se.length(),s.length());
    }
  }

  /**
   * Returns null for null text or unbalanced braces, and an array holding a single null when no
   * line is found. Lines containing "(" but no "=" are returned as they are; every other line gets
   * the prefix "V:".
   */
  public String[] getMethods(boolean inClass, String text, String className)
  {
    byte[] eol=new byte[1];
    String s=text;
    String[] block;
    int i,j,k,count=0,len,nexti,zav;
    // Holds at most 1024 lines; collecting more throws ArrayIndexOutOfBoundsException.
    String[] found=new String[1024];

    detectedExtends=null;
    
    if(s==null) return null;

    eol[0]='\n';

    s=cutSubstrings(s,"/*","*/",false);

    // The escapes go to two spaces, keeping the text length, so an escaped quote cannot close a
    // string in the cut below. Double backslashes are handled first, so in "a\\" the closing quote
    // still ends the string.
    s=Utils.strReplace(s,"\\\\","  ");
    s=Utils.strReplace(s,"\\\"","  ");
    s=Utils.strReplace(s,"\\'","  ");

    s=cutSubstrings(s,"\"","\"",false);

    // The newline that ends a line comment is kept, so the next line does not merge into the code
    // before the comment.
    s=cutSubstrings(s,"//",new String(eol),true);

    s=cutSubstrings(s,"'","'",false);

    // A match counts only when "class" begins within the 10 characters before it, as in "public
    // class Foo". Any other match, such as a constructor call, is skipped by moving j past it.
    if(!Utils.nullStr(className))
    {
      for(j=i=0;i!=-1;)
      {
        i=s.indexOf(className,j);
        if(i!=-1)
        {
         // verifica daca nu cumva ce am gasit acum se afla inaite de class
         // e posibil sa fie gasita strigarea constructorului!
         if((k=s.indexOf("class",i>10 ? i-10 : 0))>=0 && k<i)
         {
          // Text before "class" is dropped, so the brace search below starts at this class.
          s=s.substring(k, s.length());
          
          k=s.indexOf("extends");
          if(k!=-1 && (k<s.indexOf('{') || s.indexOf('{')==-1))
          {
            // determinat tipul clasei de baza
            int z=s.length();
            // Adding 8 skips "extends" plus one character, then control characters are skipped;
            // for "extends Base {", the base name is read as "Base", up to the first space or
            // control character.
            k+=8;
            while(k<z && s.charAt(k)<' ') k++;
            j=k;
            while(k<z && s.charAt(k)>' ') k++;
            detectedExtends=s.substring(j,k);
          }     
          break;
         }
         j=i+className.length();
        }
      }
    }

    // When a class name matched nothing, s is unchanged and the search uses the first brace in the
    // whole text.
    len=s.length();
    j=0;
    i=s.indexOf('{',j);
    if(i>-1 || !inClass)
    {
      if(inClass) 
      { 
        i++; // sare peste acolada asta
        char cb[]=s.toCharArray();
        // zav is the brace depth, starting at 1 for the opening brace; the loop stops one past the
        // matching closing brace, so len = k-1 points at that brace and the body excludes both
        // braces.
        for(zav=1,j=i,k=i;zav>0 && k<len;k++)
        {
          if(cb[k]=='{') zav++;
          else 
                  if(cb[k]=='}') zav--;
        }
        if(zav!=0) return null; // formare nepotrivita de {}

        len=k-1;
        s=s.substring(j,len);
      }
      i=0;
      
      j=0;
      len=s.length();
      char b[]=s.toCharArray();

      // Each pass takes the text from j up to the next '{' as a header segment, then skips that
      // block to its matching '}'. The inner loop reuses i as a line index, and the update i=nexti
      // restores the position. For "int f(){..}\nint x=1;", the results are "int f()" and "V:int
      // x=1;".
      for(;i<len && i != -1;i=nexti)
      {
        i=s.indexOf('{',j);
        // With no brace left, the rest of the text becomes the last segment, and nexti = len ends
        // the loop.
        if(i==-1) { nexti=len; i=len; }
        else
        {
          for(zav=1,k=i+1;zav>0 && k<len;k++)
          {
            if(b[k]=='{') zav++;
            else 
                    if(s.charAt(k)=='}') zav--;
          }
          if(zav!=0) return null; // formare nepotrivita de {}

          nexti=k;
        }
  
        // Each segment is split into lines, so a header spread over several lines yields one entry
        // per nonempty line.
        block=Utils.strTokenize(s.substring(j,i),new String(eol));
  
        if(block!=null)
          for(i=0;i<block.length;i++)
          {
           if(!Utils.nullStr(block[i]))
           {
            block[i]=block[i].trim();
            if(block[i].indexOf("//")!=-1) block[i]=block[i].substring(0,block[i].indexOf("//"));
            
            if(!Utils.nullStr(block[i]) && checkSyntax(block[i]))
            {
             if(block[i].indexOf("(")!=-1 && block[i].indexOf("=")==-1) found[count]=block[i];
             else found[count]="V:"+block[i];

             count++;
            }
           }
          }
        j=nexti;
      }
    }
    
    String[] res;
    // An empty result still has length 1, with a null element.
    if(count>0) res=new String[count]; else { res=new String[1]; res[0]=null; }
    for(i=0;i<count;i++) res[i]=found[i];
    return res;
  }

  /**
   * Accepts every line; as a protected method it can be overridden to filter the lines getMethods
   * collects.
   */
  protected boolean checkSyntax(String item)
  {
    return true;
  }

  /**
   * The X sets are registered before the SQL ones, so in getXEditor "if" takes the command color
   * (255,64,0) rather than the SQL color set later.
   */
  public void Xinitialize()
  {
    addKeyList("long,double,string,item,block,allocated,varargs,import,variables,prototypes,synonym,global_replace,replace,link,export,const,final_module,compile_only,override,xsuper",new Color(16,0,192),true);
    addKeyList("xret,return,if,else,repeat,while,catch,try,end,include,whilein,ifin,overlap,whilefetch,assertzero,whilequery,exception,ifquery",new Color(255,64,0));
    
    addKeyList("xargcount,xargdouble,xargstring,xarglong,xnum2str,xstrcat,xstrleft,xstrright,xstrmid,xstr2num,xsdatetimediff,xfor,xstrlen,xstrcut,xifnot,xfopen,xfread,xfwrite,xfclose,xstrat,xstrrepl,xquiton,xnumround,xloadfile,xstrchar,xstrchar=,xstrcharat,xstrtrim,xifchild,xifnext,xifisblock,xifgets,xifgetl,xifgetd,xifs=,xifl=,xifd=,xifsbyname,xiflbyname,xifdbyname,xif~,xifname,xstrupr,xstrlwr,xsdate,xstime,xsdatetime,xstrnl,xifbyname,xifchilds=,xifload,xstratfrom,xstrreplsub,xstrappend,xstralloc,xifsbyname=,xiflbyname=,xifdbyname=,xsleep,xstrexpcut,xifset,xifreset,xptr,xptrchar,xptrshort,xptrlong,xptrstring,xptrdouble,xptrchar=,xptrshort=,xptrlong=,xptrstring=,xptrdouble=,xoutputhandler,xifinherit,xifchilds,xifchildl,xifchildd,xexec,xfdelete,xifsave,xptrcopy,xifchildl=,xifchildd=,xstop,xifdetach,xiffirst,xsdatetimeadd,xappname,xwebreq,xloadx,xrunx,xunloadx,xlparam,xsparam,xloadchild,xstrstruct,xstrmd5,xmd5,xifsortblockbyvalue,xifremove,xstrstruct",new Color(0,128,255));
    addKeyList("xwebhome,xweboutzero,xservertype,xparameter,xdbparameter,xappstring,xweblogininfo,xwebloginstr,xwebparam,xwebparamlong,xwebparamdouble,xwebout,xweboutdata,xwebswitchlogin,xwebreq,xwebflush,xwebdontsendstatus,xifwebout,xwebgetformupload,xifsetsystem,xwebloginstr,xcachestring,xcachelong,xcachedouble,xcacheappstring,xcacheapplong,xcacheappdouble,xcacheremove,xlocalfilename,xwebgetpost,xwebblockoutput",new Color(128,128,0));
    addKeyList("xsqllogin,xsqlclearlogin,xsqldriverinfo,xsqlconn,xsqldisconn,xsqlisolation,xsqlresultset,xsqlpreserve,xsqlbindstr,xsqlbindlong,xsqlbinddbl,xsqlgetstr,xsqlgetlong,xsqlgetdbl,xsqlgetbinary,xsqlprep,xsqlexec,xsqlprepandexec,xsqlinto,xsqlfetch,xsqlfetchnext,xsqlcommit,xsqlrollback,xsqlerrorinfo,xsqltran,xsqlrowcount,xsqlgetinfo,xsqlclearerror,xsqldate2sql,xsqlopenconn,xsqlgetcur,xsqlgetxif,xsqlbindbinary,xsqlgetregcur,xsqlbindreadvalue,xsqlgetdata,xsqlbinddata,xsqlparamquery,xsqlparamexec,xsqlquery,xsqlgetinfowithdecimals,xsqldescribecolumn,xsqllastcmd,xsqlgetxif,xsqlmodified,xsqlseterror,xsqlbindvalue",new Color(0,128,128));

    String s="select,as,from,where,group,order,by,having,union,all,update,insert,values,set,delete,into";
    // Matching is case-sensitive, so each SQL list is added in lower and upper case; a mixed-case
    // word like "Select" stays black.
    addKeyList(s,new Color(0,64,128));addKeyList(s.toUpperCase(),new Color(0,64,128));
    s="and,or,case,when,then,not,like,between,is,null";
    addKeyList(s,new Color(128,0,0));addKeyList(s.toUpperCase(),new Color(128,0,0));

    // In both factories that call this, SQLinitialize runs afterwards and replaces these
    // delimiters.
    setDelimiters("{},;()[] *<>/+-=\\!@#$%^&*'\"|.",new Color(0,0,128));
  }
  
  
  /**
   * Because these sets come first, "null" gets the bold declaration color here rather than the SQL
   * color.
   */
  public void Jinitialize()
  {
    addKeyList("int,long,int,boolean,double,byte,char,short,String,class,extends,void,implements,interface,import,package,null,true,false,this,super",new Color(16,0,192),true);
    addKeyList("public,private,protected,static,final",new Color(56,64,56),true);
    addKeyList("new,return,if,else,switch,case,break,while,do,for,catch,finally,try,throw,default",new Color(255,64,0));

    String s="select,as,from,where,group,order,by,having,union,all,update,insert,values,set,delete,into";
    addKeyList(s,new Color(0,64,128));addKeyList(s.toUpperCase(),new Color(0,64,128));
    s="and,or,case,when,then,not,like,between,is,null";
    addKeyList(s,new Color(128,0,0));addKeyList(s.toUpperCase(),new Color(128,0,0));
      
    setDelimiters("{},;()[] *<>/+-=\\!@#$%^&*'\"|.",new Color(0,0,128));
  }

  public void SQLinitialize()
  {
    String s="create,table,index,trigger,select,as,from,where,group,order,by,having,union,all,update,insert,values,set,delete,alter,drop,trigger,on,for,declare,foreign,primary,key,references";
    addKeyList(s,new Color(0,0,255));addKeyList(s.toUpperCase(),new Color(0,0,255));
    s="and,or,case,when,then,not,like,between,is,null,while,if,begin,else,end";
    addKeyList(s,new Color(255,0,0));addKeyList(s.toUpperCase(),new Color(255,0,0));
    // This list is added in upper case only.
    s="ALLOWERRORS,PRINT,ONERROR,TRANSACT,COMMIT,ROLLBACK,SILENT,ONERROR,EXIT,ONSERVERS";
    addKeyList(s,new Color(0,144,255));
    s="#user,#now,#month,#day,#year,#quarter,#toStr,#toDec,#upper,#lower,#substring,#length,#equals,#if,#datediff,#dateadd,#=,##,#islogged,#CD,#cite,#round";
    addKeyList(s,new Color(0,144,255));

    // '#', '%' and '.' are left out of this set, so words such as "#user" stay whole and match the
    // list above; in the X and Java editors these delimiters replace the earlier ones.
    setDelimiters("{},;()[] *<>/+-=\\!@$^&*'\"|",new Color(0,0,128));
  }
  
  /**
   * Registers the tag list in lower and upper case, both bold and colored only right after '<' or
   * '/', as in "<td" or "</td".
   */
  private void pairs(String src,Color color)
  {
    String[] a=Utils.strTokenize(src,",");
    String[] b=Utils.strTokenize(src.toUpperCase(),",");
    String s="",l="";
    for(int i=0;i<a.length;i++)
    {
      if(i>0) { s+=","; l+=","; }
      s+=a[i]; l+=b[i];
    }
    addKeyList(s,color,true,"</");
    addKeyList(l,color,true,"</");
  }
  
  /**
   * Attribute words are colored plain after any character, in both cases.
   */
  private void attrs(String src,Color color)
  {
    addKeyList(src,color,false);
    addKeyList(src.toUpperCase(),color,false);
  }
  
  /**
   * "title" is both a tag and an attribute: after '<' it takes the tag color, while after a space
   * the tag set rejects it and the search reaches the attribute set, which has no start
   * restriction.
   */
  public void HTMLinitialize()
  {
    pairs("tr,td,p,b,u,i,a,img,link,input,form,select,option,body,applet,table,font,strong,h1,h2,h3,h4,h5,h6,script,html,head,title",new Color(16,0,192));
    pairs("go,do,card,postfield,prev,refresh,noop,setvar,template,access,anchor",new Color(16,160,0));
    
    attrs("name,value,width,height,method,title,bgcolor,size,color,background,src,href,rel,border,align,leftmargin,topmargin,bottommargin,rightmargin,cellspacing,cellpadding,content,charset,type,class",new Color(192,16,0));
    addKeyList("meta,br,hr",new Color(16,0,192),true,"<");
    addKeyList("xcall,embed",new Color(255,0,0),true,"<");
    // '@' and '_' are not HTML delimiters, so "@@STR" and "_home_" stay single words.
    addKeyList("_home_,_app_,_login_,@@STR,@@DB,@@",new Color(255,0,0),true);
    addKeyList("var,function,document,parent,window,writeln,with,in",new Color(0,128,255));
      
    setDelimiters(" </%:;.(){}+-*\"'=\n\r\t>",new Color(0,0,128));
  }
  
  /**
   * Registers no SQL sets, and its delimiters include no newline other than the one setDelimiters
   * appends.
   */
  public void Rinitialize()
  {
    addKeyList("list,panel,geopanel,label,textarea,image,tr,th,tf,graph,style",new Color(16,0,192),true);
    addKeyList("header,rows,footer,paper,margin,data,lines,axes,legend,limits,segments,actions,bounds,xlsGen,column",new Color(128,0,128),true);
    addKeyList("x,y,w,h,pw,ph,text,base,dataSet,datatype,align,valign,color,bgcolor,font,fontSize,bold,italic,border,borderColor,padding,antiAliasing,icon,url,defaultH,horizontal,pageBreakAfterRow,minLength,valueItem,labelItem,source,fill,stroke,markerSize,min,max,lon,lat,preferredZoom,layoutInPixels,paperInPixels,printNoReset,script,onLeftClick,onRightClick",new Color(192,16,0));
    addKeyList("function,var,if,else,return,new,renderer,viewer,item",new Color(0,128,255));

    setDelimiters("{}=:|()[];,.+-*/<>!&'\" ",new Color(0,0,128));
  }

  /**
   * Each factory builds a new editor, and the order of initializer calls fixes set priority and
   * the final delimiters; the sets added here (15 in this case) stay within the 32 slots.
   */
  public static cProgEdit getXEditor()
  {
    cProgEdit e=new cProgEdit(); e.Xinitialize(); e.SQLinitialize(); return e;
  }
  
  public static cProgEdit getJavaEditor()
  {
    cProgEdit e=new cProgEdit(); e.Jinitialize(); e.SQLinitialize(); return e;
  }
  
  public static cProgEdit getSQLEditor()
  {
    cProgEdit e=new cProgEdit(); e.SQLinitialize(); return e;
  }
  
  public static cProgEdit getHTMLEditor()
  {
    cProgEdit e=new cProgEdit(); e.HTMLinitialize(); return e;
  }

  public static cProgEdit getReportEditor()
  {
    cProgEdit e=new cProgEdit(); e.Rinitialize(); return e;
  }
}
