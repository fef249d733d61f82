/*
 * Shows stored feed items in a list backed by a cursor from Program.postStore, whose query depends
 * on filterMode, an optional searchQuery and idToRemove. Refreshes go through UpdateService, and
 * UpdateStatusReceiver listens for its start and finish broadcasts. showProgressBar then mirrors
 * the update state in both swipe-refresh layouts and in the refresh menu icon. Context menus act
 * on the item fetched by getNewsById(selectedPosition) and choose the user or post menu from
 * contextType. reloadCursor either requeries the current cursor or replaces it through
 * queryCursor, which closes the old cursor first, and then sets the empty-list message.
 */
package com.talvenor.socialspy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.dialog.CheckBoxClickListener;
import com.talvenor.dialog.DismissClickListener;
import com.talvenor.dialog.HtmlDialogs;
import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.FeedRefresher;
import com.talvenor.socialspy.R;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.reader.service.FeedReader;
import com.talvenor.socialspy.service.UpdateService;
import com.talvenor.socialspy.util.ContactLookup;
import com.talvenor.socialspy.util.NewsUtils;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends SherlockListActivity implements SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Registered for both update events in onCreate and unregistered in onDestroy.
	 */
	private UpdateStatusReceiver updateReceiver;
	/**
	 * queryCursor maps 1 to read items and 2 to saved items; for empty lists, 0 and 1 get the news
	 * messages and 2 gets the clippings message.
	 */
	private int filterMode = 0;
	/**
	 * First visible row, taken in onPause and restored in onResume only if it is still inside the
	 * list.
	 */
	private int lastPosition;
	private TextView emptyText;
	/**
	 * Non-null while a search or author filter is active. It replaces idToRemove with 0 in queries
	 * and keeps reloadCursor from overwriting the not-found text. Back clears it.
	 */
	private String searchQuery;
	
	ListView listView;
	SwipeRefreshLayout listRefresh;
	SwipeRefreshLayout emptyRefresh;
    /**
     * Guards startUpdate against sending another start request. It is saved with the instance
     * state so that a recreated activity can bring back the refresh indicator.
     */
    boolean isUpdating;
    /**
     * Despite its name it holds a news row id, because both context-menu methods pass it to
     * getNewsById.
     */
    int selectedPosition;
    /**
     * 1 selects the user context menu, and any other value selects the post menu.
     */
    int contextType;
    /**
     * Passed to queryNews outside search. It is kept across recreation and reset in onStop when
     * swipe is enabled.
     */
    int idToRemove;

	/**
	 * Created only when the enableSwipe preference is on; onStop checks it for null before
	 * clearing idToRemove.
	 */
	private b.a.a.f swipeUndo;

	// Clears the license flag and persists it.
	static void resetLicense() {
		Program.licensed = false;
		Program.saveLicenseFlag();
	}
    
	/**
	 * With openSource set, the item opens through the external link intent; otherwise it opens in
	 * NewsViewActivity by row id. Any exception, such as no activity for the intent, shows the
	 * no-viewer toast instead.
	 */
	void openItem(FeedItem item) {
		try {
			boolean sourceMode = Program.prefs.getBoolean("openSource",
					false);

			if (sourceMode) {
				Intent intent = NewsUtils.createOpenLinkIntent(item);
				if (intent != null) {
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(this, NewsViewActivity.class);
				intent.putExtra("newsId", item.rowId);
				startActivity(intent);
			}
			// Only the first open writes to the store and requeries; items that are already hidden
			// skip both.
			if (!item.hidden) {
				item.hidden = true;
				Program.postStore.updateNews(item);
				reloadCursor(false);
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.no_viewer_available),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The flag is stored before the menu is invalidated, because onPrepareOptionsMenu reads
	 * isUpdating to pick the refresh icon.
	 */
	void showProgressBar(boolean updating) {
		isUpdating = updating;
		listRefresh.setRefreshing(isUpdating);
		emptyRefresh.setRefreshing(isUpdating);
		supportInvalidateOptionsMenu();
	}

	/**
	 * When changeCursor is true, a fresh query replaces the adapter's cursor and the first visible
	 * row is kept if it still exists: offset 12 in a new list of 8 rows leaves the selection
	 * alone. When it is false, the current cursor is requeried in place, which keeps its filter
	 * and search.
	 */
	void reloadCursor(boolean changeCursor) {
		Cursor cursor;
		if(changeCursor) {
			int offset = listView.getFirstVisiblePosition();
			cursor = queryCursor();
			CursorAdapter currAdapter = currentAdapter();
			currAdapter.changeCursor(cursor);	
			currAdapter.notifyDataSetChanged();
			if(offset < listView.getCount()) {
				listView.setSelection(offset);
			}
		} else {
			cursor = currentAdapter().getCursor();
			cursor.requery();
		}
        // An empty result outside a search says whether sources are missing or there is simply no
        // news.
        if(cursor.getCount() == 0 && searchQuery == null) {
        	String emptyString;
        	if(filterMode == 0 || filterMode == 1) {
        		// This cursor is used only for its count and is closed right away.
        		Cursor sourceCursor = Program.postStore.listSources();
        		emptyString = sourceCursor.getCount() == 0 ? getString(R.string.no_sources_defined_yet) : getString(R.string.no_news);
        		sourceCursor.close();
        	} else {
        		emptyString = getString(R.string.no_clippings);
        	}
        	emptyText.setText(emptyString);
        }
	}
	
	/**
	 * Skips the start request while isUpdating is set, so swipes and menu taps during an update do
	 * nothing here.
	 */
	private void startUpdate() {
		if(!isUpdating) {
	        Intent intent = new Intent(getApplicationContext(), UpdateService.class);
	        intent.setAction("com.talvenor.socialspy.action.START_UPDATE");
	        startService(intent);
		}
	}
	
	/**
	 * The saved flag is the keep mark. The context menu labels Save as discard or keep from
	 * it, and removal asks for confirmation only when it is set.
	 */
	final void toggleSaved(FeedItem item) {
		item.saved = !item.saved;
		Program.postStore.updateNews(item);
		reloadCursor(false);
	}
	
	/**
	 * ListView wraps its adapter in a HeaderViewListAdapter when headers or footers exist, so the
	 * CursorAdapter is unwrapped before use.
	 */
	private CursorAdapter currentAdapter() {
		ListAdapter next = listView.getAdapter();
		if(next instanceof HeaderViewListAdapter) {
			return (CursorAdapter)((HeaderViewListAdapter)next).getWrappedAdapter();
		} else {
			return (CursorAdapter)listView.getAdapter();
		}
	}

	/**
	 * Opens authorUrl with ACTION_VIEW. A null URL and a failed launch show different toasts.
	 */
	final void openProfile(FeedItem item) {
		String profile = item.authorUrl;
		if(profile != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(profile));
				startActivity(intent);
			} catch(Exception ex) {
				Toast.makeText(this, R.string.error_accessing_profile, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.profile_not_found, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * On the first call from onCreate the adapter is still null, so there is no old cursor to
	 * close. Every new cursor goes to startManagingCursor so that the activity tracks it.
	 */
	private Cursor queryCursor() {
		if (listView.getAdapter() != null) {
			Cursor oldCursor = currentAdapter().getCursor();
			stopManagingCursor(oldCursor);
			oldCursor.close();
		}
		
		boolean saved = (filterMode == 2);
		boolean read = (filterMode == 1);
		Cursor cursor;
		
		if (searchQuery != null) {
			// A search passes 0 in place of idToRemove and toasts the match count followed by the
			// items_found text.
			cursor = Program.postStore.queryNews(saved, read, searchQuery, true, 0);
			Toast.makeText(this, cursor.getCount() + " " + getString(R.string.items_found), Toast.LENGTH_LONG).show();
		} else {
			cursor = Program.postStore.queryNews(saved, read, null, true, idToRemove);
		}
		startManagingCursor(cursor);
		
		return cursor;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Request 2: result code 1 clears the license flag and ends the process, and result code 0
		// stores the current time in milliseconds under "lag". Request 3 comes from
		// PostUpdateActivity. Any other request, such as 1 from settings, just requeries the list.
		switch (requestCode) {
		case 2:
			if (resultCode == 1) {
				Program.licensed = false;
				Program.licensed = false;
				Program.saveLicenseFlag();
				finish();
				// Calling killProcess after finish ends the whole app, not only this screen.
				Process.killProcess(Process.myPid());
			} else if (resultCode == 0) {
				SharedPreferences.Editor editor = Program.prefs.edit();
				Date date = new Date();
				editor.putLong("lag", date.getTime());
				editor.commit();
			}
			break;	
		case 3:
			if(resultCode == Activity.RESULT_OK) {
				String message = intent.getStringExtra("message");
				ArrayList<Integer> sources = intent.getIntegerArrayListExtra("sources");
				// Each returned source id gets its own reader and PostUpdateTask, and all of them
				// carry the same message.
				for (Integer source : sources) {
					FeedReader reader = NewsUtils.createParser(source);
					new PostUpdateTask(this).execute(reader, message);
				}
			}
			break;
		default:
			reloadCursor(false);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Every branch acts on this item, and the method reports the event as handled for all menu
		// ids.
		FeedItem item = Program.postStore.getNewsById(selectedPosition);
		switch(menuItem.getItemId()) {
		case R.id.menRead:
			openItem(item);
			break;
		case R.id.menSave:
			toggleSaved(item);
			break;
		case R.id.menRemove:
			if(item.saved) {
				HtmlDialogs.show(this, getString(R.string.remove_item),
						getString(R.string.confirm_item_removal), getString(R.string.yes), getString(R.string.no),
						new DeleteItemClickListener(this, item));
			} else {
				Program.postStore.deleteNews(item);
				reloadCursor(false);
			}
			break;
		case R.id.menShare:
	        Intent intent = NewsUtils.createShareIntent(item);
	        if (intent != null) {
	            startActivity(intent);
	        }	        
			break;
		case R.id.menViewContact:
			try {
				// The author's name is matched against device contacts. getLookupUri with id 0
				// builds a URI from the key alone, and lookupContact resolves it to the current
				// contact URI.
				String lookupKey = ContactLookup.findLookupKey(this, item.authorName);
				if(lookupKey != null) {
					Uri contactUri = Contacts.getLookupUri(0, lookupKey);
					if (contactUri != null) {
					    contactUri = Contacts.lookupContact(getContentResolver(), contactUri);
					}
					intent = new Intent(Intent.ACTION_VIEW, contactUri);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.contact_not_found, Toast.LENGTH_LONG).show();
				}
			} catch(Exception ex) {
				Toast.makeText(this, R.string.error_reading_contacts, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menViewProfile:
			openProfile(item);
			break;
		case R.id.menSearchUserPosts:
			// The author search reuses searchQuery, so Back ends it like a normal search.
			searchQuery = item.authorName;
			emptyText.setText(getString(R.string.search_not_found));
			reloadCursor(true);
			break;
		case R.id.menFilterUser:
			// Blank author names leave the filter list unchanged.
			if(!AppUtils.isBlank(item.authorName)) {
				String keywords = Program.prefs.getString("filterKeywords", "");
				String filterTypeName;
				// filterType only chooses the toast label: 1 is whitelist, 2 is blacklist and any
				// other value is disabled.
				int filterType = Integer.parseInt(Program.prefs.getString("filterType", "0"));
				switch(filterType) {
					case 1:
						filterTypeName = "whitelist";
						break;
					case 2:
						filterTypeName = "blacklist";
						break;
					default:
						filterTypeName = "disabled";
						break;
				}
				// This is a case-insensitive substring test on the whole keyword string, so a name
				// inside a longer keyword counts as present. A new name is appended after a comma,
				// so "cats" becomes "cats, Ann".
				if (keywords.toLowerCase().contains(item.authorName.toLowerCase())) {
					Toast.makeText(this, String.format("Name is already in filter list (%s).", filterTypeName), Toast.LENGTH_LONG).show();
				} else {
					keywords += ", " + item.authorName;
					SharedPreferences.Editor editor = Program.prefs.edit();
					editor.putString("filterKeywords", keywords);
					editor.commit();
					Toast.makeText(this, String.format("Name added to filter list (%s).", filterTypeName), Toast.LENGTH_LONG).show();
				}
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Restores the search, update flag, scroll row and idToRemove so that the recreated
		// activity queries the same rows.
		if (savedInstanceState != null) {
			searchQuery = savedInstanceState.getString("searchQuery");
			isUpdating = savedInstanceState.getBoolean("isUpdating");
			lastPosition = savedInstanceState.getInt("lastPos");
			idToRemove = savedInstanceState.getInt("idToRemove");
		}

        updateReceiver = new UpdateStatusReceiver(this);	        
        registerReceiver(updateReceiver, new IntentFilter("com.talvenor.socialspy.event.UPDATE_STARTED"));
        registerReceiver(updateReceiver, new IntentFilter("com.talvenor.socialspy.event.UPDATE_FINISHED"));

        listView = getListView();
        // queryCursor runs before setAdapter, so it sees a null adapter and closes nothing.
        Cursor cursor = queryCursor();
        listView.setAdapter(new NewsListAdapter(this, this, cursor));

        // Read before setEmptyView swaps in R.id.empty_layout, so this keeps the list's original
        // TextView for the messages set by reloadCursor.
        emptyText = (TextView) getListView().getEmptyView();
        listView.setEmptyView(findViewById(R.id.empty_layout));
        listView.setOnItemClickListener(new ItemClickListener(this));
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        listRefresh = (SwipeRefreshLayout) findViewById(R.id.list_layout);
        listRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Both layouts share this listener, so swiping on a full list or an empty one calls
        // onRefresh.
        listRefresh.setOnRefreshListener(this);
        emptyRefresh = (SwipeRefreshLayout) findViewById(R.id.empty_layout);
        emptyRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, android.R.color.holo_red_light);          
        emptyRefresh.setOnRefreshListener(this);
        
        if(Program.prefs.getBoolean("enableSwipe", true)) {
	        SwipeActionFactory cb = new SwipeActionFactory(this);
			swipeUndo = new b.a.a.f(listView, cb, b.a.a.q.SINGLE_UNDO);
			swipeUndo.a(getString(R.string.undo));
			swipeUndo.b();
			swipeUndo.a();
		}
        
		// Program.ready is cleared at the end of this block, so the delayed license check and the
		// welcome dialog run only on a creation that finds it set.
		if (Program.ready) {
			LicenseCheckRunnable runnable = new LicenseCheckRunnable(this);
			new Handler().postDelayed(runnable, 5000);
			
			if(Program.prefs.getBoolean("firstRun", true)) {
				String title = getString(R.string.welcome);
				String text = getString(R.string.log_into_networks);
				FirstRunClickListener listener = new FirstRunClickListener(this);

				// The dialog is not shown if the activity is already finishing, because it would
				// have no window to attach to.
				if (!isFinishing()) {
					LayoutInflater inflater = getLayoutInflater();
					View content = inflater.inflate(R.layout.text_dialog, null);
					CheckBox checkBox = (CheckBox) content.findViewById(R.id.checkBox);
					TextView textView = (TextView) content.findViewById(R.id.textView);
					textView.setText(Html.fromHtml(text));
					new AlertDialog.Builder(this)
							.setTitle(title)
							.setView(content)
							.setInverseBackgroundForced(true)
							.setPositiveButton("OK", new CheckBoxClickListener(listener, this, checkBox))
							.show();	
				}
			}
			
			Program.ready = false;
		}	
		
		// A restored update flag schedules RefreshRunnable one second later.
		if(isUpdating) {
			new Handler().postDelayed(new RefreshRunnable(this), 1000);
		}
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      FeedItem contextPost = Program.postStore.getNewsById(selectedPosition);
      MenuInflater inflater = getMenuInflater();
      // The user menu takes the author's name as its title and hides the contact and profile
      // entries when there is nothing for them to open.
      if(contextType == 1) {
		  inflater.inflate(R.menu.user_context, menu);
		  menu.setHeaderTitle(contextPost.authorName);
		  boolean hasContact = ContactLookup.findLookupKey(this, contextPost.authorName) != null;
		  menu.findItem(R.id.menViewContact).setVisible(hasContact);
		  menu.findItem(R.id.menViewProfile).setVisible(contextPost.authorUrl != null);
      } else {
    	  inflater.inflate(R.menu.news_context, menu);
          menu.setHeaderTitle("Post");
          menu.findItem(R.id.menSave).setTitle(getString(contextPost.saved ? R.string.discard : R.string.keep));
      }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
        // Remove all is made visible only when Program.sourceViewEnabled is set.
        if(Program.sourceViewEnabled) {
			com.actionbarsherlock.view.MenuItem itemRemoveAll = menu.findItem(R.id.menRemoveAll);
			itemRemoveAll.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During a search, the first Back press only leaves the search and reloads the unfiltered
		// list; otherwise Back behaves normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& searchQuery != null) {
			searchQuery = null;
			reloadCursor(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent keeps getIntent current; only search intents change the list.
		setIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchQuery = intent.getStringExtra(SearchManager.QUERY);
			emptyText.setText(getString(R.string.search_not_found));
			reloadCursor(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menRefresh:
			// While updating, the same item stops the refresh, which matches the cancel icon
			// chosen in onPrepareOptionsMenu.
			if(isUpdating) {
				FeedRefresher.stop();
				Toast.makeText(this, getString(R.string.stopping), Toast.LENGTH_LONG).show();
			} else {
				startUpdate();
			}
			break;
		case R.id.menPost:
			Intent postIntent = new Intent(this, PostUpdateActivity.class);
			// Request code 3 sends the result to the posting branch of onActivityResult, while
			// settings uses 1 and falls through to the default requery.
			startActivityForResult(postIntent, 3);
			break;
		case R.id.menSearch:
			onSearchRequested();
			break;
		case R.id.menSettings:
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.menRemoveAll:
			Program.postStore.resetSync();
			reloadCursor(false);
			break;
		case R.id.menHelp:
			Intent helpIntent = new Intent(this, ShowHtmlActivity.class);
			helpIntent.putExtra("url", "file:///android_asset/help.html");
			startActivity(helpIntent);
			break;
		case R.id.menFeedback:
			Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
			feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@company.example" });
			feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "SocialSpy");
			feedbackIntent.setType("plain/text");
			startActivity(feedbackIntent);
			break;
		case R.id.menRate:
			try {
				// Falls back to the web store page when no app handles market links.
				AppUtils.openUrl(this, "market://details?id=" + "com.talvenor.socialspy");
			} catch (ActivityNotFoundException e) {
				AppUtils.openUrl(this, "http://play.google.com/store/apps/details?id=" + "com.talvenor.socialspy");
			}
			break;
		case R.id.menAbout:
			// The About dialog is only built while the activity is not finishing, and its OK
			// button dismisses it.
			if (!isFinishing()) {
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setOwnerActivity(this);
				dialog.setContentView(R.layout.about_dialog);
				TextView tvVersion = (TextView)dialog.findViewById(R.id.tvVersion);
				tvVersion.setText("Version " + AppUtils.getVersionName(MainActivity.this, this.getClass()));
				Button btnOk = (Button) dialog.findViewById(R.id.btnOK);
				btnOk.setOnClickListener(new DismissClickListener(dialog));
				dialog.show();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saved here and written into the instance state, so the row survives both pause and
		// recreation.
		lastPosition = listView.getFirstVisiblePosition();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		com.actionbarsherlock.view.MenuItem refreshItem = menu.findItem(R.id.menRefresh);
		refreshItem.setIcon(isUpdating ? R.drawable.ic_menu_cancel : R.drawable.ic_menu_update);
		return true;
	}

    @Override
    public void onRefresh() {
    	startUpdate();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Requeries every time the activity comes back, for example after NewsViewActivity marks
		// items, and then restores the saved row.
		reloadCursor(false);
		if(lastPosition < listView.getCount()) {
			listView.setSelection(lastPosition);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("searchQuery", searchQuery);
		outState.putBoolean("isUpdating", isUpdating);
		outState.putInt("lastPos", lastPosition);
		outState.putInt("idToRemove", idToRemove);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// idToRemove is reset only when swipe support was set up in onCreate.
		if(swipeUndo != null) {
			swipeUndo.c();
			idToRemove = 0;
		}
	}

	@Override
	protected void onDestroy() {
		// One unregister removes both filters registered for this receiver in onCreate.
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}
	
}
