/*
 * Reads VoIP calling services from the general settings JSON and starts calls through them. The
 * constructor parses the settings into a static list shared by all instances, and getVoipList
 * exposes that list. callIntent, IsApplicationInstall and callVoipApplication choose a target by
 * the same rule. If an app name is set, an installed app whose label matches it case-insensitively
 * selects the URI template. If no name is set but a URI is, that URI is used directly; otherwise
 * the download link is used.
 */
package dk.melvania.dme.data;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.VoipApps;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoipProvider {
	private String strVoipapps = "";
	/**
	 * Static, so each constructor call replaces it with a new list, and Jsonperse then adds at
	 * most one entry to it.
	 */
	private static ArrayList<VoipApps> voiplist;
	/**
	 * Regular expression that matches the literal placeholder %(phoneNumber); for example, the
	 * template sip:%(phoneNumber) with number 5551234 becomes sip:5551234.
	 */
	private static String strphone_temp = "\\%\\(phoneNumber\\)";
	
	public VoipProvider() {
		voiplist = new ArrayList<VoipApps>();
		Jsonperse();
	}
	//Parse the voip app settings into the voip list
	private void Jsonperse() {
		// voip_app and its android member are read as strings and parsed again, so each may be
		// given as nested JSON text.
		strVoipapps = G.instance.getSettings().getGeneral().getVoipApps().getValue();
		try {
			JSONObject jsonObject = new JSONObject(strVoipapps);
			JSONArray jsonArr = jsonObject.getJSONArray("voip_services");
			JSONObject mainobj;
			JSONObject subAppobj;
			VoipApps voip = new VoipApps();
			// Only the first element of voip_services is read; an empty array throws JSONException
			// and leaves the list empty.
			mainobj = jsonArr.getJSONObject(0);
			if (mainobj.has("voip_uri")) {
				voip.seturi(mainobj.getString("voip_uri"));
			}
			if (mainobj.has("voip_app")) {
				String strapp =  mainobj.getString("voip_app");
				JSONObject voip_App = new JSONObject(strapp);
				if (voip_App.has("android")) {
					String strAndroid = voip_App.getString("android");
					subAppobj = new JSONObject(strAndroid);
					if (subAppobj.has("appName")) {
						voip.setappname(subAppobj.getString("appName"));
					}
					if (subAppobj.has("link")) {
						voip.setlink(subAppobj.getString("link"));
					}
				}
			}
			voiplist.add(voip);
		}catch (JSONException e) {
		    e.printStackTrace();
		}
	}
	//Get list of voip apps
	public ArrayList<VoipApps> getVoipList() {
		return voiplist;
	}
	//Initialize call intent for voip apps
	public Intent callIntent(String phonenumber, VoipApps voipapp, Context context) {
		// Label matching scans every installed application; the first match returns a VIEW intent,
		// and no match falls through to the download-link intent.
		if (voipapp.getappname().length() > 0) {
			PackageManager manager = context.getPackageManager();
	    	List<ApplicationInfo> installedapplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
	    	for (ApplicationInfo info : installedapplications) {
	    		String strapplabel = (String)manager.getApplicationLabel(info);
				if (voipapp.getappname().equalsIgnoreCase(strapplabel)) {
					Uri uri = Uri.parse(voipapp.geturi().replaceAll(strphone_temp, phonenumber));
	    		    return new Intent(Intent.ACTION_VIEW, uri);
				}
			}
		}
		else if (voipapp.geturi().length() > 0) {
			Uri uri = Uri.parse(voipapp.geturi().replaceAll(strphone_temp, phonenumber));
			return new Intent(Intent.ACTION_VIEW, uri);
		}
		return VoipLinkIntent(voipapp, context);
	}
	//Check application install or not
	public boolean IsApplicationInstall(VoipApps voipapp, Context context) {
		// Follows the same branch rules as callIntent, so true here means callIntent returns the
		// templated URI intent rather than the link intent.
		if (voipapp.getappname().length() > 0) {
			PackageManager pm = context.getPackageManager();
	    	List<ApplicationInfo> installedapplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo info : installedapplications) {
				String strapplabel = (String)pm.getApplicationLabel(info);
				if (voipapp.getappname().equalsIgnoreCase(strapplabel)) {
					return true;
				}
			}
		}
		else if (voipapp.geturi().length() > 0) {
			return true;
		}
		return false;
	}
	
	// Create intent for voip app download link
	private Intent VoipLinkIntent(VoipApps voipapp, Context context) {
		Uri uri = Uri.parse(voipapp.getlink());
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	//Call voip application
	public static void callVoipApplication(VoipApps voipapp, String phonenumber, Context context) {
		if (voipapp.getappname().length() > 0) {
			// The package list comes from the application context held by GApp, while the passed
			// context starts activities and owns the dialogs.
			PackageManager manager = GApp.instance.getApplicationContext().getPackageManager();
	    	List<ApplicationInfo> installedapplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
	    	for (ApplicationInfo info : installedapplications) {
				String strapplabel = (String)manager.getApplicationLabel(info);
				if (voipapp.getappname().equalsIgnoreCase(strapplabel)) {
					try {
						Uri uri = Uri.parse(voipapp.geturi().replaceAll(strphone_temp, phonenumber));
						context.startActivity(new Intent(Intent.ACTION_VIEW,uri));
					}
					catch(Exception e) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(context.getString(R.string.ContactYourAdministrator));
						builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();

					}
					// Returns after the first matching label whether or not the launch succeeded,
					// so the install prompt appears only when no label matches.
					return;
				}
			}
		}
		else if (voipapp.geturi().length() > 0) {
			try {
				Uri uri = Uri.parse(voipapp.geturi().replaceAll(strphone_temp, phonenumber));
				context.startActivity(new Intent(Intent.ACTION_VIEW,uri));
			}
			catch(Exception e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.ContactYourAdministrator));
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.show();
			}
			return;
		}
		// Reached when the named app is not installed or when neither a name nor a URI is set; the
		// prompt title then uses the possibly empty app name.
		VoipLinkRun(voipapp, context);
	}	
	
	//Link to download voip app
	public static void VoipLinkRun(final VoipApps voip, final Context cxt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		builder.setTitle(cxt.getString(R.string.installThirdPartyApps,voip.getappname()));
		builder.setPositiveButton(R.string.qtn_install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(voip.getlink());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					cxt.startActivity(intent);
				}
				catch(ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}	
}
