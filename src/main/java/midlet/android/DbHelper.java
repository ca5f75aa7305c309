/*
 * Wraps Android's SQLiteOpenHelper around two SQL statements supplied by the caller. The create
 * statement runs when the database is first made. On a version bump the upgrade statement runs and
 * then the create statement runs again, so the pair must let the create statement succeed after
 * the upgrade one.
 */
package midlet.android;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
	private String dbName;
	private String createSql;
	private String upgradeSql;

	public DbHelper(String name, int version, String create, String upgrade) {
		// Uses the running activity as context, so the helper can only be built after
		// J2MEProxy.onStart has set instance.
		super(J2MEProxy.instance, name, null, version);
		
		dbName = name;
		createSql = create;
		upgradeSql = upgrade;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (createSql == null) {
			Log.w("db helper", "No create query specified for " + dbName);
		} else {
			db.execSQL(createSql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (upgradeSql == null) {
			Log.w("db helper", "No update specified for db " + dbName);
		} else {
			db.execSQL(upgradeSql);
			onCreate(db);
		}
	}
}
