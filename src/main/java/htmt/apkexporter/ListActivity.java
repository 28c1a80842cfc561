/*
 * Lists the installed apps, lets the user check some of them, and copies their APK files to an
 * output folder or shares the files and their store links. On start the activity loads its saved
 * settings, and a background thread then reads the package list while a loading dialog shows. A
 * Handler on the UI thread closes that dialog and sorts, and the adapter draws rows from the
 * shared packages list. Tapping a row opens a task menu that acts on that app when fewer than two
 * apps are checked, and on all checked apps otherwise. Copying several apps runs in an AsyncTask
 * with a progress dialog, and the output folder and sort order persist in shared preferences.
 */
package htmt.apkexporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListActivity extends Activity
{
    /**
     * Positions 0 to 5 in the single-app task menu array; the switch in getTaskMenuDialog matches
     * the tapped index against them.
     */
    private static final int APPINFO_ID = 0;
    private static final int LAUNCH_ID = 1;
    private static final int GOTOMARKET_ID = 2;
    private static final int SENDLINK_SMS_ID = 3;
    private static final int SENDLINK_EMAIL_ID = 4;
	private static final int COPYTO_ID = 5;
	private static final int MULTICOPY_ID = 6;
	/**
	 * Options-menu item ids; they start at 8 so they never collide with the selection ids 0 to 3
	 * that share the same options menu.
	 */
	private static final int REFRESH_ID = 8;
	private static final int SORTBYNAME_ID = 9;
	private static final int SORTBYSIZE_ID = 10;
	private static final int SORTBYDATE_ID = 11;
	private static final int SORTBYPKG_ID = 12;
	private static final int APKDIR_ID = 13;
	private static final int RATING_ID = 14;
	private static final int MYAPPS_ID = 15;
	/**
	 * Selection and sending ids, used both as options-menu item ids and as positions in the
	 * multi-app task menu array; they overlap numerically with the single-app ids above, which is
	 * safe only because each group is checked in a separate branch.
	 */
	private static final int INVERTSELECTION_ID = 1;
	private static final int UNSELECTSYSAPP_ID = 2;
	private static final int SELECTALL_ID = 0;
	private static final int SELECTNONE_ID = 3;
	private static final int SEND_URLS_SMS_ID = 4;
	private static final int SEND_URLS_EMAIL_ID = 5;

	/**
	 * Row adapter over the packages list; it is attached to Globals.lv in onCreate.
	 */
	CustomListAdapter adapter;
	ViewStub stub;
	/**
	 * True while the list is being flung or dragged; Refresh skips reloading then.
	 */
	protected boolean onscroll;
	/**
	 * Null until the first background load finishes and assigns it, so every reader before that
	 * point must allow for null, as the adapter does.
	 */
	ArrayList<PInfo> packages = null;
	/**
	 * 0 name, 1 size, 2 install date, 3 package name; the value is saved by SaveConfig and
	 * reapplied after every reload.
	 */
	int sorttype=2;
	
    /**
     * Tag that lets onActivityResult recognise the reply from the folder browser.
     */
    private static final int OPEN_FOLDER_ACTIVITY_REQUEST_CODE = 1349;
    /**
     * Created in onCreateDialog and then updated by MultiCopyTask for progress and the current app
     * name.
     */
    private ProgressDialog pDialog;
    
    // Progress dialog types
    public static final int progress_bar_type = 0;
    
  //show the progress of copy files.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only progress_bar_type builds a dialog, and any other id yields null; cancelling the
        // dialog stops the running copy task by setting both its own flag and the AsyncTask cancel
        // state, since the copy loop checks both.
        switch (id) {
        case progress_bar_type: //
        	pDialog = new ProgressDialog(this);
        	pDialog.setMessage("Copying files");
        	pDialog.setIndeterminate(false);
        	pDialog.setMax(100);
        	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	pDialog.setCancelable(true);
        	pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        	@Override
	        	public void onCancel(DialogInterface dialog) {
	        		if (copytask != null)
	        		{
	        			copytask.cancelled=true;
	        			copytask.cancel(true);
	        		}
	        	}
        	} );
        	pDialog.show();
            return pDialog;
        default:
            return null;
        }
    }
    
	/**
	 * Called when the configuration changes, e.g. when the screen rotates.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		 // Only forwards the change, so the activity keeps its state and list instead of
		 // rebuilding them.
		 super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// the folder chosen in ltBrowse becomes the output folder; a cancelled chooser changes nothing
		if (requestCode == OPEN_FOLDER_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK)
			Globals.apkDir = data.getStringExtra(ltBrowse.EXTRA_PATH);
	}
	
	 /**
	  * The type values match sorttype: 0 sorts by name A to Z, 1 by size largest first, 2 by
	  * install time, and 3 by package name A to Z. Any other value makes every comparison return
	  * 1.
	  */
	 void sortAPK (final int type)
	 {
		 // sort the APK list and then refresh entire table.
		 try
		 {
			// Sorts the shared list in place; the adapter reads positions straight from packages,
			// so the views only need redrawing afterwards, not a new adapter.
			Collections.sort(packages, new Comparator<PInfo>() {
	            public int compare(PInfo app1, PInfo app2) {
                    int result = 1;
                    switch(type)
                    {
	                    case 0:
	                             result = app1.appname.compareTo(app2.appname);
                                 break;
	                    case 1:
		                     // The arguments are swapped so the largest file comes first, for
		                     // example 9 MB before 2 MB.
		                     result = (Long.valueOf(app2.filesize)).compareTo(Long.valueOf(app1.filesize));
	                         break;
	                    case 2:
		                     // The arguments are swapped so that the newest time comes first.
		                     result = (Long.valueOf(app2.firstInstallTime)).compareTo(Long.valueOf(app1.firstInstallTime));
	                         break;
	                    case 3:
                             result = app1.packageName.compareTo(app2.packageName);
                             break;
                    }
	                return result;
	            }
	        });	
		 
			// Any exception from sorting or redrawing, such as packages still being null, is
			// caught and ignored below.
			Globals.lv.invalidateViews();
		 }
		 catch (Exception e)
		 {
		 }
     }
	 
	 /**
	  * Counts the checked apps when the dialog is built, and through getSelected also stores their
	  * total byte size in selectedsize, which MultiCopyTask later uses as the progress
	  * denominator. With two or more checked apps the multi-app menu is shown and every choice
	  * goes to processmulti; otherwise the menu acts on the tapped app alone, even if a different
	  * single app is checked.
	  */
	 public Dialog getTaskMenuDialog(final  PInfo pkgInfo, final int pos) 
	 {		 
		final String appPackageName = pkgInfo.packageName;
		final int count = getSelected(selectedsize);
		String dlgtitle = pkgInfo.appname;
		int items = R.array.menu_task_operation;

		if (count > 1)
		{
			items = R.array.menu_task_operation2;
			// copy to ...
			dlgtitle = "Output folder: " + Globals.apkDir;
		}
		
		final Context activity = this;
		 
		// The count and the tapped app are captured when the dialog is built, so checking boxes
		// while it is open does not change which branch runs.
		class TaskMenuClickListener implements DialogInterface.OnClickListener {

			public void onClick(DialogInterface dialog, int which) {
				if (count>1)
				{ // multi-selected
					processmulti (activity, which);
				}
				else
				{ // single slelected
					switch (which) {
					case APPINFO_ID:		// app settings
	
						Intent intent = new  Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.parse("package:" + appPackageName));
						startActivity(intent);
						break;				
					case LAUNCH_ID:		// launch the app
						// The launch intent is null for packages without a launcher activity, and
						// then nothing happens.
						Intent aintent = getPackageManager().getLaunchIntentForPackage(appPackageName);
						if (aintent != null)
						{
							aintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(aintent);
						}
					  	break;
	
				  	case GOTOMARKET_ID: // goto Google Play
					  	gotomarket(appPackageName);
					  	break;					  	
					  	
					case SENDLINK_SMS_ID:
						// send sms
						sendSMS(pkgInfo);
						break;
						
					case SENDLINK_EMAIL_ID:
						// send email
						sendEmail(pkgInfo);
						break;
					case COPYTO_ID:	  	// copy to
						// One-element array used as an out-parameter, because copyto returns the
						// app name and reports success separately.
						boolean[] result = new boolean[1];
						// Runs the copy on the UI thread, unlike the multi-copy, which runs in the
						// background task.
						String filename = copyto(pos, result);
						if (result[0]==true)
							filename = "Copied " + filename + " to " + Globals.apkDir;
						else
							filename = "Cannot copy " + filename;
						Toast.makeText(getApplicationContext(), filename, Toast.LENGTH_LONG).show();
						break;
					}
				}
	
			}
		}
		 
		 return new AlertDialog.Builder(this)
		 .setTitle(dlgtitle)
		 .setItems(items, new TaskMenuClickListener())
		  .create();
	 }
	 
 
	 /**
	  * Shared by the multi-app task menu and the options menu's default branch, so both paths use
	  * the same ids. Sending with a null app tells sendSMS and sendEmail to use every checked app;
	  * multi-copy keeps its task in copytask so the progress dialog's cancel listener can reach
	  * it.
	  */
	 protected void processmulti(Context context, int which) {
		switch (which) {
		case SELECTALL_ID:
			// select all
			selectapps(true);
			break;				
		case INVERTSELECTION_ID:
			// invert selection
			invertCheck()	;
			break;				
		case UNSELECTSYSAPP_ID:
			unselectsysapps();
			break;				
		case SELECTNONE_ID:
			// select none
			selectapps(false);
			break;		
		case  SEND_URLS_SMS_ID:
			sendSMS(null);
			break;		
		case  SEND_URLS_EMAIL_ID:
			sendEmail(null);
			break;		
		case  MULTICOPY_ID:	// multi copyto
			copytask = new MultiCopyTask(context);
			copytask.execute();
			break;
		}
	}
	
	/**
	 * Sets every entry's checked state and then redraws the visible rows, since setChecked in
	 * getView reads the state back from the PInfo objects.
	 */
	protected void selectapps(boolean select) {               
		for (int i=packages.size()-1;i>=0;i--)
		{ // set the selection state of every item
			PInfo pkgInfo = packages.get(i);
			pkgInfo.state = select;
		}
		Globals.lv.invalidateViews();		
	}
	
	
	/**
	 * Clears the check only on entries whose FLAG_SYSTEM bit is set; every other check is kept as
	 * it is.
	 */
	protected  void unselectsysapps() 
	{               
		for (int i=packages.size()-1;i>=0;i--)
		{ // look for items that are installed by system and uncheck them
			PInfo pkgInfo = packages.get(i);
			if (isSystemPackage(pkgInfo))
				pkgInfo.state = false;
		}
		Globals.lv.invalidateViews();
	}  
	
	private void invertCheck() 
	{               
		for (int i=packages.size()-1;i>=0;i--)
		{ 
			packages.get(i).state = !packages.get(i).state;
		}
		Globals.lv.invalidateViews();
	}
	
    /**
     * For one app, the body is its name and store link. For null, it joins name and link for each
     * checked app, separated by blank lines, and stays empty when nothing is checked.
     */
    String setBody(PInfo pkgInfo)
    { // title + URL
    	String body = "";
    	if (pkgInfo!=null)
    		body = pkgInfo.appname + "\nhttp://play.google.com/store/apps/details?id=" + pkgInfo.packageName;
    	else
		{
			for (PInfo app: packages) 
			{
				if (app.state==true)
					body += app.appname + "\nhttp://play.google.com/store/apps/details?id=" + app.packageName + "\n\n";
			}
		}
    	return body;
    }	
    
    /**
     * Keeps the text after the last slash, for example "/mnt/x/base.apk" gives "base.apk"; with no
     * slash, lastIndexOf gives -1, so the whole string is returned.
     */
    public String extractFileName(String fullFileName) 
    {
        return fullFileName.substring(fullFileName.lastIndexOf("/") + 1, fullFileName.length());
    }
    
    /**
     * A null app sends the APK of every checked app as multiple stream attachments under a fixed
     * subject. Otherwise one APK is attached, with its file name as the subject. Both cases share
     * the same body text and are shown through a chooser.
     */
    public void sendEmail(PInfo app)
    {    
		Intent i;
		
		if (app==null)
		{
			i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			i.putExtra(Intent.EXTRA_SUBJECT, "Android Apps URL on Google Play");
	    	ArrayList<Uri> files = new ArrayList<Uri>();
			for (PInfo iapp: packages) 
			{
				if (iapp.state==true)
				{
			    	Uri uri = Uri.fromFile(new File(iapp.sourceDir));
			    	files.add(uri);
				}
			}
			
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		}
		else
		{
			i = new Intent(android.content.Intent.ACTION_SEND);
		    i.putExtra(Intent.EXTRA_SUBJECT, extractFileName(app.sourceDir));
	    	Uri uri = Uri.fromFile(new File(app.sourceDir));	    	    
		    i.putExtra(Intent.EXTRA_STREAM, uri );

		}
		// The message/rfc822 type narrows the chooser to email-capable apps.
		i.setType("message/rfc822");
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    	
        String body = setBody(app);        
        i.putExtra(Intent.EXTRA_TEXT   , body);
	  	startActivity(Intent.createChooser(i, getResources().getString(R.string.chooseemailclient)));
    }
    
    /**
     * Any exception while starting the SMS activity, including no handler being found, is turned
     * into a toast instead of a crash.
     */
    private void _sendSMS(PInfo pkgInfo)
    {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        try
        {
        	String body = setBody(pkgInfo);
        	smsIntent.putExtra("sms_body",body);
        	smsIntent.setType("vnd.android-dir/mms-sms");
        	startActivity(smsIntent);
	    } catch (Exception ex) {
            Toast.makeText(this,getResources().getString(R.string.smsfailed), Toast.LENGTH_LONG).show();
        }  	
    }
  
    /**
     * Send SMS
     */
    protected void sendSMS(final PInfo pkgInfo) {
        // check for sms support
    	if( !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ) {
    		// On devices without telephony the user is warned and can still go ahead; choosing yes
    		// calls _sendSMS the same way the supported path does.
    		new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setTitle(R.string.app_name)
    		.setMessage(R.string.message_not_support_sms)
    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    		{
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) 
	    		{
	    			_sendSMS(pkgInfo);
	    		}
    		})
    		.setNegativeButton(R.string.no, null)
    		.show();
    	}
    	else
    		_sendSMS(pkgInfo);
    }  
      
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The order argument decides placement, so sort items use 0 to 3 while the selection items
		// share orders 0 and 1.
		menu.add(0, REFRESH_ID, 0, R.string.menu_refresh);
    	menu.add(0, APKDIR_ID, 0, R.string.filedlg_outputpath);
		SubMenu menu_sortby = menu.addSubMenu(R.string.menu_sortby); 
		{
			menu_sortby.add(0, SORTBYNAME_ID, 0, R.string.menu_sortbyname);
			menu_sortby.add(0, SORTBYSIZE_ID, 1, R.string.menu_sortbysize);
			menu_sortby.add(0,  SORTBYDATE_ID, 2, R.string.menu_sortbydate);
			menu_sortby.add(0, SORTBYPKG_ID, 3, R.string.menu_sortbypkg);
		}
		
		SubMenu menu_selection = menu.addSubMenu(R.string.menu_selection); 
		{
			menu_selection.add(0, SELECTALL_ID, 0, R.string.menu_selectall);
			menu_selection.add(0, INVERTSELECTION_ID, 0, R.string.menu_invertslection);
			menu_selection.add(0, UNSELECTSYSAPP_ID, 1, R.string.menu_unselectsysapps);
			menu_selection.add(0, SELECTNONE_ID, 1, R.string.menu_selectnone);
		}
		
		menu.add(0, RATING_ID, 0, R.string.menu_rating);
    	menu.add(0, MYAPPS_ID, 0, R.string.menu_myapps);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Selecting a submenu header only opens its submenu, so its item id is never passed to the
		// switch or to processmulti.
		if (item.hasSubMenu())
		{
		}
		else
		
		switch (id) {
            case REFRESH_ID:
       			Refresh();
                break;
			// Each sort choice stores sorttype before sorting, so the order survives reloads and
			// is saved on destroy.
			case SORTBYNAME_ID:
	   			sorttype = 0;
	   			sortAPK(sorttype);
				break;
			case SORTBYSIZE_ID:
	   			sorttype = 1;
	   			sortAPK(sorttype);
				break;
			case SORTBYDATE_ID:
	   			sorttype = 2;
	   			sortAPK(sorttype);
				break;				
			case SORTBYPKG_ID:
	   			sorttype = 3;
	   			sortAPK(sorttype);
				break;				
			// The browser's reply arrives in onActivityResult under
			// OPEN_FOLDER_ACTIVITY_REQUEST_CODE.
			case APKDIR_ID: {
	            /* Browsing function */
	            /* Create new intent for opening up the ltBrowse class */
	            Intent intent = new Intent(this, ltBrowse.class);
	            /* Start intent to open a window and await a response */
	            startActivityForResult(intent, OPEN_FOLDER_ACTIVITY_REQUEST_CODE);
	            break;
	            }
			
			case RATING_ID: {
				new AlertDialog.Builder(ListActivity.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.app_name)
				.setMessage(R.string.isituseful)
				.setPositiveButton(R.string.give5star, new DialogInterface.OnClickListener()
				{

				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    	Toast.makeText(getApplicationContext(), R.string.thankyouverymuch, Toast.LENGTH_LONG).show();
				    	gotomarket (getPackageName());
				     }
				 })
				.setNegativeButton(R.string.bad, new DialogInterface.OnClickListener()
				{
	
	               public void onClick(DialogInterface dialog, int whichButton)
	               {
	            	   Toast.makeText(getApplicationContext(), R.string.thankyou, Toast.LENGTH_LONG).show();
	               }
	        	})
	        	.show();
				break;
			}
			
			case MYAPPS_ID: { // show my apps
				gotomyapps();
				break;
			}
			
			// The selection submenu items (ids 0 to 3) arrive here and are handled just like the
			// same positions in the multi-app task menu.
			default:
				processmulti(this, id);
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}	
	
	
    /**
     * Tries the store app's market: scheme first and falls back to the web page when no activity
     * can handle it.
     */
    public void gotomarket (String appPackageName)
    {
    	try {
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    	} catch (ActivityNotFoundException anfe) {
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
    	}
    }  
    

    
    /**
     * Uses the same two-step fallback as gotomarket, but for the publisher's search page.
     */
    public void gotomyapps ()
    {
    	try {
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDeveloper")));
    	} catch (ActivityNotFoundException anfe) {
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDeveloper")));
    	}
    }  
    
    /**
     * Shows a modal, non-cancelable loading dialog, then reads the packages on a new thread,
     * because querying and loading icons for every package would block the UI thread.
     */
    private void LoadAllInstalledApps() 
    {	
    	Globals.pd = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false, null);
    	
        new Thread(new Task()).start();      
    }
    
    /**
     * Replaces packages from the background thread and then posts to handler, which closes the
     * dialog and sorts on the UI thread.
     */
    class Task implements Runnable
    {
        public void run() 
        {
            packages=getInstalledApps(false); /* false = no system packages */
            handler.sendEmptyMessage(0);
        }
    }
    
    /**
     * Created while the activity is constructed on the UI thread, so handleMessage runs there and
     * can touch the views.
     */
    private Handler handler=new Handler()
    {
		@Override
        	public void handleMessage(Message msg) 
		{
			closeDialog();
			sortAPK(sorttype);
        }
    };        
    
    /**
     * Tests the FLAG_SYSTEM bit copied from ApplicationInfo in getInstalledApps.
     */
    private boolean isSystemPackage(PInfo pkgInfo) {
            return ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false;
    }    
    
    /**
     * Streams in 4096-byte chunks until read reports no more data, overwriting any existing file
     * at dst. The finally block closes the input even when opening the output throws, and closes
     * the output only if it was opened.
     */
    public void copy(String src, File dst) throws IOException 
    {
    	InputStream in;
    	in = new FileInputStream(new File(src));
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(dst);

			byte[] buf = new byte[4096];
			int len;

			while ((len = in.read(buf)) > 0) 
			{
			    out.write(buf, 0, len);
			}
		}
		finally
		{
			in.close();
			if (out != null)
				out.close();
		}
    }
    
    /**
     * One-element out-parameter filled by getSelected with the total bytes of the checked apps; it
     * starts at -1 before any count.
     */
    long[] selectedsize = {-1}; 
    
    /**
     * Returns null when external storage is missing or not writable; copyto then reports failure
     * instead of copying.
     */
    public static String getTMHTDir() // returns <external storage>/htmt/apkexporter/, or null if not writable
	{
		String sddir = null;

		File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard != null && sdcard.canWrite()) { 
		   sddir = sdcard.getAbsolutePath() + "/htmt/apkexporter/";
		   // make sure the directory exists
		   File mydir = new File(sddir);
		   if (!mydir.exists())
		   {
			   mydir.mkdirs();
		   }
		}
		return sddir;
	}
    
    /**
     * Called from onDestroy, so the folder and sort order are written when the activity is torn
     * down; commit writes synchronously.
     */
    void SaveConfig ()
    {
    	SharedPreferences pref = getApplicationContext().getSharedPreferences("apkexporter", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("apkDir", Globals.apkDir);
		editor.putInt("sortType", sorttype);
		editor.commit();
    }
    
    /**
     * Must run before LoadAllInstalledApps so that sorttype is set when the handler sorts the
     * loaded list. A missing folder falls back to the storage default, and a missing sort falls
     * back to 2, install time.
     */
    void LoadConfig ()
    {
    	SharedPreferences pref = getApplicationContext().getSharedPreferences("apkexporter", Context.MODE_PRIVATE); 
		Globals.apkDir = pref.getString("apkDir", null);  

		if (Globals.apkDir == null)
		{ // nothing is found, use default value 
			Globals.apkDir = getTMHTDir();
		}
		
		sorttype = pref.getInt("sortType", 2);
    }
    
    // also called by MultiCopyTask in the background
    public String copyto(int pos, boolean[] result)
    {
		// Used from the UI thread for a single app and from MultiCopyTask's background thread for
		// each checked app. The copy keeps the last path segment of the APK, so an app at
		// ".../base.apk" is written to "<apkDir>/base.apk".
		PInfo app = packages.get(pos);
    	String src = app.sourceDir;
    	int se = src.lastIndexOf("/");
    	String dst = src.substring(se + 1, src.length());
    	if (Globals.apkDir == null)
    	{ // no writable output folder was found at startup
    		result[0]=false;
    		return app.appname;
    	}
    	File outputFile = new File(Globals.apkDir);
    	// Creates the output folder on each copy, so a folder chosen in the browser or removed
    	// since is created when needed.
    	outputFile.mkdirs();
    	outputFile = new File(Globals.apkDir, dst);
    	try
    	{
    		copy(src, outputFile);
    		result[0]=true;
    	}
    	catch (IOException e)
    	{
    		result[0]=false;
    	}
    	return app.appname;
    }
    
	/**
	 * Only packages whose versionName is null are skipped when getSysPackages is false, so system
	 * apps that have a version name are still listed. The file size comes from the APK at
	 * publicSourceDir.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) 
    {
            ArrayList<PInfo> res = new ArrayList<PInfo>();        
            PackageManager pkm;
            
             pkm=ListActivity.this.getPackageManager();
            
            List<PackageInfo> packs = pkm.getInstalledPackages(0);
            
            for(int i=0;i<packs.size();i++) 
            {
            	PackageInfo p = packs.get(i);
            	if ((!getSysPackages) && (p.versionName == null)) 
            	{
            		continue ;
            	}
        		
            	PInfo newInfo = new PInfo();

            	ApplicationInfo appInfo = p.applicationInfo;
            	
                newInfo.appname = appInfo.loadLabel(pkm).toString();
                newInfo.sourceDir = appInfo.publicSourceDir; // get source Dir here...
                newInfo.versionName = p.versionName;
                newInfo.packageName = appInfo.packageName;
                
        		File f = new File(newInfo.sourceDir);
        		
                newInfo.firstInstallTime = p.firstInstallTime;
                newInfo.filesize = f.length();

                newInfo.icon = appInfo.loadIcon(pkm);
                
                newInfo.flags = appInfo.flags;
                res.add(newInfo);
            }
            return res; 
	}  	
	
	/**
	 * One row's data; state is the checkbox value that selection, sending and copying all read.
	 */
	class PInfo 
	{
	            String appname = "";
	            String versionName = "";
	            String packageName = "";
	            String sourceDir = "";
	            protected boolean state = false;
	            long firstInstallTime;
	            long filesize;
	            Drawable icon;
	            int flags;

	} 
	
	/**
	 * requestWindowFeature has to come before setContentView, or the custom title cannot be
	 * applied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.feed_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		R.layout.header);
    	LoadConfig();
	
		// Refresh Button
		ImageView v = (ImageView) findViewById(R.id.header_right_btn);
		v.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
                Refresh();				
			}
		});
		
		// Stored globally because the sort and selection methods redraw through Globals.lv.
		Globals.lv = (ListView) findViewById(R.id.listView);
		Globals.lv.setVerticalFadingEdgeEnabled(true);
        registerForContextMenu(Globals.lv); 

        adapter = new CustomListAdapter(this);
		
        Globals.lv.setAdapter(adapter);
        
        Globals.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // handle clicking an app in the list. Bring up an context menu (made visible)
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {            
        			// Shows the registered context menu for the tapped row.
        			view.showContextMenu();
            }
        }); 

        Globals.lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				// Any state other than idle, either touch scrolling or a fling, counts as
				// scrolling.
				onscroll = (scrollState!=SCROLL_STATE_IDLE);
				}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount){}
		});
		
		Globals.listActivity = this;
		Globals.hasCreated = Globals.setupads();

		LoadAllInstalledApps();
	}
	
	/**
	 * Empties the list first, so the adapter shows nothing until the background load posts the new
	 * list and it is sorted again.
	 */
	private void Refresh()
	{
		if (!onscroll)
		{ // do refresh only if not scrolling
			packages.clear();
			LoadAllInstalledApps();
		}
	}
	
	/**
	 * getItem returns the position rather than a PInfo, and getView reads directly from packages,
	 * so the rows always match the current sort order.
	 */
	class CustomListAdapter extends BaseAdapter { 
	     private LayoutInflater layoutInflater;

	     // CustomListAdapter Constructor
	    public CustomListAdapter(ListActivity activity) {
		    layoutInflater = (LayoutInflater)activity.
		    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }
	    
	     @Override
	     public int getCount() {
	               return (packages!=null) ? packages.size() : 0;
	           }
	     @Override
	     
	     
	     public Object getItem(int position) {
	               return position;
	           }

	     @Override
	     public long getItemId(int position) {

	               return position;
	           }

	     @Override
	     public View getView(final int pos, View convertView, ViewGroup parent) 
	     	{
		    	 	
	    	 		ViewHolder holder;
	    	        
	        // New rows are inflated once and their child views cached in a ViewHolder tag;
	        // recycled rows reuse that holder.
	        if (convertView == null) {
	    	    	convertView = layoutInflater.inflate(R.layout.list_item, null);
		    	 
	    	    	holder = new ViewHolder();
	    	    	holder.iv = (ImageView) convertView.findViewById(R.id.thumb);
	    	    	holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
	    	    	holder.tvVer = (TextView)convertView.findViewById(R.id.ver);
	    	    	holder.tvFileSize = (TextView)convertView.findViewById(R.id.filesize);
	    	    	holder.tvPackage = (TextView)convertView.findViewById(R.id.packagename);
	    	    	holder.chk = (CheckBox)convertView.findViewById(R.id.checkBox1);
	    	    	convertView.setTag(holder);
	             }
	        else {
	           holder = (ViewHolder) convertView.getTag();
	        }
	             
	        // Bind data to the views
	        if (packages != null)
	        {
	        	final PInfo app=packages.get(pos);

	        	holder.tvTitle.setText(app.appname);	 
				holder.tvVer.setText(app.versionName);
				// Integer division by 1024 truncates, for example 2,500,000 bytes shows as
				// "2441kb".
				holder.tvFileSize.setText(Integer.toString((int) (app.filesize/1024)) + "kb");
				holder.tvPackage.setText(app.packageName);
        	             
		        holder.iv.setImageDrawable(packages.get(pos).icon);
		        
		        // Listeners are set again on every bind because a recycled row may now show a
		        // different position.
		        convertView.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View view) { // show the task menu for this app
        				getTaskMenuDialog(app, pos).show();        				        				
		        	}
		        	});        
	        	             
	             //the data bindng part for CheckBox 
	        	holder.chk.setChecked(packages.get(pos).state);
	             
				holder.chk.setOnClickListener(new View.OnClickListener() 
					{
	                    @Override
	                    public void onClick(View v) 
	                    {
		                  	// Writes the user's click into the shared list, which getSelected and
		                  	// the copy loop read later.
		                  	packages.get(pos).state = ((CheckBox)v).isChecked();
	                    }
					});
	        	}
	             return convertView;
	           } // end of getView
	        }

    @Override
    protected void onDestroy()
    {
		// Saves settings and closes the loading dialog if it is still showing, then clears and
		// destroys the ad objects held in Globals.
		super.onDestroy();
		SaveConfig ();
		closeDialog();
		Globals.stub = null;
		Globals.adRequest = null;        
		Globals.viewStub = null;
		if (Globals.adView != null) Globals.adView.destroy();
		finish();
    }

    private void closeDialog()
    {
    	if ((Globals.pd!=null) && (Globals.pd.isShowing()))
    		Globals.pd.dismiss();
    }        
    
    /**
     * Returns the number of checked apps and writes their total size into size[0]; for example,
     * checked sizes of 1000, 2000 and 500 give 3 and 3500.
     */
    private int getSelected(long[] size) 
    {
    	int count = 0;
    	size[0] = 0;
    	int pc = packages.size();
		for (int i=0;i<pc;i++)
		{ 
			PInfo info = packages.get(i);
			if (info.state==true)
			{ 
				count++;
				size[0] += info.filesize;
			}
		}
		return count;
	}

    @Override
    public void onPause()
    {
            // Pauses and resumes the ad view together with the activity when it exists.
            if ( Globals.adView != null ) Globals.adView.pause();
    		super.onPause();
    }

    @Override
    public void onResume()
    {
    	if (Globals.adView != null) Globals.adView.resume();
    	super.onResume();
    }
    
    /**
     * Copies every checked app in list order in the background, counting failures and collecting
     * their names for the final report. It depends on selectedsize having been filled by
     * getSelected, which getTaskMenuDialog does before offering multi-copy.
     */
    class MultiCopyTask extends AsyncTask<String, String, String> 
    {
    	int failednumber;
    	int selectedcount;
    	String sresult;
		/**
		 * Out-parameter shared with copyto; it starts true so the first published progress never
		 * triggers the failure prompt.
		 */
		private boolean[] result =
			{ true	   };
    	
    	boolean cancelled = false;
    	Context ctx;
    	
    	public MultiCopyTask(Context context)
    	{
    		ctx = context;
    	}
    	
    	 /**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }
        /**
         * Copying the selected files in background thread
         * */
        @Override
        protected String doInBackground(String... params) 
        {
        	// Counters are reset on each run, so a summary never mixes results from an earlier
        	// copy.
        	int pc = packages.size();
        	long pos = 0;
    		sresult = "";
    		failednumber = 0;
    		selectedcount = 0;
    		cancelled = false;

        	pDialog.setProgress(0);

			for (int i=0;i<pc;i++)
			{ 
				PInfo info = packages.get(i);
				if (info.state==true)
				{ 
					selectedcount++;
					// The percentage is the bytes of earlier copies over the selected total; for
					// checked sizes of 30 MB and 70 MB, the first file reports 0 and the second
					// 30.
					publishProgress(""+(int)((pos * 100)/selectedsize[0]), info.appname, ""+result[0]);	             					

					// Checked after publishing and before each copy, so a stop request takes
					// effect before the next file starts.
					if (cancelled || isCancelled())
					{
						return null;
					}

					// When progress for the next file is published, result[0] still holds the
					// outcome of the previous copy; it is passed on, and a failure triggers the
					// prompt.
					String filename = copyto(i, result);
					if (result[0]==false)
					{
						failednumber++;
						// Failed names build up as "a; b; " for the error summary in
						// onPostExecute.
						sresult += filename + "; ";
					}
					pos += info.filesize;
				}
			}
            return null;
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
            pDialog.setMessage("Copying " + progress[1]);
            // progress[2] is the previous copy's result[0], which starts as true,
            // so the prompt can appear only after at least one copy has
            // failed. Answering yes sets both the task's own flag and the AsyncTask cancel state,
            // and the loop checks both.
            if (progress[2].equals("false"))
            {
	    		new AlertDialog.Builder(ctx)
	    		.setIcon(android.R.drawable.ic_dialog_alert)
	    		.setTitle(R.string.app_name)
	    		.setMessage(R.string.copyfailed)
	    		.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
	    		{
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) 
		    		{
		    			MultiCopyTask.this.cancel(true);
		    			MultiCopyTask.this.cancelled = true;
		    		}
	    		})
	    		.setNegativeButton(R.string.no, null)
	    		.show();

            }
        }

        @Override
        protected void onCancelled()
        {
        	// a stopped run shows no summary, but its progress dialog goes
            dismissDialog(progress_bar_type);
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String unused) 
        {
        	// dismiss the progress dialog after the files were copied
            dismissDialog(progress_bar_type);
        	// With no failures a toast reports the count. Otherwise a dialog shows both counts and
        	// the names, for example 5 selected with 2 failures gives "3 app(s) ... 2 app(s)
        	// cannot be copied: a; b; ".
        	if (failednumber == 0)
        	{
        		sresult = selectedcount + " apps are copied to " + Globals.apkDir;
                Toast.makeText(getApplicationContext(), sresult, Toast.LENGTH_LONG).show();      		
        	}
        	else
        	{
                sresult = (selectedcount - failednumber) + " app(s) is/are copied.\n" +  failednumber + " app(s) cannot be copied: " + sresult;
        		
	    		new AlertDialog.Builder(ctx)
	    		.setIcon(android.R.drawable.ic_dialog_alert)
	    		.setTitle(R.string.app_name)
	    		.setMessage(sresult)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	    		{
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) 
		    		{
		    		}
		    		})
	    		.show();            	
        	}
    		
        }
    }
    
    /**
     * Set by processmulti and read by the progress dialog's cancel listener; it stays null until
     * the first multi-copy.
     */
    MultiCopyTask copytask = null;

	/**
	 * Caches a row's child views so getView does not search for them again on recycled rows.
	 */
	static class ViewHolder
	{
		ImageView iv;
		TextView tvTitle;
		TextView tvVer;
		TextView tvFileSize;
		TextView tvPackage;
		CheckBox chk;
	}

}
