/*
 * Extends JTextField with an offer list in which selectValues are shown and dataValues are stored.
 * setText turns data into the shown value, and getSaveString turns the shown value back into data.
 * Key events go to privateProcessKey first, so subclasses can take them. A relation, a handler or
 * a selectFrom draws a small triangle at the right edge.
 */
package galmetro;

import ixsarex.IxsaRex;
import ixsarex.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Editacni pole formulare: povinnost, nabidka hodnot (zobrazene hodnoty a jejich data) a relace.
 * Edit s relaci nebo nabidkou ma u praveho okraje znacku; klik na ni otevira seznam.
 */
public class Edit extends JTextField {
    public String selectFrom;
    public String[] selectValues, dataValues;
    /**
     * dvCount bounds both conversions together with the length of selectValues.
     */
    public int dvCount;
    public boolean isRelation;
    boolean notNull;
    RelationHandler relationHandler;

    public Edit(String text, Document doc) {
        // Zero columns, so the width comes from the layout.
        super(doc, text, 0);
    }

    public Component self() { return this; }

    public void setNotNull(boolean b) { notNull = b; }
    public boolean isNotNull() { return notNull; }

    /** Text bez uprav podtridy. */
    public String getTextDirect() { return super.getText(); }
    /**
     * Bypasses data2value, so the text is shown exactly as given.
     */
    public void setTextDirect(String s) { super.setText(s); }

    /** "jmeno=hodnota" pro ulozeni, hodnota jako data z nabidky. */
    public String getSaveString() {
        return getName() + "=" + IxsaRex.string2WEB(value2data(getText()));
    }

    public void setRelationHandler(RelationHandler h) {
        relationHandler = h;
        // Repaints so that the marker appears or disappears at once.
        repaint();
    }

    public void setRelationItems(String selectFrom, String[] selectValues, String[] dataValues) {
        this.selectFrom = selectFrom;
        this.selectValues = selectValues;
        this.dataValues = dataValues;
        dvCount = dataValues != null ? dataValues.length : 0;
    }

    /** Zobrazenou hodnotu z nabidky prevede na jeji data; jinou hodnotu vrati beze zmeny. */
    public String value2data(String value) {
        // The first match wins: with selectValues {"Yes","No"} and dataValues {"1","0"}, "No"
        // gives "0", while "Maybe" is returned unchanged.
        for (int i = 0; value != null && selectValues != null && i < dvCount && i < selectValues.length; i++) {
            if (value.equals(selectValues[i])) return dataValues[i];
        }
        return value;
    }

    /** Data z nabidky prevede na jejich zobrazenou hodnotu; jina data vrati beze zmeny. */
    public String data2value(String data) {
        // The reverse lookup: with the same lists, "0" gives "No".
        for (int i = 0; data != null && selectValues != null && i < dvCount && i < selectValues.length; i++) {
            if (data.equals(dataValues[i])) return selectValues[i];
        }
        return data;
    }

    /** Data z nabidky ukaze jako jejich hodnotu. */
    public void setText(String s) {
        super.setText(data2value(s));
    }

    /** Klavesa pro otevreny seznam; true ji spotrebuje. */
    protected boolean privateProcessKey(KeyEvent e) { return false; }

    protected void processKeyEvent(KeyEvent e) {
        // A consumed key never reaches the JTextField's own handling.
        if (privateProcessKey(e)) e.consume();
        else super.processKeyEvent(e);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isRelation || relationHandler != null || !Utils.nullStr(selectFrom)) {
            // A downward triangle 5 px wide, 7 px from the right edge; at a height of 20 it spans
            // y 9 to 12.
            int x = getWidth() - 7, y = getHeight() / 2 - 1;
            g.setColor(Color.gray);
            g.fillPolygon(new int[] {x, x + 5, x + 2}, new int[] {y, y, y + 3}, 3);
        }
    }
}
