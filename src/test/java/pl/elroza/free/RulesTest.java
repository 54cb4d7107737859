/*
 * Checks, without an Android runtime, how Gateway counts the parts a text of a given length takes
 * under up to three step sizes, and how PhoneHelper normalizes numbers, finds country codes, maps
 * codes to countries, builds random strings, trims text and URL-encodes it.
 */
package pl.elroza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules that need no Android: message parts and phone numbers. */
public class RulesTest {
    @Test
    public void partsCountInTiers() {
        // Built with a step of 0, countParts answers -1 until setStepSize gives it a real step.
        Gateway gateway = new Gateway("Plus", 0, true);
        assertEquals(-1, gateway.countParts(10));
        gateway.setStepSize(160);
        assertEquals(0, gateway.countParts(0));
        assertEquals(1, gateway.countParts(160));
        // One character past a single 160 step spills into a second part.
        assertEquals(2, gateway.countParts(161));
        // Later parts are 153 long.
        gateway.setTier2Step(153);
        // With a 153 second step, two parts hold 160 + 153 = 313 characters, so 300 fits in two
        // and 314 needs a third.
        assertEquals(2, gateway.countParts(300));
        assertEquals(3, gateway.countParts(314));
        // From the third part on, 150.
        gateway.setTier3Step(150);
        // With a 150 third step, three parts hold 313 + 150 = 463, so 400 fits in three and 470
        // needs a fourth.
        assertEquals(3, gateway.countParts(400));
        assertEquals(4, gateway.countParts(470));
    }

    @Test
    public void phoneNumbersFollowTheirRules() {
        PhoneHelper phone = new PhoneHelper();
        // The plus sign, spaces and dashes are dropped, and null comes back as an empty string
        // rather than null.
        assertEquals("48600100200", phone.normalizeNumber("+48 600-100-200"));
        assertEquals("", phone.normalizeNumber(null));
        assertEquals("48", phone.findCountryCode("+48 600 100 200"));
        // A code is found with or without a leading plus, but a nine-digit local number has none
        // and gives null.
        assertEquals("44", phone.findCountryCode("442012345678"));
        assertEquals("1", phone.findCountryCode("12125550100"));
        assertNull(phone.findCountryCode("600100200"));
        assertEquals("PL", PhoneHelper.lookupCountry("48"));
        assertEquals("GB", PhoneHelper.lookupCountry("44"));
        assertNull(PhoneHelper.lookupCountry("999"));
        // The second flag gives upper-case hex, the third gives digits only, and with neither the
        // output is lower-case hex.
        assertTrue(PhoneHelper.randomString(32, true, false).matches("[0-9A-F]{32}"));
        assertTrue(PhoneHelper.randomString(27, false, false).matches("[0-9a-f]{27}"));
        assertTrue(PhoneHelper.randomString(9, false, true).matches("[0-9]{9}"));
        assertEquals("", PhoneHelper.sanitize(null));
        assertEquals("Ala ma", PhoneHelper.sanitize(" Ala ma\n"));
        // Text is sent as UTF-8 percent escapes, with a space written as a plus.
        assertEquals("za%C5%BC%C3%B3%C5%82%C4%87+%26+co%3F", PhoneHelper.encodeContent("zażółć & co?"));
    }
}
