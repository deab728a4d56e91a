package dk.melvania.dme.android.todo.ui.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.List;

public class ToDoArrayAdapter extends ArrayAdapter<ToDoItem> {

    /**
     * Position of the first item whose alarm is later or falls on today, or -1 when alarms are
     * off, no item qualifies, or item 0 already qualifies.
     */
    private int pastFutureDividerIndex;

    public ToDoArrayAdapter(final Context context, final List<ToDoItem> data) {
        // The row layout and subject id go to ArrayAdapter, but getView inflates and fills the row
        // itself.
        super(context, R.layout.todo_layout_view_list_row, R.id.tvSubject, data);
    }

    /**
     * Replaces every item with those in data; null or an empty list leaves the adapter empty. With
     * ArrayAdapter's default notifyOnChange, each clear() and add() notifies observers.
     */
    public void setData(List<ToDoItem> data) {
        clear();
        // The old index describes the old contents, so it is dropped; findPastFutureDividerElement
        // must be called again after loading.
        pastFutureDividerIndex = -1;
        if (data != null && data.size() > 0) {
            for (ToDoItem aData : data) {
                add(aData);
            }
        }
    }
    
    /**
     * Find the list element index where expired alarms end and upcoming alarms begin.
     */
    public void findPastFutureDividerElement(boolean alarmIsActive) {
        pastFutureDividerIndex = -1;
        if (!alarmIsActive) { // No alarms to sort by
            return;
        }
        int listCount = getCount();
        if (listCount > 0) {
            try {
                // Every item is tested on its alarm day. If the
                // first item already passes, there is nothing before it to divide off, so the
                // index stays -1.
                if (System.currentTimeMillis() < getItem(0).getAlarmDateTime()
                        || DateTimeUtil.sameDay(System.currentTimeMillis(),
                                getItem(0).getAlarmDateTime())) {
                    return; // Everything is in order
                }
                // Item 0 was handled above, so the scan starts at 1 and stops at the first alarm
                // that is later or on today's date. Example: alarms yesterday, yesterday, tomorrow
                // give index 2. An alarm that fired earlier today still counts as upcoming because
                // of the sameDay test.
                for (int i = 1; i < listCount; i++) {
                    ToDoItem alarm = getItem(i);
                    if (System.currentTimeMillis() < alarm.getAlarmDateTime()
                            || DateTimeUtil.sameDay(System.currentTimeMillis(),
                                    getItem(i).getAlarmDateTime())) {
                            pastFutureDividerIndex = i;
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public long getItemId(int position) {
        // The item's rowId is used as the id, so ids follow stored rows rather than list
        // positions.
        return getItem(position).rowId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ViewHolder holder;
        View view;

        // A fresh row is inflated and its child views cached in a holder tagged on the view; a
        // recycled row reuses that holder. Because rows are reused, every later branch sets
        // visibility and colour explicitly so nothing carries over from the previous item.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.todo_layout_view_list_row, parent, false);
            holder.divider = (View) view.findViewById(R.id.divider);
            holder.importance = (ImageView) view.findViewById(R.id.importance_img);
            holder.completed = (ImageView) view.findViewById(R.id.completed_img);
            holder.subject = (TextView) view.findViewById(R.id.tvSubject);
            holder.description = (TextView) view.findViewById(R.id.tvBody);
            holder.tvAlarmDateTime = (TextView) view.findViewById(R.id.tvAlarmDateTime);
            holder.divider_duedate = (View) view.findViewById(R.id.divider_duedate);
            holder.subject_deudate = (TextView) view.findViewById(R.id.tvSubjectDueDate);
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Only priority 1 shows the importance icon, and only status 1 shows the completed icon.
        holder.importance.setVisibility(
                getItem(position).getPriority() == 1
                        ? View.VISIBLE : View.GONE);

        holder.completed.setVisibility(getItem(position).getStatus() == 1 ? View.VISIBLE
                : View.GONE);

        holder.subject.setText(getItem(position).getSubject());
        if (!StringUtil.isNullOrEmpty(getItem(position).getDescription())) {
            holder.description.setText(getItem(position).getDescription());
            holder.description.setVisibility(View.VISIBLE);
        } 
        else {
            holder.description.setVisibility(View.GONE);
        }
        long duedate = getItem(position).getDueDateTime();
        long recentAlarm = getItem(position).getAlarmDateTime();
        
        holder.tvAlarmDateTime.setVisibility(View.VISIBLE);
        // The header reads "Due" plus "today" when the due date is on the current day, otherwise
        // "Due" plus the date with year. The text is set even on rows whose header is hidden
        // further down.
        if(duedate>0){
            if(DateTimeUtil.sameDay(System.currentTimeMillis(), duedate)){
            	String textSubject = GApp.instance.getString(R.string.Due) 
            			+ " " + GApp.instance.getString(R.string.qtn_calendar_today);
                holder.subject_deudate.setText(textSubject);
            }
            else{
            	String textSubject = GApp.instance.getString(R.string.Due) 
            			+ " " + DateUtils.formatDateTime(parent.getContext(), duedate,
            					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                holder.subject_deudate.setText(textSubject);
            }
            
        }
        else{
            // With no due date both divider views are hidden here; the header text view is hidden
            // in the section below.
            holder.divider_duedate.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
        if (recentAlarm > 0){
            holder.tvAlarmDateTime.setVisibility(View.VISIBLE);
            holder.tvAlarmDateTime.setText(DateUtils.formatDateTime(parent.getContext(), recentAlarm,
                    DateUtils.FORMAT_SHOW_TIME));
            // A future alarm gets the secondary colour for the time and a black subject; once the
            // current time reaches the alarm both turn red. Example: an alarm at 09:00 viewed at
            // 10:00 the same day shows red.
            if(System.currentTimeMillis() < recentAlarm){
                holder.tvAlarmDateTime.setTextColor(GApp.instance.getResources().getColor(R.color.text_secondary_special));
                holder.subject.setTextColor(GApp.instance.getResources().getColor(android.R.color.black));
            }
            else{
                holder.tvAlarmDateTime.setTextColor(GApp.instance.getResources().getColor(android.R.color.holo_red_light));
                holder.subject.setTextColor(GApp.instance.getResources().getColor(android.R.color.holo_red_light));
            }
                
            
        }
        else{
            holder.subject.setTextColor(GApp.instance.getResources().getColor(android.R.color.black));
            holder.tvAlarmDateTime.setVisibility(View.GONE);
        }
        
        // set division
        if(duedate<=0){
            holder.subject_deudate.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
        else {
        	if (position == 0) {
        		holder.subject_deudate.setVisibility(View.VISIBLE);
        		holder.divider_duedate.setVisibility(View.VISIBLE);
        		holder.divider.setVisibility(View.GONE);
        	} else {
	            boolean sameDay = DateTimeUtil.sameDay(duedate, getItem(position-1).getDueDateTime());
	            if(sameDay){
	                holder.subject_deudate.setVisibility(View.GONE);
	                holder.divider_duedate.setVisibility(View.GONE);
	                holder.divider.setVisibility(View.GONE);
	            }
	            else{
	                holder.subject_deudate.setVisibility(View.VISIBLE);
                    holder.divider_duedate.setVisibility(View.VISIBLE);
	                holder.divider.setVisibility(View.VISIBLE);
	            }
        	}
        }
        
        return view;
    }

    /**
     * Caches the row's child views, looked up once at inflation, so getView skips findViewById for
     * recycled rows.
     */
    private static class ViewHolder {

        ImageView importance;
        ImageView completed;
        TextView subject;
        TextView description;
        TextView tvAlarmDateTime;
        View divider_duedate;
        View divider;
        TextView subject_deudate;
    }

}
