/*
 * Holds at most one BluetoothGatt link and turns its callbacks into local broadcasts for the rest
 * of the app. connect opens the link and the callback starts service discovery once connected.
 * Only after ACTION_GATT_SERVICES_DISCOVERED can the read and write methods find their
 * characteristics; before that, or after close, they do nothing. For the firmware upload, each
 * write's callback or status notification broadcasts ACTION_OTA with a step number or an error
 * code. The next write is made by whoever receives that broadcast, not by this class.
 */
package tw.com.wellaria.android.LW360.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * The one GATT link to the watch. Results go out as local broadcasts: the link state, the battery
 * level, the revision strings and the steps of a SUOTA firmware upload.
 */
public class BluetoothLeManager {

	private static final String TAG = "BluetoothLeManager";

	/**
	 * Actions of the local broadcasts sent from the GATT callback; only receivers registered with
	 * LocalBroadcastManager get them.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.wellaria.bluetooth.hr100.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.wellaria.bluetooth.hr100.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_BATTERY_AVAILABLE = "com.wellaria.bluetooth.hr100.ACTION_BATTERY_AVAILABLE";
	public static final String ACTION_FIRMWARE_REVISION = "com.wellaria.bluetooth.hr100.ACTION_FIRMWARE_REVISION";
	public static final String ACTION_SOFTWARE_REVISION = "com.wellaria.bluetooth.hr100.ACTION_SOFTWARE_REVISION";
	public static final String ACTION_OTA = "com.wellaria.bluetooth.hr100.ACTION_OTA";
	/**
	 * Extra keys: EXTRA_DATA carries the battery level as an int, BYTE_ARRAY the raw bytes of a
	 * revision string.
	 */
	public static final String EXTRA_DATA = "com.wellaria.bluetooth.gw3demo.EXTRA_DATA";
	public static final String BYTE_ARRAY = "com.wellaria.bluetooth.gw3demo.BYTE_ARRAY";

	/**
	 * Standard Bluetooth 16-bit ids: battery service and level, device information with its
	 * firmware and software revision strings, and the descriptor that switches notifications on.
	 */
	public static final UUID BATTERY_SERVICE = uuid16(0x180F);
	public static final UUID BATTERY_LEVEL = uuid16(0x2A19);
	public static final UUID DEVICE_INFORMATION = uuid16(0x180A);
	public static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
	public static final UUID SOFTWARE_REVISION = uuid16(0x2A28);
	public static final UUID CLIENT_CONFIG = uuid16(0x2902);

	public static final UUID SPOTA_SERVICE = uuid16(0xFEF5);
	public static final UUID SPOTA_MEM_DEV = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
	public static final UUID SPOTA_GPIO_MAP = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
	public static final UUID SPOTA_PATCH_LEN = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
	public static final UUID SPOTA_PATCH_DATA = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
	public static final UUID SPOTA_SERV_STATUS = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

	/** SERV_STATUS values: the image transfer started, and the last command completed. */
	public static final int SPOTA_IMG_STARTED = 0x10;
	public static final int SPOTA_CMP_OK = 0x02;
	/** MEM_DEV value: the image goes to the external SPI flash, bank 0. */
	private static final int MEM_DEV_SPI = 0x13000000;
	/** GPIO_MAP value: the flash's MISO, MOSI, CS and SCK pins, one byte each. */
	private static final int GPIO_MAP_SPI = 0x05060300;

	private final Context mContext;
	/**
	 * Null before connect and after close; every use goes through getCharacteristic or a null
	 * check first.
	 */
	private BluetoothGatt mBluetoothGatt;

	public BluetoothLeManager(Context context) {
		mContext = context;
	}

	/**
	 * Expands a 16-bit id into the Bluetooth base UUID, e.g. 0x180F gives
	 * 0000180f-0000-1000-8000-00805f9b34fb.
	 */
	private static UUID uuid16(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	/** Drops any earlier link object and connects to the device at this address. */
	public void connect(String address) {
		// Closing first releases the previous link before the field is replaced; autoConnect false
		// makes a direct connection attempt.
		close();
		mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.connectGatt(mContext, false, mGattCallback);
	}

	public void disconnect() {
		// Only asks for the link to drop; the object is kept, so close is still needed, and
		// ACTION_GATT_DISCONNECTED follows from the callback.
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	/** Clears the GATT cache through the hidden BluetoothGatt.refresh(). */
	public boolean refresh() {
		try {
			// Any failure, including a missing method or a null link object, is logged and
			// reported as false.
			return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(mBluetoothGatt);
		} catch (Exception e) {
			Log.e(TAG, "refresh: " + e);
			return false;
		}
	}

	public void close() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.close();
		// Nulling the field makes every later read and write a no-op until the next connect.
		mBluetoothGatt = null;
	}

	public void readBattery() {
		// Each read's value arrives later through onCharacteristicRead as the matching broadcast.
		read(BATTERY_SERVICE, BATTERY_LEVEL);
	}

	public void readFirmwareVersion() {
		read(DEVICE_INFORMATION, FIRMWARE_REVISION);
	}

	public void readSoftwareVersion() {
		read(DEVICE_INFORMATION, SOFTWARE_REVISION);
	}

	public void enableOTANotification(boolean enable) {
		BluetoothGattCharacteristic status = getCharacteristic(SPOTA_SERVICE, SPOTA_SERV_STATUS);
		if (status == null)
			return;
		// setCharacteristicNotification only changes what Android delivers locally; the descriptor
		// write below tells the device, and its completion reports step 2.
		mBluetoothGatt.setCharacteristicNotification(status, enable);
		BluetoothGattDescriptor config = status.getDescriptor(CLIENT_CONFIG);
		config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(config);
	}

	public void setSpotaMemDev() {
		// onCharacteristicWrite ignores MEM_DEV, so the next step comes from a status
		// notification, IMG_STARTED giving step 3.
		writeMemDev(MEM_DEV_SPI);
	}

	public void setSpotaGPIOMap() {
		write(SPOTA_GPIO_MAP, GPIO_MAP_SPI, BluetoothGattCharacteristic.FORMAT_UINT32);
	}

	/**
	 * Writes the length of the blocks to come: the file's block size, or for the last block what
	 * is left of the file. Returns whether that was the last block's length.
	 */
	public boolean setPatchLength(OTAFile file, boolean lastBlock) {
		int length = file.getFileBlockSize();
		if (lastBlock)
			length = file.getNumberOfBytes() - (file.getNumberOfBlocks() - 1) * length;
		write(SPOTA_PATCH_LEN, length, BluetoothGattCharacteristic.FORMAT_UINT16);
		return lastBlock;
	}

	public void sendBlock(byte[] chunk) {
		BluetoothGattCharacteristic data = getCharacteristic(SPOTA_SERVICE, SPOTA_PATCH_DATA);
		if (data == null)
			return;
		data.setValue(chunk);
		// Sent without response; onCharacteristicWrite treats PATCH_DATA like PATCH_LEN and
		// reports step 5.
		data.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		mBluetoothGatt.writeCharacteristic(data);
	}

	public void sendEndSignal() {
		// END_SIGNAL and REBOOT_SIGNAL come from OTAManager and go to MEM_DEV, so any reply to
		// them can only come as a status notification.
		writeMemDev(OTAManager.END_SIGNAL);
	}

	public void sendRebootSignal() {
		writeMemDev(OTAManager.REBOOT_SIGNAL);
	}

	private void writeMemDev(int value) {
		write(SPOTA_MEM_DEV, value, BluetoothGattCharacteristic.FORMAT_UINT32);
	}

	private void write(UUID uuid, int value, int format) {
		// Only SPOTA_SERVICE is searched; a missing characteristic makes the write do nothing.
		BluetoothGattCharacteristic characteristic = getCharacteristic(SPOTA_SERVICE, uuid);
		if (characteristic == null)
			return;
		// setValue stores the int little-endian from offset 0, e.g. GPIO_MAP_SPI 0x05060300 goes
		// out as 00 03 06 05 and a UINT16 length of 41 as 29 00.
		characteristic.setValue(value, format, 0);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	private void read(UUID service, UUID uuid) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(service, uuid);
		if (characteristic != null)
			mBluetoothGatt.readCharacteristic(characteristic);
	}

	/** Null while there is no link or the device lacks the service. */
	private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID uuid) {
		if (mBluetoothGatt == null)
			return null;
		BluetoothGattService gattService = mBluetoothGatt.getService(service);
		return gattService == null ? null : gattService.getCharacteristic(uuid);
	}

	private void broadcast(Intent intent) {
		// LocalBroadcastManager delivers on the main thread, so receivers run there although GATT
		// callbacks do not.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	private void broadcastOTA(String extra, int value) {
		// Receivers tell steps from failures by which extra, step or error, the intent carries.
		broadcast(new Intent(ACTION_OTA).putExtra(extra, value));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only the new state decides what is sent; connecting and disconnecting states send
			// nothing.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends nothing.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS)
				return;
			UUID uuid = characteristic.getUuid();
			// The battery level is the first byte read unsigned, 0 to 255; revision strings go out
			// as raw bytes for the receiver to decode.
			if (BATTERY_LEVEL.equals(uuid))
				broadcast(new Intent(ACTION_BATTERY_AVAILABLE).putExtra(EXTRA_DATA,
						characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)));
			else if (FIRMWARE_REVISION.equals(uuid))
				broadcast(new Intent(ACTION_FIRMWARE_REVISION).putExtra(BYTE_ARRAY, characteristic.getValue()));
			else if (SOFTWARE_REVISION.equals(uuid))
				broadcast(new Intent(ACTION_SOFTWARE_REVISION).putExtra(BYTE_ARRAY, characteristic.getValue()));
		}

		/** The SUOTA service's status descriptor written: notifications are on, step 2 sets the memory device. */
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (SPOTA_SERV_STATUS.equals(descriptor.getCharacteristic().getUuid()))
				broadcastOTA("step", 2);
		}

		/** MEM_DEV writes are answered by a status notification instead. */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			UUID uuid = characteristic.getUuid();
			// Both the length write and every chunk write report step 5, so a receiver sees one
			// step 5 per write.
			if (SPOTA_GPIO_MAP.equals(uuid))
				broadcastOTA("step", 4);
			else if (SPOTA_PATCH_LEN.equals(uuid) || SPOTA_PATCH_DATA.equals(uuid))
				broadcastOTA("step", 5);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (!SPOTA_SERV_STATUS.equals(characteristic.getUuid()))
				return;
			int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			// Only the first byte counts: 0x10 reports step 3, 0x02 step 5, and any other value is
			// passed on as the error, e.g. 0x05 gives error 5.
			if (value == SPOTA_IMG_STARTED)
				broadcastOTA("step", 3);
			else if (value == SPOTA_CMP_OK)
				broadcastOTA("step", 5);
			else
				broadcastOTA("error", value);
		}
	};
}
