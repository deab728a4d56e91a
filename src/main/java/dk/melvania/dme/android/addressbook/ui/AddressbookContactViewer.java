/*
 * Shows one address-book contact read-only and turns its fields into actions. onCreate loads the
 * contact, either through the secure provider when an "id" extra is given or from a serialized
 * "contact" extra, and then bindData fills the views, hides empty rows and builds the VoIP service
 * list from the general settings. Taps on fields open choice lists. Email addresses lead to the
 * email or meeting composer, mobile numbers to a call or SMS, and other numbers to a call or a
 * configured VoIP app. Addresses lead to a map lookup, and the thumbnail leads to a download and a
 * full-size picture dialog. The toolbar and the options menu both route to edit, delete (after a
 * confirmation dialog) and export as a vCard attached to a new email, and most of these actions
 * finish the viewer.
 */
package dk.melvania.dme.android.addressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.addressbook.DmeAddressbook;
import dk.melvania.dme.addressbook.VcardUtil;
import dk.melvania.dme.addressbook.VoipApps;
import dk.melvania.dme.android.addressbook.data.ContactSerializer;
import dk.melvania.dme.android.calendar.ui.MeetingComposerActivity;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.google.GoogleMaps;
import dk.melvania.dme.android.provider.table.DmeContact;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeMenu;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.android.ui.IActivityStatusNotification;
import dk.melvania.dme.calendar.CalendarEvent;
import dk.melvania.dme.calendar.CalendarEventController;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.LanguageUtil;
import dk.melvania.dme.data.Picture;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressbookContactViewer extends DmeActivity implements IActivityStatusNotification
{
	/**
	 * Bound once in initPersonal. bindData then fills each view or hides it, together with its
	 * row, when the contact has no value for it.
	 */
	private TextView personname, companyname, phone, offphone, homephone, officemobile,
					homemobile,
					officeinternetphone, homeinternetphone,
					emailaddr, officeemail, homeemail, description, im_id,
					homestreet, homezip, homecity, homestate, homecountry, homepo,
					offstreet, offzip, offcity, offstate, offcountry, offpo,
					department;
	private ImageView thumbnail;
	/**
	 * Offsets from Menu.FIRST keep the three option ids distinct, and onOptionsItemSelected
	 * switches on them.
	 */
	private static final int EDIT_CONTACT = Menu.FIRST;
	private static final int DELETE_CONTACT = Menu.FIRST + 1;
	private static final int EXPORT_CONTACT = Menu.FIRST + 2;
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the delete confirmation.
	 */
	private final static int DIALOG_DELETE_SINGLE = 1;
	/**
	 * Set in onCreate before bindData. Every listener and picture method reads it afterwards.
	 */
	private Addressbook contact;
	private Button btnSendEmail;
	private TextView selectedmailaddr;
	private Spinner spinner_mail;
	private ImageView img_favorite, img_favorited;
	private ImageView imgPrev,impEdit;
	@Inject @DmeAddressbook private AddressbookProvider secureAddressbookProvider;
	@Inject private AddressbookRouter addressbookRouter;	
	/**
	 * Stays 0 when the contact came as a serialized extra. In that case thumbnailSet and
	 * fullpictureSet call Picture.delete after showing a picture.
	 */
	private long contactId;
	/**
	 * Refilled from the intent's "id" extra by delete, export and edit just before use.
	 */
	private long mItemId;
	/**
	 * True when the intent carries a "LITE_MODE" extra. initPersonal then attaches no click
	 * listeners, so the screen is display-only.
	 */
	private boolean liteMode;
	private View officeStreetContainer;
	private View homeStreetContainer;
	/**
	 * Cleared once thumbnailSet draws the "no picture" placeholder. From then on a thumbnail tap
	 * does nothing.
	 */
	private boolean downloadOK = true;
	List<Picture> pictures;
	private Dialog full_picture_dialog;
	/**
	 * Static, so it is shared by all viewer instances. initPersonal replaces it with a new list
	 * and voipctrl fills it. Its order must match the items built by callItems, because a tap's
	 * index selects an entry.
	 */
	private static ArrayList<VoipApps> voiplist;
	/**
	 * Regex for the literal text "%(phoneNumber)" in a service URI template. replaceAll swaps it
	 * for the number being called.
	 */
	private static String phoneNumberPlaceholder = "\\%\\(phoneNumber\\)";
	private String strVoipapps = "";
	/**
	 * True while the full-picture dialog is up. onConfigurationChanged uses it to rebuild that
	 * dialog for the new screen size.
	 */
	private boolean fullOpen = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		// Returns before any layout is set when the status object reports a crash and has moved to
		// the main screen.
		if (G.instance.getStatus().moveToMainScreenIfCrashed(this)) return;
		this.setContentView(R.layout.contact_layout);
		
		// Both init methods call findViewById, so they must follow setContentView. liteMode has to
		// be read before initPersonal, because it decides whether listeners are attached.
		initToolbar();
		liteMode = getIntent().hasExtra("LITE_MODE");
		initPersonal();
		// Defaults to 0 when no "id" extra is present, which selects the serialized-contact path.
		this.contactId = getIntent().getLongExtra("id", 0);
		if (this.contactId == 0)
		{
			this.contact = (Addressbook) getIntent().getSerializableExtra("contact");
		}
		else
		{
			// contact is stored securely; load it through the secure provider
			this.contact = this.secureAddressbookProvider.loadById(contactId);
		}

		// Needs both the views and the contact, so it must run after the init calls and the load
		// above.
		bindData();
		DmeMenu.showActionBarOverflowMenuBtnIfNeed(this);
	}
	
	@Override 
	protected void onResume() { 
		super.onResume(); 
		// Registers this viewer as the current activity every time it comes back to the
		// foreground.
		GApp.instance.setCurrentActivity(this);
	}
	private void initToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar items call the same three actions as the options menu.
		toolbar.inflateMenu(R.menu.toolbar_contact_view);
		
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
		    @Override
	        public boolean onMenuItemClick(MenuItem item) {
	            int id = item.getItemId();
	            if (id == R.id.action_edit_text)
	            {
	            	updateContact();
	            }
	            else if (id == R.id.action_delete)
	            {
	            	deleteContact();
	            }
	            else if (id == R.id.action_export)
	            {
	            	exportContact();
	            }
	            // Every toolbar item counts as handled, including ids not matched above.
	            return true;
	        }
		});
		
		// One listener serves the four toolbar image buttons and dispatches on the tapped view's
		// id.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
		      	{
					case R.id.btnPrev:
			  		  finish();
			  		  break;
					case R.id.btnFavorite:
						// Tapping one favourite icon hides it and shows the other. Only visibility
						// changes; nothing is stored on the contact.
						setfavorite_visibly(false);
						 break;	
					case R.id.btnFavorited:
						 setfavorite_visibly(true);
						 break;						 			 
					case R.id.btnEdit:
						 updateContact();
			  		  break;
		      	};
			}
		};
		
		img_favorite = (ImageView) findViewById(R.id.btnFavorite);
		img_favorite.setOnClickListener(listener);
		img_favorite.setVisibility(View.GONE);
		
		img_favorited = (ImageView) findViewById(R.id.btnFavorited);
		img_favorited.setOnClickListener(listener);
		img_favorited.setVisibility(View.GONE);
		
		imgPrev=(ImageView) findViewById(R.id.btnPrev);
		imgPrev.setOnClickListener(listener);
		
		impEdit= (ImageView) findViewById(R.id.btnEdit);
		impEdit.setOnClickListener(listener);
		
	}
	
	/**
	 * true shows the btnFavorite icon and hides btnFavorited; false does the reverse.
	 */
	private void setfavorite_visibly(boolean fav)
	{
		if(fav)
		{
			img_favorite.setVisibility(View.VISIBLE);
			img_favorited.setVisibility(View.GONE);
		}
		else
		{
			img_favorite.setVisibility(View.GONE);
			img_favorited.setVisibility(View.VISIBLE);
		}
	}
	private void initPersonal()
	{
		personname = (TextView) findViewById(R.id.txtPersonName);
		companyname = (TextView) findViewById(R.id.txtCompany);
		
		thumbnail =(ImageView)findViewById(R.id.imageFace_Thumbnail);
		
		description = (TextView) findViewById(R.id.txtDescription);
		phone = (TextView) findViewById(R.id.txtPhone);
		
		offphone = (TextView) findViewById(R.id.txtOffphone);
		homephone = (TextView) findViewById(R.id.txtHomephone);
		officemobile = (TextView) findViewById(R.id.txtOfficemobile);
		homemobile = (TextView) findViewById(R.id.txtHomemobile);
		
		officeinternetphone = (TextView) findViewById(R.id.txtOfficeinternetphone);
		homeinternetphone = (TextView) findViewById(R.id.txtHomeinternetphone);
		emailaddr = (TextView) findViewById(R.id.txtEmailaddr);
		officeemail = (TextView) findViewById(R.id.txtOfficeemail);
		homeemail = (TextView) findViewById(R.id.txtHomeemail);
		im_id = (TextView) findViewById(R.id.txtIm);
		
		homestreet = (TextView) findViewById(R.id.txtHomestreet);
		homezip = (TextView) findViewById(R.id.txtHomezip);
		homecity = (TextView) findViewById(R.id.txtHomecity);
		homestate = (TextView) findViewById(R.id.txtHomestate);
		homecountry = (TextView) findViewById(R.id.txtHomecountry);
		homepo = (TextView) findViewById(R.id.txtHomepo);
		offstreet = (TextView) findViewById(R.id.txtOffstreet);
		offzip = (TextView) findViewById(R.id.txtOffzip);
		offcity = (TextView) findViewById(R.id.txtOffcity);
		offstate = (TextView) findViewById(R.id.txtOffstate);
		offcountry = (TextView) findViewById(R.id.txtOffcountry);
		offpo = (TextView) findViewById(R.id.txtOffpo);
		homeStreetContainer = findViewById(R.id.homestreet_container);
		officeStreetContainer = findViewById(R.id.offstreet_container);
		department = (TextView) findViewById(R.id.txtDepartment);
		selectedmailaddr= (TextView) findViewById(R.id.selected_mail);
		btnSendEmail= (Button) findViewById(R.id.ButtonSendNewmail);
		// A fresh list is made here so that voipctrl in bindData starts empty. Because the field
		// is static, this also replaces the list any earlier viewer instance was using.
		voiplist = new ArrayList<VoipApps>();
		
		// Set up listeners
		final Activity thisActivity = this;
		// Uses the tapped view's own text as the address. Choice 0 opens the email composer and
		// any other choice opens the meeting composer.
		View.OnClickListener contactClickListener = new View.OnClickListener()
		{
			private Activity parentActivity = thisActivity;
			
			@Override
			public void onClick(View v)
			{
				// Show alert with options
				final String addressToUse = ((TextView) v).getText()
						.toString();
				String[] items;
				
				items = new String[] { getString(R.string.qtn_email),
						getString(R.string.qtn_txt_meeting_request) };
				
				G.instance.getUserNotification().displayChoiceList(parentActivity,
						getString(R.string.qtn_txt_create), items, new DmeOnClickListener()
						{
							@Override
							public void onClick(Object o, int which)
							{
								if (which == 0)
									launchEmailComposer(addressToUse);
								else
									launchMeetingComposer(addressToUse);
							}
						});
			}
		};
		
		
		View.OnClickListener mobileClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// Hyphens are stripped before dialing, so "555-123-4567" becomes "5551234567".
				String phoneNumber = PhonenumTrimhyphen(((TextView) v).getText().toString()); 
				// "mobile" gets a call and an SMS entry; other numbers get the VoIP entries from
				// callItems.
				launchPhoneActionDialog("mobile",phoneNumber);
			}
		};
		
		View.OnClickListener phoneClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{			
				String phoneNumber = PhonenumTrimhyphen(((TextView) v).getText().toString()); 
				launchPhoneActionDialog("phone",phoneNumber);
			}
		};

		
		// Joins street, zip, city and country with spaces and leaves out state and PO box. A
		// container id that matches neither case sends an empty string to the map lookup.
		View.OnClickListener addressClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String address = "";
				switch (v.getId())
				{
				case R.id.offstreet_container:
					address = offstreet.getText() + " " + offzip.getText() + " "
							+ offcity.getText() + " " + offcountry.getText();
					break;
				case R.id.homestreet_container:
					address = homestreet.getText() + " " + homezip.getText() + " "
							+ homecity.getText() + " " + homecountry.getText();
					break;
				}
				GoogleMaps.locateAddress(v.getContext(), address);
			}
		};
		
		View.OnClickListener thumbnailClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the first picture of the contact is ever used. A placeholder state or a
				// missing picture list ends the tap here.
				if(downloadOK == false || contact.GetPictures() == null || contact.GetPictures().isEmpty())
					return;
				
				final Picture picture = contact.GetPictures().get(0);
				// A full image already stored locally is shown at once, without a download.
				if((picture.getCurrentType().equalsIgnoreCase("full")) &&
						picture.IsFile("full"))
				{
					picture.decrypt();
					fullpictureSet(picture);
					return;
				}
				// The progress dialog opens on the UI thread and the download runs on a new
				// thread. Decoding and showing are posted back with runOnUiThread, because views
				// may only be touched on the UI thread.
				final ProgressDialog progressDialog = ProgressDialog.show(AddressbookContactViewer.this, null, "Downloading...");
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Picture.downloadAttachment(picture,false);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									picture.decrypt();
									// The picture's current type decides the outcome. After a
									// "thumb" download, thumbnailSet switches the type to "full",
									// so the next tap fetches the full image and shows it in the
									// dialog.
									if(picture.getCurrentType().equalsIgnoreCase("thumb"))
										thumbnailSet(picture);
									else if(picture.getCurrentType().equalsIgnoreCase("full"))
									{
										// fullpictureSet returns false only when neither the full
										// data nor the copied thumbnail decodes, and this makes
										// one further attempt.
										if(!fullpictureSet(picture))
											fullpictureSet(picture);
									}
								}
							});
						}
						catch (Exception e)
						{
							// Download errors are reported through the status object instead of
							// being rethrown. The finally block closes the progress dialog on
							// success and on failure.
							G.instance.getStatus().setStatus(e.getMessage(), true, 60);
						}
						finally
						{
							progressDialog.cancel();
						}
					}
				}).start();
			}
		};
		
		// Offers the same two choices as contactClickListener. It uses whichever address the
		// spinner last placed in selectedmailaddr, not the text of the tapped button.
		View.OnClickListener selectedMailClickListener = new View.OnClickListener()
		{
			
			private Activity parentActivity = thisActivity;
			
			@Override
			public void onClick(View v)
			{
				// Show alert with options
				final String addressToUse = selectedmailaddr.getText()
						.toString();
				String[] items = new String[] { getString(R.string.qtn_email),
						getString(R.string.qtn_txt_meeting_request) };

				G.instance.getUserNotification().displayChoiceList(parentActivity,
						getString(R.string.qtn_txt_create), items, new DmeOnClickListener()
						{
							@Override
							public void onClick(Object o, int which)
							{
								if (which == 0)
									launchEmailComposer(addressToUse);
								else
									launchMeetingComposer(addressToUse);
							}
						});
			}
		};
		
		// In lite mode none of these listeners are attached, so the fields show text only.
		if (!liteMode)
		{
			emailaddr.setOnClickListener(contactClickListener);
			officeemail.setOnClickListener(contactClickListener);
			homeemail.setOnClickListener(contactClickListener);
			homephone.setOnClickListener(phoneClickListener);		
			homemobile.setOnClickListener(mobileClickListener);
			officemobile.setOnClickListener(mobileClickListener);
			offphone.setOnClickListener(phoneClickListener);
			phone.setOnClickListener(phoneClickListener);
			officeinternetphone.setOnClickListener(phoneClickListener);
			homeinternetphone.setOnClickListener(phoneClickListener);
			
			homeStreetContainer.setOnClickListener(addressClickListener);
			officeStreetContainer.setOnClickListener(addressClickListener);
			
			thumbnail.setOnClickListener(thumbnailClickListener);
			btnSendEmail.setOnClickListener(selectedMailClickListener);
			
		}
		
		// The entries "work" and "personal" are compared as literal strings in the selection
		// listener, so renaming one means changing both places.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.add("work");
		adapter.add("personal");
		

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner_mail = (Spinner)findViewById(R.id.Spinner_mail);
		spinner_mail.setAdapter(adapter);
		
		spinner_mail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
		        Spinner spinner = (Spinner) parent;
		        spinner.getSelectedItemPosition();
		        String str = (String) spinner.getSelectedItem();
		        // "work" shows officeEmail and "personal" shows homeEmail. An empty address makes
		        // the field INVISIBLE, so it keeps its space in the layout.
		        if(str.equals("work"))
		        	setTextInvisibleCase(selectedmailaddr, contact.officeEmail);
		        else if(str.equals("personal"))
		        	setTextInvisibleCase(selectedmailaddr, contact.homeEmail);
		        	
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});		 
	}

	/**
	 * Splits on "-" and concatenates the pieces, so only hyphens are removed. Spaces stay, and
	 * "1--2" becomes "12" because the empty pieces add nothing.
	 */
	private String PhonenumTrimhyphen(String PhoneNumber)
	{
		String[] strPhoneNumber = PhoneNumber.split("-");
		PhoneNumber="";
		for(int i=0;i<strPhoneNumber.length;i++)
		{
			PhoneNumber+=strPhoneNumber[i];
		}
		return PhoneNumber;
	}
	private void thumbnailSet(Picture picture)
	{
		// The placeholder path applies when no thumb file exists and the picture is not a stored
		// full image. It draws the default photo with the "no picture" text and a border, then
		// disables later thumbnail taps.
		if(!picture.IsFile("thumb") && !(picture.getCurrentType().equalsIgnoreCase("full") && picture.IsFile("full")))
		{
			Bitmap ph= BitmapFactory.decodeResource(
	        getResources(), R.drawable.contact_photo_default); 

			
			int w = ph.getWidth(), h = ph.getHeight(), str_w, str_h;
			Bitmap rc1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			
			Canvas cm1 = new Canvas(rc1);
			cm1.drawBitmap(ph, 0, 0,null);
			
			Paint textPaint = new Paint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Paint.Align.CENTER );
			textPaint.setTextSize(40);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);  // 字体
			
			String txt = getString(R.string.NoPictureThumb);
			double area = textPaint.measureText(txt);
			// Scales the text so it spans 90% of the image width. Measured at size 40, an image
			// 200 wide and text 300 wide give 200*0.9/300*40 = 24.
			int fsize=(int)(rc1.getWidth()*0.9 / area* 40);
			textPaint.setTextSize(fsize);
			
			str_w = w/2;
			// Centre-aligned text baseline, placed 20 pixels above the bottom edge.
			str_h = h  - 20;
			  
			cm1.drawText(txt, str_w, str_h, textPaint);
			
			Paint paint1 = new Paint();
			float borderWidth = 1;
			paint1.setStrokeWidth(borderWidth);
			paint1.setColor(Color.argb(255, 0, 0, 0)); // black border
			paint1.setStyle(Paint.Style.STROKE);
			// Traces the left, bottom and right edges and closes back along the top, giving a
			// one-pixel black frame.
			Path path = new Path();
			path.moveTo(0, 0);
			path.lineTo(0, h);
			path.lineTo(w, h-1);
			path.lineTo(w-1, 0);
			path.close();
			cm1.drawPath(path, paint1);
			
			thumbnail.setImageBitmap(rc1);
			
			downloadOK = false;
			
			return;
		}		
		
		// The stored bytes replace the placeholder. Marking the picture "full" afterwards makes
		// the next tap fetch or show the full image.
		byte[] data=picture.readFileToByte();
		if(data!=null)
		{
			Bitmap bitmap1=BitmapFactory.decodeByteArray(data, 0, data.length);
			thumbnail.setImageBitmap(bitmap1);
			picture.SetCurrentType("full");
		}
		// A contact passed in as an extra has no stored record, so its picture is removed through
		// Picture.delete once it has been shown.
		if(contactId==0)
		    Picture.delete(picture.pictureid);
		
	}
	
	/**
	 * Returns false only when both decode attempts fail. Null file data shows nothing and still
	 * returns true.
	 */
	private boolean fullpictureSet(Picture picture)
	{
		byte[] picturedata=picture.readFileToByte();	
		Bitmap bitmap=null;
		if(picturedata!=null)
		{
			bitmap=BitmapFactory.decodeByteArray(picturedata, 0, picturedata.length);
			// The full file does not decode. The thumb file is copied over the full file path,
			// where both paths come from the SHA-1 path of the picture id, and then the picture is
			// decrypted and read again.
			if(bitmap==null)
			{
				// Full picture unreadable: copy the thumbnail over it and retry
				SecureFileStore localStore = new SecureFileStore();
				File sourceFile = new File(SecureFileStore.getPictureContactsPath(Picture.encodeSHA1_path(picture.pictureid) + ".thumb"));
				File targetFile = new File(SecureFileStore.getPictureContactsPath(Picture.encodeSHA1_path(picture.pictureid) + ".full"));
				localStore.fileCopy(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
				picture.decrypt();
				picturedata=picture.readFileToByte();
				if(picturedata != null)
					bitmap=BitmapFactory.decodeByteArray(picturedata, 0, picturedata.length);
				if(bitmap == null)
					return false;
			}  
			
			ImageView imageView = new ImageView(this);
			//getDisplaySize
			float width = 0,height = 0;
			// Display.getSize exists from API 13 (HONEYCOMB_MR2). Older devices use the deprecated
			// getWidth and getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			}else{
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
				width = display.getWidth();  
				height = display.getHeight();
			}
			
			//bitmapResize
			float bmwidth = bitmap.getWidth();
			float bmheight = bitmap.getHeight();
			float int_width = 0, int_height = 0;
			// Fits the bitmap inside the screen and keeps its aspect ratio. Screen 1280x720 with
			// bitmap 400x300 gives nwidth 960, which fits, so the result is 960x720. Screen
			// 1000x720 with bitmap 1600x900 gives nwidth 1280, which is too wide, so the result is
			// 1000x562.
			if(width >= height)
			{
				float nwidth = bmwidth*(height/bmheight);
				if(nwidth > width)
				{
					int_width = width;
					int_height = height * (width/nwidth);
					
				}
				else
				{
					int_width = nwidth;
					int_height = height;
				}
			}
			else
			{
				// Portrait case: scale to the screen width first. Screen 720x1280 with bitmap
				// 400x300 gives nheight 540, so the result is 720x540.
				float nheight = bmheight *(width/bmwidth);
				if(nheight > height)
				{
					int_width = width * (height/nheight);
					int_height = height;
				}
				else
				{
					int_width = width;
					int_height = nheight;
				}
			}
			
			// Float sizes are truncated to whole pixels, and the last argument enables filtering
			// for smoother scaling.
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)int_width, (int)int_height, true); 
			
			imageView.setImageBitmap(bitmap);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			full_picture_dialog = new Dialog(this);
			// requestFeature must come before setContentView, otherwise Android throws.
			full_picture_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			full_picture_dialog.setContentView(imageView);
			// Sizes the dialog window to the scaled bitmap, not to the whole screen.
			full_picture_dialog.getWindow().setLayout(bitmap.getWidth(),bitmap.getHeight());
			// Back or an outside tap cancels the dialog and clears fullOpen. dismiss() in
			// onConfigurationChanged does not fire this listener, so fullOpen stays true while the
			// dialog is rebuilt.
			full_picture_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
					fullOpen = false;
				}
			});
			full_picture_dialog.show();
			fullOpen = true;
		}
		if(contactId==0)
		    Picture.delete(picture.pictureid);
		
		return true;
	}
	
	/**
	 * Ignores an empty address. The draft goes only to the EmailController constructor, and the
	 * composer intent carries no extras. The viewer then finishes.
	 */
	private void launchEmailComposer(String address)
	{
		if (StringUtil.isNullOrEmpty(address))
			return;

		Email email = new Email();
		email.recipients = address;

		EmailController emailCtrl = new EmailController(email, 2026);
		Intent intent = new Intent(AddressbookContactViewer.this, EmailComposerActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The event is passed both to CalendarEventController and as the "CalendarEvent" extra, and
	 * the viewer finishes afterwards.
	 */
	private void launchMeetingComposer(String address)
	{
		if (StringUtil.isNullOrEmpty(address))
			return;

		CalendarEvent event = new CalendarEvent();
		event.requiredParticipants = address;

		CalendarEventController eventCtrl = new CalendarEventController(event, 2027);
		Intent intent = new Intent(AddressbookContactViewer.this, MeetingComposerActivity.class);
		intent.putExtra("CalendarEvent", event);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The list title is the number itself. "mobile" offers call and SMS, while any other type
	 * offers the entries from callItems.
	 */
	private void launchPhoneActionDialog(final String phoneType,final String phoneToUse)
	{
		String[] items;
		String CallMenu,SMSMenu;
		CallMenu = getString(R.string.qtn_txt_make_phone_call);
		SMSMenu=getString(R.string.qtn_G_TXT_SEND_SMS);
		
		if(phoneType.equals("mobile"))
			items= new String[]{CallMenu,SMSMenu};
		else
			items= callItems(phoneToUse);
		
		G.instance.getUserNotification().displayChoiceList(AddressbookContactViewer.this,
				phoneToUse, items, new DmeOnClickListener()
					{
						@Override
						public void onClick(Object o, int which)
						{
							if(phoneType.equals("mobile"))
							{
								if(which==0)
								{
									Intent intent=new Intent(Intent.ACTION_CALL);
									intent.setData(Uri.parse("tel://"+phoneToUse));
									startActivity(intent);
									finish();
								}
								else
								{
									Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			                        smsIntent.putExtra("address", phoneToUse);
			                        smsIntent.setType("vnd.android-dir/mms-sms");
			                        startActivity(smsIntent);
								}
							}
							else
							{
								// An empty service list means the only item was a plain call.
								// Otherwise the choice index selects the matching voiplist entry.
								if(AddressbookContactViewer.voiplist.size()==0)
								{
									Intent intent=new Intent(Intent.ACTION_CALL);
									intent.setData(Uri.parse("tel://"+phoneToUse));
									startActivity(intent);
									finish();
								}
								else
								{
									VoipApps voip = AddressbookContactViewer.voiplist.get(which);
									callVoipApplication(voip,phoneToUse);						
								}
							}
						}
					});
		
		return;
	}
	
	private void callVoipApplication(VoipApps voip, String phoneToUse)
	{
		// A service with an app name only runs when an installed app's label matches that name,
		// ignoring case. The number is then put into the URI and opened with ACTION_VIEW.
		if(voip.getappname().length()>0)
		{
			PackageManager pm = getPackageManager();
		    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		    
		    for (ApplicationInfo packageInfo : packages) 
		    {
		    	 	String label = (String)pm.getApplicationLabel(packageInfo);
		    	if(voip.getappname().equalsIgnoreCase(label)) 
			    {
		    		try
		    		{
		    			String url=voip.geturi();
						url=url.replaceAll(phoneNumberPlaceholder, phoneToUse);

						Uri uri = Uri.parse(url);
						// Any failure to build or start the intent shows a "contact your
						// administrator" alert instead of crashing.
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    		}
		    		catch(Exception ex)
		    		{
		    			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		    			alt_bld.setTitle(getString(R.string.ContactYourAdministrator));
		    			alt_bld.setPositiveButton("YES",new DialogInterface.OnClickListener() 
		    			{
		    				public void onClick(DialogInterface dialog, int which) 
		    				{
		    					dialog.cancel();
		    				}
		    			});
		    			AlertDialog alert = alt_bld.show();
		    		}
			    	return;
			    }
		    }
		}
		else
		{
			// A service with only a URI is opened directly, with no installed-app check.
			if(voip.geturi().length()>0)
			{
				try
	    		{
					String url=voip.geturi();
					url=url.replaceAll(phoneNumberPlaceholder, phoneToUse);

					Uri uri = Uri.parse(url);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
	    		}
	    		catch(Exception ex)
	    		{
	    			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	    			alt_bld.setTitle(getString(R.string.ContactYourAdministrator));
	    			alt_bld.setPositiveButton("YES",new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int which) 
	    				{
	    					dialog.cancel();
	    				}
	    			});
	    			AlertDialog alert = alt_bld.show();
	    		}
				return;
			}
		}
		// App not installed: offer the install link
		VoipLinkRun(voip);
		return;
	}
	
	/**
	 * Offers to open the service's configured install link with ACTION_VIEW. There is no cancel
	 * button, so Back dismisses the dialog.
	 */
	private void VoipLinkRun(final VoipApps voip)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(getString(R.string.installThirdPartyApps,voip.getappname()));
		alt_bld.setPositiveButton(R.string.qtn_install,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Uri uri = Uri.parse(voip.getlink());
				Intent link = new Intent(Intent.ACTION_VIEW, uri);

				startActivity(link);
			}
		});
		
		AlertDialog alert = alt_bld.show();
	}
	
	/**
	 * Returns one plain "call" item when no service is configured. Otherwise it returns one label
	 * per voiplist entry, in the same order, with the app name in parentheses when one is set.
	 */
	private String[] callItems(String phoneNumber)
	{
		if(voiplist.size()==0)
			return new String[]{getString(R.string.qtn_txt_make_phone_call)};
		else
		{
			String mode[];	

			mode = new String[voiplist.size()];
			
			for(int i=0;i<voiplist.size();i++)
			{
				 VoipApps voip = voiplist.get(i);
				 if(voip.getappname().length()>0)
					 mode[i]=getString(R.string.qtn_txt_make_phone_call)+"("+voip.getappname()+")";
				 else if(voip.geturi().length()>0)
				 {
					 String uri =voip.geturi();
					 uri=uri.replaceAll(phoneNumberPlaceholder, phoneNumber);
					 mode[i]=getString(R.string.qtn_txt_make_phone_call);
				 }
				 else
					 mode[i]=getString(R.string.qtn_txt_make_phone_call);
			}
			return mode;
		}
	}
	
	/**
	 * Any RESULT_OK closes the viewer, whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
			finish();
	}

	/**
	 * setText hides the view and its parent row, while setTextInvisibleCase keeps the space.
	 * setHeader runs first because it may start the thumbnail. The selected-mail field starts with
	 * the office address, which matches the spinner's first entry "work".
	 */
	private void bindData()
	{

		setHeader();
		
		setText(department, contact.department);
		setText(phone, contact.phone);
		setTextInvisibleCase(offphone, contact.offPhone);
		setTextInvisibleCase(homephone, contact.homePhone); 
		setText(officemobile, contact.officeMobile);
		setText(homemobile, contact.homeMobile);
		setText(officeinternetphone, contact.officeInternetPhone);
		setText(homeinternetphone, contact.homeInternetPhone);
		setText(emailaddr, contact.emailAddr);
		setTextInvisibleCase(officeemail, contact.officeEmail);
		setTextInvisibleCase(homeemail, contact.homeEmail);
		
		setText(homestreet, contact.homeStreet);
		setText(homezip, contact.homeZip);
		setText(homecity, contact.homeCity);
		setText(homestate, contact.homeState);
		setText(homecountry, contact.homeCountry);
		setText(homepo, contact.homePo);
		setText(offstreet, contact.offStreet);
		setText(offzip, contact.offZip);
		setText(offcity, contact.offCity);
		setText(offstate, contact.offState);
		setText(offcountry, contact.offCountry);
		setText(offpo, contact.offPo);
		
		setTextOtherInfo();
		//Voip Apps Control from Settings
		strVoipapps = G.instance.getSettings().getGeneral().getVoipApps().getValue(); 
		voipctrl(strVoipapps);
		
		setTextInvisibleCase(selectedmailaddr, contact.officeEmail);
	}

	/**
	 * Reads only the first item of "voip_services": an optional "voip_uri" plus a "voip_app" value
	 * re-parsed as JSON. Its "android" member gives "appName" and "link". Any JSONException, such
	 * as bad text, a missing array or an empty array, adds nothing, because the add is the last
	 * step.
	 */
	private void voipctrl(String voiplink)
	{
		try
		{
			JSONObject json_ = new JSONObject(voiplink);
			final JSONArray voips;
			
			
			voips=json_.getJSONArray("voip_services");

			VoipApps voip = new VoipApps();
			String JSONcode;
				// Only the first configured service is used
				JSONObject json = voips.getJSONObject(0);
				if(json.has("voip_uri"))
					voip.seturi(json.getString("voip_uri"));
				if(json.has("voip_app"))
				{
					JSONcode=json.getString("voip_app");
					JSONObject jUser = new JSONObject(JSONcode);
					if(jUser.has("android"))
					{
						JSONcode=jUser.getString("android");
						JSONObject jUserandroid = new JSONObject(JSONcode);
						if(jUserandroid.has("appName"))
							voip.setappname(jUserandroid.getString("appName"));
						
						if(jUserandroid.has("link"))
							voip.setlink(jUserandroid.getString("link"));
					}
				}
				voiplist.add(voip);
		}
		catch(JSONException e)
		{
			Log.w("voipctrl", "No voip support on server");
		}
	}

	private void setHeader()
	{
		String company = StringUtil.nullToEmpty(contact.companyName);
		String firstname = StringUtil.nullToEmpty(contact.firstName);
		String middlename = StringUtil.nullToEmpty(contact.middleName);
		String lastname = StringUtil.nullToEmpty(contact.lastName);
		// Collapses one double space left by an empty middle name, so "Ann", "" and "Lee" give
		// "Ann Lee". trim removes edge spaces.
		String fullname = (firstname + " " + middlename + " " + lastname).replace("  ", " ").trim();
		String suffix = "";

		// The thumbnail view is used only when the contact has a picture tag id; otherwise it is
		// hidden.
		if( StringUtil.nullToEmpty(contact.tag_picture_id).length() > 0 )
		{
			InitThumbnail();
		}
		else
			thumbnail.setVisibility(View.GONE);

		// Without a personal name the company is shown as the main title
		if(fullname.length()==0)
		{
			fullname=company;
			company="";
		}
			
		if (fullname.length() > 0)
		{
			personname.setText(fullname);
		}
		else
		{
			personname.setVisibility(View.GONE);
		}

		if (company.length() > 0)
		{
			companyname.setText(company);
		}
		else
		{
			companyname.setVisibility(View.GONE);
		}
		
		String systemLanguage = LanguageUtil.getSystemLanguage();
		// For a Japanese system language, the first and last name readings are appended in
		// parentheses. For example, readings "Taro" and "Yamada" give "Name (Taro Yamada)".
		if (systemLanguage.contains(Locale.JAPANESE.toString()))
		{
			suffix = "";
			if (StringUtil.isNullOrEmpty(contact.furiganaYomiFirstName) && StringUtil.isNullOrEmpty(contact.furiganaYomiLastName)
					&& !StringUtil.isNullOrEmpty(contact.furiganaYomiCompanyName))
			{
				// Only the company has a reading; nothing to add for the name
			}
			else
			{
				if (!StringUtil.isNullOrEmpty(contact.furiganaYomiFirstName))
				{
					suffix = contact.furiganaYomiFirstName;
				}
				if (!StringUtil.isNullOrEmpty(contact.furiganaYomiLastName))
				{
					if (suffix != "") suffix += " ";
					suffix += contact.furiganaYomiLastName;
				}
				if (suffix != "") suffix = " (" + suffix + ")";
			}
		}
		// The reading is only attached when there is a name to attach it to.
		if (suffix.length() > 0 && fullname.length() > 0)
			personname.setText(fullname + suffix);

	}
	
	/**
	 * Requires the view's parent to be a LinearLayout, because an empty value hides that whole row
	 * through the cast below.
	 */
	private void setText(TextView control, String value)
	{
		if (!StringUtil.isNullOrEmpty(value))
			control.setText(value);
		else
		{
			control.setVisibility(View.GONE);
			((LinearLayout) control.getParent()).setVisibility(View.GONE);
		}
			
	}
	
	private void setTextOtherInfo()
	{
		
		setText(description, contact.description);
		setText(im_id, contact.im);
		// When both values are empty, the grandparent section holding them is hidden too.
		if (StringUtil.isNullOrEmpty(contact.description) && StringUtil.isNullOrEmpty(contact.im))
		{
			((LinearLayout) description.getParent().getParent()).setVisibility(View.GONE);
		}
	}
	
	/**
	 * INVISIBLE keeps the layout space. The VISIBLE branch matters because the spinner rewrites
	 * selectedmailaddr and may need to show it again.
	 */
	private void setTextInvisibleCase(TextView control, String value)
	{
		if (!StringUtil.isNullOrEmpty(value))
		{
			control.setText(value);
			control.setVisibility(View.VISIBLE);
		}
		else
			control.setVisibility(View.INVISIBLE);
			
	}
	
	/**
	 * Loads the contact's pictures through its tag id and draws a "tap to download" placeholder.
	 * It then shows the first picture with a local thumb file, or failing that the first with a
	 * local full file marked "full". If neither is stored, the placeholder stays.
	 */
	private void InitThumbnail()
	{
		// Settings of tag_id
		contact.SettagID(contact.tag_picture_id);
		contact.readTags();
		pictures = contact.GetPictures();
		
		Bitmap ph= BitmapFactory.decodeResource(
        getResources(), R.drawable.contact_photo_default); 

		
		int w = ph.getWidth(), h = ph.getHeight(), str_w, str_h;
		Bitmap rc1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		Canvas cm1 = new Canvas(rc1);
		cm1.drawBitmap(ph, 0, 0,null);
		
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER );
		textPaint.setTextSize(40);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);  // 字体
		
		// The TapToDownload string must contain a newline, because the code reads two lines. The
		// font is sized to the longer line with the same 90%-of-width rule as thumbnailSet.
		String[] txtlist  = getString(R.string.TapToDownload).split("\n");
		double area1 = textPaint.measureText(txtlist[0]);
		double area2 = textPaint.measureText(txtlist[1]);
		double area;
		if(area1 > area2)
			area=area1;
		else
			area=area2;
		int fsize=(int)(rc1.getWidth() * 0.9 / area * 40);
		textPaint.setTextSize(fsize);
		
		str_w = w/2;
		// The two baselines sit 60 and 20 pixels above the bottom edge.
		str_h = h  - 60;
		  
		cm1.drawText(txtlist[0], str_w, str_h, textPaint);
		
		str_h = h  - 20;
		cm1.drawText(txtlist[1], str_w, str_h, textPaint);
		
		Paint paint1 = new Paint();
		float borderWidth = 1;
		paint1.setStrokeWidth(borderWidth);
		paint1.setColor(Color.argb(255, 0, 0, 0)); // black border
		paint1.setStyle(Paint.Style.STROKE);
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(0, h);
		path.lineTo(w, h-1);
		path.lineTo(w-1, 0);
		path.close();
		cm1.drawPath(path, paint1);
		
		thumbnail.setImageBitmap(rc1);
			
		if(pictures == null || pictures.isEmpty())
			return;
		
			//first thumbnail search
			for(Picture pic : pictures)
			{
				if(pic.IsFile("thumb"))
				{
					pic.decrypt();
					thumbnailSet(pic);			
					return;
				}
			}
			
			// full search
			for(Picture pic : pictures)
			{
				if(pic.IsFile("full"))
				{
					pic.SetCurrentType("full");
					pic.decrypt();
					thumbnailSet(pic);			
					return;
				}
			}
		
	}

	/**
	 * Expects the first child of v and that child's first child to be ViewGroups. Returns true
	 * when no view on that second level is VISIBLE.
	 */
	private boolean isEmpty(ViewGroup v)
	{
		boolean empty = true;
		ViewGroup group = (ViewGroup) v.getChildAt(0);
		ViewGroup sub = (ViewGroup) group.getChildAt(0);
		for(int i = 0 ; i < sub.getChildCount() ; i++)
		{
			if(sub.getChildAt(i).getVisibility() == View.VISIBLE)
			{
				empty = false;
				break;
			}
		}
		return empty;
	}

	/**
	 * When the full picture was open, dismisses it and rebuilds it from the first picture, so the
	 * size fits the new display dimensions.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(fullOpen == false)
			return;
		
		if(full_picture_dialog != null)
			full_picture_dialog.dismiss();
		
		final Picture pict = contact.GetPictures().get(0);
		if((pict.getCurrentType().equalsIgnoreCase("full")) &&
				pict.IsFile("full"))
		{
			pict.decrypt();
			fullpictureSet(pict);
			return;
		}
	}

	/**
	 * Offers the same three actions as the toolbar.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, EDIT_CONTACT, 0, getString(R.string.qtn_edit_mnu));
	    menu.add(0, DELETE_CONTACT, 0, getString(R.string.qtn_delete));
	    menu.add(0, EXPORT_CONTACT, 0, getString(R.string.qtn_export));
	    
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * All three items depend on the "id" extra, so they are shown only when the intent has extras.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem edit = menu.findItem(EDIT_CONTACT);
		MenuItem delete = menu.findItem(DELETE_CONTACT);
		MenuItem export = menu.findItem(EXPORT_CONTACT);
		
		if (getIntent().getExtras() != null){
			edit.setVisible(true);
			delete.setVisible(true);
			export.setVisible(true);
		} else {
			edit.setVisible(false);
			delete.setVisible(false);
			export.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case EDIT_CONTACT:
				updateContact();
				break;
			case DELETE_CONTACT:
				deleteContact();
				break;
			case EXPORT_CONTACT:
				exportContact();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses the showDialog/onCreateDialog mechanism, under which Android creates the dialog once
	 * per id and reuses it. Yes deletes the contact named by the "id" extra through the router and
	 * closes the viewer.
	 */
	protected Dialog onCreateDialog(int id) {		
		switch(id){
			case DIALOG_DELETE_SINGLE:{
				return new AlertDialog.Builder(AddressbookContactViewer.this).
						setTitle(getResources().getString(R.string.qtn_delete)).
						setMessage(getString(R.string.deleteSelected)).
						setPositiveButton(GApp.instance.getString(R.string.qtn_G_TXT_YES), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								mItemId = getIntent().getExtras().getLong("id");
								addressbookRouter.delete(mItemId);
								
								finish();
							}
						}).
						setNegativeButton(GApp.instance.getString(R.string.qtn_G_TXT_NO), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								/*User clicked No */
							}
						}).
						create();
			}
				
		}
		return super.onCreateDialog(id);
	}
	private void deleteContact() {
		showDialog(DIALOG_DELETE_SINGLE);
	}
	
	/**
	 * Reads the raw row by id from the secure contact table and deserializes its header and
	 * details blobs into a new record. It writes the record as a vCard file, attaches the file to
	 * a new email and opens the composer. The viewer finishes whether or not the export succeeded.
	 */
	private void exportContact() {
		mItemId = getIntent().getExtras().getLong("id");
		// Load the 'container' for the secure binary file objects
		Cursor cursor = getContentResolver().query(DmeContact.SecureContact.CONTENT_URI, null,
				"_id=" + mItemId, null, null);
		
		Addressbook record = new Addressbook();
		
		// Load structure from secure storage
		if (cursor.moveToFirst()) {
			record.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			record.nativeId = cursor.getLong(cursor.getColumnIndex("nativeid"));
			record.hash = cursor.getString(cursor.getColumnIndex("hash"));
			
			// Load the properties
			ContactSerializer.readHeader(record, cursor.getBlob(cursor.getColumnIndex("header")));
			ContactSerializer.readDetails(record, cursor.getBlob(cursor.getColumnIndex("details")));
		}
		cursor.close();
		
		File tempFile = new File(SecureFileStore.getContactVcardsPath() + "/", vcardFileName(record));
		// The parent directory is created before the file is opened.
		SecureFileStore.createDirectory(tempFile.getParentFile() + "/");
		SecureFileStore localStore = new SecureFileStore();
		try {
			String vcard = VcardUtil.exportVcard(record);
			if (localStore.fileOpen(tempFile.getAbsolutePath(), 66)) {
				// getBytes uses the platform default charset, which is UTF-8 on Android. A -1
				// result from fileWrite means failure; the file is closed before the throw, and
				// the catch shows a failure toast.
				byte[] data = vcard.getBytes();
				if (localStore.fileWrite(data, data.length) == -1) {
					localStore.fileClose();
					throw new IOException("Cannot write to file");
				}										
				localStore.fileClose();
			} else {
				throw new IOException("Cannot open file");
			}
	
			Email email = new Email();
			
			ArrayList<Attachment> attachments = new ArrayList<Attachment>();
			attachments.add(Attachment.createAttachmentFromSecurePath(tempFile.getPath(), email.getDmeId(), email.parentType));
			
			email.setAttachments(attachments);
			email.subject = record.firstName + " " + record.lastName;
			
			EmailController emailCtrl = new EmailController(email, 2074);
			Intent emailIntent = new Intent(getBaseContext(), EmailComposerActivity.class);
			startActivity(emailIntent);
		} catch (IOException e) {
			DmeToast.makeText(this, GApp.instance.getString(R.string.qtn_export_failure)).show();
		}
		
		finish();
	}
	
	/**
	 * Replaces path separators so the name stays one path component, so "A/B" and "C" give "A_B
	 * C.vcf". Null names appear as the text "null".
	 */
	private static String vcardFileName(Addressbook record) {
		String name = record.firstName + " " + record.lastName + ".vcf";
		return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}
	
	/**
	 * Opens the editor with ACTION_EDIT, the contact id and secureFlag true, then closes this
	 * viewer.
	 */
	private void updateContact() {
		mItemId = getIntent().getExtras().getLong("id");
		
		Intent updateContact = new Intent(this, AddEditContactActivity.class);
		updateContact.setAction(Intent.ACTION_EDIT);
		updateContact.putExtra("id", mItemId);
		updateContact.putExtra("secureFlag",true);
		startActivity(updateContact);
		finish();

	}
	
	@SuppressWarnings("unused")
	private String getFormattedDate(String date) {
		Calendar c = DateTimeUtil.FORMATTER_START_DAY.parseToCalendar(date);
		// Calendar months start at 0, hence the +1. The result is month/day/year without zero
		// padding.
		return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.YEAR);
	}
	
	/**
	 * The View parameter is unused; this simply delegates to updateContact.
	 */
	public void onEditForm(View v)
	{
		updateContact();
	}
	
	@Override
	public boolean isSupported() 
	{
		return true;
	}	
	
}
