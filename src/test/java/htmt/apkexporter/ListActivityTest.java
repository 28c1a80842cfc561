/*
 * Robolectric tests that drive ListActivity as a user would: install fake packages into the shadow
 * package manager, start the activity, wait for its loading dialog to close, then read rows, tap
 * menus, rows and dialogs, and check the intents, toasts, files and preferences that result. The
 * list, its progress dialog and the output folder are read through the static Globals fields, so
 * the helpers need no activity reference, and every test must go through start or waitLoaded
 * before reading rows. Each step that posts work ends with an idle of the main looper so its
 * results exist before the asserts.
 */
package htmt.apkexporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest
{
	/**
	 * Holds the fake APK files and output folders; JUnit deletes it after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	ShadowPackageManager spm;
	/**
	 * Set by start, or directly by the first test; some tests pause, stop and destroy it to make
	 * the activity save its settings.
	 */
	ActivityController<ListActivity> controller;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		spm = shadowOf(app.getPackageManager());
	}

	// an installed app whose APK is a file of the given size in a temporary folder
	File install(String label, String pkg, String version, int bytes, long installTime, boolean system) throws Exception
	{
		File apk = tmp.newFile(pkg + ".apk");
		byte[] data = new byte[bytes];
		// Each byte is the package name's length, so the APKs of a.alpha (7) and b.beta (6) differ
		// and a byte compare catches a copy of the wrong file.
		Arrays.fill(data, (byte) pkg.length());
		Files.write(apk.toPath(), data);
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionName = version;
		p.firstInstallTime = installTime;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		// Both source paths name the temporary file, so whichever one the activity reads, copies
		// and email attachments point at it.
		p.applicationInfo.sourceDir = p.applicationInfo.publicSourceDir = apk.getPath();
		// The system flag makes this app one that "Unselect system apps" clears.
		p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		spm.installPackage(p);
		return apk;
	}

	// ListActivity as the launcher starts it, with the installed apps loaded
	ListActivity start() throws Exception
	{
		// The launcher intent must resolve to ListActivity, which the first test asserts; setup
		// then runs create, start and resume and makes the activity visible.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(ListActivity.class, launch).setup();
		waitLoaded();
		return controller.get();
	}

	static void waitLoaded() throws Exception
	{
		// Polls at most 500 times 10 ms, about five seconds, idling the main looper each round so
		// the loader's result, posted back to the main thread, can close Globals.pd; the assert
		// fails a load that hangs.
		for (int i = 0; i < 500 && Globals.pd.isShowing(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertFalse(Globals.pd.isShowing());
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(int pos)
	{
		// Passing no view to reuse builds a fresh row each time, so it shows what the adapter
		// holds now rather than a recycled row's state.
		return Globals.lv.getAdapter().getView(pos, null, Globals.lv);
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static List<String> rows()
	{
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < Globals.lv.getAdapter().getCount(); i++)
		{
			View r = row(i);
			// One string per row, e.g. "beta 2.1 1500kb b.beta", so a single list compare checks
			// order and all four fields.
			res.add(text(r, R.id.title) + " " + text(r, R.id.ver) + " " + text(r, R.id.filesize) + " " + text(r, R.id.packagename));
		}
		return res;
	}

	static List<String> titles()
	{
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < Globals.lv.getAdapter().getCount(); i++)
			res.add(text(row(i), R.id.title));
		return res;
	}

	static String checks()
	{
		String res = "";
		for (int i = 0; i < Globals.lv.getAdapter().getCount(); i++)
			res += ((CheckBox) row(i).findViewById(R.id.checkBox1)).isChecked() ? "x" : "-";
		return res;
	}

	static void check(int pos)
	{
		// Clicking the row's checkbox toggles it, so calling this twice on the same row undoes it.
		row(pos).findViewById(R.id.checkBox1).performClick();
	}

	// taps the options menu item with the given title, looking into the submenus too
	static void menu(ListActivity a, String title)
	{
		// A fresh menu is built on every call, so its items reflect the activity's state at that
		// moment.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		MenuItem item = find(m, title);
		assertNotNull(title, item);
		a.onOptionsItemSelected(item);
		idle();
	}

	static MenuItem find(Menu m, String title)
	{
		for (int i = 0; i < m.size(); i++)
		{
			MenuItem it = m.getItem(i);
			// Titles are compared as shown text; a parent whose own title matches is returned
			// before its submenu is searched, which lets the "Selection" header itself be tapped.
			if (title.equals(String.valueOf(it.getTitle())))
				return it;
			MenuItem sub = it.hasSubMenu() ? find(it.getSubMenu(), title) : null;
			if (sub != null)
				return sub;
		}
		return null;
	}

	// taps a row and then the task menu's item
	static AlertDialog task(int pos, int item)
	{
		// Tapping a row opens the task menu as an AlertDialog and item is a position in it: with
		// no app checked 0 settings, 1 launch, 2 store, 3 SMS, 4 email, 5 copy; with apps checked
		// 4 SMS, 5 email, 6 copy all.
		row(pos).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		idle();
		return d;
	}

	static void click(AlertDialog d, int which)
	{
		d.getButton(which).performClick();
		idle();
	}

	Intent started()
	{
		return shadowOf(app).getNextStartedActivity();
	}

	static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	static String link(String pkg)
	{
		// The web store page; the tests expect this link in SMS and email bodies and as the
		// fallback when no store app resolves.
		return "http://play.google.com/store/apps/details?id=" + pkg;
	}

	void resolves(String uri)
	{
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "browser";
		ri.activityInfo.name = "browser.Main";
		spm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), ri);
	}

	@Test
	public void startListsAppsWithVersionNewestFirst() throws Exception
	{
		install("Alpha", "a.alpha", "1.0", 3000, 100, false);
		install("beta", "b.beta", "2.1", 1500 * 1024, 300, false);
		install("NoVersion", "c.none", null, 10, 200, false);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ListActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(ListActivity.class, launch).setup();
		ListActivity a = controller.get();
		// The loading dialog is already showing right after setup, before any idle.
		assertEquals(app.getString(R.string.loading), shadowOf(Globals.pd).getMessage().toString());
		assertNotNull(a.findViewById(R.id.header_right_btn));
		waitLoaded();
		// NoVersion is missing because an app whose versionName is null is not listed. Sizes are
		// whole kilobytes rounded down: 3000 bytes is 3000/1024 = 2.93, shown "2kb". Order is by
		// install time, newest first, so 300 comes before 100.
		assertEquals(Arrays.asList("beta 2.1 1500kb b.beta", "Alpha 1.0 2kb a.alpha"), rows());
	}

	@Test
	public void refreshReloadsListAndDropsChecksButNotWhileScrolling() throws Exception
	{
		install("Alpha", "a.alpha", "1.0", 10, 100, false);
		ListActivity a = start();
		check(0);
		install("beta", "b.beta", "1.0", 10, 300, false);
		AbsListView.OnScrollListener scroll = shadowOf(Globals.lv).getOnScrollListener();
		// While flinging, the refresh button does nothing: no dialog shows and Alpha stays
		// checked.
		scroll.onScrollStateChanged(Globals.lv, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		a.findViewById(R.id.header_right_btn).performClick();
		assertFalse(Globals.pd.isShowing());
		assertEquals("x", checks());

		scroll.onScrollStateChanged(Globals.lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		a.findViewById(R.id.header_right_btn).performClick();
		waitLoaded();
		assertEquals(Arrays.asList("beta", "Alpha"), titles());
		// A real reload rebuilds the rows, so earlier checks are dropped.
		assertEquals("--", checks());

		install("gamma", "c.gamma", "1.0", 10, 500, false);
		menu(a, "Refresh");
		waitLoaded();
		assertEquals(Arrays.asList("gamma", "beta", "Alpha"), titles());
	}

	@Test
	public void sortOrdersAndSortTypeKeptForNextStart() throws Exception
	{
		install("Alpha", "b.pkg", "1", 2048, 1, false);
		install("Gamma", "c.pkg", "1", 3072, 2, false);
		install("beta", "a.pkg", "1", 1024, 3, false);
		ListActivity a = start();
		// Install times 3, 2, 1 give the default date order, newest first.
		assertEquals(Arrays.asList("beta", "Gamma", "Alpha"), titles());
		menu(a, "Name");
		// Uppercase titles sort before lowercase ones, so "beta" comes last.
		assertEquals(Arrays.asList("Alpha", "Gamma", "beta"), titles());
		menu(a, "Package");
		assertEquals(Arrays.asList("beta", "Alpha", "Gamma"), titles());
		menu(a, "Date");
		assertEquals(Arrays.asList("beta", "Gamma", "Alpha"), titles());
		menu(a, "Size");
		// Size order is largest first: 3072, 2048, 1024 bytes.
		assertEquals(Arrays.asList("Gamma", "Alpha", "beta"), titles());
		controller.pause().stop().destroy();
		// Destroying the activity saves the sort type; 1 is the value stored after choosing size.
		assertEquals(1, app.getSharedPreferences("apkexporter", 0).getInt("sortType", -1));

		start();
		// The saved sort type is applied to the new list.
		assertEquals(Arrays.asList("Gamma", "Alpha", "beta"), titles());
	}

	@Test
	public void selectionMenu() throws Exception
	{
		install("User1", "u.one", "1", 10, 3, false);
		install("System", "s.sys", "1", 10, 2, true);
		install("User2", "u.two", "1", 10, 1, false);
		ListActivity a = start();
		menu(a, "Select all");
		assertEquals("xxx", checks());
		menu(a, "Invert selection");
		assertEquals("---", checks());
		// Row 1 is the system app, its install time 2 putting it between the two user apps.
		check(1);
		menu(a, "Invert selection");
		assertEquals("x-x", checks());
		menu(a, "Select all");
		menu(a, "Unselect system apps");
		// With all checked, only the system app at row 1 is cleared.
		assertEquals("x-x", checks());
		menu(a, "Select none");
		assertEquals("---", checks());
		// the submenu header is no item of its own: a tap on it selects nothing
		menu(a, "Selection");
		assertEquals("---", checks());
	}

	@Test
	public void oneAppMenuOpensSettingsLaunchesAndOpensStore() throws Exception
	{
		install("Alpha", "a.alpha", "1.0", 10, 1, false);
		ComponentName main = new ComponentName("a.alpha", "a.alpha.Main");
		spm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(main, launcher);
		start();

		row(0).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alpha", shadowOf(d).getTitle().toString());
		// With no app checked the menu has six items.
		assertEquals(6, d.getListView().getCount());
		shadowOf(d).clickOnItem(0);
		Intent i = started();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:a.alpha", i.getDataString());

		task(0, 1);
		// Launch starts the activity that has the MAIN/LAUNCHER filter registered above.
		assertEquals(main, started().getComponent());

		task(0, 2);
		assertEquals("market://details?id=a.alpha", started().getDataString());
		// without a store app the web page opens
		shadowOf(app).checkActivities(true);
		resolves(link("a.alpha"));
		task(0, 2);
		assertEquals(link("a.alpha"), started().getDataString());
	}

	@Test
	public void oneAppMenuSendsLinkBySmsAndApkByEmail() throws Exception
	{
		File apk = install("Alpha", "a.alpha", "1.0", 10, 1, false);
		start();
		spm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		task(0, 3);
		Intent i = started();
		assertEquals("vnd.android-dir/mms-sms", i.getType());
		// The SMS body is the label, a newline, then the web store link.
		assertEquals("Alpha\n" + link("a.alpha"), i.getStringExtra("sms_body"));

		// without telephony the user is asked first
		spm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		task(0, 3);
		// Nothing starts until the user answers the dialog.
		assertNull(started());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.message_not_support_sms), shadowOf(ask).getMessage().toString());
		shadowOf(app).checkActivities(true);
		click(ask, AlertDialog.BUTTON_POSITIVE);
		// With checkActivities on and no SMS handler registered the start fails, and the activity
		// shows the smsfailed toast.
		assertEquals(app.getString(R.string.smsfailed), toast());
		// Switched back off so the email start below succeeds.
		shadowOf(app).checkActivities(false);

		task(0, 4);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The attachment is the installed APK file itself, and the subject is the package name
		// plus ".apk".
		assertEquals(Uri.fromFile(apk), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("a.alpha.apk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Alpha\n" + link("a.alpha"), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void oneAppMenuCopiesApkOrSaysItCannot() throws Exception
	{
		File apk = install("Alpha", "a.alpha", "1.0", 5000, 1, false);
		start();
		// Neither out nor out/sub exists yet, so the copy must create both levels.
		Globals.apkDir = new File(tmp.getRoot(), "out/sub").getPath();
		task(0, 5);
		File copied = new File(Globals.apkDir, "a.alpha.apk");
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(copied.toPath()));
		// The copy is named after the package, and the toast names the label and the folder.
		assertEquals("Copied Alpha to " + Globals.apkDir, toast());

		Globals.apkDir = apk.getPath(); // a file, no folder
		task(0, 5);
		assertEquals("Cannot copy Alpha", toast());

		Globals.apkDir = null; // external storage was not writable at startup
		task(0, 5);
		assertEquals("Cannot copy Alpha", toast());
	}

	@Test
	public void severalAppsMenuSendsAllLinksAndApks() throws Exception
	{
		File a1 = install("Alpha", "a.alpha", "1.0", 10, 2, false);
		// Install times 3, 2, 1 put Skipped at row 0, so checking rows 1 and 2 picks Alpha and
		// beta.
		install("Skipped", "s.skip", "1.0", 10, 3, false);
		File b1 = install("beta", "b.beta", "1.0", 10, 1, false);
		start();
		check(1);
		check(2);
		spm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Row 0 is not checked, yet tapping it opens the several-apps menu: seven items, titled
		// with the output folder, acting only on the checked apps.
		AlertDialog d = task(0, 4);
		assertEquals("Output folder: " + Globals.apkDir, shadowOf(d).getTitle().toString());
		assertEquals(7, d.getListView().getCount());
		// Each checked app adds its label, its link and a blank line, in list order.
		String body = "Alpha\n" + link("a.alpha") + "\n\nbeta\n" + link("b.beta") + "\n\n";
		assertEquals(body, started().getStringExtra("sms_body"));

		task(0, 5);
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// Several APKs go as one SEND_MULTIPLE with a list of file URIs, in list order.
		assertEquals(Arrays.asList(Uri.fromFile(a1), Uri.fromFile(b1)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	static void copyAll(ListActivity a) throws Exception
	{
		task(0, 6);
		// Item 6 starts the copy task; its status is polled for about five seconds, then one more
		// idle lets the result it posts, a toast or a dialog, run.
		for (int i = 0; i < 500 && a.copytask.getStatus() != android.os.AsyncTask.Status.FINISHED; i++)
		{
			Thread.sleep(10);
			idle();
		}
		idle();
	}

	@Test
	public void severalAppsMenuCopiesAllCheckedApks() throws Exception
	{
		File a1 = install("Alpha", "a.alpha", "1.0", 70000, 2, false);
		install("Skipped", "s.skip", "1.0", 10, 3, false);
		File b1 = install("beta", "b.beta", "1.0", 20, 1, false);
		ListActivity a = start();
		Globals.apkDir = tmp.newFolder("out").getPath();
		check(1);
		check(2);
		copyAll(a);
		assertEquals("2 apps are copied to " + Globals.apkDir, toast());
		assertArrayEquals(Files.readAllBytes(a1.toPath()), Files.readAllBytes(new File(Globals.apkDir, "a.alpha.apk").toPath()));
		assertArrayEquals(Files.readAllBytes(b1.toPath()), Files.readAllBytes(new File(Globals.apkDir, "b.beta.apk").toPath()));
		// The unchecked app's APK is not copied.
		assertFalse(new File(Globals.apkDir, "s.skip.apk").exists());
	}

	@Test
	public void severalAppsCopyWithFailureOffersToStopAndNamesIt() throws Exception
	{
		File a1 = install("Alpha", "a.alpha", "1.0", 100, 3, false);
		install("beta", "b.beta", "1.0", 100, 2, false);
		install("gamma", "c.gamma", "1.0", 100, 1, false);
		ListActivity a = start();
		Globals.apkDir = tmp.newFolder("out").getPath();
		menu(a, "Select all");
		// Deleting Alpha's APK makes its copy fail while beta's and gamma's succeed.
		assertTrue(a1.delete());
		copyAll(a);
		List<String> messages = new ArrayList<String>();
		// Every shown dialog is scanned, since the copyfailed dialog appears during the run and
		// the later summary dialog replaces it as the latest.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog)
				messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		assertTrue(messages.contains(app.getString(R.string.copyfailed)));
		assertEquals("2 app(s) is/are copied.\n1 app(s) cannot be copied: Alpha; ",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failure does not stop the remaining apps: gamma, last in the list, is still copied.
		assertTrue(new File(Globals.apkDir, "c.gamma.apk").exists());
	}

	@Test
	public void outputPathChosenInBrowserIsUsedByCopies() throws Exception
	{
		install("Alpha", "a.alpha", "1.0", 10, 1, false);
		ListActivity a = start();
		// With no saved folder, the default output path is this fixed folder under external
		// storage, ending in a slash.
		assertEquals(android.os.Environment.getExternalStorageDirectory().getPath() + "/htmt/apkexporter/", Globals.apkDir);
		// Pointing apkDir at the temporary root makes the browser open there, since it starts at
		// apkDir when that is a folder.
		Globals.apkDir = tmp.getRoot().getPath();
		File chosen = tmp.newFolder("chosen");
		tmp.newFolder("other");

		menu(a, "Output path");
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ltBrowse.class.getName(), req.intent.getComponent().getClassName());
		ltBrowse b = Robolectric.buildActivity(ltBrowse.class, req.intent).setup().get();
		ListView folders = (ListView) b.findViewById(R.id.folders);
		assertEquals(tmp.getRoot().getPath(), ((TextView) b.findViewById(R.id.path)).getText().toString());
		// Taps the row named "chosen", moving the browser into that folder before choose returns
		// it.
		shadowOf(folders).performItemClick(b.names.indexOf("chosen"));
		b.findViewById(R.id.choose).performClick();
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(b).getResultCode());
		// Hands the browser's result back to ListActivity, which stores the returned path in
		// Globals.apkDir.
		shadowOf(a).receiveResult(req.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		assertEquals(chosen.getPath(), Globals.apkDir);

		task(0, 5);
		assertTrue(new File(chosen, "a.alpha.apk").exists());
		controller.pause().stop().destroy();
		// On destroy the output folder is saved under the key apkDir.
		assertEquals(chosen.getPath(), app.getSharedPreferences("apkexporter", 0).getString("apkDir", null));
	}

	@Test
	public void browserGoesUpAndCancelKeepsFolder() throws Exception
	{
		install("Alpha", "a.alpha", "1.0", 10, 1, false);
		ListActivity a = start();
		File sub = tmp.newFolder("sub");
		Globals.apkDir = sub.getPath();
		menu(a, "Output path");
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		ltBrowse b = Robolectric.buildActivity(ltBrowse.class, req.intent).setup().get();
		// Row 0 is ".." and moves up from sub to the temporary root.
		shadowOf((ListView) b.findViewById(R.id.folders)).performItemClick(0);
		assertEquals(tmp.getRoot().getPath(), ((TextView) b.findViewById(R.id.path)).getText().toString());
		assertTrue(b.names.contains("sub"));
		b.onBackPressed();
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		shadowOf(a).receiveResult(req.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		// A cancelled browse leaves the output folder as it was.
		assertEquals(sub.getPath(), Globals.apkDir);
	}

	@Test
	public void rateDialogThanksAndOpensOwnStorePage() throws Exception
	{
		ListActivity a = start();
		menu(a, "Rate");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.isituseful), shadowOf(d).getMessage().toString());
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.thankyouverymuch), toast());
		// The positive answer opens the store page of this app's own package.
		assertEquals("market://details?id=htmt.apkexporter", started().getDataString());

		menu(a, "Rate");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.thankyou), toast());
		// The negative answer only thanks; no activity starts.
		assertNull(started());
	}

	@Test
	public void myAppsOpensPublisherSearch() throws Exception
	{
		ListActivity a = start();
		menu(a, "My apps");
		// The publisher search on the store app comes first; with checkActivities on and only the
		// web page resolvable, the web link is used instead.
		assertEquals("market://search?q=pub:ExampleDeveloper", started().getDataString());
		shadowOf(app).checkActivities(true);
		resolves("http://play.google.com/store/apps/developer?id=ExampleDeveloper");
		menu(a, "My apps");
		assertEquals("http://play.google.com/store/apps/developer?id=ExampleDeveloper", started().getDataString());
	}

	static int bottomMargin()
	{
		return ((ViewGroup.MarginLayoutParams) Globals.lv.getLayoutParams()).bottomMargin;
	}

	@Test
	public void bannerShownOnlineWithRoomUnderList() throws Exception
	{
		ListActivity a = start();
		View ad = a.findViewById(R.id.adView);
		assertNotNull(ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// 50 dp converted to pixels and rounded: at density 1.5 this is 75 + 0.5 = 75.5, cast down
		// to 75.
		int px = (int) (50 * a.getResources().getDisplayMetrics().density + 0.5f);
		assertEquals(px, bottomMargin());
		assertEquals(px, ad.getHeight());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// setupads reports whether a banner is shown: with no active network it returns false and
		// removes the margin under the list, and with the network back it restores the margin.
		assertFalse(Globals.setupads());
		assertEquals(0, bottomMargin());
		shadowOf(cm).setActiveNetworkInfo(online);
		assertTrue(Globals.setupads());
		assertEquals(px, bottomMargin());
	}

	@Test
	public void noBannerOffline() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ListActivity a = start();
		// Offline at start, the ad view is not in the layout at all, not merely hidden.
		assertNull(a.findViewById(R.id.adView));
		assertEquals(0, bottomMargin());
	}
}
