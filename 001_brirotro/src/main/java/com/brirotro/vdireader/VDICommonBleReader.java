package com.brirotro.vdireader;

import java.util.ArrayList;

/**
 * The calls an app makes on a thermometer reader.
 */
public interface VDICommonBleReader {
    void destroy();

    VDIType.VDI_CHECKBLE_STATUS_TYPE checkBle();

    void setListener(VDICommonBleListener listener);

    void setPairingRssi(int rssi);

    int getPairingRssi();

    boolean addPDList(String name);

    boolean removePDList(String name);

    void purgePDList();

    int getPDListLength();

    ArrayList<String> iteratePDList();

    void startDeviceDiscovery();

    void stopDeviceDiscovery();

    void startTemperatureUpdate();

    void stopTemperatureUpdate();

    int getLostThreshold();

    void setLostThreshold(int second);

    void resume();

    void suspend();
}
