package com.belnovia.driver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * One driver card (DDD) download over the tachograph's download channel, in the message form of
 * the EU tachograph data downloading protocol (KWP 2000 based): FMT, TGT, SRC, an optional LEN,
 * the data field (SID and its data) and CS. The phone (0xF0) is master, the vehicle unit (0xEE)
 * answers. Each call of accept takes one whole response and gives the next request, or null when
 * nothing is to be sent.
 */
final class TachographCardDownload {
    static final UUID SERVICE = UUID.fromString("5a1c0d00-7e3b-4c1a-9d62-3f0b8c4e7a10");
    static final UUID FIFO = UUID.fromString("5a1c0d01-7e3b-4c1a-9d62-3f0b8c4e7a10");
    static final UUID CREDITS = UUID.fromString("5a1c0d02-7e3b-4c1a-9d62-3f0b8c4e7a10");

    private static final int VEHICLE_UNIT = 0xEE;
    private static final int EQUIPMENT = 0xF0;
    /** Largest data field; a response sub-message of this length is followed by another one. */
    private static final int MAX_DATA_FIELD = 255;
    /** Transfer request parameter for a card download; the byte after it selects slot 1. */
    private static final int CARD_DOWNLOAD = 0x06;
    private static final int MAX_RETRIES = 3;

    private final ByteArrayOutputStream card = new ByteArrayOutputStream();
    private String phase = "not_started";
    private String error;
    private byte[] lastRequest;
    private boolean pending;
    private boolean complete;
    private int retries;
    /** Counter of the last sub-message taken into the file; 0 until the first one. */
    private int counter;

    /** Opens the exchange: the first request is Start Diagnostic Session. */
    byte[] start() {
        phase = "diagnostic_session";
        return request(0x10, 0x81);
    }

    byte[] accept(final byte[] response) {
        if (!active() || !pending) return null;
        final byte[] data = decode(response);
        if (data == null || data.length == 0) {
            fail("download_bad_checksum");
            return null;
        }
        if ((response[1] & 0xff) != EQUIPMENT || (response[2] & 0xff) != VEHICLE_UNIT) {
            fail("download_bad_address");
            return null;
        }
        final int service = data[0] & 0xff;
        if (service == 0x7f) {
            // 0x78: request correctly received, response pending; the answer still comes.
            if (data.length >= 3 && (data[2] & 0xff) == 0x78) return null;
            fail(String.format(Locale.ROOT, "download_negative_%02x_%02x",
                data.length > 1 ? data[1] & 0xff : 0, data.length > 2 ? data[2] & 0xff : 0));
            return null;
        }
        retries = 0;
        switch (phase) {
            case "diagnostic_session":
                if (service != 0x50) break;
                phase = "start_communication";
                return request(0x81);
            case "start_communication":
                if (service != 0xC1) break;
                phase = "request_upload";
                // Data format 0, memory address 0, size unknown (all ones).
                return request(0x35, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, 0xFF);
            case "request_upload":
                if (service != 0x75) break;
                phase = "card_data";
                return request(0x36, CARD_DOWNLOAD, 0x01);
            case "card_data":
                if (service != 0x76 || data.length < 2 || (data[1] & 0xff) != CARD_DOWNLOAD) break;
                return cardData(data);
            case "transfer_exit":
                if (service != 0x77) break;
                phase = "stop_communication";
                return request(0x82);
            case "stop_communication":
                if (service != 0xC2) break;
                phase = "complete";
                pending = false;
                complete = true;
                return null;
            default:
                break;
        }
        fail(String.format(Locale.ROOT, "download_unexpected_response_%02x", service));
        return null;
    }

    /**
     * A first data field shorter than 255 bytes is the whole card file. Otherwise the file comes
     * as sub-messages 0x76, the parameter, a big-endian counter from 1 and data; each one is
     * acknowledged, and a shorter one (possibly empty) is the last. A repeat of the last counter
     * is acknowledged again without taking its data twice; any other counter ends the download.
     */
    private byte[] cardData(final byte[] data) {
        if (counter == 0 && data.length < MAX_DATA_FIELD) {
            card.write(data, 2, data.length - 2);
            return exit();
        }
        if (data.length < 4) {
            fail("download_bad_message");
            return null;
        }
        final int received = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        if (received == counter && counter > 0) return acknowledge(received);
        if (received != counter + 1) {
            fail("download_counter_gap");
            return null;
        }
        counter = received;
        card.write(data, 4, data.length - 4);
        // The last sub-message needs no acknowledgement: Request Transfer Exit follows it.
        return data.length < MAX_DATA_FIELD ? exit() : acknowledge(received);
    }

    private byte[] acknowledge(final int value) {
        return request(0x83, CARD_DOWNLOAD, (value >> 8) & 0xff, value & 0xff);
    }

    private byte[] exit() {
        phase = "transfer_exit";
        return request(0x37);
    }

    /** The last request once more while its response is awaited, at most three times. */
    byte[] retryAcknowledgement() {
        if (!active() || !pending || lastRequest == null || retries >= MAX_RETRIES) return null;
        retries++;
        return lastRequest.clone();
    }

    boolean active() { return !"not_started".equals(phase) && !complete && error == null; }

    boolean pending() { return pending && active(); }

    boolean complete() { return complete; }

    String phase() { return phase; }

    String error() { return error; }

    /** Ends the download; the first reason given is kept. */
    void fail(final String reason) {
        if (error == null && !complete) error = reason == null || reason.isEmpty() ? "download_failed" : reason;
        pending = false;
    }

    int size() { return card.size(); }

    byte[] data() { return card.toByteArray(); }

    /**
     * The data field of a whole message, or null when its length or checksum is wrong. FMT 0x80
     * alone means the length is in LEN; otherwise its low six bits are the length.
     */
    static byte[] decode(final byte[] message) {
        if (message == null || message.length < 5 || (message[0] & 0xc0) != 0x80) return null;
        int length = message[0] & 0x3f;
        int offset = 3;
        if (length == 0) {
            length = message[3] & 0xff;
            offset = 4;
        }
        if (length == 0 || message.length != offset + length + 1) return null;
        if (checksum(message) != (message[message.length - 1] & 0xff)) return null;
        return Arrays.copyOfRange(message, offset, offset + length);
    }

    /**
     * Builds a request to the vehicle unit. Start Communication uses the short form (length in
     * FMT) as the protocol asks; all others carry LEN.
     */
    private byte[] request(final int... field) {
        final boolean shortForm = field.length == 1 && field[0] == 0x81;
        final int offset = shortForm ? 3 : 4;
        final byte[] message = new byte[offset + field.length + 1];
        message[0] = (byte) (shortForm ? 0x80 | field.length : 0x80);
        message[1] = (byte) VEHICLE_UNIT;
        message[2] = (byte) EQUIPMENT;
        if (!shortForm) message[3] = (byte) field.length;
        for (int index = 0; index < field.length; index++) message[offset + index] = (byte) field[index];
        message[message.length - 1] = (byte) checksum(message);
        lastRequest = message;
        pending = true;
        retries = 0;
        return message.clone();
    }

    /** CS: the 8-bit sum of every byte before the last one. */
    private static int checksum(final byte[] message) {
        int sum = 0;
        for (int index = 0; index < message.length - 1; index++) sum += message[index] & 0xff;
        return sum & 0xff;
    }
}
