package com.belnovia.driver;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

final class TachographGattPolicy {
    private TachographGattPolicy() {}

    /**
     * Credit grants are written with response where the characteristic allows it, so a lost grant
     * is noticed; FIFO frames are written without response where allowed, since the credits
     * already pace them. Each falls back to the other type; 0 means not writable.
     */
    static int writeType(int properties, boolean isCredits) {
        boolean acknowledged = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean unacknowledged = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        if (isCredits && acknowledged) return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (unacknowledged) return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        return acknowledged ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : 0;
    }

    /**
     * Only a failed write with response on a characteristic that also takes writes without
     * response is sent once more that way. A refusal for missing permission, authentication or
     * encryption is final, since the peer would drop the unacknowledged write as well.
     */
    static boolean canRetryWithoutResponse(int properties, int writeType, int status) {
        return status != BluetoothGatt.GATT_SUCCESS
                && writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                && status != BluetoothGatt.GATT_WRITE_NOT_PERMITTED
                && status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                && status != BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION
                && status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION;
    }
}
