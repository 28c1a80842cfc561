/*
 * Holds app-wide static state shared with the list screen and sets up an optional ad banner below
 * the list. setupads reads listActivity and checks connectivity with isOnline_NoMsg. When online,
 * it inflates the banner stub and loads an ad, then sets the list's bottom margin through
 * DPToPixel. listActivity must be assigned before setupads runs, or it returns false without
 * touching the layout.
 */
package htmt.apkexporter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Globals {
	 public static ProgressDialog pd = null;
	 public static View viewStub = null;
	
	 static boolean hasCreated=false;
	 public static ListView lv=null;
	 public static ListActivity listActivity = null;
	 public static AdRequest adRequest = null;
	 public static ViewStub stub = null;
 	public static AdView adView = null;
 	 public static String apkDir;
	 
	public static boolean isOnline_NoMsg(Activity activity) {
		 ConnectivityManager cm = (ConnectivityManager) activity
				 .getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = cm.getActiveNetworkInfo();
		 // A connection still being set up counts as online; a null netInfo means there is no
		 // active network.
		 if(netInfo != null && netInfo.isConnectedOrConnecting()) {
			 return true;
		 }
		 else {
			 return false;
		 } 
	 }
	  public static boolean setupads() { 
		  boolean hasinternet=false;
	  if(listActivity==null) return false;
	   hasinternet = (Globals.isOnline_NoMsg(listActivity));
	  // bottom margin of the list, leaving room for the ad banner when online
	  int bottom=0;
	  // The label lets a missing stub skip the banner setup but still reach the margin step.
	  banner: if(hasinternet) {
		  bottom=50;
			Globals.stub = (ViewStub) listActivity.findViewById(R.id.vsHeader);
			// After the first successful inflate the stub leaves the view hierarchy and the banner
			// stays in place, so a repeat call goes straight to the margin step.
			if(Globals.stub==null) break banner;
			Globals.viewStub = Globals.stub.inflate();
			// One request is built on first use and reused by later calls.
			if(Globals.adRequest == null)
				Globals.adRequest = new AdRequest.Builder().build();
			Globals.adView = (AdView) listActivity.findViewById(R.id.adView);
			Globals.adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				try
				{
				// Hiding, showing and raising the banner once an ad loads keeps it above the list;
				// any exception here is ignored.
				Globals.adView.setVisibility(View.GONE);
				Globals.adView.setVisibility(View.VISIBLE);
				Globals.adView.bringToFront();
				}catch(Exception e) {}
			}

			});
			if(Globals.adView != null)
				Globals.adView.loadAd(Globals.adRequest);
			Globals.stub.setVisibility(View.GONE);
			Globals.stub.setVisibility(View.VISIBLE);
			Globals.stub.bringToFront();
		  }
	  if(lv!=null){
		
		  RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(lv.getLayoutParams());
		     // The margin is 50 dp online and 0 offline, so a later offline call removes the
		     // reserved space.
		     p.setMargins(0, 0, 0, DPToPixel(listActivity, bottom));
		     lv.setLayoutParams(p);
		     lv.invalidateViews();
	  }
	  return hasinternet;
	 
	  }
	  public static int DPToPixel(Activity activity,int dp)
	  {
		  float scale = activity.getResources().getDisplayMetrics().density;
		  // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 50 dp at density 1.5
		  // gives 75.5, which becomes 75.
		  return (int) (dp * scale + 0.5f);
		
	  }
}
