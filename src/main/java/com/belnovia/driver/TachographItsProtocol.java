/*
 * Builds request bytes for reading 16-bit data identifiers (DIDs) and for a session routine,
 * splits outgoing messages into numbered packets and joins incoming packets back into whole
 * messages. Replies are parsed into Response objects and folded into a Snapshot, which decodes
 * activity, card presence, speed, odometer, durations and counts from the stored bytes. A caller
 * frames a readDidRequest with frame and feeds each received packet to Reassembler.accept. It
 * passes each finished message to parseResponse together with the DID it asked for, then applies
 * the result to a Snapshot. Reassembler and Snapshot hold mutable state between calls.
 */
package com.belnovia.driver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Only static helpers and nested types live here; the private constructor keeps the class from
 * being instantiated.
 */
final class TachographItsProtocol {
    /**
     * Each identifier is 16 bits and is sent high byte first by readDidRequest.
     */
    static final int DID_DRIVER1_TIME_RELATED_STATE = 0xF906;
    static final int DID_DRIVER1_WORKING_STATE = 0xF903;
    static final int DID_OUT_OF_SCOPE = 0xF936;
    static final int DID_DRIVER1_CARD_PRESENT = 0xF907;
    static final int DID_SPEED = 0xF902;
    static final int DID_ODOMETER = 0xF912;

    static final int DID_DRIVER1_CONTINUOUS_DRIVING = 0xF923;
    static final int DID_DRIVER1_CUMULATIVE_BREAK = 0xF925;
    static final int DID_DRIVER1_CURRENT_ACTIVITY_DURATION = 0xF927;
    static final int DID_DRIVER1_DAILY_DRIVING = 0xF99A;
    static final int DID_DRIVER1_WEEKLY_DRIVING = 0xF99B;
    static final int DID_DRIVER1_TWO_WEEK_DRIVING = 0xF938;

    static final int DID_DRIVER1_REMAINING_CURRENT_DRIVING = 0xF9AD;
    static final int DID_DRIVER1_REMAINING_WEEK = 0xF9B1;
    static final int DID_DRIVER1_REMAINING_TWO_WEEKS = 0xF9B3;
    static final int DID_DRIVER1_TIME_UNTIL_BREAK = 0xF9C2;
    static final int DID_DRIVER1_REMAINING_SHIFT = 0xF9AF;
    static final int DID_DRIVER1_UNINTERRUPTED_REST = 0xF9A2;

    static final int DID_DRIVER1_MINIMUM_DAILY_REST = 0xF9A3;
    static final int DID_DRIVER1_MINIMUM_WEEKLY_REST = 0xF9A4;
    static final int DID_DRIVER1_MAXIMUM_DAILY_PERIOD = 0xF9A5;
    static final int DID_DRIVER1_MAXIMUM_DAILY_DRIVING = 0xF9A6;
    static final int DID_DRIVER1_REDUCED_DAILY_RESTS = 0xF9AB;
    static final int DID_DRIVER1_TIME_UNTIL_DAILY_REST = 0xF99C;
    static final int DID_DRIVER1_TIME_UNTIL_WEEKLY_REST = 0xF9A1;

    static final int DID_DRIVER1_COMPENSATION_LAST_WEEK = 0xF9C7;
    static final int DID_DRIVER1_COMPENSATION_TWO_WEEKS_AGO = 0xF9C9;
    static final int DID_DRIVER1_COMPENSATION_THREE_WEEKS_AGO = 0xF9CB;
    static final int DID_DRIVER1_END_DAILY_REST = 0xF997;
    static final int DID_DRIVER1_END_WEEKLY_REST = 0xF998;
    static final int DID_DRIVER1_ADDITIONAL_INFORMATION = 0xF9CD;
    static final int DID_PRIVATE_DATA_CONSENT = 0xF9DB;

    /**
     * Holds all 32 DID constants declared above, each once.
     */
    static final int[] LIVE_DIDS = {
            DID_DRIVER1_CARD_PRESENT,
            DID_DRIVER1_WORKING_STATE,
            DID_OUT_OF_SCOPE,
            DID_DRIVER1_TIME_RELATED_STATE,
            DID_DRIVER1_CONTINUOUS_DRIVING,
            DID_DRIVER1_CUMULATIVE_BREAK,
            DID_DRIVER1_CURRENT_ACTIVITY_DURATION,
            DID_DRIVER1_DAILY_DRIVING,
            DID_DRIVER1_WEEKLY_DRIVING,
            DID_DRIVER1_TWO_WEEK_DRIVING,
            DID_ODOMETER,
            DID_DRIVER1_REMAINING_CURRENT_DRIVING,
            DID_DRIVER1_REMAINING_WEEK,
            DID_DRIVER1_REMAINING_TWO_WEEKS,
            DID_DRIVER1_TIME_UNTIL_BREAK,
            DID_DRIVER1_REMAINING_SHIFT,
            DID_DRIVER1_UNINTERRUPTED_REST,
            DID_DRIVER1_MINIMUM_DAILY_REST,
            DID_DRIVER1_MINIMUM_WEEKLY_REST,
            DID_DRIVER1_MAXIMUM_DAILY_PERIOD,
            DID_DRIVER1_MAXIMUM_DAILY_DRIVING,
            DID_DRIVER1_REDUCED_DAILY_RESTS,
            DID_DRIVER1_TIME_UNTIL_DAILY_REST,
            DID_DRIVER1_TIME_UNTIL_WEEKLY_REST,
            DID_DRIVER1_COMPENSATION_LAST_WEEK,
            DID_DRIVER1_COMPENSATION_TWO_WEEKS_AGO,
            DID_DRIVER1_COMPENSATION_THREE_WEEKS_AGO,
            DID_DRIVER1_END_DAILY_REST,
            DID_DRIVER1_END_WEEKLY_REST,
            DID_DRIVER1_ADDITIONAL_INFORMATION,
            DID_PRIVATE_DATA_CONSENT,
            DID_SPEED
    };

    static final UUID DIAGNOSTICS_SERVICE =
            UUID.fromString("fa213def-aef4-475c-bcea-0a8d69073efc");
    static final UUID DIAGNOSTICS_FIFO =
            UUID.fromString("e413960c-75ba-4ca9-8a67-99bc052a1b13");
    static final UUID DIAGNOSTICS_CREDITS =
            UUID.fromString("e168d1a6-304f-42b4-ab96-4cd1d4efebd9");

    private TachographItsProtocol() {}

    /**
     * Service byte 0x22 followed by the DID, big-endian, with only the low 16 bits kept. For
     * example 0xF902 gives 22 F9 02.
     */
    static byte[] readDidRequest(int did) {
        return new byte[] {
                0x22,
                (byte) (did >>> 8),
                (byte) did
        };
    }

    /**
     * Four bytes: 0x31, then sub-function 0x01 when reset is set or 0x03 otherwise, then the fixed
     * pair F2 11.
     */
    static byte[] rhmiSessionRequest(boolean reset) {
        byte subFunction = reset ? (byte) 0x01 : (byte) 0x03;
        return new byte[] { 0x31, subFunction, (byte) 0xF2, 0x11 };
    }

    /**
     * Accepts only a five-byte reply echoing 71 03 F2 11, so a reply to the reset form
     * (sub-function 0x01) never matches. It returns the fifth byte when it is one of the six
     * listed codes; any other code gives null.
     */
    static Integer rhmiSessionStatus(byte[] value) {
        if (value == null || value.length != 5
                || value[0] != 0x71
                || value[1] != 0x03
                || (value[2] & 0xFF) != 0xF2
                || value[3] != 0x11) return null;
        int result = value[4] & 0xFF;
        if (result == 0x00 || result == 0x01 || result == 0x10
                || result == 0x20 || result == 0x21 || result == 0x2F) {
            return result;
        }
        return null;
    }

    /**
     * Each packet is a two-byte header plus data. Byte 0 holds the packet count on the first
     * packet and 0 on the rest, and byte 1 is the sequence number starting at 1. Data per packet
     * is packetSize - 5, at least 1. For example, a 40-byte payload with packetSize 20 gives 15
     * bytes per packet, so three packets carry 15, 15 and 10 bytes. A null or empty payload yields
     * one header-only packet [01 01].
     */
    static List<byte[]> frame(byte[] payload, int packetSize) {
        if (payload == null) payload = new byte[0];
        int dataPerPacket = Math.max(1, packetSize - 5);
        int packetCount = Math.max(1, (payload.length + dataPerPacket - 1) / dataPerPacket);
        // The count must fit in the single header byte.
        if (packetCount > 255) {
            throw new IllegalArgumentException("ITS message is too large");
        }
        List<byte[]> packets = new ArrayList<>(packetCount);
        int offset = 0;
        for (int sequence = 1; sequence <= packetCount; sequence++) {
            int length = Math.min(dataPerPacket, payload.length - offset);
            if (payload.length == 0) length = 0;
            byte[] packet = new byte[2 + length];
            packet[0] = sequence == 1 ? (byte) packetCount : 0;
            packet[1] = (byte) sequence;
            if (length > 0) System.arraycopy(payload, offset, packet, 2, length);
            packets.add(packet);
            offset += length;
        }
        return packets;
    }

    /**
     * Returns null for empty input, for any other service byte, and for replies shorter than three
     * bytes.
     */
    static Response parseResponse(byte[] value, int requestedDid) {
        if (value == null || value.length == 0) return null;
        int serviceId = value[0] & 0xFF;
        // A positive reply carries its own DID, so the echoed DID is used rather than
        // requestedDid. The value is every byte after the DID.
        if (serviceId == 0x62 && value.length >= 3) {
            int did = ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
            return new Response(true, did, 0,
                    Arrays.copyOfRange(value, 3, value.length));
        }
        // A negative reply to a 0x22 read does not carry the DID, so requestedDid is recorded with
        // the code from the third byte and an empty value.
        if (serviceId == 0x7F && value.length >= 3 && (value[1] & 0xFF) == 0x22) {
            return new Response(false, requestedDid, value[2] & 0xFF, new byte[0]);
        }
        return null;
    }

    /**
     * Immutable result of parseResponse; negativeResponseCode is 0 and value holds the data for
     * positive replies.
     */
    final static class Response {
        final boolean positive;
        final int did;
        final int negativeResponseCode;
        final byte[] value;

        private Response(boolean positive, int did, int code, byte[] value) {
            this.positive = positive;
            this.did = did;
            this.negativeResponseCode = code;
            this.value = value;
        }
    }

    /**
     * Keeps the latest bytes per DID in arrival order. rejected maps a DID to its negative code,
     * or to 0 after a timeout. unsupported collects DIDs refused with code 0x31. A DID is never in
     * values and rejected at the same time.
     */
    final static class Snapshot {
        private final Map<Integer, byte[]> values = new LinkedHashMap<>();
        private final Set<Integer> unsupported = new LinkedHashSet<>();
        private final Map<Integer, Integer> rejected = new LinkedHashMap<>();

        void apply(Response response) {
            if (response == null) return;
            if (response.positive) {
                // A single-byte card-present value whose low two bits are 00 wipes every stored
                // reading first, so after the put only this entry remains.
                if (response.did == DID_DRIVER1_CARD_PRESENT
                        && response.value.length == 1
                        && (response.value[0] & 0x03) == 0x00) {
                    clear();
                }
                values.put(response.did, response.value);
                unsupported.remove(response.did);
                rejected.remove(response.did);
            } else if (response.did != 0) {
                values.remove(response.did);
                rejected.put(response.did, response.negativeResponseCode);
                // Code 0x31 also marks the DID unsupported; it stays recorded in rejected too.
                if (response.negativeResponseCode == 0x31) unsupported.add(response.did);
            }
        }

        /**
         * Drops any stored value but leaves the unsupported set as it is.
         */
        void markTimedOut(int did) {
            if (did == 0) return;
            values.remove(did);
            // 0 marks a timeout rather than a negative response code.
            rejected.put(did, 0);
        }

        void clear() {
            values.clear();
            unsupported.clear();
            rejected.clear();
        }

        String activity() {
            byte[] value = values.get(DID_DRIVER1_WORKING_STATE);
            if (value == null || value.length < 1) return "unknown";
            // Uses the low three bits of the last byte. For example 0x0B gives 3, which is
            // driving; 4 to 7 fall to unknown.
            switch (value[value.length - 1] & 0x07) {
                case 0: return "rest";
                case 1: return "availability";
                case 2: return "work";
                case 3: return "driving";
                default: return "unknown";
            }
        }

        Boolean outOfScope() {
            byte[] value = values.get(DID_OUT_OF_SCOPE);
            // Only a single byte of exactly 0 or 1 gives an answer; anything else gives null.
            if (value == null || value.length != 1) return null;
            int flag = value[0] & 0xFF;
            if (flag == 0) return Boolean.FALSE;
            if (flag == 1) return Boolean.TRUE;
            return null;
        }

        Boolean driverCardPresent() {
            byte[] value = values.get(DID_DRIVER1_CARD_PRESENT);
            if (value == null || value.length < 1) return null;
            // Low two bits of the last byte: 00 is absent and 01 is present, while 10 and 11 give
            // null.
            int presence = value[value.length - 1] & 0x03;
            if (presence == 0x00) return false;
            if (presence == 0x01) return true;
            return null;
        }

        Integer warningCode() {
            byte[] value = values.get(DID_DRIVER1_TIME_RELATED_STATE);
            if (value == null || value.length < 1) return null;
            int nibble = value[value.length - 1] & 0x0F;
            // The low nibble of the last byte gives 0 to 13; 0x0E and 0x0F give null.
            return nibble >= 0x0E ? null : nibble;
        }

        /**
         * Two big-endian bytes in units of 1/256 km/h. For example 0x1A80 = 6784 gives 26.5. Raw
         * values above 0xFAFF give null.
         */
        Double speedKmh() {
            Integer raw = unsigned16(values.get(DID_SPEED));
            if (raw == null || raw > 0xFAFF) return null;
            return raw / 256.0;
        }

        Double odometerKm() {
            byte[] value = values.get(DID_ODOMETER);
            if (value == null || value.length != 4) return null;
            long raw = 0;
            // Accumulates into a long with 0xFFL masks, so four bytes cannot turn negative. For
            // example 00 03 0D 40 = 200000 gives 1000.0 km.
            for (byte component : value) raw = (raw << 8) | (component & 0xFFL);
            if (raw > 0xFAFFFFFFL) return null;
            return raw / 200.0;
        }

        /**
         * The two maximum-daily DIDs hold a one-byte hour count; for maximum daily driving only 9
         * or 10 is accepted, giving 32400 or 36000. Every other DID is read as two-byte minutes,
         * so 0x0104 = 260 gives 15600. The largest accepted value, 0xFAFF × 60 = 3855300, fits in
         * an int.
         */
        Integer seconds(int did) {
            if (did == DID_DRIVER1_MAXIMUM_DAILY_PERIOD
                    || did == DID_DRIVER1_MAXIMUM_DAILY_DRIVING) {
                Integer hours = count(did);
                if (hours == null) return null;
                if (did == DID_DRIVER1_MAXIMUM_DAILY_DRIVING
                        && hours != 9 && hours != 10) return null;
                return hours * 3600;
            }
            Integer minutes = unsigned16(values.get(did));
            return minutes == null || minutes > 0xFAFF ? null : minutes * 60;
        }

        /**
         * A single byte up to 0xFA; for reduced daily rests, values above 13 also give null.
         */
        Integer count(int did) {
            byte[] value = values.get(did);
            if (value == null || value.length != 1 || (value[0] & 0xFF) > 0xFA) return null;
            if (did == DID_DRIVER1_REDUCED_DAILY_RESTS
                    && (value[0] & 0xFF) > 13) return null;
            return value[0] & 0xFF;
        }

        /**
         * Maps each DID, as four hex digits, to its bytes as upper-case hex in arrival order; an
         * empty value maps to an empty string.
         */
        Map<String, String> rawValues() {
            Map<String, String> output = new LinkedHashMap<>();
            for (Map.Entry<Integer, byte[]> entry : values.entrySet()) {
                StringBuilder hex = new StringBuilder();
                for (byte component : entry.getValue()) {
                    hex.append(String.format(Locale.ROOT, "%02X", component & 0xFF));
                }
                output.put(didHex(entry.getKey()), hex.toString());
            }
            return output;
        }

        /**
         * An entry of 0 means a timeout rather than a refusal.
         */
        Map<String, Integer> rejectedDids() {
            Map<String, Integer> output = new LinkedHashMap<>();
            for (Map.Entry<Integer, Integer> entry : rejected.entrySet()) {
                output.put(didHex(entry.getKey()), entry.getValue());
            }
            return output;
        }

        /**
         * Returns a copy, so callers cannot change the snapshot through it.
         */
        Set<Integer> decodedDids() { return new LinkedHashSet<>(values.keySet()); }

        Set<Integer> unsupportedDids() { return new LinkedHashSet<>(unsupported); }

        /**
         * Exactly two bytes, big-endian, read as unsigned.
         */
        private static Integer unsigned16(byte[] value) {
            if (value == null || value.length != 2) return null;
            return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
        }
    }

    /**
     * Reverses frame. A packet with sequence 1 always discards any partial message and starts a
     * new one. Later packets must arrive in order with a header count of 0; any deviation drops
     * the whole message. For example [02 01 AA] then [00 02 BB] returns AA BB on the second call.
     */
    final static class Reassembler {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private int totalPackets;
        private int nextSequence;

        byte[] accept(byte[] packet) {
            if (packet == null || packet.length < 2) return null;
            int total = packet[0] & 0xFF;
            int sequence = packet[1] & 0xFF;
            if (sequence == 1) {
                reset();
                // The state is already reset here, so a start packet declaring zero packets is
                // simply ignored.
                if (total < 1) return null;
                totalPackets = total;
                nextSequence = 1;
            }
            // totalPackets < 1 catches continuation packets that arrive with no start packet.
            if (totalPackets < 1 || sequence != nextSequence
                    || (sequence > 1 && total != 0)) {
                reset();
                return null;
            }
            // Only the data after the two-byte header is kept.
            buffer.write(packet, 2, packet.length - 2);
            nextSequence++;
            if (sequence < totalPackets) return null;
            byte[] output = buffer.toByteArray();
            // Clears the state after output so the next message starts fresh.
            reset();
            return output;
        }

        void reset() {
            buffer.reset();
            totalPackets = 0;
            nextSequence = 0;
        }
    }

    /**
     * Masks to 16 bits and prints four upper-case hex digits, so 0xF902 gives "F902".
     */
    static String didHex(int did) {
        return String.format(Locale.ROOT, "%04X", did & 0xFFFF);
    }
}
