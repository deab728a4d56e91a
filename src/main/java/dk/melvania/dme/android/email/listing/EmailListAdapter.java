/*
 * Feeds an email list model into an Android list view, turning each Email into a recycled row
 * whose address, preview, subject, date and status icons depend on the email's folder, importance
 * and flags. Rows are filled in getView through bindData, with the preview character count
 * computed once from the screen width and the preview text size. Searching goes through a lazily
 * created Filter: it scans the full list kept in copymodel, builds a new model of matches plus one
 * trailing placeholder email, and publishResults swaps that model in as the one getView, getCount
 * and getItem read. An empty search swaps copymodel back in.
 */
package dk.melvania.dme.android.email.listing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.android.email.Email;
import dk.melvania.dme.android.email.EmailImportance;
import dk.melvania.dme.android.email.listing.ui.EmailListItemViewHolder;
import dk.melvania.dme.util.DateTimeUtil;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

import java.util.ArrayList;
import java.util.List;

public class EmailListAdapter  extends BaseAdapter implements Filterable  {
    
    private Context context; 
    private LayoutInflater inflater;
    /**
     * The model currently shown; after a search it is the filtered model, otherwise the same
     * object as copymodel.
     */
    private EmailListModel model;
    private EmailListFilter filter;
    /**
     * Holds the unfiltered model for the life of the adapter, since the filter replaces model but
     * never this field; every search scans this list.
     */
    private EmailListModel copymodel;
    /**
     * Characters of body text shown per preview; -1 means not yet computed.
     */
    private int previewLength;
    private boolean markSelection;
   
    public static final int SORT_DATE   =   10;
    public static final int SORT_SUBJECT=   11;
    public static final int SORT_SENDER =   12;
    
    /**
     * Both model fields start as the same object, so the two setAdapter calls register this
     * adapter on one model.
     */
    public EmailListAdapter(EmailListModel model, Context context) {
        this.model = model;
        this.copymodel = model;
        this.context = context;
        this.inflater = getInflater();
        this.previewLength = -1; // see calculatePreviewLength(EmailListItemViewHolder) for more details
        this.markSelection = false;
        this.model.setAdapter(this);
        this.copymodel.setAdapter(this);
    }
    
    /*
     * Get view from inflater
     */
    public LayoutInflater getInflater()
    {
        // Created on first use; if creation throws, the field stays null and the next call tries
        // again.
        if (null == inflater) // only instanciate if necessary
        {
            try
            {
                inflater =  LayoutInflater.from(context);
            } catch (Exception e)
            {
                inflater = null;
            }
        }
        return inflater;
    }
    
 
    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {   
        // May be null, in which case bindData returns at once and a recycled row keeps the content
        // of the email it showed before.
        final Email email = model.getEmail(position);
        EmailListItemViewHolder holder;
        // A new row is inflated and tagged with a view holder only when no recycled view is
        // offered; otherwise the holder stored on the recycled view is reused.
        if (convertView == null) 
        {
            convertView = getInflater().inflate(R.layout.email_list_child, parent, false);
            holder = new EmailListItemViewHolder(convertView);
            convertView.setTag(holder);
        } else
        {
            holder = (EmailListItemViewHolder) convertView.getTag();
        }
        
        // The first bound row supplies the text size used to size all previews, until
        // resetPreviewLength sets the sentinel back.
        if (previewLength == -1) 
            previewLength = calculatePreviewLength(holder);
        
        bindData(holder, email, position);
        
        if (markSelection)
        {
            // TODO: only set background if different from current value
            int selectedPosition = model.getselectedMailIndex();
            
            // Both branches set a colour because a recycled row may still carry the highlight of
            // the row it showed before.
            if (position == selectedPosition )
            {
                convertView.setBackgroundColor(Color.rgb(176, 196, 222));
                         
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
        }
               
        return convertView;
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount()
    {
        return model.getEmailCount();
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position)
    {
        return model.getEmail(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position)
    {
        // Positions double as ids, so an id names a row slot, not a particular email, and points
        // elsewhere once a search replaces the model.
        return position;
    }
    
    public void resetPreviewLength()
    {
        previewLength = -1;
    }
    
    /*
     * Set the markSelection flag. If true the currently selected email list row
     * is highlighted and all other rows get a white background.
     */
    public void setMarkSelection(boolean newMarkSelection)
    {
        this.markSelection = newMarkSelection;
    }
    
    /*
     * bind the data to an view holder
     */
    private void bindData(EmailListItemViewHolder holder, final Email email,final int position)
    {
    	if (email == null) {
    		return;
    	}
        
        // display sender address (recipients for emails in folders "3", "4" and "2")
    	if (email.folderID != null) {
            // In these three folders the row shows recipients instead of a sender; elsewhere an
            // empty sender falls back to sentBy. A null folderID leaves the address text
            // untouched.
            if (email.folderID.equals("3") || email.folderID.equals("4") || email.folderID.equals("2"))
            {
                holder.address.setText(Email.prettifyEmailAddress(email.recipients));
            }
            // If sender is blank then we display who sent the email
            else if("".equals(email.sender))
            	holder.address.setText(Email.prettifyEmailAddress(email.sentBy));
            else
            	holder.address.setText(Email.prettifyEmailAddress(email.sender));
    	}
        // display preview text (for meeting requests the time span and location of the meeting)
        if (email.isMeetingRequest)
        {
            String startDate = DateTimeUtil.getFriendlyDate(GApp.instance.getApplicationContext(), email.startDateTime, true, true);
            boolean sameDay = DateTimeUtil.sameDay(email.startDateTime, email.endDateTime);
           
            // A meeting within one day shows the start date, a dash, only the end time, then the
            // location; one spanning days shows the full end date instead of the time.
            if (sameDay)
            {
                String body = DateTimeUtil.getFriendlyDate(GApp.instance.getApplicationContext(), email.startDateTime, true, true) +
                        " - "+ 
                        DateTimeUtil.getFriendlyTime(GApp.instance.getApplicationContext(), email.endDateTime) +". "+
                        email.location;              
                holder.preview.setText(body);
            }
            else
            {               
                String body = DateTimeUtil.getFriendlyDate(GApp.instance.getApplicationContext(), email.startDateTime, true, true) +
                " - "+ 
                DateTimeUtil.getFriendlyDate(GApp.instance.getApplicationContext(), email.endDateTime, true, true) +". "+
                email.location;
                holder.preview.setText(body);
            }
        }
        else
        {
        	// Ordinary emails show the body trimmed by Email.preparePreviewText to the computed
        	// previewLength.
        	holder.preview.setText(Email.preparePreviewText(email.body, previewLength));
        }       
        if (email.importance == EmailImportance.HIGH)
        {
            // High importance prefixes the subject with an exclamation mark and colours it dark
            // red; low importance greys it; anything else uses the normal subject colour.
            // nullToEmpty turns a missing subject into empty text.
            holder.subject.setText("! "+StringUtil.nullToEmpty(email.subject));
            holder.subject.setTextColor( holder.subject.getResources().getColor(R.color.dark_red));
        }
        else 
           if (email.importance  == EmailImportance.LOW)
           {
               holder.subject.setText(StringUtil.nullToEmpty(email.subject));
               holder.subject.setTextColor(holder.subject.getResources().getColor(R.color.grey));
           }
           else // normal importance
           {
               holder.subject.setText(StringUtil.nullToEmpty(email.subject)); 
               holder.subject.setTextColor(holder.subject.getResources().getColor(R.color.email_subject));
           }
          
        // A sentDate of zero counts as no date and blanks the field.
        if (email.sentDate == 0)
            holder.date.setText("");
        else
            holder.date.setText(DateTimeUtil.getFriendlyDate(holder.date.getContext(), email.sentDate, false, true));
               
        holder.followUp.setVisibility(email.followUp ? View.VISIBLE : View.GONE);
        
        // In folder "5" a row counts as read when the email's id is in the model's
        // readMailsInUnreadFolder; in any other folder read_mark decides. Unread rows show the
        // unread marker and a bold subject and address.
        if (model.folderId.equals("5")) //unread folder
        {
            holder.unread.setVisibility(model.readMailsInUnreadFolder.contains(email.getDmeId()) ? View.INVISIBLE : View.VISIBLE);
           //mark the read email as read
            holder.subject  .setTypeface((model.readMailsInUnreadFolder.contains(email.getDmeId()))? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            holder.address  .setTypeface((model.readMailsInUnreadFolder.contains(email.getDmeId()))? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        }
        else
        {
            holder.unread.setVisibility(email.read_mark? View.INVISIBLE : View.VISIBLE);
            holder.subject  .setTypeface((email.read_mark)?     Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            holder.address  .setTypeface((email.read_mark)?     Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        }
        
        holder.attachments.setVisibility(email.hasAttachments() ? View.VISIBLE : View.GONE);
        holder.calendar.setVisibility((email.isMeetingBooking || email.isMeetingRequest)? View.VISIBLE : View.GONE);
        holder.replyed.setVisibility((email.repliedTo)? View.VISIBLE : View.GONE);
        holder.forwarded.setVisibility((email.forwarded)? View.VISIBLE : View.GONE);
        // The old listener is removed before setChecked, otherwise checking a recycled box would
        // fire the listener bound to the previous email and overwrite its selected flag.
        holder.selected.setOnCheckedChangeListener(null);
        // The checkbox is only visible in the "email_list_multi_select" selection mode, but its
        // checked state is set either way.
        holder.selected.setVisibility(model.getSelectionMode().equals("email_list_multi_select") ? View.VISIBLE : View.GONE);
        holder.selected.setChecked(email.selected);
        // The bound mail itself is marked: position indexes the filtered model while a search
        // is active, not the controller's.
        holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //store selection
                email.selected = isChecked;
            }           
        });
    }

    /*
     * Calculate the preview length depending on the width of the screen.
     * How many chars fit on screen for the text size of the preview view.
     */
    private int calculatePreviewLength(EmailListItemViewHolder holder)
    {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            GApp.instance.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;        
            // A character is taken as the text size divided by 2.33. Example: 1080 px wide with a
            // 28 px text size gives 28 / 2.33 ≈ 12.02 px per character and 1080 / 12.02 ≈ 89.9,
            // truncated to 89.
            double fontwidth = holder.preview.getTextSize() / 2.33;
            return (int)(screenWidth / fontwidth);
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, such as no current activity, falls back to 60 characters.
            return 60;
        }
    }
    
    /*
     * Returns the filter used to search the email list
     *  (non-Javadoc)
     * @see android.widget.Filterable#getFilter()
     */
    public Filter getFilter() {
        // Created once and reused for every search.
        if (filter == null )        
              filter = new EmailListFilter();
        
        return filter;
    }
    
    private class EmailListFilter extends Filter
    {
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {           
            FilterResults fr = new FilterResults();
          
            // Android's Filter runs this method on a worker thread and publishResults on the UI
            // thread.
            if(null!=constraint && constraint.length()!=0)  
            {
                // Both the constraint and the joined email text are lowercased, so matching
                // ignores case.
                constraint = constraint.toString().toLowerCase(); 
                EmailListModel filteredModel = new EmailListModel();
                filteredModel.setAdapter(EmailListAdapter.this);
                List<Email> usableEmailList = EmailListAdapter.this.copymodel.getEmailList();
                // Filter this list!
                int listSize = usableEmailList.size();
                List<Email> filteredEmailList = new ArrayList<Email>(listSize);
                
                for (int index = 0; index < listSize; index++)
                {
                    Email currentEmail = usableEmailList.get(index);                
                    
                    // Each scanned email is stamped with its offset in the full list plus
                    // Email.INDEX_KEYNUMBER, which records its place in copymodel even after
                    // filtering.
                    currentEmail.originIndex = Email.INDEX_KEYNUMBER + index;
                    
                    // Sender, then each non-empty address, subject and body field, are joined with
                    // spaces into one string, so a match in any of these fields keeps the email.
                    String mailString = currentEmail.sender; // the definite fallback
                    
                    if(!StringUtil.isNullOrEmpty(currentEmail.sentBy))mailString+=" "+currentEmail.sentBy;
                    if(!StringUtil.isNullOrEmpty(currentEmail.recipients))mailString+=" "+currentEmail.recipients;
                    if(!StringUtil.isNullOrEmpty(currentEmail.cc))mailString+=" "+currentEmail.cc;
                    if(!StringUtil.isNullOrEmpty(currentEmail.bcc))mailString+=" "+currentEmail.bcc;
                    if(!StringUtil.isNullOrEmpty(currentEmail.subject))mailString+=" "+currentEmail.subject;
                    if(!StringUtil.isNullOrEmpty(currentEmail.body))mailString+=" "+currentEmail.body;
                    if(!StringUtil.isNullOrEmpty(currentEmail.htmlBody))mailString+=" "+currentEmail.htmlBody;
                    
                    if (mailString.toLowerCase().contains(constraint))
                    {
                        filteredEmailList.add(usableEmailList.get(index) );
                    } 
                }
                //Add a fake email at the end
                Email fakeEmail =new Email();
                // A placeholder email with the R.string.qtn_G_TXT_EMAIL_ON_SERVER text as subject
                // is always appended, so a search with no matches still yields one row and the
                // count includes it.
                fakeEmail.subject = GApp.instance.getApplicationContext().getText(R.string.qtn_G_TXT_EMAIL_ON_SERVER).toString();
                filteredEmailList.add(fakeEmail);             
              filteredModel.setEmailList(filteredEmailList);   
              fr.values =  filteredModel; // give model: fr.count is not used by publishResults
              fr.count = filteredModel.getEmailCount();
            }   
            else 
            {
                // An empty or null search restores the full model that was saved at construction.
                fr.values = EmailListAdapter.this.copymodel;  // if constraint is null or empty we need to reset
                fr.count = EmailListAdapter.this.copymodel.getEmailCount();
            }   
            return fr;  
        } 
           

        @Override
        protected void publishResults(CharSequence constraint, FilterResults fr) {
           
           // Replacing model is what makes getView, getCount and getItem show the search result.
           EmailListAdapter.this.model=(EmailListModel)fr.values;
           // The controller's current folder id is passed to setFolderName on whichever model
           // comes back, filtered or full.
           EmailListAdapter.this.model.setFolderName(G.instance.getEmailListController().getFolderId());        
           EmailListAdapter.this.notifyDataSetChanged();
            
        }
     
    }
    
      
}
