package com.lge.clockweatherschedulewidget;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves city rows from a prebuilt database copied out of the app assets; onCreate and onUpgrade
 * do nothing, so the schema comes only from that file.
 */
public class WorldCityDBHelper extends SQLiteOpenHelper
{
	/**
	 * Cursor column positions follow this array order, so readers using the numbered indices break
	 * if entries are reordered.
	 */
	static final String[] CITY_QUERY_COLUMNS = new String[]
    {
            "_id", // 0
            "country_en", // 1
            "country_ko", // 2
            "state_code", // 3
            "state_en", // 4
            "state_ko", // 5
            "city_en", // 6
            "city_ko", // 7
            "timezone", // 8
            "request", // 9
    };

    private Context _context;
    private SQLiteDatabase _database;

    public WorldCityDBHelper(Context context)
    {
        // Raising this version recopies nothing, because onUpgrade is empty.
        super(context, "worldcities.db", null, 5);
        this._context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        //do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        //do nothing
    }

    // get data base
    public void createDataBase() throws IOException
    {
        Log.d("WorldCityDBHelper", "createDataBase() ----------");
        boolean dbExist = checkDataBase();
        if (!dbExist)
        {
            // By calling this method and empty database will be created into the default system path
            //of your application so we are gonna be able to overwrite that database with our database.
            this.getReadableDatabase();
            try
            {
                copyDataBase();
            }
            catch (IOException e)
            {
                // A copy failure reaches callers as an Error, not as the declared IOException.
                throw new Error("Error copying database");
            }
        }
    }

    // copy data base
    private void copyDataBase() throws IOException
    {
        Log.d("WorldCityDBHelper", "copyDataBase() ----------");
        InputStream myInput = null;
        OutputStream myOutput = null;
        try
        {
            // Open your local db as the input stream
            myInput = _context.getAssets().open("worldcities.db");
            // Path to the just created empty db
            String outFileName = _context.getDatabasePath("worldcities.db").getPath();
            // Open the empty db as the output stream
            myOutput = new FileOutputStream(outFileName);
            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // Stops when read returns -1 at end of stream.
            while ((length = myInput.read(buffer)) > 0)
            {
                myOutput.write(buffer, 0, length);
            }
            // Flush the output stream
            myOutput.flush();
        }
        finally
        {
            try
            {
                if (myOutput != null)
                {
                    myOutput.close();
                }
                if (myInput != null)
                {
                    myInput.close();
                }
            }
            catch (IOException ex)
            {
                // ignore
            }
        }
    }

    // check data base
    private boolean checkDataBase()
    {
        Log.d("WorldCityDBHelper", "checkDataBase() ----------");
        SQLiteDatabase checkDB = null;
        try
        {
            // Same file the helper creates for "worldcities.db" and copyDataBase writes to.
            String myPath = _context.getDatabasePath("worldcities.db").getPath();
            // If the path doesn't exist, the database doesn't exist
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e)
        {
            // database doesn't exist yet.
        }
        if (checkDB != null)
        {
            checkDB.close();
        }
        // return
        return checkDB != null;
    }
    
    // open data base
    public void openDataBase() throws SQLException
    {
        Log.d("WorldCityDBHelper", "openDataBase() ----------");
        String myPath = _context.getDatabasePath("worldcities.db").getPath();
        // This handle is separate from the helper's own database; close() closes both.
        _database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public synchronized void close()
    {
        Log.d("WorldCityDBHelper", "close() ----------");
        super.close();
        if (_database != null)
        {
            _database.close();
        }
    }

    // get world city(가/naver 처럼)
    // 검색어가 없거나 길이가 0이면 전체 도시 목록을 가져온다.
    public Cursor getWorldCities(String search_text, int search_wrap_mode, boolean isFirstOnly)
    {
        Log.d("WorldCityDBHelper", "getWorldCities() ----------");
        // A null or empty text or mode 0 gives the full list; the search reads the first character.
        if ((search_text == null) || search_text.length() == 0 || search_wrap_mode == 0)
        {
            return getWorldCities();
        }
        else
        {
            return getWorldCities(search_text, isFirstOnly);
        }
    }
    
    // get world city by group and search
    // 문자검색시
    private Cursor getWorldCities(String search_text, boolean isFirstOnly)
    {
        Log.d("WorldCityDBHelper", "getWorldCities() ----------");
        Cursor cursor;
        String SQL_WHERE;
        String SQL_SORT;
        SQLiteDatabase db = this.getReadableDatabase();
        // Quotes are doubled because the text is pasted into SQL literals, e.g. O'Hare becomes
        // 'O''Hare'.
        String escaped_text = search_text.replace("'", "''");
        if (isFirstOnly)
        {
            // Prefix match, e.g. "an" finds Anchorage.
            SQL_WHERE = 
            		"city_ko LIKE '" + escaped_text + "%' or " 
            		+ "city_en LIKE '" + escaped_text + "%'";    
        }
        else
        {
            // Contains but not as a prefix, e.g. "an" finds Milan but not Anchorage, so the two
            // modes never return the same row.
            SQL_WHERE = 
            		"(city_ko NOT LIKE '" + escaped_text + "%' and city_ko LIKE '%" + escaped_text + "%') or "
            		+ "(city_en NOT LIKE '" + escaped_text + "%' and city_en LIKE '%"+ escaped_text + "%')";
        }
        // Sorts by Korean names when the first character is Hangul, otherwise by English names.
        String first_token = IndexedListUtil.getHangulJamoToken(search_text.substring(0, 1));
        boolean isKo = IndexedListUtil.isHangul(first_token);
        SQL_SORT = (isKo) ? "city_ko" : "city_en";
        cursor = db.query("CITY_LIST", CITY_QUERY_COLUMNS, SQL_WHERE, null,
                null, null, SQL_SORT);
        // Forces the query to run and fill the cursor before the database is closed below.
        cursor.getCount();
        db.close();
        return cursor;
    }
    

    // get world city list
    // 도시 전체 리스트 가져올때
    private Cursor getWorldCities()
    {
        Log.d("WorldCityDBHelper", "getWorldCities() ----------");
        Cursor cursor;
        String SQL_SORT;
        SQLiteDatabase db = this.getReadableDatabase();
        // 현재는 시스템 환경 locale 언어설정에서 검색한 언어로 도시 목록을 보여주도록 되어 있으므로 마찬가지로 정렬도 해당 언어설정으로 한다.
        switch (WeatherUtil.getLocale())
        {
            // Only locale value 1 sorts by city_ko.
            case 1:
                SQL_SORT = "city_ko";
                break;
            default:
                SQL_SORT = "city_en";
                break;
        }
        cursor = db.query("CITY_LIST", CITY_QUERY_COLUMNS, null, null,
                null, null, SQL_SORT, null); // 쿼리 결과를 위 조건에 따라 소팅합니다.
        cursor.getCount();
        db.close();
        return cursor;
    }
}
