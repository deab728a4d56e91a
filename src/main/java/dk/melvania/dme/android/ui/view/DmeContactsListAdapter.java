/*
 * Lists contacts from a cursor, turning each row's "header" blob into an Addressbook with
 * ContactSerializer.readHeader and showing one display name per row. The name is the first and
 * last name joined by a space, else whichever of the two is set. When both are empty it falls back
 * to the company name, phone, email or "Unknown", in that order. newView inflates and fills a row,
 * and bindView refills reused rows through a ViewHolder tag. An AlphabetIndexer over cursor column
 * 6 backs the SectionIndexer methods and is repointed whenever the cursor is swapped or changed.
 */
package dk.melvania.dme.android.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import dk.melvania.dme.addressbook.Addressbook;
import dk.melvania.dme.android.addressbook.data.ContactSerializer;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * Shows contacts as rows with a display name read from the serialized contact
 * header, with an {@link AlphabetIndexer} for section fast scrolling.
 */
public class DmeContactsListAdapter extends CursorAdapter implements SectionIndexer {
  private int layout;
  /**
   * Section characters for the indexer; the leading space makes 27 sections, so section 1 is "A"
   * and section 26 is "Z".
   */
  private final static String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private AlphabetIndexer alphabetIndexer;
  

  /**
   * @param context the context to inflate the rows with
   * @param layout the row layout resource to inflate
   */
  public DmeContactsListAdapter(Context context, int layout) {
    // Starts with no cursor and no auto-requery, so the indexer works on a null cursor until
    // swapCursor or changeCursor supplies one.
    super(context, null, false);
    this.layout = layout;
    this.alphabetIndexer = new AlphabetIndexer(null, 6, ALPHABET);
  }
    public DmeContactsListAdapter(Context context, Cursor cursor, int layout) {
    super(context, cursor, false);
    this.layout = layout;
    this.alphabetIndexer = new AlphabetIndexer(cursor, 6, ALPHABET);  

  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
	  
    ViewHolder viewHolder = new ViewHolder();
    Cursor c = this.getCursor();
    
    final LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(this.layout, parent, false);
    
    // getCursor() is the same cursor CursorAdapter has already moved to this row's position before
    // calling newView.
    Addressbook addressbook = new Addressbook();
    ContactSerializer.readHeader(addressbook, c.getBlob(c.getColumnIndex("header")));
    
    String firstName = addressbook.firstName;
    String lastName = addressbook.lastName;
    String email = addressbook.emailAddr;
    String phone = addressbook.phone;
    String companyName = addressbook.companyName;
    
    viewHolder.firstLastName = (TextView) view.findViewById(R.id.firstnameLastName);
    // Tags the view with its holder so bindView can reach the TextView without another lookup.
    view.setTag(viewHolder);
    // Example: first name "Ann" with an empty last name shows "Ann"; both names and the company
    // empty with phone "555" shows "555".
    if(StringUtil.isNullOrEmpty(firstName) && StringUtil.isNullOrEmpty(lastName)){
     if(!StringUtil.isNullOrEmpty(lastName))viewHolder.firstLastName.setText(companyName);
     else if(!StringUtil.isNullOrEmpty(companyName))viewHolder.firstLastName.setText(companyName);
     else if(!StringUtil.isNullOrEmpty(phone))viewHolder.firstLastName.setText(phone);
     else if(!StringUtil.isNullOrEmpty(email))viewHolder.firstLastName.setText(email);
     else viewHolder.firstLastName.setText("Unknown");
    } else if(!StringUtil.isNullOrEmpty(firstName) && !StringUtil.isNullOrEmpty(lastName)) viewHolder.firstLastName.setText(firstName +" " +lastName);
    else if(!StringUtil.isNullOrEmpty(lastName))viewHolder.firstLastName.setText(lastName);
    else if(!StringUtil.isNullOrEmpty(firstName))viewHolder.firstLastName.setText(firstName);
    
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {


    ViewHolder viewHolder;
// A null view gets a fresh secure_contacts_row and holder; any other view must already carry a
// ViewHolder tag, as newView sets.
if(view == null) {
LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
view = vi.inflate(R.layout.secure_contacts_row, null);
viewHolder = new ViewHolder();
viewHolder.firstLastName = (TextView)view.findViewById(R.id.firstnameLastName);
view.setTag(viewHolder);
}
else viewHolder = (ViewHolder)view.getTag();
    
    Addressbook addressbook = new Addressbook();
    ContactSerializer.readHeader(addressbook, cursor.getBlob(cursor.getColumnIndex("header")));
    
    String firstName = addressbook.firstName;
    String lastName = addressbook.lastName;
    String email = addressbook.emailAddr;
    String phone = addressbook.phone;
    String companyName = addressbook.companyName;

    if(StringUtil.isNullOrEmpty(firstName) && StringUtil.isNullOrEmpty(lastName)){
     if(!StringUtil.isNullOrEmpty(lastName))viewHolder.firstLastName.setText(companyName);
     else if(!StringUtil.isNullOrEmpty(companyName))viewHolder.firstLastName.setText(companyName);
     else if(!StringUtil.isNullOrEmpty(phone))viewHolder.firstLastName.setText(phone);
     else if(!StringUtil.isNullOrEmpty(email))viewHolder.firstLastName.setText(email);
     else viewHolder.firstLastName.setText("Unknown");
    } else if(!StringUtil.isNullOrEmpty(firstName) && !StringUtil.isNullOrEmpty(lastName)) viewHolder.firstLastName.setText(firstName +" " +lastName);
    else if(!StringUtil.isNullOrEmpty(lastName))viewHolder.firstLastName.setText(lastName);
    else if(!StringUtil.isNullOrEmpty(firstName))viewHolder.firstLastName.setText(firstName);

  }


  @Override
  public Cursor swapCursor(Cursor cursor) {
    // The indexer is repointed before super.swapCursor, so the sections already describe the new
    // cursor when the adapter notifies its observers; AlphabetIndexer.setCursor also drops its
    // cached positions.
    if (this.alphabetIndexer == null) {
        this.alphabetIndexer = new AlphabetIndexer(cursor, 6, ALPHABET);
    } else {
        this.alphabetIndexer.setCursor(cursor);
    }
    return super.swapCursor(cursor);
  }

  /**
   * Repoints the indexer the same way as swapCursor; CursorAdapter.changeCursor also closes the
   * old cursor.
   */
  @Override
  public void changeCursor(Cursor cursor) {   
    if (this.alphabetIndexer == null) {
        this.alphabetIndexer = new AlphabetIndexer(cursor, 6, ALPHABET);
    } else {
        this.alphabetIndexer.setCursor(cursor);
    }    
    super.changeCursor(cursor);
 }

  /**
   * Holds the row's {@link TextView} so the view lookup is only performed once.
   */
  private static class ViewHolder {
  	TextView firstLastName;
  }
  
  /**
   * Returns -1 without an indexer, otherwise the first row whose column 6 sorts at or after the
   * section's letter.
   */
  @Override
  public int getPositionForSection(int section) {
      if (this.alphabetIndexer == null)
          return -1;
      return this.alphabetIndexer.getPositionForSection(section);
  }

  @Override
  public int getSectionForPosition(int position) {
      if (this.alphabetIndexer == null)
          return -1;
      return this.alphabetIndexer.getSectionForPosition(position);
  }

  /**
   * Without an indexer, a single blank section is offered so fast scrolling still has an array to
   * show.
   */
  @Override
  public Object[] getSections() {
      if (this.alphabetIndexer == null)
          return new String[] {" " };
      return this.alphabetIndexer.getSections();
  }



}
