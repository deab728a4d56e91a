/*
 * Finds network printers and describes them using SNMP queries made through an SNMP helper.
 * Results go into the public item array, with totalCount holding its length. SearchAllPrinter runs
 * discovery, drops entries that lack a name or both a device ID and a model, and then fills in
 * status, emulator, color, duplex, port 9100 and PDF-direct details. SearchSpecificPrinter does
 * the same for one given IP without discovery. The emulator is chosen in the same order by both:
 * the device-ID lookup first, then model-name keywords, and finally a marker-technology default,
 * but only when the PCL LaserJet bit is set.
 */
package com.eg.anprint.PrtManage;

import android.util.Log;

import com.eg.android.NetSearch.SNMP;

public class Printer {
	private SNMP sn;
	/**
	 * Emulator codes stored in PrinterInfo.emulator. LASERJET_PCL_SUPPORTED is also used as a bit
	 * mask against the isPCLSupported result.
	 */
	public static final int INKJET_PCL_SUPPORTED = 2;
	public static final int LASERJET_PCL_SUPPORTED = 1;	
	public static final int PCL5E_SUPPORTED = 5;
	public static final int FXGDI_PR_SUPPORTED = 4;
	public static final int ESCAPE_PR_SUPPORTED = 3;
	public static final int BJRASTER_SUPPORTED = 7;
	public static final int SAMSUNG_SPL_SUPPORTED = 6;
	public static final int SAMSUNG_SPL3_SUPPORTED = 12;
	public static final int ESCAPE_P2_SUPPORTED = 8;
	public static final int BROTHERGDI_SUPPORTED = 10;
	public static final int HPGDI_SUPPORTED = 9;
	public static final int HPACL_SUPPORTED = 11;
	public static final int LENOVO_GDI_SUPPORTED = 13;
	public static final int BROTHERM9_GDI_SUPPORTED = 14;
	public static final int RICOHALTO_GDI_SUPPORTED = 15;
	public static final int ZEBRA_ZPLII_SUPPORTED = 16;
	
	public static final int UNKNOWN     = 0;
	/**
	 * After a search that finds printers, this equals item.length. When item is null it is 0 for
	 * an empty IP, or the raw discovery count when discovery found none.
	 */
	public int totalCount;
    public PrinterInfo[] item;
    
    public Printer(){
    	sn = new SNMP();
    	totalCount = 0;
    	item = null;
    }
    public String getPrinterMakeModel(String strip){
    	return sn.GetMakeModel(strip);
    }

    /**
     * A null or empty IP clears the results. Otherwise item always holds exactly one entry for
     * that address, filled even if some SNMP queries return null.
     */
    public void SearchSpecificPrinter(String ip) {
    	if( ip == null || "".equals(ip))
    	{
    		totalCount = 0;
    		item = null;
    		return;
    	}
    	
    	totalCount = 1;
    	item = new PrinterInfo[totalCount];
    	item[0] = new PrinterInfo();
    	item[0].ip = ip;
    	// Get name & description
		String name = sn.GetSystemName(ip);
		String description = sn.GetSystemDescription(ip);
	    item[0].sysName = name;
		item[0].sysDescrition = description;
		
		// Get a more detailed information
    	String modelname;
		modelname = sn.GetMakeModel(ip);
		item[0].makeModel = modelname;
		String deviceid = sn.GetDeviceID(ip);		
    	String loaction = sn.GetDeviceLocation(ip);    	
		// deviceId and MakeModel are read back from this object below, not from the local strings.
		item[0].m_printerInfo = sn.new EGPRINTERINFO(ip, name, description, modelname, deviceid, loaction);
		item[0].isPDFDirect = isPDFDirect(item[0].m_printerInfo.deviceId);
		if (item[0].m_printerInfo != null) {
			// Add status
			item[0].m_printersts = sn.GetPrinterStatus(ip);
			// get Emulator
			int supportedEm = sn.isPCLSupported(ip);
			int lmarkerMarkTec = sn.GetMarkerTechSupported(ip);
			int em = UNKNOWN;
			// Laserjet & Inkjet
			if((supportedEm & LASERJET_PCL_SUPPORTED) != 0){// Laserjet supported
				em = ParseDeviceID(item[0].m_printerInfo.deviceId, 
						                   item[0].m_printerInfo.MakeModel, lmarkerMarkTec);
				
				
				if(em == UNKNOWN){
					em = ParseMakeModel(item[0].m_printerInfo.MakeModel);
				}

                // Last effort: pick a LaserJet or InkJet default from the marker technology
				if(em == UNKNOWN ){
					// These marker-technology codes are treated as laser (3, 4, 5) or inkjet (12,
					// 13, 14), as the matching block in SearchAllPrinter notes; any other code
					// leaves the emulator UNKNOWN.
					if( lmarkerMarkTec == 3 || lmarkerMarkTec == 5 || lmarkerMarkTec == 4){
						 em = LASERJET_PCL_SUPPORTED; // Set default to LaserJet Default						
					}else if(lmarkerMarkTec == 12 || lmarkerMarkTec == 13 || lmarkerMarkTec == 14){
						 em = INKJET_PCL_SUPPORTED; // Set default to InkJet Default						
					}
				}
				
				item[0].emulator = em;
			} else{// check othet type here				
				em = ParseDeviceID(item[0].m_printerInfo.deviceId, 
						               item[0].m_printerInfo.MakeModel, lmarkerMarkTec);
				if(em == UNKNOWN)
					em = ParseMakeModel(item[0].m_printerInfo.MakeModel);				
				item[0].emulator = em;
			}
			
			// get is support Color
			int cret = sn.isColorSupported(ip);
			if(cret == 1)
			   item[0].isColorSupported = true;
			else
			   item[0].isColorSupported = false;
			// get is duplex support
			int duret = sn.isDuplexSupported(ip);
			// The raw SNMP value is stored as is, not reduced to a boolean.
			item[0].duplexSupported = duret;
			
			// Get 9100 Communication Port Info
			SNMP.EGPort9100Info portinfo = sn.get9100PortInfo(ip);
			item[0].m_portinfo = portinfo;
	
	    }
    }   
    
    
    /**
     * Works in two passes over the discovery results. The first pass fills missing fields and
     * counts the entries worth keeping, and the second copies those entries into an array of
     * exactly that size and queries the rest of their details.
     */
    public void SearchAllPrinter() {
    	PrinterInfo[] info1 = null;
    	totalCount = sn.FindNetPrinter();
    	if (totalCount > 0) {
    		// Starts at the discovery count and is decremented once per entry that will be
    		// dropped, so it becomes the size of the final item array.
    		int validTotalCount = totalCount;
			info1 = new PrinterInfo[totalCount];
			// Trim off empty PrinterInfo[]
			for (int i = 0; i < totalCount; i++) {
		    	info1[i] = new PrinterInfo();
				// Index i refers to the i-th printer found by the preceding FindNetPrinter call,
				// so that call must come first.
				info1[i].m_printerInfo = sn.GetPrinterInfo(i);
				if (info1[i].m_printerInfo != null) {
					// For case that Printer supports Get_NEXT BT but does not return all the needed data.
					// We use GET BT here.					
					if (info1[i].m_printerInfo.sysName == null) {
						info1[i].m_printerInfo.sysName = sn.GetSystemName(info1[i].m_printerInfo.ip);
					}
					
					if (info1[i].m_printerInfo.MakeModel == null) {
						info1[i].m_printerInfo.MakeModel = sn.GetMakeModel(info1[i].m_printerInfo.ip);
					}
					if (info1[i].m_printerInfo.deviceId == null) {
						info1[i].m_printerInfo.deviceId = sn.GetDeviceID(info1[i].m_printerInfo.ip);
					}
					// Make sure the name and either deviceId or model exist
					if ((info1[i].m_printerInfo.sysName == null) 
							|| (info1[i].m_printerInfo.deviceId == null) && (info1[i].m_printerInfo.MakeModel == null) ) {
						validTotalCount--;										
					}
				} else {
					validTotalCount--;
				}
			}
			
    		Log.d("EG Printer!", "Real TotalCount [ " + validTotalCount + " ]");
			if (validTotalCount > 0) {
				// Allocate correct memory for the PrinterInfo, and copy info into it
				item = new PrinterInfo[validTotalCount];
				// This filter must stay the same as the drop test in the first pass. Example:
				// discovery finds 3, one returns null info and one lacks both deviceId and
				// MakeModel, so validTotalCount is 1, item has length 1, and j ends at 1. A
				// mismatch would overflow item or leave null slots.
				for (int i = 0, j = 0; i < totalCount; i++) {
					if ((info1[i].m_printerInfo != null) 
							&& (info1[i].m_printerInfo.sysName != null) 
							&& ((info1[i].m_printerInfo.deviceId != null) || (info1[i].m_printerInfo.MakeModel != null))) {
						// Make sure the name and either deviceId or model exist
						item[j] = new PrinterInfo();
						item[j].m_printerInfo = info1[i].m_printerInfo;
				
						item[j].ip = item[j].m_printerInfo.ip;
						// For case that Printer supports Get_NEXT BT but does not return all the needed data.
						// We use GET BT here.
						if (item[j].m_printerInfo.sysName == null) {
							item[j].m_printerInfo.sysName = sn.GetSystemName(item[j].ip);
						}
						// The system description is fetched only here, for kept entries, since the
						// first pass does not need it to decide validity.
						if (item[j].m_printerInfo.sysDescrition == null) {
							item[j].m_printerInfo.sysDescrition = sn.GetSystemDescription(item[j].ip);
						}
						if (item[j].m_printerInfo.MakeModel == null) {
							item[j].m_printerInfo.MakeModel = sn.GetMakeModel(item[j].ip);
						}
						if (item[j].m_printerInfo.deviceId == null) {
							item[j].m_printerInfo.deviceId = sn.GetDeviceID(item[j].ip);
						}
						item[j].makeModel = item[j].m_printerInfo.MakeModel;
						item[j].sysName = item[j].m_printerInfo.sysName;
						item[j].sysDescrition = item[j].m_printerInfo.sysDescrition;	
						
						// Add status
						String paperIP = item[j].m_printerInfo.ip;
						item[j].m_printersts = sn.GetPrinterStatus(paperIP);
						// get Emulator
						int supportedEm = sn.isPCLSupported(paperIP);
						int markerMarkTec = sn.GetMarkerTechSupported(paperIP);
						
						int em = UNKNOWN;
						Log.d("EG Printer!", "item[i].emulatorSupported = " + supportedEm + ",item[i].markerMarkTec = " + markerMarkTec + 
								",item[i].makeModel = " + item[j].makeModel);
						Log.d("EG Printer!", "item[i].m_printerInfo.deviceId = [" + item[j].m_printerInfo.deviceId + "]");
						
						// Laserjet & Inkjet
						if((supportedEm & LASERJET_PCL_SUPPORTED) != 0){// Laserjet supported						
							em = ParseDeviceID(item[j].m_printerInfo.deviceId, 
									item[j].m_printerInfo.MakeModel, markerMarkTec);
							
							
							if(em == UNKNOWN){
								em = ParseMakeModel(item[j].m_printerInfo.MakeModel);							
							}

							if(em == UNKNOWN ){
								if(markerMarkTec == 3 || markerMarkTec == 5 || markerMarkTec == 4){ // Marker is laserjet
									em = LASERJET_PCL_SUPPORTED; // Set default to LaserJet Default
								}else if(markerMarkTec == 12 || markerMarkTec == 13 || markerMarkTec == 14){  // Marker id inkjet
									em = INKJET_PCL_SUPPORTED; // Set default to InkJet Default									
								}
							}

							item[j].emulator = em;
						}else{// Not Laserjet
							em = ParseDeviceID(item[j].m_printerInfo.deviceId, 
									item[j].m_printerInfo.MakeModel, markerMarkTec);
							if(em == UNKNOWN)
								em = ParseMakeModel(item[j].m_printerInfo.MakeModel);							
							item[j].emulator = em;
						}
						
						// get is support Color
						int cret = sn.isColorSupported(paperIP);
						if(cret == 1)
						   item[j].isColorSupported = true;
						else
						   item[j].isColorSupported = false;

						// get is duplex support
						int duret = sn.isDuplexSupported(paperIP);
						item[j].duplexSupported = duret;
						
						// Get 9100 Communication Port Info
						SNMP.EGPort9100Info portinfo = sn.get9100PortInfo(paperIP);
						item[j].m_portinfo = portinfo;		
						
						// Check PDF direct support
						String deviceid = item[j].m_printerInfo.deviceId;
						boolean isSupportPDF = isPDFDirect(deviceid);
						item[j].isPDFDirect = isSupportPDF;
						j++;
					}
				}
			} else {
				item = null;
			}
			// From here totalCount matches item.length, or is 0 when nothing valid was found.
			totalCount = validTotalCount;
		} else {
			item = null;
		}
    }
    
    /**
     * Forwards the cancel to the SNMP helper that runs the discovery.
     */
    public void SearchCancel(){
    	if(sn != null)
    	   sn.SearchCancel();
    }
    
    /**
     * The emulator comes only from SNMP.GetPrinterEmulator on the device ID and model; marktec is
     * logged nowhere and not used.
     */
    private int ParseDeviceID(String deviceid, String makeModel, int marktec){
    	int em = UNKNOWN;
    	Log.d("WiFi Printer", "deviceID[ " + deviceid + " ] ModelName[ " + makeModel + " ]");
    	em = sn.GetPrinterEmulator(deviceid, makeModel);
    	
    	return em;
    }
    
    /**
     * Judge is support pdf direct
     */
    private boolean isPDFDirect(String deviceid){
    	// An ID shorter than 2 characters is rejected without an SNMP call; any nonzero answer
    	// from SupportPDFDirect counts as support.
    	if(deviceid == null || deviceid.length() < 2 )
    		return false;
    	int result = sn.SupportPDFDirect(deviceid);
    	if( result != 0 )
    		return true;
    	return false;
    }
    
    /**
     * The case-sensitive keywords "Photosmart" or "Officejet Pro" map to the inkjet emulator; any
     * other model, or null, gives UNKNOWN.
     */
    private int ParseMakeModel(String makeModel){
    	int em = UNKNOWN;
    	
    	if(makeModel == null){
    		em = UNKNOWN;
    		return em;
    	}
    	
    	if(makeModel.contains("Photosmart") || makeModel.contains("Officejet Pro")){
            em = INKJET_PCL_SUPPORTED;
    	}
    	
    	
    	return em;
    }
    
    
    /**
     * A non-static inner class, so each entry is created through a Printer instance. makeModel,
     * sysName and sysDescrition are copies of the corresponding m_printerInfo fields taken during
     * the search.
     */
    public class PrinterInfo
    {
        public String ip;
        public int emulator;
        public int duplexSupported;
        public String makeModel;
        public String sysName;
        public String sysDescrition;
        public boolean isColorSupported;
        public boolean isPDFDirect;
        public SNMP.EGPRINTERINFO m_printerInfo;
        public SNMP.EGPRINTERSTS m_printersts;
        public SNMP.EGPort9100Info m_portinfo;
    }
}
