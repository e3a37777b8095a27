/*
 * Drives a USB receipt printer by sending ESC/POS byte commands built from JSON print jobs.
 * Openusb asks permission for every attached device and opens a printer-class interface through
 * its bulk OUT endpoint, and the permission receiver calls setDevice again when a grant arrives
 * and no connection exists. threadconnectwritebyusb starts one thread per job. Jobs run one at a
 * time under jobLock, choose a layout by billsType, and send text, images and cut commands through
 * sendCommand. sendCommand and the receiver share the connection under the instance lock. Each job
 * closes the connection when it finishes, so the next job opens it again.
 */
package com.brirevia.pos.app.xprinter;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.xprinter.utils.BitmapToByteData;

import org.json.JSONObject;

public class UsbAdmin {
	private static final String TAG = "UsbAdmin";
	
	/**
	 * These are the values of printer.billsType that printReceiptBillsByUSB dispatches on; any
	 * other value prints nothing.
	 */
	public static final String RECEIPT_PRINTER_SETTING = "receiptPrinterSetting";
	public static final String KITCHEN_PRINTER_SETTING = "kitchenPrinterSetting";
	public static final String LABEL_PRINTER_SETTING = "labelPrinterSetting";
	public static final String SHIFT_PRINTER_SETTING = "shiftPrinterSetting";
	public static final String PRODUCT_PRINTER_SETTING = "productPrinterSetting";
	/**
	 * This is the action of the permission broadcast, and the constructor registers mUsbReceiver
	 * for exactly this action.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.brirevia.USB_PERMISSION";

	/**
	 * The field is static, so constructing any new instance replaces the intent that Openusb on
	 * every instance passes with its permission requests.
	 */
	private static PendingIntent mPermissionIntent = null;
	private UsbManager mUsbManager;
	/**
	 * setDevice sets this together with mEndpointOut. While it is null, sendCommand returns false
	 * and both GetUsbStatus overloads report failure.
	 */
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mEndpointOut;
	
	private String encoding = "GBK";

	private Context currentContext;
	private final Object jobLock = new Object();
	/**
	 * It starts false, so the first job prints on whatever connection already exists; once a job
	 * has closed the printer, every later job calls Openusb first.
	 */
	private boolean closed;

	public UsbAdmin(Context context) {
		super();
		currentContext = context;
		mUsbManager = (UsbManager) currentContext.getSystemService(Context.USB_SERVICE);
		Intent it=new Intent(ACTION_USB_PERMISSION);
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, it,0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The receiver is registered only here, so after the first Closeusb unregisters it, later
		// Closeusb calls end in the caught IllegalArgumentException.
		currentContext.registerReceiver(mUsbReceiver, filter);
	}

	@SuppressLint("NewApi")
	private void setDevice(UsbDevice device) {
		if (device != null) {

			int InterfaceCount = device.getInterfaceCount();
			int i,j;
			UsbInterface intf = null;
			UsbEndpoint ep = null;
			// Picks the first printer-class interface that has a bulk OUT endpoint. intf and ep keep
			// the last values scanned, so only the break statements leave them pointing at the
			// chosen pair.
			for (j = 0; j < InterfaceCount; j++) {// 获取并确定设备接口
				intf = device.getInterface(j);
				Log.i(TAG, "接口是:" + j + "类是:" + intf.getInterfaceClass());
				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {// 打印机类是7
					int UsbEndpointCount = intf.getEndpointCount();
					for (i = 0; i < UsbEndpointCount; i++) {// 获取并确定设备端点
						ep = intf.getEndpoint(i);
						Log.i(TAG, "端点是:" + i + "方向是:" + ep.getDirection() +"类型是:"+ep.getType());
						if (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {// Direction_out
																			// 送数据,bulk传输
							Log.i(TAG, "接口是:" + j + "端点是:" + i);
							break;
						}

					}
					if (i == UsbEndpointCount) {// 找不到合适端点，再找下一个接口
						continue;
					} else {
						break;
					}
				}
			}
			// j reaches the count only when no interface broke out of the loop. mEndpointOut and
			// mConnection then keep their earlier values.
			if (j == InterfaceCount) {
				Log.i(TAG, "没有打印机接口");
				return;
			} else {
				// ep here is the endpoint that the inner loop broke on, because the outer loop
				// breaks only when the inner loop stopped early.
				mEndpointOut = ep;
				if (device != null) {

					UsbDeviceConnection connection = mUsbManager
							.openDevice(device);

					// The previous connection is closed even when the new open or claim fails,
					// which leaves mConnection null.
					if (mConnection != null) {
						mConnection.close();
					}
					if (connection != null && connection.claimInterface(intf, true)) {
						Log.i(TAG, "打开成功！ ");
						mConnection = connection;
					} else {
						Log.i(TAG, "打开失败！ ");
						if (connection != null) {
							connection.close();
						}
						mConnection = null;
					}
				}

			}
		}
	}

	@SuppressLint("NewApi")
	public void Openusb() {
		
		// Each device with a printer interface replaces the connection, so the last such device in
		// the map's iteration order is kept; devices without one change nothing.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			// 连接设备，申请连接权限，不管是否允许都会回调到广播接收器中
			mUsbManager.requestPermission(device, mPermissionIntent);
			setDevice(device);
		}
	}

	@SuppressLint("NewApi")
	public void Closeusb() {

		if (mConnection != null) {
			mConnection.close();
			mConnection = null;
		}
		closed = true;
		// After this, permission results are ignored; a later job on this instance opens the
		// printer again itself.
		try {
			currentContext.unregisterReceiver(mUsbReceiver);
		} catch (IllegalArgumentException e) {
			// an earlier job on this instance has unregistered it already
		}
	}

	/**
	 * Language true selects the Chinese text; both overloads judge only whether a connection is
	 * open.
	 */
	public String GetUsbStatus(boolean Language) {// String

		if (mConnection == null)
			return Language ? "Usb设备不是打印机！" : "Usb device is not a printer!";
		else {
			return Language ? "Usb打印机打开成功！" : "Usb Printer Open success！";
		}
	}
	
	public boolean GetUsbStatus() {// Boolean
		if (mConnection == null)
			return false;
		else {
			return true;
		}
	}
	
	@SuppressLint("NewApi")
	public boolean sendCommand(byte[] Content) {
		// This locks the same monitor that the permission receiver holds around setDevice.
		synchronized (this) {
			boolean Result;
			int len = -1;
			
			if (mConnection != null) {

				// The timeout is 10000 ms. A failed transfer returns a negative length, and
				// without a connection len stays -1, so both cases give false.
				len = mConnection.bulkTransfer(mEndpointOut, Content, Content.length,
						10000);
			}

			if (len < 0) {
				Result = false;
				Log.i(TAG, "发送失败！ " + len);
			} else {
				Result = true;
				Log.i(TAG, "发送" + len + "字节数据");
			}

			return Result;
		}
	}
	
	public void threadconnectwritebyusb(JSONObject jsonObj){
		// The call returns at once because the thread starts in its own constructor; the caller
		// gets no result from the job.
		new WriteByUSBThread(jsonObj);
	}
	
	private class WriteByUSBThread extends Thread {
		JSONObject obj;
		public WriteByUSBThread(JSONObject jsonObj){
			obj = jsonObj;
			start();
		}
		/**
		 * Jobs on one instance run one after the other; each opens the printer again once an
		 * earlier job has closed it, and closes it when done.
		 */
		public void run() {
			synchronized (jobLock) {
				if (closed) {
					Openusb();
				}
				// printReceiptBillsByUSB catches its own exceptions, so Closeusb still runs after
				// a failed job.
				printReceiptBillsByUSB(obj);
				// 关闭usb连接
				Closeusb();
			}
		}
	}

	/**
	 * A missing key, JSON error or interrupted sleep is printed as a stack trace and ends the job
	 * early; anything sent before that point has already reached the printer.
	 */
	private void printReceiptBillsByUSB(JSONObject printInfo){
		try {
			JSONObject printer = printInfo.getJSONObject("printer");
			String billsType = printer.getString("billsType");
			if(RECEIPT_PRINTER_SETTING.equals(billsType)){
				// 是否开启钱箱
				if(printer.getBoolean("isOpenCashBox")){
					// The cash drawer opens once per job, before initPrinter, not once per copy.
					openCashBox();
				}
				JSONObject loginInfo = printInfo.getJSONObject("loginInfo");
				String printLogo = "";
				if(loginInfo.has("PrintLogo")) {
					printLogo = loginInfo.getString("PrintLogo");
				}
				String printQrCode = "";
				if(loginInfo.has("PrintQrCode")) {
					printQrCode = loginInfo.getString("PrintQrCode");
				}
				initPrinter();
				// With copies of 0, nothing is printed, but the drawer and init commands have
				// already been sent.
				for (int j = 0; j < printer.getInt("copies"); j ++) {
					// When orderInfo is present, the copy gets the logo, the order text and the QR
					// code; otherwise it gets only the card trade text.
					if(printInfo.has("orderInfo")){
						//标题logo
						if(printLogo != null && printLogo.trim().length() > 0) {
							printLogo(printLogo);
						}
						// 信息
						String content = PrintUtil.getPrintContent(printInfo);
						printText(content);
						// 二维码
						if(printQrCode != null && printQrCode.trim().length() > 0){
							printQrCode(printQrCode);
						}
					}else{
						String content = PrintUtil.getPrintContentByCardTradeInfo(printInfo);
						printText(content);
						
					}
					feedAndCut();
					Thread.sleep(2000);
				}
			}else if(KITCHEN_PRINTER_SETTING.equals(billsType)){
				JSONObject orderInfo = printInfo.getJSONObject("orderInfo");
				String orderNo;
				if(orderInfo.has("orderNo")){
					orderNo = orderInfo.getString("orderNo");
				}else{
					orderNo = orderInfo.getString("orderNumber");
				}
				// Each page is printed and cut separately, so 2 copies of 3 pages give 6 cuts; a
				// null list prints nothing.
				List<String> pages = PrintUtil.getPrintContentByKitchenBill(printInfo);
				
				if(pages != null){
					initPrinter();
					for (int j = 0; j < printer.getInt("copies"); j ++) {
						for (int i = 0; i < pages.size(); i++) {
							String content = pages.get(i);
							printText(content);
							Thread.sleep(200);
							// 有卡号时打印订单号二维码
							if(orderInfo.has("cardNo") && orderInfo.getString("cardNo") != null 
									&& orderInfo.getString("cardNo").length() > 0){
								// The QR code encodes the order number and follows every page, but
								// only when cardNo is a non-empty string.
								printQrCode(orderNo);
							}
							feedAndCut();
							Thread.sleep(2000);
						}
					}
				}
			}else if(LABEL_PRINTER_SETTING.equals(billsType)){
				// Label jobs send only the text, with no init or cut command.
				String content = PrintUtil.getPrintContentByLabelBill(printInfo);
				if(content != null){
					printText(content);
					Thread.sleep(2000);
				}
			}else if(SHIFT_PRINTER_SETTING.equals(billsType)){
				// Shift and product jobs skip initPrinter and print one block followed by a single
				// cut.
				String content = PrintUtil.getPrintContentByShiftRecordsBill(printInfo);
				printText(content);
				feedAndCut();
				Thread.sleep(2000);
			}else if(PRODUCT_PRINTER_SETTING.equals(billsType)){
				String content = PrintUtil.getPrintProductSalesData(printInfo);
				printText(content);
				feedAndCut();
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openCashBox() throws Exception{
		byte data[] = new byte[6];
		data[0] = 0x1B;// ESC
		data[1] = 0x70;// p: cash drawer pulse
		data[3] = 0x1E;// pulse on time
		data[4] = (byte) 0xFF;// pulse off time
		sendCommand(data);
		Thread.sleep(200);
	}
	
	private void initPrinter(){
		// ESC @ resets the printer's settings before any content is sent.
		sendCommand(new byte[] { 0x1b, 0x40 });
	}
	
	private void feedAndCut() throws IOException {
		// 切纸
		byte[] send = new byte[4];
		send[0] = 0x1D;// Function GS
		send[1] = 0x56;// ESC/POS CUT MODE
		send[2] = 0x41;// Minimum length from the cutting position to the end
						// of the paper feed
		send[3] = 0x64;
		sendCommand(send);
	}
	
	/**
	 * The GBK bytes are sent in slices of at most 100. For example, 250 bytes go out as 100, 100
	 * and then 250 % 100 = 50; text of 100 bytes or fewer goes in one call.
	 */
	private void printText(String text) throws IOException {
		// GBK is used whatever the encoding field holds.
		byte[] str = text.getBytes("gbk");
		
		int maxLength = 100;
		if(str.length > maxLength){
			for(int i = 0; i< str.length; i += maxLength){
				if(str.length < i + maxLength ){
					byte[] temp = new byte[str.length % maxLength];
					System.arraycopy(str, i, temp, 0, str.length % maxLength);
					sendCommand(temp);
				}else{
					byte[] temp = new byte[maxLength];
					System.arraycopy(str, i, temp, 0, maxLength);
					sendCommand(temp);
				}
			}
		}else{
			sendCommand(str);
		}
	}
	
	private void printLogo(String printLogo) throws Exception{
		File file = new File(printLogo);
		// When the file is missing, nothing is printed and no exception is raised.
		if(file.exists()){
			FileInputStream bis = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
			byte[] logoData = BitmapToByteData.rasterBmpToSendData(0, bitmap, BitmapToByteData.BmpType.Dithering);
			sendCommand(logoData);
			
			byte[] send = new byte[4];
			send[0] = 0x1D;// Function GS
			send[1] = 0x4c;// GS L: left margin
			sendCommand(send);
		}
	}
	
	private void printQrCode(String printQrCode) throws Exception {
		// 256 by 256 is the size requested from the encoder.
		Bitmap bitmap = CreateCode(printQrCode, BarcodeFormat.QR_CODE, 256, 256);// 可扫描
		if(bitmap != null){
			byte[] qrCodeData = BitmapToByteData.rasterBmpToSendData(0, bitmap, BitmapToByteData.BmpType.Dithering);
			sendCommand(qrCodeData);
			
			byte[] send = new byte[4];
			send[0] = 0x1D;// Function GS
			send[1] = 0x4c;// GS L: left margin
			sendCommand(send);
		}
	}
	
	private void printBarCode(String barCode) throws Exception {
		// This makes a 320 by 64 CODE_128 image and sends it the same way as the QR code.
		Bitmap bitmap = CreateCode(barCode, BarcodeFormat.CODE_128, 320, 64);
		if(bitmap != null){
			byte[] barCodeData = BitmapToByteData.rasterBmpToSendData(0, bitmap, BitmapToByteData.BmpType.Dithering);
			sendCommand(barCodeData);
			
			byte[] send = new byte[4];
			send[0] = 0x1D;// Function GS
			send[1] = 0x4c;// GS L: left margin
			sendCommand(send);
		}
		
	}

	/**
	 * The bit matrix becomes an ARGB bitmap: set modules are opaque black and the rest opaque
	 * white, stored row by row, so in a 256-wide matrix x=3, y=2 lands at index 2*256+3=515. The
	 * matrix's own size is used, and encoder failures surface as WriterException.
	 */
	public Bitmap CreateCode(String str, BarcodeFormat type, int bmpWidth, int bmpHeight) throws WriterException {
		MultiFormatWriter mutiWriter = new MultiFormatWriter();
		// 把输入的文本编码为条码矩阵
		BitMatrix matrix = mutiWriter.encode(str, type, bmpWidth,bmpHeight);

		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y))
					pixels[y * width + x] = 0xff000000;
				else
					pixels[y * width + x] = 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks UsbAdmin, as sendCommand does, so the connection does not change under a
				// transfer.
				synchronized (UsbAdmin.this) {
					UsbDevice device = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
							false)) {// 允许权限申请
						if (device != null) {// 获取设备接口
							// An open connection is kept, so a grant changes the device only when
							// no connection is open at that moment.
							if (mConnection == null) {
								setDevice(device);
							}

						}
					} else {
						// A denial only logs; the connection is left as it is.
						Log.d(TAG, "permission denied for device " + device);
					}
				}

			}

		}
	};
}
