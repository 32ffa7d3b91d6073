/*
 * Stores typed string values, one type text and one value text per row, in a single SQLite table.
 * It returns them as cursors, single strings or JavaScript source. SQLiteOpenHelper creates the
 * table on first use and drops and recreates it on a version change. open must be called before
 * the insert, update, delete and query methods, since they all use the database field it sets;
 * close releases it. toJs and cercaValoreByTipoJs turn rows into a script that fills a valori
 * array.
 */
package com.ts.tsstoresmobilesap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ValoreManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tsStores.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "storage";

    /**
     * Set by open; null until then.
     */
    private SQLiteDatabase database;

    // database fields
    private static final String KEY_ID = "_id";
    private static final String KEY_TIPO_VALORE = "tipoValore";
    private static final String KEY_VALORE = "valore";

    /**
     * Rows get an auto-incremented _id. Both text columns reject null, so createValore with a null
     * tipo or valore throws from insertOrThrow.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE " + DATABASE_TABLE + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    KEY_TIPO_VALORE + " text not null," +
                    KEY_VALORE + " text not null)";

    public ValoreManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //when the database is created
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    //when the database is upgraded
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored row; no data is carried over.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        onCreate(db);
    }

    //opens the DB for writing
    public void open() throws SQLException {
        database = this.getWritableDatabase();
    }

    //closes the DB
    public void close() {
        // open must have been called first, since database is dereferenced directly.
        database.close();
        super.close();
    }

    //private method for creating content values
    private ContentValues createContentValues(
            String tipo, String valore) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIPO_VALORE, tipo);
        values.put(KEY_VALORE, valore);

        return values;
    }

    //creates a Valore. Returns the rowId, throws if the insert fails.
    public long createValore(String tipo, String valore) {
        ContentValues initialValues = createContentValues(tipo, valore);
        return database.insertOrThrow(DATABASE_TABLE, null, initialValues);
    }

    //updates a Valore. Returns true if successful and false otherwise.
    public boolean updateValore(long rowId,
                                String tipo, String valore) {
        ContentValues updateValues = createContentValues(
                tipo, valore);

        // rowId is concatenated into the where clause, giving for example _id=5; returns false
        // when no row has that id.
        return database.update(DATABASE_TABLE, updateValues, KEY_ID + "=" + rowId, null) > 0;
    }

    //deletes a particular valore
    public boolean deleteValore(long rowId) {
        return database.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
    }

    //deletes a particular tipoValore
    public boolean deleteValoreByTipo(String tipo) {
        // Removes every row with that tipo, passed as a bound argument; returns true if at least
        // one row was deleted.
        return database.delete(DATABASE_TABLE, KEY_TIPO_VALORE + "=?", new String[]{String.valueOf(tipo)}) > 0;
    }

    //retrieves all the valori
    public Cursor all() {
        return database.query(DATABASE_TABLE, new String[]{"_id", KEY_TIPO_VALORE, KEY_VALORE}, null, null, null, null, null);
    }

    //retrieves a particular valore identificato dal tipo di valore
    public Cursor cercaValoreByTipo(String tipo) {
        // Several rows may share a tipo, and all of them are returned.
        return database.query(true, DATABASE_TABLE, new String[]{"_id", KEY_TIPO_VALORE, KEY_VALORE}, KEY_TIPO_VALORE + " = ?", new String[]{String.valueOf(tipo)}, null, null, null, null);
    }

    //retrieves valore che contengono un particolare valore
    public Cursor cercaValoreLikeValore(String valore) {
        // valore is wrapped as %valore%, so "12" matches "A123"; any % or _ inside valore also
        // acts as a wildcard.
        return database.query(true, DATABASE_TABLE, new String[]{"_id", KEY_TIPO_VALORE, KEY_VALORE}, KEY_VALORE + " like ?", new String[]{"%" + valore + "%"}, null, null, null, null);
    }

    /**
     * Returns the valore column (index 2) of the row with that id, or null when there is none.
     */
    public String cercaValoreById(String id) {
        String ritorno = null;
        Cursor c = database.query(true, DATABASE_TABLE, new String[]{"_id", KEY_TIPO_VALORE, KEY_VALORE}, KEY_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        if (c.moveToFirst()) {
            ritorno = c.getString(2);
        }
        c.close();
        return ritorno;
    }

    /**
     * Emits one block per row that builds an object and pushes it onto valori. For example, row
     * (3, "colore", "rosso") becomes valore.id = 3; valore.tipo = "colore"; valore.valore =
     * "rosso"; valori.push(valore);. With no rows, only the array declaration is returned. The
     * cursor is left after its last row, and closing it is up to the caller.
     */
    public String toJs(Cursor c) {
        StringBuffer ret = new StringBuffer();
        ret.append("var valori = new Array();\n");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ret.append("valore = new Object();\n");
            ret.append("valore.id = ");
            ret.append(c.getString(0));
            ret.append(";\n");
            ret.append("valore.tipo = \"");
            ret.append(jsString(c.getString(1)));
            ret.append("\";\n");
            ret.append("valore.valore = \"");
            ret.append(jsString(c.getString(2)));
            ret.append("\";\n");


            ret.append("valori.push(valore);\n");
            c.moveToNext();
        }

        return ret.toString();
    }

    //escapes a value for use inside a double-quoted JavaScript string literal
    private static String jsString(String s) {
        // Because of String.valueOf, a null column becomes the text "null".
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                // Escaping < and > keeps a value like </script> from closing an enclosing HTML
                // script block.
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                // U+2028 and U+2029 are escaped because older JavaScript engines treat them as
                // line terminators inside string literals.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04X", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    //builds the JavaScript array of the valori of a given tipo
    public String cercaValoreByTipoJs(String tipo) {

        // The cursor is closed here after toJs has walked it.
        Cursor c = cercaValoreByTipo(tipo);
        String ret = toJs(c);

        c.close();

        return ret;
    }
}
