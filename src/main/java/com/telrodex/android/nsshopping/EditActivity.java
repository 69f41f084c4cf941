/*
 * Lets the user edit an existing article's name, category and favorite and to-buy flags, or create
 * a new one, and hands the result back to the calling activity. onCreate copies the incoming
 * article into the activity's fields, or fills defaults when none was passed. Every dialog, picker
 * and switch writes into those fields and then calls refreshViews to redraw the labels and
 * switches. saveArticle copies the fields back into the article, validates the names and returns
 * the article with RESULT_OK, while confirmDelete removes the row from the shared database
 * directly. The dialog field holds whichever dialog was opened last, so finish can dismiss it.
 */
package com.telrodex.android.nsshopping;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telrodex.android.nsshopping.Article.ArticleColumns;

import java.util.ArrayList;

/**
 * Activity to edit an article 
 * 
 *         - An alert dialog is displayed to ask for a new article or category
 *           name.
 * 
 *         - Category name is selected from the category pick list or through
 *           showCategoryDialog().
 */

public class EditActivity extends android.support.v7.app.AppCompatActivity {
	SharedPreferences preferences;

	/**
	 * The article being edited: received through the intent in onCreate, or a fresh Article for a
	 * new entry, and filled from the fields in saveArticle.
	 */
	public Article article;

	TextView saveButton, articleValue, categoryValue;
	ImageView removeButton, cancelButton, addCategoryIcon;
	/**
	 * Working copies of the name and category; an empty string means not set yet, and refreshViews
	 * shows a placeholder text for it.
	 */
	String categoryName, articleName;

	/**
	 * Most recently created dialog; each show method overwrites it, and the negative buttons, the
	 * picker and finish dismiss through it.
	 */
	AlertDialog dialog;

	RelativeLayout articleLayout, categoryLayout;

	Switch favoriteSwitch;
	Switch toBuySwitch;

	Toolbar toolbar;

	/**
	 * Name the article had when the activity opened, or empty for a new one; it lets the user
	 * re-enter the same name, in any letter case, without being rejected as a duplicate.
	 */
	String originalArticle;
	/**
	 * favorite and toBuy hold 1 for on and 0 for off, mirroring the two switches.
	 */
	int favorite;
	int toBuy;
	/**
	 * Carried over from the incoming article, and set to 1 in saveArticle when toBuy is on and
	 * this is still 0.
	 */
	int toBuyFlag;
	/**
	 * Loaded from the article but not written back; saveArticle recomputes the order from the
	 * chosen category.
	 */
	int categoryOrder;
	/**
	 * These fields are not editable here; they pass from the incoming article to the saved one
	 * unchanged.
	 */
	String description;
	String subCategory;
	int priority;
	int rating;
	int quantity;
	int price;
	String store;
	String unit;
	String notes;
	long dateAdded;
	long dateModified;

	/**
	 * Highlights a row while it is pressed and restores its divider background on release or
	 * cancel.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(ContextCompat.getColor(getBaseContext(),
						R.color.EditSelectedBg));
			}

			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Restore the divider background, keeping the padding
				int l = v.getPaddingLeft();
				int t = v.getPaddingTop();
				int r = v.getPaddingRight();
				int b = v.getPaddingBottom();
				v.setBackground(ContextCompat.getDrawable(
						getBaseContext(), R.drawable.divider));
				v.setPadding(l, t, r, b);
			}
			// Returning false leaves the event unconsumed, so the click listener still fires.
			return false;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The two rows are told apart by their tag strings, so the tags in the layout must
			// match these literals.
			if (view.getTag().equals("ArticleLayout")) {
				showArticleDialog();
			}

			if (view.getTag().equals("CategoryLayout")) {
				showCategoryPicker();
			}
		}
	};

	/**
	 * Creates an array list with all category names
	 * 
	 * @param mDatabase
	 *            article database
	 * @return array list with all distinct category names
	 */
	public static ArrayList<String> queryCategories(SQLiteDatabase mDatabase) {

		// Runs SELECT DISTINCT on the category column, ordered by it, so each category appears
		// once in sorted order; with no rows the list is empty.
		ArrayList<String> listCat = new ArrayList<String>();
		Cursor c = null;

		// Query recorset
		c = mDatabase.rawQuery(
				"SELECT DISTINCT " + ArticleColumns.CATEGORY + " FROM "
						+ ArticleColumns.TABLE_NAME + " ORDER BY " + ArticleColumns.CATEGORY,
				null);

		if (c != null) {
			c.moveToFirst();

			// Walks exactly getCount rows from the first, so an empty cursor adds nothing.
			for (int i = 0; i < c.getCount(); i++) {
				listCat.add(c.getString(c.getColumnIndex(ArticleColumns.CATEGORY)));
				c.moveToNext();
			}
		}

		if (c != null) {
			c.close();
		}

		return listCat;
	}

	/**
	 * Dismisses an open dialog before the activity is finished
	 */
	@Override
	public void finish() {
		// Dismissing here keeps a dialog window from outliving the activity.
		if (dialog != null)
			if (dialog.isShowing())
				dialog.dismiss();
		super.finish();
	}

	/**
	 * Dialog to ask for an article name
	 */
	public void showArticleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.txtArticleTitle));
		// Back presses and outside taps do not close this dialog; only OK or Cancel do.
		builder.setCancelable(false);

		// Set an EditText view to get user input
		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setPadding(15, 10, 15, 15);
		editText.setTextSize(30);
		builder.setView(editText);
		// Prefills the current name so editing starts from it; a new article starts with a blank
		// field.
		if (!articleName.equals("")) {
			editText.setText(articleName);
		}

		builder.setPositiveButton(R.string.btnOk,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = editText.getText();
						Boolean validName = false;

						// A name that already exists is accepted only when it equals the original
						// name ignoring case. For example, renaming "Milk" to "milk" passes, while
						// a name held by another article shows an error and keeps the old value.
						if (MainActivity.articleExists(value.toString(),
								MyApp.articleDatabase)) {
							if (!value.toString()
									.toLowerCase()
									.equals(originalArticle.toLowerCase())) {
								MyApp.showToast(EditActivity.this,
										R.string.msgErrorArticleExists, Toast.LENGTH_LONG);
							} else {
								// No change has been done
								validName = true;
							}
						} else {
							validName = true;
						}

						if (validName) {
							// An empty entry is ignored, so the previous name stays in place even
							// though the entry passed the check.
							if (!value.toString().equals("")) {
								// Every apostrophe is stored as a backtick, so saved names never
								// contain an apostrophe.
								articleName = value.toString().replace("'",
										"`");
								refreshViews();
							}
						}
					}
				});

		builder.setNegativeButton(R.string.btnCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditActivity.this.dialog.dismiss();
					}
				});

		dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Dialog to ask for a new category name
	 */
	public void showCategoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.txtCategoryTitle));
		builder.setCancelable(false);

		// Set an EditText view to get user input
		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setPadding(15, 10, 15, 15);
		editText.setTextSize(30);
		builder.setView(editText);

		builder.setPositiveButton(R.string.btnOk,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Editable value = editText.getText();
						Boolean validName = false;

						// Unlike the article check, any existing category is rejected here,
						// including the current one; choosing an existing category goes through
						// the picker instead.
						if (MainActivity.categoryExists(value.toString(),
								MyApp.articleDatabase)) {
							MyApp.showToast(EditActivity.this,
									R.string.msgErrorCategoryExists, Toast.LENGTH_LONG);
						} else {
							validName = true;
						}

						if (validName) {
							if (!value.toString().equals("")) {

								// Apostrophes become backticks, the same as in article names.
								categoryName = value.toString().replace("'",
										"`");
								refreshViews();
							}
						}
					}
				});

		builder.setNegativeButton(R.string.btnCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditActivity.this.dialog.dismiss();
					}
				});

		dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Dialog to show the menu for the category picker
	 */
	public void showCategoryPicker() {
		// Creates an array of strings with all groups
		final ArrayList<String> categories = queryCategories(MyApp.articleDatabase);

		// With no categories stored, the picker does not open at all, which leaves only the
		// add-category dialog.
		if (categories.size() != 0) {
			// indexOf returns -1 when the current category is empty or not in the list, and the
			// dialog then shows no item checked.
			int checkedItem = categories.indexOf(categoryName);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.txtSelectCategoryTitle);
			builder.setCancelable(true);

			builder.setSingleChoiceItems(
					categories.toArray(new String[categories.size()]),
					checkedItem, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							// Picking an item applies it at once and closes the picker; there is
							// no OK button.
							categoryName = categories.get(item);
							refreshViews();

							EditActivity.this.dialog.dismiss();
						}
					});

			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Submit labels according to values
	 */
	public void refreshViews() {
		// Rebuilds the labels and switches from the fields alone, so any handler can call it after
		// changing a field.
		if (articleName.equals("")) {
			articleValue.setText(R.string.txtArticleEmpty);
		} else {
			articleValue.setText(articleName);
		}
		if (categoryName.equals("")) {
			 categoryValue.setText(R.string.txtCategoryEmpty);
		} else {
			categoryValue.setText(categoryName);
		}

		if (favorite == 1) {
			// Calling setChecked with the state the switch already has does not call its listener
			// again, so when a switch listener calls back into this method, the calls stop here.
			favoriteSwitch.setChecked(true);
		} else {
			favoriteSwitch.setChecked(false);
		}
		if (toBuy == 1) {
			toBuySwitch.setChecked(true);
		} else {
			toBuySwitch.setChecked(false);
		}
	}

	/**
	 * Article is validated, returned to the caller and activity is closed
	 */
	public void saveArticle() {
		int errorMsg = 0;
		Boolean errorFound = false;

		// A new Article may have no id yet; 0 is stored in that case.
		if (article.id == null)
			article.id = 0L;
		article.name = articleName;
		article.category = categoryName;
		article.favorite = favorite;
		article.toBuy = toBuy;
		// Already to buy = previous value
		article.toBuyFlag = toBuyFlag;
		// Not to buy yet = to set value = 1 (already to buy)
		if (toBuy == 1 && toBuyFlag == 0)
			article.toBuyFlag = 1;
		// Calculate the category group order
		article.categoryOrder = MainActivity.getGroupOrder(article.category, MyApp.articleDatabase);
		article.description = description;
		article.subCategory = subCategory;
		article.priority = priority;
		article.rating = rating;
		article.quantity = quantity;
		article.price = price;
		article.store = store;
		article.unit = unit;
		article.notes = notes;
		article.dateAdded = dateAdded;
		article.dateModified = dateModified;

		// Validation results
		if (articleName.equals("")) {
			errorFound = true;
			errorMsg = R.string.msgErrorArticle;
		}
		if (categoryName.equals("")) {
			errorFound = true;
			errorMsg = R.string.msgErrorCategory;
		}

		if (errorFound) {
			// Show a Toast alert with the error message
			MyApp.showToast(this, errorMsg, Toast.LENGTH_LONG);
		} else {
			// Send result to the calling activity
			Intent result = new Intent();
			Bundle values = new Bundle();
			values.putParcelable("article", article);
			result.putExtra("values", values);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Dialog to confirm item deletion
	 */
	public void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.DeleteTitle);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);

		builder.setPositiveButton(R.string.btnYes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Deletes the row by id straight from the shared database, then finishes
						// without setResult, so the caller gets the default canceled result. The
						// remove button is shown only for an article that was passed in.
						MyApp.articleDatabase.delete(ArticleColumns.TABLE_NAME,
								ArticleColumns.ID + "=" + article.id, null);

						// Show a Toast alert with the result
						MyApp.showToast(EditActivity.this, R.string.msgDeleted, Toast.LENGTH_LONG);

						finish();
					}
				});

		builder.setNegativeButton(R.string.btnNo,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing.
					}
				});

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Activity initialization
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		// Top Action Bar
		toolbar = (Toolbar) findViewById(R.id.top_toolbar);
		toolbar.setLogo(R.mipmap.ic_launcher);
		toolbar.setTitle(R.string.app_name);
		toolbar.setSubtitle(R.string.action_edit);

		// Load preferences from settings
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		saveButton = (TextView) findViewById(R.id.actionSave);
		removeButton = (ImageView) findViewById(R.id.actionRemove);
		cancelButton = (ImageView) findViewById(R.id.actionCancel);

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveArticle();
			}
		});

		removeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmDelete();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		// Draw Selection
		articleLayout = (RelativeLayout) findViewById(R.id.ArticleLayout);
		articleLayout.setOnClickListener(clickListener);
		articleLayout.setOnTouchListener(touchListener);
		categoryLayout = (RelativeLayout) findViewById(R.id.CategoryLayout);
		categoryLayout.setOnClickListener(clickListener);
		categoryLayout.setOnTouchListener(touchListener);

		// Init value labels
		articleValue = (TextView) findViewById(R.id.tArticleValue);
		categoryValue = (TextView) findViewById(R.id.tCategoryValue);
		// Init add category icon
		addCategoryIcon = (ImageView) findViewById(R.id.iconAddCat);

		// Init Switchs
		favoriteSwitch = (Switch) findViewById(R.id.swFavorite);
		toBuySwitch = (Switch) findViewById(R.id.swToBuy);

		// Init article and value fields
		article = getIntent().getExtras().getParcelable("values");
		if (article != null) {
			// Delete is offered only for an existing article.
			removeButton.setVisibility(View.VISIBLE);

			articleName = article.name;
			categoryName = article.category;
			favorite = article.favorite;
			toBuy = article.toBuy;
			toBuyFlag = article.toBuyFlag;
			categoryOrder = article.categoryOrder;
			description = article.description;
			subCategory = article.subCategory;
			priority = article.priority;
			rating = article.rating;
			quantity = article.quantity;
			price = article.price;
			store = article.store;
			unit = article.unit;
			notes = article.notes;
			dateAdded = article.dateAdded;
			dateModified = article.dateModified;

			originalArticle = article.name;
		} else {
			// New article
			article = new Article();

			removeButton.setVisibility(View.GONE);

			articleName = "";
			categoryName = "";
			favorite = 0;
			toBuy = 0;
			toBuyFlag = 0;
			categoryOrder = 0;
			description = "";
			subCategory = "";
			priority = 0;
			rating = 0;
			quantity = 0;
			price = 0;
			store = "";
			unit = "";
			notes = "";
			dateAdded = 0L;
			dateModified = 0L;

			originalArticle = "";
		}

		// Labels and switches are filled before the switch listeners are attached, so this first
		// setChecked does not change the fields.
		refreshViews();

		addCategoryIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCategoryDialog();
			}
		});

		favoriteSwitch
				.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each switch stores 1 or 0 in its field; the value reaches the article
						// only when saveArticle runs.
						if (isChecked) {
							favorite = 1;
						} else {
							favorite = 0;
						}

						refreshViews();
					}
				});

		toBuySwitch
				.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							toBuy = 1;
						} else {
							toBuy = 0;
						}

						refreshViews();
					}
				});
	}

	/**
	 * Close the current activity
	 */
	public void cancel() {
		// Finishes without setResult, so the caller gets the default canceled result and the edits
		// are dropped.
		finish();
	}
}
