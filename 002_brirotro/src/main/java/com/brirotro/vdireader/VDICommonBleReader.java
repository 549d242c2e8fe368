/*
 * Drives a reader in the order ReaderExample uses: set a listener, check Bluetooth, run discovery,
 * pair serials, start temperature updates, then destroy.
 */
package com.brirotro.vdireader;

import java.util.ArrayList;

/**
 * The calls an app makes on a thermometer reader.
 */
public interface VDICommonBleReader {
    void destroy();

    VDIType.CHECKBLE_STATUS_TYPE checkBle();

    void setListener(VDICommonBleListener listener);

    void setPairingRssi(int pairingRssi);

    int getPairingRssi();

    /**
     * Returns whether pairing was accepted; ReaderExample falls back to the keyed form when this
     * one returns false.
     */
    boolean addPDList(String serial);

    boolean addPDList(String serial, String key);

    boolean removePDList(String serial);

    void purgePDList();

    int getPDListLength();

    ArrayList<String> iteratePDList();

    void startDeviceDiscovery();

    void stopDeviceDiscovery();

    void startTemperatureUpdate();

    void stopTemperatureUpdate();

    int getLostThreshold();

    void setLostThreshold(int lostThreshold);

    void resume();

    void suspend();
}
