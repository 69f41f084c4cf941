/*
 * Runs the main list screen: it opens the SQLite article database through an inline helper that
 * builds the tables and seeds sample rows on first creation, then shows the articles grouped by
 * category in an expandable list with a search box and a menu of floating buttons. Data flows from
 * loadArticleBundle, which turns cursor rows into JSON strings in a Bundle, through loadData,
 * which parses them back into the articlesByGroup, articleIdsByGroup and groupNames fields that
 * every adapter rebuild reads. Filter, order, expansion, note and backup-reminder state live in
 * the default shared preferences and are read again on each reload. Edits go to EditActivity and
 * return through onActivityResult to saveArticle, whose static lastSavedId tells onResume which
 * row to scroll to.
 */
package com.telrodex.android.nsshopping;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The static helpers further down take the database as a parameter and touch no instance field
 * except lastSavedId. The instance methods depend on onCreate having already set prefs, database,
 * listView and searchEditText.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * saveArticle sets this to the id it just inserted or updated, and onResume uses it once: it
     * scrolls to that row and then resets it to 0. Any value of 0 or below means there is no row
     * to scroll to. Because the field is static, every instance of the activity shares it.
     */
    public static int lastSavedId = 0;

    //database declarations
    private final SQLiteOpenHelper dbHelper = new SQLiteOpenHelper(MainActivity.this, "dbShopping", null, 1){

        // This runs only when the dbShopping file does not exist yet. The tables must be created
        // first, because the sample articles and the NOTES and SHARE_ID settings rows that follow
        // are inserted into them.
        public void onCreate(SQLiteDatabase db) {
            Log.i("EVO", "SQLiteOpenHelper - onCreate");
            db.execSQL(MyApp.articleTableSql().toString());
            db.execSQL(MyApp.settingsTableSql().toString());
            insertSampleData(db);
            insertNotesSetting(db);
            insertShareIdSetting(db);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.i("EVO", "SQLiteOpenHelper - onOpen");
        }
    };
    /**
     * This is the same handle that onCreate stores in MyApp.articleDatabase. onDestroy closes it,
     * and backupData closes it and then reopens both references together.
     */
    private SQLiteDatabase database;
    /**
     * Holds the filters (prefQueryWhereShopList, prefQueryWhereFavorites, prefQueryOrder),
     * prefIsListExpanded, prefOrderIcons, the note text prefNotes and the lastbackup reminder
     * time. It is assigned in onCreate before the first loadData reads it.
     */
    SharedPreferences prefs;

    /**
     * Maps each category name to its article names in query order. It lines up by index with
     * articleIdsByGroup, so the name at child n of a group belongs to the id at child n.
     */
    Map<String, List<String>> articlesByGroup;
    /**
     * Holds the row ids as decimal strings. The click handler and findFlatPosition parse them back
     * with Integer.parseInt.
     */
    Map<String, List<String>> articleIdsByGroup;
    /**
     * Lists the category names in the order the query first met them. expandAll and collapseAll
     * take its size as the number of groups.
     */
    List<String> groupNames;
    /**
     * After each reload this adapter is replaced with a new instance fed the freshly parsed
     * fields, not refreshed in place.
     */
    ShoppingListAdapter listAdapter;
    ExpandableListView listView;
    /**
     * Flat index of the top visible row, with group headers and children counted together. It is
     * passed to setSelection after a rebuild.
     */
    int listScrollPosition;

    /**
     * fabMenu is always shown. It toggles the other five buttons, and every one of those hides all
     * five when clicked.
     */
    FloatingActionButton fabMenu;
    FloatingActionButton fabAdd;
    FloatingActionButton fabNote;
    FloatingActionButton fabExpandCollapse;
    FloatingActionButton fabShopping;
    FloatingActionButton fabReload;

    /**
     * Created in onCreateOptionsMenu, so it stays null until the menu has been built.
     */
    ShareActionProvider shareProvider;

    /**
     * The second toolbar that holds the autocomplete search field. It stays hidden until the
     * search menu action shows it.
     */
    Toolbar searchToolbar;
    AutoCompleteTextView searchEditText;
    ImageView searchExitButton;
    Toolbar toolbar;

    /**
     * These are kept as fields so that finish can dismiss any that are still showing.
     * emptyListDialog also receives the note-removal confirmation built in showNoteDialog.
     */
    Dialog filterDialog;
    AlertDialog emptyListDialog;
    AlertDialog noteDialog;

    long lastResultId;

    /**
     * Clears prefOrderIcons, which blocks the search action while it is true, and dismisses any
     * stored dialog still on screen before the activity closes.
     */
    @Override
    public void finish() {
        prefs.edit().putBoolean("prefOrderIcons", false).apply();
        if (this.filterDialog != null && this.filterDialog.isShowing()) {
            this.filterDialog.dismiss();
        }
        if (this.emptyListDialog != null && this.emptyListDialog.isShowing()) {
            this.emptyListDialog.dismiss();
        }
        if (this.noteDialog != null && this.noteDialog.isShowing()) {
            this.noteDialog.dismiss();
        }
        super.finish();
    }

    //overridden methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //get a toolbar to replace the actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar is what lets onCreateOptionsMenu put its items
        // on it.
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);

        //declare search toolbar
        this.searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
        // The search bar starts hidden; the search menu item makes it visible.
        if (this.searchToolbar != null) {
            this.searchToolbar.setVisibility(View.GONE);
        }
        this.searchExitButton = (ImageView) findViewById(R.id.actionSearchExit);
        this.searchEditText = (AutoCompleteTextView) findViewById(R.id.editSearch);

        //keep the keyboard hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Picking a suggestion first leaves order mode and expands every group. findItemPosition
        // counts every child of every group, so its flat index is only correct while all groups
        // are open. The handler then scrolls to the first article with that name, hides the
        // keyboard and clears the box.
        this.searchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The suggestion text is an article name, because the autocomplete adapter is
                // built from flattenArticles in loadData.
                final String selectedItem = parent.getItemAtPosition(position).toString();
                prefs.edit().putBoolean("prefOrderIcons", false).apply();
                expandAll();
                listView.setSelection(MainActivity.findItemPosition(selectedItem, articlesByGroup));
                //hide the keyboard
                InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                searchEditText.setText("");
            }
        });
        // Closing search hides the bar and the keyboard but leaves the typed text in place.
        this.searchExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchToolbar.setVisibility(View.GONE);
                //hide the keyboard
                InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        });

        //floating action button declarations
        this.fabMenu = (FloatingActionButton) findViewById(R.id.fabMenu);
        this.fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        this.fabNote = (FloatingActionButton) findViewById(R.id.fabNote);
        this.fabShopping = (FloatingActionButton) this.findViewById(R.id.fabShopping);
        this.fabExpandCollapse = (FloatingActionButton) this.findViewById(R.id.fabExpandCollapse);
        this.fabReload = (FloatingActionButton) this.findViewById(R.id.fabReload);

        //hide the menu fabs by default
        this.fabAdd.setVisibility(View.GONE);
        // The five action buttons start hidden, which keeps them in step with the independent
        // toggles in fabMenu's handler.
        this.fabNote.setVisibility(View.GONE);
        this.fabExpandCollapse.setVisibility(View.GONE);
        this.fabShopping.setVisibility(View.GONE);
        this.fabReload.setVisibility(View.GONE);
        //set toggle event for menu button
        this.fabMenu.setOnClickListener(new View.OnClickListener() {
            // Each button's visibility is flipped separately. This keeps them together only
            // because they always change as a set.
            @Override
            public void onClick(View v) {
                if (fabAdd.getVisibility() == View.VISIBLE) {
                    fabAdd.setVisibility(View.GONE);
                }
                else {
                    fabAdd.setVisibility(View.VISIBLE);
                }
                if (fabNote.getVisibility() == View.VISIBLE) {
                    fabNote.setVisibility(View.GONE);
                }
                else {
                    fabNote.setVisibility(View.VISIBLE);
                }
                if (fabExpandCollapse.getVisibility() == View.VISIBLE) {
                    fabExpandCollapse.setVisibility(View.GONE);
                }
                else {
                    fabExpandCollapse.setVisibility(View.VISIBLE);
                }
                if (fabShopping.getVisibility() == View.VISIBLE) {
                    fabShopping.setVisibility(View.GONE);
                }
                else {
                    fabShopping.setVisibility(View.VISIBLE);
                }
                if (fabReload.getVisibility() == View.VISIBLE) {
                    fabReload.setVisibility(View.GONE);
                }
                else {
                    fabReload.setVisibility(View.VISIBLE);
                }
            }
        });

        // prefs must be assigned before loadData runs below, because loadData reads the filter
        // values from it.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //retrieve database instance
        MyApp.articleDatabase = dbHelper.getWritableDatabase();
        // The first call to getWritableDatabase on a fresh install triggers the helper's onCreate,
        // which creates the tables and inserts the seed rows.
        this.database = MyApp.articleDatabase;

        //initialize custom list adapter
        this.loadData();
        // loadData has to run before the adapter is built, because it fills groupNames and both
        // maps, and it also needs searchEditText to attach the suggestions to.
        this.listView = (ExpandableListView) this.findViewById(R.id.list);
        this.listAdapter = new ShoppingListAdapter(this, this.database, this.groupNames, this.articlesByGroup, this.articleIdsByGroup, false);
        this.listView.setAdapter(this.listAdapter);
        //expand all groups on opening list
        this.expandAll();

        // A child position maps to its row id through the adapter. The handler loads that row and
        // opens EditActivity with request code 2, which onActivityResult treats as an update. If
        // no row has that id, loadArticle returns null and nothing opens. Returning true consumes
        // the click.
        this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String article_Id = (String) listAdapter.getArticleId(groupPosition, childPosition);
                Article articleObject = MainActivity.loadArticle(Integer.parseInt(article_Id), database);

                if (articleObject != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("values", articleObject);
                    Intent intent = new Intent(MainActivity.this, EditActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                }
                return true;
            }
        });

        // Opens EditActivity with an empty bundle under request code 1, which onActivityResult
        // saves as an insert. The backup reminder is checked first.
        this.fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide menu
                fabAdd.setVisibility(View.GONE);
                fabNote.setVisibility(View.GONE);
                fabShopping.setVisibility(View.GONE);
                fabExpandCollapse.setVisibility(View.GONE);
                fabReload.setVisibility(View.GONE);

                checkBackupDue();

                // The editor opens when MyApp.isKeyInstalled is true or
                // MyApp.isArticleLimitReached is false; any other case shows the limited-version
                // dialog instead.
                if (MyApp.isKeyInstalled(MainActivity.this) || !MyApp.isArticleLimitReached(MainActivity.this.database)) {
                    //only if key not installed
                    if (!MyApp.isKeyInstalled(MainActivity.this)) { MyApp.showArticleCount(MainActivity.this, MainActivity.this.database); }
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(MainActivity.this, EditActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
                else {
                    MyApp.showLimitedVersionDialog(MainActivity.this);
                }

            }
        });

        // Hides the action buttons and opens the note editor.
        this.fabNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide menu
                fabAdd.setVisibility(View.GONE);
                fabNote.setVisibility(View.GONE);
                fabShopping.setVisibility(View.GONE);
                fabExpandCollapse.setVisibility(View.GONE);
                fabReload.setVisibility(View.GONE);

                showNoteDialog();
            }
        });

        // Hides the action buttons and switches between all-expanded and all-collapsed, based on
        // prefIsListExpanded.
        this.fabExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide menu
                fabAdd.setVisibility(View.GONE);
                fabNote.setVisibility(View.GONE);
                fabShopping.setVisibility(View.GONE);
                fabExpandCollapse.setVisibility(View.GONE);
                fabReload.setVisibility(View.GONE);

                toggleExpanded();
            }
        });

        // Rebuilds the list from the database while keeping the user's place.
        this.fabReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide menu
                fabAdd.setVisibility(View.GONE);
                fabNote.setVisibility(View.GONE);
                fabShopping.setVisibility(View.GONE);
                fabExpandCollapse.setVisibility(View.GONE);
                fabReload.setVisibility(View.GONE);

                // The top row is captured before the adapter is replaced and restored after
                // expandAll, so the list comes back near the same row instead of at the top.
                listScrollPosition = listView.getFirstVisiblePosition();
                MainActivity.this.loadData();
                MainActivity.this.listAdapter = new ShoppingListAdapter(MainActivity.this, MainActivity.this.database, MainActivity.this.groupNames, MainActivity.this.articlesByGroup, MainActivity.this.articleIdsByGroup, false);
                MainActivity.this.listView.setAdapter(MainActivity.this.listAdapter);
                MainActivity.this.expandAll();
                MainActivity.this.listView.setSelection(listScrollPosition);
                MyApp.showToast(MainActivity.this, R.string.msgListReloaded, Toast.LENGTH_LONG);
            }
        });

        // Hides the action buttons and opens ShoppingActivity without expecting a result.
        this.fabShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide menu
                fabAdd.setVisibility(View.GONE);
                fabNote.setVisibility(View.GONE);
                fabShopping.setVisibility(View.GONE);
                fabExpandCollapse.setVisibility(View.GONE);
                fabReload.setVisibility(View.GONE);

                Intent intent = new Intent(MainActivity.this, ShoppingActivity.class);
                startActivity(intent);
            }
        });

        //show dialog
        if (MyApp.isKeyInstalled(this)) {
            // Both startup dialogs show unless their preference (showKeyInstalled or
            // showLimitedVersion) has been set to false; the default for each is true. Without the
            // key, the toolbar subtitle is also set to the limited-version title.
            if (this.prefs.getBoolean("showKeyInstalled", true)) {
                MyApp.showKeyInstalledDialog(this);
            }
        }
        else {
            this.toolbar.setSubtitle(R.string.txtLimitedVersionTitle);
            if (this.prefs.getBoolean("showLimitedVersion", true)) {
                MyApp.showLimitedVersionDialog(this);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The unlock item is hidden once MyApp.isKeyInstalled is true.
        MenuItem menuItemUnlock = menu.findItem(R.id.action_main_unlock);
        //check for Key
        if (MyApp.isKeyInstalled(this)) {
            menuItemUnlock.setVisible(false);
        }
        MenuItem menuItemHelp = menu.findItem(R.id.action_main_help);
        MenuItem menuItemTranslate = menu.findItem(R.id.action_main_translate);
        MenuItem menuItemVideoGuide = menu.findItem(R.id.action_main_videoguide);
        MenuItem menuItemSettings = menu.findItem(R.id.action_main_settings);
        // These four visibilities are set here on every menu build, whatever the menu resource
        // says.
        menuItemHelp.setVisible(true);
        menuItemTranslate.setVisible(true);
        menuItemVideoGuide.setVisible(false);
        menuItemSettings.setVisible(false);

        // get share item
        MenuItem menuItemShare = menu.findItem(R.id.action_main_share);
        // get the provider
        this.shareProvider = new ShareActionProvider(this);
        // set the share intent
        this.shareProvider.setShareIntent(createShareIntent());
        // add the provider
        MenuItemCompat.setActionProvider(menuItemShare, this.shareProvider);

        // The share item gets a new ShareActionProvider, which carries the fixed intent from
        // createShareIntent.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save current list top item
        this.listScrollPosition = this.listView.getFirstVisiblePosition();
        // Stores the top visible row under LIST_STATE. onRestoreInstanceState reads it back, and
        // onResume applies it afterwards.
        outState.putInt("LIST_STATE", this.listScrollPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the field is restored here. The scroll itself happens in onResume, which runs after
        // this method and rebuilds the list first.
        super.onRestoreInstanceState(savedInstanceState);
        // restore list top item
        this.listScrollPosition = savedInstanceState.getInt("LIST_STATE");
    }

    @Override
    protected void onResume() {
        // Rebuilds the data and adapter on every resume, so edits made in other activities show
        // up. When returning from EditActivity, onActivityResult has already saved the row and set
        // lastSavedId by the time this runs.
        super.onResume();
        this.loadData();
        this.listAdapter = new ShoppingListAdapter(this, this.database, this.groupNames, this.articlesByGroup, this.articleIdsByGroup, false);
        this.listView.setAdapter(this.listAdapter);
        this.expandAll();
        //scroll to the last saved article
        if (lastSavedId > 0) {
            // A non-zero lastSavedId overrides the saved scroll position with that article's flat
            // index. Resetting it to 0 means later resumes keep the user's own position.
            this.listScrollPosition = this.findFlatPosition(lastSavedId);
            lastSavedId = 0;
        }
        // setSelection uses flat indexes, and those match the expanded layout because expandAll
        // ran just above.
        this.listView.setSelection(this.listScrollPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result code leaves the database unchanged. The
        // returned intent must carry a "values" bundle that holds an Article under "article".
        switch (resultCode) {
            case RESULT_OK:
                Bundle backPackage = data.getBundleExtra("values");
                Article returnArticle = backPackage.getParcelable("article");
                // Request code 1 comes from fabAdd and inserts a new row. Request code 2 comes
                // from a list click and updates the existing row whose id is in the article.
                switch (requestCode){
                    case 1:
                        this.lastResultId = MainActivity.saveArticle(1, returnArticle, this.database);
                        MyApp.showToast(this, R.string.msgSaved, Toast.LENGTH_LONG);
                        break;
                    case 2:
                        this.lastResultId = MainActivity.saveArticle(2, returnArticle, this.database);
                        MyApp.showToast(this, R.string.msgSaved, Toast.LENGTH_LONG);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the flat list index of the article whose id matches, counting one header row per
     * group up to and including the match's group. For example, with groups A [5, 7] and B [9], id
     * 9 counts children 1, 2, 3, then adds groupCount 2 minus 1, giving 4. That matches the
     * layout: A header 0, 5 at 1, 7 at 2, B header 3, 9 at 4. An id that is not found returns the
     * total number of children. The result is only right while every group is expanded.
     */
    public int findFlatPosition(int id) {
        int retValue = 0;
        int groupCount = 1;
        boolean isFound = false;

        for (Map.Entry<String, List<String>> entry : this.articleIdsByGroup.entrySet()) {
            for (String article : entry.getValue())  {
                retValue++;
                if (id == Integer.parseInt(article)) {
                    retValue = retValue + (groupCount - 1);
                    isFound = true;
                    break;
                }
            }
            if (isFound) { break; }
            groupCount++;
        }
        return retValue;
    }

    @Override
    protected void onDestroy() {
        // Closes the shared database handle and resets both filters to 1, the "all" value.
        // prefQueryOrder is kept.
        super.onDestroy();
        this.database.close();
        this.prefs.edit().putInt("prefQueryWhereShopList", 1).apply();
        this.prefs.edit().putInt("prefQueryWhereFavorites", 1).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true to mark the selection consumed; anything else falls
        // through to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_main_settings) {
            return true;
        }
        if (id == R.id.action_main_order) {
            sortByOrder();
            return true;
        }
        if (id == R.id.action_main_filter) {
            showFilterDialog();
            return true;
        }
        if (id == R.id.action_main_search) {
            // The search action does nothing while prefOrderIcons is true. sortByOrder sets it;
            // finish and a suggestion pick clear it.
            if (this.prefs.getBoolean("prefOrderIcons", false)) { return true; }
            this.searchToolbar.setVisibility(View.VISIBLE);
            this.searchEditText.requestFocus();
            this.searchEditText.setText("");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Brings up the soft keyboard for the search field that just received focus.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            return true;
        }
        if (id == R.id.action_main_videoguide) {
            String videoLink = this.getResources().getString(R.string.youtubeLink);
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(videoLink) ) );
            return true;
        }
        if (id == R.id.action_main_translate) {
            String link = this.getResources().getString(R.string.translationsLink);
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(link) ) );
            return true;
        }

        // Backup requires MyApp.isKeyInstalled; without it, the limited-version dialog is shown
        // instead.
        if (id == R.id.action_main_backup) {
            //check for Key
            if (!MyApp.isKeyInstalled(this)) {
                MyApp.showLimitedVersionDialog(this);
                return true;
            }
            //BACKUP
            backupData();
            return true;
        }

        if (id == R.id.action_main_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            return true;

        }

        if (id == R.id.action_main_about) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_main_unlock) {
            String link;
            // Uses the in-app store link when MyApp.isAppInstalled reports MyApp.storePackageName,
            // and the browser link otherwise.
            if (MyApp.isAppInstalled(getBaseContext(), MyApp.storePackageName)) {
                link = this.getResources().getString(R.string.fullVerLinkAppGoogle);
            }
            else {
                link = this.getResources().getString(R.string.fullVerLinkGoogleBrowser);
            }
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(link) ) );
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //custom methods

    private void showNoteDialog() {
        // The note text is kept only in prefNotes. OK overwrites it with the editor's content,
        // Cancel leaves it as it is, and Remove asks for confirmation before storing an empty
        // string. AlertDialog buttons close the dialog by default, so the note dialog is already
        // gone when the confirmation appears.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getText(R.string.txtNoteTitle));
        // Turning off cancel means the dialog closes only through one of its three buttons.
        builder.setCancelable(false);

        final EditText noteInput = new EditText(this);
        noteInput.setSingleLine(false);
        noteInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        // A multi-line text input; together with IME_FLAG_NO_ENTER_ACTION, the Enter key adds a
        // newline instead of submitting.
        noteInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        noteInput.setLines(5);
        noteInput.setMaxLines(10);
        noteInput.setVerticalScrollBarEnabled(true);
        noteInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        noteInput.setScrollBarStyle(EditText.SCROLLBARS_INSIDE_INSET);
        noteInput.setGravity(Gravity.TOP);
        builder.setView(noteInput);
        // Pre-fills the editor with the saved note, or with an empty string if none has been
        // saved.
        noteInput.setText(this.prefs.getString("prefNotes", ""));

        builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editable note = noteInput.getText();
                prefs.edit().putString("prefNotes", note.toString()).apply();
                MyApp.showToast(MainActivity.this, R.string.msgNotesSaved, Toast.LENGTH_LONG);
            }
        });
        builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                noteDialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.action_edit_remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //show confirm dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // The confirmation is kept in emptyListDialog so that finish can dismiss it if it
                // is still open.
                builder.setTitle(R.string.txtDeleteNotesTitle);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //delete notes
                        prefs.edit().putString("prefNotes", "").apply();
                        MyApp.showToast(MainActivity.this, R.string.msgNotesDeleted, Toast.LENGTH_LONG);
                    }
                });
                builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // Choosing No only closes the confirmation, and the stored note stays as it was.
                emptyListDialog = builder.create();
                emptyListDialog.show();
            }
        });

        // Kept in noteDialog so that the Cancel button and finish can dismiss it.
        this.noteDialog = builder.create();
        this.noteDialog.show();
    }

    /**
     * Turns on order mode by writing prefOrderIcons as true before the adapter is rebuilt. It then
     * collapses every group so only the category rows remain.
     */
    private void sortByOrder() {
        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden and the search bar closed, because the search action is blocked
        // while order mode is on.
        imm.hideSoftInputFromWindow(this.searchEditText.getWindowToken(), 0);
        //load adapter with grouped articles
        this.prefs.edit().putBoolean("prefOrderIcons", true).apply();
        this.searchToolbar.setVisibility(View.GONE);
        this.loadData();
        this.listAdapter = new ShoppingListAdapter(MainActivity.this, MainActivity.this.database, MainActivity.this.groupNames, MainActivity.this.articlesByGroup, MainActivity.this.articleIdsByGroup, false);
        this.listView.setAdapter(this.listAdapter);
        // Collapsing also writes prefIsListExpanded as 2, so the next expand/collapse toggle
        // expands.
        this.collapseAll();
        MyApp.showToast(this, R.string.msgCategoriesOrder, Toast.LENGTH_SHORT);
    }

    /**
     * Lets the user choose the order and the two filters. Each radio group pre-checks the button
     * whose tag is the stored value as a string, with 1 as the default, so the layout must have a
     * button tagged with every value that can be stored.
     */
    private void showFilterDialog() {
        MyApp.showToast(this, R.string.msgArticlesOrderAndFilter, Toast.LENGTH_SHORT);
        this.filterDialog = new Dialog(this);
        filterDialog.setContentView(R.layout.filter_order_dialog);
        filterDialog.setTitle(R.string.txtOrderFilterDialogTitle);
        // Turning off cancel means the dialog closes only through Save or Cancel.
        filterDialog.setCancelable(false);

        final RadioGroup orderRB = (RadioGroup) this.filterDialog.findViewById(R.id.OrderButtons);
        final RadioGroup filterShoppingRB = (RadioGroup) this.filterDialog.findViewById(R.id.FilterShoppingButtons);
        final RadioGroup filterFavoriteRB = (RadioGroup) this.filterDialog.findViewById(R.id.FilterFavoriteButtons);
        ((RadioButton) orderRB.findViewWithTag(String.valueOf(prefs.getInt("prefQueryOrder", 1)))).setChecked(true);
        ((RadioButton) filterShoppingRB.findViewWithTag(String.valueOf(prefs.getInt("prefQueryWhereShopList", 1)))).setChecked(true);
        ((RadioButton) filterFavoriteRB.findViewWithTag(String.valueOf(prefs.getInt("prefQueryWhereFavorites", 1)))).setChecked(true);

        Button btnSettingsSave = (Button) filterDialog.findViewById(R.id.btnSave);
        // Save parses each checked button's tag back to an int, so the tags must be decimal
        // numbers. Filters take 1 to 3 and order takes 1 to 2, which are the values
        // loadArticleBundle recognises.
        btnSettingsSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //save Order
                int selectedId = orderRB.getCheckedRadioButtonId();
                RadioButton orderOption = (RadioButton) orderRB.findViewById(selectedId);
                //save Filter Shopping
                selectedId = filterShoppingRB.getCheckedRadioButtonId();
                RadioButton filterOptionShopping = (RadioButton) filterShoppingRB.findViewById(selectedId);
                //save Filter Favorite
                selectedId = filterFavoriteRB.getCheckedRadioButtonId();
                RadioButton filterOptionFavorite = (RadioButton) filterFavoriteRB.findViewById(selectedId);
                //save
                MainActivity.this.prefs.edit().putInt("prefQueryOrder", Integer.parseInt(orderOption.getTag().toString())).apply();
                MainActivity.this.prefs.edit().putInt("prefQueryWhereShopList", Integer.parseInt(filterOptionShopping.getTag().toString())).apply();
                MainActivity.this.prefs.edit().putInt("prefQueryWhereFavorites", Integer.parseInt(filterOptionFavorite.getTag().toString())).apply();
                // The dialog is dismissed before the rebuild; the new data then shows with every
                // group expanded.
                MainActivity.this.filterDialog.dismiss();
                //rebuild adapter with new filtered data
                MainActivity.this.loadData();
                MainActivity.this.listAdapter = new ShoppingListAdapter(MainActivity.this, MainActivity.this.database, MainActivity.this.groupNames, MainActivity.this.articlesByGroup, MainActivity.this.articleIdsByGroup, false);
                MainActivity.this.listView.setAdapter(MainActivity.this.listAdapter);
                MainActivity.this.expandAll();
            }
        });

        // Cancel leaves all three preferences unchanged.
        Button btnSettingsCancel = (Button) filterDialog.findViewById(R.id.btnCancel);
        btnSettingsCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.filterDialog.dismiss();
            }
        });

        this.filterDialog.show();
    }

    /**
     * Builds a plain-text send intent. Its subject comes from msgShareSubject, and its body is
     * msgShareText followed by shareAppLinkBrowser.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MainActivity.this.getResources().getString(R.string.msgShareSubject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.this.getResources().getString(R.string.msgShareText) + MainActivity.this.getResources().getString(R.string.shareAppLinkBrowser));
        return shareIntent;
    }

    /**
     * Finds the flat index of the first child whose text equals itemValue, adding one header row
     * for each group up to the match. With A [x, y] and B [z], looking up z gives 2 after group A,
     * then adds groupCount 2, for 4. That matches the layout: A header 0, x 1, y 2, B header 3, z
     * 4. If a name appears more than once, the earliest match wins. A name that is not found
     * returns the total number of children.
     */
    public static int findItemPosition(String itemValue, Map<String, List<String>> articlesMap) {
        boolean isFound = false;
        int retValue = 0;
        int groupCount = 1;
        for (Map.Entry<String, List<String>> entry : articlesMap.entrySet()) {
            for (String option : entry.getValue())  {
                if (option.equals(itemValue)) {
                    retValue = retValue + groupCount;
                    isFound = true;
                    break;
                }
                retValue++;
            }
            if (isFound) { break; }
            groupCount++;
        }
        return retValue;
    }

    /**
     * Seeds the NOTES settings row with an empty value; backupData later overwrites it with the
     * text from prefNotes.
     */
    public void insertNotesSetting(SQLiteDatabase dbObject){
        dbObject.execSQL("INSERT INTO TableSettings (name, value) VALUES ('NOTES','')");
    }

    /**
     * Seeds the SHARE_ID row with a value from MyApp.buildRandomToken. It is written once, when
     * the database is created.
     */
    public void insertShareIdSetting(SQLiteDatabase dbObject){
        dbObject.execSQL("INSERT INTO TableSettings (name, value) VALUES ('SHARE_ID','" + MyApp.buildRandomToken() +"')");
    }

    /**
     * Inserts nine sample articles, three in each of three categories, using words chosen by
     * MyApp.languageCode. Any code not listed keeps the English words.
     */
    public void insertSampleData(SQLiteDatabase dbObject){
        String[] data;
        List<String> samples = new ArrayList<String>();

        String defaultArticle = "Article";
        String defaultCategory = "Category";
        // Each check compares the lowercased code, so "IT" and "it" both select Italian.
        if (MyApp.languageCode.toLowerCase().equals("it")) {
            defaultArticle = "Articolo";
            defaultCategory = "Categoria";
        }
        if (MyApp.languageCode.toLowerCase().equals("es")) {
            defaultArticle = "Artículo";
            defaultCategory = "Categoría";
        }
        if (MyApp.languageCode.toLowerCase().equals("fr")) {
            defaultArticle = "Article";
            defaultCategory = "Catégorie";
        }
        if (MyApp.languageCode.toLowerCase().equals("pt")) {
            defaultArticle = "Artigo";
            defaultCategory = "Categoria";
        }
        if (MyApp.languageCode.toLowerCase().equals("de")) {
            defaultArticle = "Artikel";
            defaultCategory = "Kategorie";
        }
        if (MyApp.languageCode.toLowerCase().equals("sv")) {
            defaultArticle = "Artikel";
            defaultCategory = "Kategori";
        }

        // Each sample is stored as "category,article"; the localized words contain no comma, so
        // the split below yields exactly two parts.
        samples.add(defaultCategory + " 01," + defaultArticle +" 01");
        samples.add(defaultCategory + " 01," + defaultArticle +" 02");
        samples.add(defaultCategory + " 01," + defaultArticle +" 03");
        samples.add(defaultCategory + " 02," + defaultArticle +" 04");
        samples.add(defaultCategory + " 02," + defaultArticle +" 05");
        samples.add(defaultCategory + " 02," + defaultArticle +" 06");
        samples.add(defaultCategory + " 03," + defaultArticle +" 07");
        samples.add(defaultCategory + " 03," + defaultArticle +" 08");
        samples.add(defaultCategory + " 03," + defaultArticle +" 09");

        for (int i = 0; i < samples.size(); i++) {
            // data[0] is the category and data[1] is the article name, matching the dex_cat and
            // dex_art columns in the insert.
            data = samples.get(i).split(",");
            // Every other column is given a zero or an empty string, so the samples start with
            // category order 0 and without the to_buy or priority flags.
            dbObject.execSQL("INSERT INTO " + Article.ArticleColumns.TABLE_NAME + " (dex_art, dex_cat, img_art, cat_ord, shopping_name, shopping_ord, priority, qta, to_buy, int1, int2, int3, string1, string2, string3, long1, long2) VALUES ('" + data[1] + "','" + data[0] + "','','0','','0','0','0','0','0','0','0','','','','0','0')");
        }
    }

    /**
     * Returns the category order taken from the last row of that category. Because rows are sorted
     * by that column in ascending order, this is the highest value. For example, rows with orders
     * 2, 2 and 3 return 3. If the category has no rows, the result is 0.
     */
    public static int getGroupOrder(String category, SQLiteDatabase dbObject) {
        int maxValue = 0;
        Cursor allRows;

        // The category is passed as a bound argument, so quotes in the name need no escaping here.
        allRows  = dbObject.rawQuery("SELECT * FROM " + Article.ArticleColumns.TABLE_NAME + " WHERE " + Article.ArticleColumns.CATEGORY + " = ? ORDER BY " + Article.ArticleColumns.CATEGORY_ORDER + ", " + Article.ArticleColumns.CATEGORY + ", " + Article.ArticleColumns.NAME, new String[]{String.valueOf(category)});

        if (allRows != null) {
            allRows.moveToFirst();
            for (int i = 0; i < allRows.getCount(); i++) {
                // The value is overwritten on each row, so only the last row's value survives the
                // loop.
                maxValue = allRows.getInt(allRows.getColumnIndex(Article.ArticleColumns.CATEGORY_ORDER));
                allRows.moveToNext();
            }
        }

        if (allRows != null) {
            allRows.close();
        }

        return maxValue;
    }

    /**
     * Reads the three query preferences, with 1 as the default for each, and builds the rows
     * through loadArticleBundle. It parses the JSON back into the three list fields, warns when no
     * category matched, and refreshes the search suggestions.
     */
    public void loadData() {
        //retrieve filter from preferences
        int queryWhereShopList = this.prefs.getInt("prefQueryWhereShopList", 1);
        // A value of 1 means no filter; 2 and 3 select the flag values 1 and 0, as mapped in
        // loadArticleBundle.
        int queryWhereFavorites = this.prefs.getInt("prefQueryWhereFavorites", 1);
        int queryOrder = this.prefs.getInt("prefQueryOrder", 1);

        //load data as string
        Bundle bundle = MainActivity.loadArticleBundle(this.database, queryWhereShopList, queryWhereFavorites, queryOrder);
        // These keys must match the ones loadArticleBundle writes: articleCollection,
        // id_articleCollection and groupList.
        String articlesJson = bundle.getString("articleCollection");
        String idArticlesJson = bundle.getString("id_articleCollection");
        String groupsJson = bundle.getString("groupList");

        //parse data
        Gson gson = new Gson();
        // A TypeToken holds the full generic type Map<String, List<String>>, which Gson needs to
        // build typed lists instead of raw ones.
        Type type = new TypeToken<Map<String, List<String>>>() {}.getType();
        this.articlesByGroup = gson.fromJson(articlesJson, type);
        this.articleIdsByGroup = gson.fromJson(idArticlesJson, type);
        this.groupNames = gson.fromJson(groupsJson, new TypeToken<List<String>>() {}.getType());
        // An empty group list means the current filters matched no rows. The user gets a dialog
        // that can only be closed with its button, and it is stored in emptyListDialog so finish
        // can dismiss it.
        if (this.groupNames != null) {
            if (this.groupNames.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.msgEmptyList);
                builder.setCancelable(false);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setPositiveButton(R.string.btnClose, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                this.emptyListDialog = builder.create();
                this.emptyListDialog.show();
            }
        }
        //build autocomplete adapter with articles
        ArrayList<String> articlesList = MainActivity.flattenArticles(this.articlesByGroup);
        // The suggestions are the article names flattened in group order; names that repeat across
        // groups repeat in the list.
        ArrayAdapter<String> autocompleteAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_item, articlesList);
        //put adapter on autocomplete editText
        this.searchEditText.setAdapter(autocompleteAdapter);
    }

    /**
     * prefIsListExpanded is 1 when expanded and 2 when collapsed. It defaults to 1, so the first
     * toggle collapses.
     */
    public void toggleExpanded() {
        if (this.prefs.getInt("prefIsListExpanded", 1) == 1) {
            this.collapseAll();
        }
        else {
            this.expandAll();
        }
    }

    public void expandAll() {
        // Group indexes 0 to size minus 1 assume the adapter was built from this same groupNames.
        int listGroupCount = this.groupNames.size();
        for (int i = 0; i < listGroupCount; i++) {
            this.listView.expandGroup(i);
        }
        // The stored state lets toggleExpanded know which way to switch next time.
        this.prefs.edit().putInt("prefIsListExpanded", 1).apply();
    }

    public void collapseAll() {
        int listGroupCount = this.groupNames.size();
        for (int i = 0; i < listGroupCount; i++) {
            this.listView.collapseGroup(i);
        }
        // 2 marks the list as collapsed for toggleExpanded.
        this.prefs.edit().putInt("prefIsListExpanded", 2).apply();
    }

    /**
     * Shows the backup reminder once at least fourteen days have passed since the stored date.
     * Both dates are today's local midnight in milliseconds, so times of day do not count.
     */
    public void checkBackupDue(){
        // "x" marks that no date has been stored yet. The first call stores today, so the
        // difference is 0 and no reminder appears.
        String lastBackup = this.prefs.getString("lastbackup", "x");
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        // With the hour, minute, second and millisecond zeroed, every call on the same day
        // produces the same value.
        Long actualDate = todayCalendar.getTimeInMillis();

        if (lastBackup.equals("x")) { lastBackup = actualDate.toString(); this.prefs.edit().putString("lastbackup", String.valueOf(actualDate)).apply(); }
        // The stored value is a decimal millisecond count, written with String.valueOf.
        Long oLastBackup = Long.parseLong(lastBackup);
        Long difference = actualDate - oLastBackup;
        //remind every 14 days
        if (difference >= 1209600000L) {
            // Fourteen days is 14 × 86,400,000 ms, which is 1,209,600,000. A stored midnight
            // exactly fourteen days back gives that difference and triggers the reminder.
            MyApp.showToast(this, R.string.msgBackupData, Toast.LENGTH_LONG);
            MyApp.showToast(this, R.string.msgBackupData, Toast.LENGTH_LONG);
            // Storing today restarts the fourteen-day count from the reminder.
            this.prefs.edit().putString("lastbackup", String.valueOf(actualDate)).apply();
        }
    }

    /**
     * Copies the note into the NOTES settings row, closes the database, starts DbxUserActivity,
     * then reopens the database and rebuilds the list.
     */
    public void backupData() {

        //Save Notes
        String prefNotes = this.prefs.getString("prefNotes", "");
        // Apostrophes are swapped for backticks so the note cannot end the quoted SQL string it is
        // placed in.
        MyApp.articleDatabase.execSQL("UPDATE TableSettings  SET value = '" + prefNotes.replace("'", "`") + "' WHERE name = 'NOTES'");

        this.database.close();

        // startActivity returns at once, so the reopen and reload below run during this call, not
        // after the started screen has finished.
        startActivity( new Intent( this, DbxUserActivity.class ) );

        // MyApp.articleDatabase and the local field are reassigned together so both point to the
        // same open handle.
        MyApp.articleDatabase = dbHelper.getWritableDatabase();
        this.database = MyApp.articleDatabase;

        this.loadData();
        // Looks up the same list view again before the new adapter is attached.
        this.listView = (ExpandableListView) this.findViewById(R.id.list);
        this.listAdapter = new ShoppingListAdapter(this, this.database, this.groupNames, this.articlesByGroup, this.articleIdsByGroup, false);
        this.listView.setAdapter(this.listAdapter);
        //expand all groups on opening list
        this.expandAll();
    }

    /**
     * Concatenates every group's list in map order. Duplicates are kept, and an empty map gives an
     * empty list.
     */
    public static ArrayList<String> flattenArticles(Map<String, List<String>> articlesMap) {
        ArrayList<String> flatArticlesList = new ArrayList<String>();
        for (Map.Entry<String, List<String>> entry : articlesMap.entrySet()) {
            for (String article : entry.getValue())  {
                flatArticlesList.add(article);
            }
        }
        return flatArticlesList;
    }

    /**
     * Queries the article table with the chosen filters and order and groups the rows by category.
     * It returns three JSON strings: category to names, category to ids, and the category list.
     * Filter values 1 to 3 and order values 1 to 2 are recognised; any other filter value adds no
     * condition, and any other order value adds no ORDER BY.
     */
    public static Bundle loadArticleBundle(SQLiteDatabase dbObject, int filterListValue, int filterFavoriteValue, int orderbyValue) {
        String filterList = "";
        String filterFavorite = "";
        String orderby = "";

        String lastEvaluatedCategory = "";
        String evaluatedCategory;
        String evaluatedArticle;
        String evaluated_Id;
        // isFirstRow stops the loop from storing a group before any row has been read.
        boolean isFirstRow = true;

        // A LinkedHashMap keeps categories in the order the query returns them, and the JSON
        // follows that order.
        List<String> groupList = new ArrayList<String>();
        List<String> articleList = new ArrayList<String>();
        Map<String, List<String>> articlesByGroup = new LinkedHashMap<String, List<String>>();

        // This list is filled in step with articleList, so ids and names share the same positions.
        List<String> _idByGroup = new ArrayList<String>();
        Map<String, List<String>> id_articlesByGroup = new LinkedHashMap<String, List<String>>();

        switch (filterListValue) {
            case 1: //ALL
                filterList = " ";
                break;
            case 2: // SHOPPING LIST ON
                filterList = " AND " + Article.ArticleColumns.TO_BUY + " = 1 ";
                break;
            case 3: //SHOPPING LIST OFF
                filterList = " AND " + Article.ArticleColumns.TO_BUY + " = 0 ";
                break;
            default:
                break;
        }

        switch (filterFavoriteValue) {
            case 1: //ALL
                filterFavorite = " ";
                break;
            case 2: //IS FAVORITE
                filterFavorite = " AND " + Article.ArticleColumns.PRIORITY + " = 1 ";
                break;
            case 3: //IS NOT FAVORITE
                filterFavorite = " AND " + Article.ArticleColumns.PRIORITY + " = 0 ";
                break;
            default:
                break;
        }

        switch (orderbyValue) {
            case 1: //Category and then Article
                orderby = " ORDER BY " + Article.ArticleColumns.CATEGORY_ORDER + ", " + Article.ArticleColumns.CATEGORY + ", " + Article.ArticleColumns.NAME;
                break;
            case 2: //Category, Favorite, then Article
                orderby = " ORDER BY " + Article.ArticleColumns.CATEGORY_ORDER + ", " + Article.ArticleColumns.CATEGORY + ", " + Article.ArticleColumns.PRIORITY + " DESC, " + Article.ArticleColumns.NAME;
                break;
            default:
                break;
        }

        // The _id > 0 condition lets every filter clause start with AND, whichever filters are
        // active.
        String where = " WHERE " + Article.ArticleColumns.ID + " > 0 ";
        // Only values chosen from the switches above are concatenated into the SQL; no user text
        // is added here.
        Cursor allRows  = dbObject.rawQuery("SELECT * FROM " + Article.ArticleColumns.TABLE_NAME + where + filterList + filterFavorite + orderby, null);

        if (allRows != null) {
            // A row is closed into a group only when the category changes, so each category's rows
            // must come back next to each other. Both orderings sort by category order, then
            // category.
            allRows.moveToFirst();
            for (int i = 0; i < allRows.getCount(); i++) {

                evaluated_Id = String.valueOf(allRows.getLong(allRows.getColumnIndex(Article.ArticleColumns.ID)));
                evaluatedCategory = allRows.getString(allRows.getColumnIndex(Article.ArticleColumns.CATEGORY));
                evaluatedArticle = allRows.getString(allRows.getColumnIndex(Article.ArticleColumns.NAME));

                // A row in the same category is added to the current group; a new category first
                // stores the previous group and then starts new lists.
                if (evaluatedCategory.equals(lastEvaluatedCategory)) {
                        articleList.add(evaluatedArticle);
                        _idByGroup.add(evaluated_Id);
                }
                else {
                    //process last grouped list
                    if (!isFirstRow) {
                        // A new list object is made after each put, so stored groups are never
                        // changed by later rows.
                        articlesByGroup.put(lastEvaluatedCategory, articleList);
                        articleList = new ArrayList<String>();
                        id_articlesByGroup.put(lastEvaluatedCategory, _idByGroup);
                        _idByGroup = new ArrayList<String>();
                    }
                    // The category is added to groupList only when it starts a new run, which
                    // gives one entry per run.
                    groupList.add(evaluatedCategory);
                    articleList.add(evaluatedArticle);
                    _idByGroup.add(evaluated_Id);
                }
                isFirstRow = false;
                lastEvaluatedCategory = evaluatedCategory;
                allRows.moveToNext();
            }

            //add last items to the list
            articlesByGroup.put(lastEvaluatedCategory, articleList);
            // The loop never closes the final group itself, so it is stored here after the loop.
            articleList = new ArrayList<String>();

            id_articlesByGroup.put(lastEvaluatedCategory, _idByGroup);
            _idByGroup = new ArrayList<String>();
        }

        if (allRows != null) {
            allRows.close();
        }

        // JSON strings are placed in the Bundle because it stores plain strings; loadData parses
        // them back.
        Gson gson = new Gson();
        final String jsonArticles = gson.toJson(articlesByGroup);
        final String jsonIdArticles = gson.toJson(id_articlesByGroup);
        final String jsonGroups = gson.toJson(groupList);

        Bundle bundle = new Bundle();
        bundle.putString("articleCollection", jsonArticles);
        bundle.putString("id_articleCollection", jsonIdArticles);
        bundle.putString("groupList", jsonGroups);

        return bundle;
    }

    /**
     * Returns true when at least one row has exactly this category. Apostrophes are turned into
     * backticks before the lookup, the same substitution backupData applies to notes.
     */
    public static boolean categoryExists(String category, SQLiteDatabase dbObject) {
        boolean retValue;
        Cursor allRows = dbObject.rawQuery("SELECT * FROM " + Article.ArticleColumns.TABLE_NAME + " WHERE " + Article.ArticleColumns.CATEGORY + " = '" + category.replace("'", "`") + "'", null);
        retValue = allRows.getCount() > 0;
        allRows.close();
        return retValue;
    }

    public static boolean articleExists(String article, SQLiteDatabase dbObject) {
        boolean retValue;
        // This is the same lookup as categoryExists, but on the article name column.
        Cursor allRows = dbObject.rawQuery("SELECT * FROM " + Article.ArticleColumns.TABLE_NAME + " WHERE " + Article.ArticleColumns.NAME + " = '" + article.replace("'", "`") + "'", null);
        retValue = allRows.getCount() > 0;
        allRows.close();
        return retValue;
    }

    /**
     * Loads the article whose id matches into a new Article, or returns null when no row matches.
     * The cursor is closed on both paths.
     */
    public static Article loadArticle(int _id, SQLiteDatabase dbObject) {
        Article retValue = null;
        Article returnObject = new Article();
        Cursor queryCursor = dbObject.query(
                Article.ArticleColumns.TABLE_NAME,         //The table to query
                Article.ArticleColumns.ALL_COLUMNS,        //The columns to return
                Article.ArticleColumns.ID + "=" + _id,     //The columns for the WHERE clause
                null,                           //The values for the WHERE clause
                null,                           //don't group the rows
                null,                           //don't filter by row groups
                null                            //don't sort
        );

        // The id is unique, so only the first row is read; if there is none, null is returned.
        if (queryCursor.moveToNext()) {
            // The id comes from the argument, not the cursor, since the query already matched on
            // it.
            returnObject.id = (long) _id;
            returnObject.name = queryCursor.getString(queryCursor.getColumnIndex(Article.ArticleColumns.NAME));
            returnObject.category = queryCursor.getString(queryCursor.getColumnIndex(Article.ArticleColumns.CATEGORY));
            returnObject.image = queryCursor.getString(queryCursor.getColumnIndex(Article.ArticleColumns.IMAGE));
            returnObject.categoryOrder = queryCursor.getInt(queryCursor.getColumnIndex(Article.ArticleColumns.CATEGORY_ORDER));
            returnObject.shoppingName = queryCursor.getString(queryCursor.getColumnIndex(Article.ArticleColumns.SHOPPING_NAME));
            returnObject.shoppingOrder = queryCursor.getInt(queryCursor.getColumnIndex(Article.ArticleColumns.SHOPPING_ORDER));
            returnObject.favorite = queryCursor.getInt(queryCursor.getColumnIndex(Article.ArticleColumns.PRIORITY));
            returnObject.quantity = queryCursor.getInt(queryCursor.getColumnIndex(Article.ArticleColumns.QUANTITY));
            returnObject.toBuy = queryCursor.getInt(queryCursor.getColumnIndex(Article.ArticleColumns.TO_BUY));
            returnObject.int1 = queryCursor.getInt(queryCursor.getColumnIndex(Article.ArticleColumns.INT1));
            returnObject.int2 = queryCursor.getInt(queryCursor.getColumnIndex(Article.ArticleColumns.INT2));
            returnObject.int3 = queryCursor.getInt(queryCursor.getColumnIndex(Article.ArticleColumns.INT3));
            returnObject.string1 = queryCursor.getString(queryCursor.getColumnIndex(Article.ArticleColumns.STRING1));
            returnObject.string2 = queryCursor.getString(queryCursor.getColumnIndex(Article.ArticleColumns.STRING2));
            returnObject.string3 = queryCursor.getString(queryCursor.getColumnIndex(Article.ArticleColumns.STRING3));
            returnObject.long1 = queryCursor.getLong(queryCursor.getColumnIndex(Article.ArticleColumns.LONG1));
            returnObject.long2 = queryCursor.getLong(queryCursor.getColumnIndex(Article.ArticleColumns.LONG2));
            queryCursor.close();
            retValue = returnObject;
        }
        else {
            queryCursor.close();
        }
        return retValue;
    }

    /**
     * Writes every Article field except id into ContentValues. Mode 1 inserts and returns the new
     * row id; mode 2 updates the row with article.id and returns that id. Any other mode writes
     * nothing, returns 0 and leaves lastSavedId unchanged.
     */
    public static long saveArticle(int mode, Article article, SQLiteDatabase dbObject) {
        long returnValue = 0;
        ContentValues values = new ContentValues();
        values.put(Article.ArticleColumns.NAME, article.name);
        values.put(Article.ArticleColumns.CATEGORY, article.category);
        values.put(Article.ArticleColumns.IMAGE, article.image);
        values.put(Article.ArticleColumns.CATEGORY_ORDER, article.categoryOrder);
        values.put(Article.ArticleColumns.SHOPPING_NAME, article.shoppingName);
        values.put(Article.ArticleColumns.SHOPPING_ORDER, article.shoppingOrder);
        values.put(Article.ArticleColumns.PRIORITY, article.favorite);
        values.put(Article.ArticleColumns.QUANTITY, article.quantity);
        values.put(Article.ArticleColumns.TO_BUY, article.toBuy);
        values.put(Article.ArticleColumns.INT1, article.int1);
        values.put(Article.ArticleColumns.INT2, article.int2);
        values.put(Article.ArticleColumns.INT3, article.int3);
        values.put(Article.ArticleColumns.STRING1, article.string1);
        values.put(Article.ArticleColumns.STRING2, article.string2);
        values.put(Article.ArticleColumns.STRING3, article.string3);
        values.put(Article.ArticleColumns.LONG1, article.long1);
        values.put(Article.ArticleColumns.LONG2, article.long2);

        switch (mode) {
            case 1: //add
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. That
                // leaves lastSavedId at -1, which onResume skips because it only scrolls for
                // values above 0.
                returnValue = dbObject.insert(Article.ArticleColumns.TABLE_NAME, null, values);
                lastSavedId = (int)returnValue;
                break;
            case 2: //modify
                // The return value is article.id, whether or not the update matched a row.
                returnValue = article.id;
                dbObject.update(Article.ArticleColumns.TABLE_NAME, values, "_id=" + article.id, null);
                lastSavedId = (int)returnValue;
                break;
            default:
                break;
        }

        return returnValue;
    }

    /**
     * Renames the category on every row that has it. Both names are bound arguments, so quotes
     * need no escaping.
     */
    public static void renameCategory(String newCategoryValue, String currentName, SQLiteDatabase dbObject) {
        String sql;
        sql = "UPDATE " + Article.ArticleColumns.TABLE_NAME + " SET " + Article.ArticleColumns.CATEGORY + " = ? WHERE " + Article.ArticleColumns.CATEGORY + " = ?";
        dbObject.execSQL(sql, new Object[]{String.valueOf(newCategoryValue), String.valueOf(currentName)});
    }

    /**
     * Changes the category order of every row in the category by one. true subtracts 1 and false
     * adds 1; for example, 3 becomes 2 when increase is true. With ascending order, a lower value
     * places the category earlier in the list.
     */
    public static void shiftGroupOrder(boolean increase, String category, SQLiteDatabase dbObject) {
        String sql;
        if (increase) {
            sql = "UPDATE " + Article.ArticleColumns.TABLE_NAME + " SET " + Article.ArticleColumns.CATEGORY_ORDER + " = " + Article.ArticleColumns.CATEGORY_ORDER + " - 1 WHERE " + Article.ArticleColumns.CATEGORY + " = ?";
        }
        else {
            sql = "UPDATE " + Article.ArticleColumns.TABLE_NAME + " SET " + Article.ArticleColumns.CATEGORY_ORDER + " = " + Article.ArticleColumns.CATEGORY_ORDER + " + 1 WHERE " + Article.ArticleColumns.CATEGORY + " = ?";
        }
        dbObject.execSQL(sql, new Object[]{String.valueOf(category)});
    }

}
