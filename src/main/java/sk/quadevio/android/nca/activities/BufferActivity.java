/*
 * Lists up to LIMIT buffered messages, oldest first, with the names of their car and driver, and
 * puts the total buffered count and the limit in the title. The list is backed by one raw-query
 * cursor that stays open until onDestroy.
 */
package sk.quadevio.android.nca.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;

public class BufferActivity extends ListActivity {

	private static final int LIMIT = 500;
	private Cursor cursorData;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SQLiteDatabase db = MyApp.mDbHelper.getWritableDatabase();

        // Inner join: a buffered message whose car_id or driver_id has no matching row is not
        // listed, but it still counts toward the total in the title.
        String query =
        		"SELECT " +
        			"a._id, " +
        			"a.date, " +
        			"a.message, " +
        			"b.name as car_name, " +
        			"c.name as drv_name " +
        		"FROM " +
        			"messages_buffer a, " +
        			"cars b, " +
        			"drivers c " +
        		"WHERE " +
        			"(a.car_id=b._id AND a.driver_id=c._id) " +
        		"ORDER BY " +
        			"a.date ASC " +
        		"LIMIT(" + LIMIT + ")";
        
        // The adapter needs this cursor for as long as the list is shown, so it is closed only in
        // onDestroy.
        cursorData = db.rawQuery(query, null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, 
        		R.layout.row_buffer, 
        		cursorData,
        		new String[] {
        				"_id",
        				"date",
        				"message",
        				"car_name",
        				"drv_name"
        		}, 
        		new int[] {
        				R.id.id,
        				R.id.date,
        				R.id.message,
        				R.id.car,
        				R.id.driver
        		});
        
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Only the date column gets custom binding; returning false for every other column
				// lets the adapter set their text itself.
				if (columnIndex == cursor.getColumnIndex("date")) {
					TextView textView = (TextView)view;
					// The column holds epoch milliseconds. Only the time of day is shown, in the
					// device time zone, so messages from different days can show the same time.
					long long_date = cursor.getLong(cursor.getColumnIndex("date"));
					SimpleDateFormat dtfrmt = new SimpleDateFormat("HH:mm:ss");
					textView.setText(dtfrmt.format(new Date(long_date)));
					return true;
				}
				
				return false;
			}
		});

        setListAdapter(adapter);
        registerForContextMenu(getListView());
        
        // Title
        Cursor countCursor = db.rawQuery("SELECT COUNT(_ID) FROM messages_buffer", null);
        // A COUNT query always returns exactly one row, so moveToFirst succeeds even when the
        // table is empty.
        countCursor.moveToFirst();
        
        String title = "Total: " + countCursor.getLong(0) + " Limit: " + LIMIT;
        setTitle(title);
        countCursor.close();
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		cursorData.close();
	}
  }
