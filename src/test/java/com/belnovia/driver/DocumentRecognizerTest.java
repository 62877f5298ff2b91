/*
 * Checks the document recognizer on plain text. A waybill-style text is typed CMR and named from
 * its number and today's date. A till receipt gets a receipt name with the order number, and an
 * invoice stays unknown and uncertain. The test also checks that fileName cleans names and falls
 * back to a dated default.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.time.LocalDate;

import org.junit.Test;

public class DocumentRecognizerTest {
    /**
     * Suggested names embed today's ISO local date, so expected values are built from the current
     * day rather than a fixed one.
     */
    private final String day = LocalDate.now().toString();

    @Test
    public void cmrAndReceiptAreToldApartAndAnInvoiceStaysUnknown() {
        DocumentRecognizer.Result cmr = DocumentRecognizer.recognize(
            "CMR nr ABC12345\nNadawca: Mleczarnia\nOdbiorca: Hurtownia\nPrzewoźnik: Belnovia\nTowar: palety\nWaga brutto 18000 kg",
            "ZL/2026/0501");
        assertEquals(DocumentRecognizer.TYPE_CMR, cmr.type);
        // The CMR name takes the number after "nr" and leaves the order number out.
        assertEquals("CMR_ABC12345_" + day, cmr.suggestedBaseName);

        DocumentRecognizer.Result receipt = DocumentRecognizer.recognize(
            "PARAGON FISKALNY\nNIP 123-456-78-90\nWoda 2,50\nChleb 4,99\nSUMA PLN 7,49\nGotówka 10,00\nReszta 2,51",
            "ZL/2026/0501");
        assertEquals(DocumentRecognizer.TYPE_RECEIPT, receipt.type);
        // Slashes in the order number become underscores: ZL/2026/0501 gives ZL_2026_0501.
        assertEquals("Paragon_" + day + "_ZL_2026_0501", receipt.suggestedBaseName);

        DocumentRecognizer.Result invoice = DocumentRecognizer.recognize(
            "FAKTURA VAT nr 12/2026\nNIP 123-456-78-90\nSUMA 100,00 PLN\nVAT 23,00", "ZL/2026/0501");
        assertEquals(DocumentRecognizer.TYPE_UNKNOWN, invoice.type);
        assertFalse(invoice.certain());
        assertEquals("Dokument_" + day + "_ZL_2026_0501", invoice.suggestedBaseName);
    }

    @Test
    public void fileNameIsSafe() {
        // Polish letters fold to ASCII, the space becomes an underscore, and with JPG as the
        // second argument the .jpeg name ends in lowercase .jpg.
        assertEquals("Zaladunek_Lodz.jpg", DocumentRecognizer.fileName("Załadunek Łódź.jpeg", "JPG"));
        // A name made only of dots and slashes, with no type given, falls back to a dated generic
        // name ending in .pdf.
        assertEquals("Dokument_" + day + ".pdf", DocumentRecognizer.fileName("..//", null));
    }
}
