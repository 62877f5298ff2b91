/*
 * Unit tests pin the pure rules behind the tachograph link: the card download state machine, GATT
 * write-type choice and retry, history and remote-request gating, ITS framing and value decoding,
 * session timing, and the latest-value worker. No Bluetooth stack is involved, and the Android
 * constants are read only for their integer values. The helpers vu and subMessage build framed
 * responses in the shape the download expects. inCardData replays the same three responses so that
 * each download test starts from the card_data phase. Every test builds fresh objects, so no state
 * carries from one test to the next.
 */
package com.belnovia.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

/** Rules of the tachograph classes, without Bluetooth. */
public class TachographRulesTest {
    /**
     * Short aliases keep the write-type assertions readable.
     */
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final int DEFAULT = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

    /** A response from the vehicle unit with LEN. */
    private static byte[] vu(int... field) {
        // Frame layout is three fixed header bytes, a one-byte length, the fields, then one
        // checksum byte, which is why the array is five bytes longer than the fields. For example,
        // vu(0x77) gives 80 F0 EE 01 77 D6, because 0x80+0xF0+0xEE+0x01+0x77 = 0x2D6 and only the
        // low byte is kept.
        byte[] message = new byte[field.length + 5];
        message[0] = (byte) 0x80;
        message[1] = (byte) 0xF0;
        message[2] = (byte) 0xEE;
        // The length is a single byte, so a frame holds at most 255 fields; subMessage(…, 255)
        // uses exactly that limit.
        message[3] = (byte) field.length;
        int sum = 0x80 + 0xF0 + 0xEE + field.length;
        for (int i = 0; i < field.length; i++) {
            message[4 + i] = (byte) field[i];
            // The mask adds each field's low byte as an unsigned value, so fields above 127 do not
            // lower the sum.
            sum += field[i] & 0xff;
        }
        // The cast keeps only the low byte of the running sum. The corrupt case in the first test
        // raises this byte by one to break it.
        message[message.length - 1] = (byte) sum;
        return message;
    }

    /**
     * Builds a sub-message field: two fixed leading bytes, the counter as two big-endian bytes,
     * then zero padding up to length. Only length minus 4 bytes are card data, so a 255-byte field
     * adds 251 bytes, as the size assertions expect. length must be at least 4.
     */
    private static int[] subMessage(int counter, int length) {
        int[] field = new int[length];
        field[0] = 0x76;
        field[1] = 0x06;
        // Counter 1 gives 0x00 0x01; counter 258 would give 0x01 0x02.
        field[2] = counter >> 8;
        field[3] = counter & 0xff;
        return field;
    }

    /** A download taken up to its card data phase. */
    private static TachographCardDownload inCardData() {
        TachographCardDownload download = new TachographCardDownload();
        download.start();
        download.accept(vu(0x50, 0x81));
        download.accept(vu(0xC1, 0xEA, 0x8F));
        download.accept(vu(0x75, 0x00, 0xFF));
        // Guards the shared prefix: if these three replies no longer reach card_data, every test
        // built on it fails here first.
        assertEquals("card_data", download.phase());
        return download;
    }

    @Test
    public void cardDownloadEndsOnNegativeResponseBadChecksumAndCounterGap() {
        TachographCardDownload refused = new TachographCardDownload();
        // The request is framed like vu output but with the second and third header bytes swapped.
        // Its checksum 0xF1 is the low byte of 0x80+0xEE+0xF0+2+0x10+0x81 = 0x2F1.
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xEE, (byte) 0xF0, 2, 0x10, (byte) 0x81, (byte) 0xF1}, refused.start());
        // 0x78 only says the answer is pending.
        assertNull(refused.accept(vu(0x7F, 0x10, 0x78)));
        // The pending reply neither answers nor fails the download, which stays active and marked
        // pending.
        assertTrue(refused.active() && refused.pending());
        assertNull(refused.accept(vu(0x7F, 0x10, 0x22)));
        // The error code is built from the second and third bytes of the negative reply, written
        // in hex.
        assertEquals("download_negative_10_22", refused.error());
        assertFalse(refused.active());

        TachographCardDownload corrupt = inCardData();
        byte[] message = vu(subMessage(1, 255));
        // Raising the checksum byte by one makes it disagree with the sum, so the sub-message is
        // refused rather than acknowledged.
        message[message.length - 1]++;
        assertNull(corrupt.accept(message));
        assertEquals("download_bad_checksum", corrupt.error());

        TachographCardDownload gap = inCardData();
        byte[] ack = gap.accept(vu(subMessage(1, 255)));
        assertEquals(0x83, TachographCardDownload.decode(ack)[0] & 0xff);
        // Counter 3 after counter 1 skips 2. The download fails and keeps only the first
        // sub-message's 251 bytes.
        assertNull(gap.accept(vu(subMessage(3, 255))));
        assertEquals("download_counter_gap", gap.error());
        assertEquals(251, gap.size());
    }

    @Test
    public void cardDownloadRetriesAndTakesRepeatedSubMessageOnce() {
        TachographCardDownload download = inCardData();
        byte[] ack = download.accept(vu(subMessage(1, 255)));
        // The last acknowledgement can be resent three times; the fourth call returns null.
        for (int i = 0; i < 3; i++) assertArrayEquals(ack, download.retryAcknowledgement());
        assertNull(download.retryAcknowledgement());
        // The repeat is acknowledged again but its data is not taken twice.
        assertArrayEquals(ack, download.accept(vu(subMessage(1, 255))));
        // Size stays at 251 after the repeated counter 1.
        assertEquals(251, download.size());
        // Counter 2 with the two data bytes 7 and 8 ends the card data. The reply decodes to 0x37,
        // and the total becomes 251 + 2 = 253.
        byte[] exit = download.accept(vu(0x76, 0x06, 0, 2, 7, 8));
        assertArrayEquals(new byte[] {0x37}, TachographCardDownload.decode(exit));
        assertEquals(253, download.data().length);
        // A reply starting 0x77 is answered with a request whose first field is 0x82. The 0xC2
        // reply that follows needs no answer and finishes the download without error.
        assertEquals(0x82, TachographCardDownload.decode(download.accept(vu(0x77)))[0] & 0xff);
        assertNull(download.accept(vu(0xC2)));
        assertTrue(download.complete() && !download.active() && download.error() == null);
        assertNull(download.retryAcknowledgement());
    }

    @Test
    public void gattPolicyAcknowledgesCreditsAndRetriesOnlyRetryableFailures() {
        // When both write properties exist, the boolean chooses with-response writing. When only
        // one exists, that one is used either way, and with no write property at all the result is
        // 0.
        assertEquals(DEFAULT, TachographGattPolicy.writeType(WRITE | NO_RESPONSE, true));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, TachographGattPolicy.writeType(NO_RESPONSE, true));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, TachographGattPolicy.writeType(WRITE | NO_RESPONSE, false));
        assertEquals(DEFAULT, TachographGattPolicy.writeType(WRITE, false));
        assertEquals(0, TachographGattPolicy.writeType(BluetoothGattCharacteristic.PROPERTY_INDICATE, true));

        // A switch to no-response writing is allowed only for status 133 on a default-type write
        // to a characteristic that also supports no-response. Statuses 0 and 5, a characteristic
        // without no-response, and a write that is already no-response all refuse it.
        assertTrue(TachographGattPolicy.canRetryWithoutResponse(WRITE | NO_RESPONSE, DEFAULT, 133));
        assertFalse(TachographGattPolicy.canRetryWithoutResponse(WRITE | NO_RESPONSE, DEFAULT, 0));
        assertFalse(TachographGattPolicy.canRetryWithoutResponse(WRITE, DEFAULT, 133));
        assertFalse(TachographGattPolicy.canRetryWithoutResponse(WRITE | NO_RESPONSE,
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, 133));
        assertFalse(TachographGattPolicy.canRetryWithoutResponse(WRITE | NO_RESPONSE, DEFAULT, 5));
    }

    @Test
    public void historyStartsOnlyWithCardCheckedSessionGrantAndCredit() {
        // The first line is the passing baseline, and the second shows that a null fourth argument
        // still passes. Each later line changes one argument from the baseline, so every argument
        // can block the start; a null first argument blocks it just as false does.
        assertTrue(TachographHistoryPolicy.canStart(true, true, false, 1, true, 1));
        assertTrue(TachographHistoryPolicy.canStart(true, true, false, null, true, 1));
        assertFalse(TachographHistoryPolicy.canStart(null, true, false, 1, true, 1));
        assertFalse(TachographHistoryPolicy.canStart(false, true, false, 1, true, 1));
        assertFalse(TachographHistoryPolicy.canStart(true, false, false, 1, true, 1));
        assertFalse(TachographHistoryPolicy.canStart(true, true, true, 1, true, 1));
        assertFalse(TachographHistoryPolicy.canStart(true, true, false, 0, true, 1));
        assertFalse(TachographHistoryPolicy.canStart(true, true, false, 1, false, 1));
        assertFalse(TachographHistoryPolicy.canStart(true, true, false, 1, true, 0));
    }

    @Test
    public void itsFramesReassembleAndBrokenRunsAreDropped() {
        byte[] payload = new byte[20];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        // With a limit of 10, each frame holds 7 bytes: a two-byte header and five payload bytes,
        // so 20 bytes take four frames. The first frame's header carries the frame count 4 and
        // index 1, and later frames carry 0 and their own index.
        List<byte[]> frames = TachographItsProtocol.frame(payload, 10);
        assertEquals(4, frames.size());
        assertArrayEquals(new byte[] {4, 1, 0, 1, 2, 3, 4}, frames.get(0));
        assertArrayEquals(new byte[] {0, 2, 5, 6, 7, 8, 9}, frames.get(1));
        TachographItsProtocol.Reassembler reassembler = new TachographItsProtocol.Reassembler();
        // Frames 1, 3 and 4 skip frame 2, so the broken run returns nothing.
        assertNull(reassembler.accept(frames.get(0)));
        assertNull(reassembler.accept(frames.get(2)));
        assertNull(reassembler.accept(frames.get(3)));
        byte[] joined = null;
        // A complete run sent afterwards still reassembles, so the broken run left no state
        // behind. Only the last accept returns the payload.
        for (byte[] frame : frames) joined = reassembler.accept(frame);
        assertArrayEquals(payload, joined);
        // A null payload still gives one header-only frame with count 1 and index 1.
        assertArrayEquals(new byte[] {1, 1}, TachographItsProtocol.frame(null, 23).get(0));
    }

    @Test
    public void itsResponsesAndSnapshotDecodeOnlyValidValues() {
        // The same response shape yields a status for 0x21 but null for 0x02, and also null when
        // the second byte is 1 instead of 3.
        assertEquals(Integer.valueOf(0x21), TachographItsProtocol.rhmiSessionStatus(new byte[] {0x71, 3, (byte) 0xF2, 0x11, 0x21}));
        assertNull(TachographItsProtocol.rhmiSessionStatus(new byte[] {0x71, 3, (byte) 0xF2, 0x11, 0x02}));
        assertNull(TachographItsProtocol.rhmiSessionStatus(new byte[] {0x71, 1, (byte) 0xF2, 0x11, 0x00}));
        // The rejection bytes hold no DID, so the result takes the DID passed in. With the two
        // code bytes swapped, the bytes are not read as a rejection and the result is null.
        TachographItsProtocol.Response rejected = TachographItsProtocol.parseResponse(new byte[] {0x7F, 0x22, 0x31}, 0xF9C2);
        assertEquals(0xF9C2, rejected.did);
        assertNull(TachographItsProtocol.parseResponse(new byte[] {0x7F, 0x31, 0x22}, 0xF9C2));

        TachographItsProtocol.Snapshot snapshot = new TachographItsProtocol.Snapshot();
        // Worked values: the speed bytes 0x10 0x00 read as 16.0 km/h, and the odometer bytes 00 00
        // 03 E8 (1000) read as 5.0 km. The one-byte F9A6 and F906 replies leave their values null.
        snapshot.apply(TachographItsProtocol.parseResponse(new byte[] {0x62, (byte) 0xF9, 0x02, 0x10, 0x00}, 0));
        snapshot.apply(TachographItsProtocol.parseResponse(new byte[] {0x62, (byte) 0xF9, 0x12, 0, 0, 0x03, (byte) 0xE8}, 0));
        snapshot.apply(TachographItsProtocol.parseResponse(new byte[] {0x62, (byte) 0xF9, (byte) 0xA6, 11}, 0));
        snapshot.apply(TachographItsProtocol.parseResponse(new byte[] {0x62, (byte) 0xF9, 0x06, 0x0E}, 0));
        snapshot.apply(rejected);
        assertEquals(16.0, snapshot.speedKmh(), 0.0);
        assertEquals(5.0, snapshot.odometerKm(), 0.0);
        assertNull(snapshot.seconds(0xF9A6));
        assertNull(snapshot.warningCode());
        assertTrue(snapshot.unsupportedDids().contains(0xF9C2));
        // After a card-absent value, the snapshot reports no card, its speed reads null again, and
        // the rejected set is empty.
        snapshot.apply(TachographItsProtocol.parseResponse(new byte[] {0x62, (byte) 0xF9, 0x07, 0x00}, 0));
        assertEquals(Boolean.FALSE, snapshot.driverCardPresent());
        assertNull(snapshot.speedKmh());
        assertTrue(snapshot.rejectedDids().isEmpty());
    }

    @Test
    public void sessionPolicyBacksOffStallsAndDropsStaleUploads() {
        // Delays grow with the attempt number and are capped: attempt 0 waits 5 s, attempt 3 waits
        // 15 s, and attempt 40 waits 60 s.
        assertEquals(5_000L, TachographSessionPolicy.reconnectDelay(0));
        assertEquals(15_000L, TachographSessionPolicy.reconnectDelay(3));
        assertEquals(60_000L, TachographSessionPolicy.reconnectDelay(40));
        // The session counts as stalled from 120 000 ms without data, inclusive, so 119 999 ms is
        // not yet stalled. Setting the fourth flag suppresses the stall.
        assertTrue(TachographSessionPolicy.liveStalled(120_000L, 0L, true, false));
        assertFalse(TachographSessionPolicy.liveStalled(120_000L, 0L, true, true));
        assertFalse(TachographSessionPolicy.liveStalled(119_999L, 0L, true, false));
        // An upload counts only within a 60 s window from its start: 70 000 − 10 000 = 60 000
        // passes, and one millisecond more fails. A time before the start, a generation mismatch,
        // or the last flag set also fail.
        assertTrue(TachographSessionPolicy.uploadCurrent(70_000L, 10_000L, 2, 2, false));
        assertFalse(TachographSessionPolicy.uploadCurrent(70_001L, 10_000L, 2, 2, false));
        assertFalse(TachographSessionPolicy.uploadCurrent(9_000L, 10_000L, 2, 2, false));
        assertFalse(TachographSessionPolicy.uploadCurrent(10_000L, 10_000L, 1, 2, false));
        assertFalse(TachographSessionPolicy.uploadCurrent(10_000L, 10_000L, 2, 2, true));
    }

    @Test
    public void remotePolicyStartsAttachesOrIgnores() {
        String id = "0123456789abcdef0123456789abcdef";
        String other = "fedcba9876543210fedcba9876543210";
        // Only a lowercase 32-character hex id with an empty second argument leads to action:
        // START, or ATTACH when the fourth flag is set. An id already in the second argument, an
        // uppercase id, a false third flag or a true fifth flag all give NONE.
        assertEquals(TachographRemotePolicy.Action.START, TachographRemotePolicy.action(id, "", true, false, false));
        assertEquals(TachographRemotePolicy.Action.ATTACH, TachographRemotePolicy.action(id, "", true, true, false));
        assertEquals(TachographRemotePolicy.Action.NONE, TachographRemotePolicy.action(id, id, true, true, false));
        assertEquals(TachographRemotePolicy.Action.NONE, TachographRemotePolicy.action(id, other, true, true, false));
        assertEquals(TachographRemotePolicy.Action.NONE, TachographRemotePolicy.action(id.toUpperCase(), "", true, false, false));
        assertEquals(TachographRemotePolicy.Action.NONE, TachographRemotePolicy.action(id, "", false, false, false));
        assertEquals(TachographRemotePolicy.Action.NONE, TachographRemotePolicy.action(id, "", true, false, true));
    }

    @Test
    public void latestValueWorkerKeepsOnlyNewestPendingValue() {
        // The executor only collects runnables, so the test decides when each worker run happens.
        List<Runnable> queued = new ArrayList<>();
        Executor executor = queued::add;
        List<String> consumed = new ArrayList<>();
        LatestValueWorker<String> worker = new LatestValueWorker<>(executor, consumed::add);
        worker.submit("a");
        worker.submit("b");
        // Two submits before a run queue a single runnable, and that run sees only the newest
        // value.
        assertEquals(1, queued.size());
        queued.remove(0).run();
        assertEquals(Arrays.asList("b"), consumed);
        worker.submit("c");
        // clear drops the pending value, so the runnable already queued finds nothing to consume.
        worker.clear();
        queued.remove(0).run();
        assertEquals(Arrays.asList("b"), consumed);
        // A later submit queues a fresh run, so clearing does not stop the worker.
        worker.submit("d");
        queued.remove(0).run();
        assertEquals(Arrays.asList("b", "d"), consumed);
    }
}
