/*
 * Queues sync and control commands on a list shared through GApp and runs them one at a time on a
 * daemon worker thread, and also maps UI menu ids to actions. Commands enter through addCommand;
 * manual syncs may first pass confirmation dialogs about enabling sync, flushing local data or
 * exceeding a deletion limit, and a queued command with the same id is merged rather than added
 * twice. The worker waits on the list's monitor and pops flush, server-path and software-update
 * commands first, then the highest priority ones. Before running a sync it checks battery, roaming
 * and system info. Subclasses supply the screen-opening and email-marking actions.
 */
package dk.melvania.dme.cmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import dk.melvania.dme.G;
import dk.melvania.dme.addressbook.AddressbookSync;
import dk.melvania.dme.android.calendar.CalendarLocalEvent;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailSearchData;
import dk.melvania.dme.android.email.folders.EmailFolderListAdapter;
import dk.melvania.dme.android.email.folders.EmailFolderTreeItem;
import dk.melvania.dme.android.email.folders.ui.EmailFolderListActivity;
import dk.melvania.dme.android.email.folders.ui.EmailFolderViewHolder;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.android.outofoffice.DmeCommandOutOfOffice;
import dk.melvania.dme.android.outofoffice.OutOfOfficeActivity;
import dk.melvania.dme.android.outofoffice.OutOfOfficeSync;
import dk.melvania.dme.android.todo.DmeCommandSyncToDos;
import dk.melvania.dme.android.todo.provider.database.ToDoBaseTable;
import dk.melvania.dme.android.todo.sync.ToDoSync;
import dk.melvania.dme.android.todo.ui.activity.ToDoListActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.android.ui.settings.FoldersCustomSettingsActivity;
import dk.melvania.dme.calendar.CalendarSync;
import dk.melvania.dme.connection.DmeGatewayClient;
import dk.melvania.dme.data.Attachment;
import dk.melvania.dme.data.DmeItem;
import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.data.Function;
import dk.melvania.dme.email.EmailSync;
import dk.melvania.dme.exceptions.DmeException;
import dk.melvania.dme.exceptions.DmeNotImplementedException;
import dk.melvania.dme.exceptions.DmeRejectedException;
import dk.melvania.dme.settings.SettingBoolean;
import dk.melvania.dme.sysinfo.SysInfoSync;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The handler itself is the Runnable body of the command thread, so run() and the queueing methods
 * share the commands list and the currentCommand field.
 */
public abstract class DmeCommandHandler implements Runnable {
	private static final String TAG = "DmeCommandHandler";
	/**
	 * Id of the sync running now, or 0 when idle; only email and calendar syncs set it, and
	 * runSyncCommand always resets it to 0 in its finally block.
	 */
	private int currentCommand = 0;
	/**
	 * Shared list obtained from GApp, so queued commands outlive any single handler instance;
	 * every read or write is guarded by synchronizing on this list, which is also the monitor the
	 * worker waits on.
	 */
	private final LinkedList<DmeCommand> commands;
	/**
	 * Worker thread; replaced by restartCommandThreadIfNeeded once it has died.
	 */
	private Thread dmeCommandThread;

	private static Logger logger = Logger.getLogger(TAG);
	/**
	 * Receives the reset answer in onReset when set; null means onReset handles the answer itself.
	 */
	private DmeCommandHandlerListener listener;

	public DmeCommandHandler() {
		Log.i(TAG, "constructor!!");
		// The list is taken before the thread starts, because run() synchronizes on it at once.
		commands = GApp.instance.getCommands();
		// Starts the worker immediately so commands already in the shared list are picked up.
		restartCommandThreadIfNeeded();
	}

	/**
	 * Empties the queue and wakes the worker, which then finds nothing, gets null from popCommand
	 * and waits again; a command already being run is not stopped.
	 */
	public void cancellAllCommands() {
		synchronized (commands) {
			commands.clear();
			commands.notify();
		}
	}

	/**
	 * Read by other threads while the worker runs; returns 0 between commands.
	 */
	public int getCurrentCommand() {
		return currentCommand;
	}

	/**
	 * Synchronized on the handler, not on the list, so two callers cannot both see a dead thread
	 * and start two workers. The thread is a daemon so it does not keep the process alive.
	 */
	private synchronized void restartCommandThreadIfNeeded() {
		if (dmeCommandThread == null || !dmeCommandThread.isAlive()) {
			dmeCommandThread = null;
			dmeCommandThread = new Thread(this, "CommandHandlerThread");
			dmeCommandThread.setDaemon(true);
			dmeCommandThread.start();
		}
	}

	@Override
	public void run() {
		try {
			// If the application is disabled when the thread starts, the loop never runs and the
			// thread ends; a later addCommand refuses commands anyway while disabled.
			if (!G.instance.isApplicationDisabled()) {
				while (true) {
					DmeCommand command;

					// Popping and waiting happen under the same lock, so a notifyAll from
					// addCommand cannot slip in between a null pop and the wait and be lost.
					synchronized (commands) {
						command = popCommand();
						if (command == null) {
							// Also reached when the list is not empty but popCommand returned null
							// because the user is not logged in; only a notify (addCommand,
							// cancellAllCommands, runQueuedCommands) wakes it again.
							commands.wait(); // Wait for new command
						}
					}

					if (command != null) {
						// Runs outside the lock so new commands can be queued while a long sync is
						// in progress.
						runSyncCommand(command);
					}
				}
			}
		} catch (Exception e) {
			// Any exception escaping the loop, including an interrupt during wait, ends the
			// thread; the next batch queued through addCommand starts a new one.
			logger.log(Level.SEVERE, e.toString());
		} catch (OutOfMemoryError e) {
			logger.log(Level.SEVERE, e.toString());
		} finally {
			logger.log(Level.WARNING, "Closing command thread");
		}
	}

	public void addCommand(DmeCommand command) {
		if (G.instance.isApplicationDisabled()) {
			logger.log(Level.WARNING, "Application is disabled");
			return;
		}

		// Only manual sync commands, and only once the system info has been initialised, go
		// through the deletion checks below; every other command is queued as it is.
		if (command.function.manual && command instanceof DmeCommandSync) {
			if (G.instance.getSettings().getMain().getSyncInitSysInfo().getValue()) {
				switch (command.commandId) {
					// Email, contacts, calendar and to-do syncs each have their own check; the
					// contacts check queues without asking.
					case 1003:
						addCheckedEmailDeleted(command);
						return;
					case 1004:
						addCheckedContactsDeleted(command);
						return;
					case 1005:
						addCheckedCalendarDeleted(command);
						return;
					case 1006:
						addCheckedTodoDeleted(command);
						return;
				}
			}
		}
		addCommandDirectly(command);
	}

	/**
	 * Wraps a single command so it takes the list path, which applies the merge, skip and flush
	 * rules without the manual checks above.
	 */
	private void addCommandDirectly(DmeCommand command) {
		ArrayList<DmeCommand> commandList = new ArrayList<DmeCommand>();
		commandList.add(command);
		addCommand(commandList);
	}

	/**
	 * Nothing is queued without an email sync licence. With a licence, sync is allowed either
	 * because it is permitted or because the enable setting is locked; otherwise the user is asked
	 * to enable it, and on yes the setting is saved and the same routing runs. A flush goes
	 * through the import question; a plain sync re-enters addCommand, so a manual one then meets
	 * the deletion check.
	 */
	private void addCheckedEmailSync(final DmeCommandSync dmeCommand) {
		if (G.instance.getLicense().emailSyncHasLicense()) {
			if (G.instance.getLicense().emailSyncAllowed()
					|| !G.instance.getSettings().getEmail().getSyncEnabled().block.isUnlocked()) {
				if (dmeCommand.function.flush) {
					addCheckedEmailImport(dmeCommand);
				}
				else {
					addCommand(dmeCommand);
				}
			}
			else {
				// The "no" listener does nothing, so declining drops the command.
				G.instance.getUserNotification().displayQuestion(
						GApp.instance.getCurrentActivity(),
						"",
						GApp.instance.getString(
								R.string.ACTION_DISABLED_ENABLE),
						new DmeOnClickListener() {
							@Override
							public void onClick(Object obj, int arg1) {
								G.instance.getSettings().getEmail()
										.getSyncEnabled().setValue(true);
								G.instance.getSettings().getEmail().save();
								if (dmeCommand.function.flush) {
									addCheckedEmailImport(dmeCommand);
								} else {
									addCommand(dmeCommand);
								}
							}
						},
						new DmeOnClickListener() {
							@Override
							public void onClick(Object obj, int arg1) {
							}
						});
			}
		}
	}

	private void addCheckedEmailDeleted(final DmeCommand dmeCommand) {
		// Counts pending deletions of email items in the sync table and compares with the
		// configured limit; for example a limit of 50 and 60 pending deletions shows the warning,
		// while 49 queues at once.
		int deletedMessatgesCount = G.instance.getSyncTableProvider()
				.getCountByType(DmeItem.TYPE_EMAIL);
		// A flush always passes, since it replaces local data and does not push the pending
		// deletions.
		if (dmeCommand.function.flush
				|| deletedMessatgesCount < G.instance.getSettings().getEmail()
						.getMaxDeletions()) {
			addCommandDirectly(dmeCommand);
		} else {
			G.instance
					.getUserNotification()
					.displayQuestion(
							GApp.instance.getCurrentActivity(),
							"",
							String.format(GApp.instance
									.getString(R.string.qtn_max_deletions_exceeded_warning),
									deletedMessatgesCount),
							new DmeOnClickListener() {
								@Override
								public void onClick(Object obj, int arg1) {
									// Yes queues the command unchanged, so the deletions go ahead.
									addCommandDirectly(dmeCommand);
								}
							},
							new DmeOnClickListener() {
								@Override
								public void onClick(Object obj, int arg1) {
									// No does not simply cancel: a second question offers a full
									// email import instead, which on yes sets the flush flag and
									// queues the same command object.
									G.instance
											.getUserNotification()
											.displayQuestion(
													GApp.instance
															.getCurrentActivity(),
													"",
													GApp.instance
															.getString(R.string.qtn_G_TXT_RUN_IMPORT_EMAILS_QUESTION),
													new DmeOnClickListener() {
														@Override
														public void onClick(
																Object obj,
																int arg1) {
															dmeCommand.function.flush = true;
															addCommandDirectly(dmeCommand);
														}
													}, new DmeOnClickListener() {
														@Override
														public void onClick(
																Object paramObject,
																int paramInt) {
														}
													});
								}
							});
		}

	}

	private void addCheckedEmailImport(final DmeCommandSync dmeCommand) {
		// Counts local emails so the flush warning is shown only when there is something to lose;
		// a silent command skips the question and is queued straight away.
		int count = G.instance.getEmailProvider().getCount(null, false);
		String msg = GApp.instance.getString(R.string.qtn_G_FLUSH_MAIL);
		if (count > 0 && !dmeCommand.silent) {
			G.instance.getUserNotification().displayQuestion(
					GApp.instance.getCurrentActivity(), "", msg,
					new DmeOnClickListener() {

						@Override
						public void onClick(Object paramObject, int paramInt) {
							addCommandDirectly(dmeCommand);
						}
					}, new DmeOnClickListener() {

						@Override
						public void onClick(Object paramObject, int paramInt) {

						}
					});
		} else {
			addCommandDirectly(dmeCommand);
		}

	}

	/**
	 * When the calendar has never been initially synced, even a plain manual sync is turned into a
	 * flush so the first run is an import.
	 */
	private void addCheckedCalendarSync(final DmeCommandSync dmeCommand) {
		if (!G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
			dmeCommand.function.flush = true;
		}
		if (G.instance.getLicense().calendarSyncHasLicense()) {
			if (G.instance.getLicense().calendarSyncAllowed()
					|| !G.instance.getSettings().getCalendar().getSyncEnabled().block.isUnlocked()) {
				if (dmeCommand.function.flush) {
					addCheckedCalendarImport(dmeCommand);
				}
				else {
					// Re-enters addCommand, so a manual calendar sync passes the deletion limit
					// check there.
					addCommand(dmeCommand);
				}
			} else {
				G.instance.getUserNotification().displayQuestion(
						GApp.instance.getCurrentActivity(),
						"",
						GApp.instance
								.getString(R.string.enableCalendarSync),
						new DmeOnClickListener() {
							@Override
							public void onClick(Object paramObject,
									int paramInt) {
								G.instance.getSettings()
										.getCalendar().getSyncEnabled()
										.setValue(true);
								G.instance.getSettings().getCalendar().save();
								if (dmeCommand.function.flush) {
									addCheckedCalendarImport(dmeCommand);
								} else {
                                    addCommand(dmeCommand);
                                }
							}
						}, new DmeOnClickListener() {
							@Override
							public void onClick(Object paramObject,
									int paramInt) {
							}
						});
			}
		}
	}

	private void addCheckedCalendarDeleted(final DmeCommand dmeCommand) {
		// Same rule as for email, using calendar items and the calendar limit; on a declined
		// warning the follow-up question offers a restore, which sets flush before queueing.
		int deletedCalendarCount = G.instance.getSyncTableProvider()
				.getCountByType(DmeItem.TYPE_CALENDAR);
		if (dmeCommand.function.flush
				|| deletedCalendarCount < G.instance.getSettings().getCalendar()
						.getMaxDeletions()) {
			addCommandDirectly(dmeCommand);
		} else {
			G.instance
					.getUserNotification()
					.displayQuestion(
							GApp.instance.getCurrentActivity(),
							"",
							String.format(GApp.instance
									.getString(R.string.qtn_max_deletions_exceeded_warning),
									deletedCalendarCount),
							new DmeOnClickListener() {
								@Override
								public void onClick(Object obj, int arg1) {
									addCommandDirectly(dmeCommand);
								}
							},
							new DmeOnClickListener() {
								@Override
								public void onClick(Object obj, int arg1) {
									G.instance
											.getUserNotification()
											.displayQuestion(
													GApp.instance
															.getCurrentActivity(),
													"",
													GApp.instance
															.getString(R.string.qtnNotifyCalendarrestoredeleted),
													new DmeOnClickListener() {
														@Override
														public void onClick(
																Object obj,
																int arg1) {
															dmeCommand.function.flush = true;
															addCommandDirectly(dmeCommand);
														}
													}, new DmeOnClickListener() {
														@Override
														public void onClick(
																Object paramObject,
																int paramInt) {
														}
													});
								}
							});
		}
	}

	private void addCheckedCalendarImport(final DmeCommandSync dmeCommand) {
		// Counts local calendar entries; with none, or for a silent command, the flush is queued
		// without asking.
		int count = G.instance.getCalendarProvider().getCount();
		String msg = GApp.instance.getString(R.string.qtn_G_FLUSH_CALENDAR);
		
		if (count > 0 && !dmeCommand.silent) {
			G.instance.getUserNotification().displayQuestion(
					GApp.instance.getCurrentActivity(),
					"",
					msg,
					new DmeOnClickListener() {
						@Override
						public void onClick(Object obj, int arg1) {
							addCommandDirectly(dmeCommand);
						}
					},
					new DmeOnClickListener() {
						@Override
						public void onClick(Object obj, int arg1) {
						}
					});
		} else {
			addCommandDirectly(dmeCommand);
		}
	}

	private void addCheckedContactsSync(final DmeCommandSync dmeCommand) {
		// A first contacts sync is forced to a flush and made non-silent, so the merge question
		// below is shown whenever contacts already exist on the device.
		if (!G.instance.getSettings().getMain().getSyncInitAddressBook().getValue()) {
			dmeCommand.function.flush = true;
			dmeCommand.silent = false;
		}
		if (G.instance.getLicense().contactSyncHasLicense()) {
			if (G.instance.getLicense().contactSyncAllowed()
					|| !G.instance.getSettings().getContact().getSyncEnabled().block.isUnlocked()) {
				if (dmeCommand.function.flush) {
					addCheckedContactsImport(dmeCommand);
				} 
				else {
					// Unlike email and calendar, a non-flush contacts sync goes straight to the
					// deletion step instead of back through addCommand.
					addCheckedContactsDeleted(dmeCommand);
				}
			} else {
				G.instance.getUserNotification().displayQuestion(
						GApp.instance.getCurrentActivity(),
						"",
						GApp.instance
								.getString(R.string.enableContactSync),
						new DmeOnClickListener() {
							@Override
							public void onClick(Object paramObject, int paramInt) {
								G.instance.getSettings()
										.getContact().getSyncEnabled()
										.setValue(true);
								G.instance.getSettings().getContact().save();
								if (dmeCommand.function.flush) {
									addCheckedContactsImport(dmeCommand);
								} 
								else {
									addCheckedContactsDeleted(dmeCommand);
								}
							}
						}, new DmeOnClickListener() {
							@Override
							public void onClick(Object paramObject,
									int paramInt) {
							}
						});
			}
		}
	}

	/**
	 * No deletion limit applies to contacts; the command is queued as it is.
	 */
	private void addCheckedContactsDeleted(final DmeCommand dmeCommand) {
		addCommandDirectly(dmeCommand);			
	}

	private void addCheckedContactsImport(final DmeCommandSync dmeCommand) {
		// Both answers queue the import: yes also sets keepDataOnFlush, so existing contacts are
		// kept and merged, while no imports without that flag.
		int rowCount = G.instance.getDmeAddressbookProvider().getCount();
		String msg = GApp.instance.getString(R.string.qtn_G_TXT_MERGE_CONTACTS);
		if (rowCount > 0 && !dmeCommand.silent) {
			G.instance.getUserNotification().displayQuestion(GApp.instance.getCurrentActivity(), "", msg, new DmeOnClickListener() {
				@Override
				public void onClick(Object obj, int arg1) {
					dmeCommand.function.keepDataOnFlush = true;
					addCommandDirectly(dmeCommand);
				}
			}, new DmeOnClickListener() {
				@Override
				public void onClick(Object obj, int arg1) {
					addCommandDirectly(dmeCommand);
				}
			});
		} else {
			addCommandDirectly(dmeCommand);
		}
	}

	/**
	 * As for the other types, a locked to-do sync setting is queued without the enable question.
	 */
	private void addCheckedTodoSync(final DmeCommandSync dmeCommand) {
		// A first to-do sync is forced to a flush, like the calendar case.
		if (!G.instance.getSettings().getMain().getSyncInitToDo().getValue()) {
			dmeCommand.function.flush = true;
		
		}
		if (G.instance.getLicense().todoSyncHasLicense()) {
				if (G.instance.getLicense().todoSyncAllowed()
						|| !G.instance.getSettings().getToDo().getSyncEnabled().block.isUnlocked()) {
					if (dmeCommand.function.flush) {
						addCheckedTodoImport(dmeCommand);
					} 
					else {
						addCheckedTodoDeleted(dmeCommand);
					}
				} else {
					G.instance.getUserNotification().displayQuestion(
							GApp.instance.getCurrentActivity(),
							"",
							GApp.instance.getString(R.string.enableTaskSync),
							new DmeOnClickListener() {
								@Override
								public void onClick(Object obj, int arg1) {
									G.instance.getSettings()
											.getToDo().getSyncEnabled()
											.setValue(true);
									G.instance.getSettings().getToDo().save();
									if (dmeCommand.function.flush) {
										addCheckedTodoImport(dmeCommand);
									} 
									else {
										addCheckedTodoDeleted(dmeCommand);
									}
								}
							}, new DmeOnClickListener() {
								@Override
								public void onClick(Object obj, int arg1) {
								}
							});
				}
		}
	}

	private void addCheckedTodoDeleted(final DmeCommand dmeCommand) {
		// The command is queued when it is a flush or the to-do deletion limit is above 0; with a
		// limit of 0 or less a plain sync is not queued at all.
		if (dmeCommand.function.flush || G.instance.getSettings().getToDo().getMaxDeletions() > 0) {
			addCommandDirectly(dmeCommand);
		}
	}

	private void addCheckedTodoImport(final DmeCommandSync dmeCommand) {
		// Queries only the id column because just the row count is needed.
		Cursor cursor = GApp.instance.getContentResolver().query(ToDoBaseTable.ToDo.CONTENT_URI, new String[] { "dmeid" }, null, null, null);
		String msg = GApp.instance.getString(R.string.qtn_G_FLUSH_TODO);

		final int rowCount = cursor.getCount();
		// Closed before showing the dialog so the cursor is not held while the user decides.
		cursor.close();

		if (rowCount > 0 && !dmeCommand.silent) {
			G.instance.getUserNotification().displayQuestion(
					GApp.instance.getCurrentActivity(), "", msg,
					new DmeOnClickListener() {
						@Override
						public void onClick(Object obj, int arg1) {
							addCommandDirectly(dmeCommand);
						}
					},
					new DmeOnClickListener() {
						@Override
						public void onClick(Object obj, int arg1) {
						}
					});
		} else {
			addCommandDirectly(dmeCommand);
		}
	}

	/**
	 * Plain entry for lists, with no ignored ids and not treated as a push request.
	 */
	public void addCommand(Collection<DmeCommand> commandList) {
		addCommand(commandList, null, false);
	}

	/**
	 * Marks the batch as a push request so initial push imports already done are skipped.
	 */
	public void addCommandfromGcm(Collection<DmeCommand> commandList) {
		addCommand(commandList, null, true);
	}

	/**
	 * Filters and merges each command into the queue under the list lock, then wakes the worker
	 * and makes sure it is alive. Returns at once for a null or empty list, or while the
	 * application is disabled.
	 */
	public void addCommand(Collection<DmeCommand> commandList, HashSet<Integer> ignoredCmds, boolean gcmPushRequest) {
		if (commandList == null || commandList.isEmpty()) return;
		if (G.instance.isApplicationDisabled()) {
			logger.log(Level.WARNING, "Application is disabled");
			return;
		}
		
		boolean found;

		synchronized (commands) {
			for(DmeCommand command : commandList) {
				if (ignoredCmds != null && ignoredCmds.contains(command.commandId)) continue;
				// A push that is not a flush is skipped for a type whose initial manual import has
				// not run, since there is nothing local to update incrementally; for id 1002 this
				// applies only to the full version.
				if (command.function.push && !command.function.flush) {
					switch (command.commandId) {
					case 1003:
						if (!G.instance.getSettings().getMain().getSyncInitEmail().getValue()) {
							logger.log(Level.WARNING, "No previous manual import, skipping command:" + command.toString());
							continue;
						}
						break;
					case 1004:
						if (!G.instance.getSettings().getMain().getSyncInitAddressBook().getValue()) {
							logger.log(Level.WARNING, "No previous manual import, skipping command:" + command.toString());
							continue;
						}
						break;
					case 1005:
						if (!G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
							logger.log(Level.WARNING, "No previous manual import, skipping command:" + command.toString());
							continue;
						}
						break;
					case 1006:
						if (!G.instance.getSettings().getMain().getSyncInitToDo().getValue()) {
							logger.log(Level.WARNING, "No previous manual import, skipping command:" + command.toString());
							continue;
						}
						break;
					case 1002:
						if (!G.instance.getSettings().getMain().getSyncInitFile().getValue()) {
							if (G.instance.isFullVersion) {
								logger.log(Level.WARNING, "No previous manual import, skipping command:" + command.toString());
								continue;
							}
						}
						break;
					}
				}

				
				// Push-import requests arriving by push are skipped once the initial email or
				// calendar sync is done.
				if (gcmPushRequest) {
					switch (command.commandId) {
					case 1016:
						if (G.instance.getSettings().getMain().getSyncInitEmail().getValue()) {
							logger.log(Level.WARNING, "Already push import, skipping command:" + command.toString());
							continue;
						}
						break;
					case 1018:
						if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
							logger.log(Level.WARNING, "Already push import, skipping command:" + command.toString());
							continue;
						}
						break;
					}
				}
				// Id 1013 is never queued; runSyncCommand_NoSync also swallows it.
				if (command.commandId == 1013) {
					continue;
				}
				// A flush is not queued: it empties the queue and starts its own thread at once.
				if (command.commandId == 1007) {
					onDmeCommand_Flush((DmeCommandFlush)command);
					continue;
				}
				// Replaces every queued command with this id and appends the new one at the end,
				// so its flags are used unmerged.
				if (command.clearDuplicated) {
					removeCommand(command.commandId);
					commands.add(command);
					continue;
				}
				
				found = false;
				// Only the first queued command with the same id is merged into; the new object is
				// then dropped.
				for (int i = 0; i < commands.size(); i++) {
					DmeCommand addedCommand = commands.get(i);
					if (addedCommand.commandId == command.commandId) {
						found = true;
						try {
							// Update
							if (addedCommand.priority_level > command.priority_level) {
								addedCommand.priority_level = command.priority_level;
							}
							if (command.function.manual)
								addedCommand.function.manual = true;
							if (command.function.flush)
								addedCommand.function.flush = true;
							if (command.function.push)
								addedCommand.function.push = true;
							// Manual, flush and push are sticky, but a non-scheduled command
							// clears schedule, and clears push unless it is itself a push.
							// Example: queued schedule-only plus new manual-only gives manual
							// true, schedule false, push false.
							if (!command.function.schedule) {
								addedCommand.function.schedule = false;
								if (!command.function.push) {
									addedCommand.function.push = false;
								}
								// If that clearing leaves no flag set, the new command's flags are
								// copied over wholesale.
								if (!addedCommand.function.manual
										&& !addedCommand.function.flush
										&& !addedCommand.function.push
										&& !addedCommand.function.schedule) {
									addedCommand.function.manual = command.function.manual;
									addedCommand.function.flush = command.function.flush;
									addedCommand.function.push = command.function.push;
									addedCommand.function.schedule = command.function.schedule;
								}
							}
						} finally {
							logger.log(Level.INFO, "Command. " + command.toString());
						}
						break;
						
					}
				}
				if (!found) {
					logger.log(Level.INFO, "Added command:" + command.toString());
					commands.add(command);
				}
				
			}
			// notifyAll wakes the worker even if no command was added, which is harmless since it
			// just re-checks the list.
			commands.notifyAll(); // Notify that list has changed. Now we may
									// pop a command.
		}
		// Called after the lock is released; if the worker died from an exception, this starts a
		// fresh one to drain the list.
		restartCommandThreadIfNeeded();

	}

	/**
	 * Walks from the end so removal does not shift indexes still to be visited; nested use inside
	 * addCommand is allowed because the lock is reentrant.
	 */
	private void removeCommand(int commandId) {
		synchronized (commands) {
			for (int i = commands.size() - 1; i >= 0; i--) {
				if (commands.get(i).commandId == commandId)
					commands.remove(i);
			}
		}
	}

	/**
	 * Flush, server-path change and software update are picked before the login check, so they run
	 * even while logged out. Everything else waits for login, then the highest priority, then high
	 * priority, then whatever is first in the list.
	 */
	private DmeCommand popCommand() {
		synchronized (commands) {
			if (!commands.isEmpty()) {
				// Find the flush-command
				DmeCommand command = popCommandByCommandId(commands, 1007);
				if (command != null) {
					return command;
				}

				// Find the change server path-command
				command = popCommandByCommandId(commands, 1012);
				if (command != null) {
					return command;
				}

				// Find the software update-command
				command = popCommandByCommandId(commands, 1008);
				if (command != null) {
					return command;
				}

				// If not logged in then do not run more commands
				if (!G.instance.getUser().isLoggedIn()) {
					// Leaves the remaining commands queued; the worker then waits until notified
					// again.
					return null;
				}

				// Find the highest prioritized command
				command = popCommandByPriority(commands, DmeCommand.PRIORITY_HIGHEST);
				if (command != null) {
					return command;
				}

				// Find the high prioritized command
				command = popCommandByPriority(commands, DmeCommand.PRIORITY_HIGH);
				if (command != null) {
					return command;
				}
				
				// Remove the first command if we do not find any of the above
				// found entries.
				return commands.remove(0);
			}
		}
		// If list is empty
		return null;
	}

	// Removes and returns the first command with the given id, or null if none
	private DmeCommand popCommandByCommandId(LinkedList<DmeCommand> commands, int commandID) {
		for (int i = 0; i < commands.size(); i++) {
			if (commands.get(i).commandId == commandID) {
				return commands.remove(i);
			}
		}
		return null;
	}

	/**
	 * Returns the first match in queue order, so commands of equal priority run first in, first
	 * out.
	 */
	private DmeCommand popCommandByPriority(LinkedList<DmeCommand> commands,	int priority_level) {
		for (int i = 0; i < commands.size(); i++) {
			if (commands.get(i).priority_level == priority_level) {
				return commands.remove(i);
			}
		}
		return null;
	}

	/**
	 * Runs one popped command. Control commands are handled first; sync commands then pass the
	 * login, battery and roaming checks, may trigger a system-info sync, and are dispatched by id.
	 * Every failure ends here and is reported through the status object instead of reaching the
	 * worker loop.
	 */
	private void runSyncCommand(DmeCommand command) {
		try {
			if (this.runSyncCommand_NoSync(command)) 
				return;
			// A full version that is not logged in drops the command here, since it was already
			// popped.
			if (G.instance.isFullVersion && !G.instance.getUser().isLoggedIn()) {
				return;
			}
			// Low battery cancels only scheduled or push syncs that are not flushes; manual syncs
			// and flushes still run.
			if (!command.function.flush && (command.function.schedule || command.function.push) && G.instance.getBatteryInfo().batteryIsLow()) {
				logger.log(Level.WARNING, "Command is canceled. Battery is low.");
				DmeLogger.userlogTime("Command is canceled. Battery is low.");
				return;
			}

			// Roaming rules apply only without a free wireless connection and only when the
			// synchronized roaming setting is on; a push-only command still runs.
			if (!G.instance.getPhoneInfo().freeWirelessConnectionEnabled() && G.instance.getSimInfo().isRoaming()) {
				SettingBoolean phoneIsRoamingSetting = G.instance.getSettings().getTerminalProperties().getPhoneIsRoamingSetting();
				if (phoneIsRoamingSetting.getValue() && phoneIsRoamingSetting.syncState.isSynchronized()) {
					if (command.function.manual) {
						String msg = "Device is in roaming. Manual sync is not allowed. Command id=" + command.commandId;						
						logger.log(Level.SEVERE, msg);
						DmeLogger.userlogTime(msg);
						G.instance.getUserNotification().toast(GApp.instance.getString( R.string.qtn_G_TXT_NO_MANUALSYNC_WHEN_ROAMING), false);
						return;
					} 
					else if (command.function.schedule) {
						String msg = "Device is in roaming. Scheduled sync is not allowed. Command id=" + command.commandId;
						logger.log(Level.SEVERE, msg);
						DmeLogger.userlogTime(msg);
						return;
					}
				}
			}

			// Do full flush of system info (subscriptions etc) if needed
			boolean systemInfoFlushRun;
			// A full system-info flush runs before the command when it is a flush of 1001, when
			// system info was never initialised, or for a flush of 1002 in the non-full version.
			if (needSysInfoFlush(command)) {
				SysInfoSync sysInfoSync = new SysInfoSync();
				// Copies only the source from the command's function, then forces flush.
				Function function = command.function.cloneSetSourceOnly();
				function.flush = true;
				DmeLogger.userlogTime("Full sysinfo sync");
				sysInfoSync.sync(function);
				systemInfoFlushRun = true;
			} else {
				systemInfoFlushRun = false;
			}

			// Each first command will download the system info
			if (!systemInfoFlushRun && command.commandId != 1001 && command.priority_level != DmeCommand.PRIORITY_HIGHEST) {
				try {
					SysInfoSync sysInfoSync = new SysInfoSync();
					Function function = command.function.cloneSetSourceOnly();
					if (G.instance.isFullVersion) {
						function.flush = false;
						DmeLogger.userlogTime("Sysinfo sync");
					} else {
						DmeLogger.userlogTime("Full sysinfo sync");
					}
					// Without a source, the refresh is marked as scheduled.
					if (!function.sourceSpecified()) {
						function.schedule = true;
					}

					sysInfoSync.sync(function, G.instance.isFullVersion);
				} catch (DmeRejectedException e) {
					if (command.commandId != 1001)
						addCommand(command);
					throw e;
				}
			}

			// Drops any copies queued meanwhile, since this run covers them.
			removeCommand(command.commandId);
			switch (command.commandId) {
			case 1003:
				// Licence and permission are checked again here because they may have changed
				// since the command was queued.
				if (G.instance.getLicense().emailSyncAllowed() && G.instance.getLicense().emailSyncHasLicense()) {
					currentCommand = 1003;
					EmailSync sync = new EmailSync();
					DmeLogger.userlogTime("Email sync");
					sync.sync(command.function);
					currentCommand = 0;
				} 
				else {
					logger.log(Level.WARNING, "Email sync is not allowed");
					DmeLogger.userlog("Email sync is not allowed");
				}
				break;
			case 1018:
				if (G.instance.getLicense().calendarSyncAllowed() && G.instance.getLicense().calendarSyncHasLicense()) 
				{
					// The calendar push import reports 1005 as the current command.
					currentCommand = 1005;
					CalendarSync sync = new CalendarSync();
					DmeLogger.userlogTime("Push Import");
					sync.sync(command.function);
					currentCommand = 0;
				} 
				else {
					logger.log(Level.WARNING, "Calendar sync is not allowed");
					DmeLogger.userlog("Calendar sync is not allowed");
				}
				break;
			case 1016:
				if (G.instance.getLicense().emailSyncAllowed() && G.instance.getLicense().emailSyncHasLicense()) {
					currentCommand = 1003;
					EmailSync sync = new EmailSync();
					DmeLogger.userlogTime("Push Import");
					sync.sync(command.function);
					currentCommand = 0;
				} 
				else {
					logger.log(Level.WARNING, "Email sync is not allowed");
					DmeLogger.userlog("Email sync is not allowed");
				}
				break;
			case 1004:
				
				if (G.instance.getLicense().contactSyncAllowed() && G.instance.getLicense().contactSyncHasLicense()) {
					// Contacts, to-do and out-of-office syncs come from the injector rather than
					// being constructed.
					AddressbookSync sync = GApp.instance.getInjector().getInstance(AddressbookSync.class);
					DmeLogger.userlogTime("Contacts sync");
					sync.sync(command.function);
				} 
				else {
					logger.log(Level.WARNING, "Contact sync is not allowed");
					DmeLogger.userlog("Contact sync is not allowed");
				}
				break;
			case 1005:
				if (G.instance.getLicense().calendarSyncAllowed() && G.instance.getLicense().calendarSyncHasLicense()) {
					CalendarSync sync = new CalendarSync();
					DmeLogger.userlogTime("Calendar sync");
					sync.sync(command.function);
				} 
				else {
					logger.log(Level.WARNING, "Calendar sync is not allowed");
					DmeLogger.userlog("Calendar sync is not allowed");
				}
				break;
			case 1006:
				// To-do sync runs without a licence check at this point.
				ToDoSync taskSync = GApp.instance.getInjector().getInstance(ToDoSync.class);
				DmeLogger.userlogTime("Todo sync");
				taskSync.sync(command.function);
				break;
			case 1015:
				OutOfOfficeSync outofOfficeSync = GApp.instance.getInjector().getInstance(OutOfOfficeSync.class);
				DmeLogger.userlogTime("OutOfOffice sync");
				outofOfficeSync.sync(command.function);
				break;
			

			case 1001:
				// Skip if the full system info sync already ran above
				if (!systemInfoFlushRun) {
					SysInfoSync sysInfoSync = new SysInfoSync();
					DmeLogger.userlogTime("Sysinfo sync");
					sysInfoSync.sync(command.function);
				}
				break;
			default:
				logger.log(Level.SEVERE, "Unknown dme command: " + command.toString());
				DmeLogger.userlogTime("Unknown dme command: " + command.toString());
			}
		} catch (DmeException e) {
			G.instance.getStatus().setStatus(e);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			logger.log(Level.SEVERE, e.toString());
			G.instance.getStatus().setStatus(e);
		} catch (OutOfMemoryError e) {
			logger.log(Level.SEVERE, e.toString());
			G.instance.getStatus().setStatus(e);
		} finally {
			currentCommand = 0;
		}
	}

	/**
	 * Returns true for three cases in turn: a flush of 1001, system info never initialised, or a
	 * flush of 1002 in the non-full version.
	 */
	private boolean needSysInfoFlush(DmeCommand command) {
		boolean needSysInfoFlush;
		if (command.commandId == 1001 && command.function.flush) {
			needSysInfoFlush = true;
		} else {
			needSysInfoFlush = false;
		}
		if (!needSysInfoFlush)
			needSysInfoFlush = !G.instance.getSettings().getMain()
					.getSyncInitSysInfo().getValue();
		if (!needSysInfoFlush) {
			needSysInfoFlush = !G.instance.isFullVersion && command
					.function.flush && command.commandId == 1002;
		}
		return needSysInfoFlush;
	}

	/**
	 * Returns true when the command was a control command and has been fully handled, so
	 * runSyncCommand stops; a DmeCommandNoSync with any other id and every other command type
	 * return false.
	 */
	private boolean runSyncCommand_NoSync(DmeCommand command) {
		if (command instanceof DmeCommandNoSync) {
			switch (command.commandId) {
			case 1007:
				onDmeCommand_Flush((DmeCommandFlush)command);
				return true;
			case 1008:
				onDmeCommand_SoftwareUpdate((DmeCommandSoftwareUpdate)command);
				// After an update runs, everything still queued is discarded.
				this.cancellAllCommands();
				return true;
			case 1012:
				onDmeCommand_ChangeServerPath((DmeCommandChangeUrl)command);
				return true;
			case 1009:
				onDmeCommand_Diagnostic((DmeCommandDiagnostic)command);
				return true;
			case 1013:
				return true;
			}
		}
		return false;
	}

	protected void onDmeCommand_ChangeServerPath( DmeCommandChangeUrl command ) {
		command.run();
	}

	protected void onDmeCommand_Diagnostic( DmeCommandDiagnostic dmeCommand ) {
		dmeCommand.run();
	} 

	/**
	 * Clears the queue, then runs the flush on its own thread so neither the caller (possibly
	 * addCommand holding the list lock) nor the worker blocks on it.
	 */
	protected void onDmeCommand_Flush( final DmeCommandFlush dmeCommand ) {
		this.cancellAllCommands();
		Thread flushThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DmeLogger.addFlushLogText( "DmeCommandHandler:onDmeCommand_Flush" );
				dmeCommand.run();				
			}
		}, "Flush command");
		flushThread.start();
	}

	protected void onDmeCommand_SoftwareUpdate( DmeCommandSoftwareUpdate command ) {
		command.run();
	}

	public abstract void onOpenNewMail();
	public abstract void onOpenCalendar();
	public abstract void onChangePassword();
	public abstract void onOpenContacts();
	public abstract void onOpenSearchGab();
	public abstract void onOpenSearchEmailOnServer();
	public abstract void onOpenBookmeeting();
	public abstract void onOpenSearch();
	public abstract void onOpenSettings();
	public abstract void onOpenSearchEmailOnDevice();
	public abstract void onOpenFolders();
	public abstract void onOpenLog();
	public abstract void onOpenAbout();
	public abstract void lockUser();
	public abstract void onHideDme();
	public abstract void onMarkFollowUp(boolean followUp);
	public abstract void onMarkEmails(boolean isRead);
	public abstract void onMarkAllEmails(boolean isRead);	
	public abstract void onMoveToFolder();
	public abstract void onOpenFolder(EmailSearchData folderName);
	public abstract void onDeleteEmails();
	protected abstract void onSetSwipePattern();
	protected abstract void onSetFingerprint();
	protected abstract void onSetPasswordToUnlock();

	/**
	 * Non-silent variant; sync ids below pass silent as false, so their confirmation questions may
	 * be shown.
	 */
	public void invokeCommandFromUI(int id) {
		invokeCommandFromUI( id, false );
	}
	
	/**
	 * Maps a UI action id to a screen, dialog or queued command; ids that start syncs build the
	 * command and pass it through the matching check method. Any id not listed throws
	 * DmeNotImplementedException.
	 */
	public void invokeCommandFromUI(int id, boolean SilentImportExport) {
		switch (id) {
		case 2001:
			onSynchronize();
			break;
		case 2002:
			onImport();
			break;
		case 2003:
			onReset();
			break;
		case 2004:
			// New mail needs the initial email sync; otherwise only a message is shown.
			if (G.instance.getSettings().getMain().getSyncInitEmail().getValue()) {
				onOpenNewMail();
			} else {
				G.instance.getUserNotification().displayMessage(
						GApp.instance.getCurrentActivity(),
						"",
						GApp.instance
								.getString(R.string.qtn_G_MSG_NEED_INITIAL_SYNC_FIRST));
			}
			break;
		case 2007:
			onOpenCalendar();
			break;
		case 2008:
			onOpenContacts();
			break;
		case 2009:
			onOpenSearchGab();
			break;
		case 2010:
			onOpenSearchEmailOnServer();
			break;
		case 2012:
			if (G.instance.getSettings().getMain().getSyncInitCalendar().getValue()) {
				onOpenBookmeeting();
			} else {
				G.instance.getUserNotification().displayMessage(
						GApp.instance.getCurrentActivity(),"",
						GApp.instance.getString(R.string.qtn_G_MSG_NEED_INITIAL_SYNC_FIRST));
			}
			break;
		case 2013:
			startActivity(ToDoListActivity.class);
			break;
		case 2014:
			onOpenSearch();
			break;
		case 2015:
			onOpenSettings();
			break;
		case 2016:
			onOpenFolder(new EmailSearchData("5"));
			break;
		case 2017:
			onOpenFolder(new EmailSearchData("1"));
			break;
		case 2018:
			onOpenFolders();
			break;
		case 2019:
			onOpenAbout();
			break;
		case 2020:
			onOpenLog();
			break;
		case 2021:
			onOpenSearchEmailOnDevice();
			break;
		case 2030:
			// The folder settings screen reads its tree item from this static field, so it must be
			// set before the activity starts.
			FoldersCustomSettingsActivity.instance = EmailFolderListActivity.mTreeItem;
			startActivity( FoldersCustomSettingsActivity.class );
			break;
		case 2031:
			startActivity(OutOfOfficeActivity.class);
			break;
		case 2032:
			// Startup sync setting 1 queues a silent system-info refresh, 2 queues the non-manual
			// sync of every allowed type, any other value does nothing.
			switch (G.instance.getSettings().getGeneral().getStartupSync().getValue()) {
			case 1:
				DmeCommandSysInfo startupSysInfoCmd = new DmeCommandSysInfo(true, false);
				startupSysInfoCmd.silent = true;
				addCommand(startupSysInfoCmd);
				break;
			case 2:
				onStartupSync();
				break;
			default:
				break;
			}
			break;
		case 2033:
		case 2042:
		case 2077:
			DmeCommandSyncEmail  cmdSyncEmail = new DmeCommandSyncEmail (true, false, false);
			cmdSyncEmail.silent=SilentImportExport;
			// 2042 allows no output; 2077 requests a fast sync; 2033 is the plain manual email
			// sync.
			if (id == 2042) {
				cmdSyncEmail.function.canSetNoOutput = true;
			}
			if (id == 2077) {
				cmdSyncEmail.function.setFastSync();
			}
			addCheckedEmailSync(cmdSyncEmail);
			break;
		case 2034:
		case 2078:
			DmeCommandSyncCalendar cmdSyncCalendar = new DmeCommandSyncCalendar( true, false, false );
			if( id == 2078 ) {
				cmdSyncCalendar.function.setFastSync();
			}
			cmdSyncCalendar.silent=SilentImportExport;
			addCheckedCalendarSync( cmdSyncCalendar );
			break;
		case 2035:
		case 2079:
			DmeCommandSyncAddressBook cmdSyncAddressBook = new DmeCommandSyncAddressBook(true, false);
			cmdSyncAddressBook.silent=SilentImportExport;
			if (id == 2079) {
				cmdSyncAddressBook.function.nooutput = true;
			}
			addCheckedContactsSync(cmdSyncAddressBook);
			break;
		case 2037:
			DmeCommandSyncEmail cmdImportEmail = new DmeCommandSyncEmail(true, true, false);
			cmdImportEmail.silent=SilentImportExport;
			addCheckedEmailSync(cmdImportEmail);
			break;
		case 2038:
			DmeCommandSyncCalendar cmdImportCalendar = new DmeCommandSyncCalendar(true, true, false);
			cmdImportCalendar.silent=SilentImportExport;
			addCheckedCalendarSync(cmdImportCalendar);
			break;
		case 2039:
			DmeCommandSyncAddressBook cmdImportAddressBook = new DmeCommandSyncAddressBook(true, true);
			cmdImportAddressBook.silent=SilentImportExport;
			addCheckedContactsSync(cmdImportAddressBook);
			break;
		case 2040:
			DmeCommandSyncToDos cmdImportToDos = new DmeCommandSyncToDos(true, true);
			cmdImportToDos.silent=SilentImportExport;
			// The to-do import goes straight to the import question, without the licence and
			// enable checks used for the other types.
			addCheckedTodoImport(cmdImportToDos);
			break;
		case 2043:
		case 2080:
			DmeCommandSyncToDos cmdSyncToDos = new DmeCommandSyncToDos(true, false);
			cmdSyncToDos.silent=SilentImportExport;
			if (id == 2080) {
				cmdSyncToDos.function.nooutput = true;
			}
			addCheckedTodoSync(cmdSyncToDos);
			break;
		case 2045:
			// Accepted, nothing to do
			break;
		case 2046:
		case 2047:
		case 2048:
		case 2049:
		case 2052:
		case 2053:
		case 2054:
		case 2062:
			// Marking, moving and attachment cleanup run in the background
			new DmeCommandHandlerTask().execute(id);
			break;
		case 2055:
			// Deletes locally first, then queues a manual email sync through the deletion limit
			// check so the deletions reach the server.
			onDeleteEmails();			
			DmeCommandSyncEmail deleteEmailCommand = new DmeCommandSyncEmail(true, false, false);
			deleteEmailCommand.silent=SilentImportExport;
			deleteEmailCommand.function.canSetNoOutput = true;
			addCheckedEmailDeleted(deleteEmailCommand);			
			break;
		case 2059:
			onSetSwipePattern();
			break;
		case 2060:
			onChangePassword();
			break;
		case 2063:
			onHideDme();
			break;
		case 2064:
			lockUser();
			break;
		case 1001:
			DmeCommandSysInfo sysInfoCmd = new DmeCommandSysInfo(true, false);
			sysInfoCmd.silent = true;
			addCommand(sysInfoCmd);
			break;
		case 1015:
			DmeCommandOutOfOffice cmdOutOfOffice = new DmeCommandOutOfOffice(true, true);
			cmdOutOfOffice.silent = SilentImportExport;
			addCommand(cmdOutOfOffice);
			break;
		case 1017:
			DmeCommandSyncEmail cmdSyncNoOutputEmail = new DmeCommandSyncEmail(true, false, false);
			cmdSyncNoOutputEmail.silent=SilentImportExport;
			cmdSyncNoOutputEmail.function.canSetNoOutput = true;
			addCheckedEmailSync(cmdSyncNoOutputEmail);
			break;
		case 2066:
			startAppBox();
			break;
		case 2068:
			onSetFingerprint();
			break;
		case 2070:
			onSetPasswordToUnlock();
			break;
		default:
			throw new DmeNotImplementedException("Unknown command " + id);
		}
	}
	
	private void startAppBox() {
		// The gateway app box is started only on releases newer than Ice Cream Sandwich; older
		// ones get a toast instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			DmeGatewayClient appBoxAction = DmeGatewayClient.getInstance();
			final Activity currentActivity = GApp.instance.getCurrentActivity();
			appBoxAction.startAppBox(currentActivity,null);
		}		
		else {
			DmeToast.showToast(GApp.instance, GApp.instance.getString(R.string.appbox_not_supported_on_this_platform_yet), false);
		}
	}

	protected void onDeleteAllAttachments() {
		Attachment.clear();
	}

	private void startActivity(Class<?> cls) {
		GApp.instance.getCurrentActivity().startActivity(
				new Intent(GApp.instance.getCurrentActivity(), cls) );
	}

	/**
	 * Asks the user to confirm a reset listing each type whose sync is enabled. Yes with a
	 * listener only reports RESET_YES; without one it disables the local calendar, deletes the
	 * device calendar in the background if writing was on, and queues a full import. Either way
	 * the gateway client then logs out and flushes its data.
	 */
	protected void onReset() {
		List<String> properties = new ArrayList<String>();

		if (G.instance.getSettings().getEmail().getSyncEnabled().getValue()) {
			properties.add(GApp.instance.getResources().getString(R.string.qtn_email));
		}
		if (G.instance.getSettings().getCalendar().getSyncEnabled().getValue()) {
			properties.add(GApp.instance.getResources().getString(R.string.qtn_calendar));
		}
		if (G.instance.getSettings().getContact().getSyncEnabled().getValue()) {
			properties.add(GApp.instance.getResources().getString(R.string.qtn_address_book));
		}
		if (G.instance.getSettings().getToDo().getSyncEnabled().getValue()) {
			properties.add(GApp.instance.getResources().getString(R.string.qtn_todo));
		}

		StringBuilder propertiesAsString = new StringBuilder();
		if (properties.size() > 0) {
			for (String property : properties) {
				// Each name gets a leading separator and one more is added after the loop, so
				// substring(2) drops the first; email and calendar give "Email, Calendar, ", none
				// gives an empty string.
				propertiesAsString.append(", " + property);
			}
		}
		propertiesAsString.append(", ");
		// getString with an argument already formats the text, so the outer String.format receives
		// finished text.
		String str = String.format(GApp.instance.getString(R.string.qtn_ii_msg,
						propertiesAsString.toString().substring(2)));

		G.instance.getUserNotification().displayQuestion(
				GApp.instance.getCurrentActivity(),
				"",
				str,
				new DmeOnClickListener() {
					@Override
					public void onClick(Object object, int arg1) {
						if (listener != null) {
							listener.onCommandHandlerReturn( DmeCommandHandlerListener.E_STATUS.RESET_YES );
						} 
						else {
							// Read before the settings are cleared, because it decides whether the
							// device calendar must be removed.
							boolean oldValue = G.instance.getSettings().getCalendar().getLocalCalendarWriteEnabled().getValue();
							G.instance.getSettings().getCalendar().getLocalCalendarReadEnabled().setValue(false);
							G.instance.getSettings().getCalendar().getLocalCalendarWriteEnabled().setValue(false);
							
							if( oldValue ) {
								new Thread( new Runnable() {
									@Override
									public void run() {
										CalendarLocalEvent.deleteDeviceCalendar( GApp.instance.getApplicationContext() );
									}
								} ).start();
							}
							onImport();
						}
						DmeGatewayClient.getInstance().logoutAndFlushGOnData();
					}
				},
				new DmeOnClickListener() {
					@Override
					public void onClick(Object obj, int arg1) {
						if (listener != null) {
							listener.onCommandHandlerReturn(DmeCommandHandlerListener.E_STATUS.RESET_NO);
						}
					}
				});
	}

	/**
	 * Manual flush of every allowed type, which is the full import.
	 */
	protected void onImport() {
		boolean manual = true;
		boolean flush = true;
		boolean push = false;

		addAllCommands(manual, flush, push);
	}

	/**
	 * Not manual, so addAllCommands queues only the email command.
	 */
	protected void onPushImport() {
		boolean manual = false;
		boolean flush = false;
		boolean push = true;

		addAllCommands(manual, flush, push);
	}

	/**
	 * Neither manual nor flush nor push; as with push import, only email is queued.
	 */
	protected void onStartupSync() {
		boolean manual = false;
		boolean flush = false;
		boolean push = false;

		addAllCommands(manual, flush, push);
	}

	protected void onSynchronize() {
		boolean manual = true;
		boolean flush = false;
		boolean push = false;

		addAllCommands(manual, flush, push);
	}

	/**
	 * Email is queued whenever licensed and allowed; calendar, contacts and to-dos only for manual
	 * requests. Each command has clearDuplicated set, so it replaces any queued command with the
	 * same id instead of merging.
	 */
	private void addAllCommands(boolean manual, boolean flush, boolean push) {
		if (G.instance.getLicense().emailSyncHasLicense()
				&& G.instance.getLicense().emailSyncAllowed()) {
			Log.i("addAllCommnads:EMsync", "trace1");

			DmeCommandSyncEmail cmdSyncEmail = new DmeCommandSyncEmail(manual,
					flush, push);
			cmdSyncEmail.silent = false;
			cmdSyncEmail.clearDuplicated = true;
			// Queues through the handler that G holds, which need not be this instance.
			G.instance.getCommandHandler().addCommand(cmdSyncEmail);
			
		}
		
				
		if (G.instance.getLicense().calendarSyncHasLicense()
				&& G.instance.getLicense().calendarSyncAllowed() && manual) {

			DmeCommandSyncCalendar cmdSyncCalendar = new DmeCommandSyncCalendar(
					manual, flush, push);
			cmdSyncCalendar.silent = false;
			cmdSyncCalendar.clearDuplicated = true;
			G.instance.getCommandHandler().addCommand(cmdSyncCalendar);
			
		
		}
		if (G.instance.getLicense().contactSyncHasLicense()
				&& G.instance.getLicense().contactSyncAllowed() && manual) {
			DmeCommandSyncAddressBook cmdSyncAddressBook = new DmeCommandSyncAddressBook(
					manual, flush);
			cmdSyncAddressBook.silent = false;
			cmdSyncAddressBook.clearDuplicated = true;
			G.instance.getCommandHandler().addCommand(cmdSyncAddressBook);
			
			
		}
		if (G.instance.getLicense().todoSyncHasLicense()
				&& G.instance.getLicense().todoSyncAllowed() && manual) {
			DmeCommandSyncToDos cmdSyncTodos = new DmeCommandSyncToDos(manual,
					flush);
			cmdSyncTodos.silent = false;
			cmdSyncTodos.clearDuplicated = true;
			G.instance.getCommandHandler().addCommand(cmdSyncTodos);
		}
	}

	/**
	 * Only one listener is kept; a new one replaces the old.
	 */
	public void addListener( DmeCommandHandlerListener listener) {
		this.listener = listener;
	}

	public void removeListener() {
		this.listener = null;
	}

	public String moveEmailToFolder(Email email) {
		List<Email> emails = new ArrayList<Email>();
		emails.add(email);
		return moveEmailsToFolder(emails);
	}

	/**
	 * Opens a folder picker dialog and moves the emails when OK is pressed with a folder chosen.
	 * The one-element list lets the anonymous listeners update the selection, which starts as an
	 * empty placeholder.
	 */
	public String moveEmailsToFolder(List<Email> emails) {
		final Activity activity = GApp.instance.getCurrentActivity();
		final List<String> folderIds = new ArrayList<String>();
		folderIds.add( "" );
		final ExpandableListView elv = (ExpandableListView)activity.getLayoutInflater().inflate(R.layout.message_folder_list_dialog, null);
		elv.setGroupIndicator( null );
		elv.setAdapter(new EmailFolderListAdapter(activity,true));
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				EmailFolderTreeItem item = ((EmailFolderViewHolder)v.getTag()).item;
				String dmeId = item.item.getDmeId();
				folderIds.set( 0, dmeId );
				((EmailFolderListAdapter)elv.getExpandableListAdapter()).setDmeId(dmeId);
				((EmailFolderListAdapter)elv.getExpandableListAdapter()).notifyDataSetInvalidated();
				// A folder with subfolders becomes the only row of a new adapter and is expanded,
				// so the user can go one level deeper.
				if (!item.items.isEmpty()) {
					ArrayList<EmailFolderTreeItem> rows = new ArrayList<EmailFolderTreeItem>();
					rows.add(item);
					elv.setAdapter(new EmailFolderListAdapter(activity, rows,true));
					elv.expandGroup( 0 );
				}
				// Returning false leaves the default click handling in place.
				return false;
			}
		} );
		elv.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				EmailFolderTreeItem item = ((EmailFolderViewHolder)v.getTag()).item;
				String dmeId = item.item.getDmeId();
				folderIds.set( 0, dmeId );
				((EmailFolderListAdapter)elv.getExpandableListAdapter()).setDmeId(dmeId);
				((EmailFolderListAdapter)elv.getExpandableListAdapter()).notifyDataSetInvalidated();
				return false;
			}
		} );
		new AlertDialog.Builder(activity).
			setPositiveButton( R.string.qtn_G_TXT_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK without a chosen folder does nothing; the viewer activity is closed after
					// a move because the shown email has left its folder.
					if( !StringUtil.isNullOrEmpty( folderIds.get( 0 ) ) ) {
						G.instance.getEmailProvider().moveToFolder( emails, folderIds.get( 0 ) );
						
						if( activity instanceof EmailViewerActivity ) {
							activity.finish();
						}
					}
				}
			} ).
			setNegativeButton( R.string.qtn_cancel, null ).
			setView( elv ).
			show();
		// show() does not wait for the user, so this reads the selection as it is right after the
		// dialog opens, before any click.
		return folderIds.get(0);
	}

	/**
	 * Wakes the worker so it retries popCommand, for example after login, when commands held back
	 * while logged out can now run.
	 */
	public void runQueuedCommands() {
		synchronized (commands) {
			commands.notifyAll();
		}
	}
	
	/**
	 * The abstract marking and moving handlers are called on the AsyncTask worker thread here, so
	 * their implementations must not touch views directly.
	 */
	private class DmeCommandHandlerTask extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(Integer... params) {			
			// Receives exactly the ids listed in invokeCommandFromUI; any other id does nothing.
			switch (params[0]) {
			case 2046:
				onMarkAllEmails(true);
				break;
			case 2047:
				onMarkAllEmails(false);
				break;
			case 2048:
				onMarkFollowUp(true);
				break;
			case 2049:
				onMarkFollowUp(false);
				break;
			case 2052:
				onMarkEmails(true);
				break;
			case 2053:
				onMarkEmails(false);
				break;
			case 2054:
				onDeleteAllAttachments();
				break;
			case 2062:
				onMoveToFolder();
				break;
			}
			return null;
		}
	}
}
