package com.dravanex.checklist.helper;

/** Receives one text message, e.g. a scanned QR code or NFC tag (null when nothing was read). */
public interface MessageListener {
    void onMessage(String message);
}
