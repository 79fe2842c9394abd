/*
 * Implements a self-painted, editable multi-line text panel in Swing. The whole text is held in
 * one string in which rows are split by line feeds, and a carriage return just before a line feed
 * is left out of each row. The caret is a row plus a column counted from the first visible
 * character, and the selection is a pair of absolute offsets. Key, mouse, wheel and scrollbar
 * events mostly go through scrollTo, which clamps the caret, extends or drops the selection, and
 * syncs the scrollbars. Copy and paste use the system clipboard when access is allowed and a
 * static string otherwise.
 */
package programming;

import ixsarex.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class cTextPanel extends JPanel implements AdjustmentListener, KeyListener, MouseListener, MouseMotionListener,
        MouseWheelListener, FocusListener {
    public static boolean bNoScrollbars = false;

    public boolean bResizeByForm = true;
    /**
     * Every offset in this class is an index into this string.
     */
    private String intText = "";
    private boolean editable = true;
    public int __caretX; // X position of insert cursor in visible component
    public int __caretY; // Y position of insert cursor in visible component
    /**
     * Index of the topmost painted row; paintComponent draws from here, and updateCursor and the
     * page keys move it.
     */
    public int __firstRow;
    public int __rowCount;
    public static final int TEXT_OFFSET = 1;
    /**
     * Pixels kept free at the right edge: a caret past width minus this scrolls the view, and the
     * selection highlight is clipped here.
     */
    public int rightOffset = 21;
    public int __firstChar; // first character that's visible
    /**
     * Selection start and exclusive end as text offsets; __be == -1 means no selection and __bb is
     * then ignored. select keeps __bb <= __be.
     */
    public int __bb, __be = -1;
    /**
     * Pixel height of each row, derived from the font size in calcRowHeight.
     */
    public int rowHeight;
    private char cr = '\r';
    private char lf = '\n';
    /**
     * False until calcRowHeight has run on a Graphics, and reset by setFont; updateCursor does not
     * scroll down while it is false.
     */
    private boolean bValidRowHeight;
    /**
     * When not '\0', fillBlock sizes the highlight as this char's width times the number of
     * selected chars, not by the row's own glyphs.
     */
    private char echoChar;
    private static Color blockColor = new Color(198, 198, 255);
    /**
     * The vertical bar's value is the caret row and the horizontal bar's value is __firstChar;
     * setScrollbars lays both out as 14-pixel strips.
     */
    JScrollBar scrollver, scrollhor;

    public cTextPanel() {
        initProperties();
    }

    static String defStr(String a) // null protected version of String
    {
        return a != null ? a : "";
    }

    /**
     * Counts line feeds plus one, so "" gives 1 and "a\nb\n" gives 3, the last row being empty.
     */
    public int getRowcount() // determines number of rows
    {
        int i, j = 0, c = 1;

        if (intText == null) {
            return 0;
        }

        while ((i = intText.indexOf(lf, j)) != -1) {
            c++;
            j = i + 1;
        }
        return c;
    }

    /**
     * Skips n line feeds and returns the index just after the n'th one. With "ab\ncd", row 1
     * starts at 3 and row 2 gives -1. Row 0 and negative n give 0.
     */
    public int getRowOfs(int n) // determines offset of n'th row
    {
        int i, j = 0, c = 0;
        while (c < n && (i = intText.indexOf(lf, j)) != -1) {
            j = i + 1;
            c++;
        }
        if (c < n) {
            return -1;
        }
        return j;
    }

    /**
     * Returns the 1-based row that holds ofs; the line feed itself belongs to the row it ends.
     * With "ab\ncd", ofs 2 gives 1 and ofs 3 gives 2. Callers subtract 1.
     */
    public int getRowNumber(int ofs) // determines row number from an offset
    {
        int i, j = 0, c = 1;
        while (j < ofs && (i = intText.indexOf(lf, j)) != -1) {
            j = i + 1;
            if (j <= ofs) {
                c++;
            }
        }
        return c;
    }

    /**
     * Returns the text from ofs up to the next line feed, without a carriage return just before
     * it, or up to the end for the last row. With "ab\r\ncd", ofs 0 gives "ab". An ofs of -1 gives
     * null.
     */
    public String getRowFromOfs(int ofs) // determines the row starting at a specific offset
    {
        int j;
        if (ofs == -1) {
            return null;
        }
        j = intText.indexOf(lf, ofs);
        if (j != -1) {
            if (j == ofs) {
                return "";
            }
            if (j > 0 && intText.charAt(j - 1) == cr) {
                return intText.substring(ofs, j - 1);
            }
            return intText.substring(ofs, j);
        }
        return intText.substring(ofs, intText.length());
    }

    /**
     * Null when n is past the last row, because getRowOfs then returns -1.
     */
    public String getRow(int n) // determines n'th row
    {
        return getRowFromOfs(getRowOfs(n));
    }

    public int getRowLength(int n) {
        String r = getRowFromOfs(getRowOfs(n));
        return r != null ? r.length() : 0;
    }

    /**
     * Returns the part of the selection inside the row starting at ofs as visible columns x
     * (inclusive) to y (exclusive). For a row at 10 of length 8, selection 12..30 and __firstChar
     * 1, the result is x=1, y=7. It returns (-1,-1) for an empty row, no selection, no overlap, or
     * an overlap scrolled off to the left.
     */
    public Point getRowBlock(int ofs) {
        String r;
        int len;
        Point p = new Point();

        r = getRowFromOfs(ofs);

        len = (r != null) ? r.length() : 0;

        // Overlap test for the half-open ranges [__bb,__be) and [ofs,ofs+len).
        if (len != 0 && __be != -1 && (__bb < ofs + len && __be > ofs)) {
            if (__bb >= ofs) {
                p.x = __bb - ofs;
            } else {
                p.x = 0;
            }

            if (__be >= ofs + len) {
                p.y = len;
            } else {
                p.y = __be - ofs;
            }

            // check whether block is visible

            if (__firstChar >= p.y) {
                p.y = -1;
                p.x = -1;
            } else {
                // Converts row columns to visible columns; a block that began left of the view
                // starts at column 0.
                p.x -= __firstChar;
                if (p.x < 0) {
                    p.x = 0;
                }
                p.y -= __firstChar;
            }
        } else {
            p.y = -1;
            p.x = -1;
        }
        return p;
    }

    public static int bytesWidth(FontMetrics fm, String r, int offs, int len) {
        return fm.charsWidth(r.toCharArray(), offs, len);
    }

    /**
     * Gives the caret's x pixel as 1 plus the width of the visible chars before it. It also clamps
     * __firstChar and __caretX to the row length first: for the row "hello" with __firstChar 2 and
     * __caretX 5, __caretX becomes 3 and the width of "llo" is measured.
     */
    public int calcCaretOffset(FontMetrics fm) // determines offset of caret relative to contentpane
    {
        int cp = 1; // x position of cursor

        String r = getRow(__caretY);
        if (r == null) {
            return 0;
        }

        int len = r.length();

        if (__firstChar > len) {
            __firstChar = len;
        }

        // limit cursor
        if (__caretX + __firstChar > len) {
            __caretX = len - __firstChar;
        }

        cp += fm.charsWidth(r.toCharArray(), __firstChar, __caretX);

        return cp;
    }

    /**
     * Walks the visible chars, where lp is the left edge of char i, until lp passes mx. The click
     * then lies in char i-1, and it rounds to the nearer edge of that char. With 8-pixel chars
     * from column 0, mx 13 gives 1 and mx 14 gives 2. Past the end of the text it returns the row
     * end.
     */
    public int calcLetterAt(FontMetrics fm, int mx, int y) // determines visible letter index at x position mx in row y
    {
        String r = getRow(y);
        if (r == null) {
            return 0;
        }

        int len = r.length();
        int lp;
        int cp;
        int i;

        for (i = __firstChar; i < len; i++) {
            if ((lp = 1 + bytesWidth(fm, r, __firstChar, i - __firstChar)) > mx) {
                // On the row's last char no rounding is done.
                if (i + 1 >= len) {
                    return i - __firstChar;
                }
                cp = i > 0 ? bytesWidth(fm, r, i - 1, 1) : 0;
                if (i > 0) {
                    i--;
                }
                if (lp - cp / 2 < mx) {
                    return i + 1 - __firstChar;
                } else {
                    return i - __firstChar;
                }
            }
        }

        return i - __firstChar;
    }

    /**
     * Clears the row strip to white, 14 pixels short of the full width, and then fills the
     * selected part of the row with blockColor.
     */
    public void fillBlock(Graphics g, int scy, int ofs, String row) {
        Dimension d = getSize();
        FontMetrics fm = g.getFontMetrics();
        Point p;
        int x1, w = d.width - 2 - 12;
        int len = (row != null) ? row.length() : 0;

        g.setColor(Color.white);
        g.fillRect(1, 1 + scy * rowHeight, w, rowHeight);

        if (len == 0) {
            return;
        }

        p = getRowBlock(ofs);
        if (p.y == -1) {
            return;
        }

        g.setColor(blockColor);
        if (echoChar != '\0') {
            x1 = fm.charWidth(echoChar) * p.x;
            w = fm.charWidth(echoChar) * (p.y - p.x);
        } else {
            x1 = bytesWidth(fm, row, __firstChar, p.x);
            w = bytesWidth(fm, row, __firstChar + p.x, p.y - p.x);
        }

        // Keeps the highlight out of the area kept free on the right.
        if ((x1 + w) >= (d.width - rightOffset)) {
            w = d.width - 2 - rightOffset - x1;
        }
        g.fillRect(x1 + 1, 2 + scy * rowHeight, w, rowHeight);
    }

    /**
     * Uses the font's point size plus 3, not the FontMetrics height, so rows may overlap or gap
     * for some fonts.
     */
    public void calcRowHeight(Graphics g) {
        rowHeight = g.getFont().getSize() + 3;
        bValidRowHeight = true;
    }

    /**
     * Paints as many rows as fit in the height, or fewer if the text ends first, and does not call
     * the superclass painting. On the caret row, drawn only with focus and when enabled, it draws
     * a two-pixel-wide caret.
     */
    public void paintComponent(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        Dimension d = getSize();
        boolean enabled = isEnabled();
        int rc = getRowcount();

        int i, cofs, top;

        if (!bValidRowHeight) {
            calcRowHeight(g);
        }

        for (i = 0; i < d.height / rowHeight && i + __firstRow < rc; i++) {
            iPaintRow(g, i);

            if (hasFocus() && enabled && i == __caretY - __firstRow) {
                // draw cursor:
                cofs = calcCaretOffset(fm);

                // test whether cursor is outside visible area

                String r = getRow(__caretY);
                boolean bRep = false;

                if (r != null) {
                    int tl = r.length();
                    // While the caret lies in the right margin, the view moves one char right and
                    // __caretX drops by one, so the caret keeps its place in the text. The loop
                    // stops once the view reaches the row end.
                    while (cofs >= d.width - rightOffset && __firstChar < tl) {
                        __firstChar++;
                        __caretX--;
                        cofs = calcCaretOffset(fm);
                        bRep = true;
                    }

                    // After a horizontal scroll the frame is abandoned and repainted with the new
                    // __firstChar rather than finished with stale rows.
                    if (bRep) {
                        scrollhor.setValue(__firstChar);
                        repaint();
                        return;
                    }
                }

                // Top pixel of the caret's row on screen.
                top = 2 + rowHeight * (__caretY - __firstRow);

                g.setColor(Color.black);
                g.drawLine(cofs, top + 1, cofs, top + rowHeight - 3);
                g.drawLine(1 + cofs, top + 1, 1 + cofs, top + rowHeight - 3);
            }
        }

        // paint the remaining area below the last row
        if (i < d.height / rowHeight) {
            // Clears the space below the last text row, which the row painting leaves untouched.
            g.setColor(Color.white);
            g.fillRect(1, 1 + i * rowHeight, d.width - 2, (d.height) - i * rowHeight);
            g.setColor(Color.black);
        }
    }

    /**
     * Sets the selection; s of -1 means 0, and e of -1 (or null text) clears it. Reversed bounds
     * are swapped, so select(7,3) selects 3..7.
     */
    public void select(int s, int e) {
        if (s == -1) {
            s = 0;
        }

        if (e != -1 && intText != null) {
            __bb = s;
            __be = e;

            if (__bb > __be && __be != -1) // swap necessary ?!
            {
                int n = __bb;
                __bb = __be;
                __be = n;
            }

            repaint();
        } else {
            __be = -1;
            repaint();
        }
    }

    public void selectAll() {
        if (intText != null) {
            select(0, intText.length());
        }
    }


    // Implementations

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseClicked(MouseEvent ev) {
    }

    /**
     * Ignores the middle button. It moves the caret to the clicked row and letter and drops the
     * selection; a double click then selects the word at the caret.
     */
    public void mousePressed(MouseEvent ev) {
        if ((ev.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) {
            return;
        }

        Graphics g = getGraphics();
        int rn;

        // Ensures a row height before calcCaretY divides by it, in case no paint has run yet.
        if (rowHeight == 0) {
            calcRowHeight(g);
        }

        rn = calcCaretY(ev.getY());

        // Focus is needed for the caret to be drawn and for key events to arrive.
        requestFocus();

        // calculate dimensions inside
        scrollTo(__firstChar, calcLetterAt(g.getFontMetrics(g.getFont()), ev.getX(), rn), rn, false);
        g.dispose();
        if (ev.getClickCount() == 2) {
            selectCurrent();
        }
        repaint();
    }

    public void mouseReleased(MouseEvent ev) {
    }

    /**
     * Maps a pixel y to a text row, clamping rows below the text to the last one. With rowHeight
     * 15, __firstRow 10 and my 40 it gives 12.
     */
    public int calcCaretY(int my) {
        int res = __firstRow + my / rowHeight;
        int rc = getRowcount();
        return res >= rc ? rc - 1 : res;
    }

    public void mouseMoved(java.awt.event.MouseEvent mouseEvent) {
    }

    /**
     * Same as mousePressed but with bExt true, so scrollTo extends the selection from where the
     * caret was to the letter under the pointer.
     */
    public void mouseDragged(java.awt.event.MouseEvent ev) {
        if ((ev.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) {
            return;
        }

        Graphics g = getGraphics();
        int rn;

        if (rowHeight == 0) {
            calcRowHeight(g);
        }

        rn = calcCaretY(ev.getY());

        scrollTo(__firstChar, calcLetterAt(g.getFontMetrics(getFont()), ev.getX(), rn), rn, true);
        g.dispose();
    }

    /**
     * Empty here; putChar, putString, _cut and the delete branch of keyPressed call it after
     * changing the text.
     */
    void modify() {
    }

    /**
     * Inserts ch at the caret's absolute offset, the row offset plus __firstChar plus __caretX,
     * then moves the caret one column right. It does nothing when the panel is not editable. If
     * the text is null or the caret row is missing, the text becomes just ch.
     */
    public void putChar(char ch) {
        char[] ca;
        ca = new char[1];
        ca[0] = ch;
        String nt = new String(ca);
        int ofs = getRowOfs(__caretY);
        boolean bsc = false;

        if (!editable) {
            return;
        }

        if (intText != null && ofs != -1) {
            int len = getRowLength(__caretY);
            // Caret past the row end: the view jumps so that the row end is the first visible
            // column and the char goes there.
            if (__caretX + __firstChar > len) {
                __firstChar = len;
                __caretX = 0;
                bsc = true;
            }

            intText = intText.substring(0, ofs + __caretX + __firstChar) + nt +
                    intText.substring(ofs + __caretX + __firstChar, intText.length());

            if (bsc) {
                scrollTo(__firstChar, __caretX + 1, __caretY, false);
            }
        } else {
            intText = nt;
        }

        __caretX++;

        modify();
        repaint();
    }

    /**
     * Expands tabs to four spaces, inserts the string at the caret and puts the caret after it
     * through setCaretPosition, which also drops the selection. The vertical scrollbar then gets
     * the new row count.
     */
    public void putString(String s) {
        byte[] tab = {9};
        if (!editable || s == null) {
            return;
        }

        s = Utils.strReplace(s, new String(tab), "    ");

        modify();

        if (intText == null) {
            intText = s;
            repaint();
        } else {
            int ofs = getRowOfs(__caretY);
            // The caret offset is taken before the text changes, so old offset plus s.length()
            // lands just after the inserted text.
            int gcp = getCaretPosition();

            intText = intText.substring(0, ofs + __caretX + __firstChar) + s +
                    intText.substring(ofs + __caretX + __firstChar, intText.length());
            setCaretPosition(gcp + s.length());
        }
        scrollver.setMaximum(getRowcount());
    }

    // removes the selection without copying it
    public void _cut() {
        // Removes [__bb,__be) and puts the caret at __bb on its row, with the horizontal view
        // reset to column 0. It leaves __bb and __be set; callers clear them.
        if (__be == -1 || intText == null || editable == false) {
            return;
        }
        String r;
        int tl = intText.length();
        // An end beyond the text length is taken as the end of the text.
        intText = intText.substring(0, __bb) + (__be <= tl ? intText.substring(__be, tl) : "");
        modify();

        __caretY = getRowNumber(__bb) - 1;
        __firstChar = 0;
        scrollhor.setValue(__firstChar);
        __caretX = __bb - getRowOfs(__caretY);
        r = getRow(__caretY);
        tl = r != null ? r.length() : 0;

        if (__caretX > tl) {
            __caretX = tl;
        }
    }

    /**
     * Copies the selection, deletes it and clears the selection, so nothing is lost from the
     * clipboard when nothing is selected.
     */
    public void cut() {
        copy();
        _cut();
        __be = -1;
        __bb = -1;
        repaint();
    }

    /**
     * Does nothing when there is no selection.
     */
    public void copy() {
        if (__be == -1 || intText == null) {
            return;
        }
        clipCopy(intText.substring(__bb, __be));
    }

    /**
     * Replaces the selection, if any, with the clipboard text; with no selection _cut returns at
     * once and the text is inserted at the caret.
     */
    public void paste() {
        if (editable) {
            _cut();
            __be = -1;
            __bb = -1;
            putString(clipGet());
            repaint();
        }
    }

    // local clipboard as a replacement for non existent system clipboard

    public static String clipBoardText = "";

    /**
     * Static and set once, so clipboard access is tried a single time and shared by all panels.
     */
    protected static boolean systemClipboardInit = false;
    protected static Clipboard systemClipboard = null;

    /**
     * True while scrollTo sets the scrollbar values, so adjustmentValueChanged ignores the events
     * these changes cause.
     */
    private boolean ignScroll;

    /**
     * On the first call only, it checks the clipboard permission when a security manager is
     * installed and then fetches the system clipboard. A SecurityException leaves systemClipboard
     * null, so the local string is used from then on.
     */
    private static final void initClipboard() {
        if (systemClipboardInit) {
            return;
        }
        systemClipboardInit = true;
        try {
            if (System.getSecurityManager() != null) {
                System.getSecurityManager().checkPermission(new java.awt.AWTPermission("accessClipboard"));
            }
            systemClipboard =
                    java.awt.Toolkit.getDefaultToolkit().
                            getSystemClipboard();
        } catch (java.lang.SecurityException ex) {
            systemClipboard = null;
            System.out.println("- Clipboard Access Was Denied.");
        }
    }

    /**
     * Stores s both locally and, when available, on the system clipboard, with null sent as "".
     */
    public static void clipCopy(String s) {
        initClipboard();
        clipBoardText = s;
        if (systemClipboard != null) {
            systemClipboard.setContents(new StringSelection(defStr(s)), null);
        }
    }

    /**
     * Reads a string from the system clipboard, returning "" when its content has no string flavor
     * or reading throws. Without a system clipboard it returns the local copy.
     */
    public static String clipGet() {
        initClipboard();
        if (systemClipboard != null) {
            Transferable t = systemClipboard.getContents(null);
            try {
                if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    return defStr(
                            ((String) t.getTransferData(DataFlavor.stringFlavor)));
                } else {
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
        }
        return defStr(clipBoardText);
    }

    /**
     * Moves the caret to row y and column x, counted from the new first visible char fc.
     * Out-of-range values are mapped onto the text first. With bExt false the selection is
     * dropped. Otherwise the old caret offset is the anchor: the end of the selection next to that
     * offset follows the caret, and a new selection starts there if there was none. Afterwards the
     * view is scrolled to show the caret and the scrollbars are updated.
     */
    public void scrollTo(int fc, int x, int y, boolean bExt) {
        // check y axis
        int rc = getRowcount();
        // Taken before any field changes; the selection logic below compares it with __bb and
        // __be.
        int oldCaretOfs = __firstChar + __caretX + getRowOfs(__caretY);
        String r;
        int len;

        __firstChar = fc;

        if (y < 0) {
            y = 0;
        } else if (y >= rc) {
            y = rc - 1;
        }

        // calc x-axis
        r = getRow(y);
        len = (r != null) ? r.length() : 0;

        // Moving left of the view: the view scrolls left if it can, otherwise the caret wraps to
        // the end of the previous row, and on row 0 it stays at column 0.
        if (x < 0) {
            if (__firstChar + x >= 0) {
                __firstChar += x;
                x = 0;
            } else if (y > 0) {
                y--;
                r = getRow(y);
                len = (r != null) ? r.length() : 0;
                x = len;
            } else {
                x = 0;
            }
        } else if (x + __firstChar > len) {
            // Only a move within the caret's own row wraps to the start of the next row; a move
            // onto a shorter row clamps to its end instead.
            if (y == __caretY && y + 1 < rc) {
                y++;
                x = 0;
                r = getRow(y);
                len = (r != null) ? r.length() : 0;
            } else {
                // If the view is already scrolled past this row's end, it is pulled back to the
                // row end with the caret at column 0.
                if (__firstChar > len) {
                    __firstChar = len;
                    x = 0;
                } else {
                    x = len - __firstChar;
                }
            }
        }

        __caretY = y;
        __caretX = x;

        if (!bExt) {
            __be = -1;
            __bb = -1;
        } else if (oldCaretOfs != __be && __be != -1) {
            if (oldCaretOfs == __bb) {
                select(__firstChar + __caretX + getRowOfs(__caretY), __be);
            }
        } else {
            if (__be == -1) {
                __bb = oldCaretOfs;
            }
            select(__bb, __firstChar + __caretX + getRowOfs(__caretY));
        }

        updateCursor();

        ignScroll = true; // prevent from being executed twice

        // These calls fire adjustment events, which must not call scrollTo again.
        scrollver.setValue(__caretY);
        scrollhor.setValue(__firstChar);

        ignScroll = false;

        repaint();
    }

    /**
     * Returns the signed distance from the caret to the first char whose delimiter status differs
     * from the char next to the caret, or to the text edge. With "foo bar" and the caret at 5,
     * left gives -2 and right gives 2. It gives 0 at the text start going left, or at or past the
     * last char going right.
     */
    public int otherTypeOfs(boolean l) {
        int c;
        boolean bDelim;
        int k, i; // direction
        int cp = getRowOfs(__caretY) + __firstChar + __caretX;

        if (intText == null) {
            return 0;
        }

        int len = intText.length();

        if (l) {
            if (cp <= 0) {
                return 0;
            }
            k = -1;
            c = cp - 1 >= 0 ? (int) intText.charAt(cp - 1) : 0;
        } else {
            if (cp >= len - 1) {
                return 0;
            }
            k = +1;
            c = cp < len ? (int) intText.charAt(cp) : 0;
        }

        i = k;
        bDelim = isDelimiter(c);

        while (true) {
            if (cp + i >= len || cp + i < 0 || bDelim != isDelimiter(intText.charAt(cp + i))) {
                return i;
            }
            i += k;
        }
    }

    /**
     * Selects the run of like chars around the caret: for "foo bar" with the caret at 5 it calls
     * select(4,7), which is "bar". It does nothing if either direction returned 0.
     */
    public void selectCurrent() {
        int i = otherTypeOfs(true);
        int j = otherTypeOfs(false);
        int k = getCaretPosition();
        if (i == 0 || j == 0) {
            return;
        }
        select(i + k + 1, j + k);
    }

    /**
     * Punctuation that, together with letters and digits, keyPressed inserts as typed text.
     */
    protected static String symbols = " ,<.>;:'\"[{]}=+-_\\|)(*&^%$#@!~`/?";

    /**
     * All editing is done here, as keyTyped is empty. Keys whose char is not a letter, digit or
     * listed symbol, and key codes below 32, are commands. Any other key replaces the selection
     * with its char. Shift extends the selection in the movement commands.
     */
    public void keyPressed(java.awt.event.KeyEvent ev) {
        int kc = ev.getKeyCode();
        int km = ev.getModifiers();
        boolean shift = (km & InputEvent.SHIFT_MASK) != 0;
        boolean ctrl = (km & InputEvent.CTRL_MASK) != 0;

        char ch = ev.getKeyChar();
        if (!Character.isLetterOrDigit(ch) && symbols.indexOf(ch) < 0 || (kc < 32)) // 32 ... symbolic keys
        {
            Dimension d = getSize();
            int ofs;

            ofs = getRowOfs(__caretY);

            // symbolic:
            if (kc == KeyEvent.VK_UP) // up arrow
            {
                scrollTo(__firstChar, __caretX, __caretY - 1, shift);
            } else if (kc == KeyEvent.VK_DOWN) // down arrow
            {
                scrollTo(__firstChar, __caretX, __caretY + 1, shift);
            } else if (kc == KeyEvent.VK_PAGE_DOWN) // page down
            {
                // dy is the number of rows that fit in the panel; the view moves a page only if
                // its new top is still a text row, while scrollTo clamps the caret row.
                int dy = d.height / rowHeight;
                if (__firstRow + dy < getRowcount()) {
                    __firstRow += dy;
                }
                scrollTo(__firstChar, __caretX, __caretY + dy, shift);
            } else if (kc == KeyEvent.VK_PAGE_UP) // page up
            {
                int dy = d.height / rowHeight;
                if (__firstRow - dy >= 0) {
                    __firstRow -= dy;
                } else {
                    __firstRow = 0;
                }
                scrollTo(__firstChar, __caretX, __caretY - dy, shift);
            } else if (kc == KeyEvent.VK_LEFT) // left arrow
            {
                if (ctrl) {
                    int i = otherTypeOfs(true);
                    if (i != 0) {
                        scrollTo(__firstChar, __caretX + i + 1, __caretY, shift);
                    }
                } else {
                    scrollTo(__firstChar, __caretX - 1, __caretY, shift);
                }
            } else if (kc == KeyEvent.VK_RIGHT) // right arrow
            {
                if (ctrl) {
                    int i = otherTypeOfs(false);
                    if (i != 0) {
                        scrollTo(__firstChar, __caretX + i, __caretY, shift);
                    }
                } else {
                    scrollTo(__firstChar, __caretX + 1, __caretY, shift);
                }
            } else if (kc == KeyEvent.VK_END) // end
            {
                // Ctrl+End passes huge values that scrollTo clamps to the last row and its end.
                // Plain End puts the caret at the end of the current row.
                scrollTo(__firstChar, ctrl ? 999999 : getRowLength(__caretY) - __firstChar, ctrl ? 999999 : __caretY, shift);
            } else if (kc == KeyEvent.VK_HOME) // home
            {
                // Home also resets horizontal scrolling; Ctrl+Home goes to the first row.
                scrollTo(0, 0, ctrl ? 0 : __caretY, shift);
            } else if (kc == KeyEvent.VK_ENTER) // enter key
            {
                // Inserts a carriage return and a line feed, so new rows are split by "\r\n", and
                // then moves the caret to the start of the row after the saved row c.
                int c = __caretY;
                putChar(cr);
                putChar(lf);
                scrollver.setMaximum(getRowcount());
                scrollTo(0, 0, c + 1, false);
                scrollver.setValue(__caretY);
                repaint();
                updateCursor();
            } else if (kc == KeyEvent.VK_TAB) // tab key
            {
                // Pads with spaces to the next multiple of 4 of the absolute column: column 6 gets
                // 2 spaces and column 8 gets 4.
                int cn = 4 - ((__firstChar + __caretX) % 4);
                if (cn == 0) {
                    cn = 4;
                }
                for (int i = 0; i < cn; i++) {
                    putChar(' ');
                }
                repaint();
                updateCursor();
                ev.consume();
            } else if (kc == KeyEvent.VK_DELETE || kc == KeyEvent.VK_BACK_SPACE) {
                boolean bk = (kc == KeyEvent.VK_BACK_SPACE);
                int bs = bk ? 1 : 0;

                // Without Shift, Delete or Backspace on a selection only removes the selection.
                if (!shift && __be != -1) {
                    _cut();
                    __be = -1;
                    __bb = -1;
                    repaint();
                    return;
                }

                // Backspace first steps the caret left, wrapping to the previous row's end, and
                // then deletes the char now under the caret. If the caret cannot move, at the text
                // start, nothing is deleted.
                if (bk) // try to scroll back ...
                {
                    int cx = __caretX, cy = __caretY;
                    scrollTo(__firstChar, __caretX - 1, __caretY, false);
                    if (cx == __caretX && cy == __caretY) {
                        return;
                    }
                } else if (shift) {
                    cut();
                    return;
                }

                if (editable && intText != null && getRowOfs(__caretY) + __caretX + __firstChar >= 0 &&
                        getRowOfs(__caretY) + __caretX + __firstChar - bs < intText.length()) {
                    boolean eol;
                    ofs = getRowOfs(__caretY) + __caretX + __firstChar;
                    // Deleting a carriage return also deletes the next char, so a "\r\n" row break
                    // goes in one step. Backspace at the start of a row lands on that carriage
                    // return and joins the two rows.
                    eol = intText.charAt(ofs) == cr;

                    intText = intText.substring(0, ofs) + intText.substring(ofs + 1, intText.length());

                    if (eol) {
                        intText = intText.substring(0, ofs) + intText.substring(ofs + 1, intText.length());
                    }

                    modify();
                    repaint();
                }

                // The number of rows may have shrunk.
                scrollver.setMaximum(getRowcount());
            } else if (kc == KeyEvent.VK_INSERT) {
                // Ctrl+Insert copies and Shift+Insert pastes.
                if ((km & InputEvent.CTRL_MASK) != 0) {
                    copy();
                } else if (shift) {
                    paste();
                }
            } else if (kc == KeyEvent.VK_C && (km & InputEvent.CTRL_MASK) != 0) {
                copy();
            } else if (kc == KeyEvent.VK_V && (km & InputEvent.CTRL_MASK) != 0) {
                paste();
            }
        } // print keys
        else {
            // A typed char replaces the selection, if any.
            _cut();
            __be = -1;
            __bb = -1;
            putChar(ev.getKeyChar());
        }
    }

    /**
     * Chars that separate words for otherTypeOfs; this includes the space and the line feed, but
     * not the carriage return or tab.
     */
    public boolean isDelimiter(int b) {
        String del = "{},;()[] *<>/+-=\\!@#$%^&*'\"|\n";

        return del.indexOf(b) != -1;
    }

    /**
     * Keeps the caret row on screen. A caret above the view makes it the top row. Otherwise the
     * view scrolls down until the caret row is among the rows that fit in the height less the
     * 14-pixel bar: with height 164 and rowHeight 15 it must be at most __firstRow + 9.
     */
    public void updateCursor() {
        Dimension d = getSize();
        if (__caretY < __firstRow) {
            __firstRow = __caretY;
        } else {
            if (!bValidRowHeight) {
                return;
            }

            while (__caretY > __firstRow + (d.height - 14) / rowHeight - 1) {
                __firstRow++;
            }
        }
    }

    /**
     * Dragging the vertical bar moves the caret to that row, and the view follows; the horizontal
     * bar only sets the first visible char. Both are ignored while scrollTo sets the values
     * itself.
     */
    public void adjustmentValueChanged(java.awt.event.AdjustmentEvent adjustmentEvent) {
        if (adjustmentEvent.getSource() == scrollver) {
            if (!ignScroll) {
                scrollTo(__firstChar, __caretX, scrollver.getValue(), false);
            }
        } else {
            if (ignScroll) {
                return;
            }
            __firstChar = scrollhor.getValue();
            repaint();
        }
    }

    public void keyReleased(java.awt.event.KeyEvent keyEvent) {
    }

    public void keyTyped(java.awt.event.KeyEvent keyEvent) {
    }

    /**
     * Places the bars along the right and bottom edges, 14 pixels thick. The vertical range is the
     * row count and the horizontal range is fixed at 1024 columns. It does nothing until both bars
     * exist.
     */
    public void setScrollbars() {
        Dimension d = getSize();
        if (scrollver == null || scrollhor == null) {
            return;
        }
        scrollver.setLocation(d.width - 14, 0);
        scrollver.setSize(14, d.height - 14);

        scrollhor.setLocation(0, d.height - 14);
        scrollhor.setSize(d.width - 14, 14);
        scrollver.setMaximum(getRowcount());
        scrollhor.setMaximum(1024);
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        setScrollbars();
    }

    public void showPosition() {
    }

    /**
     *
     * Searches for a given String in the TextElement.
     * @param term The string which has to be searched
     * @param pos The position in the text from which the string has to be searched
     * @param normal TRUE means that case sensitivity is ignored
     * @return The position of the match. A value of -1 means that no match has been found.
     */
    public int find(String term, int pos, boolean normal) {
        // A null term is searched as "".
        term = defStr(term);
        String rs = defStr(getText());
        if (normal) {
            rs = rs.toUpperCase();
            term = term.toUpperCase();
        }
        // A match moves the caret there, clearing any selection, and then selects the match; with
        // normal set, both strings are upper-cased first.
        int p = rs.indexOf(term, pos);
        if (p >= 0) {
            setCaretPosition(p);
            select(p, p + term.length());
        }
        return p;
    }

    /**
     * Replaces the selection with s, or inserts s at the caret when nothing is selected.
     */
    public void replace(String s) {
        _cut();
        putString(defStr(s));
    }

    /**
     * Turns an absolute offset into a row and column, resets the view to column 0 and drops the
     * selection. With "ab\r\ncd", offset 5 gives row 1, column 1.
     */
    public void setCaretPosition(int newCaretPosition) {
        int r = getRowNumber(newCaretPosition) - 1;
        int c = newCaretPosition - getRowOfs(r);
        scrollTo(0, c, r, false);
    }

    /**
     * Absolute text offset of the caret; the inverse of setCaretPosition.
     */
    public int getCaretPosition() {
        return getRowOfs(__caretY) + __firstChar + __caretX;
    }

    /**
     * 1-based absolute column and row, as a user would read them.
     */
    public Point getCursorPos() {
        return new Point(__caretX + __firstChar + 1, __caretY + 1);
    }

    /**
     * Takes the row first, in the opposite order to the four-argument scrollTo, and always resets
     * the view to column 0.
     */
    public void scrollTo(int r, int c) {
        scrollTo(0, c, r, false);
        repaint();
    }

    /**
     * The row height is computed again on the next paint for the new font.
     */
    public void setFont(Font f) {
        super.setFont(f);
        bValidRowHeight = false;
        repaint();
    }

    public void setText(String text) {
        byte[] tab = {9};
        // Tabs are expanded as in putString. The caret and the view return to the top left, and
        // the selection is dropped.
        intText = Utils.strReplace(defStr(text), new String(tab), "    ");
        __be = -1;
        scrollver.setMaximum(getRowcount());
        __caretY = 0;
        __caretX = 0;
        __firstChar = 0;
        __firstRow = 0;
        repaint();
    }

    /**
     * Never null.
     */
    public String getText() {
        return defStr(intText);
    }


    public void iSetObject(cTextPanel a) {
    }


    /**
     * scy is the on-screen row index; the text row is __firstRow + scy. It draws the background
     * and highlight, then the text from the first visible char with its baseline at the row bottom
     * minus the font descent. A row scrolled fully left shows only its background.
     */
    public void iPaintRow(Graphics g, int scy) {
        Dimension d = getSize();
        String r;
        int len;

        int ofs = getRowOfs(scy + __firstRow);

        if (ofs == -1) {
            return;
        }

        r = getRowFromOfs(ofs);

        len = r.length();

        fillBlock(g, scy, ofs, r);

        g.setColor(Color.black);
        if (__firstChar < r.length()) {
            g.drawString(r.substring(__firstChar, r.length()), 1,
                    rowHeight * (1 + scy) - g.getFontMetrics().getDescent());
        }
    }

    /**
     * When false, the text-changing methods return without changes; caret movement, selection and
     * copy still work.
     */
    public void setEditable(boolean b) {
        editable = b;
    }

    /**
     * Only toggles editing and does not call the superclass, so isEnabled, which paintComponent
     * checks before drawing the caret, is left as it was.
     */
    public void setEnabled(boolean b) {
        setEditable(b);
    }


    /**
     * Returning false lets Tab and Shift+Tab reach keyPressed instead of moving focus.
     */
    public boolean getFocusTraversalKeysEnabled() {
        return false;
    }

    /**
     * "" when nothing is selected.
     */
    public String getSelection() {
        if (__be != -1) {
            return intText.substring(__bb, __be);
        }
        return "";
    }

    /**
     * A null layout is used because setScrollbars places the bars by hand, and a resize listener
     * lays them out again. The panel listens to its own key, mouse, focus and wheel events and to
     * both bars.
     */
    public void initProperties() {
        setLayout(null);
        setBorder(BorderFactory.createLineBorder(Color.gray));

        intText = "";

        setBackground(Color.white);

        scrollver = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
        scrollhor = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);

        add(scrollver);
        add(scrollhor);

        scrollver.addAdjustmentListener(this);
        scrollhor.addAdjustmentListener(this);

        setScrollbars();

        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        addFocusListener(this);
        addComponentListener(
                new java.awt.event.ComponentAdapter() {
                    public void componentResized(java.awt.event.ComponentEvent e) {
                        setScrollbars();
                    }
                }
        );

        addMouseWheelListener(this);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Each wheel notch moves the caret 21 rows and drops the selection; the view follows
        // through updateCursor.
        scrollTo (__firstChar, __caretX, __caretY + e.getWheelRotation() * 21, false);
    }

    @Override
    public void focusGained(FocusEvent e) {
        // The caret is drawn only while focused, so a repaint shows or hides it.
        repaint();
    }

    @Override
    public void focusLost(FocusEvent e) {
        repaint();
    }
}
