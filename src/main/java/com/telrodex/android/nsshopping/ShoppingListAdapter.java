/*
 * Backs an expandable list of shopping articles grouped by category. Groups are category names and
 * children are article descriptions, and a parallel map holds each article's database ID at the
 * same index. Each child row loads its article from the database by that ID and writes every
 * checkbox, quantity, favourite or completion change straight back through
 * MainActivity.saveArticle. Changes that can alter which rows exist call reloadData, which
 * rebuilds all three collections from a JSON bundle, and then notifyDataSetChanged so the list
 * redraws. These include renaming or reordering a category, removing an article in shopping mode,
 * and hiding the order icons. The shoppingMode flag is fixed at construction and switches the
 * filters and the controls shown.
 */
package com.telrodex.android.nsshopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShoppingListAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private SQLiteDatabase database;
	/**
	 * Maps a category name to its article descriptions. Each list lines up index by index with the
	 * same category's list in id_articlesByCategory.
	 */
	private Map<String, List<String>> articlesByCategory;
	/**
	 * Maps a category name to article IDs kept as strings. getChildView parses them with
	 * Integer.parseInt, so each must be a decimal integer.
	 */
	private Map<String, List<String>> id_articlesByCategory;
	/**
	 * Sets the group order. The keys looked up in both maps are taken from here by position.
	 */
	private List<String> categories;
	/**
	 * True on the shopping screen. It forces the list filter in reloadData, shows the completion
	 * button instead of the checkbox, and adds a confirmation and a reload to some row actions.
	 */
	private boolean shoppingMode;
	/**
	 * Holds the most recently built confirmation dialog and is reassigned each time a new one is
	 * created.
	 */
	AlertDialog confirmDialog;
	/**
	 * Name of the category being renamed. It is set when the edit dialog opens and replaced by the
	 * new name on save.
	 */
	String editedCategory;

	/**
	 * Stores references to the given collections. reloadData later replaces these fields with new
	 * objects rather than changing the lists passed in here.
	 */
	public ShoppingListAdapter(Activity act, SQLiteDatabase database, List<String> groups, Map<String, List<String>> children, Map<String, List<String>> id_children, boolean inShopping) {
		this.activity = act;
		this.articlesByCategory = children;
		this.categories = groups;
		this.id_articlesByCategory = id_children;
		this.database=database;
		this.shoppingMode=inShopping;
	}

	public Object getArticleId(int groupPosition, int childPosition) {
		// Uses the same two lookups as getChild, so it returns the ID for exactly the article
		// shown at that position.
		return id_articlesByCategory.get(categories.get(groupPosition)).get(childPosition);
	}
	
	//reload data from the articles' collection
	public void reloadData(){
		
		// Both filters and the order fall back to 1 when the preference has never been saved.
		int whichShow_LIST, whichShow_FAVORITES;
		
		//get the app preferences
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( activity );
	    
	    //get the preferences for article displaying
	    whichShow_LIST = sharedPref.getInt("prefQueryWhereShopList", 1);
	    whichShow_FAVORITES = sharedPref.getInt("prefQueryWhereFavorites", 1);
	        
	    // In shopping mode the saved filter preferences are ignored and the values are fixed at 2
	    // for the list and 1 for favourites, whatever the user chose on the main screen.
	    if(shoppingMode)
	    	{
	    	whichShow_LIST = 2;
	    	whichShow_FAVORITES = 1;
	    	}

	    // The sort order is read from preferences in both modes.
	    int whichOrder = sharedPref.getInt("prefQueryOrder", 1);
		
		//load the articles
		Bundle bnd = MainActivity.loadArticleBundle(database, whichShow_LIST, whichShow_FAVORITES, whichOrder);
		
		// The bundle carries the three collections as JSON strings. Gson with a TypeToken restores
		// their generic types, which a plain class literal could not express.
		Gson gson = new Gson();

	    //retrieve the collections from bundle
	    String articleCollectionJson = bnd.getString( "articleCollection" );
	    String idCollectionJson = bnd.getString( "id_articleCollection" );
	    String groupListJson = bnd.getString( "groupList" );

	    // All three fields are replaced together, so group positions and child indices stay
	    // consistent with one another for the next redraw.
	    articlesByCategory = gson.fromJson(articleCollectionJson, new TypeToken<Map<String, List<String>>>(){}.getType());
	    id_articlesByCategory = gson.fromJson(idCollectionJson, new TypeToken<Map<String,List<String>>>(){}.getType());
	    categories = gson.fromJson(groupListJson, new TypeToken<List<String>>(){}.getType());

	    // A null category list skips the empty check. An empty one shows a dialog that can't be
	    // cancelled, whose only button is Close.
	    if(categories!=null)
	        {
	        if(categories.isEmpty())
	            {
				final AlertDialog.Builder builder = new AlertDialog.Builder( activity );

				if(shoppingMode)
	        		builder.setTitle( R.string.msgEmptyShoppingList );
		        else
		        	builder.setTitle( R.string.msgEmptyList );

		        builder.setCancelable(false);
		        builder.setIconAttribute(android.R.attr.alertDialogIcon);
		        // In shopping mode, Close also finishes the shopping screen if one is still held
		        // in ShoppingActivity.currentActivity.
		        builder.setPositiveButton(R.string.btnClose, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int id) {
		            	//leave the shopping screen when there is nothing to buy
		            	if(shoppingMode && ShoppingActivity.currentActivity!=null)
		            		ShoppingActivity.currentActivity.finish();
		            }
		        });

		        confirmDialog = builder.create();

		        confirmDialog.show();
	            }
	        }
        
	    // Collects every article description across all categories for the search box's
	    // autocomplete. The adapter is attached only when the shopping screen's searchInput
	    // exists.
	    ArrayList<String> allArticles = MainActivity.flattenArticles(articlesByCategory);
  	  	ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.autocomplete_item, allArticles);		    

	  	if(ShoppingActivity.searchInput!=null)
  	  		ShoppingActivity.searchInput.setAdapter(adapter);
	}

	//Show dialog to edit category
	public void showEditCategoryDialog(final String category) {

	    // Kept in a field so the OK handler can still read the old name when the user confirms.
	    editedCategory=category;

	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle(activity.getResources().getText(R.string.txtCategoryTitle));
	    builder.setCancelable(false);
	    final EditText input = new EditText(activity);
	    input.setSingleLine(true);
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	    input.setPadding(15, 10, 15, 15);
	    input.setTextSize(30F);
	    builder.setView(input);

	    //set the description if available
	    if(!editedCategory.equals("")){
	        // Pre-fills the field only when the current name is not empty.
	        input.setText(editedCategory);
	    }

	    builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            //save code
	            Editable otherCategory = input.getText();

	            // A name that already exists is refused unless it differs from the current name
	            // only in letter case. For example, renaming "fruit" to "Fruit" passes. Renaming
	            // it to an existing "Dairy" shows an error and saves nothing.
	            if(MainActivity.categoryExists(otherCategory.toString(), MyApp.articleDatabase))
	                {
	                if(!otherCategory.toString().toLowerCase().equals(category.toLowerCase()))
	                	{
	        	        MyApp.showToast(activity, R.string.msgErrorCategoryExists, Toast.LENGTH_LONG);
	        	        return;
	                	}
	                }

	            // An empty entry saves nothing, and the dialog simply closes.
	            if(! (otherCategory.toString()).equals("") )
	                {
	                // The old name is captured before editedCategory is overwritten, because
	                // renameCategory needs both names.
	                String groupOldName = editedCategory;

	                //escape any apostrophe character in order to save as a string in the DB
	                editedCategory = otherCategory.toString().replace("'","`");

	                //save new category name into the DB
	                MainActivity.renameCategory(editedCategory, groupOldName, database);

	                //reload data into the adapter
	                reloadData();
	                // reloadData has already rebuilt the collections under the new name, so the
	                // redraw shows it in place of the old one.
	                notifyDataSetChanged();
	                }

	        }
	    });
	    builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            //close main alert
	        }
	    });

		AlertDialog dialog = builder.create();
		// Asks for the soft keyboard to open together with the dialog, so the user can type right
		// away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Looks up the category name by group position, then the description at the child index in
		// that category's list.
		return (articlesByCategory.get(categories.get(groupPosition))).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child IDs are only positions within the group, so they shift whenever the data is
		// reloaded.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,	ViewGroup parent) {

		final String children = (String) getChild(groupPosition, childPosition);
		final TextView txtArticle;
		final TextView txtQuantity;
		final CheckBox cbBuyArticle;
		final Button btnPlus;
		final Button btnMinus;
		final ImageButton btnConfirm;
		final ImageView imgFavorite;       	    	
		final Article article;
		// The ID string is parsed and the article re-read from the database on every bind. The row
		// therefore shows current quantity, toBuy and favourite values rather than anything cached
		// in the adapter.
		int idArticolo = Integer.parseInt( (String) getArticleId(groupPosition,childPosition));

		//load the article corresponding to the ID
		article = MainActivity.loadArticle(idArticolo, database);
		 
		LayoutInflater inflater = activity.getLayoutInflater();

		// Recycled rows are reused. Every listener below is set again, so a reused row acts on
		// this bind's article and not on an earlier one.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.child_item, null);
		}
		convertView.setClickable(false);

        txtArticle = (TextView) convertView.findViewById(R.id.txtDexArt);
        txtArticle.setText(children);

        txtQuantity = (TextView) convertView.findViewById(R.id.txtQta);
        txtQuantity.setText(String.valueOf(article.quantity));

		cbBuyArticle = (CheckBox) convertView.findViewById(R.id.cbToBuy);
		// The controls inside the row are made non-focusable so that the list row itself can still
		// take focus and clicks.
		cbBuyArticle.setFocusable(false);
		
		btnPlus = (Button) convertView.findViewById(R.id.btnPlus);
		btnPlus.setFocusable(false);
        
		btnMinus = (Button) convertView.findViewById(R.id.btnMinus);
		btnMinus.setFocusable(false);

		imgFavorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
		imgFavorite.setFocusable(false);
		
		btnConfirm = (ImageButton) convertView.findViewById(R.id.btnConfirm);
		btnConfirm.setFocusable(false);
		
		//show the delete button only on shopping mode
		if(shoppingMode)
			{
			// In shopping mode the completion button replaces the checkbox. Otherwise the checkbox
			// is shown and the button hidden.
			btnConfirm.setVisibility(View.VISIBLE);
			cbBuyArticle.setVisibility(View.GONE);
			}
		else
			{
			btnConfirm.setVisibility(View.GONE);
			cbBuyArticle.setVisibility(View.VISIBLE);
			}

		//if the article is selected with the correct color
		if (article.toBuy == 1) {
			// A toBuy of 1 shows a checked box and the selected colour. Any other value shows the
			// article unchecked in the normal colour.
			cbBuyArticle.setChecked(true);
			txtArticle.setTextColor(ContextCompat.getColor(activity, R.color.DexArticleSelected));
			}
        else{
            cbBuyArticle.setChecked(false);
            txtArticle.setTextColor(ContextCompat.getColor(activity, R.color.DexArticle));
            }

		//toggle whether the article has to be bought
		cbBuyArticle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking puts the article on the list with a quantity of at least 1, so 0
				// becomes 1 and 3 stays 3. Unchecking clears toBuy and resets the quantity to 0.
				// Either way the article is saved at once.
				if (cbBuyArticle.isChecked()) {
					article.toBuy=1;
					txtArticle.setTextColor(ContextCompat.getColor(activity, R.color.DexArticleSelected));
					if(article.quantity==0)
						article.quantity=1;
					txtQuantity.setText(String.valueOf(article.quantity));
					MyApp.showToast(activity, R.string.msgBuyIt, Toast.LENGTH_SHORT);
				} else {
	            	article.toBuy=0;
					txtArticle.setTextColor(ContextCompat.getColor(activity, R.color.DexArticle));
					article.quantity=0;
					txtQuantity.setText(String.valueOf(article.quantity));
					}
            
                MainActivity.saveArticle(2, article, database);
            }
        });			

		//button "plus"
		btnPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plus always marks the article to buy, so pressing it at 0 gives a quantity of 1
				// and checks the box.
				article.quantity++;
				txtQuantity.setText(String.valueOf(article.quantity));
				cbBuyArticle.setChecked(true);
				article.toBuy=1;
				txtArticle.setTextColor(ContextCompat.getColor(activity, R.color.DexArticleSelected));
				MainActivity.saveArticle(2, article, database);
			}
		});			

		//button "minus"
		btnMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In shopping mode, pressing minus at quantity 1 asks for confirmation instead of
				// decrementing. On Yes it clears toBuy and the quantity, saves the article, and
				// reloads so the list is rebuilt.
				if(article.quantity == 1 && shoppingMode)
					{
			        final AlertDialog.Builder builder = new AlertDialog.Builder( activity );

			        builder.setTitle( R.string.msgRemoveArticle );
			        builder.setCancelable(true);
			        builder.setIconAttribute(android.R.attr.alertDialogIcon);
			        builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int id) {
			            	article.toBuy=0;
			            	txtArticle.setTextColor(ContextCompat.getColor(activity, R.color.DexArticle));
			            	article.quantity=0;
			                txtQuantity.setText(String.valueOf(article.quantity));
			                MainActivity.saveArticle(2, article, database);
			                reloadData();
			                notifyDataSetChanged();
			                MyApp.showToast(activity, R.string.msgArticleRemoved, Toast.LENGTH_LONG);
			            }
			        });
			        builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                //Do nothing
			                }
			        });

			        confirmDialog = builder.create();

			        confirmDialog.show();
					}
				else
					{
					// Outside shopping mode, or above 1, the quantity drops by one but never below
					// 0, and reaching 0 unchecks the article. For example, 2 becomes 1 and stays
					// checked, while 1 outside shopping mode becomes 0 and is unchecked.
					if(article.quantity>0)
						article.quantity--;
					txtQuantity.setText(String.valueOf(article.quantity));
					if(article.quantity==0)
						{
						cbBuyArticle.setChecked(false);
						txtArticle.setTextColor(ContextCompat.getColor(activity, R.color.DexArticle));
						article.toBuy=0;
						}
					MainActivity.saveArticle(2, article, database);
					}
			}
		});			

		//set the image for the Favorite button
		if(article.favorite==1)
			imgFavorite.setImageResource(R.drawable.ic_action_favorite);
		else
			imgFavorite.setImageResource(R.drawable.ic_action_favorite_dis);
		
		//set the click listener for Favorite button
		imgFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles favourite between 0 and 1 and saves. In shopping mode the data is then
				// reloaded, because the favourites filter there is fixed and the rebuilt list uses
				// the new value.
				if(article.favorite==0)
					{
					article.favorite=1;
					imgFavorite.setImageResource(R.drawable.ic_action_favorite);
					MyApp.showToast(activity, R.string.msgFavorite, Toast.LENGTH_SHORT);
					}
				else
					{
					article.favorite=0;
					imgFavorite.setImageResource(R.drawable.ic_action_favorite_dis);
					}
				MainActivity.saveArticle(2, article, database);
				if(shoppingMode)
					{
					reloadData();
	                notifyDataSetChanged();
					}
			}
		});			

		//button "completed"
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        		// Completing an article asks for confirmation and then does the same as minus at
        		// quantity 1 in shopping mode: toBuy and quantity go to 0, the article is saved
        		// and the list reloads.
        		final AlertDialog.Builder builder = new AlertDialog.Builder( activity );

		        builder.setTitle( R.string.msgRemoveArticle );
		        builder.setCancelable(true);
		        builder.setIconAttribute(android.R.attr.alertDialogIcon);
		        builder.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int id) {
		            	article.toBuy=0;
		            	txtArticle.setTextColor(ContextCompat.getColor(activity, R.color.DexArticle));
		            	article.quantity=0;
		                txtQuantity.setText(String.valueOf(article.quantity));
		                MainActivity.saveArticle(2, article, database);
		                reloadData();
		                notifyDataSetChanged();
		                MyApp.showToast(activity, R.string.msgArticleRemoved, Toast.LENGTH_LONG);
		            }
		        });
		        builder.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                //Do nothing
		                }
		        });

		        confirmDialog = builder.create();

		        confirmDialog.show();
				}
			});			

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Size of the category's article list. The map needs an entry for every name in the
		// category list, or the lookup fails.
		return (articlesByCategory.get(categories.get(groupPosition))).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group IDs are positions too.
		return groupPosition;
	}

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	final String category = (String) getGroup(groupPosition);
    	
        if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate(R.layout.group_item, null);
        }
        convertView.setClickable(false);
        
        //get the app shared preferences
        final SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences( activity );
        // One preference, false by default, shows or hides the edit, up, down, order number and
        // hide controls together.
        boolean showOrderIcons = defaultSharedPrefs.getBoolean("prefOrderIcons", false);

        //show the edit category image
        ImageView imgEditCategory = (ImageView) convertView.findViewById(R.id.imgEditCategory);
        imgEditCategory.setFocusable(false);
        if(!showOrderIcons)
            imgEditCategory.setVisibility(View.GONE);
        else
            imgEditCategory.setVisibility(View.VISIBLE);

        // The listener is set on every bind, so a recycled header renames the category it is
        // showing now.
        imgEditCategory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditCategoryDialog(category);
                }
            });        
        
        //display the move up button only if ordering icons are shown
        ImageView imgOrderUp = (ImageView) convertView.findViewById(R.id.imgOrderUp);
        imgOrderUp.setFocusable(false);
        if(!showOrderIcons)
            imgOrderUp.setVisibility(View.GONE);
        else
            imgOrderUp.setVisibility(View.VISIBLE);

        //move the category's position up one place
        imgOrderUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //transfer to DB changes
                MainActivity.shiftGroupOrder(true, category, database);
                
                reloadData();
                notifyDataSetChanged();
                }
            });
        
        //display the move down button only if ordering icons are shown
        ImageView imgOrderDown = (ImageView) convertView.findViewById(R.id.imgOrderDown);
        imgOrderDown.setFocusable(false);
        if(!showOrderIcons)
            imgOrderDown.setVisibility(View.GONE);
        else
            imgOrderDown.setVisibility(View.VISIBLE);

        //move the category's position down one place
        imgOrderDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	//transfer to DB changes
                MainActivity.shiftGroupOrder(false, category, database);

                reloadData();
                notifyDataSetChanged();
                }
            });        

        // Shows the category's stored order number, read from the database again on each header
        // bind.
        final TextView catOrder = (TextView) convertView.findViewById(R.id.catOrder);
        
        //display the current order for category
        catOrder.setText(String.valueOf(MainActivity.getGroupOrder(category, database)));
        if(!showOrderIcons)
            catOrder.setVisibility(View.GONE);
        else
            catOrder.setVisibility(View.VISIBLE);
    
        final TextView dexCategory = (TextView) convertView.findViewById(R.id.dexCategoria);
        dexCategory.setTypeface(null, Typeface.BOLD);
        dexCategory.setText(category);

        //hide the ordering icons
        ImageView imgRemoveOrder = (ImageView) convertView.findViewById(R.id.imgRemoveOrder);
        imgRemoveOrder.setFocusable(false);
        if(!showOrderIcons)
            imgRemoveOrder.setVisibility(View.GONE);
        else
            imgRemoveOrder.setVisibility(View.VISIBLE);

        imgRemoveOrder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the preference with apply, which updates the in-memory value at once. The
                // redraw that follows therefore already hides the icons.
                defaultSharedPrefs.edit().putBoolean("prefOrderIcons", false).apply();
                reloadData();
                notifyDataSetChanged();
                }
            });  
        
        return convertView;
    }
    
	@Override
	public boolean hasStableIds() {
		// Returns false because group and child IDs are positions and are not tied to the data.
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Lets every article row receive selection and clicks.
		return true;
	}

}
