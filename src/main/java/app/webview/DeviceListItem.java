/*
 * A row of the Bluetooth MIDI device list: a device's name and address and its state, 0 when only
 * found by the scan and 2 while the driver has it connected. The list shows toString().
 */
package app.webview;

public final class DeviceListItem {
	public final String name;
	public final String address;
	public int state = 0;

	public DeviceListItem(String name, String address) {
		this.name = name;
		this.address = address;
	}

	/**
	 * The name (the address when there is none), with a check mark while connected.
	 */
	@Override
	public String toString() {
		String label = name != null && !name.isEmpty() ? name : address;
		return state == 2 ? "\u2713 " + label : label;
	}
}
