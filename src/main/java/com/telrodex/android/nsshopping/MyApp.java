/*
 * Process-wide application state and helpers. onCreate fills appVersionName and languageCode when
 * the process starts; the other fields are static values that any class reads directly, and
 * articleDatabase stays null until other code assigns it. The static helpers build the CREATE
 * TABLE statements for the article and settings tables and count article rows against
 * articleLimit. They also check whether the key package is installed with the expected certificate
 * and show the limited-version and key-installed dialogs, which flip the showLimitedVersion and
 * showKeyInstalled preferences in opposite directions.
 */
package com.telrodex.android.nsshopping;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MyApp extends Application {

    // SQlite database
    public static SQLiteDatabase articleDatabase = null;
    // application version
    public static String appVersionName = "";
    // Android OS version
    public static final String androidRelease = Build.VERSION.RELEASE;
    /**
     * Like androidRelease, these are read from android.os.Build once, when the class is
     * initialised, and stay fixed while the process runs.
     */
    public static final String deviceManufacturer = Build.MANUFACTURER;
    public static final String deviceModel = Build.MODEL;
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    // Device language
    public static String languageCode = "";
    // Google Play package name
    public static String storePackageName = "com.android.vending";
    // package name KEY
    public static String keyPackageName = "com.telrodex.android.nsshopping.key";
    /**
     * The certificate the key package must carry; isKeyInstalled compares each certificate of that
     * package against it for equality.
     */
    public static final Signature keySignature = new Signature("3082035930820241a0030201020204403f295f300d06092a864886f70d01010b0500305d310e300c060355040613053530313237310e300c060355040813054974616c793110300e06035504071307466972656e7a6531123010060355040a13094e6573706f536f6674311530130603550403130c476961636f6d6f2050756769301e170d3136303430393133333133385a170d3431303430333133333133385a305d310e300c060355040613053530313237310e300c060355040813054974616c793110300e06035504071307466972656e7a6531123010060355040a13094e6573706f536f6674311530130603550403130c476961636f6d6f205075676930820122300d06092a864886f70d01010105000382010f003082010a028201010081db1cb5f1920cc4c59a8aeba2b0091f11fe6ab4110abb3901d55fa636f8cc2b5bf44f93ac5640999380708b0bcdf403606d040ba7be44fa50669c4344a9b993c2b66f418913296e2dc60e6c6f4437922cefc7fc7074c5914f56edea9df80f9ba0c1e6b4b234c878443e18883a7fbcd00fc82810f638fb932a63bf56288009ef94a24d9f0d993f5a7c5b18f8327ff7c95ca6faab5af0c0f39e334e6136bc0214a3c3032ff6ac4e1870682947649ad0416d7f138913a87ffb11d2e73ad683d58f8c661da270d997f5b6cce348fdc366eea645e2e5eb27b66d1b76861923c812f6eaf9c18da2f1b24f948c20949f11c4fb58ae6292200b86fe04f3b9f6b82f31510203010001a321301f301d0603551d0e0416041458fcd1085fd2184dc451a428a606b3e6b7c19693300d06092a864886f70d01010b05000382010100653ea4d40019ca4bdb96166ad681fdb81c5919f1630990e35f682ca3cda64183a9a9077eb8ef0f8b3d5feec69925086361743e38101d49d05dbb04d70a9c2b17371d06e7f62e182f0a732fe5badd573f0c2612934766157621b7a4874f22efd23bb24da29c9fc3d18c3ceaa77b856bdbb88d1973bd9fed17b34a82ef4fd790549f8aca311e7d8576cab3524190de4e4fc8cddd62ebeb1f9d79bfbd6bc3d658d47502835626005e158b22d3fe3a0f11c3d3bdd8159aa0bf29a77c7d9e6da6eae5f7fb449aa4098392aac1a32e688f9744601af65a70cd76edd912af8f89cf57ae830b6479fae1700920bef4bb2b17cf4e288cd71e269ca3a461fd799c19dd3550");
    // Maximum number of articles
    public static int articleLimit = 40;

    @Override
    public void onCreate() {
        // Application.onCreate runs before any activity is created, so the fields filled here are
        // set before activities read them. The language code keeps the first two characters of the
        // locale's string form, so it_IT becomes it.
        super.onCreate();
        // clear app version
        appVersionName = "";
        // get the app language code
        languageCode = TextUtils.substring(getResources().getConfiguration().locale.toString(), 0, 2);
        // If the package manager cannot find this app's own package, the exception is only printed
        // and appVersionName keeps the empty string set above.
        try {
            // get app version
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------
    // SQL to create the article table
    // -------------------------------------------------------------
    public static StringBuilder articleTableSql() {
        // The statement is returned as a StringBuilder, so callers call toString before executing
        // it. COLLATE NOCASE makes SQLite compare and sort dex_art and dex_cat without regard to
        // ASCII letter case, so Milk and milk compare equal.
        StringBuilder strBuild = new StringBuilder();
        strBuild.append("CREATE TABLE ");
        strBuild.append(Article.ArticleColumns.TABLE_NAME);
        strBuild.append(" ( ");
        strBuild.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        strBuild.append("dex_art TEXT COLLATE NOCASE, ");
        strBuild.append("dex_cat TEXT COLLATE NOCASE, ");
        strBuild.append("img_art TEXT, ");
        strBuild.append("cat_ord INTEGER, ");
        strBuild.append("shopping_name TEXT, ");
        strBuild.append("shopping_ord INTEGER, ");
        strBuild.append("priority INTEGER, ");
        strBuild.append("qta INTEGER, ");
        strBuild.append("to_buy INTEGER, ");
        strBuild.append("int1 INTEGER, ");
        strBuild.append("int2 INTEGER, ");
        strBuild.append("int3 INTEGER, ");
        strBuild.append("string1 TEXT, ");
        strBuild.append("string2 TEXT, ");
        strBuild.append("string3 TEXT, ");
        strBuild.append("long1 REAL, ");
        // The last column has no trailing comma, since SQLite rejects a comma before the closing
        // parenthesis.
        strBuild.append("long2 REAL ");
        strBuild.append(" )");
        return strBuild;
    }

    // -------------------------------------------
    // Table Settings
    // -------------------------------------------
    public static StringBuilder settingsTableSql() {
        // Builds a two-column name/value table; its name is a literal, while the article table's
        // name comes from Article.ArticleColumns.
        StringBuilder strBuild = new StringBuilder();
        strBuild.append("CREATE TABLE ");
        strBuild.append("TableSettings");
        strBuild.append(" ( ");
        strBuild.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        strBuild.append("name TEXT, ");
        strBuild.append("value TEXT ");
        strBuild.append(" )");
        return strBuild;
    }

    // -----------------------------
    // Methods
    // -----------------------------

    // ---------------------------------
    // Show a toast with string resource
    // ---------------------------------
    public static void showToast(Context context, int messageId, int displayLenght) {
        // displayLenght goes straight to Toast.makeText, so it must be Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        Toast.makeText(context, messageId, displayLenght).show();
    }

    // -----------------------------------------
    // toast: display the number of records stored
    // in table ARTICLE
    // -----------------------------------------
    public static void showArticleCount(Context context, SQLiteDatabase db) {
        StringBuilder strBuild = new StringBuilder();
        strBuild.append("SELECT * FROM ");
        strBuild.append(Article.ArticleColumns.TABLE_NAME);
        // The count is the size of a cursor over every row of the article table, and the cursor is
        // closed before the toast is built.
        Cursor cursor = db.rawQuery(strBuild.toString(), null);
        int count = cursor.getCount();
        cursor.close();
        // With 25 rows and articleLimit 40, the toast shows the added label with 25/40, then the
        // remaining label with 15.
        Toast.makeText(context, context.getResources().getString(R.string.msgArticlesAdded) + ": " + count + "/" + articleLimit + " - " +
                context.getResources().getString(R.string.msgArticlesRemaining) + ": " + (articleLimit - count), Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------
    // check if the key app is signed with the right
    // certificate
    // ---------------------------------------------
    public static boolean isKeyInstalled(Context context) {
        // Starts false and becomes true only when one of the key package's certificates equals
        // keySignature.
        boolean result = false;
        String packageName = keyPackageName;
        try {
            // GET_SIGNATURES asks for the package's signing certificates. If the package is not
            // installed, getPackageInfo throws NameNotFoundException, which the catch below turns
            // into false.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature: signatures) {
                if (signature.equals(keySignature)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing package or a null signatures array, yields false.
            result = false;
        }
        return result;
    }

    // ----------------------------
    // check if the app is installed
    // ----------------------------
    public static boolean isAppInstalled(Context context, String pkg) {
        // The package counts as installed only when it has a launch intent and at least one
        // activity resolves for it with MATCH_DEFAULT_ONLY. getLaunchIntentForPackage returns null
        // both for missing packages and for ones without a launcher activity.
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return false;
        }
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    // ---------------------------------
    // count the articles and
    // return TRUE when limit is reached
    // ---------------------------------
    public static boolean isArticleLimitReached(SQLiteDatabase db) {
        StringBuilder strBuild = new StringBuilder();
        strBuild.append("SELECT * FROM ");
        strBuild.append(Article.ArticleColumns.TABLE_NAME);
        Cursor cursor = db.rawQuery(strBuild.toString(), null);
        // The limit is inclusive: with articleLimit 40, a table of 40 rows returns true and 39
        // rows returns false. Both branches close the cursor before returning.
        if (cursor.getCount() >= articleLimit) {
            cursor.close();
            return true;
        }
        else {
            cursor.close();
            return false;
        }
    }

    // ---------------------------------------
    // Display the LIMITED VERSION dialog
    // ---------------------------------------
    public static void showLimitedVersionDialog(final Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        /* do not show the dialog the next time application is opened */
        sharedPrefs.edit().putBoolean("showLimitedVersion", false).apply();
        // Raises the flag that showKeyInstalledDialog clears, just as that method raises the
        // showLimitedVersion flag cleared above.
        sharedPrefs.edit().putBoolean("showKeyInstalled", true).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog helpDialog;
        builder.setTitle(R.string.txtLimitedVersionTitle);
        builder.setMessage(context.getResources().getString(R.string.msgLimitedVersion01) + "\n" +
                context.getResources().getString(R.string.msgLimitedVersion02) + "\n\n" +
                context.getResources().getString(R.string.msgLimitedVersion03) + "\n" +
                context.getResources().getString(R.string.msgLimitedVersion04) + "\n" +
                context.getResources().getString(R.string.msgLimitedVersion05) + "\n");
        // Back presses and outside taps cannot close the dialog, so it ends only through a button;
        // the Close button's empty listener still dismisses it, since AlertDialog buttons dismiss
        // by default.
        builder.setCancelable(false);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setPositiveButton(R.string.btnClose, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setNeutralButton(R.string.msgDemoDialogButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String fullVerLink;
                Intent intent;
                // Opens the store app's link when the package in storePackageName can be launched,
                // and the browser link otherwise; both links come from string resources.
                if (!isAppInstalled(context, storePackageName)) {
                    fullVerLink = context.getResources().getString(R.string.fullVerLinkGoogleBrowser);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullVerLink));
                    context.startActivity(intent);
                } else {
                    fullVerLink = context.getResources().getString(R.string.fullVerLinkAppGoogle);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullVerLink));
                    context.startActivity(intent);
                }
            }
        });
        helpDialog = builder.create();
        helpDialog.show();
    }

    // --------------------------------
    // Display the KEY INSTALLED dialog
    // --------------------------------
    public static void showKeyInstalledDialog(final Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is written before the dialog is shown, so it is already cleared even if the
        // dialog is never closed.
        sharedPrefs.edit().putBoolean("showKeyInstalled", false).apply();
        /* display "Limited version" dialog next time that app is executed */
        sharedPrefs.edit().putBoolean("showLimitedVersion", true).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog helpDialog;
        builder.setTitle(R.string.txtKeyInstalledTitle);
        builder.setMessage(R.string.msgKeyInstalled);
        builder.setCancelable(false);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setPositiveButton(R.string.btnClose, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        helpDialog = builder.create();
        helpDialog.show();
    }

    // ---------------------------------
    // Generate a random string from the
    // digits of the current timestamp
    // ---------------------------------
    public static String buildRandomToken() {
        // The pattern yields 17 digits, from the year down to milliseconds, so the token is always
        // 17 characters long. The US locale gives ASCII digits, which Integer.parseInt below can
        // read one at a time.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        String formattedDate = df.format(new Date()); // Now
        int i;
        String randomStr = "";
        // Row n holds the digit n in column 0 and two letters in columns 1 and 2.
        String[][] tokenTable = new String[10][3];
        tokenTable[0][0] = "0";
        tokenTable[0][1] = "A";
        tokenTable[0][2] = "M";
        tokenTable[1][0] = "1";
        tokenTable[1][1] = "B";
        tokenTable[1][2] = "N";
        tokenTable[2][0] = "2";
        tokenTable[2][1] = "C";
        tokenTable[2][2] = "O";
        tokenTable[3][0] = "3";
        tokenTable[3][1] = "D";
        tokenTable[3][2] = "P";
        tokenTable[4][0] = "4";
        tokenTable[4][1] = "E";
        tokenTable[4][2] = "Q";
        tokenTable[5][0] = "5";
        tokenTable[5][1] = "F";
        tokenTable[5][2] = "R";
        tokenTable[6][0] = "6";
        tokenTable[6][1] = "G";
        tokenTable[6][2] = "S";
        tokenTable[7][0] = "7";
        tokenTable[7][1] = "H";
        tokenTable[7][2] = "T";
        tokenTable[8][0] = "8";
        tokenTable[8][1] = "I";
        tokenTable[8][2] = "U";
        tokenTable[9][0] = "9";
        tokenTable[9][1] = "L";
        tokenTable[9][2] = "V";
        for (i = 0; i < formattedDate.length(); i++) {
            // Each timestamp digit selects a row, then a random column and a random case pick the
            // character. For the digit 9 the result is one of 9, l, L, v or V, because case
            // changes leave a digit as it is.
            int number = Integer.parseInt(formattedDate.substring(i, i + 1));
            Random randEntry = new Random();
            int entryIndex = randEntry.nextInt(3);
            // pick a random upper or lower case letter
            Random randCase = new Random();
            int caseIndex = randCase.nextInt(2);
            if (caseIndex == 0) {
                randomStr += tokenTable[number][entryIndex].toLowerCase();
            } else {
                randomStr += tokenTable[number][entryIndex].toUpperCase();
            }
        }
        return randomStr;

    }



}
