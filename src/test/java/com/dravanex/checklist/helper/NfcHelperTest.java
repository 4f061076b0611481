/*
 * Checks what NfcHelper.readText takes from an NDEF message as an object's code. It reads the
 * first record only: for a text record, the text without its language code in UTF-8 or UTF-16; for
 * a URI record, the full URI; for a text/plain MIME record, the payload. Any other MIME type gives
 * null. toHex is also checked, since it turns bytes into a hex string.
 */
package com.dravanex.checklist.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** What NfcHelper reads from a tag's NDEF message as the object's code. */
@RunWith(RobolectricTestRunner.class)
public class NfcHelperTest {

    @Test
    public void readsTheTextOfTheFirstRecordWithoutItsLanguageCode() {
        // The second record, with different text, shows that only the first record is read.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("de", "R-007"), NdefRecord.createTextRecord("en", "other"));
        assertEquals("R-007", NfcHelper.readText(message));

        // UTF-16 text: the status byte's high bit, then a language code of two bytes
        byte[] text = "Regal 7".getBytes(StandardCharsets.UTF_16);
        // Java's UTF_16 encoding begins with a two-byte byte order mark, so the text takes 2 + 7 ×
        // 2 = 16 bytes and the payload 3 + 16 = 19.
        byte[] payload = new byte[3 + text.length];
        payload[0] = (byte) 0x82;
        payload[1] = 'd';
        payload[2] = 'e';
        System.arraycopy(text, 0, payload, 3, text.length);
        // The record is built by hand because createTextRecord always writes UTF-8; the empty id
        // leaves the record without an id.
        NdefRecord utf16 = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
        assertEquals("Regal 7", NfcHelper.readText(new NdefMessage(utf16)));
    }

    @Test
    public void readsUriAndPlainTextRecordsAndNothingElse() {
        assertEquals("https://example.org/R-007", NfcHelper.readText(new NdefMessage(NdefRecord.createUri("https://example.org/R-007"))));
        assertEquals("R-008", NfcHelper.readText(new NdefMessage(NdefRecord.createMime("text/plain", "R-008".getBytes(StandardCharsets.UTF_8)))));
        // A MIME record that is not text/plain yields null instead of its raw bytes.
        assertNull(NfcHelper.readText(new NdefMessage(NdefRecord.createMime("image/png", new byte[]{1, 2}))));
        // Each byte becomes two upper-case hex digits, with a leading zero kept, so 4 gives 04 and
        // -1 gives FF.
        assertEquals("04A1FF", NfcHelper.toHex(new byte[]{4, (byte) 0xA1, (byte) 0xFF}));
    }
}
