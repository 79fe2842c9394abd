/*
 * Date picker for a cEdit. Dialog parses the edit's text and shows a Monday-first month grid of
 * day buttons. A day click writes the date back to the edit, marks the edit and form modified and
 * returns focus. The constructor blocks until the dialog closes, because the dialog is modal and
 * shows itself.
 */
package freelance;

import ixsarex.ctDateTime;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import galmetro.FocusHandler;
import galmetro.MainFrame;

/** Kalendar pro vyber data
*/
public class cCalendar {
  /**
   * Monday-first order, matching the blank-cell offset computed in fill.
   */
  static final String[] DAYS = {"Po", "Út", "St", "Čt", "Pá", "So", "Ne"};
  static final String[] MONTHS = {"leden", "únor", "březen", "duben", "květen", "červen",
                                  "červenec", "srpen", "září", "říjen", "listopad", "prosinec"};

  /** Modalni vyber dne; vybrane datum zapise do editu (dd.mm.yyyy, cas editu zustava)
  */
  public static class Dialog extends JDialog implements ActionListener {
    cEdit E;
    /**
     * The edit's time part survives, because a click changes only year, month and day on this
     * calendar.
     */
    ctDateTime D;                                  // datum editu nebo dnes
    /**
     * Always the first day of the shown month; the arrows move it one month at a time.
     */
    GregorianCalendar M = new GregorianCalendar(); // zobrazeny mesic
    JLabel T = new JLabel("", JLabel.CENTER);
    JPanel G = new JPanel(new GridLayout(0, 7));

    public Dialog(cEdit edit) {
      super(MainFrame.frame(), "Kalendář", true);
      E = edit;
      // Unparsable or empty text falls back to today.
      D = new ctDateTime(cEdit.normalizeDate(edit.getText()));
      if (!D.ok()) D = ctDateTime.today();
      // clear drops the current time, so only the date fields set next matter.
      M.clear();
      // Calendar months count from 0, ctDateTime months from 1.
      M.set(D.year(), D.month() - 1, 1);
      JPanel top = new JPanel(new BorderLayout());
      top.add(button("<"), BorderLayout.WEST);
      top.add(T, BorderLayout.CENTER);
      top.add(button(">"), BorderLayout.EAST);
      getContentPane().add(top, BorderLayout.NORTH);
      getContentPane().add(G, BorderLayout.CENTER);
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
      getRootPane().getActionMap().put("esc", new AbstractAction() {
        public void actionPerformed(ActionEvent e) { dispose(); }
      });
      fill();
      setLocationRelativeTo(edit);
      setVisible(true);
    }
    JButton button(String text) {
      JButton b = new JButton(text);
      b.addActionListener(this);
      return b;
    }
    void fill() {
      G.removeAll();
      for (int i = 0; i < 7; i++) G.add(new JLabel(DAYS[i], JLabel.CENTER));
      int y = M.get(Calendar.YEAR), m = M.get(Calendar.MONTH);
      // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and (d+5)%7 maps Monday to 0 and
      // Sunday to 6. A month starting on Wednesday (4) therefore gets 2 blank cells.
      for (int i = (M.get(Calendar.DAY_OF_WEEK) + 5) % 7; i > 0; i--) G.add(new JLabel());
      for (int d = 1, max = M.getActualMaximum(Calendar.DAY_OF_MONTH); d <= max; d++) {
        JButton b = button(Integer.toString(d));
        // Bold marks the edit's date (or today) only when its own month is shown.
        if (d == D.day() && m == D.month() - 1 && y == D.year()) b.setFont(cApplet.b_Font);
        G.add(b);
      }
      T.setText(MONTHS[m] + " " + y);
      // pack resizes the dialog, since a month needs five or six rows.
      pack();
    }
    public void actionPerformed(ActionEvent e) {
      String c = e.getActionCommand();
      if (c.equals("<") || c.equals(">")) {
        // Adding months also changes the year, e.g. January steps back to December of the previous
        // year.
        M.add(Calendar.MONTH, c.equals("<") ? -1 : 1);
        fill();
        return;
      }
      // A day button's command is its number; only the date is replaced, so D's time stays.
      D.getCalendar().set(M.get(Calendar.YEAR), M.get(Calendar.MONTH), Integer.parseInt(c));
      E.setText(D.getString());
      E.modify();
      cForm.modify(E);
      dispose();
      // Focus is set after dispose so that it lands on the edit in its own window.
      FocusHandler.doSetFocus(E);
    }
  }
}
