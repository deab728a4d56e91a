/*
 * Shows one email in a fragment, with its header, recipient bubbles, body and action buttons, and
 * sends taps on links, addresses and toolbar items on to other screens. onCreateView binds the
 * views and locks the body WebView down: no scripts, no file access and no network loads. onResume
 * calls update, which reads the selected index from the list controller. It loads that mail either
 * locally or on a worker thread from the server, and finalizeUpdate then fills the views from the
 * email field. The email field, detailsVisible and moreThanOneRecipient are shared state that the
 * reply, forward, details and flag handlers read, so finalizeUpdate must run before those handlers
 * are used. A local "mail_selected" broadcast, registered only between onResume and onPause, runs
 * update again.
 */
package dk.melvania.dme.android.email.viewer.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.addressbook.VoipApps;
import dk.melvania.dme.android.addressbook.ui.AddEditContactActivity;
import dk.melvania.dme.android.addressbook.ui.AddressbookSearchActivity;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.EmailImportance;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.MeetingRequestViewerActivity;
import dk.melvania.dme.android.email.folders.EmailFolder;
import dk.melvania.dme.android.email.folders.ui.fragments.EmailFolderSelectionDialogFragment;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.android.filebrowser.AttachmentsActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.android.ui.FlowLayout;
import dk.melvania.dme.connection.DmeGatewayClient;
import dk.melvania.dme.csl.GatewayClient;
import dk.melvania.dme.data.VoipProvider;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.GraphicsUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmailViewerFragment extends Fragment {

	private TextView txtDate;
	private TextView txtFrom;
	private TextView txtSubject;
	/**
	 * Gravity the subject view has in the layout. It is saved so finalizeUpdate can restore it
	 * after right-aligning a right-to-left subject.
	 */
	private int subjectGravity;
	public WebView txtBody;
	public TextView txtDownload;
	private ImageView attachmentClip;
	private ImageView attachmentPaper;
	private ImageView followUp;
	private TextView details;
	private TextView txtDelete;

    private EmailListController controller;
    private Email email;
	/**
	 * Flipped by onDetails and true while the recipient and priority rows are shown.
	 * finalizeUpdate presets it to the opposite of the wanted state, because onDetails flips it
	 * straight away.
	 */
	private boolean detailsVisible = false;
	/**
	 * True when reply-all should be offered. It is computed in finalizeUpdate and read by
	 * onReplyOrForward.
	 */
	public boolean moreThanOneRecipient;
	/**
	 * Set in finalizeUpdate to whether the button that downloads remote content in an HTML body is
	 * shown.
	 */
	private boolean displayDownloadNetworkResourcesButton = false;
	private View view;

	private TextView emptyList;
	private TextView txtMoveTo;
	private ImageView ecrypted_email;
	private ImageView signed_email;
	private TextView txtSentBy;
	private FlowLayout toContainer, ccContainer, bccContainer,
			importanceContainer;
	private View ccSeparator;
	private View bccSeparator;
	private View toSeparator;
	private View ImportanceSeparator;
	private ImageView imgPrev;
	private ImageView imgReply;
	private EmailViewerFooterFragment footer;
	public ScrollView scrollView;
	private TextView importance;
	/**
	 * Text scale factor of the display, overwritten in onCreateView. It is used as a percent
	 * multiplier for the WebView's initial scale, e.g. 1.5 gives 150.
	 */
	private double scaledDensity=1.5 ;
	private ImageView img_flag;
	private ImageView img_flaged;
	private TextView numberOfAttachments;
	/**
	 * While false, moveNext, movePrevious and onDelete reload or finish within this activity.
	 * onResume resets it to false.
	 */
	private boolean hasList=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This controller supplies the selected index and the list Email objects that update,
		// onAttachments, onClickToAddress and the move handlers read.
		controller = G.instance.getEmailListController();

	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.email_viewer_fragment, container,
				false);

		txtFrom = (TextView) view.findViewById(R.id.from);
		txtDate = (TextView) view.findViewById(R.id.date);
		txtSentBy = (TextView) view.findViewById(R.id.sentBy);
		toContainer = (FlowLayout) view.findViewById(R.id.to_container);
		ccContainer = (FlowLayout) view.findViewById(R.id.cc_container);
		bccContainer = (FlowLayout) view.findViewById(R.id.bcc_container);
		importanceContainer = (FlowLayout) view
				.findViewById(R.id.importance_container);
		toSeparator = view.findViewById(R.id.to_separator);
		ccSeparator = view.findViewById(R.id.cc_separator);
		bccSeparator = view.findViewById(R.id.bcc_separator);
		ImportanceSeparator = view.findViewById(R.id.importance_separator);
		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		details = (TextView) view.findViewById(R.id.details);
		importance = (TextView) view.findViewById(R.id.importance_label);
		txtSubject = (TextView) view.findViewById(R.id.subject);
		// Captured once, before any mail is shown, so it holds the layout's own value.
		subjectGravity = txtSubject.getGravity();
		txtBody = (WebView) view.findViewById(R.id.body);
		txtDownload = (TextView) view
				.findViewById(R.id.downloadNetworkResources);
		numberOfAttachments = (TextView) view.findViewById(R.id.numberOfAttachments);
		
		attachmentPaper = (ImageView) view
				.findViewById(R.id.attachment_paper);
		attachmentClip = (ImageView) view.findViewById(R.id.attachment_clip);
		followUp = (ImageView) view.findViewById(R.id.followUp);
		txtMoveTo = (TextView) view.findViewById(R.id.txtmoveto);
		txtDelete = (TextView) view.findViewById(R.id.txtdelete);
		
		signed_email = (ImageView) view.findViewById(R.id.signed_email);
		ecrypted_email = (ImageView) view.findViewById(R.id.ecrypted_email);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// scaledDensity includes the user's font-size preference, so the body zoom follows it.
		scaledDensity=metrics.scaledDensity;

		emptyList = (TextView) view.findViewById(android.R.id.empty);

		// Runs after the first layout, when details has a measured width. The sender line gets a
		// right margin equal to that width, so its text does not run under the details button. The
		// listener then removes itself so later layouts do not repeat the work.
		txtFrom.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						RelativeLayout.LayoutParams linedParams = (RelativeLayout.LayoutParams) details
								.getLayoutParams();

						int btnWidth = details.getMeasuredWidth();
						int detailsWidth = View.MeasureSpec.getSize(btnWidth);

						RelativeLayout.LayoutParams fromParams = (RelativeLayout.LayoutParams) txtFrom
								.getLayoutParams();

						fromParams.setMargins(
                                GraphicsUtil.dpsToPixels(3), 0, detailsWidth, 0);

						txtFrom.setLayoutParams(fromParams);

						txtFrom.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		// The body shows mail content, so scripts, storage, popups, saved form data, and file and
		// content access are all turned off. Network loads and network images stay blocked until
		// downloadResources lifts the block. Pinch zoom stays available, with the on-screen
		// controls hidden.
		WebSettings settings = txtBody.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptEnabled(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setAllowFileAccess(false);
		settings.setDatabaseEnabled(false);
		settings.setGeolocationEnabled(false);
		settings.setAppCacheEnabled(false);
		settings.setDomStorageEnabled(false);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setSupportMultipleWindows(false);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setBlockNetworkLoads(true);
		settings.setBlockNetworkImage(true);

		settings.setAllowContentAccess(false);
		settings.setDisplayZoomControls(false);
		settings.setAllowFileAccessFromFileURLs(false);

		details.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onDetails(v);
					}
				});

		txtFrom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickFromAddress(v);
			}
		});
		
		// Every link tapped in the body is handled here and true is returned, so the WebView
		// itself never navigates.
		txtBody.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("mailto:")) {
					Email email = new Email();
					email.recipients = url.substring("mailto:".length());

					try {
						email.recipients = URLDecoder.decode(email.recipients,
								"UTF-8");

					} catch (Exception e) {
						e.printStackTrace();
					}

					// The controller must be constructed with the draft and command 2029 before
					// the composer starts, since the composer intent carries no extras. This
					// activity then finishes.
					new EmailController(email, 2029);

					Intent intent = new Intent(getActivity(),
							EmailComposerActivity.class);
					startActivity(intent);
					getActivity().finish();
				}

				else if (url.startsWith("tel:") && G.instance.getSettings()
						.getGeneral().getVoipApps().getValue().length() > 0) {
					openVoipurl(url);
				} else {
					openUrl(url);
				}
				return true;
			}
			
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	             Log.e("DME", "Error code: " + errorCode + ". Description: " + description);
	             super.onReceivedError(view, errorCode, description, failingUrl);
	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	         
	            // Reapplies the density-based zoom after each load, e.g. scaledDensity 2.0 gives
	            // an initial scale of 200 percent.
	            view.setInitialScale((int) (100 * scaledDensity));
	        
	        }
		});

		attachmentClip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAttachments(v);
			}
		});

		txtMoveTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMoveToFolder(v);
			}
		});

		txtDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDelete(v);
			}
		});
		
	    // When copy and paste is not allowed, the long-press listener returns true. This consumes
	    // the gesture, so the WebView never starts text selection.
	    if (!G.instance.getSettings().getSecurity().getAllowCopyPasteFlag().getValue()) {
            txtBody.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

		// Must run after view is inflated, because it finds the toolbar and the header buttons
		// inside it.
		initToolBarmenu(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		hasList = false;
		int orientation = this.getResources().getConfiguration().orientation;
		if (hasList) {
			Log.i("ViewrFragment", "trace");
			Log.i("ViewrFragment", (String) this.getArguments().getCharSequence("FOLDER"));
			EmailSearchData sqd = ((EmailSearchData) getActivity().getIntent().getExtras().getParcelable("search_data"));
			Log.i("ViewrFragment", sqd.email);
			Log.i("ViewrFragment", sqd.text);
			Log.i("ViewrFragment", sqd.folderId);
			// if landscape
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				if (sqd.folderId.equals("3"))
					view.findViewById(R.id.header_button_compose_from_draft).setVisibility(View.VISIBLE);
				
			} else {
				if (sqd.folderId.equals("3")) {
					view.findViewById(R.id.header).setVisibility(View.VISIBLE);
					view.findViewById(R.id.header_button_compose_from_draft).setVisibility(View.VISIBLE);
				} else
					view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		} else {
			Log.i("ViewrFragment", "trace2");
			view.findViewById(R.id.header).setVisibility(View.GONE);
		}
		// update fills the views for the current selection first. The receiver is registered
		// afterwards, so later "mail_selected" broadcasts refresh the view while the fragment is
		// resumed.
		update();
		registerReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with registerReceivers in onResume, so the receiver is not left registered while
		// the fragment is paused.
		unregisterReceivers();
	}

	/**
	 * Offers one call entry per provider from VoipProvider.getVoipList, with the dialled number as
	 * the dialog title. Each entry is the call text, plus the app name in brackets when that name
	 * is non-empty, e.g. app name "X" gives call text followed by "(X)". The chosen index is
	 * looked up in a fresh getVoipList, so both lists must come back in the same order.
	 */
	private void openVoipurl(String url) {
		ArrayList<String> applistnames = new ArrayList<String>();

		ArrayList<VoipApps> applist = new VoipProvider().getVoipList();

		VoipApps voipapp;
		for (int i = 0; i < applist.size(); i++) {
			voipapp = applist.get(i);

			String applistname = getString(R.string.qtn_txt_make_phone_call);
			
			if ((voipapp.getappname()).length() > 0) {
				applistname += "(" + voipapp.getappname() + ")";
			}

			applistnames.add(applistname);
		}

		final String[] list = applistnames.toArray(new String[] {});

		G.instance.getUserNotification().displayChoiceList(getActivity(),
				url.substring("tel:".length()), list,
				new DmeOnClickListener() {

					@Override
					public void onClick(Object source, int selectedIndex) {
						VoipApps voipapp = new VoipProvider().getVoipList()
								.get(selectedIndex);
						VoipProvider.callVoipApplication(voipapp,
								url.substring("tel:".length()),
								getActivity());
					}
				});

	}

	/**
	 * Chooses where a link opens from three routes: openUrlInAppBox when both app-box flags are
	 * on, the "ssg+"-prefixed scheme when allowed and some activity resolves it, and any app
	 * resolving the plain URL when allowed. If exactly one route is available it opens directly.
	 * With no route a warning names the first cause found, and with two or more a chooser appears.
	 * Encrypted mail, when S/MIME links are not allowed, only shows a warning.
	 */
	private void openUrl(final String url) {
		boolean encrypted = false;

		boolean allowAppbox = G.instance.getSettings().getGeneral()
				.getAppBoxEnabled().getValue()
				&& G.instance.getSettings().getEmail().getAllowLinksAppBox()
						.getValue();
		// The "ssg+" intent is only probed here. An empty result disables that route even when the
		// setting allows it.
		List<ResolveInfo> ssbBrowsers = getActivity().getPackageManager()
				.queryIntentActivities(
                        new Intent(Intent.ACTION_VIEW, Uri
                                .parse("ssg+"
                                        + url)), PackageManager.MATCH_DEFAULT_ONLY);
		boolean allowSSB = G.instance.getSettings().getEmail()
				.getAllowLinksSSA().getValue()
				&& !ssbBrowsers.isEmpty();
		List<ResolveInfo> otherBrowsers = getActivity().getPackageManager()
				.queryIntentActivities(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
						PackageManager.MATCH_DEFAULT_ONLY);
		boolean allowOther = G.instance.getSettings().getEmail()
				.getAllowLinksOther().getValue()
				&& !otherBrowsers.isEmpty();
		// Checked before any route, so it wins even when routes are available.
		encrypted = G.instance.getSettings().getEmail().getAllowLinksSMIME()
				.getValue() == false
				&& email.encrypted;

		if (encrypted) {
			DmeToast.makeText(
					getActivity(),
					getString(R.string.qtn_R_LTEXT_WARNING) + "\n"
							+ getString(R.string.LinksMayNotOpen)).show();
		} else {
			// E.g. with only allowOther true, the external browser opens with no prompt.
			if (allowAppbox && !allowSSB && !allowOther) {
				openUrlInAppBox(url);
			} else if (!allowAppbox && allowSSB && !allowOther) {
				openUrlInSolitonSecureBrowser(url);
			} else if (!allowAppbox && !allowSSB && allowOther) {
				openUrlInExternalBrowser(url);
			} else if (!allowAppbox && !allowSSB && !allowOther) {
				if (G.instance.getSettings().getEmail()
						.getAllowLinksAppBox().getValue()
						&& !G.instance.getSettings().getGeneral()
								.getAppBoxEnabled().getValue()) {
					DmeToast.makeText(
							getActivity(),
							getString(R.string.qtn_R_LTEXT_WARNING)
									+ "\n"
									+ getString(R.string.LinksMayOpenButAppBoxDisabled))
							.show();
				} else if (G.instance.getSettings().getEmail()
						.getAllowLinksSSA().getValue()
						&& ssbBrowsers.isEmpty()) {
					DmeToast.makeText(
							getActivity(),
							getString(R.string.qtn_R_LTEXT_WARNING)
									+ "\n"
									+ getString(R.string.LinksMayOpenButSSBNotInstalled))
							.show();
				} else if (G.instance.getSettings().getEmail()
						.getAllowLinksOther().getValue()
						&& otherBrowsers.isEmpty()) {
					DmeToast.makeText(
							getActivity(),
							getString(R.string.qtn_R_LTEXT_WARNING)
									+ "\n"
									+ getString(R.string.LinksMayOpenButNoBrowserInstalled))
							.show();
				} else {
					DmeToast.makeText(
							getActivity(),
							getString(R.string.qtn_R_LTEXT_WARNING)
									+ "\n"
									+ getString(R.string.LinksMayNotOpen))
							.show();
				}
			} else {
				// Two or more routes are available. Labels are added in a fixed order, and the
				// tapped label is matched back by string, so each route needs a distinct label.
				List<String> actions = new ArrayList<String>();
				if (allowAppbox) {
					actions.add(getString(R.string.AppBox));
				}
				if (allowSSB) {
					actions.add(getString(R.string.SolitonSecureBrowser));
				}
				if (allowOther) {
					actions.add(getString(R.string.ExternalBrowser));
				}
				final String[] actionList = actions.toArray(new String[] {});
				G.instance.getUserNotification().displayChoiceList(getActivity(),
						getString(R.string.OpenWith), actionList,
						new DmeOnClickListener() {

							@Override
							public void onClick(Object source, int selectedIndex) {
								if (getString(R.string.AppBox)
										.equals(actionList[selectedIndex])) {
									openUrlInAppBox(url);
								} else if (getString(R.string.SolitonSecureBrowser)
										.equals(actionList[selectedIndex])) {
									openUrlInSolitonSecureBrowser(url);
								} else if (getString(R.string.ExternalBrowser)
										.equals(actionList[selectedIndex])) {
									openUrlInExternalBrowser(url);
								}
							}
						});
			}
		}
	}

	/**
	 * Hands the URL to DmeGatewayClient.startAppBox, using the current activity that GApp.instance
	 * reports rather than this fragment's activity.
	 */
	private void openUrlInAppBox(String url) {
		GatewayClient.getInstance().shouldAutolaunchLinkBrowser();
		DmeGatewayClient.getInstance().startAppBox(
				GApp.instance.getCurrentActivity(), url);
	}

	/**
	 * Prefixes the URL with "ssg+" so only an app registered for that scheme handles it. openUrl
	 * checked beforehand that such an app exists.
	 */
	private void openUrlInSolitonSecureBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ssg+" + url));
		this.startActivity(intent);
	}

	private void openUrlInExternalBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		this.startActivity(intent);
	}

	private void registerReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onUpdate, new IntentFilter("mail_selected"));
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				onUpdate);
	}

	/**
	 * Refreshes on each "mail_selected" broadcast. isAdded guards against a broadcast that arrives
	 * after the fragment has left its activity, when resources and the activity are not available.
	 */
	private BroadcastReceiver onUpdate = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded())
				update();
		}
	};

	/**
	 * Either hides the mail (INVISIBLE, so it keeps its space) and shows the no-mails text, or the
	 * reverse.
	 */
	private void setEmptyMessage(boolean isEmpty) {
		scrollView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);

		emptyList.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		emptyList.setText(getResources().getString(
				R.string.qtn_G_TXT_NO_MAILS));
	}

	/**
	 * Binds the toolbar menu and the header image buttons. One shared click listener dispatches on
	 * view id, so a new button needs both a case in that switch and a setOnClickListener call
	 * below it.
	 */
	private void initToolBarmenu(View v) {
		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);

		toolbar.inflateMenu(R.menu.email_view_menu);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.menu_mail_add_address) {

					// The contact is named from the sender. When the first and last names derived
					// from the address are equal, that value becomes the company name instead. The
					// contact is inserted under the contact security mode setting, and a toast
					// reports one contact added.
					Addressbook contact = new Addressbook();

					String firstname = Addressbook.getFirstnameFromEmail(email.sender);
					String lastname = Addressbook.getLastnameFromEmail(email.sender);
					if (firstname.equals(lastname)) {
						contact.companyName = firstname;
					} else {
						contact.firstName = firstname;
						contact.lastName = lastname;
					}

					// The raw sender string, not a parsed address, is stored as the contact's
					// email.
					contact.emailAddr = email.sender;
					GApp.instance.getInjector().getInstance(AddressbookRouter.class).insert(G.instance
							.getSettings().getContact().getSecurityMode()
							.getValue(), contact);

					DmeToast.makeText(
							getActivity(),
							GApp.instance.getString(
									R.string.qtn_G_TXT_CONTACTS_ADDED, 1))
							.show();

				} else if (itemId == R.id.menu_details) {
					onMailDetails();
				} else if (itemId == R.id.menu_quick_reply) {
					// The reply the Email.QuickReply setting names (EmailController, 2028).
					onReply(2028);
				}
				return true;
			}
		});

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.reply_mark:
					onReplyOrForward(v);
					break;
				case R.id.btnPrev:
					getActivity().finish();
					break;

				// The flag icons swap first, then followUpEmail stores the new state. btnFlag and
				// btnFlaged are never visible together.
				case R.id.btnFlag:
					setflaged_visibly(true);
					G.instance.getEmailProvider().followUpEmail(email, true);
					break;

				case R.id.btnFlaged:
					setflaged_visibly(false);
					G.instance.getEmailProvider().followUpEmail(email, false);
					break;

				default:
					break;
				}
			}
		};

		imgReply = (ImageView) v.findViewById(R.id.reply_mark);
		imgReply.setOnClickListener(onClick);

		imgPrev = (ImageView) v.findViewById(R.id.btnPrev);
		imgPrev.setOnClickListener(onClick);
		
		img_flag = (ImageView) v.findViewById(R.id.btnFlag);
		img_flag.setOnClickListener(onClick);
		img_flaged = (ImageView) v.findViewById(R.id.btnFlaged);
		img_flaged.setOnClickListener(onClick);
		
		// When the hosting activity has a swipe_refresh_layout, the back arrow is hidden but keeps
		// its space.
		if ((getActivity().findViewById(R.id.swipe_refresh_layout)!=null))
				imgPrev.setVisibility(View.INVISIBLE);	
	}

    /**
     * Shows exactly one of the two flag buttons: btnFlaged when flagged, btnFlag otherwise.
     */
    private void setflaged_visibly(boolean isflagged){
        if (isflagged){
            img_flaged.setVisibility(View.VISIBLE);
            img_flag.setVisibility(View.GONE);
        }
        else{
        	 img_flaged.setVisibility(View.GONE);
             img_flag.setVisibility(View.VISIBLE);
        }
    }


	/**
	 * Shows a cancellable spinner, then loads the mail by id on a new thread, using the search
	 * data's server flag, and writes the result straight into email. A failure is only printed and
	 * leaves email as it was. Either way the dialog is dismissed, and finalizeUpdateUi moves the
	 * view work back to the main thread.
	 */
	private void searchOnServer(final String id) {
		final ProgressDialog progress = ProgressDialog
				.show(getActivity(), GApp.instance
						.getString(R.string.LoadingMsg), GApp.instance
						.getString(R.string.qtn_G_DOWNLOADING_MSG), true);
		progress.setCancelable(true);
		final EmailViewerFragment evf = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					evf.email = EmailController.load(id,
							controller.getSearchData().searchOnServer);
				} catch (Exception e) {
					e.printStackTrace();
				}
				progress.dismiss();
				finalizeUpdateUi();
			}
		}).start();
	}

	/**
	 * Called from worker threads. It returns when the fragment has no activity. It checks isAdded
	 * again on the UI thread, since the fragment may detach between posting the runnable and
	 * running it.
	 */
	private void finalizeUpdateUi() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded())
					finalizeUpdate();
			}
		});

	}

	/**
	 * Fills the views from email and does nothing when email is null. It also sets
	 * EmailController.instance.item to this mail, creating the controller with command 2029 if
	 * none exists. onMailDetails and onForward read that item.
	 */
	private void finalizeUpdate() {
		if (email != null) {
			if (EmailController.instance == null) {
				new EmailController(email, 2029);
			} else {
				EmailController.instance.item = email;
			}
			// Because onDetails flips the flag, this preset shows the details for mail outside the
			// sent folder and hides them for sent mail.
			detailsVisible = !email.isInSentFolder();
			onDetails(null);
			
			moreThanOneRecipient = email.getRecipientCount() > 1
					|| email.hasCC();

			if (!moreThanOneRecipient) {
				moreThanOneRecipient = true;
				for (final String emailAddress : StringUtil
						.splitEmails(G.instance.getSettings().getGeneral()
								.getCollaborationUserEmail().getValue())) {
					if (email.recipients.equalsIgnoreCase(emailAddress)
							|| email.recipients.contains("<" + emailAddress
									+ ">")
							|| email.recipients.contains("(" + emailAddress
									+ ")")) {
						moreThanOneRecipient = false;
						break;
					}
				}
			}

			if (email.signed && !email.verified) {
				DmeToast.makeText(
						getActivity(),
						getString(R.string.qtn_R_LTEXT_WARNING) + "\n"
								+ getString(R.string.qtn_signature_error_msg))
						.show();
			}

			// A non-empty sentBy shows both addresses: the from line reads sentBy, the sent-by
			// text, then sender, and its tag holds sentBy for onClickFromAddress. Otherwise the
			// tag holds sender and the sent-by line is hidden.
			if (!"".equals(email.sentBy)) {
				txtSentBy.setText(getString(R.string.qtn_G_TXT_SENT_BY) + " "
						+ Email.prettifyEmailAddress(email.sender));

				txtFrom.setText(Email.prettifyEmailAddress(email.sentBy) + " "
						+ getString(R.string.qtn_G_TXT_SENT_BY)
						+ " " + Email.prettifyEmailAddress(email.sender));
				txtFrom.setTag(email.sentBy);

				txtSentBy.setVisibility(View.VISIBLE);
			} else {
				txtFrom.setText(Email.prettifyEmailAddress(email.sender));
				txtFrom.setTag(email.sender);
				txtSentBy.setVisibility(View.GONE);
			}
			// Fill container (FlowLayout) with TextView for each participant in
			// To
			fillContainerWithEmails(toContainer, email.recipients);

			// Fill container (FlowLayout) with TextView for each participant in
			// CC
			fillContainerWithEmails(ccContainer, email.cc);

			// Fill container (FlowLayout) with TextView for each participant in
			// BCC
			fillContainerWithEmails(bccContainer, email.bcc);

			// Unknown importance values show as Normal here. The subject colouring below sets a
			// colour only for the three named values.
			String importanceString = "";
			switch (email.importance) {
			case EmailImportance.HIGH:
				importanceString = getResources().getString(R.string.High);
				break;
			case EmailImportance.LOW:
				importanceString = getResources().getString(R.string.Low);
				break;
			default:
				importanceString = getResources().getString(R.string.Normal);
			}
			this.importance.setText(getResources().getString(R.string.Priority)
					+ ": " + importanceString);

			txtSubject.setText(email.subject);
			if (email.importance == EmailImportance.NORMAL) {
				txtSubject.setTextColor(getResources().getColor(
						R.color.email_subject));
			} else if (email.importance == EmailImportance.HIGH) {
				// High importance also prefixes the subject with "! ", and the right-to-left check
				// below sees the prefixed text.
				txtSubject.setText("! " + email.subject);
				txtSubject.setTextColor(getResources().getColor(
						R.color.dark_red));
			} else if (email.importance == EmailImportance.LOW) {
				txtSubject.setTextColor(getResources().getColor(
						R.color.grey));
			}
			// Right-to-left subjects align right. Otherwise the saved layout gravity is restored,
			// since the same view is reused for the next mail.
			if (StringUtil.containsRTLCharacters(txtSubject.getText()
					.toString())) {
				txtSubject.setGravity(Gravity.RIGHT);
			} else {
				txtSubject.setGravity(subjectGravity);
			}
			txtDate.setText(DateTimeUtil.getFriendlyDate(
					txtDate.getContext(), email.sentDate, true, true));

			

			// HTML is used only when it is present and the build allows HTML content. Network
			// loads are blocked again for each mail, so an earlier downloadResources call does not
			// carry over to this one.
			if (!StringUtil.isNullOrEmpty(email.htmlBody) && DmeBuildInfo.isCanUseHtmlContent()) {

				String htmlCode = Email.replaceBody(email.htmlBody);
				WebSettings settings = txtBody.getSettings();
				settings.setBlockNetworkLoads(true);
				settings.setBlockNetworkImage(true);
				txtBody.loadDataWithBaseURL(null, htmlCode,
						"text/html", "UTF-8", null);
				// The download button appears only when remote content is allowed, the HTML
				// references network resources and images are still blocked. For encrypted mail,
				// the encrypted-HTML setting must also allow it.
				displayDownloadNetworkResourcesButton = G.instance
						.getSettings().getEmail()
						.getAllowExternalResourcesInHtml().getValue()
						&& StringUtil.containsNetworkResources(htmlCode)
						&& settings.getBlockNetworkImage()
						&& (!email.encrypted || (email.encrypted && G.instance
								.getSettings().getEmail()
								.getAllowExternalResourcesInEncryptedHtml()
								.getValue()));

				txtDownload.setVisibility(displayDownloadNetworkResourcesButton ? View.VISIBLE
						: View.GONE);
			} else {

				// Plain text is linkified for web, email, phone and map links and converted to
				// HTML. Its links then reach shouldOverrideUrlLoading the same way HTML links do.
				String htmlCode = email.body;
				SpannableString spannableHtml = new SpannableString(htmlCode);
				Linkify.addLinks(spannableHtml, Linkify.ALL);
				txtBody.loadDataWithBaseURL(null,
						Html.toHtml(spannableHtml), "text/html", "UTF-8", null);
			}

			// The clip, paper and count views share one visibility. The count text is set even
			// when it is hidden.
			int typeBitmap = View.VISIBLE;
			if (!email.hasAttachments()) {
				typeBitmap = View.GONE;
			}
			attachmentPaper.setVisibility(typeBitmap);
			attachmentClip.setVisibility(typeBitmap);
			
			numberOfAttachments.setVisibility(typeBitmap);
			numberOfAttachments.setText("" + email.getNumberOfAttachments());
            setflaged_visibly(email.followUp );
			
			if(email.signed ) {
				signed_email.setVisibility(View.VISIBLE);
			} else {
				signed_email.setVisibility(View.GONE);
			}

			if(email.encrypted) { 
				ecrypted_email.setVisibility(View.VISIBLE);
			} else {
				ecrypted_email.setVisibility(View.GONE);
			}
			
			// Each new mail starts scrolled to the top. Delete is disabled when the folder id is
			// "7".
			scrollView.scrollTo(0,0);
			txtDelete.setEnabled(!email.folderID.equals("7"));

		}
	}

	/**
	 * A negative selected index means there is nothing to show, so the empty message replaces the
	 * mail. Otherwise the selected list item is reloaded by its id, and finalizeUpdate runs only
	 * if a mail was found.
	 */
	private void update() {
		// Error handling. Email activity were started with invalid selected
        // mail index
		if (controller.getselectedMailIndex() < 0) {
			setEmptyMessage(true);
			return;
		} else {
			setEmptyMessage(false);
		}

		// Get DmeId of the email displayed
		Email item = controller.getEmail(controller.getselectedMailIndex());

		if (item != null) {
			if (controller.getSearchData().searchOnServer) {
				// The server path returns at once. finalizeUpdate runs later through
				// finalizeUpdateUi.
				searchOnServer(item.getDmeId());
			} else {
				email = G.instance.getEmailProvider().loadById(item.getDmeId());
				if (email != null) {
					finalizeUpdate();
				}
			}
		}
	}

	/**
	 * Fill container (FlowLayout) with TextView's for each email address.
	 * @param container where TextView's will be added    
	 * @param emails - comma separated email addresses.
	 */
	private void fillContainerWithEmails(final ViewGroup container,
			String emails) {
		// Remove all participants views except label at beginning of this
		// container. Label is TextView at position 0.
		if (container.getChildCount() > 1) {
			// Child 0 is the label. Everything after it holds the previous mail's bubbles.
			container.removeViews(1, container.getChildCount() - 1);
		}

		// Computed once and shared by every bubble.
		final int padding = GraphicsUtil.dpsToPixels(4);

		// Get Activity assigned to this Fragment
		Activity activity = getActivity();
		// New views need a Context. With no activity, the container is left holding only its
		// label.
		if (activity == null)
			return;

		List<String> list = Arrays.asList(StringUtil.splitEmails(emails));

		for (String address : list) {
			// Blank entries, e.g. from a trailing comma, get no bubble.
			if (!"".equals(address.trim())) {
				TextView participant = new TextView(activity);
				participant
						.setText(Email.prettifyEmailAddress(address.trim()));
				participant.setBackgroundResource(R.drawable.email_bubble); 

				participant.setTextAppearance(activity,
						android.R.style.TextAppearance_Small);
				participant.setTextColor(Color.BLACK);

				// Set arrow displayed after text
				participant.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, R.drawable.names_arrow, 0);

				participant.setPadding(padding, padding, padding, padding);

				// The handler is given the container, so onClickToAddress knows which raw field to
				// search: To, CC or BCC.
				participant.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickToAddress(v, container);
					}
				});

				container.addView(participant);
			}
		}

	}

	/**
	 * Resolves a tapped bubble to an address. The bubble text is searched for in the raw field,
	 * the rest of the field after it is kept, and the first "<...>" in that rest is taken if it
	 * comes before the next comma; otherwise the bubble text itself is used. For CC
	 * "Name <a@b>, Other <c@d>", tapping "Name" yields "a@b". Any exception is only printed.
	 */
	private void onClickToAddress(View v, ViewGroup to) {
		try {
			String recipient = ((TextView) v).getText().toString().trim();

			// The mail is read again from the list controller, not from email, so the raw fields
			// searched are the list item's.
			Email email = controller
					.getEmail(controller.getselectedMailIndex());

			String emailstring;
			if (to == toContainer) {
				emailstring = email.recipients;
			} else if (to == ccContainer) {
				emailstring = email.cc;
			} else {
				emailstring = email.bcc;
			}
			int index = emailstring.indexOf(recipient);

			// A match at position 0, or no match (-1), leaves the whole field. The first bracketed
			// address in it is then taken, subject to the comma check below.
			if (index > 0) {
				emailstring = emailstring.substring(index + recipient.length());
			}

			int s = emailstring.indexOf("<");
			int e = emailstring.indexOf(">");
			int c = emailstring.indexOf(",");

			// Both brackets must appear after position 0 and before the next comma; otherwise
			// the tapped bubble text is used.
			if (s > 0 && e > 0 && (c < 0 || s < c)) {
				emailstring = emailstring.substring(s + 1, e);
			} else {
				emailstring = recipient;
			}
			ChoiseList(emailstring);
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void onClickFromAddress(View v) {
		try {
			String senderstring = ((TextView) v).getText().toString();

			Object sendertag = v.getTag();
			if (sendertag != null)
				senderstring = (String) sendertag;

			int s = senderstring.indexOf("<");
			int e = senderstring.indexOf(">");

			if (s > 0 && e > 0) {
				senderstring = (senderstring.substring(s + 1, e));
			}
			ChoiseList(senderstring);
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Offers add-to-contacts or an address-book search for one address, with the address as the
	 * dialog title. Either choice passes the address as the "offmail" extra and finishes this
	 * activity. The option order must match the switch indexes.
	 */
	private void ChoiseList(final String finalemail) {
		String[] list = new String[] {
				getString(R.string.qtn_txt_add_to_contacts),
				getString(R.string.qtn_GAB_SEARCH) };

		G.instance.getUserNotification().displayChoiceList(
                getActivity(),
				finalemail,
				list,
				new dk.melvania.dme.ui.DmeOnClickListener() {
					@Override
					public void onClick(Object source, int selectedIndex) {
						switch (selectedIndex) {
						case 0:
							Intent intent = new Intent(EmailViewerFragment.this.getActivity(),
                                    AddEditContactActivity.class);
							intent.setAction(Intent.ACTION_INSERT);
							intent.putExtra("secureFlag", true);
							intent.putExtra("offmail", finalemail);
							EmailViewerFragment.this.startActivity(intent);
							EmailViewerFragment.this.getActivity().finish();
							break;
						case 1:
							Intent i = new Intent(EmailViewerFragment.this.getActivity(),
                                    AddressbookSearchActivity.class);
							i.putExtra("offmail", finalemail);
							EmailViewerFragment.this.startActivity(i);
							EmailViewerFragment.this.getActivity().finish();
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Toggles the detail rows, and the button reads hide while they are shown. Rows whose field is
	 * the empty string stay GONE in both states, while the priority rows always follow the toggle.
	 * It reads email, so its first call comes from finalizeUpdate.
	 */
	public void onDetails(View dmeView) {
		int visibility = detailsVisible ? View.GONE : View.VISIBLE;
		details.setText(detailsVisible ? R.string.qtn_DETAILS
				: R.string.qtn_G_TXT_HIDE);
		detailsVisible = !detailsVisible;

		toContainer.setVisibility("".equals(email.recipients) ? View.GONE
				: visibility);
		toSeparator.setVisibility("".equals(email.recipients) ? View.GONE
				: visibility);
		ccContainer.setVisibility("".equals(email.cc) ? View.GONE : visibility);
		ccSeparator.setVisibility("".equals(email.cc) ? View.GONE : visibility);
		bccContainer.setVisibility("".equals(email.bcc) ? View.GONE
				: visibility);
		bccSeparator.setVisibility("".equals(email.bcc) ? View.GONE
				: visibility);

		importanceContainer.setVisibility(visibility);
		ImportanceSeparator.setVisibility(visibility);
	}

	/**
	 * Builds a text summary from EmailController.instance.item, the mail finalizeUpdate stored
	 * last. Optional signed, encrypted and high-importance lines come first, with a blank line
	 * only if any of them appeared. Sender, date and To follow. The OK button only closes the
	 * dialog.
	 */
	protected void onMailDetails() {
		Email details = EmailController.instance.item;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.qtn_message_details);

		String message = "";

		message += details.signed ? (GApp.instance
				.getString(R.string.qtn_txt_signed) + "\n") : "";
		message += details.encrypted ? (GApp.instance
				.getString(R.string.qtn_txt_encrypted) + "\n") : "";
		message += details.importance == EmailImportance.HIGH ? (GApp.instance
				.getString(R.string.qtn_high_importance) + "\n") : "";

		message += (!message.equals("")) ? "\n" : "";

		message += GApp.instance.getString(R.string.qtn_G_TXT_SENT_BY)
				+ ": " + details.sender + "\n";

		message += DateTimeUtil.getFriendlyDate(getContext(), details.sentDate,
				true, true) + "\n";

		message += GApp.instance.getString(R.string.qtn_G_LBL_TO) + ": "
				+ details.recipients;

		builder.setMessage(message);

		builder.setCancelable(true);

		builder.setNeutralButton(R.string.qtn_G_TXT_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		builder.create().show();
	}

	/**
	 * Lifts the block on remote content that onCreateView and finalizeUpdate set, and hides its
	 * button. finalizeUpdate sets the block again for the next mail.
	 */
	public void downloadResources(View v) {
		txtDownload.setVisibility(View.GONE);
		WebSettings settings = txtBody.getSettings();
		// setBlockNetworkLoads is available from API level 8, so older levels can only unblock
		// images.
		if (Build.VERSION.SDK_INT >= 8) {
			settings.setBlockNetworkLoads(false);
			settings.setBlockNetworkImage(false);
		} else {
			// Allow loading of images; there's no separate flag for images in
			// this version of Android.
			// This doesn't allow downloading other network resources such as
			// stylesheets, but that is
			// an acceptable compromise for this old version of Android.
			settings.setBlockNetworkImage(false);
		}
	}

	/**
	 * Flips the follow-up flag on the email object. It sends command 2048 when the flag is now set
	 * and 2049 when cleared, then shows or hides the follow-up icon to match.
	 */
	public void onFollowUp() {
		email.followUp = !email.followUp;

		if (email.followUp) {
			G.instance.getCommandHandler().invokeCommandFromUI(
                    2048);
		} else {
			G.instance.getCommandHandler().invokeCommandFromUI(
                    2049);
		}

		followUp.setVisibility(email.followUp ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens the attachments screen unless the mail's folder is not synced. Folder ids "0" to "5"
	 * skip the check. Any other folder counts as unsynced when it has its own settings with sync
	 * off, or uses the defaults while the default include-in-sync setting is off; then only a
	 * toast appears. Exceptions during the check are printed and the screen opens anyway.
	 */
	public void onAttachments(View v) {

		try {
			Email item = controller.getEmail(controller.getselectedMailIndex());

			if (item != null) {

				EmailFolder folder = G.instance.getEmailFolderProvider()
						.loadById(item.folderID);

				// the default folders always use the default settings;
                // for all other folders, use default if flag is checked
				if (item.folderID.equals("1")
						|| item.folderID.equals("2")
						|| item.folderID.equals("3")
						|| item.folderID.equals("4")
						|| item.folderID.equals("5")
						|| item.folderID.equals("0")) {
					// The folder is always synced, nothing to do
				} else if ((folder.useDefaultSettings == false && folder.includedInSync == false)
						|| ((folder.useDefaultSettings == true && !G.instance
								.getSettings().getEmailFolder()
								.getIncludeInSync().getValue()))) {
					// if we are not syncing this folder display warning and
					// don't open the attachments
					DmeToast.makeText(
							getActivity(),
							getString(R.string.folderSyncDisabledMsg),
							false).show();
					return;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The extras give item type 1 and a read-only view, and no mail id is passed.
		Intent intent = new Intent(getActivity(), AttachmentsActivity.class);
		intent.putExtra("item_type", 1);
		intent.putExtra("editable", false);
		startActivity(intent);
	}

	/**
	 * Shows the folder picker dialog under the tag "get_folder_dialog". The move itself is not
	 * started here.
	 */
	public void onMoveToFolder(final View v) {
		EmailFolderSelectionDialogFragment moveToFolderDialog = new EmailFolderSelectionDialogFragment();

		moveToFolderDialog.show(getFragmentManager(), "get_folder_dialog");

	}

	/**
	 * Builds the choices in this order: Reply, Reply with attachments, Reply all and its
	 * attachment variant (only when moreThanOneRecipient), Forward, then Forward with attachments.
	 * Attachment entries appear only if the mail has attachments. The chosen label is matched back
	 * by string to command 2022, 2075, 2023 or 2076, or to onForward.
	 */
	public void onReplyOrForward(View v) {
		List<String> actions = new ArrayList<String>();
		actions.add(getString(R.string.qtn_G_TXT_REPLY));
		if (email.hasAttachments()) {
			actions.add(getString(R.string.ReplyWithAttachments));
		}

		if (moreThanOneRecipient) {
			actions.add(getString(R.string.qtn_G_TXT_REPLY_ALL));
			if (email.hasAttachments()) {
				actions.add(getString(R.string.ReplyToAllWithAttachments));
			}
		}

		actions.add(getString(R.string.qtn_forward));
		if (email.hasAttachments()) {
			actions.add(getString(R.string.ForwardWithAttachments));
		}

		final String[] actionList = actions.toArray(new String[] {});

		G.instance.getUserNotification().displayChoiceList(
                getActivity(), email.subject, actionList,
				new DmeOnClickListener() {

					@Override
					public void onClick(Object source, int selectedIndex) {
						if (getString(R.string.qtn_G_TXT_REPLY).equals(
								actionList[selectedIndex])) {
							onReply(2022);
						} else if (getString(R.string.qtn_G_TXT_REPLY_ALL)
								.equals(actionList[selectedIndex])) {
							onReply(2023);
						} else if (getString(R.string.qtn_forward).equals(
								actionList[selectedIndex])) {
							onForward(false);
						} else if (getString(R.string.ForwardWithAttachments)
								.equals(actionList[selectedIndex])) {
							onForward(true);
						} else if (getString(R.string.ReplyWithAttachments)
								.equals(actionList[selectedIndex])) {
							onReply(2075);
						} else if (getString(
								R.string.ReplyToAllWithAttachments).equals(
								actionList[selectedIndex])) {
							onReply(2076);
						}
					}

				}
		);
	}

	/**
	 * Constructs EmailController for the current mail with the given command before starting the
	 * composer, which gets no extras. The viewer is finished only when the host is an
	 * EmailViewerActivity.
	 */
	protected void onReply(int commandId) {
		new EmailController(email, commandId);
		Intent intent = new Intent(getActivity(), EmailComposerActivity.class);
		startActivity(intent);
		if(getActivity() instanceof EmailViewerActivity) {
			getActivity().finish();
		}
	}

	/**
	 * Uses command 2057. Without attachments, it replaces the attachment list on
	 * EmailController.instance.item with an empty one, which relies on the constructor call just
	 * before having set instance.
	 */
	public void onForward(boolean forwardWithAttachments) {
		new EmailController(email, 2057);
		if (!forwardWithAttachments) {
			EmailController.instance.item.setAttachments(new ArrayList<>());
		}

		Intent intent = new Intent(getActivity(), EmailComposerActivity.class);
		startActivity(intent);
		if(getActivity() instanceof EmailViewerActivity) {
			getActivity().finish();
		}
	}

	/**
	 * Moves toward lower indexes. E.g. index 3 selects 2, marks the selection read and reloads in
	 * place; at index 0 the activity finishes instead.
	 */
	public void moveNext(View v) {
		int index = controller.getselectedMailIndex();
		if (index > 0) {
			controller.setSelectedMailIndex(index - 1);
			controller.setReadMarkForSelectedEmails(true);
			if (!hasList)
				openNextOrPrevious();
		} else {
			if (!hasList)
				getActivity().finish();
		}
	}

	/**
	 * Moves toward higher indexes, bounded by getEmailCount() - 1. E.g. with 5 mails, index 2
	 * selects 3, and index 4 finishes the activity.
	 */
	public void movePrevious(View v) {
		int index = controller.getselectedMailIndex();
		if (controller.getEmailCount() - 1 > index) {
			controller.setSelectedMailIndex(index + 1);
			controller.setReadMarkForSelectedEmails(true);
			if (!hasList)
				openNextOrPrevious();
		} else {
			if (!hasList)
				getActivity().finish();
		}
	}

	/**
	 * Loads the newly selected mail; server loads run on a worker thread. A meeting
	 * request is handed to the meeting viewer and this activity finishes.
	 */
	private void openNextOrPrevious() {
		Email tempMail = controller.getEmail(controller.getselectedMailIndex());

		// A missing list entry, or one flagged isNull, leaves the current view unchanged.
		if (tempMail == null || tempMail.isNull) {
			Log.e("EmailViewerFragment", "openNextOrPrevious() temp mail is null");
			return;
		}
		
		if (G.instance.getEmailListController().getSearchData().searchOnServer) {
			final String id = tempMail.getDmeId();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Loaded off the UI thread. The result is applied on the UI thread only while
					// the fragment is still added.
					final Email loaded = EmailController.load(id, controller
							.getSearchData().searchOnServer);
					Activity activity = getActivity();
					if (activity == null)
						return;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isAdded())
								return;
							email = loaded;
							showNextOrPrevious();
						}
					});
				}
			}).start();
			// Returns here so showNextOrPrevious runs exactly once, from the posted runnable.
			return;
		} else {
			email = G.instance.getEmailProvider().loadById(tempMail.getDmeId());
		}
		showNextOrPrevious();
	}

	/**
	 * A meeting request goes to MeetingRequestViewerActivity, which gets no extras, and this
	 * activity finishes. Otherwise only the scroll position resets to the top.
	 */
	private void showNextOrPrevious() {
		if(email == null) {
			Log.e("EmailViewerFragment", "openNextOrPrevious() loaded email is null");
		}
		// if meeting request open meeting request viewer
		if (email != null && email.isMeetingRequest) {
			startActivity(new Intent(getActivity(), MeetingRequestViewerActivity.class));
			getActivity().finish();
		} else
			scrollView.scrollTo(0, 0);
	}

	/**
	 * Asks for confirmation first. On confirm, the list controller deletes its selected mails and
	 * command 2055 is sent. While hasList is false, the activity then finishes with RESULT_OK so
	 * its caller learns of the deletion. The listener ignores selectedIndex.
	 */
	public void onDelete(View v) {
		G.instance.getUserNotification().displayQuestion(
				getActivity(),
				GApp.instance.getString(R.string.qtn_delete),
				GApp.instance.getString(R.string.qtn_G_DELETE_SELECTED_MESSAGE),
                new dk.melvania.dme.ui.DmeOnClickListener() {

					@Override
					public void onClick(Object source, int selectedIndex) {
						G.instance.getEmailListController().deleteSelectedEmails();

						G.instance.getCommandHandler()
								.invokeCommandFromUI(2055);

						// send result back indicating email deleted
						if (!hasList) {
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}
						
					}
				}, null);
	}
}
