/*
 * Manages the app's local SQLite file, which is not built with SQL statements but copied byte for
 * byte from the data.db asset into the app's database directory. onCreate copies it, onUpgrade
 * overwrites it, and createDataBase copies it when the existing file cannot be opened or carries a
 * different version. The cartoons and playlists tables hold Video and Playlist rows. Their
 * thumbnails are stored as PNG blobs and decoded back into Bitmaps on read. Each data method opens
 * its own connection from the helper and closes it at the end of its normal path. Sorting and
 * search in getCartoons come from static fields of Helpers.
 */
package com.mibelix.bestclassicrussiancartoons.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.domain.Playlist;
import com.mibelix.bestclassicrussiancartoons.domain.Video;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SQLUtils extends SQLiteOpenHelper {

	/**
	 * Names both the bundled asset and the target file in the database directory.
	 */
	private static final String DB_NAME = "data.db";
	/**
	 * Raising this number makes createDataBase copy the bundled data.db over the existing file,
	 * before the helper opens it.
	 */
	private static final int DB_VERSION = 14;
	private static final String CARTOONS_TABLE = "cartoons_table";
	private static final String PLAYLISTS_TABLE = "playlists_table";

	private ProgressDialog m_ProgressDialog = null;

	private final Context context;


	public SQLUtils(Context context) {

		// Passing DB_VERSION makes the helper call onCreate when the opened file reports version
		// 0, and onUpgrade when it reports a lower one.
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The copy writes straight to the file path rather than through db, replacing whatever
			// the helper has just created.
			copyDataBase();
		} catch (IOException e) {
			// Turning the IOException into an Error lets it pass through catch (Exception) blocks.
			throw new Error("Error copying database");
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// The old and new version numbers are not consulted. Every upgrade overwrites the
			// whole file, so rows written locally, such as favorites, give way to the asset's
			// contents.
			replaceDataBase();
		} catch (Exception e) {
			throw new Error("Error deleting database");
		}

	}

	private String getDbPath() {
		return context.getDatabasePath(DB_NAME).getParent() + "/";
	}

	/**
	 * One ContentValues object is reused, and each iteration overwrites the same ten keys, so no
	 * value carries over from one video to the next. SQLiteDatabase.insert reports a failed row by
	 * returning -1 rather than throwing, and the result is not checked, so the loop simply moves
	 * on to the next video. An empty list still opens and closes the connection.
	 */
	public void addCartoonsData(List<Video> cartoons){

		ContentValues initialValues = new ContentValues();
		SQLiteDatabase db;
		// The lock covers only obtaining the handle; the inserts run outside it.
		synchronized (this) {
			db = this.getWritableDatabase();
		}
		byte[] img;

		for (int i = 0; i < cartoons.size(); i++){
			initialValues.put("video_id", cartoons.get(i).getVideoId());
			initialValues.put("name", cartoons.get(i).getTitle());
			initialValues.put("description", cartoons.get(i).getDescription());
			initialValues.put("url", cartoons.get(i).getUrl());
			// A null thumbnail makes compress throw inside getByteArray, which then stores the
			// folder icon instead.
			img = getByteArray(cartoons.get(i).getThumbnail());
			initialValues.put("image", img);
			// New rows always start outside the favorites list; addRemoveFavorites changes this
			// flag later.
			initialValues.put("is_favorite", 0);
			initialValues.put("formatted_duration", cartoons.get(i).getFormatedDuration());
			initialValues.put("duration", cartoons.get(i).getDuration());
			initialValues.put("thumbnail_url", cartoons.get(i).getThumbnailUrl());
			initialValues.put("playlist_id", cartoons.get(i).getPlaylistId());
			try{
				db.insert(CARTOONS_TABLE, null, initialValues);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		db.close();
	}

	public void addPlaylistsData(List<Playlist> playlists){

		ContentValues initialValues = new ContentValues();
		SQLiteDatabase db;
		Bitmap image;
		synchronized (this) {
			db = this.getWritableDatabase();
		}
		byte[] img;
		for (int i = 0; i < playlists.size(); i++){
			initialValues.put("playlist_id", playlists.get(i).getPlaylistId());
			initialValues.put("playlist_title", playlists.get(i).getTitle());
			initialValues.put("etag", playlists.get(i).getEtag());
			initialValues.put("thumbnail_url", playlists.get(i).getThumbnailUrl());
			// A null thumbnail is replaced here, before encoding, with the same folder drawable
			// that getByteArray falls back to.
			if (playlists.get(i).getThumbnail() == null)
				image = BitmapFactory.decodeResource(Helpers.getResources(), R.drawable.folder_dock_64x64);
			else
				image = playlists.get(i).getThumbnail();
			img = getByteArray(image);
			initialValues.put("image", img);
			try{
				db.insert(PLAYLISTS_TABLE, null, initialValues);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		db.close();
	}

	/**
	 * Deletes every cartoon row with the given video_id. If the first delete throws while the
	 * connection is still open, the connection is closed and reopened and the delete is tried once
	 * more. That retry is skipped when this thread already holds the database lock, and a failure
	 * on it only closes the connection. A null videoId becomes the text null through
	 * String.valueOf.
	 */
	public void removeVideo(String videoId)
	{
		SQLiteDatabase db;
		synchronized (this) {
			db = this.getWritableDatabase();
		}
		String[] whereArgs = new String[] { String.valueOf(videoId) };
		try{
			db.delete(CARTOONS_TABLE, "video_id = ?", whereArgs);
		}catch(Exception e){
			if (db.isOpen()){
				e.printStackTrace();
				db.close();

				try{
					db = this.getWritableDatabase();
					if (!db.isDbLockedByCurrentThread())
						db.delete(CARTOONS_TABLE, "video_id = ?", whereArgs);
				} catch (Exception ex){
					if (db.isOpen()) {
						e.printStackTrace();
						db.close();
					}
				}
			}
		}
		// The catch path may already have closed the connection, so close is called only while it
		// is still open.
		if (db.isOpen())
			db.close();
	}

	/**
	 * PNG is lossless, so the quality argument 0 does not change the output. Any exception while
	 * compressing, including one from a null bitmap, falls back to encoding the folder drawable
	 * into the same stream.
	 */
	public byte[] getByteArray(Bitmap bitmap){

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		}
		catch(Exception e){
			Bitmap image = BitmapFactory.decodeResource(Helpers.getResources(), R.drawable.folder_dock_64x64);
			image.compress(Bitmap.CompressFormat.PNG, 0, bos);
		}
		return bos.toByteArray();
	}

	/**
	 * Works in one of three modes. When isFavorites is true it returns rows with is_favorite = 1.
	 * Otherwise, a non-null playlistId returns that playlist's rows, and a null one runs a name
	 * search on Helpers.searchResultText. isFavorites is unboxed, so passing null throws
	 * NullPointerException. Rows are sorted by name unless Helpers.isOrderByName is explicitly
	 * false, in which case they are sorted by duration.
	 */
	public ArrayList<Video> getCartoons(Boolean isFavorites, String playlistId){

		ArrayList<Video> cartoons = new ArrayList<Video>();
		SQLiteDatabase db;
		synchronized (this) {
			db = this.getReadableDatabase();
		}
		String query, orderByQuery;
		String[] queryArgs = null;
		if (Helpers.isOrderByName == null || Helpers.isOrderByName)
			orderByQuery = " ORDER BY name ";
		else
			orderByQuery = " ORDER BY duration ";
		if (isFavorites){
			query = "SELECT * FROM " + CARTOONS_TABLE + " WHERE is_favorite = 1 " + orderByQuery;
		}
		else{
			String whereQuery;
			if (playlistId != null) {
				whereQuery = " WHERE playlist_id = ?";
				queryArgs = new String[] { playlistId };
			}
			else {
				// SQLite's LIKE folds case only for ASCII letters, so the text is matched three
				// ways: all lower case, first letter upper, and as typed. A search for cAT gives
				// %cat%, %Cat% and %cAT%. With null search text the first two become a fixed
				// placeholder and the third becomes %null%.
				whereQuery = " WHERE name LIKE ? or " +
							 "name LIKE ? or " +
							 "name LIKE ?";
				queryArgs = new String[] {
						"%" + toLowerCase(Helpers.searchResultText) + "%",
						"%" + firstCharToUpper(Helpers.searchResultText) + "%",
						"%" + Helpers.searchResultText + "%" };
			}
			query = "SELECT * FROM " + CARTOONS_TABLE + whereQuery + orderByQuery;
		}
		Cursor cursor = db.rawQuery(query, queryArgs);
		byte [] imageBlob;
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Video cartoon;
			Bitmap image;
			// Columns are read by position from SELECT *, so these indices follow the table's
			// column order in the bundled file, with the image blob at index 4.
			imageBlob = cursor.getBlob(4);
			// on out of memory retry with a stronger downsampling
			try{
				image = getImageFromBlob(imageBlob, 1);
			}
			catch(OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				try{
					// Each retry first requests a garbage collection. An OutOfMemoryError on the
					// third attempt is not caught and propagates to the caller.
					image = getImageFromBlob(imageBlob, 2);
				}
				catch(OutOfMemoryError e2) {
					e2.printStackTrace();
					System.gc();
					image = getImageFromBlob(imageBlob, 3);
				}
			}
			cartoon = new Video(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), image, cursor.getInt(5), cursor.getString(6), cursor.getInt(7), cursor.getString(8), cursor.getString(9));
			cartoons.add(cartoon);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return cartoons;
	}

	/**
	 * A null string yields the placeholder. An empty one does too, because toLowerCase turns it
	 * into the placeholder, whose first character has no upper-case form. Otherwise the whole
	 * string is lowered and only its first character raised, so tOM becomes Tom.
	 */
	private String firstCharToUpper(String str)
	{
		if (str != null)
			return  Character.toUpperCase(toLowerCase(str).charAt(0)) + toLowerCase(str).substring(1);
		else
			return "$$##%";
	}

	/**
	 * Lowers the text one character at a time with Character.toLowerCase, which does not depend on
	 * the device locale. Null or empty input returns the placeholder instead.
	 */
	private String toLowerCase(String str)
	{
		String lowerStr = new String("");
		if (str != null && str.length() > 0)
			for (int i = 0; i < str.length(); i++)
				lowerStr += String.valueOf(Character.toLowerCase(str.charAt(i)));
		else
			lowerStr = "$$##%";
		return lowerStr;
	}

	/**
	 * Holds the full-size decode only during one getImageFromBlob call. Every call on this
	 * instance shares it.
	 */
	Bitmap background;
	/**
	 * Decodes the blob, or the favicon drawable when the blob is null, using the given
	 * inSampleSize. It then makes a filtered copy one pixel smaller in each dimension, so 120x90
	 * becomes 119x89, and recycles the decode. Because the size differs, the copy is a separate
	 * bitmap and survives the recycle. A decode only one pixel wide or high gives a zero
	 * dimension, and createScaledBitmap throws IllegalArgumentException.
	 */
	private Bitmap getImageFromBlob(byte [] imageBlob, int sampleSize){
		BitmapFactory.Options options = new BitmapFactory.Options();
		//downsample the decoded image by the factor sampleSize
		options.inSampleSize = sampleSize;

		if (imageBlob != null)
			background = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length, options);
		else
			background = BitmapFactory.decodeResource(Helpers.getResources(), R.drawable.favicon, options);
		Bitmap newBitmap = Bitmap.createScaledBitmap(background, background.getWidth() - 1, background.getHeight() - 1, true);
		background.recycle();
		background = null;
		return newBitmap;
	}

	/**
	 * Decodes every playlist thumbnail at full size, with no out-of-memory retry, and uses the
	 * folder drawable for a null blob. Columns 0 to 3 feed the Playlist constructor in table
	 * order, and the blob sits at index 4.
	 */
	public ArrayList<Playlist> getPlaylists(){

		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM " + PLAYLISTS_TABLE + " ORDER BY playlist_title";
		Cursor cursor = db.rawQuery(query, null);
		byte [] imageBlob;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Playlist playlist;
			Bitmap image;
			imageBlob = cursor.getBlob(4);
			if (imageBlob != null){
				image = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
			}
			else
				image = BitmapFactory.decodeResource(Helpers.getResources(), R.drawable.folder_dock_64x64);
			playlist = new Playlist(cursor.getString(0), cursor.getString(1), cursor.getString(2),
									cursor.getString(3), image);
			playlists.add(playlist);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return playlists;
	}

	/**
	 * Reads only the video_id column of one playlist's rows. A null playlistId is bound as the
	 * text null.
	 */
	public  ArrayList<String> getCartoonsIds(String playlistId){

		ArrayList<String> cartoonsIds = new ArrayList<String>();

		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT video_id FROM " + CARTOONS_TABLE + " WHERE playlist_id = ?";

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(playlistId) });
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			cartoonsIds.add(cursor.getString(0));

			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return cartoonsIds;
	}

	public  ArrayList<String> getPlaylistsIds(){

		ArrayList<String> playlistsIds = new ArrayList<String>();

		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT playlist_id FROM " + PLAYLISTS_TABLE;
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			playlistsIds.add(cursor.getString(0));

			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return playlistsIds;
	}

	/**
	 * Matches rows by name rather than video_id, so every cartoon sharing that name changes.
	 * action is stored in is_favorite as given, and getCartoons lists only rows where it equals 1,
	 * so 1 adds a cartoon and 0 removes it.
	 */
	public void addRemoveFavorites(String cartoonName, int action){

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues initialValues = new ContentValues();
		initialValues.put("is_favorite", action);
		String query = "name = ?";
		try{
			db.update(CARTOONS_TABLE, initialValues, query, new String[] { String.valueOf(cartoonName) });
		}catch(Exception e){
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Clears only the cartoons table; playlist rows stay.
	 */
	public void emptyDatabase(){

		SQLiteDatabase db = this.getWritableDatabase();
		try{
			db.delete(CARTOONS_TABLE, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst works even
	 * when no playlist matches.
	 */
	public boolean isPlaylistExist(String playlistId){

		boolean isExists = false;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT COUNT(*) FROM " + PLAYLISTS_TABLE + " WHERE playlist_id = ?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(playlistId) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		if (count > 0)
			isExists = true;

		cursor.close();
		db.close();
		return isExists;
	}

	public int getPlaylistSize(String playlistId){

		int size = 0;
		SQLiteDatabase db;
		synchronized (this) {
			db = this.getReadableDatabase();
		}
		String query = "SELECT COUNT(*) FROM " + CARTOONS_TABLE + " WHERE playlist_id = ?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(playlistId) });
		cursor.moveToFirst();
		size = cursor.getInt(0);

		cursor.close();
		db.close();
		return size;
	}

	/**
	 * playlistIds is pasted into the SQL text rather than bound, so it must already be a
	 * comma-separated list of SQL literals, such as 'id1','id2' for text ids. If the first delete
	 * fails with the connection open, it is retried once on a fresh connection, and an exception
	 * from that retry propagates.
	 */
	public void removePlaylistsItems(String playlistIds){

		SQLiteDatabase db;
		synchronized (this) {
			db = this.getWritableDatabase();
		}
		try{
			db.delete(CARTOONS_TABLE, "playlist_id IN (" + playlistIds + ")" , null);
		}catch(Exception e){
			if (db.isOpen()){
				e.printStackTrace();
				db.close();
				db = this.getWritableDatabase();
				db.delete(CARTOONS_TABLE, "playlist_id IN (" + playlistIds + ")" , null);
			}
		}
		db.close();
	}

	/**
	 * Uses the same list format and retry as removePlaylistsItems, except that the retry is
	 * skipped when this thread holds the database lock. Cartoon rows of the removed playlists are
	 * not touched here.
	 */
	public void removePlaylists(String playlistIds){

		SQLiteDatabase db;
		synchronized (this) {
			db = this.getWritableDatabase();
		}
		try{
			db.delete(PLAYLISTS_TABLE, "playlist_id IN (" + playlistIds + ")" , null);
		}catch(Exception e){
			if (db.isOpen()){
				e.printStackTrace();
				db.close();
				db = this.getWritableDatabase();
				if (!db.isDbLockedByCurrentThread())
					db.delete(PLAYLISTS_TABLE, "playlist_id IN (" + playlistIds + ")" , null);
			}
		}
		db.close();
	}

	public String getEtag(String playlistId)
	{
		String etag;
		// Any exception while opening or querying also yields -1.
		try{
			SQLiteDatabase db = this.getReadableDatabase();
			String query = "SELECT etag FROM " + PLAYLISTS_TABLE + " WHERE playlist_id = ?";
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(playlistId) });

			// With no matching row "-1" is returned instead of an etag.
			etag = cursor.moveToFirst() ? cursor.getString(0) : "-1";

			cursor.close();
			db.close();
		}catch(Exception e){
			etag = "-1";
		}

		return etag;
	}

	/**
	 * Looks only at the cartoons table, so a file that still has playlists but no cartoons counts
	 * as empty.
	 */
	public boolean isDatabaseEmpty(){
		boolean isEmpty = true;

		SQLiteDatabase db;
		synchronized (this) {
			db = this.getReadableDatabase();
		}
		String query = "SELECT COUNT(*) FROM " + CARTOONS_TABLE ;
		Cursor cursor = db.rawQuery(query, null);

		cursor.moveToFirst();

		if (cursor.getInt(0) > 0)
			isEmpty = false;

		cursor.close();
		db.close();
		return isEmpty;
	}

	@Override
	public synchronized void close() {
		// If no connection is open, getReadableDatabase opens the file first, which can run
		// onCreate or onUpgrade. Only then is the handle closed and the helper's own reference
		// released.
		SQLiteDatabase db = this.getReadableDatabase();
		if(db != null)
			db.close();
		super.close();
	}

	public void createDataBase() throws IOException {
		// Copies the asset when opening the file read-only fails or the file holds another version,
		// before the helper opens it: a copy under the helper's open connection corrupts the file.
		boolean dbExist = checkDataBase();

		// checkDataBase is false both for a missing or unreadable file and for a version mismatch.
		// A stored version of 13 against DB_VERSION 14 triggers the copy, while 14 leaves the file
		// alone.
		if(!dbExist){
			try {
				copyDataBase();
			} catch (Exception e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Copies the asset every time, without checking the existing file's version. A failed copy
	 * surfaces as an Error.
	 */
	public void replaceDataBase() throws IOException {

		try {
			copyDataBase();
		} catch (Exception e) {
			throw new Error("Error replacing database");
		}
	}

	/**
	 * Opens the file read-only just to read its user_version. A SQLiteException from a missing or
	 * unreadable file leaves checkDB null and the result false. The result is true only when the
	 * file opened and its version equals DB_VERSION.
	 */
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
		int version = 0;
		try{
			String myPath = getDbPath() + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
			Log.i("DB doesn't exists");
		}
		if(checkDB != null)
		{
			Log.i("DB exists");
			version = checkDB.getVersion();
			checkDB.close();
		}
		return checkDB != null && version == DB_VERSION ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring byte stream.
	 * @throws IOException
	 */
	private void copyDataBase() throws IOException{

		// Path to the db in the system folder
		String outFileName = getDbPath() + DB_NAME;

		//Open your local db as the input stream and the db file as the output stream; both are
		//closed when the copy ends, failed or not
		try (InputStream myInput = context.getAssets().open(DB_NAME);
				OutputStream myOutput = new FileOutputStream(outFileName)) {

			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the asset, which ends the loop. FileOutputStream
			// truncated the target when it opened it, so a shorter asset leaves no old bytes
			// behind.
			while ((length = myInput.read(buffer)) > 0){
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		}

	}
	/**
	 * Deletes the database at the path that copyDataBase writes. deleteDatabase reports a missing
	 * file by returning false, and that result is dropped, so only a thrown exception becomes an
	 * Error.
	 */
	public void deleteDB() throws IOException {

		try {
			context.deleteDatabase(getDbPath() + DB_NAME);
		} catch (Exception e) {
			throw new Error("Error replacing database");
		}
	}

}
