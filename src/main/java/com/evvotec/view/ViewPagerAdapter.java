package com.evvotec.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velsaria.R;

/**
 * Tab pages for the home pager. Tabs show icons only.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created

    /**
     * The icon order must match getItem: 0 keypad, 1 contacts, 2 recents, 3 services.
     */
    int[] resources = {
            R.drawable.keypads,
            R.drawable.contacts_tab,
            R.drawable.log_tab,
            R.drawable.topup_icon
    };

    // Build a Constructor and assign the passed Values to appropriate values in the class
    public ViewPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabs) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;

    }

    /**
     * Valid only for positions 0 to 3. Any other position throws ArrayIndexOutOfBoundsException.
     */
    public int getPageIconId(int position) {
        return resources[position];
    }

    //This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {

        // FragmentPagerAdapter calls this only when it has no fragment yet for the position.
        if(position == BlaBlaHome.DIALER_INDEX)
        {
            return new KeypadFragment.Keypad();
        }
        else if (position == BlaBlaHome.CONTACT_INDEX)
        {
            return new ContactsFragment.ContactsListFragment();
        }
        else if(position == BlaBlaHome.LOG_INDEX)
        {
            return new RecentFragment.RecentListFragment();
        }else{
            // Every position from 3 upward gets a Services page.
            return new ServicesFragment.Services();
        }

    }

    // Tabs show icons only, so every title is empty

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    // This method return the Number of tabs for the tabs Strip

    @Override
    public int getCount() {
        // Comes from the constructor. Any value above 4 adds extra Services pages, but
        // getPageIconId would throw for them.
        return NumbOfTabs;
    }
}
