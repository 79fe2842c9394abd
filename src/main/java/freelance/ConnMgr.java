/*
 * Edits named server connections kept in local.properties. The constructor loads every key into
 * props, lists the names from the comma-separated CONNECTIONS key and builds one form field per
 * KEYS suffix. Selecting another name first writes the form back into props under the previous
 * name (store), then loads the new name's values. Save does the same store, rebuilds CONNECTIONS
 * from the list and rewrites the whole file. Keys of other connections and unrelated keys survive
 * because props keeps everything read at start.
 */
package freelance;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import galmetro.LabeledPairLayout;
import galmetro.MainFrame;

/** Connection Manager: spojeni v local.properties (CONNECTIONS a klice <spojeni>__*)
*/
public class ConnMgr extends JDialog implements ActionListener, ListSelectionListener {
	/**
	 * Read and written relative to the working directory.
	 */
	static final File FILE = new File("local.properties");
	/**
	 * Suffixes appended to a connection name form its keys, e.g. connection "test" keeps its
	 * address under "test__ADDR"; KEYS, LABELS and fields share indexes.
	 */
	static final String[] KEYS = {"__ADDR", "__DB", "__US", "__PROXY", "__PROXY_PORT", "__IXSAREX_PORT",
			"__HTTP", "__HTTPS", "__GZIP", "__FST", "__INITFASTX", "__RESETDB"};
	static final String[] LABELS = {"Adresa serveru", "Databáze", "Uživatel", "Proxy", "Port proxy", "Port IxsaRex",
			"HTTP", "HTTPS", "Komprese GZIP", "FST", "Předinicializace IxsaRex", "Obnovit spojení po uložení"};
	/**
	 * Indexes below TEXTS are text fields. From TEXTS on they are checkboxes, stored as "Y" when
	 * checked and removed when unchecked.
	 */
	static final int TEXTS = 6; // dal jsou volby Y
	Properties props = new Properties();
	DefaultListModel conns = new DefaultListModel();
	JList list = new JList(conns);
	JComponent[] fields = new JComponent[KEYS.length];
	JButton add = new JButton("Nové..."), del = new JButton("Smazat"), ok = new JButton("Uložit"), cancel = new JButton("Storno");
	/**
	 * Name whose values the form currently shows; null when nothing is selected, and then store
	 * writes nothing.
	 */
	String current;

	public static void display() {
		new ConnMgr().setVisible(true);
	}

	ConnMgr() {
		// Modal, so display returns only after the dialog closes.
		super(cApplet.instance(), "Connection Manager", true);
		// A missing or unreadable file leaves props empty, and the dialog starts with no
		// connections.
		try (InputStream in = new FileInputStream(FILE)) {
			PropertyResourceBundle b = new PropertyResourceBundle(in);
			for (String k : b.keySet()) {
				props.setProperty(k, b.getString(k));
			}
		} catch (IOException e) {
		}
		// Blank entries, e.g. from "a,,b" or a trailing comma, are skipped.
		String[] c = cApplet.strTokenize(props.getProperty("CONNECTIONS", ""), ",");
		for (int i = 0; i < c.length; i++) {
			if (c[i].trim().length() > 0) {
				conns.addElement(c[i].trim());
			}
		}
		JPanel form = new JPanel(new LabeledPairLayout());
		for (int i = 0; i < KEYS.length; i++) {
			form.add(new JLabel(i < TEXTS ? LABELS[i] : ""), "label");
			// Each field is created and stored in fields at the same index as its key.
			form.add(fields[i] = i < TEXTS ? new JTextField(20) : new JCheckBox(LABELS[i]), "field");
		}
		form.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
		JPanel buttons = new JPanel();
		JButton[] b = {add, del, ok, cancel};
		for (int i = 0; i < b.length; i++) {
			buttons.add(b[i]);
			b[i].addActionListener(this);
		}
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(150, 200));
		getContentPane().add(sp, BorderLayout.WEST);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// With current still null this only disables the empty fields; selecting index 0
		// afterwards fires valueChanged again and fills them.
		valueChanged(null);
		if (!conns.isEmpty()) {
			list.setSelectedIndex(0);
		}
		pack();
		MainFrame.center(this);
	}

	/** Pole formulare do props pod aktualnim spojenim
	*/
	void store() {
		// The current != null condition makes this do nothing before the first selection and right
		// after a deletion.
		for (int i = 0; current != null && i < KEYS.length; i++) {
			// Empty text and an unchecked box both give "", so the key is removed rather than
			// saved empty.
			String v = i < TEXTS ? ((JTextField) fields[i]).getText().trim() : ((JCheckBox) fields[i]).isSelected() ? "Y" : "";
			if (v.length() > 0) {
				props.setProperty(current + KEYS[i], v);
			} else {
				props.remove(current + KEYS[i]);
			}
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		// Must run before current changes, or the edits would be saved under the newly selected
		// name or lost.
		store();
		current = (String) list.getSelectedValue();
		for (int i = 0; i < KEYS.length; i++) {
			String v = current != null ? props.getProperty(current + KEYS[i], "") : "";
			if (i < TEXTS) {
				((JTextField) fields[i]).setText(v);
			} else {
				((JCheckBox) fields[i]).setSelected("Y".equals(v));
			}
			fields[i].setEnabled(current != null);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == add) {
			String n = JOptionPane.showInputDialog(this, "Název spojení", "Nové spojení", JOptionPane.QUESTION_MESSAGE);
			// Cancel (null), blank names, names containing a comma (the CONNECTIONS separator) and
			// duplicates are ignored silently. Selecting the new name stores the previous one's
			// form first.
			if (n != null && (n = n.trim()).length() > 0 && n.indexOf(',') == -1 && !conns.contains(n)) {
				conns.addElement(n);
				list.setSelectedValue(n, true);
			}
		} else if (e.getSource() == del) {
			// current is cleared before the element is removed, so the selection change this fires
			// does not store the form back under the deleted name.
			String n = current;
			current = null;
			for (int i = 0; n != null && i < KEYS.length; i++) {
				props.remove(n + KEYS[i]);
			}
			conns.removeElement(n);
		} else if (e.getSource() == ok) {
			// Stores the form of the selected connection, which otherwise reaches props only on a
			// selection change.
			store();
			String c = "";
			for (int i = 0; i < conns.size(); i++) {
				// The list is written in its display order.
				c = cApplet.strcat(c, ",", (String) conns.get(i));
			}
			props.setProperty("CONNECTIONS", c);
			try (OutputStream out = new FileOutputStream(FILE)) {
				// Writes every property, including keys this dialog does not edit.
				props.store(out, null);
			} catch (IOException x) {
				// On a write failure the dialog stays open, so the edits are kept.
				cApplet.handleException(x);
				return;
			}
			dispose();
		} else {
			// Cancel writes nothing, so all edits, additions and deletions are discarded.
			dispose();
		}
	}
}
