/*
 * A tree stored as first-child and next-sibling links plus a parent link, with lookup by
 * "|"-separated name paths and conversion to and from an indented text form. load walks the text
 * line by line with a current block, opening blocks at "{", closing them at "}" and adding leaves
 * otherwise. For an inheriting block, openBlock copies the base children and parks the last copy
 * in cargo until the closing brace, when overrideInherited drops inherited items that own items
 * redefine. save writes the tree back, escaping values with string2Res, which res2String reverses.
 */
package ixsarex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Strom XIF: uzel ma jmeno, hodnotu (list) nebo potomky (blok)
Textovy tvar: radky "jmeno=hodnota" a bloky "jmeno{" ... "}" odsazene tabulatory.
Hodnota bloku je null. V hodnotach je \, konec radku a CR zapsan jako \x5c, \x0a a \x0d.
Pri nacteni s bCheckInheritance blok "jmeno[zaklad,...]{" zdedi potomky drivejsiho
sourozence "zaklad"; vlastni polozky stejneho jmena ty zdedene nahrazuji.
*/
public class Resource {
	public String sName;
	public String sData;
	public Resource child;
	public Resource next;
	public Resource parent;
	/**
	 * Free for callers, but while an inheriting block is being loaded it holds the block's last
	 * inherited child.
	 */
	public Object cargo;

	/** Dedeni bloku "jmeno[zaklad]" pri nacitani
	*/
	public static boolean bCheckInheritance = false;

	/** Dodava hodnotu makra :(#makro) pro replXifs
	*/
	public interface XIFReplacer {
		public String getMacroValue(String macro);
	}

	public Resource() {
	}

	public Resource(String name, String data) {
		sName = name;
		sData = data;
	}

	// ----------------------------------------------------------------
	// Pristup
	// ----------------------------------------------------------------
	/** Najde uzel podle cesty "a|b|c"
	@return uzel nebo null
	*/
	public Resource findResource(String path) {
		if (path == null) return null;
		Resource r = this;
		int pos = 0;
		while (r != null) {
			int a = path.indexOf('|', pos);
			String name = a < 0 ? path.substring(pos) : path.substring(pos, a);
			// Each step searches only direct children; "a|b" finds child a, then a's child b, and
			// a missing name gives null.
			for (r = r.child; r != null && !name.equals(r.sName); r = r.next);
			if (a < 0) return r;
			pos = a + 1;
		}
		return null;
	}

	/** @return hodnota uzlu na ceste nebo null
	*/
	public String get(String path) {
		Resource r = findResource(path);
		return r != null ? r.sData : null;
	}

	/** Nastavi hodnotu na ceste, chybejici uzly zalozi
	*/
	public void set(String path, String value) {
		Resource r = this;
		String[] names = Utils.strTokenize(path, "|");
		for (int i = 0; i < names.length; i++) {
			// The first direct child of that name is reused.
			Resource c = r.findResource(names[i]);
			r = c != null ? c : r.addChild(names[i], null, null);
		}
		// A node given a value is written by save as a leaf, without its children.
		r.sData = value;
	}

	/** Prida posledniho potomka
	*/
	public Resource addChild(String name, String data, Object cargo) {
		Resource r = new Resource(name, data);
		r.cargo = cargo;
		r.parent = this;
		if (child == null) child = r;
		else {
			Resource c = child;
			while (c.next != null) c = c.next;
			c.next = r;
		}
		return r;
	}

	/** Odpoji uzel od rodice; next zustava, aby mohl pokracovat pruchod
	*/
	public void delete() {
		if (parent == null) return;
		if (parent.child == this) parent.child = next;
		else
			for (Resource c = parent.child; c != null; c = c.next)
				if (c.next == this) {
					c.next = next;
					break;
				}
		parent = null;
	}

	/** Prvni potomek, ktery je blok
	*/
	public Resource firstBlock() {
		return block(child);
	}

	/** Dalsi blok za prev
	*/
	public Resource nextBlock(Resource prev) {
		return prev != null ? block(prev.next) : null;
	}

	static Resource block(Resource r) {
		while (r != null && r.sData != null) r = r.next;
		return r;
	}

	/** Bloky, jejichz potomci jsou jen hole radky, spoji do jedne hodnoty oddelene LF
	*/
	public void mergeBlocksLF() {
		for (Resource c = child; c != null; c = c.next) {
			if (c.sData != null || c.child == null) continue;
			StringBuffer sb = new StringBuffer();
			Resource l;
			// Collects names of bare lines (no value, no children): children x and y give "x\ny".
			for (l = c.child; l != null && l.sData == null && l.child == null; l = l.next)
				sb.append(sb.length() > 0 ? "\n" : "").append(l.sName);
			// All children were bare lines, so the block becomes a leaf; otherwise its own nested
			// blocks are tried.
			if (l == null) {
				c.sData = sb.toString();
				c.child = null;
			} else c.mergeBlocksLF();
		}
	}

	/** Stabilne setridi potomky podle hodnoty na ceste key (pro null podle hodnoty a jmena);
	cisla se porovnavaji jako cisla
	*/
	public static void sortChildren(Resource set, final String key, final boolean inverted) {
		if (set == null || set.child == null) return;
		ArrayList list = new ArrayList();
		for (Resource c = set.child; c != null; c = c.next) list.add(c);
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				int c = compareValues(sortKey((Resource) o1, key), sortKey((Resource) o2, key));
				return inverted ? -c : c;
			}
		});
		// Relinks the siblings in sorted order; parents are unchanged.
		set.child = (Resource) list.get(0);
		for (int i = 0; i < list.size(); i++)
			((Resource) list.get(i)).next = i + 1 < list.size() ? (Resource) list.get(i + 1) : null;
	}

	static String sortKey(Resource r, String key) {
		if (key != null) return Utils.defStr(r.get(key));
		// Without a key, value then name: leaf a=5 gives "5a", block b gives "b".
		return Utils.defStr(r.sData) + Utils.defStr(r.sName);
	}

	static int compareValues(String a, String b) {
		try {
			// Numeric only if both parse: "9" precedes "10"; otherwise string order, where "10"
			// precedes "9".
			return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	// ----------------------------------------------------------------
	// Nahrazovani :(cesta) a :(#makro)
	// ----------------------------------------------------------------
	public static String replXifs(String s, Resource ctx) {
		return replXifs(s, ctx, null);
	}

	/** Nahradi :(cesta) hodnotou z ctx a :(#makro) hodnotou od replacer; "::(" ponecha
	*/
	public static String replXifs(String s, Resource ctx, XIFReplacer replacer) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		int pos = 0, a, b;
		// A ":(" without a later ")" ends the scan and the rest is copied as is.
		while ((a = s.indexOf(":(", pos)) >= 0 && (b = s.indexOf(')', a)) > 0) {
			// An escaped "::(x)" is copied through the ")" unchanged, both colons included.
			if (a > 0 && s.charAt(a - 1) == ':') {
				sb.append(s.substring(pos, b + 1));
			} else {
				String name = s.substring(a + 2, b), v;
				if (name.startsWith("#")) v = replacer != null ? replacer.getMacroValue(name) : null;
				else v = ctx != null ? ctx.get(name) : null;
				// A missing path or macro gives empty text.
				sb.append(s.substring(pos, a)).append(Utils.defStr(v));
			}
			pos = b + 1;
		}
		return sb.append(s.substring(pos)).toString();
	}

	/** Provede replXifs na vsech hodnotach stromu
	*/
	public static void replAllXifs(Resource r, Resource ctx) {
		if (r == null) return;
		for (Resource c = r.child; c != null; c = c.next) {
			// No replacer is passed, so :(#macro) references become empty.
			if (c.sData != null) c.sData = replXifs(c.sData, ctx);
			replAllXifs(c, ctx);
		}
	}

	// ----------------------------------------------------------------
	// Textovy tvar
	// ----------------------------------------------------------------
	/** Hodnota pro textovy tvar (jeden radek)
	*/
	public static String string2Res(String s) {
		if (s == null) return "";
		// Backslash goes first so the backslashes added for LF and CR are not doubled; "a", LF,
		// "b" becomes a\x0ab.
		return Utils.strReplace(Utils.strReplace(Utils.strReplace(s, "\\", "\\x5c"), "\n", "\\x0a"), "\r", "\\x0d");
	}

	static String res2String(String s) {
		if (s.indexOf("\\x") < 0) return s;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Needs two characters after "\x"; a pair that is not hex is copied literally.
			if (c == '\\' && i + 3 < s.length() && s.charAt(i + 1) == 'x') {
				try {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 4), 16));
					i += 3;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Nacte text buf[offset..offset+len) jako potomky uzlu into
	*/
	public static void load(Resource into, char[] buf, int len, int offset) {
		String[] lines = Utils.strTokenize(new String(buf, offset, len), "\n");
		Resource block = into;
		for (int i = 0; i < lines.length; i++) {
			// Trimming makes indentation irrelevant, and the inner loop lets one line hold several
			// items, e.g. "}x=1" closes a block and adds x.
			String line = lines[i].trim();
			while (line.length() > 0) {
				int eq = line.indexOf('='), br = line.indexOf('{');
				if (line.charAt(0) == '}') {
					// A surplus "}" at top level is ignored.
					if (block != into) {
						// cargo holds a Resource only if the block was opened with inheritance and
						// copied at least one child.
						if (block.cargo instanceof Resource) overrideInherited(block);
						block = block.parent;
					}
					line = line.substring(1).trim();
				} else if (br >= 0 && (eq < 0 || br < eq)) {
					block = openBlock(block, line.substring(0, br).trim());
					line = line.substring(br + 1).trim();
				} else {
					// A line without "=" becomes a node with null value, that is an empty block.
					block.addChild(eq < 0 ? line : line.substring(0, eq), eq < 0 ? null : res2String(line.substring(eq + 1)), null);
					line = "";
				}
			}
		}
	}

	static Resource openBlock(Resource parent, String name) {
		int a;
		// Plain blocks, and any name not shaped "name[...]", are added as they are.
		if (!bCheckInheritance || !name.endsWith("]") || (a = name.indexOf('[')) < 0)
			return parent.addChild(name, null, null);
		String[] bases = Utils.strTokenize(name.substring(a + 1, name.length() - 1), ",");
		Resource b = parent.addChild(name.substring(0, a), null, null), last = null;
		for (int i = 0; i < bases.length; i++) {
			// Bases are looked up among the parent's children loaded so far; an unknown base is
			// skipped.
			Resource base = parent.findResource(bases[i].trim());
			if (base != null)
				for (Resource c = base.child; c != null; c = c.next) last = copy(c, b);
		}
		// Children added after this one are the block's own.
		b.cargo = last;
		return b;
	}

	static Resource copy(Resource r, Resource into) {
		Resource n = into.addChild(r.sName, r.sData, null);
		for (Resource c = r.child; c != null; c = c.next) copy(c, n);
		return n;
	}

	/** Vlastni polozky bloku nahradi zdedene polozky stejneho jmena
	*/
	static void overrideInherited(Resource block) {
		Resource lastInherited = (Resource) block.cargo, c = block.child, n;
		block.cargo = null;
		String own = "|";
		// Inherited a, b and own b, c give own = "|b|c|", so inherited b is deleted.
		for (Resource o = lastInherited.next; o != null; o = o.next) own += o.sName + "|";
		for (boolean last = false; !last; c = n) {
			// next is read before delete, which keeps it anyway.
			n = c.next;
			// The walk ends at the last inherited child, so own items are never deleted.
			last = c == lastInherited;
			if (own.indexOf("|" + c.sName + "|") >= 0) c.delete();
		}
	}

	/** Zapise potomky uzlu v textovem tvaru s odsazenim indent
	*/
	public void save(StringBuffer sb, String indent) {
		for (Resource c = child; c != null; c = c.next) {
			// Null-valued nodes become blocks even with no children.
			if (c.sData != null) sb.append(indent).append(c.sName).append('=').append(string2Res(c.sData)).append('\n');
			else {
				sb.append(indent).append(c.sName).append("{\n");
				c.save(sb, indent + "\t");
				sb.append(indent).append("}\n");
			}
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Only children are written; this node's own name and value are not.
		save(sb, "");
		return sb.toString();
	}
}
