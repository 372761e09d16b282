/*
 * Runs the main tabbed screen for a logged-in user. onCreate sends anyone without a usable account
 * to LoginActivity. Otherwise it logs in again with the stored credentials and builds a toolbar
 * over a four-page ViewPager whose tabs are Dialer, Contacts, Log and Rates. Dial and view
 * intents, and a "missedCall" extra, pick the page by calling onPageSelected by hand, which also
 * sets the toolbar title. The page fragments are found by tag on first use and cached in fields,
 * and the account callbacks use the contacts one to refresh its list. Every onResume starts
 * BlaBlaService, and the logout dialog stops it again.
 */
package com.evvotec.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velsaria.R;
import com.evvotec.controller.UserController;
import com.evvotec.model.Call;
import com.evvotec.model.UserProfile;
import com.evvotec.utilities.CrashedHandler;
import com.evvotec.utilities.ImageManager;
import com.evvotec.utilities.SlidingTabControls.SlidingTabLayout;

public class BlaBlaHome extends MainActivities implements ViewPager.OnPageChangeListener {

    public static final String MethodTag = "BlaBlaHome , Method==> ";
    public static final String ExceptionTag = "BlaBlaHome , Exception==> ";
    /**
     * Shared by all instances and created on the first getImageManager call with the application
     * context, so it is not tied to any single activity.
     */
    private static ImageManager imageManager;
    public MenuItem searchItem;
    public MenuItem item2;
    public Handler mHandler;
    /**
     * Set from the "firstLogin" extra; when true, onCreate skips the repeated login call. Only
     * onCreate reads it, and onPause and onBackPressed reset it to false.
     */
    public boolean firstLogin = false;
    /**
     * Page positions in the pager. They must match the order of the tab titles set up in onCreate,
     * and they also form the last part of the fragment tags the getters look up.
     */
    public static final int DIALER_INDEX = 0;
    public static final int CONTACT_INDEX = 1;
    public static final int LOG_INDEX = 2;
    public static final int SERVICES_INDEX = 3;
    /**
     * Number from the last dial or view intent, with the scheme already removed. onCreate resets
     * it to null, and processIntentData sets it only when the intent carries data.
     */
    static String ExraNumber = null;
    /**
     * Cache from dp to pixels for dpToPx. A stored 0 counts as missing, so any dp that converts to
     * 0 px is computed again on each call.
     */
    public static SparseIntArray dpToPxHashMap = new SparseIntArray();
    /**
     * True from onCreate until onDestroy or a back press; since it is static, it reflects
     * whichever instance changed it last.
     */
    public static boolean created = false;
    /**
     * Cached page fragments, filled lazily by the matching getters and null until the pager has
     * added that page.
     */
    KeypadFragment.Keypad keypadFragment;
    ContactsFragment.ContactsListFragment contactsFragment;
    ServicesFragment.Services servicesFragment;
    RecentFragment.RecentListFragment recentListFragment;
    Context context;
    Bitmap placeHolder;
    public ViewPager mViewPager;
    Toolbar toolbar;
    public TextView toolBarTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            Log.d("com.blablaConnect", MethodTag + "onCreate()");
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_blabla_home);
            // The placeholder bitmap comes from the shared ImageManager, which is created here if
            // this is its first use.
            placeHolder = getImageManager().getBitmap(R.drawable.picture_unknown);
            context = this;
            BlaBlaHome.created = true;
            BlaBlaHome.ExraNumber = null;

            getPackageManager().getPackageInfo(this.getPackageName(), 0);


            mHandler = new Handler();

            // finish() only schedules the close; the rest of onCreate still runs for this intent.
            if (getIntent().hasExtra("finish")) {
                finish();
            }
            // An account whose number is the text "null" counts as logged out, the same as no
            // account at all: only the login screen opens, and the rest of the setup is skipped.
            if (UserProfile.loggedInAccount == null || UserProfile.loggedInAccount.userNumber.equals("null")) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            } else {
                Log.d("com.blablaConnect", ExceptionTag);
            }

            // Without this extra, firstLogin keeps its false default and the stored credentials
            // are sent again below.
            if (getIntent().hasExtra("firstLogin"))
                firstLogin = getIntent().getBooleanExtra("firstLogin", false);

            // The saved number and password are sent again except when the starting intent marked
            // this as a first login.
            if (!firstLogin)
                BlaBlaApplication.getUserController().Login(UserProfile.loggedInAccount.userNumber, UserProfile.loggedInAccount.password, false);


            BlaBlaApplication.startigFromPush = false;

            mViewPager = (ViewPager) findViewById(R.id.pager);
            // With four pages, a limit of 4 keeps every page fragment alive while the user swipes,
            // so the getters below keep finding them.
            mViewPager.setOffscreenPageLimit(4);

            // Creating The Toolbar and setting it as the Toolbar for the activity

            CharSequence Titles[] = {"Dialer", "Contacts", "Log", "Rates"};
            // Passed to the adapter together with Titles; both describe the same four pages, in
            // the order of the *_INDEX constants.
            int Numboftabs = 4;
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            toolBarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolBarTitle.setText("Dialer");
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Creating The ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs);

            // Assigning ViewPager View and setting the adapter
            mViewPager.setAdapter(adapter);


            // Assiging the Sliding Tab Layout View
            SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);

            toolbar.setNavigationIcon(R.drawable.ic_menu_white);

            // Setting Custom Color for the Scroll bar indicator of the Tab View
            tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return getResources().getColor(R.color.tabsScrollColor);
                }

                @Override
                public int getDividerColor(int position) {
                    // A fully transparent color, so no dividers are drawn between tabs.
                    return Color.TRANSPARENT;
                }

            });
            // Runs before the tabs are bound to the pager. Any page switch it asks for is posted
            // to the main thread's queue, so it runs only after onCreate has returned.
            processIntentData(getIntent());

            // Setting the ViewPager For the SlidingTabsLayout
            tabs.setOnPageChangeListener(this);
            // Tabs show icons, so the page name is shown through the toolbar title that
            // onPageSelected sets.
            tabs.setTabType(SlidingTabLayout.TabType.ICON);
            tabs.setFittingChildren(true);
            tabs.setViewPager(mViewPager);

            if (getIntent().hasExtra("missedCall")) {
                // setCurrentItem dispatches no page-change callback when the pager is already on
                // that page, so onPageSelected is also called directly to set the title and mark
                // calls seen.
                mViewPager.setCurrentItem(LOG_INDEX);
                onPageSelected(LOG_INDEX);
            }

        } catch (Exception e) {
            // Any failure during setup is logged and passed to CrashedHandler with the application
            // context.
            Log.d("com.blablaConnect", ExceptionTag, e);
            CrashedHandler.handle(BlaBlaApplication.context);
        }
    }

    /**
     * Looks up the dialer page by the tag "android:switcher:" plus the pager id plus the page
     * index, and caches a hit. A miss returns null and leaves the field null, so a later call
     * tries again. It reads mViewPager, so it must not run before onCreate has set it.
     */
    public KeypadFragment.Keypad getKeypadFragment() {
        if (keypadFragment == null) {
            FragmentManager fm = getSupportFragmentManager();
            keypadFragment = (KeypadFragment.Keypad) fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + DIALER_INDEX);
        }
        return keypadFragment;
    }

    /**
     * Same tag lookup and caching as getKeypadFragment, for the Contacts page.
     */
    public ContactsFragment.ContactsListFragment getContactsFragment() {
        if (contactsFragment == null) {
            FragmentManager fm = getSupportFragmentManager();
            contactsFragment = (ContactsFragment.ContactsListFragment) fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + CONTACT_INDEX);
        }
        return contactsFragment;
    }

    /**
     * Same tag lookup and caching, for the Log page; onResume uses it to decide whether to refresh
     * the list.
     */
    public RecentFragment.RecentListFragment getRecentFragment() {
        if (recentListFragment == null) {
            FragmentManager fm = getSupportFragmentManager();
            recentListFragment = (RecentFragment.RecentListFragment) fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + LOG_INDEX);
        }
        return recentListFragment;
    }

    /**
     * Same tag lookup and caching, for the Rates page.
     */
    public ServicesFragment.Services getServicesFragment() {
        if (servicesFragment == null) {
            FragmentManager fm = getSupportFragmentManager();
            servicesFragment = (ServicesFragment.Services) fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + SERVICES_INDEX);
        }
        return servicesFragment;
    }

    /**
     * Builds the shared ImageManager on the first call, with the application context, and returns
     * the same object afterwards.
     */
    public static ImageManager getImageManager() {
        if (BlaBlaHome.imageManager == null)
            BlaBlaHome.imageManager = new ImageManager(BlaBlaApplication.context);
        return BlaBlaHome.imageManager;
    }

    //Called when the window is attached to the window manager
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the "logout" item added in onCreateOptionsMenu is handled, matched by its title;
        // every item, handled or not, reports true.
        if (item != null && item.getTitle() != null)
            if (item.getTitle().equals("logout")) {
                try {
                    AlertDialog.Builder logOffBuilder = new AlertDialog.Builder(BlaBlaHome.this);
                    logOffBuilder.setMessage("Are you sure you want to logout?")
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The shared contacts list is emptied while holding
                                            // that list's own monitor.
                                            synchronized (BlaBlaApplication.getContactsController().blablaContacts) {
                                                BlaBlaApplication.getContactsController().blablaContacts.clear();
                                            }
                                            // The account is marked inactive and saved while the
                                            // static reference still points at it. The empty
                                            // profile put in its place is what later reads of
                                            // loggedInAccount see.
                                            UserProfile.loggedInAccount.active = false;
                                            UserProfile.loggedInAccount.updateUserProfile();
                                            UserProfile.loggedInAccount = new UserProfile();
                                            Intent intent = new Intent(BlaBlaHome.this, BlaBlaService.class);
                                            stopService(intent);
                                            // Disables the component held by BlaBlaApplication;
                                            // DONT_KILL_APP keeps the running process alive while
                                            // the login screen opens next.
                                            getPackageManager().setComponentEnabledSetting(BlaBlaApplication.component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                            Intent loginIntent = new Intent(BlaBlaHome.this, LoginActivity.class);

                                            startActivity(loginIntent);
                                            BlaBlaHome.this.finish();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    final AlertDialog logOffDialog = logOffBuilder.create();
                    logOffDialog.show();
                } catch (Exception ee) {
                    Log.d("com.blablaConnect", "Exception==>", ee);
                    CrashedHandler.handle(BlaBlaApplication.context);
                }

            }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu) {

        // The title "logout" is the key onOptionsItemSelected compares against, so the two strings
        // must stay the same.
        menu.add("logout").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            Log.d("com.blablaConnect", MethodTag + "onResume()");
            Intent intent = new Intent(BlaBlaHome.this, BlaBlaService.class);
            // Starting the service on every resume delivers a new onStartCommand, and the service
            // uses it to decide whether to log in again.
            startService(intent);
            // One second later the soft keyboard is hidden through the handler made in onCreate,
            // using the decor view's window token.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }, 1000);


            RecentFragment.RecentListFragment frag = getRecentFragment();
            // The list adapter is a static member of RecentListFragment; it is refreshed only once
            // the Log page fragment has been found.
            if (frag != null)
                RecentFragment.RecentListFragment.mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            CrashedHandler.handle(BlaBlaApplication.context);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("com.blablaConnect", MethodTag + "onDestroy()");
        super.onDestroy();
        BlaBlaHome.created = false;
        // A logged-out start finishes before the pager is set up.
        if (mViewPager != null)
            mViewPager.setOnPageChangeListener(null);

    }

    @Override
    public void onBackPressed() {
        Log.d("com.blablaConnect", MethodTag + "onBackPressed()");
        // Clears both flags before the activity closes; onDestroy clears created again.
        firstLogin = false;
        BlaBlaHome.created = false;
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        Log.d("com.blablaConnect", MethodTag + "onStop()");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d("com.blablaConnect", MethodTag + "onPause()");
        super.onPause();
        // Once the screen first goes to the background the flag is dropped; only onCreate reads
        // it.
        if (firstLogin)
            firstLogin = false;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("com.blablaConnect", MethodTag + "onNewIntent()");
        // As in onCreate, finish() only schedules the close, so the missed-call and intent
        // handling below still run.
        if (intent.hasExtra("finish")) {
            finish();
        }
        if (intent.hasExtra("missedCall")) {
            // Posted so the switch to Log runs after this callback returns. onPageSelected is
            // called as well, so the title and the seen marking happen even if Log is already
            // showing.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setCurrentItem(LOG_INDEX);
                    onPageSelected(LOG_INDEX);
                }
            });
        }
        // getIntent() still returns the starting intent, so the new one is passed in directly.
        processIntentData(intent);
    }

    /**
     * Acts only on ACTION_DIAL and ACTION_VIEW. For either, the number from the data, if present,
     * goes into ExraNumber and the Dialer page is chosen. Other actions and a null intent change
     * nothing.
     */
    private void processIntentData(Intent intent) {
        Log.d("com.blablaConnect", MethodTag + "processIntentData()");
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                Uri data = intent.getData();
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    extras.get("sms_body");
                }
                // strip the scheme from the dialed uri
                if (data != null) {
                    // The number after the scheme, decoded. For example, "tel:+15551234" and
                    // "tel:%2B15551234" both become "+15551234".
                    ExraNumber = data.getSchemeSpecificPart();
                }
                // Posted rather than run now, because when called from onCreate the tabs are not
                // yet bound to the pager. onPageSelected then sets the Dialer title.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(DIALER_INDEX);
                        onPageSelected(DIALER_INDEX);
                    }
                });

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLoginSuccess(int whichService) {

    }

    @Override
    public void onloginFailed(int whichService, int failedType) {
        // Records a failed login in the static connection status kept by UserController;
        // onLoginSuccess leaves that status unchanged.
        UserController.CONNECTION_STATUS = 3;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Every case collapses the contacts menu item's expanded action view, so it never stays
        // open on another tab.
        switch (position) {
            case DIALER_INDEX:
                if (ContactsFragment.ContactsListFragment.menuItem != null) {
                    MenuItemCompat.collapseActionView(ContactsFragment.ContactsListFragment.menuItem);
                }
                toolBarTitle.setText("Dialer");
                break;
            case CONTACT_INDEX:
                if (ContactsFragment.ContactsListFragment.menuItem != null) {
                    MenuItemCompat.collapseActionView(ContactsFragment.ContactsListFragment.menuItem);
                }
                toolBarTitle.setText("Contacts");
                break;
            case LOG_INDEX:
                // Calls are marked seen on a new thread each time the Log page is selected, so
                // this UI-thread callback does not wait for it.
                Thread makeCallSeen = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Call.makeCallsSeen();
                    }
                });
                makeCallSeen.start();
                if (ContactsFragment.ContactsListFragment.menuItem != null) {
                    MenuItemCompat.collapseActionView(ContactsFragment.ContactsListFragment.menuItem);
                }
                toolBarTitle.setText("Log");
                break;
            case SERVICES_INDEX:
                if (ContactsFragment.ContactsListFragment.menuItem != null) {
                    MenuItemCompat.collapseActionView(ContactsFragment.ContactsListFragment.menuItem);
                }
                toolBarTitle.setText("Rates");
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Converts dp to whole pixels and stores each result in dpToPxHashMap, so a given dp is
     * computed only once unless it converts to 0.
     */
    public static int dpToPx(int dp) {
        int retVal = BlaBlaHome.dpToPxHashMap.get(dp);
        if (retVal == 0) {
            // Scales by the logical density over the 160 dpi baseline. For example, at 320 dpi a
            // value of 24 dp gives 48 px.
            float px = dp * (BlaBlaApplication.displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
            // Rounds to the nearest pixel: at 240 dpi, 3 dp is 4.5 px and becomes 5.
            retVal = Math.round(px);
            BlaBlaHome.dpToPxHashMap.put(dp, retVal);
        }
        return retVal;
    }

    @Override
    public void onWaiting() {

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onAvatarChanged(String phoneNumber) {
        super.onAvatarChanged(phoneNumber);
        try {
            ContactsFragment.ContactsListFragment contactsListFragment = getContactsFragment();
            try {
                // The refresh Runnable is built once and reused on later avatar changes.
                if (contactsListFragment.notifyDataSetChanged == null)
                    contactsListFragment.notifyDataSetChanged = new ContactsFragment.ContactsListFragment.NotifyDataSetChanged(contactsListFragment);
                // Posting to the fragment's handler runs the refresh on that handler's thread. If
                // the fragment is not found yet, the null access throws, and the inner catch logs
                // it and calls CrashedHandler.
                contactsListFragment.handler.post(contactsListFragment.notifyDataSetChanged);
            } catch (Exception e1) {
                Log.d("com.blablaConnect", ExceptionTag, e1);
                CrashedHandler.handle(BlaBlaApplication.context);
            }

        } catch (Exception e) {

            Log.d("com.blablaConnect", ExceptionTag, e);
            CrashedHandler.handle(BlaBlaApplication.context);
        }
    }

    @Override
    public void onContactsUpdate() {
        super.onContactsUpdate();
        try {
            ContactsFragment.ContactsListFragment contactslistfragment = getContactsFragment();
            // If the Contacts page is not found yet, this throws and the catch only logs it,
            // without the CrashedHandler call that onAvatarChanged makes.
            contactslistfragment.setAdapter();
        } catch (Exception e) {
            Log.d("com.blablaConnect", "", e);
        }
    }

    @Override
    public void onAddressBookRefreshed() {
        super.onAddressBookRefreshed();
        try {
            ContactsFragment.ContactsListFragment contactsListFragment = getContactsFragment();
            // Same refresh as onContactsUpdate, with the same log-only handling when the fragment
            // is missing.
            contactsListFragment.setAdapter();
        } catch (Exception e) {
            Log.d("com.blablaConnect", "", e);
        }
    }
}
