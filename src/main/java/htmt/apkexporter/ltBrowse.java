/*
 * Lets the user pick a folder: show fills names with a fixed ".." entry and the current folder's
 * subfolders, taps on rows walk up or down through show, and the choose button returns the current
 * folder's absolute path. The adapter reads names directly, so show refills that same list in
 * place and then notifies the adapter.
 */
package htmt.apkexporter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder chooser: shows a folder's path and its subfolders, with ".." first to go up. The button
 * returns the folder shown as RESULT_OK, its path in the extra EXTRA_PATH.
 */
public class ltBrowse extends Activity
{
	public static final String EXTRA_PATH = "path";

	File dir;
	ArrayList<String> names = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	TextView tvPath;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse);
		tvPath = (TextView) findViewById(R.id.path);

		ListView lv = (ListView) findViewById(R.id.folders);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{ // ".." goes up, any other entry is a subfolder
				// Position 0 is always "..", which show puts first; at the root the parent is null
				// and the tap does nothing.
				File next = (position == 0) ? dir.getParentFile() : new File(dir, names.get(position));
				if (next != null)
					show(next);
			}
		});

		findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, dir.getAbsolutePath()));
				finish();
			}
		});

		// opens at the output folder, or at external storage when that folder is missing
		File start = (Globals.apkDir != null) ? new File(Globals.apkDir) : null;
		// A null apkDir, a path that does not exist or a path naming a file all fall back to
		// external storage.
		show((start != null && start.isDirectory()) ? start : Environment.getExternalStorageDirectory());
	}

	void show(File folder)
	{
		dir = folder;
		tvPath.setText(dir.getAbsolutePath());
		names.clear();
		names.add("..");
		// An unreadable folder gives null, leaving only "..".
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
					names.add(f.getName());
			}
		}
		// Only the entries after ".." are sorted, case-sensitively, so ".." stays first.
		Collections.sort(names.subList(1, names.size()));
		adapter.notifyDataSetChanged();
	}
}
