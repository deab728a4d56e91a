package dk.melvania.dme.android.todo.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.melvania.dme.android.todo.ToDoItem;
import dk.melvania.dme.android.todo.ToDoSerializer;
import dk.melvania.dmemail.R;

@Deprecated
public class ToDoCursorAdapter extends CursorAdapter {
    private ToDoItem toDoItem = new ToDoItem();

    public ToDoCursorAdapter(Context context) {
        // No cursor yet, and false turns off CursorAdapter's auto-requery.
        super(context, null, false);
    }


    @Override
    public View newView(final Context context, final Cursor cur, final ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.todo_layout_view_list_row, parent, false);
        holder.subject = (TextView) view.findViewById(R.id.tvSubject);
        holder.tvDueDate = (TextView) view.findViewById(R.id.tvStartDate);
        view.setTag(holder);

        // Fill data immediately
        ToDoSerializer.readDetails(toDoItem, cur.getBlob(cur.getColumnIndex("details")));

        holder.subject.setText(toDoItem.getSubject());
        
        long duedate = toDoItem.getStartDateTime();
        holder.tvDueDate.setVisibility(View.VISIBLE);
        // Dates above zero are formatted with an abbreviated month; zero or less hides the view.
        // Visibility is set back to visible first so a row that hid it earlier shows it again.
        if(duedate>0){
        	holder.tvDueDate.setText(DateUtils.formatDateTime(context, duedate, 
        			DateUtils.FORMAT_ABBREV_MONTH));
        }              
        else{
        	holder.tvDueDate.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cur) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Fill data immediately
        ToDoSerializer.readDetails(toDoItem, cur.getBlob(cur.getColumnIndex("details")));

        holder.subject.setText(toDoItem.getSubject());
        
        long duedate = toDoItem.getDueDateTime();
        // A recycled row may have had this view hidden, so it is made visible before the date
        // test.
        holder.tvDueDate.setVisibility(View.VISIBLE);
        if(duedate>0){
        	holder.tvDueDate.setText(DateUtils.formatDateTime(context, duedate, 
        			DateUtils.FORMAT_ABBREV_MONTH));
        }              
        else{
        	holder.tvDueDate.setVisibility(View.GONE);
        }
    }

    private static class ViewHolder {
        TextView subject;
        TextView tvDueDate;
    }

}
