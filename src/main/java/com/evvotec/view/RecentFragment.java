/*
 * Shows the account's call log in a list tab. RecentListFragment makes a new RecentAdapter and
 * keeps it in a static field; each notifyDataSetChanged on that adapter reads all calls again from
 * Recent before the list redraws. Each row shows a name or number on the first line and, on the
 * second, date, direction, outcome, duration and cost when stored.
 */
package com.evvotec.view;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvotec.controller.AddressBookController;
import com.evvotec.model.Call;
import com.evvotec.model.Recent;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Holder for the fragment and adapter below.
 */
public class RecentFragment extends BlaBlaActivity {

    /**
     * The Log tab: the account's calls, newest first.
     */
    public static class RecentListFragment extends ListFragment {

        /**
         * Static, so the home screen can refresh it; each refresh reads the calls again.
         */
        public static RecentAdapter mAdapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setEmptyText("No calls yet");
            mAdapter = new RecentAdapter();
            setListAdapter(mAdapter);
            // The first notify loads the calls, because the adapter starts with an empty list.
            mAdapter.notifyDataSetChanged();
        }
    }

    public static class RecentAdapter extends BaseAdapter {
        private ArrayList<Recent> recents = new ArrayList<Recent>();

        @Override
        public void notifyDataSetChanged() {
            // Every refresh replaces the whole list; count, items and ids always come from the
            // list read at the last notify.
            recents = Recent.getAllRecentCalls();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return recents.size();
        }

        @Override
        public Recent getItem(int position) {
            return recents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return recents.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            Recent recent = getItem(position);
            String name = recent.contactName;
            AddressBookController.CachedAddressBookContact bookContact = AddressBookController.getNameIfFound(recent.contactNumber);
            // Name order: the name stored with the call, then the address book cache, and the
            // number when neither has one.
            if (name == null && bookContact != null)
                name = bookContact.contactName;
            ((TextView) row.findViewById(android.R.id.text1)).setText(name != null ? name : recent.contactNumber);
            StringBuilder details = new StringBuilder();
            if (recent.date != null)
                details.append(DateFormat.format("yyyy-MM-dd HH:mm", recent.date)).append("  ");
            details.append(typeName(recent.recentType)).append(", ").append(statusName(recent.status));
            // value holds the duration in milliseconds; 125000 shows as "02:05", and a missing
            // value shows as "00:00".
            long duration = recent.value != null ? Long.parseLong(recent.value) : 0;
            details.append("  ").append(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) % 60));
            if (recent.extra_data != null)
                details.append("  $").append(InCall.roundThreeDecimals(Double.parseDouble(recent.extra_data)));
            ((TextView) row.findViewById(android.R.id.text2)).setText(details);
            return row;
        }

        static String typeName(int type) {
            switch (type) {
                case Call.TYPE_OUTGOING:
                    return "Outgoing";
                case Call.TYPE_INCOMING:
                    return "Incoming";
                default:
                    // Any type other than outgoing or incoming is shown as missed.
                    return "Missed";
            }
        }

        static String statusName(int status) {
            switch (status) {
                case Call.STATUS_STARTED:
                    return "Connected";
                case Call.STATUS_CANCELLED:
                    return "Canceled";
                case Call.STATUS_BUSY:
                    return "Busy";
                case Call.STATUS_DECLINED:
                    return "Declined";
                case Call.STATUS_REJECTED:
                    return "Rejected";
                case Call.STATUS_FAILED:
                    return "Failed";
                case Call.STATUS_NO_ANSWER:
                    return "No answer";
                default:
                    // Any status not listed above is shown as "Ended".
                    return "Ended";
            }
        }
    }
}
