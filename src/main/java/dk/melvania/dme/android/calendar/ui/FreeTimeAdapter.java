/*
 * Adapts a list of TimeSlot items to rows built from the timeslot layout, with FreeTimeHolder
 * binding each slot's data to its row.
 */
package dk.melvania.dme.android.calendar.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import dk.melvania.dme.calendar.TimeSlot;
import dk.melvania.dmemail.R;

import java.util.List;

public class FreeTimeAdapter extends ArrayAdapter<TimeSlot> {

    private Context context;
    private LayoutInflater inflater;

    public FreeTimeAdapter(Activity context, List<TimeSlot> list)
    {
        super(context,R.layout.timeslot,list);
        this.context = context;
        this.inflater = context.getLayoutInflater();
    }

    /**
     * New rows are inflated and get a fresh FreeTimeHolder; a recycled row must carry its
     * FreeTimeHolder as the view tag, which is cast and rebound to the slot at this position.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        FreeTimeHolder holder;

        if(view == null ){
            view = inflater.inflate(R.layout.timeslot,parent,false);
            holder = new FreeTimeHolder(context,view);
        }
        else{
            holder = (FreeTimeHolder)view.getTag();
        }

        holder.bindData(getItem(position));

        return view;
    }

}
