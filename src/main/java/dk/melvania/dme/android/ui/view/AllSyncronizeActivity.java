package dk.melvania.dme.android.ui.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dmemail.R;

public class AllSyncronizeActivity extends DmeActivity {
  public static final int SYNC_SYSINFO = 100;
  public static final int SYNC_EMAILS = 101;
  public static final int SYNC_CALENDAR = 102;
  public static final int SYNC_CONTACTS = 103;
  public static final int SYNC_TODO = 104;
  
  private TextView txtsyncall;
  private ProgressBar progressBar_email;
  private ProgressBar progressBar_calendar;
  private ProgressBar progressBar_contacts;
  private ProgressBar progressBar_todo;
  private CheckBox check_email;
  private CheckBox check_calendar;
  private CheckBox check_contacts;
  private CheckBox check_todo;
  private ImageView accept_email;
  private ImageView decline_email;
  private ImageView accept_calendar;
  private ImageView decline_calendar;
  private ImageView accept_contacts;
  private ImageView decline_contacts;
  private ImageView accept_todo;
  private ImageView decline_todo;
  private int current_sync;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the status reports a crash and moves to the main screen, the activity returns before
    // inflating its layout, so no views or listeners are set up.
    if (G.instance.getStatus().moveToMainScreenIfCrashed(AllSyncronizeActivity.this)) return;

    DmeActivity.requestWindowFeature(this);
    setContentView(R.layout.all_syncronize);

    txtsyncall = (TextView) findViewById(R.id.txtsyncall);
    txtsyncall.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // A tap while a step is running is ignored; otherwise it restarts the chain from email.
        if (progressBar_email.getVisibility() == View.VISIBLE
            || progressBar_calendar.getVisibility() == View.VISIBLE
            || progressBar_contacts.getVisibility() == View.VISIBLE
            || progressBar_todo.getVisibility() == View.VISIBLE) return;
        current_sync = SYNC_EMAILS;
        sync_command(current_sync);
      }
    });

    init_ui();
  }

  // Starts the sync for syncNum if it is checked, otherwise moves on to the next one
  private void sync_command(int syncNum) {
    // Each branch hides and unticks its checkbox when it starts a step, so a later tap on
    // txtsyncall runs only the steps ticked again. Skipping recurses with the next constant: with
    // only contacts ticked, a tap goes from 101 to 102 to 103 and starts there.
    if (syncNum == SYNC_EMAILS) {
      if (check_email.isChecked()) {
        check_email.setVisibility(View.GONE);
        check_email.setChecked(false);
        progressBar_email.setVisibility(View.VISIBLE);
        
        // After starting the email step, nothing more happens here until syncend arrives with
        // SYNC_EMAILS.
        G.instance.getCommandHandler().invokeCommandFromUI(2033);
      }
      else {
        current_sync++;
        sync_command(current_sync);
      }
    }
    else if (syncNum == SYNC_CALENDAR) {
      if (check_calendar.isChecked()) {
        check_calendar.setVisibility(View.GONE);
        check_calendar.setChecked(false);
        progressBar_calendar.setVisibility(View.VISIBLE);
        
        G.instance.getCommandHandler().invokeCommandFromUI(2034);
      }
      else {
        current_sync++;
        sync_command(current_sync);
      }
    }
    else if (syncNum == SYNC_CONTACTS) {
      if (check_contacts.isChecked()) {
        check_contacts.setVisibility(View.GONE);
        check_contacts.setChecked(false);
        progressBar_contacts.setVisibility(View.VISIBLE);
        
        G.instance.getCommandHandler().invokeCommandFromUI(2035);
      }
      else {
        current_sync++;
        sync_command(current_sync);
      }
    }
    else if (syncNum == SYNC_TODO) {
      if (check_todo.isChecked()) {
        check_todo.setVisibility(View.GONE);
        check_todo.setChecked(false);
        progressBar_todo.setVisibility(View.VISIBLE);
        
        G.instance.getCommandHandler().invokeCommandFromUI(2043);
      }
      else {
        current_sync++;
        sync_command(current_sync);
      }
    }
  }
  
  /**
   * Must run before any tap on txtsyncall, because the click listener reads the progress bars
   * assigned here. Every checkbox starts unticked and every progress bar and result icon starts
   * hidden, so nothing runs until the user ticks a step.
   */
  private void init_ui(){
    progressBar_email = (ProgressBar) findViewById(R.id.progressBar_email);
    progressBar_calendar = (ProgressBar) findViewById(R.id.progressBar_calendar);
    progressBar_contacts = (ProgressBar) findViewById(R.id.progressBar_contacts);
    progressBar_todo = (ProgressBar) findViewById(R.id.progressBar_todo);
    
    check_email = (CheckBox) findViewById(R.id.check_email);
    check_calendar = (CheckBox) findViewById(R.id.check_calendar);
    check_contacts = (CheckBox) findViewById(R.id.check_contacts);
    check_todo = (CheckBox) findViewById(R.id.check_todo);
    check_email.setChecked(false);
    check_calendar.setChecked(false);
    check_contacts.setChecked(false);
    check_todo.setChecked(false);
    
    accept_email = (ImageView) findViewById(R.id.accept_email);
    decline_email = (ImageView) findViewById(R.id.decline_email);
    accept_calendar = (ImageView) findViewById(R.id.accept_calendar);
    decline_calendar = (ImageView) findViewById(R.id.decline_calendar);
    accept_contacts = (ImageView) findViewById(R.id.accept_contacts);
    decline_contacts = (ImageView) findViewById(R.id.decline_contacts);
    accept_todo = (ImageView) findViewById(R.id.accept_todo);
    decline_todo = (ImageView) findViewById(R.id.decline_todo);
    progressBar_email.setVisibility(View.GONE);
    progressBar_calendar.setVisibility(View.GONE);
    progressBar_contacts.setVisibility(View.GONE);    
    progressBar_todo.setVisibility(View.GONE);
    accept_email.setVisibility(View.GONE);
    decline_email.setVisibility(View.GONE);      
    accept_calendar.setVisibility(View.GONE); 
    decline_calendar.setVisibility(View.GONE);
    accept_contacts.setVisibility(View.GONE);
    decline_contacts.setVisibility(View.GONE);      
    accept_todo.setVisibility(View.GONE); 
    decline_todo.setVisibility(View.GONE);    
  }
  
  protected void onPause() {
    super.onPause();
  }

  
  /**
   * Ends step sync_num, with syncok choosing the accept or the decline icon. The work is posted
   * with runOnUiThread, so the method may be called from any thread. A sync_num that matches no
   * step changes nothing.
   */
  public void syncend(final boolean syncok, final int sync_num) {
    runOnUiThread(new Runnable() {
      public void run() {
        if (sync_num == SYNC_EMAILS) {
          Log.i("syncend", "SYNC_EMAILS");
          progressBar_email.setVisibility(View.GONE);
          if (syncok) accept_email.setVisibility(View.VISIBLE);
          else decline_email.setVisibility(View.VISIBLE);
          // Sets the next constant directly rather than incrementing, so calendar is checked next
          // whatever current_sync held.
          current_sync = SYNC_CALENDAR;
          sync_command(current_sync);
        }
        else if (sync_num == SYNC_CALENDAR) {
          progressBar_calendar.setVisibility(View.GONE);  
          if (syncok) accept_calendar.setVisibility(View.VISIBLE);
          else decline_calendar.setVisibility(View.VISIBLE);
          current_sync = SYNC_CONTACTS;
          sync_command(current_sync);
        }
        else if (sync_num == SYNC_CONTACTS) {
          progressBar_contacts.setVisibility(View.GONE);   
          if (syncok) accept_contacts.setVisibility(View.VISIBLE);
          else decline_contacts.setVisibility(View.VISIBLE);
          current_sync = SYNC_TODO;
          sync_command(current_sync);
        }
        else if (sync_num == SYNC_TODO) {
          progressBar_todo.setVisibility(View.GONE);  
          if (syncok) accept_todo.setVisibility(View.VISIBLE);
          else decline_todo.setVisibility(View.VISIBLE);
        }
              
      }
    });
  }



}
