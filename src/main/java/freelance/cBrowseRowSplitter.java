/*
 * Opens a dialog that splits the current row of a cBrowse into several browse rows and compares
 * their numeric columns with the row's values at opening. The model CT maps table row 0 to that
 * snapshot, rows 1 to ROWCOUNT to the browse rows listed in BR, and the last two rows to column
 * sums and to sums minus the snapshot; column 0 holds a percentage per row. Reads and edits go
 * through to the browse, which is moved to the cell with scrollTo before each write. New and
 * Delete add or remove browse rows, the percentage button fills the active column from the
 * percentages, OK and Close check flagged sums, and Cancel deletes added rows and restores the
 * snapshot.
 */
package freelance;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import galmetro.FocusHandler;

public class cBrowseRowSplitter extends cForm implements ActionListener{
	
	JButton NEW,DELETE,CLOSE,PROC; JTable T; cBrowse B; CT M; Editor ED; 
        /**
         * Background for the snapshot row and the two summary rows, set in MT.getCellRenderer.
         */
        static Color BC=new Color(255,240,128); 

	
	public cBrowseRowSplitter(cBrowse B) {     
		super("Rozklad řádku"); this.B=B;
                checkModifyOnCancel = false;
		JPanel PA,PB; PA = new JPanel(new BorderLayout());
			PA.add(PB = new JPanel(),BorderLayout.NORTH);
				PB.add(NEW = new JButton("Nový řádek"));	 NEW.addActionListener(this); NEW.setFocusable(false);
				PB.add(DELETE = new JButton("Odebrat řádek"));	 DELETE.addActionListener(this);DELETE.setFocusable(false);
				PB.add(PROC = new JButton("Rozpočítat aktuální sloupec procentuelně (1.sloupec)"));	PROC.addActionListener(this); PROC.setFocusable(false);
				PB.add(CLOSE = new JButton("Zavřít"));   CLOSE.addActionListener(this); CLOSE.setFocusable(false);
		PA.add(new JScrollPane(T=new MT()),BorderLayout.CENTER);
                    T.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                    T.setDefaultEditor (Object.class, ED = new Editor());
                    // The model is built from the browse's current row, so that row becomes split
                    // row 1 (BR[0]).
                    T.setModel(M = new CT(T,B,B.rowCurrent()));
                    TableColumnModel TM = T.getColumnModel(); TableColumnModel TM2 = B.getTable().getColumnModel();
                    TM.getColumn(0).setPreferredWidth(140);                   
                    // Each view column after the first takes the browse column's width and model
                    // index, so JTable passes CT the browse's model index for every data column.
                    for (int i=1;i<M.COLCOUNT;i++){ 
                            TM.getColumn(i).setPreferredWidth(TM2.getColumn(i).getPreferredWidth());
                            TM.getColumn(i).setModelIndex(TM2.getColumn(i).getModelIndex());
                    }    
                    // Column 0 gets model index 1000, which CT tests for to recognise the
                    // percentage column.
                    TM.getColumn(0).setModelIndex(1000);
		setContentPane(PA);
                    setToolbar("form");
                    
                cApplet.bindKey(T,"F2","A113");
                cApplet.bindKey(T,"INSERT","startEditing");                
                
		// ESC zruší editaci, F2 otevře relaci, SHIFT+INS a CTRL+V vloží
		T.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) { 
					if (T.hasFocus()) {
						int vk = e.getKeyCode(); int m = e.getModifiers();
						boolean ctrl = ((m & InputEvent.CTRL_MASK) != 0);
						boolean shift = ((m & InputEvent.SHIFT_MASK) != 0);
							if (vk == KeyEvent.VK_ESCAPE && T.isEditing()) { T.getCellEditor().cancelCellEditing();e.consume();} 
							else
                                                        if (vk == KeyEvent.VK_F2 && !T.isEditing()) {
                                                            // rowCurrent() and colCurrent()+1 give the anchor
                                                            // cell in view coordinates; on success the shared
                                                            // cEdit is focused before the relation is opened on
                                                            // it.
                                                            if (T.editCellAt(rowCurrent(),colCurrent()+1)) {
                                                                ED.edit.requestFocus(); cApplet.openRelation(ED.edit);
                                                            }
                                                            e.consume(); 
                                                        }
							else
                                                        if (shift && vk == KeyEvent.VK_INSERT || ctrl && vk == KeyEvent.VK_V) { paste();}
					}
				}
			}
		);
		T.addFocusListener(new FocusHandler(T,this));
                // Plus one because view column 0 is the percentage column, so the same browse
                // column stays active.
                int col = B.colCurrent()+1;
                ListSelectionModel LSM=T.getColumnModel().getSelectionModel();
			LSM.setAnchorSelectionIndex(col);  LSM.setLeadSelectionIndex(col);
			LSM.setSelectionInterval(col, col);
		// Row 1 is the source row; row 0 only shows the snapshot.
		T.getSelectionModel().setAnchorSelectionIndex(1);
		T.setRowSelectionInterval(1,1);
                focusTable();
	}	
        
        /**
         * Nests two invokeLater calls so the focus request runs two event-queue passes later,
         * after work queued by the current event and by the tasks it posts.
         */
        void focusTable(){
                    SwingUtilities.invokeLater(new Runnable(){
                    @Override
                            public void run(){
                                SwingUtilities.invokeLater(new Runnable(){
                                @Override
                                public void run(){T.requestFocus();
                                }});   
                            }});              
        }
	
	// automatická editace	
	public void paste() {
		int col=colCurrent();
			// B.paste() acts on the browse's current cell, so the browse must first move to this
			// row's browse row. If that fails, nothing is pasted. Rows 0 and above ROWCOUNT have
			// no browse row.
			if (col<0 || rowCurrent()<1 || rowCurrent()>M.ROWCOUNT) return; if (!B.scrollTo(M.BR[rowCurrent()-1],col)) return;
		// Repaint refreshes the sum and difference rows, which are computed from the browse on
		// every read.
		B.paste(); T.repaint();
	}

        /** vrátí soupisový index aktivního sloupce, -1 pokud je aktivní sloupec levý */
	public int colCurrent() { 
		// The anchor is a view index; view column 0 is the percentage column, so anchor 3 gives
		// browse column 2 and anchor 0 gives -1.
		int c = T.getColumnModel().getSelectionModel().getAnchorSelectionIndex();
		return c>=0 ? c-1 : -1;
	}
	
        /** vrátí index aktivního řádku */
	public int rowCurrent() { return T.getSelectionModel().getAnchorSelectionIndex(); }	
	
        
	public void actionPerformed(ActionEvent ev) {
            Object src=ev.getSource();
		if (src == NEW) {
                    ListSelectionModel LSM=T.getColumnModel().getSelectionModel();
                    // The column anchor is saved before the row is added and set again afterwards,
                    // so the new row opens on the same column.
                    int col=LSM.getAnchorSelectionIndex();    
			if (B.addRow(true)) {
				// B.rowCurrent() after addRow is taken as the new browse row; with ROWCOUNT 1 it
				// goes into BR[1], ROWCOUNT becomes 2 and the row shows at view index 2.
				M.BR[M.ROWCOUNT] = B.rowCurrent(); M.ROWCOUNT++;
				M.fireTableRowsInserted(M.ROWCOUNT,M.ROWCOUNT);
                                    LSM.setAnchorSelectionIndex(col);  LSM.setLeadSelectionIndex(col);
                                    LSM.setSelectionInterval(col, col);                             
                                T.getSelectionModel().setAnchorSelectionIndex(M.ROWCOUNT);
                                T.setRowSelectionInterval(M.ROWCOUNT, M.ROWCOUNT);
                                focusTable();
			}
		}
		else if (src == CLOSE) { if (M.splitCheck()) close(false);}
		else if (src == DELETE) { //  nelze nechat být bez rádku
			if (M.ROWCOUNT <= 1)  cApplet.errText("Tento řádek nelze odebrat."); 
			else {
				int R = T.getSelectionModel().getAnchorSelectionIndex();
				// Rows 0 and above ROWCOUNT are the original and summary rows, which have no
				// browse row, and row 1 is the source row, which stays.
				if (R>1 && R <= M.ROWCOUNT) {
					if (B.deleteRow(M.BR[R-1])) {
						// Closing the gap keeps BR and PROC dense and together, since all loops walk
						// BR[0..ROWCOUNT-1].
						for (int i=R-1;i<M.ROWCOUNT-1;i++) {M.BR[i] = M.BR[i+1]; M.PROC[i] = M.PROC[i+1];} // posun indexů za odebraným řádkem
                                                // PROC of the freed slot is zeroed because NEW never
                                                // sets PROC, so a later added row starts at 0
                                                // percent.
                                                M.ROWCOUNT--; M.PROC[M.ROWCOUNT]=0; M.fireTableChanged(new TableModelEvent(M));
					}
				}
			}
		}
                else if (src == PROC) M.procSplit();
	}
        
	@Override
	public Dimension getPreferredSize() { return new Dimension(B.getWidth(), 200); }
                
        // převede indexu modelu sloupce na index zobrazeného sloupce
       int visIndex(int modelIndex){
            // Linear search of view columns for a model index; returns -1 when none matches, and 0
            // for 1000, the percentage column.
            TableColumnModel CM = T.getColumnModel(); 
            int COUNT=CM.getColumnCount(),i;
            for (i=0;i<COUNT;i++) if (CM.getColumn(i).getModelIndex()==modelIndex) break;
            return i<COUNT? i:-1;
	}


                
        
        @Override
	public void onMenu( cMenu mi) {
		switch (mi.menuId) { 
                    case cApplet.MSG_OK : if (this.M.splitCheck()) close(false); break;
                    case cApplet.MSG_CANCEL :{int i,c = this.M.COLCOUNT; int COUNT=this.M.ROWCOUNT;
                                // Deletes rows 2..ROWCOUNT, the rows added here, keeping BR[0],
                                // the source row.
                                for (i=2;i<=COUNT;i++) if (B.deleteRow(this.M.BR[i-1])) {this.M.ROWCOUNT--; this.M.fireTableChanged(new TableModelEvent(this.M));}
                                // Writes the snapshot texts back into the source row, column by
                                // column, undoing any edits made to it.
                                for (i=1;i<c;i++) this.M.B.setColText(this.M.BR[0], B.modelId(i),this.M.ORIGINAL[i]);
                                this.M.fireTableChanged(new TableModelEvent(this.M));
                                close(false);
                            }
                    default:
                }
	}
	
/**
*  Implementace tabulky informující o celkových součtech. Změny ukládá do browse.
*/	
	class CT extends DefaultTableModel { 
		/**
		 * Shadows the outer B and T; both are set to the same objects by the constructor call.
		 */
		cBrowse B; // browse volající tento dialog
		WTXTableModel M; // table model volajícího browse
		JTable T;
		int R,ROWCOUNT=1,COLCOUNT; //ROWCOUNT nemá v indexu počítat levý řádek
		cibCol COLS[];
                /**
                 * BR and PROC are parallel, indexed by table row minus one, and hold 128 entries
                 * each.
                 */
                int BR[] = new int[128]; double PROC[]=new double[128]; String ORIGINAL[];
                
		public CT(JTable T,cBrowse B,int R) {
			this.T=T;this.B = B; M = (WTXTableModel)B.getTable().getModel();this.R=R;
			this.COLS = B.cols; 
			BR[0]=R; PROC[0]=100;
			COLCOUNT = M.getColumnCount();
                        this.ORIGINAL=new String[COLCOUNT];
                            // Snapshot of the source row's texts by view column, read once; the
                            // original row, the differences and procSplit all use it.
                            for (int i=1;i<COLCOUNT;i++) ORIGINAL[i]=B.getTableText(R,B.modelId(i));
		}
		
		public int getColumnCount() { return COLCOUNT;}
		/**
		 * With ROWCOUNT 2: row 0 snapshot, rows 1 and 2 split rows, row 3 sums, row 4 differences.
		 */
		public int getRowCount() { return ROWCOUNT + 3;}	//souhrnný řádek nahoře i dole		
                public String getColumnName(int col) { return M.getColumnName(col); } //přímo do záhlaví
                /**
                 * c is a model index, not a view column, so visIndex converts it back where the
                 * snapshot or the browse column order is needed.
                 */
                public Object getValueAt( int R, int c){
			if (R==0) {// řádek původních hodnot
                            if (c==1000) return "Procento/ Původní hodnoty";
                            else return ORIGINAL[visIndex(c)];
                        }
			else if (R==ROWCOUNT+1){ // aktuální součty
                            if (c==1000) return "Aktuální součty ";
                            else{
				int t = B.modelId(visIndex(c));
				if(COLS[t].type=='N') {
                                    double sum = 0; 
					// Sums every split row's browse text for this column, so edits in the browse
					// show here on repaint.
					for(int i=0;i<ROWCOUNT;i++) sum+= cApplet.string2double(B.getTableText(BR[i],t));
					return cApplet.double2string(sum);
				}
				else return "";
                            }
			}
			else if (R==ROWCOUNT+2){ // rozdíly
                            if (c==1000) return "Rozdíly ";
                            else{
                                int t = B.modelId(visIndex(c));
				if (COLS[t].type=='N') {
                                    double sum = 0; 
					for(int i=0;i<ROWCOUNT;i++) sum+= cApplet.string2double(B.getTableText(BR[i],t));
					// Example: split rows 60 and 40 against original 100 give 0; 60 and 30 give
					// -10.
					return cApplet.double2string(sum - cApplet.string2double(ORIGINAL[visIndex(c)]));
				}
				else return "";
                            }
			}
			else if (c==1000) return  cApplet.double2string(PROC[R-1]); 
			// Data cells read the browse's own model directly, since c is already the browse model
			// index.
			return M.getValueAt(BR[R-1],c);
		}
		
		@Override
		public boolean isCellEditable(int R,int c) {			
			if (R==0 || R >= ROWCOUNT+1) return false;// ani součtový řádek nedovolit editaci
                        if (c==1000) return true; // levý sloupec
                            // R is reused as the browse row index from here on.
                            R = BR[R-1]; int vc=visIndex(c);
                            if (vc < 1) return true;
                        // scrollTo moves the browse's current cell to this cell; prepareForColumn
                        // and iOnEditCell then let the browse's editor refuse the edit.
                        if (vc>=1 && B.scrollTo(R,vc-1) && M.isCellEditable(R,c)) {
                            if (B.browseEditor != null) {
                                B.editor.prepareForColumn(vc);
                                if (!B.browseEditor.iOnEditCell(B,B.editor.getEdit())) return false;
                            }
                            return true;
                        }
                        return false;
		} 		
		
		@Override
		public void setValueAt(Object value,int R,int c) {// text předán tak jak ho edituje uživatel
                    // A null value sets the percentage to 0.
                    if (c==1000) PROC[R-1]= value != null ?  cApplet.string2double((String)value):0; 
                    else
                    if (B != null) {
                        R = BR[R-1];c=visIndex(c);
                        if (c < 1) return;
                        // Writes only after the browse has moved to the cell; the repaint
                        // refreshes the summary rows.
                        if (B.scrollTo(R,c-1))  { B.setColText(R, B.modelId(c), (String)value); T.repaint();} 
                    }
		}
                
                /** pokusí se rozpočítat hodnotu na řádcích */
                void procSplit(){
                    // Needs at least two split rows to distribute anything.
                    if (ROWCOUNT <= 1) return; //nelze proceítat než matku
                    // c is the view column, used both to index the snapshot and, minus one, as the
                    // browse column.
                    int c = T.getColumnModel().getSelectionModel().getAnchorSelectionIndex();
                        if (c<1) return; // nelze, je na sumačním sloupci 
                        if (B.modelId(c) < 1) return; //na vstupním sloupci
                       double value=cApplet.string2double(this.ORIGINAL[c]); //hodnota rozpočítávaná 
                       // Each row gets PROC[i] percent of the snapshot value, so 60 percent of 250
                       // writes 150. The loop stops at the first row the browse rejects, leaving
                       // later rows unchanged; the percentages are not checked to total 100.
                       for(int i=0; i< ROWCOUNT; i++){
                             if (B.scrollTo(BR[i], c-1))
                                 if (B.setColText(BR[i], B.modelId(c), cApplet.double2string(PROC[i] * value / 100))) continue;
                             break;
                        }
                        T.repaint();                
                }
                
		/** zkontroluje součty rozdělených řádků proti původním hodnotám
		 * @return TRUE pokud modifikace nedává nesouhlasné součty
		*/	                
		boolean splitCheck() {
			int t; 
			for (int col=1;col<COLCOUNT;col++) {
                            t = this.B.modelId(col);
                            if (t < 0) continue;
				cibCol Col=COLS[t];				
				// Only numeric columns marked splitCheck are compared, and equality is exact on
				// the parsed doubles.
				if (Col.splitCheck && Col.type=='N') {
                                    double sum = 0; 
					for(int i=0;i<ROWCOUNT;i++) sum+= cApplet.string2double(B.getTableText(BR[i],t));
					if (sum != cApplet.string2double(ORIGINAL[col])) { // nesouhlasní součty
						// Declining stops the check at once and returns false, so the caller does
						// not close.
						if (!cApplet.yesNoText("Nesouhlasí součty [sl. '"+Col.title+"'] s původním předpisem, přejete si přesto pokračovat?")) return false;
					}
				}
			}
			return true;
		}
		
	}

 
///////////////////////////////////////////////////////////////
//////////// boxy pro souhrnné zobrazení 
/////////////////////////////////////////////////////////////

        
        class MT extends JTable {
            @Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			// Column 0 uses this table's own renderer and the others reuse the browse table's
			// renderer, so data cells look as they do in the browse.
			Component C= column==0? (Component) super.getCellRenderer(row, column) : (Component) B.getTable().getCellRenderer(row, column);
			// The background is set on every call, white included, because renderer components are
			// shared between cells and would keep the last colour.
			if (row==0 || row >= M.ROWCOUNT + 1) C.setBackground(BC);else C.setBackground(Color.white);                            
			return (TableCellRenderer) C;
		}}

            
            
        
		
 // editor buněk rozkladové tabulky
	private  class Editor extends DefaultCellEditor {
		 /**
		  * Kept so the F2 handler can focus the current editor component and open its relation.
		  */
		 cEdit edit;
		public Editor () {
			super(new cEdit());
		}

		@Override
		public Component getTableCellEditorComponent( JTable table,
			Object value, boolean isSelected, int row, int column) {
			edit = (cEdit) super.getTableCellEditorComponent(table,value,isSelected,row,column);
			// Selects the whole text so typing replaces the value.
			edit.selectAll();
                        // The percentage column needs no browse column setup.
                        if (column==0) return edit;                           
			int t = B.modelId(column); cibCol Col = B.cols[t];
			// View column 1 is left aligned; later columns are right aligned.
			edit.setHorizontalAlignment(column >= 2 ? SwingConstants.RIGHT : SwingConstants.LEFT);
			B.prepareCEditForColumn(edit,Col);
			edit.__browse =  B;
			edit.relatedColDefault = B.replaceMetaSymbols(Col.relatedColDefault,false); 
			return edit;
		}  
		
		/**
		 * Always true, so starting an edit also selects the cell.
		 */
		public boolean shouldSelectCell(EventObject anEvent) { return true;}

	}

}
