/*
 * One BLE-MIDI device connection made by CoreMIDIBLEDriver, and the GATT callback of that
 * connection. Once connected it discovers the MIDI service, turns on notifications of the MIDI
 * characteristic and tells the driver it is open. Notifications are read as BLE-MIDI packets: a
 * header byte holding the high 6 bits of a 13-bit millisecond timestamp, then messages each led by
 * a timestamp byte holding the low 7 bits; running status is allowed and a SysEx message may go on
 * over several packets. Each complete message goes to the driver's event listener. output writes
 * messages in the same layout, one packet at a time, each write waiting for the one before it.
 */
package midi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import quattro.BLE.CoreMIDIBLEDriver;

public final class MidiConnection extends BluetoothGattCallback {
	/**
	 * Largest packet written: the default ATT MTU of 23 bytes less the 3 bytes of the write's own
	 * header.
	 */
	public static final int MAX_PACKET = 20;

	public final CoreMIDIBLEDriver driver;
	public final BluetoothDevice device;
	public final Output output = new Output();
	public BluetoothGatt gatt = null;
	/**
	 * The MIDI characteristic, found once services are discovered; null before.
	 */
	public BluetoothGattCharacteristic characteristic = null;
	/**
	 * Set when the driver opens the connection, cleared when it closes it.
	 */
	public boolean open = false;

	// Parser state: the timestamp of the message being read, the running status (0 for none),
	// the message being read and how many data bytes it still needs, and an unfinished SysEx.
	private long time = 0;
	private int runningStatus = 0;
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	private int needed = 0;
	private ByteArrayOutputStream sysex = null;

	// Packets waiting to be written, and whether a write is under way.
	private final LinkedList<byte[]> pending = new LinkedList<>();
	private boolean writing = false;

	public MidiConnection(CoreMIDIBLEDriver driver, BluetoothDevice device) {
		this.driver = driver;
		this.device = device;
	}

	/**
	 * The device's name, or its address when it has none.
	 */
	public String name() {
		String name = device.getName();
		return name != null ? name : device.getAddress();
	}

	/**
	 * Disconnects; the driver drops the connection and broadcasts the disconnection.
	 */
	public void close() {
		driver.closed(this, BluetoothGatt.GATT_SUCCESS);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		this.gatt = gatt;
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			if (!gatt.discoverServices())
				driver.failed(this, status);
		} else if (open)
			driver.closed(this, status);
		else
			driver.failed(this, status);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService service = gatt.getService(CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
		BluetoothGattCharacteristic found = service != null
				? service.getCharacteristic(CoreMIDIBLEDriver.MIDI_CHARACTERISTIC_UUID) : null;
		// A device without the MIDI characteristic is a failed connect.
		if (status != BluetoothGatt.GATT_SUCCESS || found == null) {
			driver.failed(this, status);
			return;
		}
		characteristic = found;
		gatt.setCharacteristicNotification(found, true);
		// The device sends notifications once its client configuration descriptor says so; the
		// connection opens when that write completes, or at once when there is nothing to write.
		BluetoothGattDescriptor config = found.getDescriptor(CoreMIDIBLEDriver.CLIENT_CONFIG_UUID);
		if (config != null) {
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (gatt.writeDescriptor(config))
				return;
		}
		driver.opened(this);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if (!open)
			driver.opened(this);
	}

	// Up to API 32 the value is read from the characteristic; from API 33 only the overload below
	// is called, with the value.
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		receive(characteristic.getValue());
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		receive(value);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		writeNext();
	}

	/**
	 * Reads one BLE-MIDI packet and passes each message it completes to the driver's event
	 * listener. A byte with the top bit set is a timestamp unless it follows one, in which case it
	 * is a status byte; data bytes with no status before them use the running status. Real-time
	 * bytes may sit inside other messages. A packet not starting with a header byte is ignored.
	 */
	public void receive(byte[] packet) {
		if (packet == null || packet.length < 2 || (packet[0] & 0x80) == 0)
			return;
		int high = packet[0] & 0x3f;
		boolean stamped = false;
		for (int i = 1; i < packet.length; i++) {
			int b = packet[i] & 0xff;
			if (b >= 0x80 && !stamped) {
				time = (high << 7) | (b & 0x7f);
				stamped = true;
				continue;
			}
			stamped = false;
			if (b >= 0xf8) {
				deliver(new byte[] { (byte) b });
				continue;
			}
			if (sysex != null) {
				if (b < 0x80) {
					sysex.write(b);
					continue;
				}
				if (b == 0xf7) {
					sysex.write(b);
					deliver(sysex.toByteArray());
					sysex = null;
					continue;
				}
				// Any other status ends an unfinished SysEx, which is dropped.
				sysex = null;
			}
			// An F7 with no SysEx open ends nothing.
			if (b == 0xf7)
				continue;
			if (b == 0xf0) {
				sysex = new ByteArrayOutputStream();
				sysex.write(b);
				runningStatus = 0;
				needed = 0;
				continue;
			}
			if (b >= 0x80) {
				message.reset();
				message.write(b);
				needed = dataLength(b);
				// System common messages cancel the running status.
				runningStatus = b < 0xf0 ? b : 0;
			} else if (needed > 0) {
				message.write(b);
				needed--;
			} else if (runningStatus != 0) {
				message.reset();
				message.write(runningStatus);
				message.write(b);
				needed = dataLength(runningStatus) - 1;
			} else
				continue;
			if (needed == 0)
				deliver(message.toByteArray());
		}
	}

	private void deliver(byte[] midi) {
		MidiEventListener listener = driver.eventListener;
		if (listener != null)
			listener.sendMidiMessage(midi, time);
	}

	/**
	 * Data bytes that follow a status byte.
	 */
	public static int dataLength(int status) {
		switch (status & 0xf0) {
		case 0xc0:
		case 0xd0:
			return 1;
		case 0xf0:
			return status == 0xf2 ? 2 : status == 0xf1 || status == 0xf3 ? 1 : 0;
		default:
			return 2;
		}
	}

	private synchronized void write(ArrayList<byte[]> packets) {
		pending.addAll(packets);
		if (!writing)
			writeNext();
	}

	// Writes the next waiting packet; a write the stack refuses drops the rest.
	private synchronized void writeNext() {
		byte[] packet = pending.poll();
		writing = packet != null;
		if (packet == null)
			return;
		characteristic.setValue(packet);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		if (!gatt.writeCharacteristic(characteristic)) {
			pending.clear();
			writing = false;
		}
	}

	/**
	 * The sending side of the connection.
	 */
	public final class Output {
		// Whether the bytes sent so far left a SysEx open, so later data bytes belong to it.
		private boolean inSysex = false;

		/**
		 * Writes MIDI bytes to the device. Every status byte gets a timestamp byte in front, as
		 * does the F7 that ends a SysEx; a packet holds at most MAX_PACKET bytes and a message
		 * other than SysEx is never split, while a SysEx goes on in the next packet right after
		 * its header, also when its end comes in a later call. Nothing is written before the
		 * connection has its characteristic.
		 */
		public void send(byte[] data) {
			if (characteristic == null || data == null)
				return;
			int now = (int) (SystemClock.uptimeMillis() & 0x1fff);
			int header = 0x80 | (now >> 7);
			int stamp = 0x80 | (now & 0x7f);
			ArrayList<byte[]> packets = new ArrayList<>();
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			packet.write(header);
			for (int i = 0; i < data.length;) {
				int b = data[i] & 0xff;
				int length = 1;
				boolean stamped = true;
				if (b < 0x80)
					// SysEx data, or data going on under the running status.
					stamped = false;
				else if (b == 0xf0)
					inSysex = true;
				else if (b == 0xf7)
					inSysex = false;
				else if (b < 0xf8) {
					inSysex = false;
					length = Math.min(1 + dataLength(b), data.length - i);
				}
				if (packet.size() + length + (stamped ? 1 : 0) > MAX_PACKET && packet.size() > 1) {
					packets.add(packet.toByteArray());
					packet.reset();
					packet.write(header);
				}
				// Only SysEx data may follow a header directly.
				if (packet.size() == 1 && !inSysex)
					stamped = true;
				if (stamped)
					packet.write(stamp);
				packet.write(data, i, length);
				i += length;
			}
			if (packet.size() > 1)
				packets.add(packet.toByteArray());
			write(packets);
		}
	}
}
