/*
 * Lists the result codes of the Bluetooth key layer, each with a fixed int value and a Chinese
 * message returned by its toString override. mapErrorCode maps a few known integer codes from
 * elsewhere onto these constants and sends everything else to FT_BTkey_OTHER_ERROR.
 */
package com.zenlevex.bluetooth.key;

public enum FTBtKeyErrCode {
	/**
	 * Each constant overrides toString, so logging or string concatenation shows the message, not
	 * the constant name; name() still gives the identifier.
	 */
	FT_BTKey_SUCCESS                   (0           ){ public String toString(){ return "成功"; } },
	FT_BTkey_BT_NOT_ENABLED            (0x81000001  ){ public String toString(){ return "未开启蓝牙"; } },
	FT_BTkey_BT_NOT_SUPPORT            (0x81000002  ){ public String toString(){ return "不支持蓝牙"; } },
	FT_BTkey_CONNECT_FAILED            (0x81000003  ){ public String toString(){ return "连接失败"; } },
	FT_BTkey_BOND_FAILED               (0x81000004  ){ public String toString(){ return "配对失败"; } },
	FT_BTkey_LOCATION_UNAUTHORIZE      (0x81000005  ){ public String toString(){ return "您的定位服务未开启，安卓6.0系统使用蓝牙需要开启位置服务"; } },
	FT_BTkey_OTHER_ERROR               (0x81000006  ){ public String toString(){ return "未知错误"; } },

	FT_BTkey_BLE_NOT_SUPPORT           (0x81000007  ){ public String toString(){ return "不支持BLE"; } },
    FT_BTkey_NOT_CONNECTED             (0x81000008  ){ public String toString(){ return "未连接"; } },
    FT_BTkey_FIND_DEVICE_FAILED        (0x81000009  ){ public String toString(){ return "未发现设备"; } },
    FT_BTkey_CONNECTING                (0x8100000A  ){ public String toString(){ return "正在连接"; } },

	FT_BTkey_PARA_ERR                  (0x81000010  ){ public String toString(){ return "参数错误"; } },
	FT_BTkey_SEND_DATA_FAILED          (0x81000011  ){ public String toString(){ return "数据发送失败"; } },
	FT_BTKey_RECV_BUF_SMALL            (0x81000012  ){ public String toString(){ return "接收数据的缓存太小"; } },
	FT_BTKey_ALREADY_CONNECTED         (0x81000013  ){ public String toString(){ return "已经连接"; } },
	FT_BTKey_ENABLE_BT_FAIL            (0x81000014  ){ public String toString(){ return "开启系统蓝牙失败"; } },
	FT_BTkey_RECV_DATA_ERR             (0x81000015  ){ public String toString(){ return "接收到的数据出错，此处指协议上的错误"; } },
	FT_BTkey_RECV_DATA_TIMEOUT         (0x81000016  ){ public String toString(){ return "接收超时（在指定的时间内未收到数据或收到的数据不完整）"; } },
	FT_BTkey_CONCURRENT_EXCEPTION      (0x81000017  ){ public String toString(){ return "并发异常"; } },
	FT_BTkey_MATCH_UUID_FAIL           (0x81000018  ){ public String toString(){ return "UUID 匹配失败"; } },
	
	FT_BTkey_REMOVE_BOND               (0x81000019  ){ public String toString(){ return "请手动删除手机系统设置里该Key的配对信息"; } },

	FT_BTkey_CONNECTION_BROKEN         (0x81000020  ){ public String toString(){ return "连接断开"; } },
	FT_BTkey_CONNECT_CANCELED          (0x81000021  ){ public String toString(){ return "连接取消"; } },

	FT_BTkey_FAILED                    (0x81000022  ){ public String toString(){ return "失败"; } };


	private int value = 0;
	/**
	 * Hex literals from 0x80000000 upward wrap to negative ints, so every value but success is
	 * negative; for example 0x81000001 is -2130706431.
	 */
	private FTBtKeyErrCode(int value) {
		this.value = value;
	}

	public int getValue(){
		return value;
	}

	/**
	 * Input and output codes are different numbers: mapErrorCode(1611010051) gives
	 * FT_BTkey_BT_NOT_ENABLED, whose getValue is 0x81000001.
	 */
	public static FTBtKeyErrCode mapErrorCode(int errCode) {
		switch (errCode) {
		case 0:
			return FTBtKeyErrCode.FT_BTKey_SUCCESS;

		case 1611010055: // 0x60061007
			return FTBtKeyErrCode.FT_BTkey_BOND_FAILED;

		case 1611010058: // 0x6006100A
			return FTBtKeyErrCode.FT_BTkey_CONNECTING;

		case 1611010081: // 0x60061021
			return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE;

		// Both of these inputs map to the same constant.
		case 1611010049: // 0x60061001
		case 1611010050: // 0x60061002
			return FTBtKeyErrCode.FT_BTkey_BT_NOT_SUPPORT;

		case 1611010051: // 0x60061003
			return FTBtKeyErrCode.FT_BTkey_BT_NOT_ENABLED;

		// Any unlisted code lands here, so most constants are never produced by this method.
		default:
			return FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;
		}
	}

}
