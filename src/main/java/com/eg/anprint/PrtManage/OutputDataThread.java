/*
 * Renders print content into temporary files through the print driver, then streams each file in
 * 20480-byte chunks either to a socket or to a numbered .prn file on storage, reporting through a
 * Handler. For input modes 3 and 4 the driver first counts pages and then renders and sends them
 * one at a time into content.prt. For other input, one DrvOutputPage call renders the whole page
 * array, or a previously rendered back-side file content_b.prt is sent. Other threads can stop it
 * through SetDestoryFlag, and every run ends in a finally block that sends statistics and then a
 * next-step, duplex or abort message.
 */
package com.eg.anprint.PrtManage;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eg.android.prtdrv.PrtDrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Worker thread for one output pass; all of its results reach the caller only as Handler messages,
 * never as return values.
 */
public class OutputDataThread extends Thread {

	/// <summary>
    /// 印字データの出力アダプタ
    /// </summary>
    private AppSocket socket;
    
    /// <summary>
    /// 印字ページ配列(パス名)
    /// </summary>
    private String[] pageArray;
    
    /// <summary>
    /// 印字対象のプリントジョブ情報
    /// </summary>
    private PrtManage.PrtJobInfo curPrtJob;
    
    /// <summary>
    /// テンポラリフォルダのパス文字列
    /// </summary>
    private String TEMP_DIR;
    
    /// <summary>
    /// プリントドライバオブジェクト
    /// ページ配列1ページ分のデータを印字可能なデータへ変換(トランスレータ処理)する。
    /// </summary>
    private PrtDrv printDriver;
    
    /// <summary>
    /// 次の処理コード
    /// </summary>
    private int nextProcedure;
    
    /// <summary>
    /// 次の処理へ渡すパラメータ
    /// </summary>
    private int proParam;
    
    /// <summary>
    /// 処理中止フラグ
    /// </summary>
    private volatile boolean isDestory = false;
    
    /**
     * Receives every message this thread emits: total pages, progress percent, render and
     * stored-file errors, external-buffer requests, statistics and the final next-step, duplex or
     * abort message.
     */
    private Handler mHandler = null;
    
    /// <summary>
    /// データ書き込みエラーの時
    /// </summary>
    private boolean isWriteDataFail = false;
    
    /// <summary>
    /// 裏面を印刷するフラグ(manualduplexモードで使用する)
    /// </summary>
    private boolean continueForDuplexBackPages = false;
    
    /// <summary>
    /// 取り出したの内容の合計サイズ
    /// </summary>
    private int contentSize;

    /// <summary>
    /// レンダリング処理時間
    /// </summary>
    private long renderTime;

    /// <summary>
    /// コンストラクタ
    /// </summary>
    public OutputDataThread(String[] pages, PrtManage.PrtJobInfo curJob, String temp_dir, PrtDrv drv, 
    		AppSocket sock, int nextPro, int param, Handler handler)
    {
    	// nextPro and param are not used until the end of run, where they become what and arg1 of
    	// the message sent on a normal finish.
    	pageArray = pages;
        curPrtJob = curJob;
        TEMP_DIR = temp_dir;
        printDriver = drv;
        socket = sock;
        nextProcedure = nextPro;
        proParam = param;
        mHandler = handler;
        // Cleared here so a new instance starts runnable; it becomes true only through
        // SetDestoryFlag or a failed socket write.
        isDestory = false;
    }
    
	@Override
	public void run() 
	{
		// Set only when the front side rendered a non-empty content_b.prt; the finally block then
		// sends MSG_DUPLEX_BACK_SIDE instead of the next-step message.
		boolean bPrintDuplexPages = false;
		//外部バッファが必要な場合、次の処理へのメッセージを送らない
		boolean bNeedExternalBuffer = false;
		
		// Both counters are reset per run and always reported from the finally block, even after
		// an early return.
		contentSize = 0;
        renderTime = 0;	
		try
		{
			/*****************************************************/
            /*                                                   */
            /* TXT/PDF拡張子のデータ                              */
            /*                                                   */
            /*****************************************************/
			if ( curPrtJob.inputSrcMode == 3 ||
					curPrtJob.inputSrcMode == 4){
            	/*1ページずつ送信する。*/
                int copy;
                int countPageNo;
                // Every page of this mode is rendered into the same file, so each page overwrites
                // the previous page's output before it is sent.
                String sTargetPath = TEMP_DIR + "content.prt";
                /*NUP パラメータを設定する。*/	
                printDriver.DrvSetNupParameters(curPrtJob.nUp, 
                		curPrtJob.nup_order, curPrtJob.nup_border, (byte)0);
                
                // A zero page count is treated as a render failure: an error message goes out and
                // the finally block still runs.
                int nPage = printDriver.DrvGetTXTPDFPageNumber(pageArray[0], sTargetPath, 
                		curPrtJob.pageSize, (byte)0);
                if (nPage == 0){
                	Message msg = new Message();
                	msg.what = PrtManage.MSG_RENDER_ERROR;
                	msg.arg1 = -22;
                	msg.obj = null;
                	mHandler.sendMessage(msg);
                    return;
                }
                /*印刷ページ数通知 */
                Message msg1 = new Message();
                // Sent once before any page is rendered, so the receiver knows the page count
                // before the first progress message arrives.
                msg1.what = PrtManage.MSG_TOTAL_PAGES;
                msg1.arg1 = nPage;
                msg1.obj = null;
                mHandler.sendMessage(msg1);

                /* 设置缺省 Job Copies */
                copy = curPrtJob.copy;
                // For emulators 1 and 2 the file is sent once, although the driver call below
                // receives the same value, so with copy 3 both get 1; for other emulators the
                // driver gets 3 and the file is also sent 3 times.
                if(curPrtJob.printEmulator == 2 || 
                		curPrtJob.printEmulator == 1){
                	copy = 1;
                }
                
                /*印刷処理*/
                for (countPageNo = 1; countPageNo <= nPage; countPageNo++)
                {
                    // Only the driver call is timed; the time spent sending data is not added to
                    // renderTime.
                    long t1 = System.currentTimeMillis();
                    int nResult = printDriver.DrvPrintTXTPDFPage(pageArray[0], 
                    		copy, sTargetPath, curPrtJob.pageSize, 
                    		(byte)0, (byte)0, countPageNo);
                    long t2 = System.currentTimeMillis();
                    renderTime += (t2 - t1);	
                    // Any non-zero driver result aborts the whole job on this page; pages already
                    // sent are not recalled.
                    if (nResult != 0)
                    {
                    	Message msg = new Message();
                    	msg.what = PrtManage.MSG_RENDER_ERROR;
                    	msg.arg1 = -22;
                    	msg.obj = null;
                    	mHandler.sendMessage(msg);
                        return;
                    }
                    
                    // Checked after rendering so a stop request made during the driver call takes
                    // effect before anything from this page is sent.
                    if (isDestory)
                        return;

                    //印刷データを取り出す。
                    File contentData = new File(sTargetPath);
                    // A missing file is only logged; length() then yields 0 and opening the stream
                    // below throws, which the outer catch handles.
                    if (contentData == null || !contentData.exists())
                    {
                        Log.e("OutputPageData", "contentData = null error..");
                        Assert(true);
                    }

                    long lTemp = contentData.length();
                    if (lTemp > Integer.MAX_VALUE)
                    	Log.d("OutputContentPage", "file is too large, file.length==" + lTemp);
                    // Files longer than Integer.MAX_VALUE are only logged before this cast.
                    int fileLen = (int)lTemp;
                    // contentSize adds each page's length once, whatever the number of copies, so
                    // it reports rendered bytes, not bytes sent.
                    contentSize += fileLen;
                    // Progress is measured against all copies of this page: a 100000-byte file
                    // with copy 2 gives totalLen 200000.
                    int totalLen = fileLen * copy;
                    int currentSize = 0;
                    
                    /*印刷データを送信する。*/
                    for (int copyCount = 0; copyCount < copy; copyCount++)
                    {
                    	Log.d("OutputPageData", "copyCount==" + copy + ", currPrint copy==" + (copyCount+1));
                        if (isDestory)
                            break;
                        // Each copy reopens the file and reads it from the start, so every copy
                        // sends identical bytes.
                        InputStream fileIn = new FileInputStream(contentData);
                        try {
                        byte[] bLen = new byte[20480];
                        int ReadLen = 0;
                        // read returns -1 at end of file, and the > 0 test also stops a
                        // zero-length read, so an empty file sends nothing.
                        while ((ReadLen = fileIn.read(bLen)) > 0)
                        {
                            if (isDestory)
                                break;
                                    
                            //Send PDL header
                            if(PrtManage.isHeader){
                            	// PrtManage.isHeader is a shared static flag: header.prt is sent
                            	// once, ahead of the first data chunk, and the flag is cleared so
                            	// later chunks, copies and pages skip it.
                            	byte[] pdlHeader = PrtManage.getBytesFromFile(TEMP_DIR + "header.prt");
                                socket.WriteData(pdlHeader, 0, pdlHeader.length);
                                PrtManage.isHeader = false;
                            }
        
                            boolean isWriteOK = true;
                            // WriteData returning 0 counts as success; any other value is treated
                            // as a network failure.
                            if(socket.WriteData(bLen, 0, ReadLen) == 0){
                                currentSize += ReadLen;
                                Message msgPer = new Message();
                                msgPer.what = PrtManage.MSG_PROGRESS;
                                // With totalLen 200000 and a first chunk of 20480 bytes this gives
                                // 10; with totalLen 5000000 it gives 0, which is raised to 1 so
                                // progress never reads zero once data has gone out.
                                msgPer.arg1 = (int)(currentSize/(float)(totalLen) * 100);
                                if (msgPer.arg1 < 1){
                                	msgPer.arg1 = 1;
                                }
                            	mHandler.sendMessage(msgPer);
                            }else{
                                //ネットワーク障害
                                isWriteOK = false;
                            }
                                
                            // A failed write sets isDestory, so the finally block sends
                            // MSG_ABORTED with arg1 1 instead of the next-step message.
                            if(!isWriteOK){
                            	isDestory = true;
                            	isWriteDataFail = true;
                                break;
                            }
                        }
                        } finally {
                            fileIn.close();
                        }
                    }
                }
            }else{
            	/*****************************************************/
                /*                                                   */
                /* TXT/PDF以外のデータ                                 */
                /*                                                   */
                /*****************************************************/
            	String sTargetPath;
                // Taken only after SetContinueForDuplexPageFlag; nothing is rendered, and
                // content_b.prt left by an earlier front-side render is sent as is. In this branch
                // modes 3 and 4 cannot occur, so only emulator 15 can satisfy the last test.
                if (continueForDuplexBackPages && 
                		curPrtJob.manualDuplexMode != 2 &&
                		(curPrtJob.inputSrcMode == 3 ||
                		curPrtJob.inputSrcMode == 4 ||
                		curPrtJob.printEmulator == 15))
                {
                	//裏面データを出力する。
                	sTargetPath = TEMP_DIR + "content_b.prt";
                }else{
                    // Front-side or ordinary output goes to content.prt; the driver call below
                    // writes it.
                    sTargetPath = TEMP_DIR + "content.prt";
                    PRT_LOG("OutputPageData",",curPrtJob.pageSize = " + (int)curPrtJob.pageSize);
                	boolean bLandscapeOfData = false;
                	
                	// N-up parameters are set only when several pages are combined; a single-page
                	// array keeps whatever the driver already holds.
                	if(pageArray.length != 1)
                    {
                		/*印刷物の出力姿勢は指定されるNupパラメタによって決定される。*/
                		if(curPrtJob.inputSrcMode == 0)
                        {
                			//画像の縦横から出力方向を決める。
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // inJustDecodeBounds reads only the image size without decoding
                            // pixels; if the file cannot be decoded, both sizes stay -1 and the
                            // image counts as portrait.
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(pageArray[0], opts);
                            
                            // A 1920x1080 image is landscape, while a square image is not, because
                            // the test is strictly greater.
                            if (opts.outWidth > opts.outHeight){
                            	bLandscapeOfData = true;
                            }                           
                        }
                		// The landscape result is passed as byte 1 or 0 as the last N-up argument.
                		printDriver.DrvSetNupParameters(curPrtJob.nUp, 
                        		curPrtJob.nup_order, curPrtJob.nup_border, bLandscapeOfData ? (byte)1 : (byte)0);
                    }
                	
                	int nRet;
                	
                	long t1 = System.currentTimeMillis();
                    
                    // The sixth driver argument is 0 only for the first page while
                    // isPrintFirstPage is false; every other call passes 1.
                    if (curPrtJob.isFirstPage)
                    {
                    	if (!curPrtJob.isPrintFirstPage){
                    		nRet = printDriver.DrvOutputPage(pageArray, pageArray.length, 
                            		curPrtJob.copy, sTargetPath, 
                            		curPrtJob.pageSize, (byte)0, (byte)0);
                    	}else{
                    		nRet = printDriver.DrvOutputPage(pageArray, pageArray.length, 
                        		curPrtJob.copy, sTargetPath, 
                        		curPrtJob.pageSize, (byte)1, (byte)0);
                    		// Cleared after one use, so only the first call made with the flag set
                    		// passes 1 through this path.
                    		curPrtJob.isPrintFirstPage = false;
                    	}
                    }else{
                    	nRet = printDriver.DrvOutputPage(pageArray, pageArray.length, 
                        		curPrtJob.copy, sTargetPath, 
                        		curPrtJob.pageSize, (byte)1, (byte)0);
                    }
                    
                    long t2 = System.currentTimeMillis();
                    renderTime += (t2 - t1);
                    
                    // Return code 13 asks the caller for an external buffer; any other non-zero
                    // code is reported as a render error.
                    if (nRet != 0)
                    {
                        if (nRet == 13)
                        {
                            Message msgExp = new Message();
                            msgExp.what = PrtManage.MSG_NEED_EXTERNAL_BUFFER;
                            mHandler.sendMessage(msgExp);
                            // Setting this before returning keeps the finally block from sending a
                            // next-step or abort message, leaving MSG_NEED_EXTERNAL_BUFFER as the
                            // only follow-up besides statistics.
                            bNeedExternalBuffer = true;
                            return;
                        }else{
                        	Message msg = new Message();
                        	msg.what = PrtManage.MSG_RENDER_ERROR;
                        	msg.arg1 = -22;
                        	msg.obj = null;
                        	mHandler.sendMessage(msg);
                            return;
                        }
                    }
                    
                    if (curPrtJob.manualDuplexMode != 2  &&
                    		(curPrtJob.inputSrcMode == 3 ||
                    		curPrtJob.inputSrcMode == 4 ||
                            curPrtJob.printEmulator == 15))
                    {
                        // A non-empty content_b.prt after the front-side render means back-side
                        // data exists and must be sent in a later pass.
                        File contentData = new File(TEMP_DIR + "content_b.prt");
                        if (contentData != null && contentData.exists() && contentData.length() > 0)
                        {
                            /*裏面データがある場合、次から裏面データを印刷する。*/
                            Log.e("OutputPageData", "duplex contentData is exist..\n");
                            bPrintDuplexPages = true;
                        }
                    }
                }
                
                // In execution mode 1 the data is appended to stored .prn files instead of being
                // written to the socket; page counters decide which file receives it.
                if(curPrtJob.executionMode == 1)
                {
                    curPrtJob.parsedPageNum += 1;
                    curPrtJob.currentPrintPageCount += 1;

                    Log.d("OutputPageData", "OutputContentPage and current parsed page number is [" + curPrtJob.parsedPageNum + "]");

                    // With storedPageNumber 10, the eleventh page resets parsedPageNum to 1 and
                    // moves to the next file number, closing the current stream so a new one is
                    // opened below.
                    if (curPrtJob.parsedPageNum > curPrtJob.storedPageNumber)
                    {
                        curPrtJob.parsedPageNum = 1;
                        curPrtJob.currentFileNumber += 1;
                        try
                        {
                            if (curPrtJob.printDataStoredStream != null)
                            	curPrtJob.printDataStoredStream.close();
                        }catch(Exception exp) {
                            exp.printStackTrace();
                        }

                        curPrtJob.printDataStoredStream = null;
                    }

                    Log.d("OutputPageData", "OutputContentPage and current printing file number is [" + curPrtJob.currentFileNumber + "]");

                    // A null stream means either the first page of the job or a rollover just
                    // happened.
                    if (curPrtJob.printDataStoredStream == null)
                    {
                        //create data
                        String storedData = curPrtJob.printFileName + "-" + 
                        		curPrtJob.currentFileNumber + ".prn";

                        Log.d("OutputPageData", "OutputContentPage and the stored PRN file name is [" + storedData + "]");

                        try
                        {
                            if (storedData != null)
                            {
                            	// An existing file with the same name is deleted first, so each
                            	// numbered file holds only this run's pages, for example out-2.prn
                            	// for printFileName out and file number 2.
                            	File file = new File(storedData);
                    			if (file != null && file.exists()){
                    				file.delete();
                    			}
                                // Open failures are only printed; the null stream is then caught
                                // by the check below, which reports MSG_STORED_FILE_ERROR.
                                curPrtJob.printDataStoredStream = new FileOutputStream(storedData);
                            }

                        }catch(Exception exp) {
                            exp.printStackTrace();
                            
                        }//end try..catch..
                    }//end if..else

                    if(curPrtJob.printDataStoredStream != null)
                    {
                        Message msgPer = new Message();
                        msgPer.what = PrtManage.MSG_PROGRESS;
                        // Progress here counts pages, not bytes: page 3 of 8 gives 37, since the
                        // cast drops the fraction.
                        msgPer.arg1 = (int)((float)curPrtJob.currentPrintPageCount/curPrtJob.totalPageCount * 100);
                        if (msgPer.arg1 < 1)
                        	msgPer.arg1 = 1;
                        mHandler.sendMessage(msgPer);
                    }
                    else
                    {
                        Log.d("OutputPageData", "OutputContentPage and can not create the printing data stored file !!");
                        //can not create data
                        Message msgExp = new Message();
                        msgExp.what = PrtManage.MSG_STORED_FILE_ERROR;
                        mHandler.sendMessage(msgExp);
                        return;
                    }//end if..else
                }

            	//ファイルを取り出す。
            	File contentData;
            	int fileLen;
                try
                {
                    //印刷データを取り出す。
                    contentData = new File(sTargetPath);
                    // As in the other branch, a missing file is only logged, length() gives 0 and
                    // the FileInputStream below throws into the catch there.
                    if (contentData == null || !contentData.exists())
                    {
                        Log.e("OutputPageData", "contentData = null error..");
                        Assert(true);
                    }

                    long lTemp = contentData.length();
                    if (lTemp > Integer.MAX_VALUE)
                    	Log.d("OutputContentPage", "file is too large, file.length==" + lTemp);
                    
                    // Files longer than Integer.MAX_VALUE are only logged before this cast.
                    fileLen = (int)lTemp;
                    // Counts this file's length once, regardless of how many copies are sent.
                    contentSize += fileLen;
                    
                }catch (Exception exp1) {
                    exp1.printStackTrace();
                    // A failure reading the file length ends the run; the finally block still
                    // reports statistics.
                    return;
                }//end try..catch..

                /*****************************************************/
                /*                                                   */
                /* 印刷データの出力                                    */
                /*                                                   */
                /*****************************************************/
                int copy = curPrtJob.copy;
                
                // Emulators 1 and 2 send the file once; the driver call above already received
                // curPrtJob.copy unchanged.
                if(curPrtJob.printEmulator == 2 ||
                		curPrtJob.printEmulator == 1){
                    copy = 1;
                }
                
                // Used only for the socket progress percentage; stored-file mode reports progress
                // by page above.
                int totalLen = fileLen * copy;
                int currentSize = 0;

                for (int copyCount = 0; copyCount < copy; ++copyCount)
                {
                    Log.d("OutputPageData", "copyCount==" + copy + ", currPrint copy==" + (copyCount+1));
                    
                    // A stop request between copies returns at once, and the finally block then
                    // sends MSG_ABORTED.
                    if (isDestory)
                        return;

                    InputStream fileIn;
                    try
                    {
                        fileIn = new FileInputStream(contentData);
                        byte[] bLen = new byte[20480];
                        int ReadLen = 0;
                        

                        // Each chunk goes to one target: the stored stream in execution mode 1,
                        // otherwise the socket.
                        while ((ReadLen = fileIn.read(bLen)) > 0)
                        {
                            if (isDestory)
                                break;
                            
                            //Send PDL header
                            if(PrtManage.isHeader){
                            	byte[] Header = PrtManage.getBytesFromFile(TEMP_DIR + "header.prt"); 
                            	
                            	//印刷データが動的書き込みの場合と外部に蓄積の場合を分けて処理する。
                            	if(curPrtJob.executionMode == 1){
                            		// In stored mode the header goes into the .prn file, and a
                            		// failed header write stops the run with
                            		// MSG_STORED_FILE_ERROR.
                            		boolean resultHeader = false;
                            		if (curPrtJob.printDataStoredStream != null){
                                        try {
                                            curPrtJob.printDataStoredStream.write(Header, 0, Header.length);
                                            resultHeader = true;
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                	}
                            		if (!resultHeader){
                                        Log.d("OutputPageData", "OutputContentPage and can not write the printing data into stored file !!");
                                        //can not write data
                                        Message msgExp2 = new Message();
                                        msgExp2.what = PrtManage.MSG_STORED_FILE_ERROR;
                                        mHandler.sendMessage(msgExp2);
                                        fileIn.close();
                                        return;
                            		}
                            	}else{
                                    socket.WriteData(Header, 0, Header.length);
                                }
                                // Cleared after the header is sent or stored, so later chunks,
                                // copies and runs skip it.
                                PrtManage.isHeader = false;
                            }
                            
                            //印刷データが動的書き込みの場合と外部に蓄積の場合を分けて処理する。
                            if(curPrtJob.executionMode == 1){
                                // A null stream or a write exception both count as failure and end
                                // the run after closing the input file.
                                boolean resultWrite = false;
                                if (curPrtJob.printDataStoredStream != null){
                                    try {
                                        curPrtJob.printDataStoredStream.write(bLen, 0, ReadLen);
                                        resultWrite = true;
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                            	}
                                
                                if(!resultWrite){
                                    Log.d("OutputPageData", "OutputContentPage and can not write the printing data into stored file !!");
                                    Message msgExp2 = new Message();
                                    msgExp2.what = PrtManage.MSG_STORED_FILE_ERROR;
                                    mHandler.sendMessage(msgExp2);
                                    fileIn.close();
                                    return;
                                }
                            }else{
                                boolean isWriteOK = true;
                                // WriteData returning 0 counts as success; any other value is
                                // treated as a network failure.
                                if(socket.WriteData(bLen, 0, ReadLen) == 0){
                                    currentSize += ReadLen;
                                    Message msgPer = new Message();
                                    msgPer.what = PrtManage.MSG_PROGRESS;
                                    // Same byte-based percentage as the other branch, raised to at
                                    // least 1.
                                    msgPer.arg1 = (int)(currentSize/(float)(totalLen) * 100);
                                    if (msgPer.arg1 < 1){
                                        msgPer.arg1 = 1;
                                    }
                                    mHandler.sendMessage(msgPer);
                                }else{
                                    isWriteOK = false;
                                }
                                
                                // Breaking here leaves the remaining chunks and the backup write
                                // unsent; the copy loop then sees isDestory and returns, which
                                // yields MSG_ABORTED with arg1 1.
                                if(!isWriteOK){
                                	isDestory = true;
                                	isWriteDataFail = true;
                                    break;
                                }
                            }
                            
                            //一次エミュレーションデータをバクアップする
                            if(curPrtJob.pcl3GuiCollateStream != null){
                                // When a collate stream is set, each chunk that was sent or stored
                                // is also copied there; a failure here is only printed and does
                                // not stop output.
                                try {
                                    curPrtJob.pcl3GuiCollateStream.write(bLen, 0, ReadLen);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        
                        // Closed only after the whole file has been read or a break; the early
                        // returns above close it themselves.
                        fileIn.close();
                    }catch (Exception exp1) {
                        exp1.printStackTrace();
                        return;
                    }//end try..catch..
                }
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
        {
			// Runs after every return above as well, so statistics are always sent; render time is
			// cast to int milliseconds for arg1.
			Message msg = new Message();
        	msg.what = PrtManage.MSG_STATISTICS;
        	msg.arg1 = (int)renderTime;
        	msg.arg2 = contentSize;
        	mHandler.sendMessage(msg);
    		
        	// Because this also runs after render or stored-file errors, those errors are followed
        	// by the next-step message unless isDestory is set.
        	if (!bNeedExternalBuffer)
        	{
	            if (!isDestory)
	            {
	                // After a front-side render that left back-side data, the caller is told to
	                // handle the back side instead of being given the next step.
	                if (bPrintDuplexPages){
	                	Message msgPD = new Message();
	                	msgPD.what = PrtManage.MSG_DUPLEX_BACK_SIDE;
	                	mHandler.sendMessage(msgPD);
	                }else{
	                	Message msgNext = new Message();
	                	msgNext.what = nextProcedure;
	                	msgNext.arg1 = proParam;
	                	mHandler.sendMessage(msgNext);
	                }
	            }else{
	            	Message msgOver = new Message();
	            	msgOver.what = PrtManage.MSG_ABORTED;
	            	// arg1 is 1 only for an abort caused by a failed socket write; a stop through
	            	// SetDestoryFlag leaves it 0. The flag is cleared so a later report does not
	            	// repeat it.
	            	if (isWriteDataFail == true){
	                    msgOver.arg1 = 1;
	                    isWriteDataFail = false;
	            	}
	            	
	            	mHandler.sendMessage(msgOver);
	            }
        	}
            
        }//end try..finally..
	}
	
	/// <summary>
    /// 処理停止フラグを設定する
    /// </summary>
    public void SetDestoryFlag(boolean flag)
    {
        // Read by the running thread before each page's data, each copy and each chunk, so a stop
        // takes effect at the next such check, not in the middle of a driver call.
        isDestory = flag;
    }
    
	/// <summary>
    /// 裏面を印刷する
    /// </summary>
    public void SetContinueForDuplexPageFlag()
    {
        // Takes effect only for a run that starts after this call; run checks the flag once, when
        // it chooses which file to send.
        Log.d("OutputPageData", "Now can print the manual duplex back pages !\n");
        continueForDuplexBackPages = true;
    }
    
    private void Assert(boolean flag){
		
	}
    
    private void PRT_LOG(String sTag, String msg){
	}
}
