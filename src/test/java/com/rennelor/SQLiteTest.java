/*
 * Tests the SQLite wrapper on a fresh copy of the stub peptides.sqlite per test: table reads into
 * typed TableInfo objects, key/value lookup, reads that fail without breaking the connection, and
 * the Peaks path. That path needs prepDatabase before rows are added; addPeaks then stores
 * little-endian double mz blobs with double or float intensity blobs, which the getPeakBlob
 * methods decode, and peak records are copied into CompressedPeaks once createCompressedPeaksTable
 * has run. The last test builds an mz dictionary with samplePeakMz and packs records as dictionary
 * indexes.
 */
package com.rennelor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.almworks.sqlite4java.SQLiteStatement;

public class SQLiteTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new test instance per method, so each test gets its own wrapper.
     */
    private SQLite sql = new SQLite();

    @Before public void open() throws Exception {
        File db = tmp.newFile("peaks.sqlite");
        // REPLACE_EXISTING is needed because newFile has already created the empty target.
        Files.copy(new File("stubs/export/tables/peptides.sqlite").toPath(), db.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        sql.setDBFilename(db.getPath());
        assertTrue(sql.openDatabase());
    }

    @After public void close() { sql.closeDatabase(); }

    static byte[] doubles(double... v) {
        ByteBuffer b = ByteBuffer.allocate(8 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double d : v) b.putDouble(d);
        return b.array();
    }

    static byte[] floats(float... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : v) b.putFloat(f);
        return b.array();
    }

    /** Adds one Peaks row; prepDatabase must have run. */
    private void addPeaks(int id, byte[] mz, byte[] intensity) throws Exception {
        SQLiteStatement st = sql.getDatabase().prepare(
                "INSERT INTO Peaks(Id,PeaksMz,PeaksIntensity,SpectraIdList,PeaksCount,MetaText,Comment) values(?,?,?,?,?,?,?)");
        // PeaksCount is the mz blob length over 8, the number of doubles.
        st.bind(1, id).bind(2, mz).bind(3, intensity).bind(4, "s" + id).bind(5, mz.length / 8)
                .bind(6, "meta" + id).bind(7, "c" + id);
        st.step();
        st.dispose();
    }

    @Test public void readsTablesWithTypesAndKeyValues() {
        SQLite.TableInfo users = sql.readTableContent("RowNodeUser");
        assertEquals(4, users.row_size());
        assertEquals(Arrays.asList("Id", "Sequence", "Charge", "Note", "Mass", "Intensity"), users.getColName());
        // Types come back per column; row 1 has a null Intensity, returned as null rather than a
        // number.
        assertEquals(Arrays.asList(SQLite.SQLiteType.SQLITE_INTEGER, SQLite.SQLiteType.SQLITE_TEXT,
                SQLite.SQLiteType.SQLITE_INTEGER, SQLite.SQLiteType.SQLITE_TEXT, SQLite.SQLiteType.SQLITE_FLOAT,
                SQLite.SQLiteType.SQLITE_FLOAT), users.getColType());
        assertEquals(10, users.get(2, "Id"));
        assertEquals(924.5153, (double) users.get(1, "Mass"), 0);
        assertNull(users.get(1, "Intensity"));

        SQLite.TableInfo doc = sql.readTableContent("DocumentInfo");
        doc.makeKeyValueMap("Key", "Value");
        assertEquals("Sample Analyst", doc.keyValue("NA", "User"));
        assertEquals("NA", doc.keyValue("NA", "NoSuchKey"));
        // After rebuilding with a missing value column, even User, found before, gives the
        // default.
        doc.makeKeyValueMap("Key", "NoSuchColumn");
        assertEquals("NA", doc.keyValue("NA", "User"));

        // The first inner list holds the column names, each later one a row as strings.
        ArrayList<ArrayList<String>> files = sql.getTableContentWithColumnNames("FilesInfo");
        assertEquals(Arrays.asList(Arrays.asList("Path", "Type"), Arrays.asList("data/sample_run1.raw", "MS"),
                Arrays.asList("data/sample_run1_ms2.raw", "MS2")), files);
    }

    @Test public void failedReadsAndWritesLeaveTheConnectionUsable() throws Exception {
        // An unknown table yields a TableInfo whose table is null rather than an exception.
        assertNull(sql.readTableContent("NoSuchTable").getTable());
        assertEquals(2, sql.readTableContent("Proteins").row_size());
        // RowNodeUser is refused here while Proteins gives its header plus two rows.
        assertNull(sql.getTableContentWithColumnNames("RowNodeUser"));
        assertEquals(3, sql.getTableContentWithColumnNames("Proteins").size());

        assertTrue(sql.prepDatabase());
        addPeaks(1, doubles(1, 2), doubles(5, 6));
        // A 3-byte intensity blob is neither floats nor doubles, so every getPeakBlobData overload
        // touching record 2 returns null while the row count stays 2.
        addPeaks(2, doubles(1, 2), new byte[3]);
        assertNull(sql.getPeakBlobData(2, new Object[2]));
        assertEquals(2, sql.getPeakBlobCount());
        assertNull(sql.getPeakBlobData(1, 2, new Object[2][]));
        assertEquals(2, sql.getPeakBlobCount());
        assertNull(sql.getPeakBlobData(0, new ArrayList<ArrayList<Object>>()));
        assertEquals(2, sql.getPeakBlobCount());
        assertNull(sql.getTableContentWithColumnNames("RowNodeUser"));
        // a statement left open by a rejected read would lock the DROP TABLE of Peaks
        assertTrue(sql.prepDatabase());
        addPeaks(1, doubles(1, 2), doubles(5, 6));

        sql.createCompressedPeaksTable();
        SQLite.PeakRec rec = sql.getPeakRecordFromDatabase(1);
        assertTrue(sql.savePeakMzDataToDatabase(7, rec, new byte[] {1}));
        // Saving mz data under an Id already present fails; a new Id succeeds.
        assertFalse(sql.savePeakMzDataToDatabase(7, rec, new byte[] {2}));
        assertTrue(sql.savePeakMzDataToDatabase(8, rec, new byte[] {3}));
        assertEquals(2, sql.readTableContent("CompressedPeaks").row_size());
    }

    @Test public void peakRecordsDecodeDoubleAndFloatIntensities() throws Exception {
        assertTrue(sql.prepDatabase());
        assertTrue(sql.initDatabase());
        // initDatabase after prepDatabase leaves Peaks empty.
        assertEquals(0, sql.getPeakBlobCount());
        addPeaks(1, doubles(100.5, 200.25, 300, 400), doubles(10, 20, 30, 40));
        addPeaks(2, doubles(101, 102, 103, 104), floats(1, 2, 3, 4));
        assertEquals(2, sql.getPeakBlobCount());
        assertArrayEquals(doubles(101, 102, 103, 104), sql.getPeakMzBlob(2));
        assertArrayEquals(floats(1, 2, 3, 4), sql.getPeakIntensity(2));
        // A missing Id gives a one-byte array, not null.
        assertEquals(1, sql.getPeakMzBlob(9).length);

        Object[] intensity = new Object[4];
        // The intensity type follows the blob size: record 2 has 16 bytes for 4 peaks, so Float
        // values, record 1 has 32 bytes, so Double values; each call overwrites the same array.
        assertArrayEquals(new double[] {101, 102, 103, 104}, sql.getPeakBlobData(2, intensity), 0);
        assertArrayEquals(new Object[] {1f, 2f, 3f, 4f}, intensity);
        assertArrayEquals(new double[] {100.5, 200.25, 300, 400}, sql.getPeakBlobData(1, intensity), 0);
        assertArrayEquals(new Object[] {10.0, 20.0, 30.0, 40.0}, intensity);

        Object[][] list = new Object[2][];
        // Ids 1 through 2 inclusive fill the result and list at index id minus 1.
        double[][] mzs = sql.getPeakBlobData(1, 2, list);
        assertArrayEquals(new double[] {101, 102, 103, 104}, mzs[1], 0);
        assertArrayEquals(new Object[] {10.0, 20.0, 30.0, 40.0}, list[0]);
        assertArrayEquals(new Object[] {1f, 2f, 3f, 4f}, list[1]);

        ArrayList<ArrayList<Object>> ilist = new ArrayList<>();
        ArrayList<ArrayList<Double>> mlist = sql.getPeakBlobData(1, ilist);
        // A first argument of 1 yields one record and 0 yields both; ilist.get(1) holding floats
        // afterwards shows the second call refills ilist rather than appending to it.
        assertEquals(1, mlist.size());
        assertEquals(Arrays.asList(100.5, 200.25, 300.0, 400.0), mlist.get(0));
        assertEquals(Arrays.<Object>asList(10.0, 20.0, 30.0, 40.0), ilist.get(0));
        assertEquals(2, sql.getPeakBlobData(0, ilist).size());
        assertEquals(Arrays.<Object>asList(1f, 2f, 3f, 4f), ilist.get(1));

        SQLite.PeakRec rec = sql.getPeakRecordFromDatabase(2);
        assertEquals(4, rec.peak_count);
        assertEquals("s2", rec.spectra_id_list);
        assertEquals("meta2", rec.meta_text);
        assertEquals("c2", rec.comment);
        sql.createCompressedPeaksTable();
        assertTrue(sql.savePeakMzDataToDatabase(2, rec, new byte[] {9, 8}));
        SQLite.TableInfo saved = sql.readTableContent("CompressedPeaks");
        // The copy keeps PeaksCount and Comment from the Peaks row.
        assertEquals(4, saved.get(0, "PeaksCount"));
        assertEquals("c2", saved.get(0, "Comment"));
    }

    @Test public void compressesPeakMzWithDictionary() throws Exception {
        assertTrue(sql.prepDatabase());
        addPeaks(1, doubles(100, 101, 102), doubles(1, 1, 1));
        addPeaks(2, doubles(101, 102, 103), doubles(1, 1, 1));
        HashMap<Long, Integer> hmap = new HashMap<>();
        assertTrue(sql.samplePeakMz(1, 0, hmap));
        assertEquals(4, hmap.size());
        // Records 1 and 2 hold 100 through 103, four distinct values keyed by their double bit
        // patterns; 103 gets index 3.
        assertEquals(3, (int) hmap.get(Double.doubleToLongBits(103)));
        assertTrue(sql.readPeakBlobData(1, 0));
        ArrayList<Long> mz_data = new ArrayList<>(Arrays.asList(new Long[hmap.size()]));
        // mz_data inverts hmap, so position i holds the bit pattern with index i.
        for (Map.Entry<Long, Integer> e : hmap.entrySet()) mz_data.set(e.getValue(), e.getKey());
        assertTrue(sql.compressPeakMz(1, 0, hmap, mz_data));
        assertEquals(2, sql.getPeakBlobCount());

        // indexes 5,6,7,3,4: code [5,2,1], delta [-4,2]
        addPeaks(3, doubles(105, 106, 107, 103, 104), doubles(1, 1, 1, 1, 1));
        hmap.clear();
        // Mapping 100 through 107 to 0 through 7 turns record 3 into indexes 5, 6, 7, 3, 4.
        for (int i = 0; i < 8; i++) hmap.put(Double.doubleToLongBits(100 + i), i);
        byte[] out = new byte[15];
        assertTrue(sql.compressPeakMzRecord(3, hmap, mz_data, out));
        // ByteBuffer reads big-endian by default, unlike the little-endian peak blobs: ints at
        // offsets 0, 4 and 9, signed bytes at 8 and 13, so 14 of the 15 bytes are checked.
        ByteBuffer b = ByteBuffer.wrap(out);
        assertEquals(5, b.getInt(0));
        assertEquals(2, b.getInt(4));
        assertEquals(-4, b.get(8));
        assertEquals(1, b.getInt(9));
        assertEquals(2, b.get(13));

        byte[] dict = doubles(100, 101, 102, 103);
        assertTrue(sql.savePeakMzDictionaryInDatabase(dict));
        // The dictionary blob comes back byte for byte.
        assertArrayEquals(dict, sql.getPeakMzDict());
        assertTrue(sql.saveCompressedPeaksRecordToDatabase(0, out));
        // Unlike savePeakMzDataToDatabase, saving a compressed record twice under Id 0 succeeds
        // both times and adds two rows.
        assertTrue(sql.saveCompressedPeaksRecordToDatabase(0, out));
        assertEquals(2, sql.readTableContent("CompressedPeaks").row_size());
        assertTrue(sql.savePeakMzDataToDatabase(5, sql.getPeakRecordFromDatabase(3), out));
        // The third row is record 3's copy, carrying its MetaText.
        assertEquals("meta3", sql.readTableContent("CompressedPeaks").get(2, "MetaText"));
        // no record from start id 9 on
        assertFalse(sql.compressPeakMzRecord(9, hmap, mz_data, out));
        assertFalse(sql.compressPeakMz(9, 0, hmap, mz_data));

        // indexes 0,3,1 in record 2 make one run from 3 through prev2; decoding it stays in mz_data
        assertTrue(sql.prepDatabase());
        addPeaks(1, doubles(100, 102, 104), doubles(1, 1, 1));
        // The indexes 0, 3, 1 in the comment above follow from first-seen numbering: 100, 102,
        // 104, then 101.
        addPeaks(2, doubles(100, 101, 102), doubles(1, 1, 1));
        hmap.clear();
        assertTrue(sql.samplePeakMz(1, 0, hmap));
        mz_data = new ArrayList<>(Arrays.asList(new Long[hmap.size()]));
        for (Map.Entry<Long, Integer> e : hmap.entrySet()) mz_data.set(e.getValue(), e.getKey());
        assertTrue(sql.compressPeakMz(1, 0, hmap, mz_data));
        assertEquals(2, sql.getPeakBlobCount());
    }
}
