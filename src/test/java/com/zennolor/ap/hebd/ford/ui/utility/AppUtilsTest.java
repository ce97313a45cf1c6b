/*
 * Checks AppUtils' static helpers against worked values: iCal-style timestamps and their zones,
 * DLNA durations and clock texts, hex and hash helpers, AES sealing of stored text, the
 * User-Agent, and title validation. Each test calls the methods directly. The only Android piece
 * used is the application context that getUserAgent reads.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The real logic of AppUtils that the cloud requests, guide, player and title edits rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void iCalStampsAreReadInTheirZoneOrJapanTimeAndOtherFormsRefused() {
        long utc = 1700000000000L; // 2023-11-14 22:13:20 UTC
        assertEquals(utc, AppUtils.parseTimestampMillis("20231114T221320Z"));
        // +0900 is nine hours ahead of UTC, so 07:13:20 on the 15th is 22:13:20 on the 14th in
        // UTC.
        assertEquals(utc, AppUtils.parseTimestampMillis("20231115T071320+0900"));
        // P0900 is read the same way as +0900.
        assertEquals(utc, AppUtils.parseTimestampMillis("20231115T071320P0900"));
        // With no zone the stamp is taken as Japan time (+0900), so it gives the same instant.
        assertEquals(utc, AppUtils.parseTimestampMillis("20231115T071320"));
        // M0500 is five hours behind UTC: 17:13:20 plus 5 h is 22:13:20, the same instant.
        assertEquals(utc, AppUtils.parseTimestampMillis("20231114T171320M0500"));
        // Formatting writes the instant back in +0900 form.
        assertEquals("20231115T071320+0900", AppUtils.formatIsoTimestamp(utc));
        // A plain date-time text is taken as Japan time and written back with the +0900 offset.
        assertEquals("20231115T071320+0900", AppUtils.formatIcalTimestamp("2023-11-15 07:13:20"));
        // The compact form drops the T and the zone and keeps the local digits.
        assertEquals("20231115071320", AppUtils.formatDateTimeCompact("20231115T071320+0900"));
        // Each of these must be refused with IllegalArgumentException: one digit short, a wrong
        // separator, an unknown zone letter X, and month 13.
        for (String bad : new String[] {"2023111507132", "20231115X071320", "20231115T071320X0900", "20231315T071320"}) {
            try {
                AppUtils.parseTimestampMillis(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A text that does not fit the pattern gives null rather than an exception.
        assertNull(AppUtils.parseDate("15/11", "yyyyMMdd"));
        // The Calendar's fields are packed as yyyyMMddHHmmss digits: 20231115 × 1000000 + 071320 =
        // 20231115071320.
        assertEquals(20231115L * 1000000 + 71320, AppUtils.toDateTimeLong(AppUtils.parseCalendar("20231115071320")));
    }

    @Test
    public void dlnaDurationsAndClockTexts() {
        // One hour, two minutes and 3.5 s: 3600000 + 120000 + 3500 = 3723500 ms.
        assertEquals(3723500, AppUtils.parseDurationMs("1:02:03.500"));
        // Two fields are read as minutes and seconds: 2 × 60000 + 5000 = 125000.
        assertEquals(125000, AppUtils.parseDurationMs("02:05"));
        // Text that is not a duration gives 0, and so does null on the next line.
        assertEquals(0, AppUtils.parseDurationMs("NOT_IMPLEMENTED"));
        assertEquals(0, AppUtils.parseDurationMs(null));
        assertEquals("1:02:03.500", AppUtils.formatDuration(3723500));
        // HHmmss digits: 1 h + 2 min + 3 s = 3723 s; the four-digit form below is not accepted and
        // gives 0.
        assertEquals(3723, AppUtils.parseTimeOfDaySeconds("010203"));
        assertEquals(0, AppUtils.parseTimeOfDaySeconds("0102"));
        // Under an hour no hour field is written; from an hour up, the hour leads.
        assertEquals("2:05", AppUtils.formatDurationMs(125000));
        assertEquals("1:02:03", AppUtils.formatDurationMs(3723000));
        // A negative time keeps its sign in front of a full h:mm:ss clock.
        assertEquals("-0:00:05", AppUtils.formatSecondsClock(-5000));
    }

    @Test
    public void hexAndHashesAreTheStandardDigests() {
        byte[] bytes = {0, 15, -1, 127};
        // -1 is written as ff, so bytes are treated as unsigned, each written as two lowercase
        // digits.
        assertEquals("000fff7f", AppUtils.toHex(bytes));
        assertArrayEquals(bytes, AppUtils.hexToBytes("000fff7f"));
        // hashSha1 gives the lowercase hex of the standard SHA-1 digest of abc.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AppUtils.hashSha1("abc"));
        String once = AppUtils.hashSha256Iterated("abc", 1);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", once);
        // Two rounds equal one round applied to the first round's hex output, so each round hashes
        // the previous round's hex text.
        assertEquals(AppUtils.hashSha256Iterated(once, 1), AppUtils.hashSha256Iterated("abc", 2));
        assertNotEquals(AppUtils.hashWithSalt("pw"), AppUtils.hashWithSalt("pw2"));
        assertEquals(891568578L, AppUtils.checksum("abc"));
    }

    @Test
    public void storedSecretsComeBackOnlyFromTheirOwnSealing() {
        String sealed = AppUtils.encryptAes("one-time key");
        // Sealing the same text twice gives different results, so the output is not a fixed
        // function of the text.
        assertNotEquals(sealed, AppUtils.encryptAes("one-time key"));
        assertEquals("one-time key", AppUtils.decryptAes(sealed));
        // Text that this class did not seal opens to null rather than throwing.
        assertNull(AppUtils.decryptAes("bm90IHNlYWxlZCBhdCBhbGwgYnkgdGhpcyBhcHA="));
        assertNull(AppUtils.encryptAes(null));
    }

    @Test
    public void theUserAgentEndsWithTheAppsNameAndVersion() {
        String agent = AppUtils.getUserAgent(RuntimeEnvironment.getApplication());
        // The agent must end with a space, a name without spaces, a slash, and a version that
        // starts with a digit.
        assertTrue(agent, agent.matches(".* \\S+/[0-9][^ ]*"));
        assertTrue(agent.endsWith(AppUtils.getUserAgentSuffix(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void aTitleIsRefusedWhenTooLongOrHoldingACharacterTheRecorderCannotStore() {
        StringBuilder message = new StringBuilder();
        assertEquals(0, AppUtils.validateTitle("Morning news", 40, message));
        // Six characters against a limit of 5 give code 1, and the message must name the limit.
        assertEquals(1, AppUtils.validateTitle("abcdef", 5, message));
        assertTrue(message.toString(), message.toString().contains("5"));
        message.setLength(0);
        // The emoji after ab gives code 2, and the message must hold 3, the place of that
        // character counted from 1.
        assertEquals(2, AppUtils.validateTitle("ab\uD83D\uDE00", 40, message));
        assertTrue(message.toString(), message.toString().contains("3"));
        // The index is 0-based: the exclamation mark in ab! sits at 2.
        assertEquals(2, AppUtils.findInvalidCharIndex("ab!"));
        // Katakana, a space and a digit are all accepted, so noErrorIndex comes back.
        assertEquals(AppUtils.noErrorIndex, AppUtils.findInvalidCharIndex("ニュース 7"));
    }
}
