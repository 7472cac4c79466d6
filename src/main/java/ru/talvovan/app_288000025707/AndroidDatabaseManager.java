package ru.talvovan.app_288000025707;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import database.CommandQueue;

/**
 * Developer viewer of the local database (opened from the font test screen): pick a table and
 * see its rows.
 */
public class AndroidDatabaseManager extends Activity {

    private TextView rowsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("База данных");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner tableSpinner = new Spinner(this);
        rowsText = new TextView(this);
        rowsText.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rowsText);
        layout.addView(tableSpinner);
        layout.addView(scroll);
        setContentView(layout);

        final ArrayList<String> tables = new ArrayList<String>();
        Cursor cursor = CommandQueue.query("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name");
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tables);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tableSpinner.setAdapter(adapter);
        tableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showTable(tables.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                rowsText.setText("");
            }
        });
    }

    /** One line per row: column=value pairs; the table name comes from sqlite_master. */
    private void showTable(String table) {
        StringBuilder text = new StringBuilder();
        Cursor cursor = CommandQueue.query("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"");
        try {
            text.append(table).append(": ").append(cursor.getCount()).append(" строк\n");
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    text.append(i == 0 ? "" : "; ").append(columns[i]).append('=');
                    text.append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i));
                }
                text.append('\n');
            }
        } finally {
            cursor.close();
        }
        rowsText.setText(text);
    }
}
