/*
 * Shows contacts as list rows and narrows them by a text search. The full list lives in contacts
 * and the shown one in filteredContacts. The count, item and row methods all read the filtered
 * list, while ItemFilter searches the full list and swaps in its result. updateRosterAdapter
 * points both fields at the new list, which clears any active filter until the filter runs again.
 */
package com.evvotec.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsaria.R;
import com.evvotec.model.AddressBookContact;

import java.util.ArrayList;

public class RosterAdapter extends BaseAdapter implements Filterable{
    public static final String MethodTag = "RosterAdapter , Method==> ";

    public static final String ExceptionTag = "RosterAdapter , Exception==> ";

    private ArrayList<AddressBookContact> contacts = new ArrayList<AddressBookContact>() ;

    private ArrayList<AddressBookContact> filteredContacts = new ArrayList<AddressBookContact>();

    private ItemFilter mFilter = new ItemFilter();

    Context context ;

    Bitmap placeHolderImage ;

    /**
	 * View that holds all contact info.
	 * 
	 */
	static class ViewHolder
	{
		public TextView contactName ;
		
		public TextView contactNumber;
		
		public ImageView contactImage;
	}

	public RosterAdapter(Context c)
	{
		context = c;
        // This is fetched once here, and every row shows this same placeholder whatever the
        // contact.
        placeHolderImage = BlaBlaHome.getImageManager().getBitmap(R.drawable.picture_unknown);
	}

	public void updateRosterAdapter(ArrayList<AddressBookContact> contacts)
	{
		this.contacts = contacts;
        filteredContacts = contacts ;
        notifyDataSetChanged();
	}

    @Override
    public boolean isEmpty(){
        return filteredContacts.isEmpty() ;
    }

	@Override
	public int getCount() 
	{
		return filteredContacts.size();
	}

	@Override
	public AddressBookContact getItem(int position) 
	{
		return filteredContacts.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are positions in the filtered list, so a contact gets a different id after
		// filtering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		View rowView = convertView;

		try
		{
			// reuse views
			if (rowView == null)
			{
				// Only a new row is inflated and given a ViewHolder as its tag; a recycled
				// convertView already carries one, so findViewById runs once per row view.
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.contact_item, parent, false);

				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.contactName = (TextView) rowView.findViewById(R.id.contact_name);

				viewHolder.contactImage = (ImageView) rowView.findViewById(R.id.contact_picture);

				viewHolder.contactNumber = (TextView) rowView.findViewById(R.id.contact_number);

				rowView.setTag(viewHolder);
			}

			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			AddressBookContact contactInfo = getItem(position);

			holder.contactName.setText(contactInfo.contactName);

            holder.contactImage.setImageBitmap(placeHolderImage);

			holder.contactNumber.setText(contactInfo.phoneNumber);
		}
		catch (Exception exc)
		{
			// Any failure while binding is logged, and the row is returned as it stands instead of
			// being thrown to the list.
			Log.d("com.blablaConnect", ExceptionTag, exc);
		}

		return rowView;
	}

    @Override
    public Filter getFilter() {
        return mFilter;
    }
    private class ItemFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // performFiltering runs on the Filter's worker thread and publishResults on the UI
            // thread.
            ArrayList<AddressBookContact> list = contacts;
            int count = list.size();
            final ArrayList<AddressBookContact> nlist = new ArrayList<AddressBookContact>(count);
            // An empty or null query returns the full list itself, which resets the view.
            if (constraint == null || constraint.length() == 0){
                results.count = list.size();
                results.values = list;
            }else {
                String search;
                for (int i = 0; i < count; i++){
                    // The lowercased query is matched against the lowercased name, a space and the
                    // number, so a query can span both: "Anna Lee" with "5550100" gives "anna lee
                    // 5550100", which "Lee 555" matches.
                    search = list.get(i).contactName.toLowerCase() + " " + list.get(i).phoneNumber;
                    if (search.contains(constraint.toString().toLowerCase())){
                        nlist.add(list.get(i));
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredContacts = (ArrayList<AddressBookContact>)results.values;
            notifyDataSetChanged();
        }
    }
}
