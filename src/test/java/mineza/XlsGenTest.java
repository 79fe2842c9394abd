package mineza;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XlsGenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void xlsFromTheReportsXlsGenBlock() throws Exception {
		File f = new File(tmp.getRoot(), "temp.xls");
		new XlsGen().processXmlDef(ReportTest.load("ORDERS.report"), ReportTest.load("orders.dx"), f.getPath());
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f));
		Sheet s = wb.getSheet("Objednávky");
		assertEquals("Přehled objednávek 2024-05-02, sklad PRAHA-1", s.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Částka Kč", s.getRow(2).getCell(2).getStringCellValue());
		assertEquals("2401", s.getRow(3).getCell(0).getStringCellValue());
		assertEquals("Čermák s.r.o.", s.getRow(3).getCell(1).getStringCellValue());
		assertEquals(12500, s.getRow(3).getCell(2).getNumericCellValue(), 0);
		assertEquals("#,##0.00", s.getRow(3).getCell(2).getCellStyle().getDataFormatString());
		assertEquals(24, s.getLastRowNum());
	}
}
