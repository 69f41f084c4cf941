/*
 * Article carries one shopping-list article, holding every stored column of the article table plus
 * the extra fields of the edit screen, and flattens all of them into a Parcel so the object can
 * travel inside an Intent. writeToParcel writes the fields in a fixed sequence, and the Parcel
 * constructor reads them back in that same sequence. CREATOR is the entry point Android uses to
 * rebuild an Article from that data. ArticleColumns gives the table name and the column names that
 * database code and raw SQL refer to.
 */
package com.telrodex.android.nsshopping;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One article of the shopping list, as a row of the article table and as the parcel that
 * MainActivity and EditActivity hand each other.
 */
public class Article implements Parcelable {

    /**
     * Table and column names of the schema in MyApp.articleTableSql.
     */
    public static final class ArticleColumns {
        /**
         * The tests also write some of these names straight into raw SQL, for example
         * TableArticles, dex_art, to_buy and qta, so renaming a constant here does not change
         * those query strings.
         */
        public static final String TABLE_NAME = "TableArticles";
        public static final String ID = "_id";
        public static final String NAME = "dex_art";
        public static final String CATEGORY = "dex_cat";
        public static final String IMAGE = "img_art";
        public static final String CATEGORY_ORDER = "cat_ord";
        public static final String SHOPPING_NAME = "shopping_name";
        public static final String SHOPPING_ORDER = "shopping_ord";
        public static final String PRIORITY = "priority";
        public static final String QUANTITY = "qta";
        public static final String TO_BUY = "to_buy";
        public static final String INT1 = "int1";
        public static final String INT2 = "int2";
        public static final String INT3 = "int3";
        public static final String STRING1 = "string1";
        public static final String STRING2 = "string2";
        public static final String STRING3 = "string3";
        public static final String LONG1 = "long1";
        public static final String LONG2 = "long2";
        /**
         * Holds the eighteen column constants, from ID to LONG2, in declaration order, so a query
         * that uses it returns the columns in that order. TABLE_NAME is the only constant of this
         * class left out.
         */
        public static final String[] ALL_COLUMNS = {ID, NAME, CATEGORY, IMAGE, CATEGORY_ORDER,
                SHOPPING_NAME, SHOPPING_ORDER, PRIORITY, QUANTITY, TO_BUY, INT1, INT2, INT3,
                STRING1, STRING2, STRING3, LONG1, LONG2};
    }

    // stored columns
    public Long id;
    public String name;
    public String category;
    public String image;
    public int categoryOrder;
    public String shoppingName;
    public int shoppingOrder;
    public int priority;
    public int quantity;
    public int toBuy;
    public int int1;
    public int int2;
    public int int3;
    public String string1;
    public String string2;
    public String string3;
    public long long1;
    public long long2;

    // fields EditActivity carries through its screen
    public int favorite;
    public int toBuyFlag;
    public String description;
    public String subCategory;
    public int rating;
    public int price;
    public String store;
    public String unit;
    public String notes;
    public long dateAdded;
    public long dateModified;

    /**
     * Leaves id and every String null and every number at zero. The tests build articles this way,
     * set only name and category, and then save them.
     */
    public Article() {
    }

    /**
     * Reads the fields in exactly the sequence that writeToParcel writes them. A field added to
     * one method and not the other, or placed at a different position, shifts every later read
     * onto the wrong bytes.
     */
    protected Article(Parcel in) {
        // readValue restores the boxed id, including null, because writeValue stores a type tag in
        // front of the value.
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        category = in.readString();
        image = in.readString();
        categoryOrder = in.readInt();
        shoppingName = in.readString();
        shoppingOrder = in.readInt();
        priority = in.readInt();
        quantity = in.readInt();
        toBuy = in.readInt();
        int1 = in.readInt();
        int2 = in.readInt();
        int3 = in.readInt();
        string1 = in.readString();
        string2 = in.readString();
        string3 = in.readString();
        long1 = in.readLong();
        long2 = in.readLong();
        // The screen-only fields follow the stored columns here, and writeToParcel puts them in
        // the same place.
        favorite = in.readInt();
        toBuyFlag = in.readInt();
        description = in.readString();
        subCategory = in.readString();
        rating = in.readInt();
        price = in.readInt();
        store = in.readString();
        unit = in.readString();
        notes = in.readString();
        dateAdded = in.readLong();
        dateModified = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The code uses writeValue rather than writeLong so that a null id survives the round
        // trip. A null id belongs to an article that has no row yet.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(image);
        dest.writeInt(categoryOrder);
        dest.writeString(shoppingName);
        dest.writeInt(shoppingOrder);
        dest.writeInt(priority);
        dest.writeInt(quantity);
        dest.writeInt(toBuy);
        dest.writeInt(int1);
        dest.writeInt(int2);
        dest.writeInt(int3);
        dest.writeString(string1);
        dest.writeString(string2);
        dest.writeString(string3);
        dest.writeLong(long1);
        dest.writeLong(long2);
        dest.writeInt(favorite);
        dest.writeInt(toBuyFlag);
        dest.writeString(description);
        dest.writeString(subCategory);
        dest.writeInt(rating);
        dest.writeInt(price);
        dest.writeString(store);
        dest.writeString(unit);
        dest.writeString(notes);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static field. createFromParcel delegates to the protected
     * constructor, and newArray lets Android build typed arrays of articles.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
