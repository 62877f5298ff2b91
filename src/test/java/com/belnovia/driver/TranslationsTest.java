/*
 * Translations.get returns Polish text in English or Ukrainian, while the language code de and
 * text missing from the dictionary return the input unchanged.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranslationsTest {
    @Test
    public void polishKeyGivesTheChosenLanguageAndUnknownTextStays() {
        assertEquals("Vehicle location", Translations.get("en", "Lokalizacja pojazdu"));
        assertEquals("Геолокація автомобіля", Translations.get("uk", "Lokalizacja pojazdu"));
        assertEquals("Lokalizacja pojazdu", Translations.get("de", "Lokalizacja pojazdu"));
        assertEquals("Tekst spoza słownika", Translations.get("en", "Tekst spoza słownika"));
    }
}
