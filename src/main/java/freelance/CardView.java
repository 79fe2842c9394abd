/*
 * Shows related records as a scrolling row of columns: one ItemList per schema entity, each
 * holding Item panels whose HTML is built from SQL results. The schema loads once from cApplet.APP
 * + "_cardView.xif", and nothing opens without it. IDs take the form entity:key, with multi-part
 * keys joined by "~". open hands an ID to getItem, which finds or creates the column and the item.
 * Item.load fills a Resource D with keys, then init values, then renders the display nodes, whose
 * "go:" links open further items. Close buttons remove items and columns, and checkClose drops the
 * static view once no column is left.
 */
package freelance;

import ixsarex.IxsaRex;
import ixsarex.IxsaRexSql;
import ixsarex.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import galmetro.FocusHandler;
import galmetro.MainFrame;

/** Card view
!$WBCLASS
#dformobjekt
*/
public class CardView extends JScrollPane implements cControl {
    JPanel			CONTENT;
    HashMap 		ENTITIES;
    /**
     * Copied from the static schema when the object is built, so initCardView must have loaded the
     * schema before any CardView is constructed; open makes sure of this.
     */
    Resource		SCHEMA = currentSCHEMA;
    Icon			cancelIcon;

 	static 	cForm 			cardForm;
    static	CardView		cardView;

    public static String	cardviewButtonTitle = "Souvislosti";
    
    private static String	currentSchemaName;
    private static Resource currentSCHEMA;
    
    /**
     * Set on the first initCardView call, so a missing or empty schema is looked up only once;
     * later calls just report the cached result.
     */
    private static boolean inited;

    /* (non-Javadoc)
    * @see freelance.cControl#modified()
    */
    public boolean modified() {
        // The view holds no editable value, so the cControl methods give fixed answers: never
        // modified, always valid, null text and save string.
        return false;
    }

    /* (non-Javadoc)
    * @see freelance.cControl#clearModify()
    */
    public void clearModify() {
    }

    /* (non-Javadoc)
    * @see freelance.cControl#setTextDirect(java.lang.String)
    */
    public void setTextDirect(String text) {
    }

    /* (non-Javadoc)
    * @see freelance.cControl#onValidate()
    */
    public boolean onValidate() {
        return true;
    }

    /* (non-Javadoc)
    * @see freelance.cControl#isNotNull()
    */
    public boolean isNotNull() {
        return false;
    }

    /* (non-Javadoc)
    * @see freelance.cControl#getText()
    */
    public String getText() {
        return null;
    }

    /* (non-Javadoc)
    * @see freelance.cControl#setText(java.lang.String)
    */
    public void setText(String s) {
    }

    /* (non-Javadoc)
    * @see freelance.cControl#getSaveString()
    */
    public String getSaveString() {
        return null;
    }

    /* (non-Javadoc)
    * @see freelance.cControl#openRelation()
    */
    public void openRelation() {
    }

    /* (non-Javadoc)
    * @see freelance.cControl#onDestroy()
    */
    public void onDestroy() {
    }

    /* (non-Javadoc)
    * @see freelance.cControl#self()
    */
    public Component self() {
        return this;
    }

    /* (non-Javadoc)
    * @see freelance.cControl#readProperties(ixsarex.IxsaRex)
    */
    public void readProperties(IxsaRex xif) {
    }

    /**
     * Adds the card view button to a toolbar at most once, and only when the schema loaded.
     */
    public static void addToolButton(cApplet.ToolBar toolBar) {
 		if (!initCardView())
         	return;
        
    	// Prida tlacitko v pripade, ze to ma cenu
    	cApplet.ToolBar.ToolButton		bt = null;
    	Component 		cc[] = toolBar.getComponents();
    	int				i = 0;
    	
    	// A button already exists when any ToolButton carries a CardView_MenuAction; in that case
    	// the loop stops with i below cc.length.
    	for (; i < cc.length; i++)
    		if (cc[i] instanceof cApplet.ToolBar.ToolButton && ((cApplet.ToolBar.ToolButton)cc[i]).getAction() instanceof CardView_MenuAction)
               	break;

        if (i < cc.length) // already there
        	return;
           
        ImageIcon cvi = MainFrame.icon("/freelance/img/asterisk_orange.png");
        toolBar.add(bt = toolBar.button(null, cardviewButtonTitle, cvi.getImage(), 0, 0, null));
        bt.setAction(new CardView_MenuAction(bt));
        bt.setIcon(cvi);         
    }
    
    /** Otevre card view a zobrazi v nem polozku se zadanym ID
	*/
    public static CardView open(final String id)
    {
    	// There is one shared view: the first call builds it and installs it as the desktop
    	// container, and later calls reuse it until checkClose or Validator clears cardView.
    	if (null == cardView) {
            if (!initCardView()) return null;
            
    		cardView = new CardView();
    		cApplet.setDesktopContainer(cardView);
    	}
        
    	// A null id just shows or returns the view without adding an item.
    	if (null != id)
    		cardView.getItem(id);
        
    	return cardView;
    }
    
    public static boolean initCardView()
    {
    	// After a failed load currentSchemaName is null again but inited stays true, so the
    	// resource is never read a second time.
    	if (null == currentSchemaName && !inited) {
            
            inited = true;
            
    		currentSchemaName = cApplet.APP + "_cardView.xif";
    		currentSCHEMA = cApplet.ixsaRex().loadResource(currentSchemaName);
            if (null != currentSCHEMA)
            	currentSCHEMA.mergeBlocksLF();
            
            // A resource with no child entries counts as absent, which makes the card view
            // unavailable.
            if (null != currentSCHEMA && null == currentSCHEMA.child) {
            	currentSCHEMA = null;
            	currentSchemaName = null;
            }            
    	}
        
        return null != currentSCHEMA;	// mozno jeste pridat nejaka dalsi test
    }
    
    public CardView() {
    	super();
    	
    	ENTITIES = new HashMap();
    	CONTENT = new JPanel();
    	CONTENT.setLayout(new BoxLayout(CONTENT, BoxLayout.X_AXIS));
    	// The horizontal glue is CONTENT's permanent first child; checkClose relies on this and
    	// treats a count below two as no columns left.
    	CONTENT.add(Box.createHorizontalGlue());
    		
        getViewport().setView(CONTENT);
        
        this.cancelIcon = MainFrame.icon("/freelance/img/cancbt.gif");        
    }
    
    public Dimension getPreferredSize() {
    	Dimension dim = super.getPreferredSize();
    	// The height is one third of the applet window and is recomputed on each layout; for
    	// example, a 900 pixel tall window gives 300.
    	dim.height = cApplet.instance().getSize().height / 3;
    	return dim;
    }

    public Dimension getMaximumSize() {
    	// Returning the preferred size keeps a layout from stretching the view beyond that third.
    	return getPreferredSize();
    }
    
    /** Najde a vrati seznam kam jsou evidovany hondoty v konkretni card view polozce
    Pokud v card view je seznam evidovan, tak je tento vracen. Pokud neni tak je tento vytvoren.
    Funkce vraci null v pripade, ze nelze seznam udrzovat (nezadana korektne ID polozky)
	*/
    public ItemList getItemList(final String id) {
    	// The id must contain ':'. The part before the first ':' names the schema entity, so
    	// "order:17" selects the resource found as "order". An unknown entity gives null and
    	// creates no column.
    	String 		ki = id.substring(0, id.indexOf(':'));
    	Resource	E = SCHEMA.findResource(ki);
        if (null == E) return null;
        
    	Component[] comps = CONTENT.getComponents();
    	        
    	// Columns are matched by identity of their schema resource, so each entity has at most one
    	// column.
    	if (null != comps)
    		 for (int i = 0; i < comps.length; i++)
    		 	if (comps[i] instanceof ItemList) {
    		 		ItemList		list = (ItemList)comps[i];
    		 		if (list.E == E)
    		 			return list;		
    		 	}
            
    	// A new column goes after the existing ones, and both CONTENT and the desktop container
    	// are refreshed so that it shows at once.
    	ItemList		list = new ItemList(E);
			CONTENT.add(list);
   			CONTENT.updateUI();
   			cApplet.instance().desktopContainer.updateUI();
    		
   		return list;
    }
        
    /** Najde nebo vytvori itemu
    Se zadanym ID a dany obsah bude zobrazen. V pripade zadanych chybnych hodnot
    vraci null.
    */
    public Item getItem(final String id) {
    	ItemList		list = getItemList(id);
        
        if (null == list)
        	return null;
        
    	// Pokus o nalezeni v existujicich
    	Component[] comps = list.BODY.getComponents();
    	        
    	if (null != comps) {
        	// Only the text after the first ':' is compared with Item.ID, because the column
        	// already fixes the entity. An existing item is returned as it is, without reloading
        	// its data.
        	String itemId = id.substring(id.indexOf(':') + 1, id.length());
    		 for (int i = 0; i < comps.length; i++)
    		 	if (comps[i] instanceof Item) {
    		 		Item		item = (Item)comps[i];
    		 		if (item.ID.equals(itemId))
    		 			return item;	 			
    		 	}
        }
        // Vytvoreni nove polozky    	
        Item	item = new Item(id);
        list.BODY.add(item);
        list.BODY.updateUI();
        cApplet.instance().desktopContainer.updateUI();
        return item;
	}
    
    void checkClose()
    {
    	// Clearing the desktop container and both statics makes the next open build a new view and
    	// install it again.
    	if (CONTENT.getComponentCount() < 2) {
            cApplet.setDesktopContainer(null);
            cardForm = null; 
        	cardView = null;
        }
    }
                
	/**
	 * One column: a header button with the entity's title and a close icon, above a vertical BODY
	 * of Items whose first child is vertical glue.
	 */
	class ItemList extends JPanel {
		Resource 	E;
    	JPanel		BODY;
		JButton		HEADER;

		/** Vytvori novy logicky seznam
		*/
        public ItemList(Resource E) {
        	this.E = E;
        	
		    setLayout(new BorderLayout());
            
            BODY = new JPanel();
		    BODY.setLayout(new BoxLayout(BODY, BoxLayout.Y_AXIS));
            BODY.add(Box.createVerticalGlue());
            BODY.updateUI();
		    add(BODY, BorderLayout.CENTER);

		    HEADER = new JButton();
		    HEADER.addActionListener(new AbstractAction() {
		    public void actionPerformed(ActionEvent evt) {	    	
		    	// The parent is CONTENT; the column is removed first and checkClose then closes
		    	// the whole view if this was the last column.
		    	JPanel 	parent = (JPanel)getParent();
                
                parent.remove(ItemList.this);
                parent.updateUI();
		    	checkClose();
		    }
		    });
        
			HEADER.setIcon(cancelIcon);
		    HEADER.setText(E.get("title"));
		    add(HEADER, BorderLayout.NORTH);
        
        	updateUI();
        }
    }

    /**
     * One record: a header close button above an HPane showing the HTML built by load. E is the
     * entity schema, and D holds this record's key and value data used for substitutions.
     */
    class Item extends JPanel {
    	String 			ID;
    	Resource 		E, D;
    	JButton			HEADER;
    	HPane			BODY; 
    		
    	/** Konstruktor logicke polozky
		Hledani odkazu na prislusnou polozku do configu se pocita, ze cely retezec id
		je jednoznacne urcen. V config je odkaz na redirect na entitu
    	*/
        public Item(String id) {   	
        	// E is looked up from the entity prefix in the same way getItemList finds its column,
        	// so both refer to the same schema resource.
        	String ki = id.substring(0, id.indexOf(':'));
        	E = SCHEMA.findResource(ki);
        	
		    setLayout(new BorderLayout());
            
			load(id);            
        }
        
        public void load(final String id) {
        	ID = id.substring(id.indexOf(':') + 1, id.length());
        	
            // The header and the pane are created only on the first load; a later load reuses them
            // and just rebuilds D and the text.
            if (null == HEADER) {
	            HEADER = new JButton();
			    HEADER.addActionListener(new AbstractAction() {
			    public void actionPerformed(ActionEvent evt) {	    	
			    	JPanel parent = (JPanel)getParent();
                    
                	parent.remove(Item.this);
               		// The parent is the column's BODY. A count of one means only its glue is left,
               		// so the whole column is removed from CONTENT (the column's parent) and
               		// checkClose may close the view.
               		if (parent.getComponentCount() == 1) {
                    	JPanel gparent = (JPanel)parent.getParent().getParent();
                        gparent.remove(parent.getParent());
                        gparent.updateUI();
		    			checkClose();
					} else {
		    			parent.updateUI();
		    			cApplet.instance().desktopContainer.updateUI();
                    }
			    }
	    		});

				BODY = new HPane(this);

				HEADER.setIcon(cancelIcon);
			    add(HEADER, BorderLayout.NORTH);
        		add(BODY, BorderLayout.CENTER);
        		updateUI();
        
				BODY.setEditable(false);
				BODY.setBorder(BorderFactory.createLineBorder(Color.gray,1)); 
 			}
            
        	// D is rebuilt on every load, so values from an earlier load never carry over.
        	D = new Resource();
    		
    		// Vsechny hodnoty se ukladaji do D, nejprve klice z ID
        	Resource	eKey = E.findResource("key");
        	if (null != eKey) {
        		Resource	ekc = eKey.child;
        		Resource	dkc = D.addChild("key", "", null);
        		
        		// The key text is split on "~" and assigned in order to the names of E's key
        		// children. For example, key children a and b with ID "10~20" give a=10 and b=20.
        		// The loop stops at the shorter list, so extra values or extra names are ignored.
        		String a[] = cApplet.strTokenize(ID, "~");
        		if(a!=null)
        		for (int i = 0; i < a.length &&  ekc != null; i++, ekc = ekc.next)
        			dkc.set(ekc.sName, a[i]);
			}
        	
        	// Je dobre udelat tak, aby se value podralo v mene urovni nez key
            processInit();
            
            // Each child of the display node appends its part to out in schema order, and the
            // joined result replaces the pane's text.
            StringBuffer	out = new StringBuffer();
            Resource		init = E.findResource("display");
            
            // Odpalit pozadavku a naloadit formatteru vsechno
            if (null != init) init = init.child;             
            while (null != init) {
            	processDisplay(init, out);
            	init = init.next;
            }
               
       		BODY.setText(out.toString());                    
        }
 
        /**
         * Runs the entity's init query and caches its results under D's value child.
         */
        boolean processInit() {
    		// odchytit query a do values nacachnout to co potrebuju
    		Resource	init = E.findResource("init");
            if (null == init)
            	return true;
    		
            String	query = init.get("query");
			String	into = init.get("into");

			// A missing init node, query or into means there is nothing to cache, and that counts
			// as success.
			if (null == query || null == into)
            	return true;
             
			
    		IxsaRexSql	sql = cApplet.sql();
            
    		// The query text is filled from D, so it can refer to the key values stored just
    		// before; SqlImmeBatch gives one result per statement in the batch.
    		String result [] = sql.SqlImmeBatch(Resource.replXifs(query, this.D));
            
    		if (null == result)
    			return false;
                
    		// into holds one group per result, separated by "~", and each group is a comma list of
    		// value names. For example, "name,city~total" names two columns of the first result
    		// and one of the second.
    		String	qinto[] = cApplet.strTokenize(into, "~");
            
    		// Having fewer groups than results fails without storing any values.
    		if (null == qinto || qinto.length < result.length)
    			return false;
    		
    		Resource	Ei = D.addChild("value", "", null);
            
    		for (int i = 0; i < result.length; i++) {
           		String	mi[] = cApplet.strTokenize(qinto[i], ",");
            
    			if (null == mi) return false;
            
    			// Each result is made current before its columns are read with SqlImmeNext, in the
    			// order the group names them.
    			sql.SqlImmeSetBatchResult(result[i]);
               
            	for (int j = 0; j < mi.length; j++)
    				Ei.set(mi[j], sql.SqlImmeNext());	
    		}
            
            return true;
        }
        
        /**
         * A text node appends its data filled from D; a query node runs its query and appends its
         * output template once per row.
         */
        void processDisplay(Resource d, StringBuffer out) {
        	if ("text".equals(d.sName))
        		out.append(Resource.replXifs(d.sData, D));
            
        	else if ("query".equals(d.sName)) {
            
            	String query = d.get("query");
				String into = d.get("into");
				String format = d.get("output");

				if (null == query || null == into)
            		return;

   				IxsaRexSql	sql = cApplet.sql();
            
    			String ixquery = Resource.replXifs(query, this.D);

                // into is split on "," here, not on "~" as in processInit, and its length tells
                // SqlImmeRows how many columns to read.
                String qinto[] = cApplet.strTokenize(into,",");
                
				if (null == qinto)
					return;
					
                sql.SqlImmeRows(ixquery, qinto.length, -1);
               
                // Row values go into the value child of the display node d itself, which is part
                // of the shared schema, and they are overwritten on each row.
                Resource Ei = d.findResource("value");
                if (Ei == null) Ei = d.addChild("value", "", null);
                while (sql.result()) {
            		for (int i = 0; i < qinto.length; i++)
    					Ei.set(qinto[i], sql.SqlImmeNext());	
    				
                    // The output template is filled from d, not D, so it sees the current row's
                    // values; a two-row result appends the template twice.
                    out.append(Resource.replXifs(format, d));                                
                    sql.fetchNext();                   
        		}
			}
        }
    }
    
    /**
     * HTML pane of one Item; it keeps the item so that links can be filled from the item's data.
     */
    class HPane extends HtmlPane {
    	Item	I;

        public HPane (Item it) { 
        	super();
            this.I = it;
        }
        
        public void hyperlinkUpdate(HyperlinkEvent e) {
        	boolean done = false;
  		            
            Object src = e.getSource();
            
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
  			cApplet instance = cApplet.instance();
			String href =  getLink(e);
                
                    // odkaz go: otevre dalsi polozku v card view
                    if (href.startsWith("go:")) {
						// The rest of a "go:" link is filled from the item's D before the lookup,
						// so a link template can carry this record's values into another entity's
						// ID.
						CardView.this.getItem(Resource.replXifs(href.substring(3, href.length()), I.D));
                    }
			}
            
   			if (false == done)
				super.hyperlinkUpdate(e);
        }
    }
    
	public interface Client {
    	/** Vraci ID zaznamu ve tvaru entita:id
        
    	@return null, kdyz zaznam ID pro card view nema
    	*/
    	String cardViewID ();
	}
    
	/**
	 * Clearing both statics when the form closes makes the next open start a new view.
	 */
	public static class Validator extends cUniEval {
	    public void onFormClose() {
	    	super.onFormClose();
			cardForm = null;
            cardView = null; 
		}

    }

	static class CardView_MenuAction extends AbstractAction {
        cApplet.ToolBar.ToolButton	bt;
        
	    public CardView_MenuAction(cApplet.ToolBar.ToolButton bt) {
	    	this.bt = bt;
		}		
        
 	    /**
 	     * Acts only when the topmost internal frame is a cForm whose uniEval implements Client and
 	     * returns a non-null ID; otherwise the click does nothing.
 	     */
 	    public void actionPerformed(ActionEvent ev) {
 	    	JInternalFrame form = FocusHandler.topmost();
            
            if (null != form && form instanceof cForm) {
            	cUniEval eval = ((cForm)form).uniEval;
                if (eval instanceof Client) {
                	String id = ((Client)eval).cardViewID();
                    if (null != id)
                		CardView.open(id);
				}
			}
        }
    }
}
