/*
 * Exports renderer pages to PDF with iText, signs existing PDF files with a PKCS12 key, and paints
 * barcodes. A one-shot export asks the host for a file name, may reset the renderer, then draws
 * each page into a page-sized template until nextPage returns false. A multi-part export keeps its
 * document, content byte and font mapper in fields. pdfReportCreate sets the file, each
 * pdfReportAdd appends one renderer's pages and opens the document on the first call, and
 * pdfReportClose finishes it and may delete the file. The barcode painter picks an iText barcode
 * type once and then draws codes as AWT images.
 */
package mineza;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.swing.JComponent;

public class EI {
    
    /**
     * Read once when the instance is created, so a later change to Renderer.app is not seen by
     * this instance.
     */
    App app = Renderer.app;
    String pdfReportFile;
    /**
     * Non-null only between the first pdfReportAdd and pdfReportClose; pdfReportAdd uses its null
     * state to decide between opening a new document and starting a new page.
     */
    Document pdfReportDocument;
    PdfContentByte pdfReportCb;
    FontMapper1250 pdfReportFm;

    public EI() {
    }

    /**
    * Tiskova sestava do dokumentu PDF 
    */
    public void pdfReport(Renderer R) {
        String fileName = app.openFileDlg("*.pdf", "pdf", true);
        pdfReport(R, fileName);
    }

    public void pdfReport(Renderer R, String fileName) {
        // With a null name nothing happens, not even the reset.
        if (fileName != null) {
            // The reset is skipped only when the parent's printNoReset value is exactly "Y"; any
            // other value, or none at all, resets before printing.
            if (!"Y".equals(R.root.parent.get("printNoReset"))) {
                R.printReset();
            }
            this._pdfReport(R, fileName);
        }
    }

    /**
     * Writes one PDF page per renderer page, with zero margins and a page size equal to the
     * renderer's paper (imageable) size. Failures are printed, not thrown.
     */
    private void _pdfReport(Renderer R, String fileName) {
        // The PDF page takes the paper size numbers directly as points, e.g. a 595x842 paper gives
        // a 595x842 page with no margins.
        int width = R.PAPER_SIZE.width;
        int height = R.PAPER_SIZE.height;
        Document document = 
            new Document(
                    new Rectangle(0,0,width,height), 
                    0,
                    0,
                    0,
                    0);
        try {
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(fileName));
            document.open();
            // isPrinting stays set for the whole page loop and is cleared on both the normal and
            // the failure path.
            R.isPrinting = true;
            PdfContentByte cb = writer.getDirectContent();
            FontMapper1250 fm1250 = new FontMapper1250(); 
            // The loop ends only when nextPage returns false; a true result starts another PDF
            // page first, so no blank page is left at the end.
            while (true) {
                PdfTemplate tp = cb.createTemplate(width, height);
                // Drawing on this graphics lands in the template, with fonts resolved through the
                // FontMapper1250 instance.
                Graphics2D g2d = tp.createGraphics(width, height, fm1250);
                tp.setWidth(width);
                tp.setHeight(height);
                // lays the page out now; a reset only asks Swing to do it later
                R.validate();
                R.print(g2d);
                g2d.dispose();
                cb.addTemplate(tp, 0, 0);
                if (R.nextPage()) {
                    document.newPage();
                } else {
                    break;
                }
            }
            R.isPrinting = false;
        } catch (Throwable th) {
            R.isPrinting = false;
            // Only the message is printed; the caller gets no sign that the export failed.
            System.err.println(th.getMessage());
        }
        // Runs after both the normal and the failure path, so whatever was written is finished
        // off.
        document.close();
    }

    /**
    * Podepis PDF souboru PKCS12 klici.
    */
    public static void signPDF(String inFile, String outFile, String pkcs12KeyStore, String pkcs12Pwd) {
        // Declared outside the try so the finally block can close the output stream even when
        // signing fails part way.
        FileOutputStream out = null;
        try {
            // Get private key and certificate-chain from the PKCS12 key store ...
            KeyStore ks = KeyStore.getInstance("pkcs12");
            try (FileInputStream in = new FileInputStream(pkcs12KeyStore)) {
                ks.load(in, pkcs12Pwd != null ? pkcs12Pwd.toCharArray() : null);
            }
            // Only the first alias is used, for both the key and the chain; an empty store makes
            // nextElement throw, and the catch below reports it.
            String alias = ks.aliases().nextElement();
            // The store password also unlocks the key, so both must be the same.
            PrivateKey key = (PrivateKey)ks.getKey(alias, pkcs12Pwd != null ? pkcs12Pwd.toCharArray() : null);
            Certificate[] chain = ks.getCertificateChain(alias);    
            // Create the stamp-container for the signature ...
            // '\0' keeps the input's PDF version. The signed copy is written to outFile.
            PdfStamper stp = 
                PdfStamper.createSignature(
                        new PdfReader(inFile), 
                        out = new FileOutputStream(outFile),
                        '\0');

            // Get a reference to the appearance of the signature ...
            PdfSignatureAppearance sap = stp.getSignatureAppearance();

            // Setup the rendering client for the signature ...
            sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
            sap.setReason("Validity");
            sap.setLocation("");

            // Finally close the PDF ...
            stp.close();
        } catch (Exception e) {
            System.out.println(e);
            // The error goes both to standard output and to the user through the host's error
            // text.
            Renderer.app.errText("Error when signing PDF document, "+e.getMessage());
        } finally {
            try {
                // Close errors are swallowed so they cannot hide the outcome already reported
                // above.
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only stores the name; the file itself is opened by the first pdfReportAdd, so this must come
     * first.
     */
    public void pdfReportCreate(String fileName) {
        this.pdfReportFile = fileName;
    }

    /**
     * Unlike pdfReport, this never calls printReset or checks printNoReset. The document's page
     * rectangle comes from the renderer passed to the first call; later calls only size their
     * templates from their own renderer.
     */
    public void pdfReportAdd(Renderer R) {
        try {
            int width = R.PAPER_SIZE.width;
            int height = R.PAPER_SIZE.height;
            if (this.pdfReportDocument == null) {
                this.pdfReportDocument = 
                    new Document(
                            new Rectangle(0,0,width,height), 
                            0,
                            0,
                            0,
                            0);
                PdfWriter writer =
                    PdfWriter.getInstance(this.pdfReportDocument, new FileOutputStream(this.pdfReportFile));
                this.pdfReportDocument.open();
                this.pdfReportCb = writer.getDirectContent();
                this.pdfReportFm = new FontMapper1250(); 
            } else {
                // A later call starts a new page so its first page does not draw over the last
                // page of the previous call.
                this.pdfReportDocument.newPage();
            }
            R.isPrinting = true;
            while (true) {
                PdfTemplate tp = this.pdfReportCb.createTemplate(width, height);
                Graphics2D g2d = tp.createGraphics(width, height, this.pdfReportFm);
                tp.setWidth(width);
                tp.setHeight(height);
                // lays the page out now; a reset only asks Swing to do it later
                R.validate();
                R.print(g2d);
                g2d.dispose();
                this.pdfReportCb.addTemplate(tp, 0, 0);
                if (R.nextPage()) {
                    this.pdfReportDocument.newPage();
                } else {
                    break;
                }
            }
            R.isPrinting = false;
        } catch (Throwable th) {
            // On failure the document stays open, so later adds or pdfReportClose still work on
            // it.
            R.isPrinting = false;
            System.err.println(th.getMessage());
        }
    }

    /**
     * Does nothing before the first add. With abandon true the closed file is deleted. The stored
     * name is kept, so a later add without a new pdfReportCreate writes the same file again.
     */
    public void pdfReportClose(boolean abandon) {
        if (this.pdfReportDocument != null) {
            this.pdfReportDocument.close();
            this.pdfReportDocument = null;
            if (abandon) {
                new File(this.pdfReportFile).delete();
            }
        }
    }

    /**
    * Barcode painter based on iText barcodes.
    */
    public static class ITextBarcodePainter implements Renderer.BarcodePainter {
        
        Barcode barcode;
        Color back;
        Color fore;
        JComponent comp;
        
        /**
         * Matching is by substring in this order: EAN8, then EAN13, then any name containing "39"
         * (e.g. "CODE39"), then CODE128_UCC; anything unmatched falls back to plain Code 128.
         */
        public void barcodeInitialize(String barcodeType, JComponent comp) {
            this.comp = comp;
            // The colours are taken once here; later colour changes on the component are not
            // picked up.
            this.back = comp.getBackground();
            this.fore = comp.getForeground();
            if (barcodeType.indexOf("EAN8") != -1) {
                this.barcode = new BarcodeEAN();
                this.barcode.setCodeType(Barcode.EAN8);
            } else if (barcodeType.indexOf("EAN13") != -1) {
                this.barcode = new BarcodeEAN();
                this.barcode.setCodeType(Barcode.EAN13);
            } else if (barcodeType.indexOf("39") != -1) {
                this.barcode = new Barcode39();
            } else if (barcodeType.indexOf("CODE128_UCC") != -1) {
                this.barcode = new Barcode128();
                this.barcode.setCodeType(Barcode.CODE128_UCC);
            } else {
                this.barcode = new Barcode128();
            }
        }
        
        /**
         * A null or empty code draws nothing. If iText throws, for example on a code the chosen
         * type rejects, "N/A:" plus the code is drawn at (3,17) instead.
         */
        public void barcodePaintInto(Graphics g, String code) {
            try {
                // create the image
                if (code != null && code.length() > 0) {
                    this.barcode.setCode(code);
                    Image barcodeImg = this.barcode.createAwtImage(this.fore, this.back);
                    int w = barcodeImg.getWidth(null);
                    int h = barcodeImg.getHeight(null);
                    // paint image
                    g.drawImage(barcodeImg, 0, 0, this.comp);
                }
            } catch (Exception e) {
                g.drawString("N/A:"+code, 3, 17);
            }         
        }
        
    }
}
