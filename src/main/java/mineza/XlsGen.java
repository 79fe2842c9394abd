/*
 * Builds an HSSF workbook from the xlsGen block: an optional bold title, a bold header row with
 * one cell per column block, then one row per child of the data set, written to file. A column
 * block is any child of xlsGen that has children of its own, so plain lines such as sheet or title
 * are skipped. The header loop and each data-row loop walk the blocks in the same order with the
 * same filter. This keeps header index n, data index i and styles in step.
 */
package mineza;

import ixsarex.Resource;
import ixsarex.Utils;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Sestava do XLS podle bloku xlsGen dokumentu reportu:
 * xlsGen{ sheet=jmeno listu, title=nadpis (smi obsahovat :(pole) dat), dataSet=sada[/[-]pole] jako u reportu,
 * column:...{ title=zahlavi, value=:(pole), type=N[desetin] } ... }
 * Zapise nadpis, radek zahlavi a radek za kazdou polozku sady; type=N zapise cislo.
 */
public class XlsGen {

	public void processXmlDef(Resource R, Resource D, String file) throws Exception {
		Resource def = R.findResource("xlsGen");
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet(def.get("sheet") != null ? def.get("sheet") : "Report");
		CellStyle bold = wb.createCellStyle();
		Font font = wb.createFont();
		font.setBold(true);
		bold.setFont(font);
		int r = 0, n = 0;
		String title = Resource.replXifs(def.get("title"), D);
		if (title != null) {
			cell(sheet.createRow(r++), 0, bold).setCellValue(title);
			// The second increment leaves an empty row between the title and the header.
			r++;
		}
		Row head = sheet.createRow(r++);
		// An entry is non-null only for a numeric column; a null entry makes the value a text
		// cell.
		CellStyle[] styles = new CellStyle[256];
		for (Resource c = def.child; c != null; c = c.next) {
			if (c.child != null) {
				String type = c.get("type");
				if (type != null && type.startsWith("N")) {
					int dec = Style.string2int(type.substring(1));
					styles[n] = wb.createCellStyle();
					// For example type N2 gives "#,##0.00". When the number after N is not
					// positive, the format is "#,##0".
					styles[n].setDataFormat(wb.createDataFormat().getFormat(dec > 0 ? "#,##0." + "0".repeat(dec) : "#,##0"));
				}
				cell(head, n++, bold).setCellValue(Utils.defStr(c.get("title")));
			}
		}
		// dataSet "sada/pole" radi podle pole, "sada/-pole" obracene
		String set = def.get("dataSet"), sorter = null;
		int slash = set != null ? set.indexOf('/') : -1;
		Resource data;
		if (slash != -1) {
			sorter = set.substring(slash + 1);
			data = D.findResource(set.substring(0, slash));
			// When nothing follows the "-", the field is null and the reverse flag is still set.
			// The children are sorted in place inside D before rows are read.
			Resource.sortChildren(data, sorter.startsWith("-") ? (sorter.length() > 1 ? sorter.substring(1) : null) : sorter, sorter.startsWith("-"));
		} else {
			data = D.findResource(set);
		}
		// When the data set is missing, the sheet holds only the title and the header.
		for (Resource item = data != null ? data.child : null; item != null; item = item.next) {
			Row row = sheet.createRow(r++);
			int i = 0;
			for (Resource c = def.child; c != null; c = c.next) {
				if (c.child != null) {
					String v = Resource.replXifs(c.get("value"), item);
					if (styles[i] != null) {
						// A numeric column stores string2double of the substituted value, so the
						// cell format applies to a real number.
						cell(row, i, styles[i]).setCellValue(Style.string2double(v));
					} else {
						cell(row, i, null).setCellValue(Utils.defStr(v));
					}
					i++;
				}
			}
		}
		for (int i = 0; i < n; i++) {
			// Widths are sized after all rows exist, so they fit the data and not just the header.
			sheet.autoSizeColumn(i);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			wb.write(out);
		} finally {
			// The stream and the workbook are closed even if writing fails.
			out.close();
			wb.close();
		}
	}

	static Cell cell(Row row, int col, CellStyle style) {
		Cell c = row.createCell(col);
		if (style != null) {
			c.setCellStyle(style);
		}
		return c;
	}
}
