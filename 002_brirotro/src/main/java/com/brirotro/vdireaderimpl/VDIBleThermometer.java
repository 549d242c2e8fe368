/*
 * Tracks thermometer patches over Bluetooth LE and reports their temperatures to a
 * VDICommonBleListener. Each advertisement from the legacy LE scan is turned into a hex string,
 * from which the code takes a serial, a status byte, a temperature or charger data. Discovered
 * patches are kept in `devices` as BleDevice entries, and addPDList marks them active. While
 * temperature updating is on, each active device gets two timers set to its broadcast period: one
 * starts a scan shortly before the broadcast is due and one checks afterwards for a missed or lost
 * device. When the screen is off, the timers are replaced by continuous scanning and a repeating
 * exact alarm. checkBle must run before scanning can start, because it alone sets the adapter, and
 * destroy must come last.
 */
package com.brirotro.vdireaderimpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brirotro.model.ChargerInfo;
import com.brirotro.model.DeviceInfo;
import com.brirotro.model.TemperatureInfo;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDICommonBleReader;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class VDIBleThermometer implements VDICommonBleReader
{
    private static final String TAG = "@@@VDIBleThermometer";
    /**
     * Five minutes in milliseconds. The temperature task leaves scanning on during the first 32
     * seconds after each whole multiple of this since a device's last update.
     */
    private final static int calibrateInterval = 300_000;
    /**
     * Static, so every instance shares it. setScanTiming rewrites it along with the two lead
     * times, and all phase and lost-cycle arithmetic divides by it or takes remainders by it.
     */
    public static int scanInterval = 16_000;
    protected Context context;
    protected BluetoothAdapter bluetoothAdapter;
    protected CopyOnWriteArrayList<BleDevice> devices; // changed from timer threads too
    private VDICommonBleListener listener = null;
    /**
     * Minimum signal strength, in dBm, a device needs to be added during discovery. With the
     * default -65, a reading of -70 is rejected and -60 is accepted.
     */
    private int pairingRssi;
    private int scanLeadTime = 2_500;  // the amount of time we want to scan prior to the temperature detection: 2.5 seconds for normal pdk pad, 1.5 seconds for encrypted pdk pad
    private int temperatureLeadTime = 2_500; // the amount of time we want to detect analogue sense after scan stop, will be different for different encrypted pad
    /**
     * Mirrors whether scanCallback is registered with the adapter. startLeScan and stopLeScan
     * check it first, so repeated calls do nothing.
     */
    protected boolean scanning = false;
    /**
     * While true, matching advertisements can add new devices and startAllTimers schedules
     * nothing, so the scan runs without timers.
     */
    protected boolean discovering = false;
    /**
     * Gates temperature reports in handleScanRecord and whether timers may run. removePDList
     * clears it once no active device is left.
     */
    private boolean temperatureUpdating = false;
    /**
     * Counted in scan intervals, not milliseconds. At the default 16 s interval, 20 cycles means a
     * device is dropped after 320 s without an update. Zero or a negative value turns the lost
     * check off.
     */
    private int lostThreshold = 20;
    /**
     * Set on screen off. Timer tasks cancel themselves when they see it, and the scan is left
     * running continuously instead.
     */
    private boolean inBackground = false;

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * Static and only ever raised, in startAlarm. Once it is set to 60, every later alarm of every
     * instance waits 60 minutes.
     */
    private static int alarmMinutes = 2;

    /**
     * Set above Android M by initDeviceQuirks. Without it, wakeUp only checks for lost devices and
     * does not restart the scan.
     */
    private boolean wakeUpEnabled = false;
    /**
     * When set, screen on/off events and alarm wake-ups leave scanning, timers and lost checks
     * untouched.
     */
    private boolean skipBackgroundSwitch = false;

    protected boolean enabled = true;
    protected boolean suspended = false;

    /**
     * Chooses between 4 s and 8 s timing for encrypted devices in setScanTiming. Any value other
     * than FOUR_SECONDS gives the 8 s timing.
     */
    private VDIType.ENCRYPTED_DEVICE_TYPE encryptedDeviceType = VDIType.ENCRYPTED_DEVICE_TYPE.EIGHT_SECONDS;

    @SuppressLint("NewApi")
    public VDIBleThermometer(Context context)
    {
        this.context = context;
        // The adapter stays null until checkBle assigns it, so startLeScan returns false before
        // that call.
        this.bluetoothAdapter = null;
        this.devices = new CopyOnWriteArrayList<>();
        this.pairingRssi = -65 ;
        // The shared preference store holds the per-serial voltage offsets read in
        // handleScanRecord and written in setChargerOffset.
        CommonFunction.setApplicationSharedPreference(PreferenceManager.getDefaultSharedPreferences(context));
        alarmManager = (AlarmManager) this.context.getSystemService(context.ALARM_SERVICE);

        Intent intent = new Intent(ALARM_ACTION);
        // The alarm broadcasts ALARM_ACTION, which stateReceiver registers for, so each firing
        // comes back to this object.
        alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
        // register receivers for screen, alarm, location and bluetooth state
        registerReceivers();
        // check for device specific issues
        initDeviceQuirks();
        viLog.d(TAG, "VDIBleThermometer constructor");
    }

    private final static String ALARM_ACTION = "WakeUpClock";

    /**
     * One receiver handles all five actions. destroy unregisters the same stateReceiver instance.
     */
    private void registerReceivers()
    {
        // register receivers for screen, alarm, location and bluetooth state
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ALARM_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }

    /**
     * The alarm is one-shot, so stateReceiver re-arms it after each ALARM_ACTION, which gives a
     * chain of wake-ups while the screen is off. By default it fires at now + 2 × 60000 = 120000
     * ms. For the manufacturer named in the check, above M, it fires after 60 minutes (3600000
     * ms). Below M nothing is scheduled.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void startAlarm()
    {
        // one-shot alarm that also fires while the device is idle
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            viLog.d(TAG, "start Alarm");
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            alarmMinutes = 60;
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmMinutes * 60000, alarmIntent);
        }
    }

    /**
     * Stops the alarm chain when the screen turns on. Below M it does nothing, matching
     * startAlarm.
     */
    private void cancelAlarm()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.cancel(alarmIntent);
    }

    @Override
    public void destroy()
    {
        viLog.d(TAG, "destroy");
        // The order matters. The alarm and receiver go first, while context is still set. The scan
        // is stopped before bluetoothAdapter is cleared, because stopLeScan needs the adapter.
        // Afterwards `devices` is null, and methods such as getPDListLength dereference it
        // directly, so no other call should follow destroy.
        cancelAlarm();

        if ((null != stateReceiver) && (null != context))
            context.unregisterReceiver(stateReceiver);

        stopLeScan();
        listener = null;
        this.context = null;
        bluetoothAdapter = null;

        if (devices != null)
        {
            for (BleDevice bleDevice : devices)
                bleDevice.reset();
            devices.clear();
            devices = null;
        }
    }

    // For Android 6.0 and above, it needs LOCATION to enable BLE function.
    @Override
    @SuppressLint("NewApi")
    public VDIType.CHECKBLE_STATUS_TYPE checkBle()
    {
        viLog.d(TAG, "enableBLE() called ");

        // Checks run in a fixed order and stop at the first failure: location permission (M and
        // above), then adapter presence, then adapter enabled. A missing coarse-location
        // permission is reported as SYSTEM_LOCATION_NOT_ENABLED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;
            }
        }

        if (null != context)
        {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // This is the only place bluetoothAdapter gets a live adapter, so scanning depends on
            // this call having been made.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        else
            bluetoothAdapter = null;

        if (bluetoothAdapter == null)
        {
            return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_NOT_SUPPORT_BLE;
        }

        if (!bluetoothAdapter.isEnabled())
        {
            return VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED;
        }
        return VDIType.CHECKBLE_STATUS_TYPE.RESULT_OK;
    }

    @Override
    public void setListener(VDICommonBleListener listener)
    {
        viLog.d(TAG, "setListener: ");
        // The listener is called without null checks in addNewDevice, in temperature reports and
        // in the timer tasks. It must be set before discovery or temperature updating starts.
        this.listener = listener;
    }

    @Override
    public void setPairingRssi(int pairingRssi)
    {
        viLog.d(TAG, "setPairRssiThreshold: " + pairingRssi);
        // Applies only to devices added later by addNewDevice. Devices already in the list are
        // kept.
        this.pairingRssi = pairingRssi;

    }

    @Override
    public int getPairingRssi()
    {
        viLog.d(TAG, "getPairingRssi() called");
        return this.pairingRssi;
    }

    protected boolean startLeScan()
    {
        // Returns true at once if a scan is already running. It returns false when the adapter is
        // null or off. Otherwise the adapter's result becomes `scanning`, so a failed start is
        // tried again on the next call.
        if (scanning)
            return true;

        if (null != bluetoothAdapter)
        {
            if (!bluetoothAdapter.isEnabled())
                return false;
            boolean res = bluetoothAdapter.startLeScan(scanCallback);
            viLog.d(TAG, "attempt to start LE scan: " + res);
            scanning = res;
        }
        else
        {
            viLog.e(TAG, "null bluetooth adapter");
            return false;
        }
        return scanning;
    }

    @SuppressLint("NewApi")
    protected void stopLeScan()
    {
        // Returns at once when no scan is running, so state changes can call it without checking
        // first.
        if (!scanning)
            return;

        if (null != bluetoothAdapter)
        {
            viLog.d(TAG, "attempt to stop LE scan");
            if (!bluetoothAdapter.isEnabled())
            {
                scanning = false; // switching Bluetooth off has ended the scan
                return;
            }
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning = false;
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
            // Every advertisement reported while scanning goes through handleScanRecord, which
            // does all parsing and reporting synchronously.
            handleScanRecord(device, rssi, scanRecord);
        }
    };

    protected void handleScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        final String deviceName = device.getName();
        final String deviceAddress = device.getAddress();

        // Each byte becomes two lowercase hex characters, so 62 characters keep the first 31 bytes
        // of the record.
        String record = bytesToHex(scanRecord);
        // keep only the first 62 hex characters of the record
        if (record.length() > 62) record = record.substring(0, 62);

        String SN = "";
        String version = "";
        // Hex characters 10–13, that is bytes 5 and 6. For example, a record starting
        // "02010403030918" gives "0918". The value is empty when the record has fewer than 14
        // characters.
        String recordType = record.length() >= 14 ? record.substring(10, 14) : "";

     // Only devices with no name pass. The record must also contain one of the three patterns, or
     // start with the fixed prefix followed by type 0918 or 0a18. Everything else is ignored
     // without logging.
     if (null == deviceName && (record.contains(AdvertisementPatterns.NORMAL_PATTERN) ||
             record.contains(AdvertisementPatterns.ENCRYPTED_PATTERN) ||
             record.contains(AdvertisementPatterns.CHARGER_PATTERN)   ||
             (record.startsWith("0201040303") && ( recordType.equalsIgnoreCase("0918") || recordType.equalsIgnoreCase("0a18")))))
         {

            viLog.d(TAG, "scanRecord = " + record);
            // Where the serial sits depends on the layout, and each branch returns early if the
            // record is too short for its field, so substring cannot throw. In the prefix layout
            // the serial is characters 18–25.
            if (record.startsWith("0201040303"))
            {
                if (record.length() < 26) return;
                SN = record.substring(18, 26);
                SN = ChargerInfoParser.decodeSerial(SN, false);
            }
            else if (record.contains(AdvertisementPatterns.NORMAL_PATTERN))
            {
                // The normal layout needs all 62 characters: the serial is at 48–55, and status
                // and temperature are read later from 56–61.
                if (record.length() < 62) return;
                SN = record.substring(48, 56);
                SN = ChargerInfoParser.decodeSerial(SN, true);
                version = "V2.0";
            }
            else if(record.contains(AdvertisementPatterns.ENCRYPTED_PATTERN))
            {
                if (record.length() < 56) return;
                // The encrypted serial is made by joining three slices, characters 20–21, 26–29
                // and 32–33, into 8 hex characters.
                SN = record.substring(20, 22) + record.substring(26,30) + record.substring(32, 34);
                SN = ChargerInfoParser.decodeSerial(SN, false);
            }

            //get charger info from advertisement
            if(record.contains(AdvertisementPatterns.CHARGER_PATTERN))
            {
               // Charger packets are handled here and then return. They never add a device, update
               // a record or report a temperature.
               handleChargerAdvertisement(device, record, rssi);
               return ;
            }

            // Only the normal pattern or type 0918 can create a device. A record of type 0a18, or
            // an encrypted one without 0918, only updates devices already in the list. Duplicates
            // are rejected by comparing serials case-insensitively across the whole list.
            if (discovering && (record.contains(AdvertisementPatterns.NORMAL_PATTERN) || recordType.equalsIgnoreCase("0918")))
            {
                if (this.devices.size() == 0)
                {
                    addNewDevice(device, rssi, record, SN, version);
                }
                else
                {
                    boolean isNew = true;
                    for(BleDevice knownDevice : this.devices)
                    {
                        if (knownDevice.getSerial().equalsIgnoreCase(SN))
                            isNew = false;
                    }
                    if (isNew) addNewDevice(device, rssi, record, SN, version);
                }
            }

           // check if this is a known MoLE and update parameters if so
            BleDevice existDevice = findDevice(SN);
            // This lookup includes inactive devices. Discovered devices not yet added still get
            // their record, status and addresses updated; only the report step below needs an
            // active device.
            if (null == existDevice)
            {
                viLog.d(TAG, "found exist device null, do not try to set second mac " );
                return;
            }
           boolean isValidRecord = true;

           if (recordType.equalsIgnoreCase("0918"))
           {
               // For type 0918 the device stores the record and judges whether it is valid. An
               // invalid record still updates the addresses but reports nothing.
               existDevice.updateRecord(record);
               isValidRecord = existDevice.checkRecord();
           }else if(recordType.equalsIgnoreCase("0a18"))
           {
                //handle remote temp measure
                existDevice.processAdvertisement(record,deviceAddress, rssi, listener);
                // Type 0a18 is handled entirely by processAdvertisement. Returning here skips
                // address tracking, the throttled report and the timer reset.
                return ;
           }
           else {
               if (record.contains(AdvertisementPatterns.NORMAL_PATTERN) && record.length() >= 62) {
                   // Worked example for the normal layout: status is hex chars 56-57 with all 8
                   // bits inverted, so "3c" gives 0x3c ^ 0xff = 0xc3 = 195. The temperature is hex
                   // chars 58-61 inverted and scaled by 1/16, so "ffef" gives 0x0010 = 16, times
                   // 0.0625 = 1.0. The result is never negative (0 to 4095.9375).
                   int rawValue = Integer.parseInt(record.substring(56, 58), 16);
                   existDevice.setRawStatus(rawValue ^ 0x00FF);
                   rawValue = Integer.parseInt(record.substring(58, 62), 16);
                   existDevice.setRawTemperature((rawValue ^ 0x0000FFFF) * 0.0625f);
               } else if (record.contains(AdvertisementPatterns.ENCRYPTED_PATTERN) && record.length() >= 56) {
                   // The encrypted layout keeps the same fields in other places: status at hex
                   // chars 54-55 and temperature at 50-53, read before the status.
                   int rawValue = Integer.parseInt(record.substring(54, 56), 16);
                   existDevice.setRawStatus(rawValue ^ 0x00FF);
                   rawValue = Integer.parseInt(record.substring(50, 54), 16);
                   existDevice.setRawTemperature((rawValue ^ 0x0000FFFF) * 0.0625f);
               }
           }
           // Until hasSecondMac() is true, the first address seen is stored and any different
           // later address goes through setSecondMacAddress.
           if (!existDevice.hasSecondMac())
           {
               if (existDevice.getMacAddress().length() == 0)
                   existDevice.setMacAddress(deviceAddress);
               if (!existDevice.getMacAddress().equalsIgnoreCase(deviceAddress))
               {
                 existDevice.setSecondMacAddress(deviceAddress);
                 viLog.d(TAG, "set " + SN + " second mac " + deviceAddress);
               }
            }

           // A report needs all four: temperature updating on, a non-empty list, a valid record,
           // and an active device with this serial.
           if (!temperatureUpdating) return;
           if (devices.size() == 0) return;
           // do not return temperature if data is invalid
           if (!isValidRecord) return;

           existDevice = findActiveDevice(SN);
           if (null == existDevice)
           {
               viLog.d(TAG, "found  device null, do not temperature update " );
               return;
           }

           // report at most once every 2 seconds
           if ((System.currentTimeMillis() - existDevice.getLastUpdate()) / 1000 > 2)
           {
               // apply a stored offset if there is one
               float localOffset = CommonFunction.getFloatPreferenceValue(existDevice.getSerial() + "V200OffsetPrefix", -100f);
                    // The key is the serial plus "V200OffsetPrefix", and -100 means nothing is
                    // stored. The throttle above uses whole seconds and "> 2", so a report needs
                    // at least 3000 ms since getLastUpdate. At 2999 ms the quotient is 2 and the
                    // report is skipped; at 3000 ms it is 3.
                    if (localOffset != -100f)
                   existDevice.applyOffset(localOffset);

               // This raw-plus-offset sum is only the value the TemperatureInfo is created with.
               // The final temperature set below comes either from the zero case or from the
               // prediction.
               float temp = existDevice.getRawTemperature() + existDevice.getOffset();
               TemperatureInfo temperatureInfo = new TemperatureInfo(SN, temp, existDevice.getRawStatus());
               temperatureInfo.setMacAddress(deviceAddress);
               temperatureInfo.setRSSI(rssi);
               temperatureInfo.setPatchFW(existDevice.getPatchFirmware());

               // A raw value of exactly 0 is reported as 0 with NORMAL status. It is not recorded
               // as a sample, so it affects neither the prediction nor the low-temperature alarm.
               if (existDevice.getRawTemperature() == 0)
               {
                   temperatureInfo.setFinalTemperature(0f);
                   temperatureInfo.setRawTemperature(0f);
                   temperatureInfo.setTemperatureStatus(VDIType.TEMPERATURE_STATUS.NORMAL);
                   listener.onTemperatureUpdated(temperatureInfo);
               }
               else
               {
                   // The sample is recorded before the prediction, so the prediction includes this
                   // reading. The low-temperature check uses the predicted value after the
                   // listener has received the report.
                   existDevice.recordSample(existDevice.getRawTemperature(), System.currentTimeMillis());
                   float calTemp = existDevice.getPredictedTemperature(existDevice.getRawTemperature());
                   temperatureInfo.setFinalTemperature(calTemp);
                   temperatureInfo.setTemperatureStatus(existDevice.getTempStatus());
                   listener.onTemperatureUpdated(temperatureInfo);
                   existDevice.checkLowTemperatureAlarm(SN, calTemp, listener);
               }
           }

            // reset timer if necessary
            if (!discovering)
            {
              // In background the continuous scan is kept and no timers are rebuilt. Otherwise a
              // reading has arrived: the scan stops until the next scheduled window, and both
              // timers are rebuilt from the device's last update. This also happens when the
              // throttle skipped the report.
              if (inBackground) return;
              viLog.d(TAG, "mIsBackground = " + inBackground);
              stopLeScan();

              // restart both timers to maintain synchronization
              cancelTimers(existDevice);
              scheduleScan(existDevice);
              scheduleTemperature(existDevice);
            }
        }
    }

    private void addNewDevice(BluetoothDevice device, int rssi, String record, String SN, String version)
    {
        // need to apply signal threshold first
        if (rssi < pairingRssi) return;
        viLog.d(TAG, "found device " + SN + ", address " + device.getAddress());
        BleDevice newDevice = new BleDevice(device.getAddress(), SN, System.currentTimeMillis());
        newDevice.setPatchFirmware(version);
        DeviceInfo deviceInfo  = new DeviceInfo(SN, device.getAddress(), rssi);

        if (record.contains(AdvertisementPatterns.NORMAL_PATTERN))
        {
            newDevice.setDeviceType(VDIType.DEVICE_TYPE.NORMAL);
            deviceInfo.setDeviceType(VDIType.DEVICE_TYPE.NORMAL);
            this.devices.add(newDevice);
            this.listener.onNewDeviceDiscovered(deviceInfo);
        }
        else
        {
            newDevice.setDeviceType(VDIType.DEVICE_TYPE.ENCRYPTED);
            deviceInfo.setDeviceType(VDIType.DEVICE_TYPE.ENCRYPTED);
            this.devices.add(newDevice);
            this.listener.onNewDeviceDiscovered(deviceInfo);
        }
    }

    public String bytesToHex(byte[] bytes)
    {
        // Masking with 0xFF maps negative bytes to 0–255, and single digits get a leading zero. So
        // byte -1 gives "ff", byte 10 gives "0a", and an empty array gives "".
        String tempStr = "";
        for (int i = 0; i < bytes.length; i++)
        {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1)
                hex = '0' + hex;
            tempStr += hex;
        }
        return tempStr;
    }

    private String normalizeName(String input)
    {
        // For example, "AB/12" becomes "AB.12". Both addPDList overloads search with the converted
        // serial.
        return input.replace("/", ".");
    }

    @Override
    public boolean addPDList(String serial)
    {
        // Only NORMAL devices already found by discovery are activated, with a case-insensitive
        // serial match. Null or empty serials, unknown serials and encrypted devices return false;
        // encrypted devices need the key overload.
        if ((null == serial) || (serial.isEmpty())) return false;

        String validatedSerial = normalizeName(serial);
        if (this.devices.size() > 0)
        {
            for (BleDevice device : this.devices)
            {
                if (device.getSerial().equalsIgnoreCase(validatedSerial))
                {
                    if (device.getDeviceType() == VDIType.DEVICE_TYPE.NORMAL)
                    {
                        device.setActive(true);
                        viLog.d(TAG, "addPDList true");
                        return true;
                    }
                    viLog.d(TAG, "addPDList device type error!");
                }
            }
        }
        viLog.d(TAG, "addPDList false");
        return false;
    }

    @Override
    public boolean addPDList(String serial, String key)
    {
        viLog.d(TAG, "Add PDList security" + serial);
        boolean status = false;
        if((null == serial) || (serial.isEmpty()))
            return status;

        String validatedSerial = normalizeName(serial);
        BleDevice device = findDevice(validatedSerial);
        // Only discovered non-NORMAL devices with an 8-character key get this far. The device is
        // reset before verifyKey, so a wrong key still leaves it reset. On success the key is
        // stored and the device activated. Every other case returns false.
        if ((null != device) && (device.getDeviceType() != VDIType.DEVICE_TYPE.NORMAL))
        {
            if (key.length() == 8)
            {
                device.reset();
                status = device.verifyKey(key);
                if (status)
                {
                    device.setKey(key);
                    device.setActive(true);
                    status = true;
                }
                else
                {
                    status = false;
                    viLog.d(TAG, "addPDList " + status);
                }
            }
        }
        return status;
    }

    @Override
    public boolean removePDList(String serial)
    {
        viLog.d(TAG, "removePDList " + serial);
        boolean status = false;
        // Matches the serial as given, without normalizeName, and removes only the first match. If
        // temperature updating was on and no active device remains, updating turns off and the
        // scan stops. It returns true only when a device was removed.
        if (this.devices.size() > 0)
        {
            for (BleDevice device : this.devices)
            {
                if (device.getSerial().equalsIgnoreCase(serial))
                {
                    device.reset();
                    // The for-each works on a snapshot of the list, so removing here is safe.
                    this.devices.remove(device);
                    if (temperatureUpdating)
                    {
                        if (getPDListLength() > 0) temperatureUpdating = true;
                        else {
                            temperatureUpdating = false;
                            stopLeScan();
                        }
                    }
                    status = true;
                    break;
                }
            }
        }
        return status;
    }

    @Override
    public void purgePDList()
    {
        viLog.d(TAG, "purgePDList() ");
        // Every device is reset and the list emptied. The temperatureUpdating and scanning flags
        // stay as they are.
        if (this.devices.size() > 0)
        {
            for (BleDevice device : this.devices)
                device.reset();
            this.devices.clear();
        }
    }

    @Override
    public int getPDListLength()
    {
        // Counts only active devices. iteratePDList, by contrast, returns the serial of every
        // listed device, active or not.
        int total = 0;
        if (this.devices.size() > 0) {
            for (BleDevice device : this.devices) {
                if (device.isActive())
                    total++;
            }
        }
        return total;
    }

    @Override
    public ArrayList<String> iteratePDList()
    {
        ArrayList<String> pdList = new ArrayList<>();
        if (this.devices.size()>0) {
            for (BleDevice device : this.devices) {
                pdList.add(device.getSerial());
            }
        }
        return pdList;
    }

    @Override
    public void startDeviceDiscovery()
    {
        viLog.d(TAG, "startDeviceDiscovery() ");
        if (!discovering) {
            // The flag is set before stopAllTimers, because that method only cancels timers while
            // discovering, with updating off, or in background. The scan then runs without timers
            // until stopDeviceDiscovery.
            discovering = true;
            stopAllTimers();
            startLeScan();
        }
    }

    @Override
    public void stopDeviceDiscovery()
    {
        viLog.d(TAG, "stopDeviceDiscovery() ");
        if (discovering)
        {
            // The flag is cleared before startAllTimers, which returns early while discovering.
            discovering = false;
            stopLeScan();
            startAllTimers();
        }
    }

    private void setScanTiming(VDIType.DEVICE_TYPE deviceType)
    {
        // Writes static fields that all devices share. Normal devices get a 16 s interval with 2.5
        // s leads. FOUR_SECONDS encrypted devices get 4 s with 1 s leads. Other encrypted devices
        // get 8 s with a 1.5 s scan lead and a 2.5 s temperature lead. With several active
        // devices, the last active device in the list sets the values for all.
        if (deviceType == VDIType.DEVICE_TYPE.NORMAL)
        {
            scanInterval = 16_000;
            scanLeadTime = 2_500;
            temperatureLeadTime = 2_500;
        }
        else {

                if (encryptedDeviceType == VDIType.ENCRYPTED_DEVICE_TYPE.FOUR_SECONDS) {
                    scanInterval = 4_000;
                    scanLeadTime = 1_000;
                    temperatureLeadTime = 1_000;
                } else {
                    scanInterval = 8_000;
                    scanLeadTime = 1_500;
                    temperatureLeadTime = 2_500;
              }
           }
    }

    @Override
    public void startTemperatureUpdate()
    {
        viLog.d(TAG, "startTemperatureUpdate() ");
        if (!temperatureUpdating) {
            temperatureUpdating = true;
            if ((devices != null) && (devices.size() > 0)) {
                for (BleDevice device : devices) {
                    if (device.isActive()) {
                        setScanTiming(device.getDeviceType());
                        long currentTime = System.currentTimeMillis();
                        // Each active device's last update moves to the latest point on its own
                        // interval grid. With a 16000 ms interval and 40000 ms since the last
                        // update, the phase is 8000, so lastUpdate becomes now − 8000 and the
                        // schedule stays in step with the broadcasts.
                        long lastUpdatePhase = (currentTime - device.getLastUpdate()) % scanInterval;
                        long newUpdate = currentTime - lastUpdatePhase;
                        device.setLastUpdate(newUpdate);
                    }
                }
            }
            startAllTimers();
            // startAllTimers has just created timers. Clearing the flag and running
            // switchToBackground again cancels them and starts continuous scanning.
            if (inBackground) {
                // re-apply background mode
                inBackground = false;
                switchToBackground();
            }
        }
    }

    @Override
    public void stopTemperatureUpdate()
    {
        viLog.d(TAG, "stopTemperatureUpdate() ");
        if (temperatureUpdating)
        {
            // The flag is cleared before stopAllTimers so its guard lets the cancellation through.
            // A running scan is not stopped here.
            temperatureUpdating = false;
            stopAllTimers();
        }
    }

    @Override
    public int getLostThreshold()
    {
        viLog.d(TAG, "getLostThreshold() ");
        return lostThreshold;
    }

    @Override
    public void setLostThreshold(int lostThreshold)
    {
        viLog.d(TAG, "setLostThreshold() ");
        // The value is in scan cycles, not time, so its length in seconds follows the current
        // scanInterval.
        this.lostThreshold = lostThreshold;
    }

    private void startAllTimers()
    {
        viLog.d(TAG, "startAllTimer() ");
        // Nothing is scheduled unless temperature updating is on; discovery scans without timers.
        if (!temperatureUpdating || discovering) return;

        // Creates a new scan Timer and temperature Timer for each active device. Existing timers
        // are not cancelled here, so a caller that reschedules cancels first, as handleScanRecord
        // does.
        if (devices.size() > 0)
        {
            for (BleDevice device : devices)
            {
                if (device.isActive())
                {
                    viLog.d(TAG, "start temperature update for " + device.getSerial());

                    // start scan
                    scheduleScan(device);

                    scheduleTemperature(device);
                }
            }
        }
    }

    private void stopAllTimers()
    {
        viLog.d(TAG, "stopAllTimer() ");
        // Cancels only when updating is off, discovery is running or in background. Callers set
        // one of those flags before calling; otherwise nothing happens. Only active devices'
        // timers are cancelled.
        if (!temperatureUpdating || discovering || inBackground)
        {
            if (devices.size() > 0)
            {
                for (BleDevice device : devices)
                {
                    if (device.isActive()) {
                        cancelTimers(device);
                    }
                }
            }
        }
    }

    private void scheduleScan(final BleDevice device)
    {
        device.setScanTimer(new Timer());
        device.setScanTimerTask(new TimerTask()
        {
          @Override
          public void run()
          {
            viLog.d(TAG, "Re-start scanning devices");
            if (inBackground) cancel();
            else startLeScan();
          }
        });

        // Example: with a 16000 ms interval and 30000 ms since the last update, leftTime is 14000
        // and delay 2000. That is below the 2500 ms scanLeadTime, so a cycle is added, giving
        // 18000. The first scan starts at 15500 ms, 2.5 s before the expected broadcast, then
        // every 16000 ms. Adding the cycle keeps the first delay at zero or more.
        long leftTime = (System.currentTimeMillis()- device.getLastUpdate()) % scanInterval;
        viLog.d(TAG, "leftTime = " + leftTime);
        long delay = scanInterval - leftTime;
        if (delay < scanLeadTime) delay += scanInterval;
        viLog.d(TAG, device.getSerial() + " schedule next scan delay " + delay);
        device.getScanTimer().scheduleAtFixedRate(device.getScanTimerTask(), delay - scanLeadTime, scanInterval);
    }

    private void scheduleTemperature(final BleDevice device)
    {
        device.setTemperatureTimer(new Timer());
        device.setTemperatureTimerTask(new TimerTask() {
            @Override
            public void run() {

                // In background the task cancels itself, and continuous scanning takes its place.
                if (inBackground) cancel();
                else {
                    // The index is looked up on each run, so removing another device does not
                    // shift it. The task returns for -1, a device no longer listed and active.
                    final int index = indexOfActiveDevice(device);
                    if ((devices == null) || (index >= devices.size()) || (index < 0)) return;
                    long elapsedUpdate = elapsedSinceUpdate(devices.get(index));
                    if (elapsedUpdate == -1) return;
                    // Fires on every run that finds the device still listed and active. In
                    // foreground a received reading rebuilds both timers in handleScanRecord,
                    // which pushes this run later.
                    listener.onTemperatureMissed(devices.get(index).getSerial());

                    int lostCycles = (int) (elapsedUpdate / scanInterval);
                    // need to calibrate for this device?
                    boolean calibrate = false;
                    // Example: at 310000 ms elapsed, 310000/300000 is 1 and the remainder 10000 is
                    // under 32000, so calibrate is true and the scan keeps running. At 340000 ms
                    // the remainder is 40000 and the scan stops. Before 300000 ms calibration
                    // never happens.
                    if (((elapsedUpdate / calibrateInterval) > 0) && (elapsedUpdate % calibrateInterval) < 32_000) {
                        calibrate = true;
                        int lostSecond = (int) (elapsedUpdate / 1000);
                        viLog.d(TAG, "the device has lost more than " + lostSecond + " seconds, need to calibrate now");
                    }

                    // substitute for missing MAC
                    if (devices.get(index).getMacAddress().length() == 0) calibrate = true;

                    // Stopping here closes the window opened by the scan timer. While calibrating,
                    // the scan stays on to keep listening.
                    if (!calibrate) {
                        stopLeScan();
                    }

                    // have we lost communication with a MoLE for too long?
                    if ((lostThreshold > 0) && (lostCycles >= lostThreshold)) {
                        // With the defaults (20 cycles, 16000 ms) this triggers once 320000 ms
                        // have passed since the last update.
                        handleDeviceLost(devices.get(index).getSerial());
                    }
                }
            }
        });

        // Uses the same delay as scheduleScan but fires temperatureLeadTime after the expected
        // broadcast. In the example above that is 18000 + 2500 = 20500 ms, 5 s after the scan
        // opened.
        long leftTime = (System.currentTimeMillis() - device.getLastUpdate()) % scanInterval;
        // schedule this event time from the next timer
        long delay = scanInterval -  leftTime;
        if (delay < scanLeadTime) delay += scanInterval;
        device.getTemperatureTimer().scheduleAtFixedRate(device.getTemperatureTimerTask(), delay + temperatureLeadTime, scanInterval);
    }

    private void handleDeviceLost(String deviceId)
    {
        // The device is removed first, so the listener finds the list already without it. If it
        // was the last active device, the removal can also turn temperature updating off.
        removePDList(deviceId);

        listener.onDeviceLost(deviceId);
    }

    private void cancelTimers(BleDevice device)
    {
        // Timer.cancel ends the timer's thread and drops its scheduled tasks. The fields are then
        // nulled so the next scheduleScan or scheduleTemperature installs fresh ones. The null
        // checks let this run more than once.
        if (device.getScanTimer() != null)
        {
            device.getScanTimer().cancel();
            device.getScanTimer().purge();
            device.setScanTimer(null);
        }
        if (device.getScanTimerTask() != null)
        {
            device.getScanTimerTask().cancel();
            device.setScanTimerTask(null);
        }
        if (device.getTemperatureTimer() != null)
        {
            device.getTemperatureTimer().cancel();
            device.getTemperatureTimer().purge();
            device.setTemperatureTimer(null);
        }
        if (device.getTemperatureTimerTask() != null)
        {
            device.getTemperatureTimerTask().cancel();
            device.setTemperatureTimerTask(null);
        }
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Screen off arms the wake alarm and enters background mode; screen on cancels the
            // alarm and returns to foreground mode. Each alarm runs wakeUp and then arms the next
            // one.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            {
                startAlarm();
                switchToBackground();
            }
            else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            {
                cancelAlarm();
                switchToForeground();
            }
            else if (intent.getAction().equalsIgnoreCase(ALARM_ACTION))
            {
                wakeUp();
                startAlarm();
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            {
                    viLog.i(TAG,"BluetoothAdapter  state changed");
                    // Only STATE_OFF reaches the listener, and only if one is set. The other
                    // states just log.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            viLog.i(TAG,"bluetooth  off");
                            if(null != listener)
                                listener.phoneBluetoothOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            viLog.i(TAG,"bluetooth turning off");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            viLog.i(TAG,"bluetooth  on");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            viLog.i(TAG,"bluetooth turning on");
                            break;
                    }
            }
            else if(LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                viLog.i(TAG, "" + intent.getAction());
                // Reads the outer context. destroy unregisters this receiver before setting that
                // context to null.
                LocationManager locationManager = (LocationManager) VDIBleThermometer.this.context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                viLog.i(TAG,"gps " + gps);
                // Only the GPS provider is checked. Turning off other providers sends no callback.
                if (!gps && listener != null) {
                    listener.phoneLocationOff();
                }
            }
        }
    };

    private BleDevice findActiveDevice(String serial)
    {
        // Returns the first case-insensitive serial match that is also active, or null. An
        // inactive device with the same serial is skipped, not returned.
        if (this.devices.size() > 0)
        {
            for (int i = 0; i < this.devices.size(); i++)
            {
                if (this.devices.get(i).getSerial().equalsIgnoreCase(serial) && (this.devices.get(i).isActive()))
                {
                    return this.devices.get(i);
                }
            }
        }
        return null;
    }

    public BleDevice findDevice(String serial)
    {
        // Like findActiveDevice, but ignores the active flag. It returns null instead of failing
        // when the list has been nulled by destroy.
        if (null != this.devices && this.devices.size() > 0)
        {
            for (int i = 0; i < this.devices.size(); i++)
            {
                if (this.devices.get(i).getSerial().equalsIgnoreCase(serial))
                {
                    return this.devices.get(i);
                }
            }
        }
        return null;
    }

    private int indexOfActiveDevice(BleDevice device)
    {
        // Compares serials, not object identity. A device removed and found again under the same
        // serial is located at its new index.
        if ((devices != null) && (devices.size() > 0) && (device != null))
        {
            for (int i = 0; i < devices.size(); i++)
            {
                if (devices.get(i).getSerial().equalsIgnoreCase(device.getSerial()) && (devices.get(i).isActive()))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    private long elapsedSinceUpdate(BleDevice device)
    {
        // Returns -1 for a null device; callers treat -1 as skip.
        long elapsed = -1;
        if (device != null)
        {
            elapsed = System.currentTimeMillis() - device.getLastUpdate();
        }
        return elapsed;
    }

    private void switchToBackground()
    {
        viLog.d(TAG, "switchToBackGround");
        if (skipBackgroundSwitch)
            return;
        // inBackground is set before stopAllTimers so its guard cancels the timers. The scan is
        // then started continuously, because timer tasks do not run in background.
        inBackground = true;
        if (temperatureUpdating)
        {
            stopAllTimers();
            startLeScan();
        }
    }

    private void switchToForeground()
    {
        viLog.d(TAG, "switchToForeGround");
        if (skipBackgroundSwitch)
            return;
        // Reverses background mode: the continuous scan stops and timers are rebuilt. While
        // discovery is running, the scan is left on for discovery.
        inBackground = false;
        if (temperatureUpdating && !discovering)
        {
            stopLeScan();
            startAllTimers();
        }
    }

    private void wakeUp()
    {
        viLog.d(TAG, "wake up");
        if (skipBackgroundSwitch)
            return;
        // Lost-device checks run before the wakeUpEnabled test, so they happen on every alarm even
        // when scan restarts are off. The restart is a stop then a start, because startLeScan
        // returns early while `scanning` is set.
        checkLostDevices();
        if (!wakeUpEnabled)
            return;
        if (!inBackground || !temperatureUpdating)
            return;

        boolean hasActiveDevices = false;
        if (devices.size() > 0)
        {
            for (BleDevice device : devices)
            {
                if (device.isActive()) hasActiveDevices = true;
            }
        }

        if (hasActiveDevices)
        {
            stopLeScan();
            startLeScan();
        }
    }

    private void checkLostDevices()
    {
        // Uses the same cycle rule as the temperature task. It is the lost check that runs while
        // the screen is off, when the timer tasks have cancelled themselves.
        if (temperatureUpdating && (devices.size() > 0))
        {
            // iterate over a copy, lost devices are removed from the list
            for (BleDevice device : new ArrayList<>(devices))
            {
                if (device.isActive())
                {
                    long elapsed = elapsedSinceUpdate(device);
                    if (elapsed == -1) return;

                    int lostCycles = (int)(elapsed / scanInterval);
                    if ((lostThreshold > 0) && (lostCycles >= lostThreshold))
                        handleDeviceLost(device.getSerial());
                }
            }
        }
    }

    private void initDeviceQuirks()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        // For the manufacturer named in this check, Android M and above skip background switching.
        // Wake-ups are enabled only strictly above M.
        if (manufacturer.equalsIgnoreCase("samsung"))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // skip background switching for Samsung Android M and above
                skipBackgroundSwitch = true;
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            wakeUpEnabled = true;
        viLog.i(TAG, "device manufacturer is " + manufacturer);
    }

    @Override
    public void resume()
    {
        // Sets the flag only for that manufacturer on M and above; elsewhere resume and suspend
        // change nothing.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung"))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                suspended = false;
        }
    }

    @Override
    public void suspend()
    {
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung"))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                suspended = true;
        }
    }

    //handle charger data
    private void handleChargerAdvertisement(BluetoothDevice device, String record, int rssi)
    {
        // The offset is stored for every charger packet, whether or not its serial belongs to an
        // active device. Only chargers of active devices are reported to the listener, with
        // address and signal.
        ChargerInfo chargerInfo = ChargerInfoParser.parseChargerInfo(record);
        viLog.d(TAG, chargerInfo.toString());
        setChargerOffset(chargerInfo.getSN(), record, chargerInfo);
        BleDevice existDevice = findActiveDevice(chargerInfo.getSN());
        if(null != existDevice)
        {
            chargerInfo.setMacAddress(device.getAddress());
            chargerInfo.setRSSI(rssi);
            listener.onChargerInfoUpdate(chargerInfo);
        }
    }
    // set the voltage offset from the advertisement
    private void setChargerOffset(String SN, String record, ChargerInfo chargerInfo)
    {
        // The offset field is hex characters 56–59, inverted with XOR, read as sign and magnitude
        // in steps of 0.0001. "fff0" inverts to 15, giving 0.0015. "7ff0" inverts to 32783, which
        // is at least 2^15, giving -0.0015. A field of "0000", or a record too short to hold it,
        // keeps the default.
        float offset = 0.28f;//default value

        if (record.length() >= 60 && !record.substring(56,60).equals("0000"))
        {
            int rawOffset = (Integer.parseInt(record.substring(56, 60), 16));
            rawOffset = rawOffset ^ 0xffff;
            if(rawOffset >= Math.pow(2, 15))
                offset = 0.0f - (float) (rawOffset - Math.pow(2, 15)) * 0.0001f;
            else
                offset = rawOffset * 0.0001f;
            viLog.i(TAG, "offset  value is " + offset);
            float localOffset = CommonFunction.getFloatPreferenceValue(SN + "V200OffsetPrefix", -100f);
            // Saves only when no offset is stored for this serial. The first value received stays,
            // and later packets do not overwrite it; handleScanRecord reads the same key.
            if (localOffset == -100f)
            {
                CommonFunction.saveFloatPreferenceValue(SN + "V200OffsetPrefix", offset);
            }
        }
        // The charger info always carries the offset just parsed, or the default, even when the
        // stored offset differs.
        chargerInfo.setOffset(offset);
    }

}
