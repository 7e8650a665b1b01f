/*
 * Builds the common frame of every screen: the subclass's layout goes into the content area of a
 * shared layout, the drawer lists every top-level screen by its manifest label, and the toolbar
 * shows either an up arrow or a drawer toggle. onCreate calls the subclass's setContentView()
 * first, and that must call setContentView(int) so the drawer, list and toolbar views exist before
 * they are looked up. Once the toolbar is laid out, the subclass receives the theme's primary
 * colour through onToolbarSwatchReady.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: puts the screen's layout under a toolbar, beside a drawer that lists the
 * app's top-level screens, and asks the screen for its hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Kept so the drawer's item listener can close the drawer before it starts the chosen screen.
	 */
	private DrawerLayout drawerLayout;

	/** Sets the screen's own layout with setContentView(int). */
	protected abstract void setContentView();

	/**
	 * When false, the toolbar is hidden and onCreate returns early, so there is no action bar, no
	 * drawer toggle and no onToolbarSwatchReady call.
	 */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** String array of parent class names that this activity can return to if up navigation is performed. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final String[] screens = getResources().getStringArray(R.array.activity_000_classes);
		List<String> labels = new ArrayList<>();
		// One label per class, in the array's order, so a row's position is also its index in
		// screens; a class without a manifest entry still gets a row, with an empty label.
		for (int i = 0; i < screens.length; i++) {
			labels.add(AppHelper.getSourceLabel(this, i));
		}
		ListView drawerList = (ListView) findViewById(R.id.drawer_list);
		drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawers();
				startActivity(new Intent().setClassName(AndromoActivity.this, screens[position]));
			}
		});
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (!isToolbarEnabled()) {
			toolbar.setVisibility(View.GONE);
			return;
		}
		setSupportActionBar(toolbar);
		if (isDetailActivity() && isParentReachable()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			// syncState after adding the listener makes the toggle's icon match whether the drawer
			// is open or closed right now.
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
			drawerLayout.addDrawerListener(toggle);
			toggle.syncState();
		}
		// The toolbar's colour is the swatch; -1 as text colour means the toolbar theme's.
		final TypedValue primary = new TypedValue();
		getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
		// Posting delays the callback until the current message, including the rest of the
		// subclass's own onCreate, is done, so the subclass has finished its setup when it gets
		// the colour.
		toolbar.post(new Runnable() {
			@Override
			public void run() {
				onToolbarSwatchReady(primary.data, -1);
			}
		});
	}

	/** Puts the screen's layout into the content frame beside the drawer. */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.andromo_main);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.andromo_content), true);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Called once the toolbar's colours are known; -1 is "no colour" for either argument. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up on a detail screen just finishes it, which returns to whatever screen is below it in
		// the task; parent class names are not consulted here.
		if (item.getItemId() == android.R.id.home && isDetailActivity()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen can go up to a parent: it names at least one parent class. */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String themeName) {
			return activity.getParentClassNamesArray().length > 0;
		}
	}
}
