/*
 * Non-modal dialog for calling a public method by name on the application, the selected form or
 * the global uniEval. Each call passes the method name and the raw parameter text to cApplet.call
 * and appends the result to the output area.
 */
package freelance;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import galmetro.LabeledPairLayout;
import galmetro.MainFrame;

/** Java Talk: volani verejne metody aplikace, vybraneho formulare nebo uniEval
pres cApplet.call (parametry "int:1,,str:x,,bool:true,,dbl:2.5"), vysledek se vypise
*/
public class cJavaTalk extends JDialog implements ActionListener {
	/**
	 * Item order matters: actionPerformed picks the target by index 0, 1 or 2.
	 */
	JComboBox target = new JComboBox(new String[] {"Aplikace", "Formulář", "uniEval"});
	JTextField method = new JTextField(30), params = new JTextField(30);
	JTextArea out = new JTextArea(12, 50);

	public cJavaTalk() {
		super(cApplet.instance(), "Java Talk", false);
		JPanel p = new JPanel(new LabeledPairLayout());
		p.add(new JLabel("Objekt"), "label");
		p.add(target, "field");
		p.add(new JLabel("Metoda"), "label");
		p.add(method, "field");
		p.add(new JLabel("Parametry"), "label");
		p.add(params, "field");
		JButton call = new JButton("Volat");
		p.add(new JLabel(), "label");
		p.add(call, "field");
		p.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
		call.addActionListener(this);
		// Enter in any field triggers the call.
		getRootPane().setDefaultButton(call);
		out.setEditable(false);
		getContentPane().add(p, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(out), BorderLayout.CENTER);
		pack();
		MainFrame.center(this);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		int t = target.getSelectedIndex();
		// The form target is null when no form is selected, and is reported instead of called.
		Object o = t == 0 ? cApplet.instance() : t == 1 ? (Object) cApplet.instance().selectedForm() : cApplet.uniEval;
		String m = method.getText().trim(), p = params.getText().trim();
		if (o == null) {
			out.append(target.getSelectedItem() + ": není\n");
		} else if (cApplet.call(o, m, p.length() > 0 ? p : null)) {
			out.append(m + "(" + p + ") = " + cApplet.callResult + "\n");
		}
	}
}
