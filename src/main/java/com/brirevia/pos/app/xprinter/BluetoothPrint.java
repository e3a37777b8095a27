/*
 * Sends print jobs to a paired Bluetooth printer over an RFCOMM socket and builds fixed-width text
 * rows for the slips. A job enters through threadconnectwrite, which starts a WriteThread that
 * calls ConnectAndWrite; that connects, runs write, then close. write reads billsType and copies
 * from the job's "printer" object, asks PrintUtil for the text of that bill, and streams it
 * through PriOut together with logo, QR code and cut commands. The socket and iState are static
 * and shared by every instance, while PriOut and writer belong to the instance, so every output
 * method needs a successful connect first. The static helpers pad columns, counting each CJK
 * character as two cells.
 */
package com.brirevia.pos.app.xprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.xprinter.utils.BitmapToByteData;

import org.json.JSONObject;

public class BluetoothPrint {
	/**
	 * write compares the job's billsType against these five values; any other value prints
	 * nothing, yet write still returns true.
	 */
	public static final String PRODUCT_PRINTER_SETTING = "productPrinterSetting";//打印商品销售数据
  public static final String LABEL_PRINTER_SETTING = "labelPrinterSetting";//打印标签
  public static final String KITCHEN_PRINTER_SETTING = "kitchenPrinterSetting";//打印订单小票
  public static final String RECEIPT_PRINTER_SETTING = "receiptPrinterSetting";//打印收银小票
  public static final String SHIFT_PRINTER_SETTING = "shiftPrinterSetting";//打印交接班记录
  
  /**
   * These are the align argument of getContentByAlign; any value other than 1 or 2 leaves the text
   * unpadded, which is why 0 acts as left.
   */
  public static final int ALIGN_LEFT = 0;

  public static final int ALIGN_CENTER = 1;

  public static final int ALIGN_RIGHT = 2;

  public static final int MESSAGE_WRITE_PRINTING = 2;

  public static final boolean MESSAGE_CONNECTED_ERROR = false;

  public static final boolean MESSAGE_WRITE_ERROR = false;

  public static final boolean MESSAGE_WRITE_SUCCESS = true;

  public static final int MESSAGE_CONNECTED = 1;

  public static final int MESSAGE_DISCONNECTED = 0;

  /**
   * Static, so one socket is shared by all instances, and close on any instance closes it.
   */
  public static  BluetoothSocket mBluetoothSocket = null;

  /**
   * Shared connection state: 0 after close, 1 after a successful connect, 2 while ConnectAndWrite
   * runs write. ConnectAndWrite only starts a job while it is 0.
   */
  public static  int iState = 0;

  /**
   * Set by connect and nulled by close. write refuses to run while it is null, but the other
   * output methods use it directly.
   */
  private OutputStream PriOut = null;
  /**
   * Used only by qrCode. It encodes with the platform default charset, not with encoding.
   */
  private OutputStreamWriter writer = null;
  /**
   * Charset that printText and qrCode use to turn text into bytes, so Chinese text reaches the
   * printer as GBK double-byte codes.
   */
  public String encoding = "GBK";
  private BluetoothAdapter mBluetoothAdapter = null;

  private BluetoothDevice mBluetoothDevice = null;
  
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  
  private IWebview webview;
  
  

  int TimeOut = 1300;
  
  /**
   * 创建蓝牙打印对象
   * @param webview
   */
  public BluetoothPrint(IWebview webview){
	  super();
	  this.webview = webview;
  }
  
  
  
  /**
   * 线程 连接 写
   */
  public void threadconnectwrite(JSONObject obj){
	  // The thread starts itself in its constructor, so this returns at once; the caller gets no
	  // result, and failures only show as printed stack traces.
	  new WriteThread(obj);
  }
  
  
  /**
   * 连接蓝牙
   * 
   * @return boolean
   */
  public boolean connect() {
	boolean result = false;
    // Releases any earlier socket and stream and resets iState before a new socket is opened.
    close();
    try {
	String printerDeviceName = "";
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
              .getBondedDevices();
      if (pairedDevices.size() == 0) {
          return result;
      }

      // The first paired printer (an imaging device) is taken, else the last paired device.
      for (BluetoothDevice device : pairedDevices) {
          printerDeviceName = device.getAddress();
          if (device.getBluetoothClass() != null
                  && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
              break;
          }
      }
		// The device is looked up again by address. Socket creation and the blocking connect throw
		// on failure; the catch then leaves result false and iState at 0 from close.
		mBluetoothDevice = mBluetoothAdapter
		        .getRemoteDevice(printerDeviceName);
		mBluetoothSocket = mBluetoothDevice
		        .createRfcommSocketToServiceRecord(SPP_UUID);
		mBluetoothSocket.connect();
		PriOut = mBluetoothSocket.getOutputStream();
		  // writer wraps the same stream as PriOut, so output from the two must be flushed in turn
		  // to stay in order.
		  writer = new OutputStreamWriter(PriOut);
		  iState = MESSAGE_CONNECTED;
		  result = true;
	} catch (Exception e) {
		e.printStackTrace();
	}
      
    return result;

  }

  /**
   * 打印机打印
   */
  public boolean write(JSONObject obj) {
	  boolean result = false;
	  // With no open connection it returns false without touching the job.
	  if (PriOut == null) {
		  return result;
	  }
    try {
    	// result is set to true before anything prints; any JSON or IO exception below returns
    	// false instead.
    	result = true;
    	JSONObject printerObj = obj.getJSONObject("printer");
    	String billsType = printerObj.getString("billsType");
    	
    	if (RECEIPT_PRINTER_SETTING.equals(billsType)) {//普通消费订单小票
			// getBoolean throws when "isOpenCashBox" is absent, so receipt jobs must carry it. The
			// drawer opens once, before all copies.
			boolean isOpenCashBox = printerObj.getBoolean("isOpenCashBox");
			if(isOpenCashBox){	//打开钱箱				
				openCashBox();
			}
			JSONObject loginInfo = obj.getJSONObject("loginInfo"); 
			// Missing keys become empty strings, which the trim checks below treat as nothing to
			// print.
			String logoPath = loginInfo.has("PrintLogo")?loginInfo.getString("PrintLogo"):"";
			String printQrCode = loginInfo.has("PrintQrCode")?loginInfo.getString("PrintQrCode"):"";
			// Every copy repeats the whole receipt; zero or a negative count prints nothing.
			int printNum = printerObj.getInt("copies");
			
			for (int i = 0; i < printNum; i++) {
				
				// A job with "orderInfo" prints logo, body and optional QR code; a job without it
				// is printed as a card-trade slip.
				if (obj.has("orderInfo")) {
					
					
					if(logoPath != null && logoPath.trim().length() > 0){
						printLogo(logoPath);
					}
					
					printText(PrintUtil.getPrintContent(obj));
					
					if(printQrCode != null && printQrCode.trim().length() > 0){
						qrCode(printQrCode);
						
					}
				}else {//刷卡交易
					printText(PrintUtil.getPrintContentByCardTradeInfo(obj));
				}
				printText("                                                                                                                             ");
				// Each copy is cut separately.
				feedAndCut();
			}
		} else if (KITCHEN_PRINTER_SETTING.equals(billsType)){//打印订单小票
			JSONObject orderInfo = obj.getJSONObject("orderInfo"); 
			// Prefers "orderNo" and falls back to "orderNumber"; if neither exists getString
			// throws and write returns false.
			String orderNo = "";
			if(orderInfo.has("orderNo")){
				orderNo = orderInfo.getString("orderNo");
			}else{
				orderNo = orderInfo.getString("orderNumber");
			}
			//标准订单处理
			List<String> printContentList = PrintUtil.getPrintContentByKitchenBill(obj);
			if (printContentList != null) {
				int printNum = printerObj.getInt("copies");
				for (int i = 0; i < printNum; i++) {
					for (int j = 0; j < printContentList.size(); j++) {
						String printContent = printContentList.get(j);
						printText(printContent);
						
						// The order number is printed as a QR code on each slip only when
						// orderInfo has a non-empty "cardNo".
						if (orderInfo.has("cardNo") && orderInfo.getString("cardNo") != null && orderInfo.getString("cardNo").length()>0) {
							qrCode(orderNo);
							
						}
						
						feedAndCut();
						Thread.sleep(2000);
					}
				}
				
			}
			
		} else if (LABEL_PRINTER_SETTING.equals(billsType)){//打印标签
			String printContent = PrintUtil.getPrintContentByLabelBill(obj);
			// A null label skips printing; otherwise each copy is printed, cut and followed by a 2
			// s pause.
			if (printContent != null) {
				int printNum = printerObj.getInt("copies");
				for (int i = 0; i < printNum; i++) {
					printText(printContent);
					feedAndCut();
					Thread.sleep(2000);
				}
				
			}
			
		}else if (SHIFT_PRINTER_SETTING.equals(billsType)){//打印交接班记录
			// Shift records and product sales print once and ignore "copies".
			String printContent = PrintUtil.getPrintContentByShiftRecordsBill(obj);
			printText(printContent);
			feedAndCut();
			Thread.sleep(2000);
		}else if (PRODUCT_PRINTER_SETTING.equals(billsType)){//打印商品销售数据
			String printContent = PrintUtil.getPrintProductSalesData(obj);
			printText(printContent);
			feedAndCut();
			Thread.sleep(2000);
		}
    	
      
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return result;
  }

  /**
   * 关闭连接 释放资源
   */
  public void close() {
    // The socket is closed before its stream. It is nulled only if close succeeds, while PriOut is
    // nulled even when its close throws, and iState is reset in every case.
    if (mBluetoothSocket != null) {
      try {
    	mBluetoothSocket.close();
    	mBluetoothSocket = null;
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
    iState = MESSAGE_DISCONNECTED;
  }
  
  /**
   * 连接并且写入数据
   */
  public boolean ConnectAndWrite(JSONObject obj){
	  
	  boolean result = false;
	  boolean connected;
	  // The check and the connect go together, so a second job is refused while one prints
	  // instead of closing its socket.
	  synchronized (BluetoothPrint.class) {
		  // connect runs while the class lock is held, so a second caller waits for the attempt to
		  // finish, then sees iState 1 and is refused.
		  connected = iState == MESSAGE_DISCONNECTED && connect();
	  }
	  
	  if(connected){
		  // Marked 2 while printing; close below resets it to 0 so the next job can connect.
		  iState = MESSAGE_WRITE_PRINTING;
		  System.out.println("");
		  // write catches its own exceptions, so close runs after every job that connected.
		  result = write(obj);
		  System.out.println("");
		  close();
	  }else{
		  System.out.println("");
		  
	  }
	  return result;
	  
  }
  
  

  /**
   * 打开钱箱
   * 
   * @throws IOException
 * @throws InterruptedException 
   */
  public void openCashBox() throws Exception {
    // The cash drawer command is written and flushed, then a 500 ms pause lets the drawer act
    // before printing goes on.
    Byte iCashNum = 0x00;

    byte[] SendCash = new byte[6];
    SendCash[0] = 0x1b;
    SendCash[1] = 0x70;
    SendCash[2] = iCashNum;
    SendCash[3] = 0x1e;
    SendCash[4] = (byte) 0xff;

    PriOut.write(SendCash);
    PriOut.flush();
    
    Thread.sleep(500);
  }
  
  
  /**
   * A missing file prints nothing. The input stream is closed in finally even when decoding
   * throws; the image is turned into dithered raster data, written with a trailing command and
   * flushed.
   */
  private void printLogo(String pathName) throws Exception{
	  File file = new File(pathName);
	  if(file.exists()){
		  FileInputStream bis = new FileInputStream(file);
		  Bitmap b;
		  try {
			  b = BitmapFactory.decodeStream(bis);
		  } finally {
			  bis.close();
		  }
		  byte[] dataBmp = BitmapToByteData.rasterBmpToSendData(0, b, BitmapToByteData.BmpType.Dithering);
		  PriOut.write(dataBmp);
		  PriOut.write(new byte[]{0x1d,0x4c,0x00,0x00});
		  PriOut.flush();
	  }
	  
	  
  }

  /**
   * 打印二维码
   * 
   * @param qrData
   *            二维码内容
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  public void qrCode(String qrData) throws IOException {
    // storeLen counts the data plus the three function bytes that follow it.
    byte[] data = qrData.getBytes(encoding);
    int storeLen = data.length + 3;

    // writer is flushed before each direct PriOut write; otherwise its buffered bytes would reach
    // the stream after the length bytes or the data.
    writer.write((char) 0x1d);
    writer.write("(k");

    // Store QR Data: the length, low byte first, and the data go out as raw bytes
    writer.flush();
    // Example: 300 data bytes give storeLen 303, sent as 47 (303 % 256) and then 1 (303 / 256).
    PriOut.write(storeLen % 256);
    PriOut.write(storeLen / 256);
    writer.write(0x31);
    writer.write(0x50);
    writer.write(0x30);
    writer.flush();
    PriOut.write(data);

    // Error correction level
    writer.write(0x1d);
    writer.write("(k");
    writer.write(0x03);
    writer.write(0x00);
    writer.write(0x31);
    writer.write(0x45);
    writer.write(0x30);

    // Define dot size
    writer.write(0x1d);
    writer.write("(k");
    writer.write(0x03);
    writer.write(0x00);
    writer.write(0x31);
    writer.write(0x43);
    writer.write(0x04);

    // Transmit store data symbol to print buffer
    writer.write(0x1d);
    writer.write("(k");
    writer.write(0x03);
    writer.write(0x00);
    writer.write(0x31);
    writer.write(0x51);
    writer.write(0x30);
    // The three settings and the print command sit in writer's buffer until this flush, after the
    // data.
    writer.flush();
  }

  /**
   * 打印条码
   * 
   * @param msg
   *            条码内容
   * @throws Exception 
   */
  public void getBarcodeCmd(String msg) throws Exception {
    byte[] b1 = {};
    byte[] b2 = {};

    String barString = "{B";
    // Messages shorter than 18 characters go out as "{B" plus the text. Longer ones pack each run
    // of 10 or more digits two per character after "{C" and return with "{B"; an odd last digit is
    // sent as a plain character. Example: 18 digits "123456789012345678" give "{C", eight
    // characters valued 12, 34, 56, 78, 90, 12, 34, 56, then "{B78".
    if (msg.length() < 18) {
      barString = "{B" + msg;
    } else {
      int firstFlag = 0;
      for (int i = 0; i < msg.length(); i++) {
        char c = msg.charAt(i);
        if (c > 47 && c < 58 && i != msg.length() - 1)
          continue;
        if (i - firstFlag >= 10) {
          if (firstFlag == 0)
            barString = "";
          barString += "{C";
          boolean singleFirst = true;
          int singleMulti = 0;
          for (int j = firstFlag; j < i; j++) {
            if (singleFirst) {
              singleFirst = false;
              // Pairs become values 0–99, below 0x80, so each packed character stays one byte and
              // the length byte below matches the bytes sent for ASCII input.
              singleMulti = (msg.charAt(j) - 0x30) * 10;
            } else {
              singleFirst = true;
              singleMulti += (msg.charAt(j) - 0x30);
              barString += ((char) singleMulti);
            }
          }
          barString += "{B";
          if (!singleFirst)
            firstFlag = i - 1;
          else
            firstFlag = i;
        }
        for (int j = firstFlag; j <= i; j++) {
          barString += msg.charAt(j);
        }
        firstFlag = i + 1;
      }
    }

    byte[] c1 = barString.getBytes();
    byte[] c2 = new byte[] { (byte) 0x0a, 0x00 };

    byte[] bTotal = byteMerger(b1, b2);
    // The header's last byte is barString's length, cast to a byte.
    byte[] bTotal2 = byteMerger(bTotal, new byte[] { 0x1d, 0x6b, 0x49,
        (byte) barString.length() });

    byte[] bTotal3 = byteMerger(bTotal2, c1);
    byte[] bTotal4 = byteMerger(bTotal3, c2);

    PriOut.write(bTotal4);
    PriOut.flush();
  }

  /**
   * 将两个byte数组合并到一个byte数组中
   * 
   * @param byte_1
   * @param byte_2
   * @return byte[]
   */
  public byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
    // Returns a new array holding byte_1 then byte_2; neither input changes.
    byte[] byte_3 = new byte[byte_1.length + byte_2.length];
    System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
    System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
    return byte_3;
  }

  /**
   * 换行打印
   * 
   * @throws IOException
   */
  public void feedAndCut() throws IOException {
	  PriOut.write(new byte[]{0x1D, 0x56, 0x41, 0x64});
    // Flushed at once so the cut reaches the printer before any following sleep.
    PriOut.flush();
  }

  /**
   * 初始化打印机
   * 
   * @throws IOException
   */
  public void initPrinter() throws IOException {
	  PriOut.write(new byte[]{0x1b, 0x40});
    PriOut.flush();
  }

  /**
   * 设置行间距
   * 
   * @param spacing
   *            间距值
   * @throws IOException
   */
  public void lineGap(int spacing) throws IOException {
    // spacing is cast to a byte, so values above 255 wrap; 300 is sent as 44.
    byte[] lineGap = { 0x1b, 0x33, (byte) spacing };
    PriOut.write(lineGap);
    PriOut.flush();
  }

  /**
   * 打印内容
   * 
   * @param strTextSend
   *            打印 String型内容
   * @throws IOException
   */
  public void printText(String strTextSend) throws IOException {
	  // Text goes out in flushed 100-byte chunks; 250 bytes are sent as 100, 100 and 50 (250 %
	  // 100). Chunking changes only write boundaries, not the byte sequence, even when a GBK
	  // character is split.
	  int MAX_LEN = 100;
	   
	  byte[] byteArray = strTextSend.getBytes(encoding);
    if(byteArray.length > MAX_LEN){
    	for(int j = 0; j<byteArray.length;j = j + MAX_LEN){
    		
    		if(byteArray.length < (j + MAX_LEN)){
    			byte[] cache = new byte[byteArray.length%MAX_LEN];
    			System.arraycopy(byteArray, j,cache, 0,byteArray.length%MAX_LEN);
    			PriOut.write(cache);
    		    PriOut.flush();
    			
    		}else{
    			byte[] cache = new byte[MAX_LEN];
    			System.arraycopy(byteArray, j,cache, 0,MAX_LEN);
    			PriOut.write(cache);
    		    PriOut.flush();
    		}
    		
    	}
    }else{
    	PriOut.write(byteArray);
        PriOut.flush();
    }
    
  }
  /**
   * Each instance runs exactly one ConnectAndWrite for its job.
   */
  private class WriteThread extends Thread{
	  JSONObject obj;
	  public WriteThread(JSONObject jsonObj){
		  obj = jsonObj;
		  start();
	  }
	  public void run(){
		  ConnectAndWrite(obj);
	  }
  }
  
  
  
  /**
   * Currency格式化
   * */
  public static String formatCurrency(Double value) {
    // getInstance follows the default locale for grouping and decimal signs and always gives two
    // fraction digits; 1234.5 becomes "1,234.50" in an English locale.
    NumberFormat usFormat = NumberFormat.getInstance();
    usFormat.setMaximumFractionDigits(2);
    usFormat.setMinimumFractionDigits(2);
    return "" + usFormat.format(value);
  }
  
  /*
     * 格式化时间
     * 
     * @param time
     * @return
     */
    public static String formatDate(long time) {
        // time is epoch milliseconds, shown in the default time zone.
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = new Date(time);
        return sdr.format(d);
    }
  
  /**
   *  单行打印  对齐方式
   * */
  public static String getContentByAlign(String col1, int align) {
    // 纸张每行最大打印字符数目
    int collen1 = 32;

    // col1的真实打印字符数
    String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5|【|】]", "**");

    // Width counts each matched character (CJK range, U+FFE5, the brackets and '|') as two of the
    // 32 cells. Right pads 32 minus width on the left; center puts (32 − width) / 2 on each side,
    // so width 11 gets 10 per side and a 31-cell line. Text wider than 32 gets no padding, and a
    // newline is always added.
    String content = col1;
    String space = "";
    if (ALIGN_RIGHT == align) {
      // 取得页面显示的所有字符数
      int len = collen1 - col1Str.length();
      for (int i = 0; i < len; i++) {
        space += " ";
      }
      space += col1;
      content = space;
    } else if (ALIGN_CENTER == align) {
      // 取得页面显示的所有字符数(中间位置)
      int len = (collen1 - col1Str.length()) / 2;
      for (int i = 0; i < len; i++) {
        space += " ";
      }
      content = space + col1 + space;

    }

    return content + "\n";
  }

  /**
   * 4列布局样式
   * */
  public static String getStringByColumn(String col1, String col2, String col3,
      String col4) {
    // 纸张每行最大打印字符数目
    int collen1 = 12;
    // The widths 12 + 8 + 6 + 6 fill 32 cells: the first column is padded on the right, the others
    // on the left. An over-wide column gets no padding and shifts the rest, and no newline is
    // added.
    int collen2 = 8;
    int collen3 = 6;
    int collen4 = 6;

    // 各列的真实打印字符数
    String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
    String col2Str = col2.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
    String col3Str = col3.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
    String col4Str = col4.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
    String content = "";
    String space = "";
    int len = col1Str.length();
    // 取得页面显示的所有字符数
    for (int i = 0; i < collen1 - len; i++) {
      space += " ";
    }
    content += (col1 + space);

    // 取得页面显示的所有字符数
    len = col2Str.length();
    space = "";
    for (int i = 0; i < collen2 - len; i++) {
      space += " ";
    }
    content += (space + col2);

    // 取得页面显示的所有字符数
    len = col3Str.length();
    space = "";
    for (int i = 0; i < collen3 - len; i++) {
      space += " ";
    }
    content += (space + col3);
    len = col4Str.length();
    space = "";
    for (int i = 0; i < collen4 - len; i++) {
      space += " ";
    }
    content += (space + col4);
    return content;
  }

  /**
   * 左右对齐样式
   * */
  public static String getStringByColumn(String col1, String col2) {
    // 纸张每行最大打印字符数目
    int collen1 = 20;
    // 20 + 12 cells: col1 padded after, col2 padded before; "可乐" (width 4) gets 16 spaces after
    // it.
    int collen2 = 12;

    // 各列的真实打印字符数
    String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
    String col2Str = col2.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
    String content = "";
    String space = "";
    int len = col1Str.length();
    // 取得页面显示的所有字符数
    for (int i = 0; i < collen1 - len; i++) {
      space += " ";
    }
    content += (col1 + space);

    // 取得页面显示的所有字符数
    len = col2Str.length();
    space = "";
    for (int i = 0; i < collen2 - len; i++) {
      space += " ";
    }
    content += (space + col2);
    return content;
  }

  /**
   * 左右对齐2列布局源于样式
   * */
  public static String getStringByColumn2(String col1, String col2) {
    // 纸张每行最大打印字符数目
    int collen1 = 6;
    // Same layout as the two-column version, with a 6-cell label and a 26-cell right-aligned
    // value.
    int collen2 = 26;

    String col1Str = col1.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");
    String col2Str = col2.replaceAll("[\\u4E00-\\u9FBF|\\uFFE5]", "**");

    String content = "";
    String space = "";
    int len = col1Str.length();

    // 取得页面显示的所有字符数
    for (int i = 0; i < collen1 - len; i++) {
      space += " ";
    }
    content += (col1 + space);

    // 取得页面显示的所有字符数
    len = col2Str.length();
    space = "";
    for (int i = 0; i < collen2 - len; i++) {
      space += " ";
    }
    content += (space + col2);
    return content;
  }



}
