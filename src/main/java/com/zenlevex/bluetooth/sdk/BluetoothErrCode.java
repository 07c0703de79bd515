/*
 * Defines the result codes of the Bluetooth SDK. Each code pairs a fixed integer, read through
 * getValue, with a Chinese display message returned by its own toString override. FT_SUCCESS is
 * the only code with the value 0.
 */
package com.zenlevex.bluetooth.sdk;

public enum BluetoothErrCode {

	/**
	 * Each constant overrides toString, so printing a code or concatenating it into a string gives
	 * the message rather than the constant name; name() still returns the identifier.
	 */
	FT_SUCCESS( 0)       { public String toString() {return "成功";}},
	FT_BT_NOT_SUPPORT(1611010049) { public String toString() {return "不支持蓝牙";}},
	FT_BLE_NOT_SUPPORT(1611010050) { public String toString() {return "不支持BLE";}},
	FT_BT_NOT_ENABLED(1611010051) { public String toString() {return "未开启蓝牙";}},
	FT_BT_NOT_CONNECTED(1611010052) { public String toString() {return "未连接";}},
	FT_FIND_DEVICE_FAILED(1611010053) { public String toString() {return "未发现设备";}},
	FT_INVALID_PARAMETER(1611010054) { public String toString() {return "参数错误";}},
	FT_BOND_FAIL(1611010055) { public String toString() {return "配对失败";}},
	FT_OPEN_NOTIFY_FAIL(1611010056) { public String toString() {return "打开监听失败";}},
	FT_SEND_DATA_FAIL(1611010057) { public String toString() {return "数据发送失败";}},
	FT_CONNECTING(1611010058) { public String toString() {return "正在连接";}},



	FT_ENABLE_BT_FAIL(1611010064) { public String toString() {return "开启蓝牙失败";}},


	FT_FAILED(1611010080){ public String toString() {return "失败";}},
	FT_LOCATION_UNAUTHORIZED(1611010081){ public String toString() {return "您的定位服务未开启，安卓6.0系统使用蓝牙需要开启位置服务";}};



    private int value = 0;
    private BluetoothErrCode(int value) {
	    this.value = value;
	}

	public int getValue() {
		return value;
	}
}
