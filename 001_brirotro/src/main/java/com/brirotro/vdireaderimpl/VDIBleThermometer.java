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

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDICommonBleReader;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans BLE advertisements from thermometers, keeps a list of known devices and reports readings
 * through the listener. In the foreground each active device gets a scan timer and a temperature
 * timer on a 16 s cycle. With the screen off those timers stop and scanning runs continuously.
 */
public class VDIBleThermometer implements VDICommonBleReader{
	private static final String TAG = "@@@VDIBleThermometer";
	// plugDevice discovery/ update configuration parameters
	private int pairingRssi;
    private int scanLeadTime = 2500;  //prepare to scan ble 2.5 seconds before temperature timer
    private int calibrateDelay =2500; // delay after refresh, 2.5s.  for 16s tasks, the cycle is from  +2.5 to 18.5 (mod 16000)
	// device-related objects
	protected Context context; // The android service context
	protected BluetoothAdapter bluetoothAdapter; // Bluetooth adapter
	protected CopyOnWriteArrayList<ThermometerDevice> devices; // List of created thermometer device objects, changed from timer threads too
	private VDICommonBleListener listener = null; // event callbacks for caller
	protected boolean scanning = false; //status of scanning
	protected boolean discovering = false;  //app in pairing state. preset before app call ble scan 
	private boolean temperatureUpdating = false;
	private int lostThreshold = 20;
    // Timer-related variables
    private boolean inBackground = false;

	// Android 6
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private static int alarmMinutes = 2;
    private boolean wakeCheckEnabled = false;
    private boolean samsungMode = false;
    protected boolean scanPaused = false;
    protected boolean suspended = false;
    
	/**
	 * Registers a receiver on the given context, and destroy is the only place that unregisters
	 * it.
	 */
	@SuppressLint("NewApi")
	public VDIBleThermometer(Context applicationContext) // constructor for VDICommonBleReader
	{
		this.listener = null;
		this.context = applicationContext;
		this.bluetoothAdapter = null;
		this.devices = new CopyOnWriteArrayList<ThermometerDevice>();
		this.pairingRssi = -65;
        // Load preference values
		CommonFunction.setApplicationSharedPreference(PreferenceManager.getDefaultSharedPreferences(applicationContext));

        // Set up alarm manager for wake-up
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("WakeUpClock");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        registerReceiver();

		checkManufacturer();
	}

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("WakeUpClock");
        intentFilter.addAction("android.location.PROVIDERS_CHANGED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, intentFilter);
    }

    @TargetApi(23)
    private void startAlarm() {
        if(Build.VERSION.SDK_INT >= 23){
            viLog.d(TAG, "start Alarm");
            if(Build.MANUFACTURER.equalsIgnoreCase("huawei")){
                if(Build.VERSION.SDK_INT > 23){
                    alarmMinutes = 60;
                }
            }
            // An exact alarm that also fires while idle. The WakeUpClock handler re-arms it,
            // forming a chain until screen-on cancels it. alarmMinutes is static, so once set to
            // 60 it stays 60 for every instance.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis()+ alarmMinutes * 60 * 1000, alarmIntent);
        }
    }

    private void cancelAlarm() {
        if(Build.VERSION.SDK_INT >= 23) {
            alarmManager.cancel(alarmIntent);
        }
    }

    public void destroy()
	{
		viLog.d(TAG, "destroy");
        cancelAlarm();
        if (stateReceiver != null && context != null)
            context.unregisterReceiver(stateReceiver);
		// stopScan uses the adapter, so it must run before the adapter is cleared. The receiver is
		// unregistered while the context is still set.
		stopScan(); // just in case
		this.listener = null;
		this.context = null;
		this.bluetoothAdapter = null; // reclaim memory now
		if (devices != null) {
			for (ThermometerDevice device : devices) {
				device.release(); // cancel all timers
			}
			devices.clear();
			devices = null;
		}
	}
    @SuppressLint("NewApi")
	public VDIType.VDI_CHECKBLE_STATUS_TYPE checkBle()
	{
		viLog.d(TAG, "enableBLE() called ");
		if(Build.VERSION.SDK_INT>=23){
			// This check comes before the Bluetooth checks, so a missing location permission is
			// reported even when BLE is absent or off.
			if (this.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;
		}
        if (null != context) {
        	final BluetoothManager bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = null;
        }
        if (bluetoothAdapter == null) {
			return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_NOT_SUPPORT_BLE;
		}
        if (!bluetoothAdapter.isEnabled()) {
			return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED;
        }
		return VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK;
	}

	public void setListener(VDICommonBleListener listener) {
		viLog.d(TAG, "setListener: ");
		this.listener = listener;
	}
	public void setPairingRssi(int rssi) {
		viLog.d(TAG, "setPairRssiThreshold: " + rssi);
		pairingRssi = rssi;
	}
	public int getPairingRssi(){
		viLog.d(TAG, "getPairingRssi() called");
		return pairingRssi;
	}
	// helper functions
	@SuppressLint("NewApi")
	protected boolean startScan(){
		// Needs bluetoothAdapter, which only checkBle sets; until checkBle has found an adapter
		// this returns false.
		if (scanning) {
			return true;
		}
		if (null != bluetoothAdapter) {
			if (!bluetoothAdapter.isEnabled()) {
				return false;
			}
			boolean start = bluetoothAdapter.startLeScan(leScanCallback);
			viLog.i(TAG, "attempt to start LE scan: " + start);
			scanning = start;
			return start;
		} else {
			viLog.e(TAG, "null bluetooth adapter");
			return false;
		}
	}
	@SuppressLint("NewApi")
	protected void stopScan() {
		if (scanning == false) {
			return;
		}
		if (null != bluetoothAdapter) {
			viLog.i(TAG, "attempt to stop LE scan");
			if (!bluetoothAdapter.isEnabled()) {
				scanning = false; // switching Bluetooth off has ended the scan
				return;
			}
			bluetoothAdapter.stopLeScan(leScanCallback);
			scanning = false;
		}
	}

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				handleScanRecord(device, rssi, scanRecord);
		}
	};

	protected void handleScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord){
		String name = device.getName();
		String address = device.getAddress();
		String record = bytesToHex(scanRecord);

		    // these 0002158F or 0401008f indicates the vivacor
		if (null != name || (!record.contains("0401008f") && !record.contains("0002158f") && !record.contains("0301008f") ))
			return;
		// Only unnamed devices whose record carries one of the markers get here. bytesToHex yields
		// lowercase, so the markers must stay lowercase. Offsets are hex characters, two per byte:
		// 62 covers substring(58, 62) and (60, 62), and 56 covers (48, 56) and (54, 56).
		int minRecordLength = (record.contains("0301008f") || record.contains("0401008f")) ? 62 : 56;
		if (record.length() < minRecordLength)
			return;
		String serialNo = "";
		String manufactureDay = "";
        viLog.d(TAG, "scanRecord = " + record);
		// 0301008f is tested first, so a record carrying several markers takes this branch. This
		// branch always returns, so it never reaches discovery or temperature handling.
		if(record.contains("0301008f")){
			serialNo = decodeDeviceCode(record.substring(48, 56), true);
            viLog.i(TAG, "offset serial number is " + serialNo);
            int batteryInt = Integer.parseInt(record.substring(46, 48), 16) ^ 0xff;
            String batteryStatus = Integer.toHexString(batteryInt);
            VDIType.CHARGER_BATTERY_STATUS batteryLow = VDIType.CHARGER_BATTERY_STATUS.NORMAL;
            if((Integer.parseInt(record.substring(60, 62), 16) ^ 0xff) != 0){
                batteryLow = VDIType.CHARGER_BATTERY_STATUS.LOW;
            }
            int offsetPara = Integer.parseInt(record.substring(56, 60), 16) ^ 0xffff;
            float offsetValue;
            // The inverted 16-bit field is sign-magnitude, not two's complement: the top bit is
            // the sign and the other 15 bits count steps of 0.0001. For example, 0x8010 gives
            // -0.0016 and 0x0010 gives 0.0016.
            if (offsetPara >= Math.pow(2, 15)) {
                offsetValue = 0 - (float) (offsetPara - Math.pow(2, 15)) * 0.0001f;
            } else {
                offsetValue = offsetPara * 0.0001f;
            }
            viLog.i(TAG, "offset  value is " + offsetValue);
			ThermometerDevice activeDevice = findActiveDevice(serialNo);
			// Charger info is reported only for an active device; for any other serial only the
			// offset is stored.
			if(activeDevice != null){
                listener.onChargerInfoUpdate(serialNo, batteryStatus, batteryLow);
			}else{
                // -100 means no offset is stored. Only the first offset seen for a serial is kept;
                // later ones never overwrite it.
                if(CommonFunction.getFloatPreferenceValue(serialNo + "V200OffsetPrefix", -100) == -100){
                    CommonFunction.saveFloatPreferenceValue(serialNo + "V200OffsetPrefix", offsetValue);
                }
			}
			return;
		} else {
			if (record.contains("0401008f")) {
				serialNo = decodeDeviceCode(record.substring(48, 56), true);
                manufactureDay = String.valueOf(Integer.parseInt(record.substring(46, 48), 16) ^ 0xff);
					
			} else {
				serialNo = decodeDeviceCode(record.substring(20, 22) + record.substring(26, 30) + record.substring(32, 34), false);
			}
	
		}
		boolean addNew = true;
		// in discovering mode, only 0401008f advertisements add new devices
		if (discovering && record.contains("0401008f")) {
			// Names are compared case-insensitively. A new device needs rssi of at least
			// pairingRssi (default -65) and starts its 16 s cycle at the moment of discovery.
			if (devices.size() == 0) {
				if (rssi < pairingRssi) { 
					return; }
                viLog.d("Test", "device name= " + address);
				ThermometerDevice newDevice = new ThermometerDevice(address, serialNo, System.currentTimeMillis());
				devices.add(newDevice);
				listener.onNewDeviceDiscovered(serialNo, manufactureDay, address, rssi);
			} else {
				for (ThermometerDevice existDevice : devices) {
					if (existDevice.getName().equalsIgnoreCase(serialNo)) {
						addNew = false;
					}
				}
				if (addNew) { // not existed, then
					if (rssi < pairingRssi) { 
						return; }
					ThermometerDevice newDevice = new ThermometerDevice(address, serialNo, System.currentTimeMillis());
					devices.add(newDevice);
					listener.onNewDeviceDiscovered(serialNo, manufactureDay, address, rssi);			}
			}
		}

		// process reading even in pairing state;  should only happen if constantly receiving its advertisement
		ThermometerDevice foundDevice = findDevice(serialNo);
		if (foundDevice == null)
		{
			viLog.d(TAG, "found exist device null, do not try to set second mac ");
			return;
		}
		// A thermometer may advertise from two addresses. The first one fills an empty primary,
		// and a different one becomes the secondary.
		if (!foundDevice.hasDistinctAddresses()) { // add unique addresses
			if (foundDevice.getAddress().length() == 0) { foundDevice.setAddress(address); }
			if (!foundDevice.getAddress().equalsIgnoreCase(address)) { 
				foundDevice.setSecondaryAddress(address); 
				viLog.d(TAG, "set " + serialNo + " second mac " + address);
			}
		}
		if (!this.temperatureUpdating) {
			return;
		} else if (devices.size() == 0) {
			return;
		} else {

            int batteryLow;
            float rawTemperature;

            if (record.contains("0401008f")){
                batteryLow = Integer.parseInt(record.substring(56, 58), 16) ^ 0xff; //check the low power flag
                // The field is stored inverted. For example, "fe6f" xor 0xffff = 400, and 400 *
                // 0.0625 = 25.0.
                int rawValue = Integer.parseInt(record.substring(58, 62), 16) ^ 0xffff;
                rawTemperature = rawValue * 0.0625f;  //put the parsed value to the temperature!
            }
            else
            {
                batteryLow = Integer.parseInt(record.substring(54, 56), 16) ^ 0xff; //check the low power flag
                int rawValue = Integer.parseInt(record.substring(50, 54), 16) ^ 0xffff;
                rawTemperature = rawValue * 0.0625f;
            }

			ThermometerDevice foundActive = findActiveDevice(serialNo);
			if (foundActive == null) {
				viLog.d(TAG, "found  device null, do not temperature update ");
				return;
			}
			else{
                // Uses integer seconds, so 10999 ms counts as 10 and the advertisement is ignored.
                // A reading is only used more than 10 s after the anchor.
                if((System.currentTimeMillis()-foundActive.getLastUpdate())/1000 > 10){
                    float offsetValue = CommonFunction
                            .getFloatPreferenceValue(foundActive.getName() + "V200OffsetPrefix", -100);
                    // An offset stored from a 0301008f advertisement is applied before converting.
                    if(offsetValue != -100){
                        foundActive.setOffset(offsetValue);
                    }
                    // A zero raw reading is reported with temperature 0 and neither records a sample
                    // on the device nor checks its alarm.
                    if (rawTemperature == 0) {
                        listener.onTemperatureUpdated(serialNo, rawTemperature, 0, batteryLow,
                            rssi, foundActive.getTemperatureStatus());
                    } else {
                        foundActive.recordSample(rawTemperature, System.currentTimeMillis());
                        float temperature = foundActive.convertTemperature(rawTemperature);
                        foundActive.checkLowTemperatureAlarm(serialNo, temperature, listener);
                        listener.onTemperatureUpdated(serialNo, rawTemperature, temperature, batteryLow,
                            rssi, foundActive.getTemperatureStatus());
                    }
                }
			}

			if (discovering) { // if discovering mode is set, ignore the case
				return;
			} else if (inBackground) {
				return;
			} else { // otherwise, reset timer and scan timer
                viLog.d(TAG, "mIsBackground = " + inBackground);
				// In the foreground a received reading ends this cycle's scan and re-arms both
				// timers from the device's current anchor.
				stopScan();
				cancelTimer(foundActive.getScanTimer(), foundActive.getScanTask()); // cancel scan timer
				cancelTimer(foundActive.getTemperatureTimer(), foundActive.getTemperatureTask());  // cancel all And restart these timers
				startScanTimer(foundActive);
				startTemperatureTimer(foundActive);
			}
		}
	}
	/**
	 * Produces two lowercase hex characters per byte, so a 31-byte record gives 62 characters.
	 */
	public String bytesToHex(byte[] bytes){  
        String result = "";  
        String sTemp;  
        for (int i = 0; i < bytes.length; i++) {
            sTemp = Integer.toHexString(0xFF & bytes[i]);
            if (sTemp.length() == 1) sTemp = "0" + sTemp;  
            result += sTemp;  
        }  
        return result;  
    }  
	
	public String decodeDeviceCode(String codeHex, boolean complemented) {

		String decode = "";
		String bits = "";
		if (complemented) {
			// A complemented 8-hex-digit input is inverted. The ~ of a non-negative long has 32
			// leading ones, so characters 32 to 63 are the inverted low 32 bits. Otherwise the
			// value is left-padded to 32 bits instead.
			bits = Long.toBinaryString(~(Long.parseLong(codeHex, 16))).substring(32, 64);
		} else {
			bits = padLeft(Long.toBinaryString(Long.parseLong(codeHex, 16)), 32);
		}
		
		// Bit 0 is ignored. Bits 1-5 (0..31) pick a letter counting from 'B', bits 6-11 (0..63)
		// print as two digits, and bits 12-31 (up to 1048575) print as eight digits. For example,
		// 0, 5 and 123 give "B05/00000123".
		int binCode = Integer.valueOf(bits.substring(1, 6), 2);
		int weekInt = Integer.valueOf(bits.substring(6, 12), 2);

		String weekStr = String.valueOf(weekInt);

		int codeInt = Integer.valueOf(bits.substring(12, 32), 2);
			 
		String weekFormat = "";

		if (weekStr.length() < 2) {
			weekFormat = 0 + weekStr;
		} else {
			weekFormat = weekStr;
		}
		
		String codeFormat = zeroPadInt(codeInt, 8);// Padding with zeros, 8
													// digits
		String binStr = Character.toString((char) (66 + binCode));

		decode = binStr + weekFormat + "/" + codeFormat;

		return decode;
	}
	
	public static String zeroPadInt(int number, int length){
		String zeroFormat ="%0"+length+"d";
		return String.format(zeroFormat,number);
	}
	
	public String padLeft(String orig, int num) {
		String spaceStr = orig;
		int len = num - orig.length();
		if (len <= 0) {
			return orig;
		} else {
			for (int i = 0; i < len; i++) {
				spaceStr = "0" + spaceStr;
			}
			return spaceStr;
		}
	}
	
	// Device management functions
	public boolean addPDList(String name){
		// If device already exists, just activate it
		if (name == null || name.isEmpty()) {
			return false;
		}
		if (devices.size() > 0) {
			for (ThermometerDevice existingDevice : devices) {
				if (existingDevice.getName().equalsIgnoreCase(name)) {
					existingDevice.setActive(true);
                    viLog.d(TAG, "addPDList true");
					return true;
				}
			}
		}
		// Does not exist, then create one
		ThermometerDevice newDevice = new ThermometerDevice("", name, 0);
		// An unknown name gets an empty address, filled from the first advertisement, and anchor
		// 0. Its cycle is therefore aligned to multiples of 16 s since the epoch.
		newDevice.setActive(true);
		devices.add(newDevice);
        viLog.d(TAG, "addPDList true");
		return true;
	}
	public boolean removePDList(String name) {
        viLog.d(TAG, "removePDList " + name);
		if (devices.size() > 0) {
			for (ThermometerDevice existingDevice : devices) {
				if (existingDevice.getName().equalsIgnoreCase(name)) {
					existingDevice.release();
					// The for-each works on a snapshot of the list, so removing here is safe.
					devices.remove(existingDevice);
					// Updating stays on while other active devices remain; with none left,
					// scanning stops.
					if (temperatureUpdating) { // decrease pd list size, but continue temp measuring
						if (getPDListLength() > 0) {
							temperatureUpdating = true;
						} else {
							temperatureUpdating = false;
							stopScan();
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	public void purgePDList(){
        viLog.d(TAG, "purgePDList() ");
		if (devices.size() > 0) {
			for (ThermometerDevice device : devices) {
				device.release();
			}
			devices.clear();
		}
	}
	/**
	 * Counts active devices only. iteratePDList returns every name, including discovered devices
	 * that are not active.
	 */
	public int getPDListLength() { // in active device list
		int len = 0;
		if (devices.size() > 0) {
			for (ThermometerDevice existingDevice : devices) {
				if (existingDevice.isActive()) {
					len++;
				}
			}
		}
		return len;
	}
	public ArrayList<String> iteratePDList(){
		ArrayList<String> names = new ArrayList<String>();
		if (devices.size() > 0) {
			for (ThermometerDevice existingDevice : devices) {
				names.add(existingDevice.getName());
			}
		}
		return names;
	}
	public void startDeviceDiscovery()
	{
        viLog.d(TAG, "startDeviceDiscovery() ");
		if (!discovering) { // no effect if already ongoing
			discovering = true;
			stopAllTimers(); // may still be frequent update, cancel them first
			startScan();
		}
	}
	public void stopDeviceDiscovery()
	{
        viLog.d(TAG, "stopDeviceDiscovery() ");
		if (discovering) {
			discovering = false;
			stopScan();
			startAllTimers();
		}
	}
	public void startTemperatureUpdate() { // start polling thermometer, just to start count down
		viLog.d(TAG, "startTemperatureUpdate() ");
		if (!temperatureUpdating) {
			temperatureUpdating = true;
			// if some devices may be updating, do need to adjust their anchors
			if (devices != null && devices.size() > 0) {
				for (ThermometerDevice device : devices) {
					if (device.isActive()) {
						long anchor = System.currentTimeMillis();
						// Moves the anchor to the latest boundary of its own cycle without
						// changing its phase. For example, anchor 1000 and now 50000 give 49000 %
						// 16000 = 1000, so the new anchor is 49000.
						anchor = anchor - (anchor - device.getLastUpdate()) % (16 * 1000);// Adjust the cycle
						device.setLastUpdate(anchor);
					}
				}
			}
			startAllTimers();
			if (inBackground){
				// Cleared first so that enterBackground, which sets it again, cancels the timers
				// just started and switches to continuous scanning.
				inBackground = false; // reset
				enterBackground(); // to guarantee this temp update is on background
			}
		}
	}
	public void stopTemperatureUpdate() {
		viLog.d(TAG, "stopTemperatureUpdate() ");
		if (temperatureUpdating) {
			temperatureUpdating = false;
			stopAllTimers();
		}
	}
	public int getLostThreshold() {
		viLog.d(TAG, "getLostThreshold() ");
		return lostThreshold;
	}
	public void setLostThreshold(int second) {
		viLog.d(TAG, "setLostThreshold() ");
		lostThreshold = second;
	}
	private void startAllTimers(){
		viLog.d(TAG, "startAllTimer() ");
		if (temperatureUpdating && !discovering) { // discovery scans without timers
			if (devices.size() > 0) {
				for (ThermometerDevice device : devices) {
					if (device.isActive()) {
                        viLog.d(TAG, "start temperature update for " + device.getName());
						startScanTimer(device);
						startTemperatureTimer(device);
					}
				}
			}
		}
	}
	private void stopAllTimers(){
		viLog.d(TAG, "stopAllTimer() ");
		// Cancels when updating is off, while discovering or in the background. While updating in
		// the foreground without discovery it leaves the timers running.
		if (!temperatureUpdating || discovering || inBackground) {
			if (devices.size() > 0) {
				for (ThermometerDevice device : devices) {
					if (device.isActive()) {
						// stop scan timer
						cancelTimer(device.getScanTimer(), device.getScanTask());
						// stop temperature timer
						cancelTimer(device.getTemperatureTimer(), device.getTemperatureTask());
					}
				}
			}
		}
	}
	private void startScanTimer(ThermometerDevice device) {
		device.setScanTimer(new Timer());
		device.setScanTask(new TimerTask() {
			@Override
			public void run() {
                viLog.d(TAG, "Re-start scanning devices");
                // Background mode scans continuously, so the task ends itself there and stays
                // ended until the timers are started again.
                if(inBackground) {
                    this.cancel();
                    return;
                }
				startScan();
			}
		});
		// The device's last update anchors its 16 s cycle. At 37000 ms past the anchor, leftTime is
		// 5000, the boundary is 11000 away and scanning starts at 8500. If only 2000 remain, which
		// is under scanLeadTime, the following boundary is used: 18000, so scanning starts at
		// 15500.
		long leftTime = (System.currentTimeMillis() - device.getLastUpdate()) % (16 * 1000);
        viLog.d(TAG, "leftTime = " + leftTime);
		long timerStart = 16 * 1000 - leftTime;
		if (timerStart < scanLeadTime)
			timerStart += 16 * 1000;
        viLog.d(TAG, device.getName() + " schdule next scan delay " + timerStart);
		device.getScanTimer().scheduleAtFixedRate(device.getScanTask(),timerStart-scanLeadTime, 16 * 1000);
	}
	private void startTemperatureTimer(ThermometerDevice device) {
		device.setTemperatureTimer(new Timer());
		device.setTemperatureTask(new TimerTask() {
			@Override
			public void run() {
                if(inBackground) {
                    this.cancel();
                    return;
                }
				// index is looked up on each run, so removing another device does not shift it; -1
				// means this device is no longer listed and active.
				final int index = indexOfActiveDevice(device);
				if(devices != null && index < devices.size() && index >= 0) {
					long elapsed = elapsedSinceUpdate(devices.get(index));
					if (elapsed == -1) {
						return;
					}
					listener.onTemperatureMissed(devices.get(index).getName());
					// Counts whole 16 s cycles since the anchor. lostThreshold is compared against
					// these cycles, so the default of 20 means at least 320 s of silence.
					int missed = (int) (elapsed / (16 * 1000));
					boolean tryCalibrate = false;
					// Scanning is kept only within the first 32 s after each whole 5 minutes of
					// silence. For example, 310000 ms (10000 past 300000) keeps it, while 340000
					// stops it.
					if(elapsed/(5*60*1000)>0 && elapsed%(5*60*1000)<(2*16*1000)){ // quotient over zero
						tryCalibrate = true;
                        viLog.d(TAG,"the device has lost more than " + (elapsed/1000) + " seconds, need to calibrate now");
					}
					// A device added by name alone has no address yet, so scanning continues until
					// an advertisement fills it in.
					if(devices.get(index).getAddress().length() == 0){
						tryCalibrate = true;
					}
					if(!tryCalibrate){ //every 5 minutes or big lost.
						stopScan(); // or else will continue looking for the device that is already there
					}
					if (lostThreshold > 0) {
						if (missed >= lostThreshold) {
							String devName = devices.get(index).getName();
							removeLostDevice( devName );
						}
					}
				}
			}
		});
		// This is the same boundary as in startScanTimer, but the task fires calibrateDelay after
		// it. Scanning therefore opens 2.5 s before each boundary and this check runs 2.5 s after
		// it; a boundary 11000 away gives a first run at 13500.
		long timerStart = 16 * 1000 - (System.currentTimeMillis() - device.getLastUpdate()) % (16 * 1000);
		if (timerStart < scanLeadTime)
			timerStart += 16 * 1000;
		device.getTemperatureTimer().scheduleAtFixedRate(device.getTemperatureTask(), timerStart+calibrateDelay, 16 * 1000);
	}
	private void removeLostDevice(String name) {
		this.removePDList(name);
		listener.onDeviceLost(name);
	}
	private void cancelTimer(Timer timer, TimerTask task) {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}

	}
	
	// Find an active device by name
	private ThermometerDevice findActiveDevice(String name) {
		// TODO  best to use hashmap, avoid complexity n
		if (devices.size() > 0) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getName().equalsIgnoreCase(name) && devices.get(i).isActive()) {
					return devices.get(i);
				}
			}
		}
		return null;
	}
	public ThermometerDevice findDevice(String name) {
		if (devices != null && devices.size() > 0) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getName().equalsIgnoreCase(name)) {
					return devices.get(i);
				}
			}
		}
		return null;
	}

	private int indexOfActiveDevice(ThermometerDevice targetDevice) {
		if (devices != null && devices.size() > 0 && targetDevice != null) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getName().equalsIgnoreCase(targetDevice.getName()) && devices.get(i).isActive()) {
					return i;
				}
			}
		}
		return -1;
	}
	private long elapsedSinceUpdate(ThermometerDevice device) {
		if (device != null)
			return System.currentTimeMillis() - device.getLastUpdate();
		else
			return -1;
	}

	private void enterBackground() {
		if (samsungMode)
			return;
        inBackground = true;
		if (temperatureUpdating) {
			// to reset timer by start scan
			stopAllTimers();
			startScan();
		}
	}
	private void exitBackground() {
		if (samsungMode)
			return;
        inBackground = false; // only the call on resume will trigger it
        // While discovering, scanning is already running and the timers stay off.
        if (temperatureUpdating && !discovering) {  //avoid double startscan
			stopScan();
			startAllTimers();
		}
	}
	
	/**
	 * Lost devices are checked on every alarm, but the scan restart happens only when
	 * wakeCheckEnabled (API above 23). samsungMode skips all of this, as it also skips
	 * enterBackground and exitBackground.
	 */
	private void onWakeUpClock() {
		if (samsungMode) {
            return;
        }
		checkLostDevices(); // check on every wake-up alarm
		if(!wakeCheckEnabled)
			return;
		if(inBackground && temperatureUpdating){
			boolean hasActiveDevice = false;
			if (devices.size() > 0) {
				for (ThermometerDevice device : devices) {
					if (device.isActive()) {
						hasActiveDevice = true;
					}
				}
			}
			if(hasActiveDevice){
				stopScan();
				startScan();
			}
		}
	}

	private void checkLostDevices() {
		if (temperatureUpdating && devices.size() > 0) {
			// iterate over a copy, lost devices are removed from the list
			for (ThermometerDevice device : new ArrayList<ThermometerDevice>(devices)) {
				if (device.isActive()) {
					long elapsed = elapsedSinceUpdate(device);
					if (elapsed == -1) {
						return;
					}
					int missed = (int) (elapsed / (16 * 1000));
					if (lostThreshold > 0) {
						if (missed >= lostThreshold) {
							removeLostDevice( device.getName() );
						}
					}
				}
			}
		}
	}

	// Android 6 API 23 changes
	private void checkManufacturer(){
		// Samsung on API 23 or later bypasses the background, foreground and alarm handling, and
		// the wake-up scan restart is enabled only above API 23.
		String brand = Build.MANUFACTURER;
		if(brand.equalsIgnoreCase("samsung") && android.os.Build.VERSION.SDK_INT >= 23)
			samsungMode  = true;
		if(Build.VERSION.SDK_INT > 23)
			wakeCheckEnabled = true;
		viLog.i(TAG, "device manufacturer is " + brand );
	}

	public void resume(){
		if(Build.MANUFACTURER.equalsIgnoreCase("samsung") && android.os.Build.VERSION.SDK_INT >= 23)
        suspended = false;
	}
	public void suspend(){
		if(Build.MANUFACTURER.equalsIgnoreCase("samsung") && android.os.Build.VERSION.SDK_INT >= 23)
			suspended = true;
	}
	// Broadcast receiver for device state

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
	       @Override
	       public void onReceive(Context context, Intent intent) {
			   if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				   startAlarm();
				   enterBackground();

			   } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				   cancelAlarm();
				   exitBackground();
			   } else if (intent.getAction().equalsIgnoreCase("WakeUpClock")){
				   onWakeUpClock();
				   startAlarm();
			   } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
				   viLog.i(TAG, "BluetoothAdapter  state changed");
				   int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				   switch (bluetoothState) {
					   case BluetoothAdapter.STATE_ON:
						   viLog.i(TAG, "bluetooth  on");
						   break;
					   case BluetoothAdapter.STATE_TURNING_ON:
						   viLog.i(TAG, "bluetooth turning on");
						   break;
					   case BluetoothAdapter.STATE_TURNING_OFF:
						   viLog.i(TAG, "bluetooth turning off");
						   break;
					   case BluetoothAdapter.STATE_OFF:
						   viLog.i(TAG, "bluetooth  off");
                           if(listener != null){
                               listener.phoneBluetoothOff();
                           }
						   break;
				   }
			   } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())){
				   viLog.i(TAG, "" + intent.getAction());
				   LocationManager locationManager = (LocationManager) VDIBleThermometer.this.context.getSystemService(Context.LOCATION_SERVICE);
				   boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				   viLog.i(TAG, "gps " + enabled);
				   if(!enabled && listener != null){
					   listener.phoneLocationOff();
				   }
			   }
	       }
	};
}
