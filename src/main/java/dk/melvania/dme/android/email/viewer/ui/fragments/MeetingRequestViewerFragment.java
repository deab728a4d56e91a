package dk.melvania.dme.android.email.viewer.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.ui.MeetingDelegateActivity;
import dk.melvania.dme.android.calendar.ui.MeetingProposeNewTimeActivity;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.MeetingRequestViewerActivity;
import dk.melvania.dme.android.email.listing.EmailListController;
import dk.melvania.dme.android.filebrowser.AttachmentsActivity;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * Shows a meeting request received by mail and sends the user's response (accept, decline,
 * tentative, propose a new time, delegate). A response goes out as the request itself, in the
 * outbox, with the response value and the comment as body; the mail sync uploads it. Alone, in
 * MeetingRequestViewerActivity, the request is the current EmailController item; in the combined
 * list view it is the mail selected in the list.
 */
public class MeetingRequestViewerFragment extends Fragment {
	private static final int REQUEST_DELEGATE = 300;
	private static final int REQUEST_PROPOSE_NEW_TIME = 301;

	// Response ids used by the options menu of MeetingRequestViewerActivity.
	private static final int CMD_ACCEPT = 0;
	private static final int CMD_DECLINE = 2;
	private static final int CMD_TENTATIVE_ACCEPT = 4;

	/**
	 * The request shown. Never null once the fragment is attached; an empty Email when nothing is
	 * selected.
	 */
	public Email meetingRequest;

	private View view;
	private TextView txtSubject;
	private TextView txtFrom;
	private TextView txtWhen;
	private TextView txtLocation;
	private TextView txtRooms;
	private TextView txtResources;
	private TextView txtParticipants;
	private TextView txtResponse;
	private TextView txtAttachments;
	private TextView txtBody;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Loaded here, during the layout inflation of the host, so the host's onCreate finds it.
		meetingRequest = loadMeetingRequest();
	}

	/**
	 * The host activity gets the current controller item. In the combined view the selected mail of
	 * the list is read again from storage.
	 */
	private Email loadMeetingRequest() {
		if (getActivity() instanceof MeetingRequestViewerActivity && EmailController.instance != null
				&& !EmailController.instance.isNew()) {
			return EmailController.instance.item;
		}
		EmailListController list = G.instance.getEmailListController();
		int index = list.getselectedMailIndex();
		Email selected = index >= 0 ? list.getEmail(index) : null;
		if (selected != null) {
			Email stored = G.instance.getEmailProvider().loadById(selected.getDmeId());
			if (stored != null)
				return stored;
		}
		return new Email();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.meeting_request_viewer_fragment, container, false);
		txtSubject = (TextView) view.findViewById(R.id.meeting_request_subject);
		txtFrom = (TextView) view.findViewById(R.id.meeting_request_from);
		txtWhen = (TextView) view.findViewById(R.id.meeting_request_when);
		txtLocation = (TextView) view.findViewById(R.id.meeting_request_location);
		txtRooms = (TextView) view.findViewById(R.id.meeting_request_rooms);
		txtResources = (TextView) view.findViewById(R.id.meeting_request_resources);
		txtParticipants = (TextView) view.findViewById(R.id.meeting_request_participants);
		txtResponse = (TextView) view.findViewById(R.id.meeting_request_response);
		txtAttachments = (TextView) view.findViewById(R.id.meeting_request_attachments);
		txtBody = (TextView) view.findViewById(R.id.meeting_request_body);
		txtAttachments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAttachments(v);
			}
		});
		update();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onSelectionChanged,
				new IntentFilter(EmailListController.MAIL_LIST_SELECTION_CHANGE));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSelectionChanged);
	}

	/**
	 * In the combined view another meeting request may be selected while this fragment stays.
	 */
	private final BroadcastReceiver onSelectionChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!(getActivity() instanceof MeetingRequestViewerActivity)) {
				meetingRequest = loadMeetingRequest();
				update();
			}
		}
	};

	private void update() {
		Email item = meetingRequest;
		txtSubject.setText(item.subject);
		txtFrom.setText(Email.prettifyEmailAddress(StringUtil.isNullOrEmpty(item.chair) ? item.sender : item.chair));

		if (item.startDateTime != 0) {
			String when = DateTimeUtil.getUserDateTime(item.startDateTime);
			if (item.endDateTime != 0) {
				when += " - " + (DateTimeUtil.sameDay(item.startDateTime, item.endDateTime)
						? DateTimeUtil.getUserTime(item.endDateTime)
						: DateTimeUtil.getUserDateTime(item.endDateTime));
			}
			txtWhen.setText(when);
		} else {
			txtWhen.setText("");
		}

		setLine(txtLocation, R.string.email_meeting_location, item.location);
		setLine(txtRooms, R.string.email_meeting_rooms, item.rooms);
		setLine(txtResources, R.string.email_meeting_resources, item.resources);
		String participants = item.recipients;
		if (item.hasCC())
			participants += (StringUtil.isNullOrEmpty(participants) ? "" : ", ") + item.cc;
		setLine(txtParticipants, R.string.email_meeting_participants, participants);
		setLine(txtResponse, R.string.email_meeting_response, getResponseText());

		int attachments = item.getAttachments().size();
		txtAttachments.setText(GApp.instance.getString(R.string.qtn_attachments) + " (" + attachments + ")");
		txtAttachments.setVisibility(attachments > 0 ? View.VISIBLE : View.GONE);

		if (!StringUtil.isNullOrEmpty(item.body))
			txtBody.setText(item.body);
		else if (!StringUtil.isNullOrEmpty(item.htmlBody))
			txtBody.setText(Html.fromHtml(item.htmlBody));
		else
			txtBody.setText("");
	}

	private void setLine(TextView line, int labelId, String value) {
		if (StringUtil.isNullOrEmpty(value)) {
			line.setVisibility(View.GONE);
		} else {
			line.setText(GApp.instance.getString(labelId) + ": " + value);
			line.setVisibility(View.VISIBLE);
		}
	}

	private String getResponseText() {
		if (meetingRequest.response.isAccepted())
			return GApp.instance.getString(R.string.qtn_accept);
		if (meetingRequest.response.isDeclined())
			return GApp.instance.getString(R.string.qtn_decline);
		if (meetingRequest.response.isTentativelyAccepted())
			return GApp.instance.getString(R.string.qtn_G_TXT_TENTATIVE_ACCEPT);
		if (meetingRequest.response.isProposeNewTime())
			return GApp.instance.getString(R.string.qtn_G_TXT_PROPOSE_NEW_TIME);
		if (meetingRequest.response.isDelegated())
			return GApp.instance.getString(R.string.qtn_G_TXT_DELEGATE) + " " + meetingRequest.delegee;
		return "";
	}

	public void onAccept() {
		meetingRequest.response.setAccepted();
		sendResponse();
	}

	public void onDecline() {
		meetingRequest.response.setDeclined();
		sendResponse();
	}

	public void onTentativeAccept() {
		meetingRequest.response.setTentativelyAccepted();
		sendResponse();
	}

	/**
	 * Asks for a comment, then sends the response. cmd is the menu item id: 0, 2 and 4 from the
	 * options menu, or the toolbar's menu_accept, menu_decline and menu_txt_tentative_accept.
	 */
	public void onComment(final int cmd) {
		final int response = toResponseCommand(cmd);
		String title = getCommentTitle(response);
		G.instance.getUserNotification().displayEditDlg(getActivity(), title, "", getResources().getString(R.string.qtn_comments),
				new DmeOnClickListener() {
					@Override
					public void onClick(Object object, int buttonId) {
						EditText ed = (EditText) object;
						meetingRequest.body = ed.getText().toString();
						switch (response) {
							case CMD_ACCEPT:
								onAccept();
								break;
							case CMD_DECLINE:
								onDecline();
								break;
							case CMD_TENTATIVE_ACCEPT:
								onTentativeAccept();
								break;
							default:
								break;
						}
					}
				});
	}

	private int toResponseCommand(int cmd) {
		if (cmd == R.id.menu_accept)
			return CMD_ACCEPT;
		if (cmd == R.id.menu_decline)
			return CMD_DECLINE;
		if (cmd == R.id.menu_txt_tentative_accept)
			return CMD_TENTATIVE_ACCEPT;
		return cmd;
	}

	private String getCommentTitle(int response) {
		switch (response) {
			case CMD_ACCEPT:
				return GApp.instance.getString(R.string.qtn_accept) + ": " + meetingRequest.subject;
			case CMD_DECLINE:
				return GApp.instance.getString(R.string.qtn_decline) + ": " + meetingRequest.subject;
			case CMD_TENTATIVE_ACCEPT:
				return GApp.instance.getString(R.string.qtn_G_TXT_TENTATIVE_ACCEPT) + ": " + meetingRequest.subject;
			default:
				return meetingRequest.subject;
		}
	}

	public void onProposeNewTime() {
		Intent intent = new Intent(getActivity(), MeetingProposeNewTimeActivity.class);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_START, meetingRequest.startDateTime);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_END, meetingRequest.endDateTime);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_ISALLDAY, false);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_TIMEZONE, meetingRequest.timezone);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_COMMENT, meetingRequest.actions.proposeNewTimeWithComment);
		intent.putExtra(MeetingProposeNewTimeActivity.PARAM_PROPOSE, true);
		startActivityForResult(intent, REQUEST_PROPOSE_NEW_TIME);
	}

	public void onDelegate() {
		Intent intent = new Intent(getActivity(), MeetingDelegateActivity.class);
		intent.putExtra(MeetingDelegateActivity.COMMENT, meetingRequest.actions.delegateWithComment);
		startActivityForResult(intent, REQUEST_DELEGATE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null)
			return;
		Bundle extras = data.getExtras();
		switch (requestCode) {
			case REQUEST_DELEGATE:
				meetingRequest.delegee = StringUtil.nullToEmpty(extras.getString(MeetingDelegateActivity.DELEGEE));
				meetingRequest.body = StringUtil.nullToEmpty(extras.getString(MeetingDelegateActivity.COMMENT));
				meetingRequest.response.setDelegated();
				sendResponse();
				break;
			case REQUEST_PROPOSE_NEW_TIME:
				String timezone = extras.getString(MeetingProposeNewTimeActivity.PARAM_TIMEZONE);
				if (!StringUtil.isNullOrEmpty(timezone))
					meetingRequest.timezone = timezone;
				// The proposed times come back in the picked zone and are stored in the device zone.
				meetingRequest.startDateTime = DateTimeUtil.timeToDeviceTimeZone(extras.getLong(MeetingProposeNewTimeActivity.PARAM_START), meetingRequest.timezone);
				meetingRequest.endDateTime = DateTimeUtil.timeToDeviceTimeZone(extras.getLong(MeetingProposeNewTimeActivity.PARAM_END), meetingRequest.timezone);
				meetingRequest.body = StringUtil.nullToEmpty(extras.getString(MeetingProposeNewTimeActivity.PARAM_COMMENT));
				meetingRequest.response.setProposeNewTime();
				sendResponse();
				break;
			default:
				break;
		}
	}

	/**
	 * Puts the answered request in the outbox and starts the mail sync that uploads it, as the
	 * composer does with a mail.
	 */
	private void sendResponse() {
		G.instance.getEmailProvider().sendEmail(meetingRequest, true);
		G.instance.getCommandHandler().invokeCommandFromUI(2042);
		close();
	}

	public void onDelete() {
		EmailController controller = new EmailController(meetingRequest, 2029);
		controller.delete(new DmeOnClickListener() {
			@Override
			public void onClick(Object source, int index) {
				close();
			}
		});
	}

	public void onAttachments(View v) {
		// The attachments screen reads the current controller item.
		new EmailController(meetingRequest, 2029);
		Intent intent = new Intent(getActivity(), AttachmentsActivity.class);
		intent.putExtra(AttachmentsActivity.PARAM_ITEM_TYPE, 1);
		intent.putExtra(AttachmentsActivity.PARAM_EDITABLE, false);
		startActivity(intent);
	}

	/**
	 * The single viewer closes with a result; the combined list only reloads.
	 */
	private void close() {
		Activity activity = getActivity();
		if (activity == null)
			return;
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(EmailListController.MAIL_LIST_UPDATED));
		if (activity instanceof MeetingRequestViewerActivity) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		} else if (view != null) {
			meetingRequest = loadMeetingRequest();
			update();
		}
	}
}
