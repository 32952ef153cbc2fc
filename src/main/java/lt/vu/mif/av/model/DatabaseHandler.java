/*
 * Stores measured light settings in a single SQLite table and exports them as a
 * semicolon-separated file. save writes one SelectedSettings per row. getAllSelections reads every
 * row back by column position, so the column order set in onCreate must stay in step with both
 * methods. exportToFile loads all rows through getAllSelections, writes them to a timestamped CSV
 * on external storage and reports the outcome in a toast, using the stored Context.
 */
package lt.vu.mif.av.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.widget.Toast;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import lt.vu.mif.av.R;
import lt.vu.mif.av.bl.constants.Constants;

public class DatabaseHandler extends
        SQLiteOpenHelper {

    // All Static variables
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "AV_DATABASE";
    private static final String TABLE_SELECTED_SETTINGS = "AV_SELECTED_SETTINGS";
    private static final String KEY_ID = "id";
    private static final String KEY_DATE = "date";
    private static final String KEY_DEVICE_ADDRESS = "deviceAddress";
    private static final String KEY_RI = "ri";
    private static final String KEY_AI = "ai";
    private static final String KEY_GI = "gi";
    private static final String KEY_BI = "bi";
    private static final String KEY_LUMINANCE = "luminance";
    private static final String KEY_DAMAGE = "damage";
    private static final String KEY_AREA = "area";
    private static final String KEY_CCT = "cct";
    private static final String KEY_UV_SHIFT = "uv_shift";
    private static final String KEY_WEIGHT = "weight";

    private Context context;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes the positions getAllSelections reads: 0 id, 1 date, 2
        // deviceAddress, 3 to 6 ri, ai, gi, bi, 7 luminance, 8 damage, 9 area, 10 cct, 11
        // uv_shift, 12 weight. Adding a column anywhere but the end shifts those indices.
        String CREATE_SELECTED_SETTINGS_TABLE = "CREATE TABLE " + TABLE_SELECTED_SETTINGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DATE + " TEXT, " + KEY_DEVICE_ADDRESS + " TEXT, " + KEY_RI + " REAL, " + KEY_AI
                + " REAL, " + KEY_GI + " REAL, " + KEY_BI + " REAL, " + KEY_LUMINANCE + " REAL, " + KEY_DAMAGE + " REAL, "
                + KEY_AREA + " REAL," + KEY_CCT + " INTEGER," + KEY_UV_SHIFT + " REAL,"
                + KEY_WEIGHT + " REAL)";
        db.execSQL(CREATE_SELECTED_SETTINGS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // Adding new selection
    public void save(SelectedSettings settings) {
        // Each call opens the database and closes it after a single insert; id is left out, so
        // SQLite assigns it as the INTEGER PRIMARY KEY.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, settings.getDateValue()); // Date value
        values.put(KEY_DEVICE_ADDRESS, settings.getDeviceAddress()); // Device address
        // Array entries 0 to 3 go to ri, ai, gi and bi, so the array needs at least four entries.
        values.put(KEY_RI, settings.getInts()[0]); // RI
        values.put(KEY_AI, settings.getInts()[1]); // AI
        values.put(KEY_GI, settings.getInts()[2]); // GI
        values.put(KEY_BI, settings.getInts()[3]); // BI
        values.put(KEY_LUMINANCE, settings.getLuminance()); // LUMINANCE
        // A null damage is stored as SQL NULL, which getAllSelections turns back into null.
        values.put(KEY_DAMAGE, settings.getDamage()); // DAMAGE
        values.put(KEY_AREA, settings.getArea());
        values.put(KEY_CCT, settings.getCct());
        values.put(KEY_UV_SHIFT, settings.getUvShift());
        values.put(KEY_WEIGHT, settings.getWeight());

        // Inserting Row
        db.insert(TABLE_SELECTED_SETTINGS, null, values);
        db.close(); // Closing database connection
    }

    // Getting all selections
    public List<SelectedSettings> getAllSelections() {
        String selectQuery = "SELECT  * FROM " + TABLE_SELECTED_SETTINGS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        List<SelectedSettings> settingsList = Lists.newArrayList();
        // On an empty table moveToFirst returns false and an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                // Reads by position, relying on SELECT * returning columns in table order. Column
                // 0 (id) is never read, so loaded objects keep a null id.
                double[] ints = new double[]{cursor.getDouble(3), cursor.getDouble(4), cursor.getDouble(5), cursor.getDouble(6)};
                // The constructor takes the device address (column 2) before the date (column 1).
                // Damage is checked with isNull so a stored NULL comes back as null rather than a
                // number.
                SelectedSettings selectedSettings = new SelectedSettings(
                        cursor.getString(2), cursor.getString(1), ints, cursor.getDouble(7), cursor.isNull(8) ? null : cursor.getDouble(8), cursor.getDouble(9), cursor.getInt(10),
                        cursor.getDouble(11), cursor.getDouble(12)
                );
                settingsList.add(selectedSettings);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return selection list
        return settingsList;
    }


    public void exportToFile() {
        // All rows are loaded before the file is created, so the export reflects the table at that
        // moment.
        List<SelectedSettings> itemList = getAllSelections();
        FileWriter writer = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory() + "/AV_exported" + File.separator);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            SimpleDateFormat formatter = new SimpleDateFormat(Constants.EXPORT_TIMESTAMP_FORMAT);
            // The name carries the current time in Constants.EXPORT_TIMESTAMP_FORMAT, so exports
            // at different formatted times get separate files, while two at the same formatted
            // time write to one file.
            File file = new File(dir, "exp_" + formatter.format(Calendar.getInstance().getTime()) + ".csv");
            file.createNewFile();
            writer = new FileWriter(file);

            // The header and every row end with a semicolon before the newline, which keeps each
            // row's fields aligned with the header.
            writer.append("DEVICE_ADDRESS;DATE;R_INT;A_INT;G_INT;B_INT;LUMINANCE_FLUX;DAMAGE_FLUX;AREA;CCT;UV_SHIFT;WEIGHT;\n");
            for (SelectedSettings item : itemList) {
                writer.append(item.getDeviceAddress());
                writer.append(';');
                writer.append(item.getDateValue());
                writer.append(';');
                writer.append(Double.toString(item.getInts()[0]));
                writer.append(';');
                writer.append(Double.toString(item.getInts()[1]));
                writer.append(';');
                writer.append(Double.toString(item.getInts()[2]));
                writer.append(';');
                writer.append(Double.toString(item.getInts()[3]));
                writer.append(';');
                writer.append(Double.toString(item.getLuminance()));
                writer.append(';');
                // A null damage becomes an empty field, so a row reads like ...;120.0;;3.5;...
                // between the luminance and area values.
                writer.append(item.getDamage() == null ? "" : Double.toString(item.getDamage()));
                writer.append(';');
                writer.append(Double.toString(item.getArea()));
                writer.append(';');
                writer.append(Integer.toString(item.getCct()));
                writer.append(';');
                writer.append(Double.toString(item.getUvShift()));
                writer.append(';');
                writer.append(Double.toString(item.getWeight()));
                writer.append(';');
                writer.append('\n');
            }
            writer.flush();
            writer.close();
            // The success toast appends the written file's absolute path to the localised message.
            String toastString = context.getString(R.string.exportStatisticsToast)+file.getAbsolutePath();
            Toast.makeText(context, toastString,Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.exportStatisticsFailedToast), Toast.LENGTH_LONG).show();
            // On failure the writer is closed if it was opened, and an error while closing is only
            // logged.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }

    }

}
