package dk.melvania.dme.cmd;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.connection.DmeHttpParamFile;
import dk.melvania.dme.connection.WebMethod;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.StatusMessage;
import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DmeCommandSoftwareUpdate extends DmeCommandNoSync {
	
	private Logger logger = Logger.getLogger(DmeCommandSoftwareUpdate.class.getSimpleName());
	
	public String url = "";
	public String serverUrl = "";
	public String devicePhoneNumber = "";
	public String serverPhoneNumber = "";
	public String filePath = "";
	
	public final static Object SYNC_DONE = new Object();
	
	public DmeCommandSoftwareUpdate() {
	    this("");
	}
	
	public DmeCommandSoftwareUpdate(String url) {
		super(1008);
		
		clearDuplicated = true;
		String urlContent = "DME Software Installation :";
		
		if(url == null)
			return;
		
		if(!url.startsWith(urlContent))
			return;
		
		this.url = url.substring(urlContent.length()).trim();
		if(!ServerUrl.isValidUrl(this.url)) {
			this.url = "";
			return;
		}
		
		String data = this.url;
		
		//Split mobile number if present
		int dataIdx = data.lastIndexOf("|");
		if(dataIdx != -1) {
			serverPhoneNumber = URLDecoder.decode(data.substring(dataIdx + 1));
			data = data.substring(0, dataIdx).trim();
		}
		
		//compute server url from utility url
		dataIdx = data.indexOf("/utility/");
		if(dataIdx != -1) {
			try {
				serverUrl = ServerUrl.getServerRootUrl(data.substring(0, dataIdx));
			} catch (Exception e) {}
		}
		
		//Split params
		String mobileNumberParam = "&tel=";
		dataIdx = data.indexOf(mobileNumberParam);
		if(dataIdx == -1) {
			mobileNumberParam = "?tel=";
			dataIdx = data.indexOf(mobileNumberParam);
		}
		
		if(dataIdx != -1) {
			devicePhoneNumber = URLDecoder.decode(data.substring(dataIdx + mobileNumberParam.length()).trim());
		}
		
	}

	@Override
	public void run() {
		
		logger.log(Level.INFO, "Updating dme. Url=" + url);
		DmeLogger.userlog("Updating dme. Url=" + url);
		
		if(!ServerUrl.isValidUrl(url)) {
			logger.log(Level.WARNING, "Invalid url");
			DmeLogger.userlog("Invalid url");
			return;
		}
		
		G.instance.getStatus().setStatusById(StatusMessage.STATUS_UPDATING);
		try
		{ 

			File parentFolder = FileUtil.getExternalDeviceStorageDir();
			if(!FileUtil.isExternalStorageAvailable())
				throw new DmeIOException("Unable to download update. External SD card is not available for writing");
			
			File filePathObj = new File(parentFolder, "dme" + "/" + "updated_dme");
			
			WebMethod wm = new WebMethod();
			DmeHttpParamFile httpParams = wm.downloadFile(url, filePathObj, false);
			
			//update filepath with extension provided by the server
			if(!StringUtil.isNullOrEmpty(httpParams.responseFileName) && !("updated_dme").equalsIgnoreCase(httpParams.responseFileName)) {
				File newFile = new File(parentFolder, "dme" + "/" + httpParams.responseFileName);
				if(!isInsideFolder(new File(parentFolder, "dme"), newFile))
					throw new DmeIOException("Invalid file name " + httpParams.responseFileName);
				
				if(newFile.exists())
					newFile.delete();
				
				if(newFile.exists())
					throw new DmeIOException("Unable to delete file " + newFile.getAbsolutePath());
				
				if(!filePathObj.renameTo(newFile))
					throw new DmeIOException("Unable to rename file to " + newFile.getAbsolutePath());

				filePathObj = newFile;				
			}
			

			G.instance.getSettings().getGeneral().getDmeUpdateUrl().setValue("");
			G.instance.getSettings().getGeneral().save();
			
			filePath = filePathObj.getAbsolutePath();
			if(!StringUtil.isNullOrEmpty(httpParams.responseFileName)) {
				try {
					G.instance.getProcessList().execute(filePath, "", httpParams.contentType);
					
					logger.log(Level.INFO, "New version is launched");
					DmeLogger.userlog("New version is launched");
					
					G.instance.getSettings().getGeneral().getDmeUpdateUrl().setValue("");
					G.instance.getSettings().getGeneral().getDmeUpdateUrl().syncState.setSynchronized();
					G.instance.getSettings().getGeneral().save();
					
				} catch (Exception e) {
					DmeToast.makeText(GApp.instance.getBaseContext(), R.string.fileTypeNotSupported, true).show();
				}
				
			}
			G.instance.getStatus().setStatusById(StatusMessage.STATUS_NONE);
		} catch (RuntimeException e) {
			G.instance.getSettings().getGeneral().getDmeUpdateUrl().syncState.setUpdated();
			G.instance.getSettings().getGeneral().save();
			throw e;
		}

		//notify thread blocked on SYNC_DONE
		synchronized (SYNC_DONE) {
			SYNC_DONE.notifyAll();
		}
	}
	
	
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return "Software update. Url=" + url;
	}
}
