package standin;

import static org.robolectric.Shadows.shadowOf;
import static tw.com.wellaria.android.LW360.Bluetooth.BluetoothLeManager.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import tw.com.wellaria.android.LW360.Bluetooth.OTAManager;

/**
 * STAND-IN for the BLE watch, which is a device and not here. Built on Robolectric's Bluetooth
 * shadows: a named device at the given address that answers LE scans, bonds, accepts GATT
 * connections and serves Battery, Device Information and the SUOTA service. It answers reads
 * with the battery level and revision strings it was given, and takes a SUOTA upload: chunks are
 * put together into blocks by the patch length, the XOR checksum is checked at the end signal and
 * answered with a status notification, and the image received is kept in {@link #image}.
 */
public class WatchStandIn {

	/** SERV_STATUS value for a checksum that does not match. */
	public static final int SPOTA_CRC_ERR = 0x04;

	public final BluetoothDevice device;
	/** The image of the last upload whose checksum matched. */
	public byte[] image;
	public boolean rebooted;
	/** Out of range, the watch answers no scan and no connection. */
	public boolean inRange = true;
	/** Flips a bit of the next upload, as a noisy link would. */
	public boolean corruptTransfer;

	private final int battery;
	private final String firmware;
	private final String software;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic status;
	private int patchLength;
	private final ByteArrayOutputStream block = new ByteArrayOutputStream();
	private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

	public WatchStandIn(String name, String address, int battery, String firmware, String software) {
		this.battery = battery;
		this.firmware = firmware;
		this.software = software;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Answers every running LE scan. */
	public void advertise() {
		if (!inRange)
			return;
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
			scan.onLeScan(device, -60, new byte[0]);
	}

	/** The watch goes out of range. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	public BluetoothGatt gatt() {
		return gatt;
	}

	private void accept(BluetoothGatt gatt) {
		if (!inRange)
			return;
		this.gatt = gatt;
		ShadowBluetoothGatt link = shadowOf(gatt);
		link.addDiscoverableService(service(BATTERY_SERVICE, readable(BATTERY_LEVEL, new byte[] {(byte) battery})));
		link.addDiscoverableService(service(DEVICE_INFORMATION, readable(FIRMWARE_REVISION, firmware.getBytes()),
				readable(SOFTWARE_REVISION, software.getBytes())));
		status = new BluetoothGattCharacteristic(SPOTA_SERV_STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		status.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		link.addDiscoverableService(service(SPOTA_SERVICE, writable(SPOTA_MEM_DEV), writable(SPOTA_GPIO_MAP),
				writable(SPOTA_PATCH_LEN), writable(SPOTA_PATCH_DATA), status));
		link.allowCharacteristicNotification(status);
		app = link.getGattCallback();
		link.setGattCallback(new Peer());
		handler.post(() -> link.notifyConnection(device.getAddress()));
	}

	private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic characteristic : characteristics)
			service.addCharacteristic(characteristic);
		return service;
	}

	private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		characteristic.setValue(value);
		return characteristic;
	}

	private static BluetoothGattCharacteristic writable(UUID uuid) {
		return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	/** The watch's side of a GATT write. */
	private void received(BluetoothGattCharacteristic characteristic) {
		UUID uuid = characteristic.getUuid();
		if (SPOTA_PATCH_LEN.equals(uuid)) {
			patchLength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		} else if (SPOTA_PATCH_DATA.equals(uuid)) {
			byte[] chunk = characteristic.getValue();
			block.write(chunk, 0, chunk.length);
			if (block.size() >= patchLength) {
				upload.write(block.toByteArray(), 0, block.size());
				block.reset();
			}
		} else if (SPOTA_MEM_DEV.equals(uuid)) {
			int command = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			if (command == OTAManager.END_SIGNAL) {
				notifyStatus(checkUpload());
			} else if (command == OTAManager.REBOOT_SIGNAL) {
				rebooted = true;
			} else {
				upload.reset();
				block.reset();
				notifyStatus(SPOTA_IMG_STARTED);
			}
		}
	}

	/** The last byte is the XOR of the others, so the XOR of all is 0 when the image is intact. */
	private int checkUpload() {
		byte[] bytes = upload.toByteArray();
		if (corruptTransfer)
			bytes[0] ^= 1;
		byte checksum = 0;
		for (byte b : bytes)
			checksum ^= b;
		if (bytes.length == 0 || checksum != 0)
			return SPOTA_CRC_ERR;
		image = Arrays.copyOf(bytes, bytes.length - 1);
		return SPOTA_CMP_OK;
	}

	private void notifyStatus(int value) {
		handler.post(() -> {
			status.setValue(new byte[] {(byte) value});
			app.onCharacteristicChanged(gatt, status);
		});
	}

	/** Sits between the link and the app's callback, to take the writes. */
	private class Peer extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				byte[] value, int status) {
			app.onCharacteristicRead(gatt, characteristic, value, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			received(characteristic);
			app.onCharacteristicWrite(gatt, characteristic, status);
		}
	}
}
