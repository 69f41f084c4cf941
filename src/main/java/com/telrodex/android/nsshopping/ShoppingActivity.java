/*
 * Shows the shopping list from the shared article database as an expandable list of groups, with a
 * search bar and a notes editor. loadShoppingData asks MainActivity.loadArticleBundle for JSON
 * strings, parses them with Gson into groupList, articleCollection and idCollection, and feeds the
 * article names to the search autocomplete. onCreate then builds the ShoppingListAdapter over
 * those collections and expands every group. Picking a suggestion reloads the data and scrolls to
 * the chosen article. Notes live in the prefNotes preference, and an empty list shows a dialog
 * that finishes the activity.
 */
package com.telrodex.android.nsshopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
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
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShoppingActivity extends android.support.v7.app.AppCompatActivity {
    // current activity
    public static Activity currentActivity;
    Toolbar toolbar;
    private SQLiteDatabase database;
    SharedPreferences preferences;
    FloatingActionButton addFab;
    FloatingActionButton noteFab;
    FloatingActionButton menuFab;
    FloatingActionButton expandCollapseFab;
    FloatingActionButton shoppingFab;
    FloatingActionButton reloadFab;
    AlertDialog notesDialog;
    AlertDialog emptyListDialog;
    List<String> groupList;
    Map<String, List<String>> articleCollection;
    // ids of articles
    Map<String, List<String>> idCollection;
    ExpandableListView expandableList;
    ShoppingListAdapter groupAdapter;
    // SEARCH TOOLBAR
    Toolbar searchToolbar;
    /**
     * Public and static, like currentActivity, so other classes reach the views of the most
     * recently created instance; each onCreate replaces both.
     */
    public static AutoCompleteTextView searchInput;
    ImageView searchExitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // activity
        currentActivity = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // logo
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setSubtitle(R.string.txtLetsGoShopping);
        // SEARCH TOOLBAR
        searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
        // The search bar starts hidden and is shown only from the search menu item.
        if (searchToolbar != null)
            searchToolbar.setVisibility(View.GONE);
        searchExitButton = (ImageView) findViewById(R.id.actionSearchExit);
        searchInput = (AutoCompleteTextView) findViewById(R.id.editSearch);
        // Keeps the keyboard hidden when the screen opens, even though the layout contains the
        // search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // item selected in autocompletetextview
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // All groups are expanded before the position is selected, because setSelection
                // works on the flat list of visible rows and collapsed children have no row there.
                String selectedItem = parent.getItemAtPosition(pos).toString();
                // save user preference for order icons
                preferences.edit().putBoolean("prefOrderIcons", false).apply();
                // re-read the list, which done or minus may have changed since it was loaded
                loadShoppingData();
                // expand all groups
                expandAllGroups();
                // go to searched item
                expandableList.setSelection(MainActivity.findItemPosition(selectedItem, articleCollection));
                // hide the keyboard
                InputMethodManager mgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                // reset autocomplete edittext
                searchInput.setText("");
            }
        });
        // SEARCH TOOLBAR: close search bar
        searchExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the toolbar does not close the keyboard, so the next lines hide it
                // explicitly.
                searchToolbar.setVisibility(View.GONE);
                // hide the keyboard
                InputMethodManager mgr = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });

        // MENU
        menuFab = (FloatingActionButton) findViewById(R.id.fabMenu);
        // ADD ARTICLE
        addFab = (FloatingActionButton) findViewById(R.id.fabAdd);
        // NOTES
        noteFab = (FloatingActionButton) findViewById(R.id.fabNote);
        // SHOPPING LIST
        shoppingFab = (FloatingActionButton) findViewById(R.id.fabShopping);
        // EXPAND or COLLAPSE
        expandCollapseFab = (FloatingActionButton) findViewById(R.id.fabExpandCollapse);
        // RELOAD BUTTON
        reloadFab = (FloatingActionButton) findViewById(R.id.fabReload);
        // hide fab buttons
        menuFab.setVisibility(View.GONE);  // menu
        // All six floating buttons start hidden on this screen, and nothing in this class shows
        // them again.
        addFab.setVisibility(View.GONE);  // add
        noteFab.setVisibility(View.GONE);  // notes
        expandCollapseFab.setVisibility(View.GONE);  // expand-collapse
        shoppingFab.setVisibility(View.GONE);  // shopping list
        reloadFab.setVisibility(View.GONE);  // reload
        // shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // prefOrderIcons is reset to false each time the screen opens, as it is again when a
        // search result is picked.
        preferences.edit().putBoolean("prefOrderIcons", false).apply();
        // Uses the database stored in MyApp.articleDatabase, so it must be opened and assigned
        // before this activity starts; this class never opens or closes it.
        database = MyApp.articleDatabase;
        // read JSON data
        loadShoppingData();
        expandableList = (ExpandableListView) findViewById(R.id.list);
        // loadShoppingData must run before the adapter is built because it fills the three
        // collections, and it needs preferences and searchInput to be assigned first.
        groupAdapter = new ShoppingListAdapter(this, database, groupList, articleCollection, idCollection, true);
        expandableList.setAdapter(groupAdapter);
        // ------------------------------------
        // Expand ALL groups
        // ------------------------------------
        expandAllGroups();
        // CHILD item listener
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true marks every child click as handled, so tapping an article does
                // nothing further here.
                return true;
            }
        });
    }

    // --------------------------
    // load JSON configuration data
    // --------------------------
    public void loadShoppingData() {
        // JSON strings read from the bundle
        String groupListJson;
        String articleCollectionJson;
        String idCollectionJson;
        // retrieve sort order
        int sortOrder = preferences.getInt("prefQueryOrder", 1);
        // read articles
        Bundle bundle = MainActivity.loadArticleBundle(database, 2, 1, sortOrder);
        // The bundle carries three JSON strings under these keys; sortOrder comes from
        // prefQueryOrder, which defaults to 1 when unset.
        articleCollectionJson = bundle.getString("articleCollection");
        idCollectionJson = bundle.getString("id_articleCollection");
        groupListJson = bundle.getString("groupList");
        // The anonymous TypeToken subclasses keep the generic types, so Gson builds Map<String,
        // List<String>> and List<String> rather than raw collections. A null JSON string makes
        // fromJson return null.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // parse JSON data
        articleCollection = gson.fromJson(articleCollectionJson, new com.google.gson.reflect.TypeToken<Map<String, List<String>>>() {
        }.getType());
        idCollection = gson.fromJson(idCollectionJson, new com.google.gson.reflect.TypeToken<Map<String, List<String>>>() {
        }.getType());
        groupList = gson.fromJson(groupListJson, new com.google.gson.reflect.TypeToken<List<String>>() {
        }.getType());
        // ---------------------------
        // show dialog if shopping list
        // is empty
        // ---------------------------
        if (groupList != null && groupList.isEmpty()) {
            // show ALERT DIALOG
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Shown only when the group list parsed to an empty list, not when it is null.
            builder.setTitle(R.string.msgEmptyShoppingList);
            builder.setCancelable(false);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setPositiveButton(R.string.btnClose, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog cannot be cancelled, so Close, which ends the activity, is its
                    // only way out.
                    finish();
                }
            });
            emptyListDialog = builder.create();
            emptyListDialog.show();
        }
        // ----------------------------
        // create autocomplete dropdown
        // ----------------------------
        ArrayList<String> articleArray = MainActivity.flattenArticles(articleCollection);
        // build and apply autocomplete adapter
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.autocomplete_item, articleArray);
        // Each call builds a new adapter from the freshly flattened articles, so the suggestions
        // follow every reload.
        searchInput.setAdapter(adapter);
    }

    // ----------------------------
    // EXPAND ALL GROUPS
    // ----------------------------
    public void expandAllGroups() {
        // Needs groupList to be non-null and expandableList to be assigned, and expands indices 0
        // through size minus 1.
        for (int i = 0; i < groupList.size(); i++) {
            expandableList.expandGroup(i);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shopping, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hide alert dialog if present
        if (emptyListDialog != null && emptyListDialog.isShowing())
            emptyListDialog.dismiss();
        // Dialogs still showing are dismissed so they do not outlive the activity's window;
        // emptyListDialog may also hold the delete-notes confirmation, which showNotesDialog
        // stores in the same field.
        if (notesDialog != null && notesDialog.isShowing())
            notesDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        ////////////////////////////
        // NOTES
        ///////////////////////////
        if (id == R.id.action_main_notes) {
            showNotesDialog();
            return true;
            ///////////////////////////////
            // SEARCH
            ///////////////////////////////
        } else if (id == R.id.action_main_search) {
            // show search toolbar
            searchToolbar.setVisibility(View.VISIBLE);
            // give focus to edit text
            searchInput.requestFocus();
            // reset the EditText
            searchInput.setText("");
            // show keyboard
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The window's soft input mode keeps the keyboard hidden on entry, so this toggle
            // shows it for the focused search field.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Show Notes dialog
     */
    private void showNotesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.txtNoteTitle));
        builder.setCancelable(false);
        // A multi-line field with 5 visible lines that grows to 10 and then scrolls inside itself;
        // IME_FLAG_NO_ENTER_ACTION makes Enter insert a new line rather than trigger an editor
        // action.
        final EditText editText = new EditText(this);
        editText.setSingleLine(false);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setLines(5);
        editText.setMaxLines(10);
        editText.setVerticalScrollBarEnabled(true);
        editText.setMovementMethod(ScrollingMovementMethod.getInstance());
        editText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        editText.setGravity(Gravity.TOP);
        builder.setView(editText);
        // notes
        editText.setText(preferences.getString("prefNotes", ""));
        builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK saves the whole text and replaces any earlier notes, and an empty field
                // stores an empty string.
                Editable value = editText.getText();
                // save notes preference
                preferences.edit().putString("prefNotes", value.toString()).apply();
                MyApp.showToast(ShoppingActivity.this, R.string.msgNotesSaved, Toast.LENGTH_LONG);
            }
        });
        // when user click on CANCEL, dismiss the dialog window
        builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // notesDialog is assigned below before the dialog is shown, so it is always set by
                // the time this button can be pressed.
                notesDialog.dismiss();
            }
        });
        // DELETE NOTES
        builder.setNeutralButton(R.string.action_edit_remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The notes dialog closes when its neutral button is pressed, and this second
                // dialog clears the notes only on Yes.
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(ShoppingActivity.this);
                confirmBuilder.setTitle(R.string.txtDeleteNotesTitle);
                confirmBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                confirmBuilder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // delete the saved notes
                        preferences.edit().putString("prefNotes", "").apply();
                        // Storing an empty string instead of removing the key makes the next notes
                        // dialog open empty, the same as the default.
                        MyApp.showToast(ShoppingActivity.this, R.string.msgNotesDeleted, Toast.LENGTH_LONG);
                    }
                });
                confirmBuilder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing to do
                    }
                });
                // The confirmation is kept in emptyListDialog, so onDestroy dismisses it if it is
                // still showing.
                emptyListDialog = confirmBuilder.create();
                emptyListDialog.show();
            }
        });
        notesDialog = builder.create();
        notesDialog.show();
    }

}
