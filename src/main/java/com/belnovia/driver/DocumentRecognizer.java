/*
 * Sorts raw document text into a CMR consignment note, a fiscal receipt, or neither, and builds a
 * file base name from the result. recognize makes an upper-case copy with accents stripped and
 * adds keyword points to two separate scores. It picks a type only when one score clears its
 * threshold and leads the other by at least two. The file is then named with the CMR number when
 * one is found, or with the order reference otherwise. Every naming path ends in safePart. No
 * state is kept between calls; only the device's current date feeds into names.
 */
package com.belnovia.driver;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lightweight, offline document recognizer. */
final class DocumentRecognizer {
    static final String TYPE_CMR = "CMR";
    static final String TYPE_RECEIPT = "Paragon";
    /**
     * Besides naming a type, TYPE_UNKNOWN marks an unrecognised document, and Result.certain tests
     * for it.
     */
    static final String TYPE_UNKNOWN = "Dokument kierowcy";

    /**
     * Group 1 is the number after a CMR, "list przewozowy" or "consignment note" heading, at most
     * 24 characters later on the same line and past a "nr", "numer" or "number" word, which is
     * never taken as the number; it is run on the raw text so the original case and line breaks
     * are kept.
     */
    private static final Pattern CMR_NUMBER = Pattern.compile(
        "(?:\\bCMR\\b|LIST\\s+PRZEWOZOWY|CONSIGNMENT\\s+NOTE)[^\\n]{0,24}?(?:NUMER|NUMBER|NR|NO|N)?[\\s:#.-]*(?!(?:NUMER|NUMBER)\\b)\\b([A-Z0-9][A-Z0-9\\-/.]{3,24})",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Matches amounts such as 12,50 or 1234.99. It is run on the normalized text, where commas and
     * dots survive.
     */
    private static final Pattern PRICE = Pattern.compile("\\b\\d{1,5}[,.]\\d{2}\\b");
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT);

    /**
     * Keeps both raw scores next to the chosen type, so a caller can see how close the decision
     * was. confidence stays 0 when the type is unknown.
     */
    static final class Result {
        final String type;
        final int confidence;
        final String suggestedBaseName;
        final int cmrScore;
        final int receiptScore;
        Result(String type, int confidence, String suggestedBaseName, int cmrScore, int receiptScore) {
            this.type = type; this.confidence = confidence; this.suggestedBaseName = suggestedBaseName;
            this.cmrScore = cmrScore; this.receiptScore = receiptScore;
        }
        /**
         * A certain result always has a real confidence, because recognize only sets one together
         * with a type. The lowest possible values are 55 + 7 * 4 = 83 for CMR and 55 + 8 * 3 = 79
         * for a receipt.
         */
        boolean certain() { return !TYPE_UNKNOWN.equals(type); }
    }

    private DocumentRecognizer() {}

    /**
     * Null text is treated as empty. Empty text scores 0 on both sides and yields the unknown
     * type, named Dokument_<day>_<order>.
     */
    static Result recognize(String rawText, String orderRef) {
        String text = rawText == null ? "" : rawText.trim();
        String normalized = normalize(text);

        int cmr = 0; int receipt = 0;
        // Padding with spaces means CMR only counts as a whole word in the middle of the text, or
        // as the first word. A text that ends in CMR, or is just CMR, earns nothing here.
        if (contains(normalized, " CMR ") || normalized.startsWith("CMR ")) cmr += 7;
        if (any(normalized, "CONSIGNMENT NOTE", "LETTRE DE VOITURE", "FRACHTBRIEF", "LIST PRZEWOZOWY")) cmr += 5;
        cmr += keywordPoints(normalized, "NADAWCA", "SENDER", "ABSENDER", "ODBIORCA", "CONSIGNEE", "EMPFANGER",
            "PRZEWOZNIK", "CARRIER", "FRACHTFUHRER", "MIEJSCE PRZEZNACZENIA", "PLACE OF DELIVERY",
            "TOWAR", "GOODS", "WAGA BRUTTO", "GROSS WEIGHT");
        // Runs on the trimmed raw text rather than the normalized copy, so line breaks and
        // original characters are still there for the pattern.
        if (CMR_NUMBER.matcher(text).find()) cmr += 3;

        // The full heading stacks with the single-word checks below: PARAGON FISKALNY gives 8 + 4
        // + 3 = 15 before any other points.
        if (any(normalized, "PARAGON FISKALNY", "FISCAL RECEIPT")) receipt += 8;
        if (containsWord(normalized, "PARAGON")) receipt += 4;
        if (containsWord(normalized, "FISKALNY")) receipt += 3;
        // keywordPoints caps each list at 7, so keyword hits add at most 7 to either score.
        // Matching is by substring, so a short keyword also counts inside a longer word.
        receipt += keywordPoints(normalized, "NIP", "SUMA", "TOTAL", "PTU", "VAT", "GOTOWKA",
            "KARTA", "SPRZEDAZ", "KASA", "RESZTA", "PLN");
        Matcher price = PRICE.matcher(normalized);
        int prices = 0;
        while (price.find() && prices < 4) prices++;
        receipt += prices;
        // Invoice wording lowers the receipt score, which can push it under 8 or below the lead it
        // needs over the CMR score.
        if (any(normalized, "FAKTURA VAT", "INVOICE")) receipt -= 5;

        String type = TYPE_UNKNOWN;
        int confidence = 0;
        // Each type needs its own minimum plus a lead of two over the other score. Example: a CMR
        // heading (7), CONSIGNMENT NOTE (5) and four keywords give cmr = 16. Against receipt = 3
        // this is a CMR with confidence min(99, 55 + 64) = 99.
        if (cmr >= 7 && cmr >= receipt + 2) {
            type = TYPE_CMR; confidence = Math.min(99, 55 + cmr * 4);
        } else if (receipt >= 8 && receipt >= cmr + 2) {
            type = TYPE_RECEIPT; confidence = Math.min(99, 55 + receipt * 3);
        }

        // The date comes from the device clock at call time, not from the document.
        String day = LocalDate.now().format(FILE_DATE);
        String safeOrderRef = safePart(orderRef, "zlecenie");
        // A CMR number is looked for only once the text has been classed as CMR. If none is found,
        // the order reference is used instead.
        String identity = TYPE_CMR.equals(type) ? extractCmrNumber(text) : "";
        if (identity.isEmpty()) identity = safeOrderRef;
        String suggested;
        if (TYPE_CMR.equals(type)) suggested = "CMR_" + identity + "_" + day;
        else suggested = suggestedBaseName(type, safeOrderRef);
        // safePart runs again so that the CMR name, which contains an extracted number, gets the
        // same character filter and 80-character limit.
        return new Result(type, confidence, safePart(suggested, "Dokument_" + day), cmr, receipt);
    }

    /**
     * recognize calls this for receipts and unknown documents. Its own CMR branch uses the order
     * reference rather than a CMR number and puts the date last, while receipts and other
     * documents put the date before the order.
     */
    static String suggestedBaseName(String type, String orderRef) {
        String day = LocalDate.now().format(FILE_DATE);
        String order = safePart(orderRef, "zlecenie");
        if (TYPE_CMR.equals(type)) return "CMR_" + order + "_" + day;
        if (TYPE_RECEIPT.equals(type)) return "Paragon_" + day + "_" + order;
        return "Dokument_" + day + "_" + order;
    }

    /**
     * The extension is lower-cased, stripped to letters and digits, and defaults to pdf. A
     * trailing 2-5 character extension on the base is removed first. Example: base CMR_A1.jpg with
     * extension PNG gives CMR_A1.png.
     */
    static String fileName(String baseName, String extension) {
        String ext = (extension == null ? "" : extension.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
        if (ext.isEmpty()) ext = "pdf";
        String base = safePart(baseName != null ? baseName.replaceFirst("(?i)\\.[a-z0-9]{2,5}$", "") : "", "Dokument_" + LocalDate.now().format(FILE_DATE));
        return base + "." + ext;
    }

    /**
     * Only the first match is used. A heading word caught as the number is rejected and yields an
     * empty string, so the caller falls back to the order reference.
     */
    private static String extractCmrNumber(String raw) {
        Matcher m = CMR_NUMBER.matcher(raw == null ? "" : raw);
        if (!m.find()) return "";
        String value = m.group(1);
        if (value == null || value.matches("(?i)^(NOTE|LIST|DOCUMENT|NADAWCA|SENDER)$")) return "";
        return safePart(value, "");
    }

    /**
     * Counts distinct keywords present, not how often they occur, and caps the total at 7.
     */
    private static int keywordPoints(String text, String... words) {
        int score = 0;
        for (String word : words) if (contains(text, word)) score++;
        return Math.min(score, 7);
    }

    private static boolean any(String text, String... values) {
        for (String value : values) if (contains(text, value)) return true;
        return false;
    }

    /**
     * Padding both sides with spaces makes only whole space-separated tokens match. Commas and
     * dots stay after normalize, so PARAGON, would not count.
     */
    private static boolean containsWord(String text, String word) {
        return (" " + text + " ").contains(" " + word + " ");
    }

    private static boolean contains(String text, String value) {
        return text != null && text.contains(value);
    }

    /**
     * NFD decomposition followed by removing marks strips most diacritics. Ł and Ø do not
     * decompose, so they are mapped by hand after upper-casing. Anything other than A-Z, digits,
     * comma, dot, slash, space and dash becomes a space, and whitespace runs collapse, so line
     * breaks disappear.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").toUpperCase(Locale.ROOT).replace('Ł', 'L').replace('Ø', 'O')
            .replaceAll("[^A-Z0-9,./ -]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Unlike normalize, this keeps letter case, and maps both forms of Ł by hand. Each run of
     * disallowed characters becomes one underscore, and leading or trailing _ . - are trimmed.
     * Example: Zlecenie 12/A becomes Zlecenie_12_A.
     */
    static String safePart(String value, String fallback) {
        String output = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").replace('Ł', 'L').replace('ł', 'l')
            .replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("_+", "_")
            .replaceAll("^[_.-]+|[_.-]+$", "");
        // After cutting to 80 characters, separators left at the new end are trimmed again, so the
        // result can be shorter than 80.
        if (output.length() > 80) output = output.substring(0, 80).replaceAll("[_.-]+$", "");
        return output.isEmpty() ? fallback : output;
    }
}
