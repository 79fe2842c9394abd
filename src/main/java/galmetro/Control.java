/*
 * Any control exposes its AWT component through self, plus text access and a value picker for
 * relations.
 */
package galmetro;

import java.awt.Component;

/**
 * Spolecne rozhrani vsech controlu formulare.
 */
public interface Control {
    Component self();
    String getText();
    /**
     * The text set here is the same value getText returns.
     */
    void setText(String s);
    /** Otevre seznam nebo formular pro vyber hodnoty (viz MainFrame.openRelation). */
    void openRelation();
}
