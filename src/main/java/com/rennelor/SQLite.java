/*
 * Reads and writes a spectra database through one sqlite4java connection. setDBFilename and
 * openDatabase must run before any other method, and closeDatabase releases the connection. The
 * Peaks table holds little-endian 8-byte m/z words and 4- or 8-byte float intensities per record.
 * The sampling and compression methods map each distinct raw m/z word to a dense index kept in a
 * caller-owned HashMap, encode runs of consecutive indexes, and store results in CompressedPeaks
 * and PeakMzDict. Most reads run inside BEGIN/COMMIT, and a failure rolls back through
 * endTransaction so later calls can begin again.
 */
package com.rennelor;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SQLite {
		
	/**
	 * Column kinds that readTableContent records for each column, taken from the value types in
	 * the first row only.
	 */
	public enum SQLiteType {
		SQLITE_NULL, SQLITE_INTEGER, SQLITE_FLOAT, SQLITE_TEXT, SQLITE_BLOB};
	
	/**
	 * Metadata of one Peaks row without its blobs: getPeakRecordFromDatabase fills it, and
	 * savePeakMzDataToDatabase writes it next to compressed m/z data. Fields keep these defaults
	 * when no row matches.
	 */
	public class PeakRec {
		public int peak_count = 0;
		public String spectra_id_list = "";
		public String meta_text = "";
		public String comment = "";
	}
	
	/**
	 * Null until openDatabase and again after closeDatabase; the other methods use it without a
	 * null check, so the database must be open first.
	 */
	private SQLiteConnection db = null;
	/**
	 * Used to build the connection in openDatabase and in every error message.
	 */
	private String db_filename = "";
	
	public void setDBFilename(String db_file)
	{
		db_filename = db_file;
	}
	
	/**
	 * Returns true without reading its argument or touching the connection.
	 */
	public boolean setDatabaseMode(SQLiteConnection db)
	{
		return true;
	}

	public boolean openDatabase()
	{
		// db is assigned before open, so after a failed open it holds an unopened connection and
		// false is returned.
		db = new SQLiteConnection(new File(db_filename));
		try {
			// The true argument lets SQLite create the file when it is missing.
			db.open(true);
			return true;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while opening db_file="+db_filename+" cause="+e.getMessage());
			return false;
		}
	}
	
	public SQLiteConnection getDatabase()
	{
		return db;
	}
	
	/**
	 * Rolls back the transaction that a failed or rejected read or write left open, so the next
	 * BEGIN on this connection works.
	 */
	private void endTransaction()
	{
		try {
			// Autocommit is off only while a BEGIN is pending, so ROLLBACK runs only then; a
			// failing rollback is ignored so the caller still returns its own failure value.
			if (!db.getAutoCommit()) {
				db.exec("ROLLBACK");
			}
		} catch (SQLiteException e) {}
	}
	
	public void closeDatabase()
	{
		// Setting db to null afterwards makes a second call do nothing.
		if (db != null) {
			db.dispose();
			db = null;
		}
	}
	
	public boolean initDatabase()
	{
		// The false argument to prepare keeps the statement out of the sqlite4java statement
		// cache; the table is created only when it is missing, so repeated calls succeed.
		try {
			// create ArrayVersions table in database
			SQLiteStatement st = db.prepare(
					"CREATE TABLE if not exists ArrayVersions("+
					"Id INTEGER PRIMARY KEY UNIQUE,"+
					"Version REAL,"+
					"Name TEXT,"+
					"Glycans INTEGER,"+
					"Motifs INTEGER)", false);
			try {
				st.step();
			} finally {
				st.dispose();
			}
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while opening db_file="+db_filename);
			try {
				System.out.println("DB_error: "+db.getErrorMessage());
			} catch (SQLiteException e2) {}
			return false;			
		}
		return true;
	}
	
	public int getPeakBlobCount()
	{
		// max(rowid) gives the highest row id, which equals the row count only when ids have no
		// gaps; on an empty table it is NULL and columnInt reads 0. A missing Peaks table throws,
		// and -1 is returned.
		String cmd = "Select max(rowid) FROM Peaks";
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			int count = 0;
			if (st.step()) {
				count = st.columnInt(0);
			}
			st.dispose();
			db.exec("COMMIT");
			return count;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks blob count from sqlite db = "+db_filename);
			endTransaction();
			return -1;
		}		
	}
	
	// read table content as string, and include column name
	public ArrayList<ArrayList<String>> getTableContentWithColumnNames(String tablename)
	{
		ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
		list.add(new ArrayList<String>());
		// Row 0 of the result holds column names and each later list holds one row's values;
		// embedded single quotes in the table name are doubled so the name stays one quoted token.
		String cmd = "Select * from '"+String.valueOf(tablename).replace("'", "''")+"'";
		int cnt = 0;
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			while (st.step()) {
				list.add(new ArrayList<String>());
				for (int ii = 0; ii < st.columnCount(); ii++) {
					// Names and the TEXT check come from the first row only; SQLite type code 3 is
					// TEXT. Later rows are read with columnString whatever their type. An empty
					// table returns just an empty header row.
					if (cnt == 0) {
						String name = st.getColumnName(ii);
						list.get(0).add(name);
						// check column type
						int type = st.columnType(ii);
						if (type != 3) {
							System.out.println("column["+ii+"] name="+name+" is not a TEXT type"); 
							st.dispose();
							endTransaction();
							return null;
						}
					}
					list.get(list.size()-1).add(st.columnString(ii));
				}
				cnt++;
			}
			st.dispose();
			db.exec("COMMIT");
			return list;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks blob count from sqlite db = "+db_filename);
			endTransaction();
			return null;
		}		
	}
	
	/**
	 * In-memory copy of a whole table: rows of boxed values plus parallel lists of column names
	 * and types, filled by readTableContent. colIndexMap must be built after the names are set,
	 * and keyValueMap only after makeKeyValueMap runs.
	 */
	public class TableInfo {
		private String tableName = "";
		private ArrayList<ArrayList<Object>> tableContent = new ArrayList<ArrayList<Object>>();
		private ArrayList<String> col_name = new ArrayList<String>();
		private ArrayList<SQLiteType> col_type = new ArrayList<SQLiteType>();
		/**
		 * Lookup built by makeKeyValueMap from two columns; empty until then.
		 */
		private Map<String,String> keyValueMap = new HashMap<String, String>();
		/**
		 * Name-to-position cache; a duplicate column name maps to its last position.
		 */
		private Map<String, Integer> colIndexMap = new HashMap<String, Integer>(); 

		ArrayList<ArrayList<Object>> getTable() {
			return tableContent;
		}
		void setTable(ArrayList<ArrayList<Object>> t) {
			tableContent = t;
		}
		ArrayList<String> getColName() {
			return col_name;
		}
		void setColName(ArrayList<String> obj) {
			col_name = obj;
		}
		void setColType(ArrayList<SQLiteType> obj) {
			col_type = obj;
		}
		ArrayList<SQLiteType> getColType() {
			return col_type;
		}
		/**
		 * Must run after col_name is filled, otherwise indexOfColumn falls back to its linear
		 * scan.
		 */
		private void makeColumnIndexMap()
		{
			for (int i = 0; i < col_name.size(); i++) {
				colIndexMap.put(col_name.get(i), i);
			}
		}
		/**
		 * Uses the map when it holds the name and otherwise scans the list; returns -1 for an
		 * unknown name, which get turns into a placeholder object.
		 */
		private int indexOfColumn(String colName) {
			if (colIndexMap.containsKey(colName)==true) {
				return colIndexMap.get(colName);
			}
			for (int i = 0; i < col_name.size(); i++) {
				if (col_name.get(i).equals(colName)) {
					return i;
				}
			}
			return -1;
		}
		int row_size()
		{
			return tableContent.size();
		}
		int col_size()
		{
			return col_name.size();
		}
		/**
		 * Never throws on bad indexes: negative ones give a fresh Object, and ones past the row or
		 * row length give an empty String. A stored SQL NULL comes back as null.
		 */
		Object get(int row, int col)
		{
			if (row < 0 || col < 0) {
				System.err.println("Invalid row,col in TableInfo::get()="+row+","+col);
				return new Object();
			}
			if (row < tableContent.size()) {
				ArrayList<Object> rowList = tableContent.get(row);
				if (col < rowList.size()) {
					return rowList.get(col);
				}
			}
			return new String("");
		}
		/**
		 * Example: with columns [Key, Value], get(2, "Value") reads column 1 of row 2, and an
		 * unknown name gives -1 and so a fresh Object.
		 */
		Object get(int row, String colStr)
		{
			int col = indexOfColumn(colStr);
			return get(row,col);
		}
		/**
		 * Returns original unchanged when keyName has no entry, so a caller can pass a value
		 * through this lookup without checking first.
		 */
		public String keyValue(String original, String keyName) {
			String ret = original;
			if (keyValueMap.containsKey(keyName)) {
				ret = keyValueMap.get(keyName);
			}
			return ret;
		}
		/**
		 * Earlier entries are cleared first; when a key repeats, the later row's value wins.
		 */
		public void makeKeyValueMap(String keyColName, String valueColName) {
			keyValueMap.clear();
			int key_index = indexOfColumn(keyColName);
			int value_index = indexOfColumn(valueColName);
			// When either column is missing the map stays empty, so keyValue returns every
			// original unchanged.
			if (key_index < 0 || value_index < 0) {
				System.err.println("Could not find columns of "+keyColName+" or "+valueColName+". index="+key_index+","+value_index);
				return;
			}
			for (int i = 0; i < tableContent.size(); i++) {
				ArrayList<Object> row = tableContent.get(i);
				Object key = row.get(key_index);
				Object value = row.get(value_index);
				// Both columns must hold TEXT; any other boxed type fails the cast, and a NULL
				// cell stays null.
				String keyStr = (String)key;
				String valueStr = (String)value;
				keyValueMap.put(keyStr, valueStr);
			}
		}
	}
	
	// read table content and column info together,  consolidated in a table structure
	TableInfo readTableContent(String tablename)
	{
		TableInfo tf = new TableInfo(); 
		tf.tableName = tablename;
		// The three-argument overload fills tf's name and type lists in place; if the read fails,
		// tableContent becomes null.
		tf.tableContent = readTableContent(tablename, tf.col_name, tf.col_type);
		tf.makeColumnIndexMap();
		return tf;
	}
	
	// read table content and column info
	public ArrayList<ArrayList<Object>> readTableContent(String tablename, ArrayList<String> col_name, ArrayList<SQLiteType> col_type)
	{
		ArrayList<ArrayList<Object>> list = new ArrayList<ArrayList<Object>>();
		// Both lists are cleared below, so they end up holding only this table's columns; embedded
		// quotes in the name are doubled so it stays one quoted token.
		String cmd = "Select * from '"+String.valueOf(tablename).replace("'", "''")+"'";
		col_name.clear();
		col_type.clear();
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			// The type list is filled only while first is true, so a column whose first value is
			// NULL is recorded as SQLITE_NULL even if later rows hold numbers.
			boolean first = true;
			while (st.step()) {
				list.add(new ArrayList<Object>());
				for (int ii = 0; ii < st.columnCount(); ii++) {
					// SQLite codes: 1 integer, 2 float, 3 text, 4 blob, 5 null. Each cell is boxed
					// by its own row's code, not by the recorded column type.
					int type = st.columnType(ii);
					if (type == 0) {
						list.get(list.size()-1).add(st.columnDouble(1));
						if (first) {
							col_type.add(SQLiteType.SQLITE_FLOAT);
						}
					} else if (type == 1) {
						list.get(list.size()-1).add(st.columnInt(ii));
						if (first) {
							col_type.add(SQLiteType.SQLITE_INTEGER);
						}
					} else if (type == 2) {
						list.get(list.size()-1).add(st.columnDouble(ii));
						if (first) {
							col_type.add(SQLiteType.SQLITE_FLOAT);
						}
					} else if (type == 3) {
						list.get(list.size()-1).add(st.columnString(ii));
						if (first) {
							col_type.add(SQLiteType.SQLITE_TEXT);
						}
					} else if (type == 4) {
						// Blob cells are read as strings, so a TableInfo never holds byte arrays.
						list.get(list.size()-1).add(st.columnString(ii));
						if (first) {
							col_type.add(SQLiteType.SQLITE_BLOB);
						}
					} else {  // type == 5 , null value
						list.get(list.size()-1).add(null);
						if (first) {
							col_type.add(SQLiteType.SQLITE_NULL);
						}
					}
				}
				first = false;
			}
			// Names are added after the rows, so col_name ends up matching the column order of
			// each row list.
			for (int ii = 0; ii < st.columnCount(); ii++) {
				col_name.add(st.getColumnName(ii));
			}
			st.dispose();
			db.exec("COMMIT");
			return list;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading '"+tablename+"' table from sqlite db = "+db_filename);
			endTransaction();
			return null;
		}		
	}
	
	/**
	 * Assigns each distinct raw m/z word from up to size records with Id >= start the next dense
	 * index. index restarts at 0 on every call, so indexes stay distinct only when hmap arrives
	 * empty.
	 */
	public boolean samplePeakMz(int start, int size, HashMap<Long, Integer> hmap)
	{
		// The quoted number compares numerically because Id is an INTEGER PRIMARY KEY and so has
		// integer affinity.
		String cmd = "Select PeaksMz FROM Peaks WHERE Id >= '"+start+"'";
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			int index = 0;
			int cnt = 0;
			int tcnt = 0; // total peaks
			while (st.step()) {
				byte[] mzs = st.columnBlob(0);
				ByteBuffer buf = ByteBuffer.wrap(mzs).order(ByteOrder.LITTLE_ENDIAN);
				// Each 8 bytes form one peak; trailing bytes short of 8 are ignored.
				for (int ii = 0; ii < mzs.length/8; ii++) {
					long dat = buf.getLong(ii*8);
					if (hmap.containsKey(dat)==false) {
						hmap.put(dat, index++);
					}
				}
				tcnt += mzs.length/8;
				if (cnt == 0) { System.out.println("first record "+tcnt+" peaks"); }
				if ((cnt % 500) == 0) {
					System.out.print(".."+cnt);
				}
				cnt++;
				// The check follows the increment, so size 0 or below never matches and every
				// remaining record is read.
				if (cnt == size) { break; }
			}
			System.out.println("");
			st.dispose();
			db.exec("COMMIT");
			System.out.println("Done reading "+cnt+" peak records, total peaks="+tcnt+", unique_mz="+hmap.size()+" ("+(hmap.size()*100.0f/tcnt)+"%)");
			return true;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return false;
		}		
	}
	
	/**
	 * Reads the m/z blob of the row whose Id equals start.
	 */
	public byte[] getPeakMzBlob(int start)
	{
		// Returned unchanged when no row matches, so a one-byte array means no row and null means
		// an SQLite error.
		byte[] mzs = new byte[1];
		
		String cmd = "Select PeaksMz FROM Peaks WHERE Id == '"+start+"'";
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			if (st.step()) {
				mzs = st.columnBlob(0);
			}
			st.dispose();
			db.exec("COMMIT");
			return mzs;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return null;
		}		
	}
	
	/**
	 * Same lookup as getPeakMzBlob but for the intensity column, with the same one-byte result on
	 * a missing row and null on error.
	 */
	public byte[] getPeakIntensity(int start)
	{
		byte[] intensities = new byte[1];
		
		String cmd = "Select PeaksIntensity FROM Peaks WHERE Id == '"+start+"'";
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			if (st.step()) {
				intensities = st.columnBlob(0);
			}
			st.dispose();
			db.exec("COMMIT");
			return intensities;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading intensity data from sqlite db = "+db_filename);
			endTransaction();
			return null;
		}		
	}
		
	/**
	 * Does nothing when the table already exists; a failure is only printed, never reported to the
	 * caller.
	 */
	public void createCompressedPeaksTable()
	{
		try {				
			SQLiteStatement st = db.prepare("CREATE TABLE IF NOT EXISTS CompressedPeaks(Id INTEGER PRIMARY KEY, PeaksMz BLOB, PeaksIntensity BLOB, SpectraIdList TEXT, PeaksCount INT, MetaText TEXT, Comment TEXT)");
			try {
				st.step();
			} finally {
				st.dispose();
			}
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			return;
		}		
	}

	// read the first PeaksMz record from start, re-map each m/z into an index
	// and dense-pack (similar to RLC) all successive consecutive indexes
	public boolean compressPeakMzRecord(int start, HashMap<Long, Integer> hmap, ArrayList<Long> mz_data, byte[] compressed_data)  {
		// Encodes only the first row with Id >= start. Each distinct raw m/z gets the next index
		// from 0. A run grows while an index is one more than either of the two before it, so
		// 5,6,6 counts as one run. code holds the first index and then each run length. delta
		// holds each new start minus the last index of the previous run, kept as a byte, so only
		// its low 8 bits survive. Example: indexes 5,6,7,3,4 give code [5,2,1] and delta [-4,2],
		// written into compressed_data, which needs room for 5*3 = 15 bytes.
		ArrayList<Byte> delta = new ArrayList<Byte>();
		// code and delta grow together: every entry after code's first gets exactly one delta,
		// which is what the write-out loop relies on.
		ArrayList<Integer> code = new ArrayList<Integer>();
		String cmd = "Select PeaksMz FROM Peaks WHERE Id >= '"+start+"'";
		byte[] mzs;
		int len = 0;
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			int index = 0;
			int cnt = 0;
			int tcnt = 0; // total peaks
			ByteBuffer buf = null;
			// read peak record
			if (st.step()) {
				mzs = st.columnBlob(0);
				len = mzs.length;
				// compress peak record sequence
				int id = -1;    // current index
				int prev = -1;  // previous index
				int prev2 = -1; // 2 records back in consecutive sequence
				int pid = -1;   // index of starting point in consecutive sequence
				int prev_rlc = -1;   // previous rlc number
				int rlc = 0;  // rle for successive consecutive n elements
				buf = ByteBuffer.wrap(mzs).order(ByteOrder.LITTLE_ENDIAN);
				for (int ii = 0; ii < mzs.length/8; ii++) {
					Long dat = buf.getLong(ii*8);
					prev2 = prev;
					prev = id;
					// prev_rlc is saved before rlc may reset, so a closing run's length still
					// reaches the delta.
					prev_rlc = rlc;
					if (hmap.containsKey(dat)==false) {
						id = index;
						hmap.put(dat, index++);
					} else {
						id = hmap.get(dat);
					}
					if (ii == 0) {
						pid = id;
						code.add(id);
					} else if ((id != (prev+1)) && (id != (prev2+1))) { // not consecutive sequence
						delta.add((byte)(id - pid - prev_rlc)); // save to code
						code.add(rlc);
						rlc = 0;
						pid = id;
					} else { // increment consecutive n elements
						 rlc++;
					}
				}
				delta.add((byte)(id - pid - prev_rlc + 1)); // save to last code
				code.add(rlc);
				tcnt += mzs.length/8;
				cnt++;
			}
			// If no row matches, code stays empty: the read is ended and false returned.
			if (code.isEmpty()) {
				System.out.println("no peak record from id "+start+" in sqlite db = "+db_filename);
				st.dispose();
				endTransaction();
				return false;
			}
			// write out compressed data into byte
			ByteBuffer buf3 = ByteBuffer.wrap(compressed_data);
			int scnt = 0;
			// Layout: a 4-byte first index, then for each later code entry a 4-byte run length
			// followed by its 1-byte delta, that is 4 + 5*(code.size()-1) bytes.
			buf3.putInt(scnt, code.get(0)); scnt += 4;  // save original 1st id (as int)
			for (int ii = 1; ii < code.size(); ii++) {
				buf3.putInt(scnt, code.get(ii));  scnt += 4;
				buf3.put(scnt++, delta.get(ii-1).byteValue());
			}
			st.dispose();
			db.exec("COMMIT");
			System.out.println(" compressing record["+cnt+"] "+tcnt+" peaks:  orig_size="+len+", compressed_size="+(5*code.size())+" bytes (compression ratio = "+(len/(5.0f*code.size()))+")");
			return true;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return false;
		}		
	}

	/**
	 * Drops Peaks with all its rows and recreates it empty; the two statements run without BEGIN,
	 * so each commits on its own.
	 */
	public boolean prepDatabase()
	{
		try {				
			SQLiteStatement st = db.prepare("DROP TABLE if exists Peaks");
			try {
				st.step();
			} finally {
				st.dispose();
			}
			st = db.prepare("CREATE TABLE Peaks(Id INTEGER PRIMARY KEY, PeaksMz BLOB, PeaksIntensity BLOB, SpectraIdList TEXT, PeaksCount INT, MetaText TEXT, Comment TEXT)");
			try {
				st.step();
			} finally {
				st.dispose();
			}
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while saving peaks mz dict to sqlite db = "+db_filename);
			return false;
		}		
		return true;		
	}
	
	/**
	 * Drops and recreates CompressedPeaks with the columns of createCompressedPeaksTable, and
	 * discards any earlier dictionary.
	 */
	public boolean savePeakMzDictionaryInDatabase(byte[] compressed_dict) 
	{
		try {				
			SQLiteStatement st = db.prepare("DROP TABLE if exists CompressedPeaks");
			try {
				st.step();
			} finally {
				st.dispose();
			}
			// Called before any record is saved, since dropping CompressedPeaks removes every
			// record stored so far.
			st = db.prepare("CREATE TABLE if not exists CompressedPeaks(Id INTEGER PRIMARY KEY, PeaksMz BLOB, PeaksIntensity BLOB, SpectraIdList TEXT, PeaksCount INT, MetaText TEXT, Comment TEXT)");
			try {
				st.step();
			} finally {
				st.dispose();
			}
			st = db.prepare("DROP TABLE if exists PeakMzDict");
			try {
				st.step();
			} finally {
				st.dispose();
			}
			st = db.prepare("CREATE TABLE if not exists PeakMzDict(Id INTEGER PRIMARY KEY, PeaksMzDict BLOB, Comment TEXT)");
			try {
				st.step();
			} finally {
				st.dispose();
			}
			// Id is left out, so the single row of the fresh table gets rowid 1, the Id that
			// getPeakMzDict reads.
			st = db.prepare("INSERT or REPLACE into PeakMzDict(PeaksMzDict) values(?)");
			try {
				st.bind(1, compressed_dict, 0, compressed_dict.length);
				st.step();
			} finally {
				st.dispose();
			}
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while saving peaks mz dict to sqlite db = "+db_filename);
			return false;
		}		
		return true;
	}
	
	public boolean saveCompressedPeaksRecordToDatabase(int id, byte[] compressed_data)
	{
		try {				
			// Only PeaksMz is bound, so SQLite assigns Id as the next rowid and the other columns
			// stay NULL.
			SQLiteStatement st = db.prepare("INSERT or REPLACE into CompressedPeaks(PeaksMz) values(?)");
			try {
				st.bind(1, compressed_data, 0, compressed_data.length);
				st.step();
			} finally {
				st.dispose();
			}
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while saving peaks mz data to sqlite db = "+db_filename);
			return false;
		}		
		return true;
	}
	
	/**
	 * Returns a one-byte array when no dictionary row exists and null on an SQLite error.
	 */
	public byte[] getPeakMzDict(){
		byte[] mzs = new byte[1];
		
		String cmd = "Select PeaksMzDict FROM PeakMzDict WHERE Id == '1'";
		try {
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			if (st.step()) {
				mzs = st.columnBlob(0);
			}
			st.dispose();
			db.exec("COMMIT");
			return mzs;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return null;
		}		
	}

	public PeakRec getPeakRecordFromDatabase(int id)
	{
		// Defaults remain when no row has this Id, so an empty record is told apart from an error
		// only by the null returned on failure.
		PeakRec rec = new PeakRec();
		String cmd = "SELECT SpectraIdList,PeaksCount,MetaText,Comment from Peaks WHERE Id == '"+id+"'";
		try{
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			if (st.step()) {
				rec.spectra_id_list = st.columnString(0);
				rec.peak_count = st.columnInt(1);
				rec.meta_text = st.columnString(2);
				rec.comment = st.columnString(3);
			}
			st.dispose();
			db.exec("COMMIT");
			return rec;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while writing peaks data to sqlite db = "+db_filename);
			endTransaction();
			return null;
		}		
		
	}

	public boolean savePeakMzDataToDatabase(int id, PeakRec rec, byte[] compressed_data)
	{
		try {				
			db.exec("BEGIN");
			// A plain INSERT with an explicit Id: reusing an Id violates the primary key, the
			// transaction is rolled back and false is returned.
			SQLiteStatement st = db.prepare(
					"INSERT into CompressedPeaks(Id,PeaksMz,SpectraIdList,PeaksCount,MetaText,Comment) values(?,?,?,?,?,?)");
			try {
				st.bind(1, id);
				st.bind(2, compressed_data, 0, compressed_data.length);
				st.bind(3, rec.spectra_id_list);
				st.bind(4, rec.peak_count);
				st.bind(5, rec.meta_text);
				st.bind(6, rec.comment);
				st.step();
			} finally {
				st.dispose();
			}
			db.exec("COMMIT"); // don't save if any error occurs
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while writing peaks data to sqlite db = "+db_filename);
			endTransaction();
			return false;
		}		
		return true;
	}
	
	/**
	 * Encodes every record read into one code list of alternating index and run length: each
	 * record adds its first index, each break adds the run just closed and the new index, and each
	 * record ends with its last run. Example: indexes 5,6,7,3,4 give [5,2,3,1].
	 */
	public boolean compressPeakMz(int start, int size, HashMap<Long, Integer> hmap, ArrayList<Long> mz_data)
	{
		// mz_data.get(i) must be the raw word whose index is i for every index reached, since the
		// decoding below looks values up through it.
		ArrayList<Integer> code = new ArrayList<Integer>();
		String cmd = "Select PeaksMz FROM Peaks WHERE Id >= '"+start+"'";
		int len = 0;
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			int index = 0;
			int cnt = 0;
			int tcnt = 0; // total peaks
			ByteBuffer buf = null;
			while (st.step()) {
				byte[] mzs = st.columnBlob(0);
				len = mzs.length;
				// compress peak record sequence
				int id = -1;    // current index
				int prev = -1;  // previous index
				int prev2 = -1; // 2 records back in consecutive sequence
				int rlc = 0;  // rle for successive consecutive n elements
				buf = ByteBuffer.wrap(mzs).order(ByteOrder.LITTLE_ENDIAN);
				for (int ii = 0; ii < mzs.length/8; ii++) {
					Long dat = buf.getLong(ii*8);
					prev2 = prev;
					prev = id;
					if (hmap.containsKey(dat)==false) {
						id = index;
						hmap.put(dat, index++);
					} else {
						id = hmap.get(dat);
					}
					if (ii == 0) {
						code.add(id);
					} else if ((id != (prev+1)) && (id != (prev2+1))) { // not consecutive sequence
						code.add(rlc);
						code.add(id);  // save id
						rlc = 0;
					} else {
						// increment consecutive n elements
						 rlc++;
					}
				}
				code.add(rlc); // save last successive consecutive n elements
				tcnt += mzs.length/8;
				if (cnt == 0) { System.out.println("current record "+tcnt+" peaks"); }
				cnt++;
				if (cnt == size) { break; }
			}
			if (code.isEmpty()) {
				System.out.println("no peak record from id "+start+" in sqlite db = "+db_filename);
				st.dispose();
				endTransaction();
				return false;
			}
			System.out.println("compress id0="+code.get(0));
			for (int ii = 0; ii < code.size()/2; ii++) {
				System.out.println("  id["+ii+"]="+code.get(2*ii)+", rlc="+code.get(2*ii+1));
			}
			if (code.size()/2*2 != code.size()) {
				System.out.println("  id["+(code.size()/2+1)+"]="+code.get(code.size()-1));
			}
			
			// verify by un-compressing id
			byte bytes2[] = new byte[8*tcnt];
			// bytes2 holds every peak read, so it is at least as long as the last record, which
			// the comparison loop walks.
			ByteBuffer buf2 = ByteBuffer.wrap(bytes2).order(ByteOrder.LITTLE_ENDIAN);
			// Decoding mirrors the layout: write the first index's value, then for each pair write
			// rlc following values id+1..id+rlc and, except after the last pair, read and write
			// the next index. With [5,2,3,1] the output is values for 5,6,7,3,4.
			int id=code.get(0);
			buf2.putLong(0, mz_data.get(id));
			int fpcnt = 1;
			for (int ii = 0; ii < code.size()/2; ii++) {
				int rlc = code.get(2*ii+1);
				for (int jj = 1; jj <= rlc; jj++) {
					// a run continued through prev2 can reach past the last index; such a slot stays 0
					buf2.putLong(8*fpcnt++, (id+jj < mz_data.size()) ? mz_data.get(id+jj) : 0L);
				}
				if (ii < (code.size()/2 - 1)) {
					id = code.get(2*ii+2); // read next code as id
					buf2.putLong(8*fpcnt++, mz_data.get(id));  // store id				
				}
			}
			for (int ii = 0; ii < len/8; ii++) {
				Long dat = buf.getLong(ii*8);
				Long dat2 = buf2.getLong(ii*8);
				if ((ii % 10000) == 0) {
					System.out.print(".."+ii);
				}
				if (dat.equals(dat2) != true) {
					ii+=0;
				}
			}
			st.dispose();
			db.exec("COMMIT");
			System.out.println("Done reading "+cnt+" peak records, total peaks="+tcnt+", unique_mz="+hmap.size()+" ("+(hmap.size()*100.0f/tcnt)+"%)");
			return true;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return false;
		}		
	}

	// get mz and intensity data
	public double[] getPeakBlobData(int start, Object[] intensity){
		
		// Fills the caller's intensity array, which needs one slot per peak, and returns the m/z
		// values, or null when no row has this Id or on error.
		String cmd = "Select PeaksMz,PeaksIntensity FROM Peaks WHERE Id = '"+start+"'";
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			int cnt = 0;
			double[] mz = null;
			if (st.step()) {
				byte[] mzs = st.columnBlob(0);
				byte[] intensities = st.columnBlob(1);
				// convert to double type
				mz = new double[mzs.length/8];
				// Each 8-byte little-endian word is reinterpreted as a double with its bit pattern
				// kept.
				ByteBuffer buf = ByteBuffer.wrap(mzs).order(ByteOrder.LITTLE_ENDIAN);
				for (int ii = 0; ii < mzs.length/8; ii++) {
					mz[ii] = Double.longBitsToDouble(buf.getLong(ii*8));
				}
				// convert intensity
				if (intensities.length != mzs.length) {
					// Intensities match the m/z blob length as doubles or half of it as floats;
					// any other length returns null. Example: 80 m/z bytes give 10 peaks, so 40
					// intensity bytes are read as 10 Floats.
					if (intensities.length != mzs.length/2) {
						System.out.println("non-valid intensity blob size in sqlite database file = "+db_filename);
						st.dispose();
						endTransaction();
						return null;
					}
					buf = ByteBuffer.wrap(intensities).order(ByteOrder.LITTLE_ENDIAN);
					for (int ii = 0; ii < intensities.length/4; ii++) {
						intensity[ii] = Float.intBitsToFloat(buf.getInt(ii*4));
					}
				} else {
					buf = ByteBuffer.wrap(intensities).order(ByteOrder.LITTLE_ENDIAN);
					for (int ii = 0; ii < intensities.length/8; ii++) {
						intensity[ii] = Double.longBitsToDouble(buf.getLong(ii*8));
					}
				}
			}
			st.dispose();
			db.exec("COMMIT");
			System.out.println("Done reading "+cnt+" peak records");
			return mz;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return null;
		}				
	}
	
	// get mz and intensity data
	public double[][] getPeakBlobData(int start, int size, Object[][] intensity_list){
		
		// Slots for records never read stay null; intensity_list must have at least size slots,
		// filled in the same order.
		double[][] mz_list = new double[size][];
		HashMap<Long, Integer> hmap = new HashMap<Long, Integer>();
 		// Reads rows with Id >= start, stopping after size records.
 		String cmd = "Select PeaksMz,PeaksIntensity FROM Peaks WHERE Id >= '"+start+"'";
		try {
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			int buf_cnt = 0;
			int cnt = 0;
			int pcnt = 0;
			boolean first = true;
			int index = -1;
			while (st.step()) {
				byte[] mzs = st.columnBlob(0);
				byte[] intensities = st.columnBlob(1);
				// convert to double type
				double[] mz = new double[mzs.length/8];
				ByteBuffer buf = ByteBuffer.wrap(mzs).order(ByteOrder.LITTLE_ENDIAN);
				
				for (int ii = 0; ii < mzs.length/8; ii++) {
					Long dat = buf.getLong(ii*8);
					hmap.put(dat, ii);
					mz[ii] = Double.longBitsToDouble(dat);
				}
				// The m/z array of the cnt-th record read lands at that same position, matching
				// intensity_list.
				mz_list[cnt] = mz;
				
				// convert intensity and store to intensity_list
				if (intensities.length != mzs.length) {
					if (intensities.length != mzs.length/2) {
						System.out.println("non-valid intensity blob size in sqlite database file = "+db_filename);
						st.dispose();
						endTransaction();
						return null;
					}
					// Sized by peak count, so a 4-byte intensity blob gives one Float per peak.
					Object[] intensity = new Object[mzs.length/8];
					buf = ByteBuffer.wrap(intensities).order(ByteOrder.LITTLE_ENDIAN);
					for (int ii = 0; ii < intensities.length/4; ii++) {
						intensity[ii] = Float.intBitsToFloat(buf.getInt(ii*4));
					}
					intensity_list[cnt] = intensity;
				} else {
					Object[] intensity = new Object[mzs.length/8];
					buf = ByteBuffer.wrap(intensities).order(ByteOrder.LITTLE_ENDIAN);
					for (int ii = 0; ii < intensities.length/8; ii++) {
						intensity[ii] = Double.longBitsToDouble(buf.getLong(ii*8));
					}
					intensity_list[cnt] = intensity;
				}
				cnt++;
				// The check follows the increment, so exactly size records are kept when that many
				// rows exist.
				if (cnt == size) { break; }
			}
			st.dispose();
			db.exec("COMMIT");
			System.out.println("Done reading "+cnt+" peak records");
			return mz_list;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return null;
		}				
	}

	// count occurrences of each unique m/z over the peak records
	public boolean readPeakBlobData(int start, int size){
		
		// Occurrence count per dense index, so indexes must stay below the array's length of
		// 200000.
		int mz_cnt[] = new int[200000];
		HashMap<Long, Integer> hmap = new HashMap<Long, Integer>();
		String cmd = "Select PeaksMz FROM Peaks WHERE Id >= '"+start+"'";
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			// Indexes are given in first-seen order, so mz_cnt[0] counts the first record's first
			// m/z word.
			int index = 0;
			int cnt = 0;
			int tcnt = 0; // total peaks
			while (st.step()) {
				byte[] mzs = st.columnBlob(0);
				ByteBuffer buf = ByteBuffer.wrap(mzs).order(ByteOrder.LITTLE_ENDIAN);
				for (int ii = 0; ii < mzs.length/8; ii++) {
					Long dat = buf.getLong(ii*8);
					int id = 0;
					if (hmap.containsKey(dat)==false) {
						id = index;
						hmap.put(dat, index++);
					} else {
						id = hmap.get(dat);
					}
					mz_cnt[id]++;
				}
				tcnt += mzs.length/8;
				if (cnt == 0) { System.out.println("first record "+tcnt+" peaks"); }
				if ((cnt % 500) == 0) {
					System.out.print(".."+cnt);
				}
				cnt++;
				if (cnt == size) { break; }
			}
			// Only the first 100 indexes are printed; the counts are not returned.
			for (int ii = 0; ii < 100; ii++) {
				System.out.println("  cnt["+ii+"]="+mz_cnt[ii]);
			}
			
			System.out.println("");
			st.dispose();
			db.exec("COMMIT");
			System.out.println("Done reading "+cnt+" peak records, total peaks="+tcnt+", unique_mz="+hmap.size()+" ("+(hmap.size()*100.0f/tcnt)+"%)");
			return true;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return false;
		}		
	}
	

	// get mz and intensity data
	public ArrayList<ArrayList<Double>> getPeakBlobData(int count, ArrayList<ArrayList<Object>> intensity_list){
		
		// Reads from the first row of Peaks with no Id filter, and the caller's list is emptied
		// first so row positions line up with mz_list.
		intensity_list.clear();
		ArrayList<ArrayList<Double>> mz_list = new ArrayList<ArrayList<Double>>();
		
		String cmd = "Select PeaksMz,PeaksIntensity FROM Peaks";
		try {				
			db.exec("BEGIN");
			SQLiteStatement st = db.prepare(cmd);
			int cnt = 0;
			while (st.step()) {
				byte[] mzs = st.columnBlob(0);
				// cnt counts the row just read, so the check at the loop's end stops after count
				// rows; count 0 or below reads every row.
				cnt++;
				byte[] intensities = st.columnBlob(1);
				// convert to double type
				ArrayList<Double> mz = new ArrayList<Double>(mzs.length/8);
				mz_list.add(mz);
				ByteBuffer buf = ByteBuffer.wrap(mzs).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < mzs.length/8; i++) {
					mz.add(Double.longBitsToDouble(buf.getLong(i*8)));
				}
				// convert intensity and store to intensity_list
				if (intensities.length != mzs.length) {
					if (intensities.length != mzs.length/2) {
						System.out.println("non-valid intensity blob size in sqlite database file = "+db_filename);
						st.dispose();
						endTransaction();
						return null;
					}
					ArrayList<Object> intensity = new ArrayList<Object>(mzs.length/4);
					intensity_list.add(intensity);
					buf = ByteBuffer.wrap(intensities).order(ByteOrder.LITTLE_ENDIAN);
					for (int i = 0; i < intensities.length/4; i++) {
						intensity.add(Float.intBitsToFloat(buf.getInt(i*4)));
					}
				} else {
					ArrayList<Object> intensity = new ArrayList<Object>(mzs.length/8);
					intensity_list.add(intensity);
					buf = ByteBuffer.wrap(intensities).order(ByteOrder.LITTLE_ENDIAN);
					for (int i = 0; i < intensities.length/8; i++) {
						intensity.add(Double.longBitsToDouble(buf.getLong(i*8)));
					}
				}
				// The break comes after both lists receive this row, so they always hold the same
				// number of entries.
				if (cnt == count) { break; }
				cnt += 0;
			}
			st.dispose();
			db.exec("COMMIT");
			System.out.println("Done reading "+cnt+" peak records");
			return mz_list;
		} catch (SQLiteException e) {
			System.out.println("SQLiteException while reading peaks data from sqlite db = "+db_filename);
			endTransaction();
			return null;
		}				
	}

}
