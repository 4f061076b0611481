package com.dravanex.checklist.helper;

import android.content.DialogInterface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads one NFC tag while the screen is in front (the reader mode of NfcAdapter) and hands its
 * text to a listener, as QrScannerLauncher does with a QR code. A dialog asks the user to hold
 * the tag to the device; cancelling it stops reading. The text is that of the tag's first NDEF
 * record (text, URI or text/* MIME); a tag without NDEF content gives its id in hex.
 */
public class NfcHelper {

    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;

    private static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = new Logger(NfcHelper.class);
        }
        return logger;
    }

    /**
     * Starts reading. The listener gets the tag's text on the main thread; nothing when the user
     * cancels. Without NFC (no adapter, or switched off) a message says so and nothing is read.
     */
    public static void startScan(final ChecklistActivity activity, final MessageListener listener) {
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(activity, activity.getResources().getString(StringIds.nfc_handle_message), Toast.LENGTH_LONG).show();
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(StringIds.nfc_dialog_title)
                .setMessage(StringIds.nfc_dialog_message)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                stopReading(adapter, activity);
            }
        });

        adapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                final String text = readTag(tag);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // only the first tag counts: dismissing stops the reader mode
                        if (!dialog.isShowing()) {
                            return;
                        }
                        dialog.dismiss();
                        if (text == null || text.isEmpty()) {
                            Toast.makeText(activity, activity.getResources().getString(StringIds.nfc_empty_message), Toast.LENGTH_LONG).show();
                            return;
                        }
                        listener.onMessage(text);
                    }
                });
            }
        }, READER_FLAGS, null);
        dialog.show();
    }

    private static void stopReading(NfcAdapter adapter, ChecklistActivity activity) {
        try {
            adapter.disableReaderMode(activity);
        } catch (Exception e) {
            // the screen may already be gone, which ends the reader mode as well
            getLogger().warn("disableReaderMode", e);
        }
    }

    /** The tag's text: its NDEF content, else its id in hex; null when neither can be read. */
    static String readTag(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                // the message read when the tag was discovered; else read it now
                NdefMessage message = ndef.getCachedNdefMessage();
                if (message == null) {
                    ndef.connect();
                    message = ndef.getNdefMessage();
                }
                String text = readText(message);
                if (text != null) {
                    return text;
                }
            } catch (Exception e) {
                getLogger().warn("readTag", e);
            } finally {
                try {
                    if (ndef.isConnected()) {
                        ndef.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return toHex(tag.getId());
    }

    /**
     * The text of the message's first record: a well-known text record (status byte with the
     * encoding bit and the length of the language code, then the code, then the text), a URI
     * record, or a text/* MIME record. null for an empty message or another kind of record.
     */
    public static String readText(NdefMessage message) {
        if (message == null || message.getRecords().length == 0) {
            return null;
        }
        NdefRecord record = message.getRecords()[0];
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            if (payload.length == 0) {
                return null;
            }
            Charset charset = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
            int languageLength = payload[0] & 0x3F;
            int start = 1 + languageLength;
            if (start > payload.length) {
                return null;
            }
            return new String(payload, start, payload.length - start, charset);
        }
        if (record.toUri() != null) {
            return record.toUri().toString();
        }
        if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA
                && new String(record.getType(), StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT).startsWith("text/")) {
            return new String(payload, StandardCharsets.UTF_8);
        }
        return null;
    }

    static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }
}
