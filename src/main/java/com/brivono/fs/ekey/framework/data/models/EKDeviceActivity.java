/*
 * Holds one device activity record (which device and key were involved, an action code, two
 * timestamps and the agent's name and phone number), mapped to a database table by the UUSqlTable
 * and UUSqlColumn annotations. It is also Parcelable, so it can be passed between Android
 * components. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order. formatSerialNumberWhere builds the where clause for selecting one device's rows.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import uu.toolbox.data.UUDataModel;

/**
 * An action performed by a device, stored in the ekdevice_activity table.
 */
@uu.toolbox.data.UUSqlTable(tableName = EKDeviceActivity.TABLE_NAME)
public class EKDeviceActivity implements UUDataModel, Parcelable {
	/**
	 * Table name used by the UUSqlTable annotation on the class.
	 */
	public static final String TABLE_NAME = "ekdevice_activity";

	/**
	 * Used both as the column name on deviceSerialNumber and in formatSerialNumberWhere, so the
	 * where clause always names the mapped column.
	 */
	public static final String DEVICE_SERIAL_COLUMN = "device_serial_number";

	/**
	 * Builds a where clause with no quoting, which the long value does not need; Locale.US keeps
	 * the digits ASCII, so 1234 gives "device_serial_number = 1234" and -5 gives
	 * "device_serial_number = -5".
	 */
	public static String formatSerialNumberWhere(long serialNumber) {
		return String.format(Locale.US, "%s = %d", DEVICE_SERIAL_COLUMN, serialNumber);
	}

	/**
	 * Boxed so it can be null until the database assigns the autoincrement key.
	 */
	@uu.toolbox.data.UUSqlColumn(type = uu.toolbox.data.UUSqlColumn.Type.INTEGER_PRIMARY_KEY_AUTOINCREMENT)
	private Long id = null;

	@uu.toolbox.data.UUSqlColumn(name = DEVICE_SERIAL_COLUMN)
	private long deviceSerialNumber;

	@uu.toolbox.data.UUSqlColumn
	private long keySerialNumber;

	@uu.toolbox.data.UUSqlColumn
	private int action;

	/**
	 * The time of the action on the device
	 */
	@uu.toolbox.data.UUSqlColumn
	private long deviceTimestamp;

	/**
	 * The time of the action on the key
	 */
	@uu.toolbox.data.UUSqlColumn
	private long keyTimestamp;

	/**
	 * The name of the agent performing the action
	 */
	@uu.toolbox.data.UUSqlColumn
	private String agentName;

	/**
	 * The phone number of the agent performing the action
	 */
	@uu.toolbox.data.UUSqlColumn
	private String agentPhoneNumber;

	public int getAction() {
		return action;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getAgentPhoneNumber() {
		return agentPhoneNumber;
	}

	public long getDeviceTimestamp() {
		return deviceTimestamp;
	}

	public long getKeyTimestamp() {
		return keyTimestamp;
	}

	public long getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public long getKeySerialNumber() {
		return keySerialNumber;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public void setAgentPhoneNumber(String agentPhoneNumber) {
		this.agentPhoneNumber = agentPhoneNumber;
	}

	public void setDeviceSerialNumber(long deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public void setDeviceTimestamp(long deviceTimestamp) {
		this.deviceTimestamp = deviceTimestamp;
	}

	public void setKeySerialNumber(long keySerialNumber) {
		this.keySerialNumber = keySerialNumber;
	}

	public void setKeyTimestamp(long keyTimestamp) {
		this.keyTimestamp = keyTimestamp;
	}

	/**
	 * @see Parcelable#writeToParcel(Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dst, int flags) {
		// writeValue is used because id may be null, which writeLong cannot carry; the order of
		// these writes is the format the Parcel constructor reads.
		dst.writeValue(id);
		dst.writeLong(deviceSerialNumber);
		dst.writeLong(keySerialNumber);
		dst.writeInt(action);
		dst.writeLong(deviceTimestamp);
		dst.writeLong(keyTimestamp);
		dst.writeString(agentName);
		dst.writeString(agentPhoneNumber);
	}

	/**
	 * The standard constructor. Does nothing.
	 */
	public EKDeviceActivity() {
		/* nop */
	}

	/**
	 * Rehydrate structure from parcelable data.
	 */
	private EKDeviceActivity(Parcel src) {
		// Reads fields in exactly the order writeToParcel wrote them; any change to one side must
		// be copied to the other, or later fields will read the wrong bytes.
		id = (Long) src.readValue(Long.class.getClassLoader());
		deviceSerialNumber = src.readLong();
		keySerialNumber = src.readLong();
		action = src.readInt();
		deviceTimestamp = src.readLong();
		keyTimestamp = src.readLong();
		agentName = src.readString();
		agentPhoneNumber = src.readString();
	}

	/**
	 * @see Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Android looks up this static field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<EKDeviceActivity> CREATOR = new Parcelable.Creator<EKDeviceActivity>() {
		/**
		 * @see Parcelable.Creator#createFromParcel(Parcel)
		 */
		@Override
		public EKDeviceActivity createFromParcel(Parcel src) {
			return new EKDeviceActivity(src);
		}

		/**
		 * @see Parcelable.Creator#newArray(int)
		 */
		@Override
		public EKDeviceActivity[] newArray(int size) {
			return new EKDeviceActivity[size];
		}
	};
}
