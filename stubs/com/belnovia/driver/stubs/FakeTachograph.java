/*
 * Stand-in for the tachograph (a vehicle unit with Bluetooth LE), which cannot be had here. It is a
 * peer in the Robolectric process: Robolectric's Bluetooth shadows carry the app's GATT client to
 * it (ShadowBluetoothDevice's connection interceptor and ShadowBluetoothGatt's discovery, CCCD
 * writes and characteristic writes). It offers the ITS diagnostics service and the card download
 * service, grants credits on both, answers DID reads (0x22) from a state the caller sets, the RHMI
 * routine (0x31 F2 11) and the card download exchange (EU tachograph data downloading protocol,
 * KWP 2000 form) over a card file the caller gives. It also stands in for the phone's Bluetooth
 * switch (adapter state plus the broadcast Android sends).
 */
package com.belnovia.driver.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class FakeTachograph {
    /** The ITS diagnostics channel (as TachographItsProtocol names it). */
    public static final UUID ITS_SERVICE = UUID.fromString("fa213def-aef4-475c-bcea-0a8d69073efc");
    public static final UUID ITS_FIFO = UUID.fromString("e413960c-75ba-4ca9-8a67-99bc052a1b13");
    public static final UUID ITS_CREDITS = UUID.fromString("e168d1a6-304f-42b4-ab96-4cd1d4efebd9");
    /** The card download channel (as TachographCardDownload names it). */
    public static final UUID DOWNLOAD_SERVICE = UUID.fromString("5a1c0d00-7e3b-4c1a-9d62-3f0b8c4e7a10");
    public static final UUID DOWNLOAD_FIFO = UUID.fromString("5a1c0d01-7e3b-4c1a-9d62-3f0b8c4e7a10");
    public static final UUID DOWNLOAD_CREDITS = UUID.fromString("5a1c0d02-7e3b-4c1a-9d62-3f0b8c4e7a10");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int GRANT = 8;

    private final Context context;
    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, byte[]> dids = new LinkedHashMap<>();
    private final List<Integer> didReads = new ArrayList<>();
    private final List<Integer> downloadRequests = new ArrayList<>();
    private byte[] cardFile;
    private boolean rhmiOpen;
    private Link link;

    private FakeTachograph(Context context, String address) {
        this.context = context;
        this.address = address;
        cardPresent(true);
        activity(3);
        dids.put(0xF936, new byte[] {0});
        minutes(0xF923, 125);
        minutes(0xF925, 15);
        minutes(0xF927, 40);
        minutes(0xF99A, 300);
        minutes(0xF99B, 1800);
        minutes(0xF938, 3900);
        minutes(0xF9AD, 145);
        speedKmh(80);
        odometerKm(412_350);
    }

    /**
     * Bluetooth on, the tachograph paired (bonded) under the given address and name, and ready to
     * take the app's GATT connections to that address.
     */
    public static FakeTachograph install(Context context, String address, String name) {
        FakeTachograph tachograph = new FakeTachograph(context, address);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
        shadowOf(device).setGattConnectionInterceptor(tachograph::accept);
        return tachograph;
    }

    // ---- state the caller sets ----

    public FakeTachograph cardPresent(boolean present) {
        dids.put(0xF907, new byte[] {(byte) (present ? 1 : 0)});
        if (!present) rhmiOpen = false;
        return this;
    }

    /** 0 rest, 1 availability, 2 work, 3 driving. */
    public FakeTachograph activity(int code) { dids.put(0xF903, new byte[] {(byte) code}); return this; }

    public FakeTachograph minutes(int did, int value) { dids.put(did, new byte[] {(byte) (value >> 8), (byte) value}); return this; }

    public FakeTachograph speedKmh(double speed) {
        int raw = (int) Math.round(speed * 256);
        dids.put(0xF902, new byte[] {(byte) (raw >> 8), (byte) raw});
        return this;
    }

    public FakeTachograph odometerKm(double kilometres) {
        long raw = Math.round(kilometres * 200);
        dids.put(0xF912, new byte[] {(byte) (raw >> 24), (byte) (raw >> 16), (byte) (raw >> 8), (byte) raw});
        return this;
    }

    /** The driver card's file; without one, Request Upload is refused (conditions not correct). */
    public FakeTachograph cardFile(byte[] file) { cardFile = file == null ? null : file.clone(); return this; }

    /** Switches the phone's Bluetooth as the system would: adapter state, then the broadcast. */
    public void bluetooth(boolean on) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // Android steps the adapter through STATE_TURNING_ON or STATE_TURNING_OFF and broadcasts
        // each step. Here the state jumps straight to on or off and only that one broadcast is
        // sent.
        if (on) adapter.enable(); else adapter.disable();
        if (!on) link = null;
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
            .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** The tachograph goes out of range: the link drops as the Bluetooth stack reports it. */
    public void dropLink() {
        Link lost = link;
        link = null;
        if (lost != null) shadowOf(lost.gatt).notifyDisconnection(address);
    }

    // ---- what the caller can check ----

    public List<Integer> didReads() { return new ArrayList<>(didReads); }

    /** Service ids of the download requests received, in order (0x83 for each acknowledgement). */
    public List<Integer> downloadRequests() { return new ArrayList<>(downloadRequests); }

    public boolean connected() { return link != null; }

    // ---- the device side ----

    private void accept(BluetoothGatt gatt) {
        link = new Link(gatt);
        // The link comes up a moment after the app asked for it, as over the air.
        Link current = link;
        handler.postDelayed(() -> { if (link == current) shadowOf(gatt).notifyConnection(address); }, 50);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
            properties | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** One GATT connection: both channels with their credits, framing and pending responses. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Channel its;
        final Channel download;
        int mtu = 23;
        /** Card download: next sub-message counter to send and the offset in the card file. */
        int counter;
        int offset;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            BluetoothGattService itsService = new BluetoothGattService(ITS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            its = new Channel(characteristic(itsService, ITS_FIFO, write),
                characteristic(itsService, ITS_CREDITS, BluetoothGattCharacteristic.PROPERTY_WRITE));
            BluetoothGattService downloadService = new BluetoothGattService(DOWNLOAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            download = new Channel(characteristic(downloadService, DOWNLOAD_FIFO, write),
                characteristic(downloadService, DOWNLOAD_CREDITS, BluetoothGattCharacteristic.PROPERTY_WRITE));
            for (BluetoothGattService service : new BluetoothGattService[] {itsService, downloadService}) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
            shadow.setGattCallback(this);
        }

        @Override public void onConnectionStateChange(BluetoothGatt current, int status, int state) {
            app.onConnectionStateChange(current, status, state);
        }

        @Override public void onMtuChanged(BluetoothGatt current, int size, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = size;
            app.onMtuChanged(current, size, status);
        }

        @Override public void onServicesDiscovered(BluetoothGatt current, int status) { app.onServicesDiscovered(current, status); }

        @Override public void onDescriptorWrite(BluetoothGatt current, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(current, descriptor, status);
        }

        /** A write reached the device: the app is told it is done, then the device acts on it. */
        @Override public void onCharacteristicWrite(BluetoothGatt current, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            app.onCharacteristicWrite(current, characteristic, status);
            handler.post(() -> { if (link == this) written(characteristic, value); });
        }

        private void written(BluetoothGattCharacteristic characteristic, byte[] value) {
            Channel channel = characteristic == its.fifo || characteristic == its.credits ? its : download;
            if (characteristic == channel.credits) {
                if (value.length == 0) return;
                if ((value[0] & 0xff) == 0xff) {
                    // The app closes the channel; its next grant opens it again.
                    channel.open = false;
                    channel.appCredits = 0;
                    channel.outgoing.clear();
                    channel.incoming.reset();
                    if (channel == download) counter = offset = 0;
                    return;
                }
                channel.appCredits += value[0] & 0xff;
                if (!channel.open) {
                    channel.open = true;
                    indicate(channel.credits, new byte[] {GRANT});
                }
                channel.flush();
                return;
            }
            // One credit back for each frame taken, then the frame joins its message.
            indicate(channel.credits, new byte[] {1});
            byte[] message = channel.join(value);
            if (message == null) return;
            byte[] response = channel == its ? diagnostics(message) : downloadResponse(message);
            if (response != null) channel.send(response);
        }

        private byte[] diagnostics(byte[] request) {
            if (request.length == 3 && request[0] == 0x22) {
                int did = ((request[1] & 0xff) << 8) | (request[2] & 0xff);
                didReads.add(did);
                byte[] value = dids.get(did);
                if (value == null) return new byte[] {0x7f, 0x22, 0x31};
                byte[] response = Arrays.copyOf(new byte[] {0x62, request[1], request[2]}, 3 + value.length);
                System.arraycopy(value, 0, response, 3, value.length);
                return response;
            }
            if (request.length == 4 && request[0] == 0x31 && (request[2] & 0xff) == 0xf2 && request[3] == 0x11) {
                if (request[1] == 0x03) return new byte[] {0x71, 0x03, (byte) 0xf2, 0x11, (byte) (rhmiOpen ? 0x01 : 0x00)};
                if (request[1] == 0x01) {
                    boolean present = dids.get(0xF907)[0] == 1;
                    rhmiOpen = present;
                    return present ? new byte[] {0x71, 0x01, (byte) 0xf2, 0x11} : new byte[] {0x7f, 0x31, 0x22};
                }
            }
            return new byte[] {0x7f, request.length > 0 ? request[0] : 0, 0x11};
        }

        /** The vehicle unit's side of the card download; a message with a bad checksum is ignored. */
        private byte[] downloadResponse(byte[] message) {
            byte[] field = field(message);
            if (field == null) return null;
            int service = field[0] & 0xff;
            downloadRequests.add(service);
            boolean present = dids.get(0xF907)[0] == 1;
            switch (service) {
                case 0x10: return kwp(0x50, 0x81);
                case 0x81: return kwp(0xC1, 0xEA, 0x8F);
                case 0x35: return present && cardFile != null ? kwp(0x75, 0x00, 0xFF) : kwp(0x7F, 0x35, 0x22);
                case 0x36:
                    if (!present || cardFile == null) return kwp(0x7F, 0x36, 0x22);
                    counter = 0;
                    offset = 0;
                    if (cardFile.length <= 252) return kwp(concat(new byte[] {0x76, 0x06}, cardFile));
                    return subMessage();
                case 0x83: {
                    if (!present) return kwp(0x7F, 0x83, 0x22);
                    int acknowledged = ((field[2] & 0xff) << 8) | (field[3] & 0xff);
                    // An acknowledgement of the previous sub-message asks for the last one again.
                    if (acknowledged == counter - 1 && counter > 1) {
                        counter--;
                        offset -= 251;
                    }
                    return subMessage();
                }
                case 0x37: return kwp(0x77);
                case 0x82: return kwp(0xC2);
                default: return kwp(0x7F, service, 0x11);
            }
        }

        private byte[] subMessage() {
            counter++;
            int length = Math.max(0, Math.min(251, cardFile.length - offset));
            byte[] data = Arrays.copyOfRange(cardFile, offset, offset + length);
            offset += 251;
            return kwp(concat(new byte[] {0x76, 0x06, (byte) (counter >> 8), (byte) counter}, data));
        }

        private void indicate(BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> { if (link == this) app.onCharacteristicChanged(gatt, characteristic, value); });
        }

        /** One direction of a channel: the app's credits for frames to it, reassembly of frames from it. */
        private final class Channel {
            final BluetoothGattCharacteristic fifo;
            final BluetoothGattCharacteristic credits;
            final ArrayDeque<byte[]> outgoing = new ArrayDeque<>();
            final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
            boolean open;
            int appCredits;

            Channel(BluetoothGattCharacteristic fifo, BluetoothGattCharacteristic credits) {
                this.fifo = fifo;
                this.credits = credits;
            }

            int expected;

            /** Frames: packet count (first frame only), sequence from 1, then data. */
            byte[] join(byte[] frame) {
                if (frame.length < 2) return null;
                if (frame[1] == 1) {
                    incoming.reset();
                    expected = frame[0] & 0xff;
                }
                incoming.write(frame, 2, frame.length - 2);
                if ((frame[1] & 0xff) < expected) return null;
                byte[] message = incoming.toByteArray();
                incoming.reset();
                return message;
            }

            void send(byte[] message) {
                int size = Math.max(1, mtu - 5);
                int count = Math.max(1, (message.length + size - 1) / size);
                for (int sequence = 1; sequence <= count; sequence++) {
                    int start = (sequence - 1) * size;
                    byte[] data = Arrays.copyOfRange(message, start, Math.min(message.length, start + size));
                    outgoing.add(concat(new byte[] {(byte) (sequence == 1 ? count : 0), (byte) sequence}, data));
                }
                flush();
            }

            void flush() {
                while (appCredits > 0 && !outgoing.isEmpty()) {
                    appCredits--;
                    indicate(fifo, outgoing.poll());
                }
            }
        }
    }

    /** The data field of a request from the phone (0xF0) to the vehicle unit (0xEE), or null. */
    private static byte[] field(byte[] message) {
        if (message.length < 5 || (message[0] & 0xc0) != 0x80) return null;
        int length = message[0] & 0x3f;
        int start = length == 0 ? 4 : 3;
        if (length == 0) length = message[3] & 0xff;
        int sum = 0;
        for (int index = 0; index < message.length - 1; index++) sum += message[index] & 0xff;
        if (message.length != start + length + 1 || (sum & 0xff) != (message[message.length - 1] & 0xff)
                || (message[1] & 0xff) != 0xEE || (message[2] & 0xff) != 0xF0) return null;
        return Arrays.copyOfRange(message, start, start + length);
    }

    /** A response message from the vehicle unit to the phone, always with LEN. */
    private static byte[] kwp(int... field) {
        byte[] bytes = new byte[field.length];
        for (int index = 0; index < field.length; index++) bytes[index] = (byte) field[index];
        return kwp(bytes);
    }

    private static byte[] kwp(byte[] field) {
        byte[] message = concat(new byte[] {(byte) 0x80, (byte) 0xF0, (byte) 0xEE, (byte) field.length}, field);
        message = Arrays.copyOf(message, message.length + 1);
        int sum = 0;
        for (int index = 0; index < message.length - 1; index++) sum += message[index] & 0xff;
        message[message.length - 1] = (byte) sum;
        return message;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
