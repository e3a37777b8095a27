/*
 * Takes a callback ID and a JSON string from the web view, reads the printer settings and sends a
 * receipt print or cash-drawer command over WIFI, COM, USB or Bluetooth, chosen by the printType
 * value. Each call first builds a new Socketmanager in mSockManager, and the USB and Bluetooth
 * branches also replace mUsbAdmin or bluetoothPrint, so the printBillsBy helpers expect print to
 * have set these fields. The outcome goes back as one callback with JSUtil.OK status, and only the
 * Chinese message text tells success from failure.
 */
package com.brirevia.pos.app.xprinter;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小票打印机插件：支持 WIFI、COM、USB、蓝牙打印及开钱箱
 */
public class PluginPrinter extends StandardFeature {
	private Socketmanager mSockManager;
	private BluetoothPrint bluetoothPrint;
	public UsbAdmin mUsbAdmin = null;
	/**
	 * 后台接口给出的单据封装类JSONArray
	 */
	public void print(IWebview pWebview, JSONArray pArgsArray) {
		// Index 0 holds the callback ID and index 1 the JSON text; optString does not throw when
		// an index is missing.
		String CallBackID = pArgsArray.optString(0);
		JSONArray newArray = new JSONArray();
		String data = pArgsArray.optString(1);
		String result = "打印成功...";
		JSONObject jsonObj = JSONUtil.createJSONObject(data);
		try {
			// For printing, the settings sit under a nested "printer" object, while openCashBox
			// reads printType from the top level of its JSON.
			JSONObject printer = jsonObj.getJSONObject("printer");
			String printType = printer.getString("printType");
			mSockManager = new Socketmanager(printer);
			if ("WIFI".equals(printType)) {
				if( printBillsByWIFI(jsonObj) ) {
					result = "打印成功...";
				} else {
					result = "打印失败...";
				}
			} else if ("COM".equals(printType)) {
				if(printBillsByCOM(jsonObj) ) {
					result = "打印成功...";
				} else {
					result = "打印失败...";
				}
			} else if ("USB".equals(printType)) {
				mUsbAdmin = new UsbAdmin(pWebview.getActivity());
				mUsbAdmin.Openusb();
				if( printBillsByUSB(jsonObj) ) {
					result = "打印成功...";
				} else {
					result = "打印失败...";
				}
			} else if ("BT".equals(printType)) {
				bluetoothPrint = new BluetoothPrint(pWebview);
				if( printBillsByBluetooth(jsonObj) ) {
					result = "打印成功...";
				} else {
					result = "打印失败...";
				}
			} else {
				// An unknown printType sends nothing and reports failure.
				result = "打印失败...";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "数据发送错误...";
		}
		newArray.put(result);
		JSUtil.execCallback(pWebview, CallBackID, newArray,
				JSUtil.OK, false);
	}

	public void openCashBox(IWebview pWebview, JSONArray pArgsArray) {
		String CallBackID = pArgsArray.optString(0);
		JSONArray newArray = new JSONArray();
		JSONObject jsonObj = JSONUtil.createJSONObject(pArgsArray.optString(1));
		String result;
		try {
			String printType = jsonObj.getString("printType");
			mSockManager = new Socketmanager(jsonObj);
			if ("WIFI".equals(printType)) {
				mSockManager.connect();
				mSockManager.openCashBox("WIFI");
				mSockManager.close();
			} else if ("COM".equals(printType)) {
				mSockManager.openCashBox("COM");
			} else if ("USB".equals(printType)) {
				mUsbAdmin = new UsbAdmin(pWebview.getActivity());
				mUsbAdmin.Openusb();
				// The drawer command is sent only when GetUsbStatus reports true, but Closeusb
				// runs either way.
				if( mUsbAdmin.GetUsbStatus() ) {
					mUsbAdmin.openCashBox();
				}
				mUsbAdmin.Closeusb();
			} else if ("BT".equals(printType)) {
				// 蓝牙打印机不执行开钱箱操作
			}
			// Any branch that finishes without an exception reaches this message, including BT,
			// where nothing is sent.
			result = "打开钱箱成功...";
		} catch (Exception e) {
			e.printStackTrace();
			result = "数据发送错误...";

		}
		newArray.put(result);
		JSUtil.execCallback(pWebview, CallBackID, newArray,
				JSUtil.OK, false);
	}

	public boolean printBillsByWIFI(JSONObject jsonObj) {
		Thread job = mSockManager.threadconnectwrite(jsonObj);
		try {
			// The write runs on another thread; waiting for it makes the state read below the
			// job's outcome.
			job.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mSockManager.getIstate();
	}

	public boolean printBillsByCOM(JSONObject jsonObj) {
		// Same pattern as the WIFI path, but on the serial write thread.
		Thread job = mSockManager.threadconnectwritebycom(jsonObj);
		try {
			job.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mSockManager.getIstate();
	}

	public boolean printBillsByUSB(JSONObject jsonObj) {
		// Returns true once the write has been started, so the result does not depend on how the
		// write turns out.
		mUsbAdmin.threadconnectwritebyusb(jsonObj);
		return true;
	}

	public boolean printBillsByBluetooth(JSONObject jsonObj) {
		// As with USB, true is returned whatever the Bluetooth write does.
		bluetoothPrint.threadconnectwrite(jsonObj);
		return true;
	}
}
