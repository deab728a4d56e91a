/*
 * Drives a USB printer-class device: the constructor finds a class 7, subclass 1 interface and its
 * first OUT endpoint, opens and claims it, and reads the IEEE 1284 device ID. It reports the probe
 * result to the given handler. The device ID then feeds the driver queries for emulator, model
 * name and PDF-direct support. setParams must run before startPrintingThread, whose print() has
 * the driver render pages into a temp file and then streams that file through writeData, which
 * batches bytes into a 4096-byte buffer that flushTransferBufferDataToUSB sends in max-packet-size
 * bulk transfers. Progress, statistics and completion go back as Messages to mHandler, and the
 * volatile isDestory flag lets another thread stop the transfer.
 */
package com.eg.anprint.PrtManage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eg.android.prtdrv.PrtDrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UsbPrinter
{
	private Context                  mContext;

	private UsbManager               mUsbManager;
	private UsbDevice                mUsbDevice;
	private UsbDeviceConnection      mConnection;
	private UsbInterface             mUsbInterface;
	private UsbEndpoint              mEndpointOut;

	private boolean                  isUsed                   = false;
	/**
	 * Set once isOpen has claimed mUsbInterface, so the claim is made only once per connection;
	 * close(true) clears it, and a false value also stops the bulk-transfer retry loop.
	 */
	private boolean                  claimFlag                = false;
	private String                   deviceID;              //USB Printer Device ID
	
	private PrtDrv                   printDriver;
	private int                      nextProcedure;
	private String[]                 pageArray;
	private String                   TEMP_DIR;
	private Handler                  mHandler;                                                  //창조자 Thread의 Msg Handler
	private PrtManage.PrtJobInfo     curPrtJob;
	private int                      proParam;
	/**
	 * Max packet size of the OUT endpoint, used as the chunk size for each bulk transfer; zero
	 * when no OUT endpoint was found, which makes writeData refuse to send.
	 */
	private int                      transferSize              = 0;
	/**
	 * Staging buffer filled by writeData and emptied from offset 0 by
	 * flushTransferBufferDataToUSB; transferBufferDataLength counts its valid bytes.
	 */
	private byte []                  usbTransferBuffer                = new byte[4096];
	private int                      transferBufferDataLength         = 0;
	/**
	 * Written by setDestoryFlag from other threads and polled by the print thread, so it is
	 * volatile to make a stop request visible without locking.
	 */
	private volatile boolean         isDestory                        = false; 
	private boolean                  isUSBPrinterFound                = false;
	/**
	 * Marks an aborted job as a write or read failure, so the final MSG_ABORTED carries arg1 1;
	 * print resets it after sending.
	 */
	private boolean                  isWriteDataFail                  = false;
	private long                     renderTime;
	private int                      contentSize;
	
	private static final int         TIMEOUT                          = 3000;         //USB transfer timeout (ms)
	public  static final int         SRREQUEST                        = 0x02;
	public  static final int         SRVALUE                          = 0x0000;
	
	public  static final int         PRINTER_INTERFACE_CLASS          = 0x07;
	public  static final int         PRINTER_INTERFACE_SUBCLASS       = 0x01;
	
	/**
	 * REQUEST_TYPE 0xA1 (device-to-host, class, interface) with REQUEST 0 is the printer-class
	 * GET_DEVICE_ID request used by the constructor and getUsbPrinterDeviceID.
	 */
	public  static final int         REQUEST                          = 0x00;
	public  static final int         REQUEST_TYPE                     = 0xA1;
	public  static final int         VALUE                            = 0x01;
	
	public  static final int         REQUEST_GETSTATUS               = 0x01;
	public  static final int         SOFTRESET                       = 0x21;
	
	/**
	 * Failed bulk attempts allowed before the printer status is polled; the check uses "greater
	 * than", so the poll happens after 11 failures.
	 */
	private static final int         REWIRITE_COUNT                   = 10;


	public UsbPrinter(Context context, Handler handler, UsbManager manager, UsbDevice device)
	{
		int i, count;

		Log.d("usbPrinter", "Try to new mUsbPrinter class.");
		mContext    = context;
		mUsbManager = manager;
		mUsbDevice = device;

		// Determine whether it is Printer
		count = mUsbDevice.getInterfaceCount();
		for (i = 0; i < count; i++)
		{
			UsbInterface intf = mUsbDevice.getInterface(i);
			int interfaceClass = intf.getInterfaceClass();
			int interfaceSubClass = intf.getInterfaceSubclass();
			if (interfaceClass == PRINTER_INTERFACE_CLASS && interfaceSubClass == PRINTER_INTERFACE_SUBCLASS)
			{
				mUsbInterface = intf;
				break;
			}
		}
		if (mUsbInterface != null)
		{
			// Only the first OUT endpoint is kept; without one, mEndpointOut stays null and
			// writeData always returns false.
			count = mUsbInterface.getEndpointCount();
			for (i = 0; i < count; i++)
			{
				UsbEndpoint ep = mUsbInterface.getEndpoint(i);
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
				{
					mEndpointOut = ep;
					transferSize = mEndpointOut.getMaxPacketSize();
					transferBufferDataLength = 0;
					break;
				}
			}
		}

		// Sent with USB_PROBE_FOUND after a successful ID read, or with arg1 11 when opening fails
		// or an exception is thrown; a transfer that returns a negative count sends nothing.
		Message msg = handler.obtainMessage(PrtManage.MSG_USB_PROBE);

		// isOpen then claims the interface with force set, so a kernel driver bound to it is
		// detached.
		open(true);
		
		if (isOpen())
		{
			try
			{
				byte[] dateByteBuffer = new byte[512];
				int    ifaceNumber = 0;
				int    index;
	
				if (mUsbInterface != null)
					ifaceNumber = mUsbInterface.getId() << 8 & 0xff00;
				index = ifaceNumber;
				int ret = mConnection.controlTransfer(REQUEST_TYPE, REQUEST, VALUE, index, dateByteBuffer, dateByteBuffer.length, TIMEOUT);
				if (ret >= 0)
				{
					String bytes1 = Integer.toHexString(dateByteBuffer[0] & 0xFF);
					String bytes2 = String.format("%02x", dateByteBuffer[1] & 0xFF);
					// The first two reply bytes hold the length, counting themselves, most significant byte first.
					// For example, 0x01 and 0x2C join to "12c", which is 300.
					int dateLength = Integer.parseInt(bytes1 + bytes2, 16);
					// Drops the two length bytes and limits the string to the bytes actually
					// received; a length of 300 with ret 200 gives min(298, 198) = 198.
					dateLength = Math.min(dateLength - 2, ret - 2);
					// The cap of 500 keeps offset 2 plus the length inside the 512-byte buffer.
					if (dateLength >= 500)
						dateLength = 500;
					deviceID = new String(dateByteBuffer, 2, dateLength);
					Log.d("UsbPrinter", "deviceID[ " + deviceID + " ]");
					isUSBPrinterFound = true;
					msg.arg1 = PrtManage.USB_PROBE_FOUND;
					handler.sendMessage(msg);
				}
			}
			catch (Exception e)
			{
				isUSBPrinterFound = false;
				e.printStackTrace();
				msg.arg1 = 11;
				handler.sendMessage(msg);
			}
			finally
			{
				// close(false) does nothing, so a found printer keeps its connection open and
				// interface claimed for printing; otherwise close(true) releases and closes
				// everything.
				if(isUSBPrinterFound)
				{
					close(false);
				}
				else
				{
					close(true);
				}
			}
		}
		else
		{
			// Reached when openDevice returned null or no printer interface could be claimed, so
			// any connection that did open is closed here.
			if (mConnection != null)
				mConnection.close();
			mConnection = null;
			isUSBPrinterFound = false;
			msg.arg1 = 11;
			handler.sendMessage(msg);
		}
	}
	

	/**
	 * Must be called before startPrintingThread, because print dereferences pageArray, curPrtJob,
	 * printDriver and mHandler; it also clears isDestory so a stop request from an earlier job
	 * does not end the new one.
	 */
	public void setParams(String[] pages, PrtManage.PrtJobInfo prtJob, String temp, PrtDrv drv, int nextPro, int param, Handler mainHandler)
	{
		pageArray = pages;
		curPrtJob = prtJob;
		TEMP_DIR  = temp;
		printDriver = drv;
		nextProcedure = nextPro;
		proParam = param;
		mHandler = mainHandler;
		isDestory = false;
	}

	public boolean isUSBPrinterFound()
	{
		return isUSBPrinterFound;
	}
	
	public boolean isUsed()
	{
		return isUsed;
	}

	/**
	 * close(false) leaves the connection and claim in place, so marking the printer unused does
	 * not release the device.
	 */
	public void setUsed(boolean value)
	{
		isUsed = value;
		if(isUsed == false)
		{
			close(false);
		}
	}

	/**
	 * Setting true makes the print thread stop before the next copy or block and breaks the
	 * bulk-transfer retry loop.
	 */
	public void setDestoryFlag(boolean value)
	{
		isDestory = value;
	}

	/**
	 * Returns -1 when no device ID of at least two characters is cached or the driver reports -1;
	 * other driver values are narrowed to a byte.
	 */
	public byte getPrinterEmulator(PrtDrv drv)
	{
		if (deviceID == null || deviceID.length() < 2)
			return -1;
		int emulator;
		String makeModel = getMakeModel(drv);

		emulator = drv.DrvGetPrinterEmulator(deviceID, makeModel);
		if (emulator == -1)
			return -1;

		return (byte) emulator;
	}
	
	public String getMakeModel(PrtDrv drv)
	{
		if (deviceID == null || deviceID.length() < 2)
			return null;

		return drv.DrvGetPrinterModelName(deviceID);
	}

	public boolean isPDFDirect(PrtDrv drv)
	{
		if (deviceID == null || deviceID.length() < 2)
			return false;

		// Any nonzero driver result counts as PDF-direct support.
		return drv.DrvSupportPDFDirect(deviceID) != 0 ? true : false;
	}

	/**
	 * Sends the printer-class GET_PORT_STATUS request and maps the status byte to 1 (paper-empty
	 * bit 0x20, checked first), 0 (bit 0x08 set), 2 (neither bit) or 3 (transfer failure or no
	 * interface); for example 0x38 gives 1, 0x18 gives 0 and 0x10 gives 2.
	 * flushTransferBufferDataToUSB treats 3 as unreachable.
	 */
	public byte getUSBPrinterStatus()
	{
		byte result;
		
		if ((mUsbInterface != null))
		{
			byte[] dateByteBuffer = new byte[1];
			int    ifaceNumber    = 0x0000;
			int    index;
			int    ret            = 0;

			ifaceNumber = mUsbInterface.getId() << 8 & 0xff00;
			index = ifaceNumber;
			int requestType = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 1;
			ret = mConnection.controlTransfer(requestType, REQUEST_GETSTATUS, 0x0000, index, dateByteBuffer, 1, TIMEOUT);
			if (ret >= 0)
			{
				if ((dateByteBuffer[0] & 0x20) == 0x20)
					/* Out of Paper */
					result = 1;
				else if ((dateByteBuffer[0] & 0x08) == 0x08)
					/* No error */
					result = 0;
				else
					/* Error */
					result = 2;
			}
			else
			/* Error */
				result = 3;
			
		}
		else
		{
			/* Error */
			result = 3;
		}

		return result;
	}

	public void softresetUSBPrinter()
	{
		if ((mUsbInterface != null))
		{
			byte[] dateByteBuffer = new byte[1];
			int    ifaceNumber    = 0x0000;
			int    index;

			ifaceNumber = mUsbInterface.getId() << 8 & 0xff00;
			index = ifaceNumber;

			// Host-to-device class request with a data length of 0, so no data stage follows the
			// setup packet.
			int requestType = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 1;
			mConnection.controlTransfer(requestType, SRREQUEST, SRVALUE, index, dateByteBuffer, 0, TIMEOUT);
		}
	}

	/**
	 * Claims the interface lazily on the first call after opening; later calls only check
	 * claimFlag.
	 */
	public boolean isOpen()
	{
		if (mUsbInterface == null || mConnection == null)
			return false;

		if (claimFlag == false)
		{
			if (!mConnection.claimInterface(mUsbInterface, true))
				return false;
			claimFlag = true;
		}
		return true;
	}
	
	/**
	 * With false it opens nothing and only reports whether a connection is already held.
	 */
	public boolean open(boolean openDevice)
	{
		if(openDevice)
		{
			mConnection = mUsbManager.openDevice(mUsbDevice);
		}
			
		return (mConnection != null) ? true : false;
	}
	
	/**
	 * Only true has an effect; the connection is closed even when releaseInterface fails, and all
	 * three fields are cleared so isOpen returns false until the device is reopened.
	 */
	public void close(boolean closeDevice)
	{
		if(closeDevice)
		{
			if (mUsbInterface != null && mConnection != null)
			{
				if(!mConnection.releaseInterface(mUsbInterface))
				{
					
				}
				mConnection.close();
			}
			mUsbInterface = null;
			mConnection = null;
			claimFlag = false;
		}
	}
	
	public void startPrintingThread()
	{
		// A new thread is started per call; print reports back only through mHandler messages.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				print();
			}
		}).start();
	}
	
	
	/**
	 * Sends the buffered bytes from offset 0 in transferSize chunks; 1000 bytes with a 512-byte
	 * packet size go out as 512 then 488. On success transferBufferDataLength ends at 0, so
	 * writeData refills from the start.
	 */
	public boolean flushTransferBufferDataToUSB()
	{
		int dataLength = 0;
		int start = 0;
		byte[] tempBuffer = new byte[transferSize];
		int rewriteCount = 0;
		
		while (transferBufferDataLength > 0)
		{
			if (transferBufferDataLength > transferSize)
			{
				dataLength = transferSize;
				// The count is reduced before the chunk is sent, so after a failure the buffered
				// bytes are not counted as pending any more.
				transferBufferDataLength -= transferSize;
			}
			else
			{
				dataLength = transferBufferDataLength;
				transferBufferDataLength = 0;
			}
			if ((usbTransferBuffer.length - start) < dataLength)
				return false;
			System.arraycopy(usbTransferBuffer, start, tempBuffer, 0, dataLength);
			start += dataLength;
			int count2 = -1;
			rewriteCount = 0;
			// Retries the same chunk until bulkTransfer returns a positive count; it only ends
			// otherwise when a stop is requested, the claim is lost or the connection is gone.
			while (count2 <= 0)
			{
				// After too many failed attempts, ask for a device reset if the printer is unreachable
				if (rewriteCount > REWIRITE_COUNT)
				{
					if( getUSBPrinterStatus() == 3)
					{
						mHandler.sendEmptyMessage(PrtManage.MSG_USB_UNREACHABLE);
					}
					rewriteCount = 0;
				}

				if(isDestory || claimFlag == false || mConnection == null)
				{
					break;
				}
				count2 = mConnection.bulkTransfer(mEndpointOut, tempBuffer, dataLength, TIMEOUT);
				rewriteCount++;
			}
			// Reached only after the loop broke on isDestory, claimFlag or mConnection, so the
			// whole flush fails.
			if (count2 <= 0)
				return false;
		}
		return true;
	}
	
	/**
	 * Appends data to usbTransferBuffer, flushing each time it fills; with 4000 bytes buffered and
	 * 300 new, 96 are copied, the full 4096 are flushed, then the other 204 land at offset 0. A
	 * trailing partial buffer is sent only when isForceFlush is true.
	 */
	public boolean writeData(byte[] data, int dataLength, boolean isForceFlush)
	{
		int count = 0;
		int start = 0;
		int count2 = 0;
		
		if (mEndpointOut == null)
			return false;
		if(isOpen() == false)
			return false;

		if (transferSize == 0)
			return false;

		while (dataLength > 0)
		{
			// Free space left in the staging buffer; any excess is carried over in count2 to the
			// next pass.
			count = usbTransferBuffer.length - transferBufferDataLength;
			if (dataLength > count)
			{
				count2 = dataLength - count;
				dataLength = count;
			}
			else
			{
				count2 = 0;
			}
			System.arraycopy(data, start, usbTransferBuffer, transferBufferDataLength, dataLength);
			start += dataLength;
			transferBufferDataLength += dataLength;
			if (transferBufferDataLength == usbTransferBuffer.length &&
					!flushTransferBufferDataToUSB())
				return false;
			dataLength = count2;
		}

		if (!isForceFlush || transferBufferDataLength == 0 ||
				flushTransferBufferDataToUSB())
			return true;
		return false;
	}
	
	private void print()
	{
		int rc = 0;
		boolean isCanWriteFile = true;

		renderTime = 0;
		contentSize = 0;

		// For Render JPG/BMP/PDF
		String tempFileName = TEMP_DIR + "content.prt";

		// For multi-page jobs, image input (mode 0) decodes only the first page's bounds to pick
		// orientation; a 1600x1200 page sets imageSideways to 1.
		if (pageArray.length != 1)
		{
			int imageSideways = 0;
			if (curPrtJob.inputSrcMode == 0)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pageArray[0], options);
				if (options.outWidth > options.outHeight)
					imageSideways = 1;
			}
			printDriver.DrvSetNupParameters(curPrtJob.nUp, curPrtJob.nup_order, curPrtJob.nup_border, (byte) imageSideways);
			// The extra driver parameters are set only when the job's make/model contains the
			// "ABC" string.
			if ((curPrtJob.makeModel != null) && curPrtJob.makeModel.contains("ABC"))
			{
				printDriver.DrvSetAdditionalParameters(curPrtJob.mediaType, curPrtJob.manualDuplexMode,
						curPrtJob.customSizeWidth, curPrtJob.customSizeHeight,
						curPrtJob.outputScaling, curPrtJob.densityAdjustment, 0);
			}
		}

		long startRendering = System.currentTimeMillis();
		
		// The sixth driver argument is 0 only when isFirstPage is set and isPrintFirstPage is
		// clear; a set isPrintFirstPage is used once and then cleared.
		if(curPrtJob.isFirstPage == true)
		{
			if(curPrtJob.isPrintFirstPage == false)
				rc = printDriver.DrvOutputPage(pageArray, pageArray.length, curPrtJob.copy, tempFileName, curPrtJob.pageSize,(byte) 0, (byte) 0);
			else
			{
				rc = printDriver.DrvOutputPage(pageArray, pageArray.length, curPrtJob.copy, tempFileName, curPrtJob.pageSize,(byte) 1, (byte) 0);
				curPrtJob.isPrintFirstPage = false;
			}
		}
		else
			rc = printDriver.DrvOutputPage(pageArray, pageArray.length, curPrtJob.copy, tempFileName, curPrtJob.pageSize, (byte) 1, (byte) 0);

		long endRendering = System.currentTimeMillis();
		renderTime += endRendering - startRendering;
		
		// A render failure clears pending buffered bytes and returns without the statistics or
		// completion messages that the transfer path sends; rc 13 asks for an external buffer, and
		// any other code is reported as a render error with arg1 -22.
		if (rc != 0)  // Parsing failure
		{
			transferBufferDataLength = 0;
			if (rc == 13)
			{
				Message mg = new Message();
				mg.what = PrtManage.MSG_NEED_EXTERNAL_BUFFER;
				mHandler.sendMessage(mg);
			}
			else
			{
				Message mg = new Message();
				mg.what = PrtManage.MSG_RENDER_ERROR;
				mg.arg1 = -22;
				mg.obj = null;
				mHandler.sendMessage(mg);
			}
			return;
		}

		// Mode 1 stores output in .prn files instead of sending it; after storedPageNumber pages
		// the stream rolls over, so with storedPageNumber 3 and parsedPageNum 3 before the call it
		// becomes 4, resets to 1, the old stream is closed and currentFileNumber increments.
		if(curPrtJob.executionMode == 1)
		{
			curPrtJob.parsedPageNum++;
			curPrtJob.currentPrintPageCount++;
			Log.d("UsbPrinter", "OutputContentPage(USB) and current parsed page number is ["+curPrtJob.parsedPageNum+"]");
			if(curPrtJob.parsedPageNum > curPrtJob.storedPageNumber)
			{
				curPrtJob.parsedPageNum = 1;
				curPrtJob.currentFileNumber++;
				try
				{
					if(curPrtJob.printDataStoredStream != null)
					{
						curPrtJob.printDataStoredStream.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				curPrtJob.printDataStoredStream = null;
			}

			Log.d("UsbPrinter", "OutputContentPage(USB) and current printing file number is ["+curPrtJob.currentFileNumber+"]");
			if(curPrtJob.printDataStoredStream == null)
			{
				try
				{
					// An existing file with the same name is deleted before being recreated, so
					// each stored file starts empty.
					String curStoredFileName = curPrtJob.printFileName + "-" + curPrtJob.currentFileNumber + ".prn";
					Log.d("UsbPrinter", "OutputContentPage(USB) and the stored PRN file name is ["+curStoredFileName+"]");
					if(curStoredFileName != null)
					{
						File curPrintDataStoredFile = new File(curStoredFileName);
						if((curPrintDataStoredFile != null) && (curPrintDataStoredFile.exists()))
						{
							curPrintDataStoredFile.delete();
						}
						curPrtJob.printDataStoredStream = new FileOutputStream(curStoredFileName);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			if(curPrtJob.printDataStoredStream == null)
			{
				Log.d("UsbPrinter", "OutputContentPage(USB) and can not create the printing data stored file !!");
				Message mg = new Message();
				mg.what = PrtManage.MSG_STORED_FILE_ERROR;
				mHandler.sendMessage(mg);
				return;
			}
			Message m = new Message();
			m.what = PrtManage.MSG_PROGRESS;
			// Page-based progress in percent, floored to 1; page 3 of 8 gives 37.
			m.arg1 = (int) ((curPrtJob.currentPrintPageCount / (float)curPrtJob.totalPageCount)*100);
			if(m.arg1 < 1)
				m.arg1 = 1;
			mHandler.sendMessage(m);
		}
		
		// Transmit to USB Port
		File file = new File(tempFileName);
		int fileLength = (int) file.length();
		contentSize = contentSize + fileLength;

		int count = curPrtJob.copy;

		// Copies for emulators 1 and 2 are produced by the driver, so the rendered file is sent
		// only once.
		if (curPrtJob.printEmulator == 2 || curPrtJob.printEmulator == 1)
		{
			count = 1;   // Because there is one set in Driver
		}

		// Print progress bar
		int totalSize = fileLength * count;
		int sendSize = 0;
		InputStream input = null;
		try
		{
			for (int i = 0; i < count; i++)
			{
				if (isDestory == true)
				{
					transferBufferDataLength = 0;
					break;
				}
				int n = 0;
				// Each copy reopens the rendered file and streams it from the beginning.
				input = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				while((n = input.read(buffer)) > 0)
				{
					if (isDestory == true)
					{
						transferBufferDataLength = 0;
						// This break only leaves the block loop; the copy loop sees isDestory on
						// its next pass and stops too.
						break;
					}
					// false once the block has already been sent together with the header
					boolean isNeedWriteBuffer = true;
					// PrtManage.isHeader is static, so header.prt is prepended once, to the first
					// block of the first copy, and then cleared. In store mode it goes to the
					// stored file; otherwise it is sent in one writeData call together with the
					// block.
					if(PrtManage.isHeader == true)
					{
						byte[] headerData = PrtManage.getBytesFromFile(TEMP_DIR + "header.prt");
						if(curPrtJob.executionMode == 1)
						{
							isCanWriteFile = false;
							if(curPrtJob.printDataStoredStream != null)
							{
								try
								{
									curPrtJob.printDataStoredStream.write(headerData, 0, headerData.length);
									isCanWriteFile = true;
								}
								catch(Exception e)
								{
									e.printStackTrace();
									isCanWriteFile = false;
								}
							}
							if(isCanWriteFile == false)
							{
								Log.d("UsbPrinter", "OutputContentPage(USB) and can not write the printing data into stored file !!");
								Message mg = new Message();
								mg.what = PrtManage.MSG_STORED_FILE_ERROR;
								mHandler.sendMessage(mg);
								isDestory = true;
								isWriteDataFail = true;
								transferBufferDataLength = 0;
								break;
							}
						}
						else
						{
							byte[] requestData = new byte[headerData.length + n];
							System.arraycopy(headerData, 0, requestData, 0, headerData.length);
							System.arraycopy(buffer, 0, requestData, headerData.length, n);
							if (writeData(requestData, requestData.length, false) == true)
							{
								isNeedWriteBuffer = false;
							}
							else
							{
								isDestory = true;
								isWriteDataFail = true;
								transferBufferDataLength = 0;
								break;
							}
						}
						PrtManage.isHeader = false;
					}
					
					// Store mode writes each block to the current .prn file and sends no per-block
					// progress, since page progress was already reported.
					if(curPrtJob.executionMode == 1)
					{
						isCanWriteFile = false;
						if(curPrtJob.printDataStoredStream != null)
						{
							try
							{
								curPrtJob.printDataStoredStream.write(buffer, 0, n);
								isCanWriteFile = true;
							}
							catch(Exception e)
							{
								e.printStackTrace();
								isCanWriteFile = false;
							}
						}
						if(isCanWriteFile == false)
						{
							Log.d("UsbPrinter", "OutputContentPage(USB) and can not write the printing data into stored file !!");
							Message mg = new Message();
							mg.what = PrtManage.MSG_STORED_FILE_ERROR;
							mHandler.sendMessage(mg);
							isDestory = true;
							isWriteDataFail = true;
							transferBufferDataLength = 0;
							break;
						}
					}
					else
					{
						// When the block already went out with the header, isNeedWriteBuffer skips
						// the second write, but sendSize and progress still count it.
						if (isNeedWriteBuffer == true && writeData(buffer, n, false) == false)
						{
							isDestory = true;
							isWriteDataFail = true;
							transferBufferDataLength = 0;
							break;
						}
						sendSize = sendSize + n;

						Message m = new Message();
						m.what = PrtManage.MSG_PROGRESS;
						m.arg1 = (int) ((sendSize / (float) totalSize) * 100);
						if(m.arg1 < 1)
							m.arg1 = 1;
						mHandler.sendMessage(m);
					}
					// Every block, in either mode, is also copied to pcl3GuiCollateStream when one
					// is set; errors there are only logged.
					if(curPrtJob.pcl3GuiCollateStream != null)
					{
						try
						{
							curPrtJob.pcl3GuiCollateStream.write(buffer, 0, n);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				input.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception, such as a failure to open or read the rendered file, marks the job as
			// a failed write so MSG_ABORTED carries arg1 1.
			isDestory = true;
			isWriteDataFail = true;
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Message -100 with render time and byte count is always sent. After it comes either
			// message 10, with arg1 1 when a write or read failed, or the caller's nextProcedure with
			// proParam.
			Message m = new Message();
			m.what = PrtManage.MSG_STATISTICS;
			m.arg1 = (int) renderTime;
			m.arg2 = contentSize;
			mHandler.sendMessage(m);

			// A stop from setDestoryFlag alone leaves arg1 at 0. isDestory is not reset here;
			// setParams clears it for the next job.
			if (isDestory == true || isWriteDataFail == true)
			{
				transferBufferDataLength = 0;
				m = new Message();
				m.what = PrtManage.MSG_ABORTED;
				if(isWriteDataFail == true)
				{
					m.arg1 = 1;
					isWriteDataFail = false;
				}
				mHandler.sendMessage(m);
			}
			else
			{
				Message m2 = new Message();
				m2.what = nextProcedure;
				m2.arg1 = proParam;
				mHandler.sendMessage(m2);
			}
		}
	}


	/**
	 * Re-reads the device ID over the current connection and replaces the cached deviceID used by
	 * the driver queries. It returns null when the transfer fails or throws, including when no
	 * connection is held.
	 */
	public String getUsbPrinterDeviceID()
	{
		try
		{
			byte[] dateByteBuffer = new byte[512];
			int    ifaceNumber = 0;
			int    index;

			if (mUsbInterface != null)
				ifaceNumber = mUsbInterface.getId() << 8 & 0xff00;
			index = ifaceNumber;
			if (mConnection.controlTransfer(REQUEST_TYPE, REQUEST, VALUE, index, dateByteBuffer, dateByteBuffer.length, TIMEOUT) >= 0)
			{
				String bytes1 = Integer.toHexString(dateByteBuffer[0] & 0xFF);
				String bytes2 = String.format("%02x", dateByteBuffer[1] & 0xFF);
				int dateLength = Integer.parseInt(bytes1 + bytes2, 16);
				// The 500 cap keeps offset 2 plus the length inside the 512-byte buffer.
				if (dateLength >= 500)
					dateLength = 500;
				deviceID = new String(dateByteBuffer, 2, dateLength);
				Log.d("UsbPrinter", "deviceID[ " + deviceID + " ]");

				return deviceID;
			}
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
