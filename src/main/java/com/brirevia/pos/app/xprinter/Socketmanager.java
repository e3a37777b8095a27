/*
 * Sends bills to a receipt printer in one of two ways: as raw command bytes over a TCP socket, or
 * through the ThermalPrinter and MoneyBox classes for a directly attached printer. On the socket
 * path, ConnectAndWrite calls connect, then write, then close. write picks the bill type from the
 * "printer" object, builds text with PrintUtil, and sends text, images and cuts through helpers.
 * The socket, PriOut and writer fields are shared by these helpers and are valid only between
 * connect and close. printReceiptBillsByCOM covers the same bill types through ThermalPrinter,
 * opened with start and released with stop. The thread wrappers start themselves and record the
 * outcome in iState.
 */
package com.brirevia.pos.app.xprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.telpo.tps550.api.moneybox.MoneyBox;
import com.telpo.tps550.api.printer.ThermalPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;

import net.xprinter.utils.BitmapToByteData;

import org.json.JSONException;
import org.json.JSONObject;

public class Socketmanager {

	public static final boolean MESSAGE_CONNECTED_ERROR = false;
	public static final boolean MESSAGE_CONNECTED = true;
	public static final boolean MESSAGE_WRITE_SUCCESS = true;
	public static final boolean MESSAGE_WRITE_ERROR = false;

	public static final String RECEIPT_PRINTER_SETTING = "receiptPrinterSetting";
	public static final String KITCHEN_PRINTER_SETTING = "kitchenPrinterSetting";
	public static final String LABEL_PRINTER_SETTING = "labelPrinterSetting";
	public static final String SHIFT_PRINTER_SETTING = "shiftPrinterSetting";
	public static final String PRODUCT_PRINTER_SETTING = "productPrinterSetting";

	private Socket mMyWifiSocket = null;
	private BufferedReader BufReader = null;
	private OutputStream PriOut = null;
	private OutputStreamWriter writer = null;
	/**
	 * Outcome flag written by SetState from connect, ConnectAndWrite and the thread wrappers, and
	 * read through getIstate; it reflects the latest attempt only.
	 */
	private boolean iState = false;
	public String mstrIp = "10.0.0.254";
	/**
	 * Read only by qrCode to turn its data into bytes; printText and printTextByCommand always
	 * encode as GBK regardless of this field.
	 */
	public String encoding = "GBK";
	public int mPort = 9100;
	/**
	 * Milliseconds given to Socket.connect, so an unreachable printer makes connect fail after
	 * about 1.3 seconds instead of blocking.
	 */
	int TimeOut = 1300;

	public boolean getIstate() {
		return iState;
	}

	/**
	 * Only the "IP" key is read; port, encoding and timeout keep their field values. If the key is
	 * missing, the exception is printed and mstrIp keeps its initial value, so construction never
	 * fails.
	 */
	public Socketmanager(JSONObject printer) {
		try {
			this.mstrIp = printer.getString("IP");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The started thread connects and then closes at once, so this only probes reachability; the
	 * result lands in iState, not in a return value.
	 */
	public void threadconnect() {
		new ConnectThread();
	}

	/**
	 * Returns a thread that has already started, because WriteThread calls start in its
	 * constructor; a caller can join it to wait for the print to finish.
	 */
	public Thread threadconnectwrite(JSONObject obj) {
		return new WriteThread(obj);
	}

	/**
	 * Returns true and sets iState only when the socket connects within TimeOut; on IOException it
	 * sets iState false and leaves mMyWifiSocket pointing at the unconnected socket.
	 */
	public boolean connect() {
		boolean conn = false;
		// Drops any earlier socket and stream first, so calling connect twice does not leave an
		// older connection open.
		close();
		try {
			mMyWifiSocket = new Socket();
			InetSocketAddress address = new InetSocketAddress(mstrIp, mPort);
			mMyWifiSocket.connect(address, TimeOut);

			PriOut = mMyWifiSocket.getOutputStream();
			// Commands written through writer are buffered and reach the printer only when writer
			// is flushed; raw bytes written to PriOut go out directly.
			writer = new OutputStreamWriter(PriOut);
			conn = true;
			SetState(true);

		} catch (IOException e) {
			e.printStackTrace();
			SetState(false);
		}
		return conn;
	}

	/**
	 * Needs a prior successful connect, because when PriOut is null it returns false without
	 * printing. An unknown billsType prints nothing and still returns true. Any exception, such as
	 * a missing JSON key, makes it return false with whatever was already sent left on the
	 * printer.
	 */
	public boolean write(JSONObject obj) {
		boolean pSend = true;
		try {
			if (PriOut != null) {

				JSONObject printer = obj.getJSONObject("printer");
				String billsType = printer.getString("billsType");

				if (RECEIPT_PRINTER_SETTING.equals(billsType)) {
					// The cash box opens once per call, before the copy loop, so it does not open
					// again for each extra copy.
					if (printer.getBoolean("isOpenCashBox")) {
						openCashBox("WIFI");
					}

					JSONObject loginInfo = obj.getJSONObject("loginInfo");
					String printLogo = "";
					if (loginInfo.has("PrintLogo")) {
						printLogo = loginInfo.getString("PrintLogo");
					}
					String printQrCode = "";
					if (loginInfo.has("PrintQrCode")) {
						printQrCode = loginInfo.getString("PrintQrCode");
					}

					// The copy count is read from the JSON on each pass; a count of 0 or less
					// prints nothing and still returns true.
					for (int j = 0; j < printer.getInt("copies"); j++) {
						// With "orderInfo" present the receipt is an order receipt with optional
						// logo and QR code; without it, the content comes from the card trade data
						// and is text only.
						if (obj.has("orderInfo")) {

							// 打印Logo
							if (printLogo != null && printLogo.trim().length() > 0) {
								printLogo(printLogo);
							}

							String content_receipt = PrintUtil.getPrintContent(obj);

							// 打印内容
							printText(content_receipt);

							// 打印二维码
							if (printQrCode != null && printQrCode.trim().length() > 0) {
								printQRCode(printQrCode, 128, 128);
							}
						} else {
							String content_receipt = PrintUtil.getPrintContentByCardTradeInfo(obj);

							// 打印内容
							printText(content_receipt);
						}

						this.feedAndCut();

						// The pause after each cut gives the printer time before the next copy's
						// bytes arrive.
						Thread.sleep(2000);

					}
				} else if (KITCHEN_PRINTER_SETTING.equals(billsType)) {
					// The order number comes from "orderNo", or from "orderNumber" when that key
					// is absent; if both are missing, getString throws and the method returns
					// false.
					JSONObject orderInfo = obj.getJSONObject("orderInfo");

					String orderNo;
					if (orderInfo.has("orderNo")) {
						orderNo = orderInfo.getString("orderNo");
					} else {
						orderNo = orderInfo.getString("orderNumber");
					}

					List<String> list_content_receipt = PrintUtil.getPrintContentByKitchenBill(obj);
					if (list_content_receipt != null) {

						// Each list entry is printed, cut and followed by a pause on its own, once
						// per copy; for example, 2 copies of a 3-entry list give 6 cuts.
						for (int j = 0; j < printer.getInt("copies"); j++) {

							for (int i = 0; i < list_content_receipt.size(); i++) {

								String content_kitchen = list_content_receipt.get(i);
								// 打印内容
								printText(content_kitchen);

								// The QR code holding the order number is added only when "cardNo"
								// is present and non-empty.
								if (orderInfo.has("cardNo") && orderInfo.getString("cardNo") != null && orderInfo.getString("cardNo").length() > 0) {
									// 打印二维码
									printQRCode(orderNo, 128, 128);
								}

								this.feedAndCut();

								Thread.sleep(2000);
							}
						}
					}

				} else if (LABEL_PRINTER_SETTING.equals(billsType)) {
					String content_label = PrintUtil.getPrintContentByLabelBill(obj);
					if (content_label != null) {

						for (int j = 0; j < printer.getInt("copies"); j++) {

							// 打印内容
							printText(content_label);

							this.feedAndCut();

							Thread.sleep(2000);
						}
					}
				} else if (SHIFT_PRINTER_SETTING.equals(billsType)) {
					String content_shift = PrintUtil.getPrintContentByShiftRecordsBill(obj);
					// 打印内容
					printText(content_shift);

					this.feedAndCut();

					Thread.sleep(2000);
				} else if (PRODUCT_PRINTER_SETTING.equals(billsType)) {
					String content_shift = PrintUtil.getPrintProductSalesData(obj);
					// 打印内容
					printText(content_shift);

					this.feedAndCut();

					Thread.sleep(2000);
				}
			} else {
				// No open stream means connect was not called or failed, which is reported as a
				// failed write.
				pSend = false;
			}
		} catch (Exception e) {
			pSend = false;
			e.printStackTrace();
		}
		return pSend;
	}

	/**
	 * 打开钱箱
	 * @param printerType "WIFI" 或 "COM"
	 * @throws Exception
     */
	public void openCashBox(String printerType) throws Exception {
		// Java zero-fills new arrays, so indexes 2 and 5 are sent as 0.
		byte SendCash[] = new byte[6];
		SendCash[0] = 0x1b;
		SendCash[1] = 0x70;
		SendCash[3] = 0x1e;
		SendCash[4] = (byte) 0xff;
		// "WIFI" writes through PriOut, so it needs an open connection; "COM" uses MoneyBox with a
		// 500 ms hold between open and close; any other value does nothing.
		if ("WIFI".equals(printerType)) {
			PriOut.write(SendCash);
			PriOut.flush();
			Thread.sleep(500);
		} else if ("COM".equals(printerType)) {
			MoneyBox.open();
			Thread.sleep(500);
			MoneyBox.close();
		}
	}

	// 断开连接
	public void close() {
		// Each resource is closed separately, so a failure on one is printed and the others are
		// still closed. The socket and stream fields are set to null so write reports false until
		// the next connect.
		if (mMyWifiSocket != null) {
			try {
				mMyWifiSocket.close();
				mMyWifiSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (BufReader != null) {
			try {
				BufReader.close();
				BufReader = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (PriOut != null) {
			try {
				PriOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			PriOut = null;
		}

	}

	/**
	 * WriteThread calls this on its own thread, so connect, write and close run in that order,
	 * away from the caller.
	 */
	public boolean ConnectAndWrite(JSONObject obj) {
		boolean op = true;
		// The result reflects whether the connection and the write succeeded. The socket is always
		// closed afterwards.
		if (connect()) {
			op = write(obj);
			close();
			SetState(op);
		} else {
			SetState(false);
			op = false;
		}
		return op;
	}

	public void SetState(Boolean state) {
		iState = state;
	}

	/**
	 * 生成二维码
	 * 
	 * @param qrData
	 *            二维码所存内容
	 * @throws IOException
	 */
	public void qrCode(String qrData) throws IOException {

		int moduleSize = 8;
		// Bytes are taken in the encoding field's charset. The command prefix and fixed parameters
		// go through writer, while the length bytes and data go straight to PriOut.
		byte[] data = qrData.getBytes(encoding);
		int length = data.length;

		// QR Code: Store the data in the symbol storage area
		// Hex 1D 28 6B pL pH 31 50 30 d1...dk
		writer.write(0x1D); // init
		writer.write("(k");
		// pL and pH count the data plus the three bytes cn, fn and m, low byte first. For example,
		// 10 data bytes give pL 13 and pH 0. They and the data go out as raw bytes.
		writer.flush();
		PriOut.write((length + 3) % 256); // pL
		PriOut.write((length + 3) / 256); // pH
		writer.write(49); // cn(49->49)
		writer.write(80); // fn(80->80)
		writer.write(48); // m(48->48)
		// This flush must come before the raw data is written, or the buffered cn, fn and m bytes
		// would reach the printer after the data and break the command.
		writer.flush();
		PriOut.write(data);

		// QR Code: Select the error correction level
		// Hex 1D 28 6B 03 00 31 45 n
		// (L:7%(n:48 x30) M:15%(49 x31) Q:25%(50 x32) H:30%(51 x33))
		writer.write(0x1D); // init
		writer.write("(k");
		writer.write(3); // pL
		writer.write(0); // pH
		writer.write(49); // cn(49->49)
		writer.write(69); // fn(69->69)
		writer.write(48); // n

		// QR Code: Set the size of module
		// Hex 1D 28 6B 03 00 31 43 n
		writer.write(0x1D); // init
		writer.write("(k");
		writer.write(3); // pL
		writer.write(0); // pH
		writer.write(49); // cn(49->49)
		writer.write(67); // fn(67->67)
		writer.write(moduleSize); // n

		// QR Code: Print the symbol data in the symbol storage area
		// Hex 1D 28 6B 03 00 31 51 m
		writer.write(0x1D); // init
		writer.write("(k");
		writer.write(3); // pL
		writer.write(0); // pH
		writer.write(49); // cn(49->49)
		writer.write(81); // fn(81->81)
		writer.write(48); // m
		// The last three commands stay buffered in writer until this flush sends them together,
		// keeping the store, error-level, size and print steps in order.
		writer.flush();
	}

	/**
	 * Encodes CODE_128 with ZXing, trims the border, converts the result to a bitmap and sends it
	 * as raster data through PriOut, so a connection must be open.
	 */
	public void barCode(String barcode, int width, int height) throws Exception {

		// 二维码参数设置
		Hashtable<EncodeHintType, Object> qrParam = new Hashtable<EncodeHintType, Object>();
		// 设置编码字符集
		qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// 设置二维码容错率
		qrParam.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		qrParam.put(EncodeHintType.MARGIN, 1);
		// 生产二维码矩阵图
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix bitMatrix = writer.encode(barcode, BarcodeFormat.CODE_128, width, height, qrParam);
		// Trimming makes the printed size equal to the barcode's own extent rather than the
		// requested width and height.
		bitMatrix = this.deleteWhite(bitMatrix);
		width = bitMatrix.getWidth();
		height = bitMatrix.getHeight();
		// Pixels are stored row by row at y * width + x, with black for set modules and white for
		// the rest, which is the layout setPixels expects with stride width.
		int[] qrPixelMatrix = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (bitMatrix.get(x, y)) {
					qrPixelMatrix[y * width + x] = 0xff000000;
				} else {
					qrPixelMatrix[y * width + x] = 0xffffffff;
				}
			}
		}

		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(qrPixelMatrix, 0, width, 0, 0, width, height);

		// BitmapToByteData converts the bitmap to printer raster bytes with dithering; the
		// four-byte command after it is sent after every raster image in this class.
		PriOut.write(BitmapToByteData.rasterBmpToSendData(0, newBitmap, BitmapToByteData.BmpType.Dithering));
		byte[] cmd = { 0x1D, 0x4C, 0x00, 0x00 };
		PriOut.write(cmd);
		PriOut.flush();
	}

	/**
	 * Returns a new array with bt1 followed by bt2; for example, 3 and 2 bytes give 5 bytes with
	 * bt2 starting at index 3.
	 */
	public byte[] byteMerger(byte[] bt1, byte[] bt2) {
		byte[] bt3 = new byte[bt1.length + bt2.length];
		System.arraycopy(bt1, 0, bt3, 0, bt1.length);
		System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
		return bt3;
	}

	// 打印并切纸
	public void feedAndCut() throws IOException {
		// Needs the writer set up by connect; the flush sends the cut right away so it follows any
		// text already written to PriOut.
		writer.write(0x1D);
		writer.write("V");
		writer.write(65);
		writer.write(100);
		writer.flush();

	}

	// 设置字体大小
	public void setFontSize(int m) throws IOException {
		writer.write(0x1D);
		writer.write(33);

		// Values 1 to 8 map to 0x00, 0x11 up to 0x77, with the same digit in both nibbles, so
		// width and height scale together.
		if (m == 1) {
			writer.write(0x00);
		} else if (m == 2) {
			writer.write(0x11);
		} else if (m == 3) {
			writer.write(0x22);
		} else if (m == 4) {
			writer.write(0x33);
		} else if (m == 5) {
			writer.write(0x44);
		} else if (m == 6) {
			writer.write(0x55);
		} else if (m == 7) {
			writer.write(0x66);
		} else if (m == 8) {
			writer.write(0x77);
		}

		writer.flush();
	}

	// 打印文本
	public void printText(String content) throws IOException {
		// Content goes out as GBK in pieces of at most 100 bytes, each flushed, rather than as one
		// large write.
		byte[] gbk_content = content.getBytes("gbk");
		int store_len = 100;
		if (gbk_content.length > store_len) {
			for (int i = 0; i < gbk_content.length; i += store_len) {
				// Only the last piece can be short. For example, 250 bytes go out as 100, 100 and
				// then 250 % 100 = 50; when the length is an exact multiple of 100, every piece is
				// full.
				if (gbk_content.length < (i + store_len)) {
					byte[] temp_gbk_content = new byte[gbk_content.length % store_len];
					System.arraycopy(gbk_content, i, temp_gbk_content, 0, gbk_content.length % store_len);
					PriOut.write(temp_gbk_content);
					PriOut.flush();
				} else {
					byte[] temp_gbk_content = new byte[store_len];
					System.arraycopy(gbk_content, i, temp_gbk_content, 0, store_len);
					PriOut.write(temp_gbk_content);
					PriOut.flush();
				}
			}
		} else {
			PriOut.write(gbk_content);
			PriOut.flush();
		}
	}

	// 初始化
	public void initPos() throws IOException {
		writer.write(0x1B);
		writer.write("@");
		writer.flush();
	}

	// 加粗 true：加粗；false：取消加粗
	public void bold(boolean param) throws IOException {

		// Both branches send the same two-byte prefix and differ only in the last byte, and each
		// flushes at once.
		if (param) {
			writer.write(0x1B);
			writer.write(69);
			writer.write(0x0F);
			writer.flush();
		} else {
			writer.write(0x1B);
			writer.write(69);
			writer.write(0x00);
			writer.flush();
		}
	}

	/**
	 * Does nothing if the file does not exist. Otherwise it decodes the image and sends it as
	 * dithered raster data through the open socket stream.
	 */
	private void printLogo(String printerLogo) throws Exception {
		File file = new File(printerLogo);
		if (file.exists()) {
			FileInputStream bis = new FileInputStream(file);
			Bitmap newBitmap = BitmapFactory.decodeStream(bis);
			bis.close();

			PriOut.write(BitmapToByteData.rasterBmpToSendData(0, newBitmap, BitmapToByteData.BmpType.Dithering));
			byte[] cmd = { 0x1D, 0x4C, 0x00, 0x00 };
			PriOut.write(cmd);
			PriOut.flush();
		}
	}

	/**
	 * Same as printLogo but sends through ThermalPrinter.sendCommand, so it needs ThermalPrinter
	 * started rather than an open socket.
	 */
	private void printLogo2(String printerLogo) throws Exception {
		File file = new File(printerLogo);
		if (file.exists()) {
			FileInputStream bis = new FileInputStream(file);
			Bitmap newBitmap = BitmapFactory.decodeStream(bis);
			bis.close();

			byte[] imageByte = BitmapToByteData.rasterBmpToSendData(0, newBitmap, BitmapToByteData.BmpType.Dithering);
			ThermalPrinter.sendCommand(imageByte, imageByte.length);

			byte[] cmd = { 0x1D, 0x4C, 0x00, 0x00 };
			ThermalPrinter.sendCommand(cmd, cmd.length);
		}
	}

	// 打印文本
	public void printTextByCommand(String content) throws Exception {
		// Content over 500 GBK bytes is sent in 500-byte pieces with a one-second pause after
		// each; for example, 1200 bytes go out as 500, 500 and 200 with three pauses. Shorter
		// content goes out in one call with no pause.
		byte[] gbk_content = content.getBytes("gbk");
		int store_len = 500;
		if (gbk_content.length > store_len) {
			for (int i = 0; i < gbk_content.length; i = i + store_len) {
				if (gbk_content.length < (i + store_len)) {
					byte[] temp_gbk_content = new byte[gbk_content.length % store_len];
					System.arraycopy(gbk_content, i, temp_gbk_content, 0, gbk_content.length % store_len);
					ThermalPrinter.sendCommand(temp_gbk_content, temp_gbk_content.length);
					Thread.sleep(1000);
				} else {
					byte[] temp_gbk_content = new byte[store_len];
					System.arraycopy(gbk_content, i, temp_gbk_content, 0, store_len);
					ThermalPrinter.sendCommand(temp_gbk_content, temp_gbk_content.length);
					Thread.sleep(1000);
				}
			}
		} else {
			ThermalPrinter.sendCommand(gbk_content, gbk_content.length);
		}
	}

	/**
	 * The requested width and height only guide ZXing's encoding; after deleteWhite, the printed
	 * image is the symbol's own extent. Output goes through PriOut, so a connection must be open.
	 */
	public void printQRCode(String barcode, int width, int height) throws Exception {

		// 二维码参数设置
		Hashtable<EncodeHintType, Object> qrParam = new Hashtable<EncodeHintType, Object>();
		// 设置编码字符集
		qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// 设置二维码容错率
		qrParam.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		qrParam.put(EncodeHintType.MARGIN, 1);
		// 生产二维码矩阵图
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix bitMatrix = writer.encode(barcode, BarcodeFormat.QR_CODE, width, height, qrParam);
		bitMatrix = this.deleteWhite(bitMatrix);
		width = bitMatrix.getWidth();
		height = bitMatrix.getHeight();
		int[] qrPixelMatrix = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (bitMatrix.get(x, y)) {
					qrPixelMatrix[y * width + x] = 0xff000000;
				} else {
					qrPixelMatrix[y * width + x] = 0xffffffff;
				}
			}
		}

		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(qrPixelMatrix, 0, width, 0, 0, width, height);

		PriOut.write(BitmapToByteData.rasterBmpToSendData(0, newBitmap, BitmapToByteData.BmpType.Dithering));
		byte[] cmd = { 0x1D, 0x4C, 0x00, 0x00 };
		PriOut.write(cmd);
		PriOut.flush();
	}

	/**
	 * Builds the same trimmed QR bitmap as printQRCode but sends it through
	 * ThermalPrinter.sendCommand, for use inside printReceiptBillsByCOM between start and stop.
	 */
	public void printQRCode2(String barcode, int width, int height) throws Exception {

		// 二维码参数设置
		Hashtable<EncodeHintType, Object> qrParam = new Hashtable<EncodeHintType, Object>();
		// 设置编码字符集
		qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// 设置二维码容错率
		qrParam.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		qrParam.put(EncodeHintType.MARGIN, 1);
		// 生产二维码矩阵图
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix bitMatrix = writer.encode(barcode, BarcodeFormat.QR_CODE, width, height, qrParam);
		bitMatrix = deleteWhite(bitMatrix);
		width = bitMatrix.getWidth();
		height = bitMatrix.getHeight();
		int[] qrPixelMatrix = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (bitMatrix.get(x, y)) {
					qrPixelMatrix[y * width + x] = 0xff000000;
				} else {
					qrPixelMatrix[y * width + x] = 0xffffffff;
				}
			}
		}

		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(qrPixelMatrix, 0, width, 0, 0, width, height);
		byte[] imageByte = BitmapToByteData.rasterBmpToSendData(0, newBitmap, BitmapToByteData.BmpType.Dithering);
		ThermalPrinter.sendCommand(imageByte, imageByte.length);
		byte[] cmd = { 0x1D, 0x4C, 0x00, 0x00 };
		ThermalPrinter.sendCommand(cmd, cmd.length);
	}

	/**
	 * 删除白边
	 */
	private static BitMatrix deleteWhite(BitMatrix matrix) {
		// getEnclosingRectangle gives left, top, width and height of the set modules. The loop
		// copies that region to the origin of a new matrix; for example, {4, 4, 20, 20} gives a 20
		// by 20 matrix whose (0, 0) is source (4, 4).
		int[] rec = matrix.getEnclosingRectangle();
		int resWidth = rec[2];
		int resHeight = rec[3];

		BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
		resMatrix.clear();
		for (int i = 0; i < resWidth; i++) {
			for (int j = 0; j < resHeight; j++) {
				if (matrix.get(i + rec[0], j + rec[1])) {
					resMatrix.set(i, j);
				}
			}
		}
		return resMatrix;
	}

	/**
	 * Starts itself on construction. run sets iState true on success, and connect has already set
	 * it false on failure; the socket is closed either way.
	 */
	private class ConnectThread extends Thread {
		public ConnectThread() {
			this.start();
		}

		public void run() {
			if (connect()) {
				SetState(true);
			}
			close();
		}
	}

	/**
	 * Starts itself on construction and runs ConnectAndWrite, which sets iState to the write
	 * result.
	 */
	private class WriteThread extends Thread {
		JSONObject obj;

		public WriteThread(JSONObject jsonObj) {
			this.obj = jsonObj;
			this.start();
		}

		public void run() {
			if (ConnectAndWrite(obj)) {
				SetState(true);
			}
		}
	}
	
	public Thread threadconnectwritebycom(JSONObject jsonObj){
		return new WriteByCOMThread(jsonObj);
	}
	
	/**
	 * Starts itself on construction and runs printReceiptBillsByCOM, which does not update iState
	 * on its own; only a true result sets it here.
	 */
	private class WriteByCOMThread extends Thread {
		JSONObject obj;

		public WriteByCOMThread(JSONObject jsonObj) {
			this.obj = jsonObj;
			this.start();
		}

		public void run() {
			if (printReceiptBillsByCOM(obj)) {
				SetState(true);
			}
		}
	}

	/**
	 * 通过打印机打印小票、厨房账单、标签、班次记录、商品销售数据
     */
	public boolean printReceiptBillsByCOM(JSONObject printInfo) {
		// Handles the same bill types and JSON keys as write, but drives the attached printer
		// through ThermalPrinter and feeds with walkPaper before each paperCut. It returns false
		// on any exception, including a missing key.
		boolean pSend = true;
		try {

            // start and reset come before any print command; the finally block pairs start with
            // stop whether or not printing fails.
            ThermalPrinter.start();
            ThermalPrinter.reset();

			JSONObject printer = printInfo.getJSONObject("printer");
			String billsType = printer.getString("billsType");
			if (RECEIPT_PRINTER_SETTING.equals(billsType)) {
				JSONObject loginInfo = printInfo.getJSONObject("loginInfo");
				String printLogo = "";
				if (loginInfo.has("PrintLogo")) {
					printLogo = loginInfo.getString("PrintLogo");
				}
				String printQrCode = "";
				if (loginInfo.has("PrintQrCode")) {
					printQrCode = loginInfo.getString("PrintQrCode");
				}

				// The cash box opens through MoneyBox once, before the copy loop.
				if (printer.getBoolean("isOpenCashBox")) {
					openCashBox("COM");
				}

                for (int j = 0; j < printer.getInt("copies"); j++) {
					ThermalPrinter.setLeftIndent(0);
					ThermalPrinter.setGray(5);
                    if (printInfo.has("orderInfo")) {

						// 打印Logo
						if (printLogo != null && printLogo.trim().length() > 0) {
							// When the configured logo file is missing, the path in
							// "DefaultPrintLogo" is used instead; if that key is absent, getString
							// throws and the whole print fails.
							File file = new File(printLogo);
							if(file.exists()) {
								this.printLogo2(printLogo);
								ThermalPrinter.walkPaper(20);
							}else{
								this.printLogo2(loginInfo.getString("DefaultPrintLogo"));
								ThermalPrinter.walkPaper(20);
							}
						}

                        String content_receipt = PrintUtil.getPrintContent(printInfo);
                        // 打印内容
						printTextByCommand(content_receipt);

                        // 打印二维码
						if (printQrCode != null && printQrCode.trim().length() > 0) {
							this.printQRCode2(printQrCode, 128, 128);
						}

						ThermalPrinter.walkPaper(100);

                    }else {
                        String content_receipt = PrintUtil.getPrintContentByCardTradeInfo(printInfo);
                        // 打印内容
						printTextByCommand(content_receipt);

                        ThermalPrinter.walkPaper(100);
                    }

                    // 切纸
                    ThermalPrinter.paperCut();

                    Thread.sleep(2000);
                }
            }else if (KITCHEN_PRINTER_SETTING.equals(billsType)) {
				JSONObject orderInfo = printInfo.getJSONObject("orderInfo");

                String orderNo;
                if (orderInfo.has("orderNo")) {
                    orderNo = orderInfo.getString("orderNo");
                } else {
                    orderNo = orderInfo.getString("orderNumber");
                }

                List<String> list_content_receipt = PrintUtil.getPrintContentByKitchenBill(printInfo);

                // 打印内容
                if (list_content_receipt != null) {

                    for (int j = 0; j < printer.getInt("copies"); j++) {

                        for (int i = 0; i < list_content_receipt.size(); i++) {

                            String content_kitchen = list_content_receipt.get(i);
							ThermalPrinter.setLeftIndent(0);
							ThermalPrinter.setGray(5);
							// 打印内容
							printTextByCommand(content_kitchen);

                            // As on the socket path, the order-number QR code is printed only for
                            // a non-empty "cardNo", once per entry and copy.
                            if (orderInfo.has("cardNo") && orderInfo.getString("cardNo") != null && orderInfo.getString("cardNo").length() > 0) {
                                // 打印二维码
								printQRCode2(orderNo, 128, 128);
                            }

							// 走纸并切纸
							ThermalPrinter.walkPaper(100);
                            ThermalPrinter.paperCut();

                            Thread.sleep(2000);
                        }
                    }
                }
            } else if (LABEL_PRINTER_SETTING.equals(billsType)) {
                String content_label = PrintUtil.getPrintContentByLabelBill(printInfo);

                // 打印内容
                if (content_label != null) {

                    for (int j = 0; j < printer.getInt("copies"); j++) {
						ThermalPrinter.setLeftIndent(0);
						ThermalPrinter.setGray(5);
						// 打印内容
						printTextByCommand(content_label);

						// 走纸并切纸
						ThermalPrinter.walkPaper(100);
                        ThermalPrinter.paperCut();
                        Thread.sleep(2000);
                    }
                }
            } else if (SHIFT_PRINTER_SETTING.equals(billsType)) {
				// Indent and gray are set once here, since shift bills print a single copy without
				// a copy loop.
				ThermalPrinter.setLeftIndent(0);
				ThermalPrinter.setGray(5);
				String content_shift = PrintUtil.getPrintContentByShiftRecordsBill(printInfo);
				// 打印内容
				this.printTextByCommand(content_shift);

				ThermalPrinter.walkPaper(100);
                ThermalPrinter.paperCut();

                Thread.sleep(2000);
            } else if (PRODUCT_PRINTER_SETTING.equals(billsType)) {
				// Unlike the other bill types, this branch does not set indent or gray, so it
				// prints with whatever ThermalPrinter settings reset left.
				String content_product = PrintUtil.getPrintProductSalesData(printInfo);
				// 打印内容
				this.printTextByCommand(content_product);

				ThermalPrinter.walkPaper(100);
				ThermalPrinter.paperCut();

				Thread.sleep(2000);
            }
		} catch (Exception e) {
			pSend = false;
			e.printStackTrace();
		} finally {
            // stop runs on success and failure alike, so the printer is released even when an
            // exception ends printing early.
            ThermalPrinter.stop();
		}
		return pSend;
	}
}
