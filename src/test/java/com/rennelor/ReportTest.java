/*
 * Runs Report.main on a temporary copy of stubs/export and reopens the workbook with Apache POI to
 * check sheet order, cell text, number formats and picture counts. One test damages copies of the
 * export in turn and checks whether a workbook still appears and which cells fall back to
 * defaults. The other tests call the static chart and watermark builders, both file filters, the
 * recursive spectra search and the spectra row comparator directly.
 */
package com.rennelor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.almworks.sqlite4java.SQLiteConnection;

public class ReportTest {
    /**
     * A fresh folder per test method, removed afterwards, so each test damages only its own copy
     * of the export.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Copies stubs/export into a new temporary folder. */
    private File sampleExport() throws Exception {
        Path to = tmp.newFolder().toPath();
        Path from = Paths.get("stubs/export");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator)
                if (!Files.isDirectory(p)) {
                    // Files.walk also yields the directories, which are skipped; each file's
                    // parent is created first because Files.copy does not create missing parents.
                    Files.createDirectories(to.resolve(from.relativize(p)).getParent());
                    Files.copy(p, to.resolve(from.relativize(p)));
                }
        }
        return to.toFile();
    }

    private File runReport(File export) {
        // Every run writes the same report.xlsx, so between runs in one test the file must be
        // deleted or a later exists check would see the old one.
        File out = new File(tmp.getRoot(), "report.xlsx");
        Report.main(new String[] {export.getPath(), out.getPath()});
        return out;
    }

    private static String text(XSSFSheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    private static int pictures(XSSFSheet sheet) {
        // createDrawingPatriarch returns a sheet's existing drawing if it has one, so this counts
        // the pictures already placed.
        return sheet.createDrawingPatriarch().getShapes().size();
    }

    @Test public void writesTheReportFromAnExportFolder() throws Exception {
        File out = runReport(sampleExport());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out))) {
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < wb.getNumberOfSheets(); i++) names.add(wb.getSheetName(i));
            assertEquals(Arrays.asList("Summary", "Peptides", "Protein Coverage", "Extracted Ion Chromatograms",
                    "(hidden) pivot_data"), names);

            XSSFSheet summary = wb.getSheet("Summary");
            // Row and column indexes are zero-based, so (4, 2) is cell C5.
            assertEquals("projects/sample_project.doc", text(summary, 4, 2));
            assertEquals("Sample Analyst, Sample Lab", text(summary, 6, 2));
            assertEquals("data/sample_run1.raw", text(summary, 8, 2));
            assertEquals("     SAMPLE_PROT_B:", text(summary, 12, 1));
            assertEquals("data/sample_run1_ms2.raw", text(summary, 14, 2));
            assertEquals(1, pictures(summary));

            XSSFSheet peptides = wb.getSheet("Peptides");
            assertEquals("Obs. mass", text(peptides, 0, 4));
            assertEquals("AAGLK", text(peptides, 1, 1));
            assertEquals(2.0, peptides.getRow(1).getCell(2).getNumericCellValue(), 0);
            assertEquals(472.2962, peptides.getRow(1).getCell(4).getNumericCellValue(), 0);
            assertEquals("#0.0000", peptides.getRow(1).getCell(4).getCellStyle().getDataFormatString());
            assertEquals("0.000E+00", peptides.getRow(1).getCell(5).getCellStyle().getDataFormatString());
            assertEquals(0.0, peptides.getRow(3).getCell(4).getNumericCellValue(), 0);

            assertEquals(2, pictures(wb.getSheet("Protein Coverage")));
            XSSFSheet plots = wb.getSheet("Extracted Ion Chromatograms");
            // Chart labels read Row_<n>_<sequence> and sit three to a row in columns B, D and F,
            // the fourth wrapping to zero-based row 6.
            assertEquals(Arrays.asList("Row_1_AAGLK", "Row_2_MKTAYIAK", "Row_10_QISFVK", "Row_11_NQLLEK"),
                    Arrays.asList(text(plots, 4, 1), text(plots, 4, 3), text(plots, 4, 5), text(plots, 6, 1)));
            XSSFDrawing drawing = plots.createDrawingPatriarch();
            // Five shapes for four labels; the last picture is anchored at zero-based row 5,
            // column 1, one row below the first label row.
            assertEquals(5, drawing.getShapes().size());
            XSSFPicture last = (XSSFPicture) drawing.getShapes().get(4);
            assertEquals(5, last.getClientAnchor().getRow1());
            assertEquals(1, last.getClientAnchor().getCol1());

            XSSFSheet pivot = wb.getSheet("(hidden) pivot_data");
            // A header row comes first, then RowNodeUser rows in order: row 3 holds Id 10 and row
            // 2 the mass 924.5153, matching rows 2 and 1 of that table as read in SQLiteTest.
            assertEquals(10.0, pivot.getRow(3).getCell(0).getNumericCellValue(), 0);
            assertEquals(924.5153, pivot.getRow(2).getCell(4).getNumericCellValue(), 0);
        }
    }

    @Test public void checkedMistakesInTheExportFolder() throws Exception {
        File export = sampleExport();
        // Without the banner image the report is not written at all.
        new File(export, "others/pmi-banner.png").delete();
        assertFalse(runReport(export).exists());

        export = sampleExport();
        SQLiteConnection db = new SQLiteConnection(new File(export, "tables/peptides.sqlite"));
        db.open(false);
        // With DocumentInfo gone the summary falls back to placeholder text and NA values, and row
        // 11 is expected to hold the first protein label.
        db.exec("DROP TABLE DocumentInfo");
        db.dispose();
        File out = runReport(export);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out))) {
            XSSFSheet summary = wb.getSheet("Summary");
            assertEquals("Feature not yet available", text(summary, 4, 2));
            assertEquals("NA, NA", text(summary, 6, 2));
            assertEquals("     SAMPLE_PROT_A:", text(summary, 11, 1));
        }
        out.delete();

        export = sampleExport();
        // Assumes plots holds only subfolders; each is emptied first because File.delete cannot
        // remove a non-empty directory.
        for (File d : new File(export, "plots").listFiles()) {
            for (File f : d.listFiles()) f.delete();
            d.delete();
        }
        new File(export, "plots").delete();
        assertFalse(runReport(export).exists());

        // a peptide column that ColumnInfo does not describe is written as text under its own name
        export = sampleExport();
        db = new SQLiteConnection(new File(export, "tables/peptides.sqlite"));
        db.open(false);
        // RowNodePivotInput gets the column too, so the pivot sheet shows it as well; filling it
        // with 'x' and the Id makes the Id 10 row, sheet row 3, read x10, and the new column lands
        // just after XIC area.
        db.exec("ALTER TABLE RowNodeUser ADD COLUMN Extra TEXT");
        db.exec("UPDATE RowNodeUser SET Extra = 'x' || Id");
        db.exec("ALTER TABLE RowNodePivotInput ADD COLUMN Extra TEXT");
        db.dispose();
        out = runReport(export);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out))) {
            XSSFSheet peptides = wb.getSheet("Peptides");
            assertEquals("Extra", text(peptides, 0, 6));
            assertEquals("x10", text(peptides, 3, 6));
            assertEquals("XIC area", text(peptides, 0, 5));
            assertEquals("Extra", text(wb.getSheet("(hidden) pivot_data"), 0, 6));
        }
        out.delete();

        export = sampleExport();
        for (File f : new File(export, "tables").listFiles()) f.delete();
        new File(export, "tables").delete();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Report prints the error instead of throwing, so stdout is captured to check the message;
        // restoring it in finally keeps a failed run from leaving System.out redirected for later
        // tests.
        System.setOut(new PrintStream(printed, true));
        try {
            out = runReport(export);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("can't read peptides from sqlite file"));
        assertFalse(out.exists());
    }

    /**
     * Builds count series of five points each; series s has y = x times (s+1), so s1 gives 0, 2,
     * 4, 6, 8.
     */
    private static XYSeriesCollection series(int count) {
        XYSeriesCollection data = new XYSeriesCollection();
        for (int s = 0; s < count; s++) {
            XYSeries xy = new XYSeries("s" + s);
            for (int i = 0; i < 5; i++) xy.add(i, i * (s + 1));
            data.addSeries(xy);
        }
        return data;
    }

    @Test public void drawsChartImages() {
        // A zero width or height falls back to 1000 or 750 independently, as the 320 by 0 scatter
        // chart shows, and null axis labels are accepted.
        BufferedImage line = Report.createChart(series(2), "XIC", null, "Intensity", 0, 0);
        assertEquals(1000, line.getWidth());
        assertEquals(750, line.getHeight());
        BufferedImage shapes = Report.createChartXYLineAndShape(series(3), "XIC", "RT", null, 400, 300);
        assertEquals(400, shapes.getWidth());
        assertEquals(300, shapes.getHeight());
        BufferedImage scatter = Report.createScatterChart(series(1), "mz", null, null, 320, 0);
        assertEquals(320, scatter.getWidth());
        assertEquals(750, scatter.getHeight());
    }

    @Test public void drawsTiltedRedWatermark() {
        BufferedImage mark = Report.createWatermark("DRAFT", 40, 0.5f);
        // The tilted text must come out taller than 40 pixels and wider than it is tall.
        assertTrue(mark.getHeight() > 40 && mark.getWidth() > mark.getHeight());
        int red = 0;
        for (int y = 0; y < mark.getHeight(); y++)
            for (int x = 0; x < mark.getWidth(); x++)
                if (mark.getRGB(x, y) >>> 24 > 100 && (mark.getRGB(x, y) & 0xFFFF00) == 0xFF0000) red++;
        assertTrue(red > 50);
    }

    @Test public void picksSpectraAndExcelFiles() throws Exception {
        Report.TextFilter text = new Report.TextFilter();
        assertTrue(text.accept(new File("run.Spectra.TXT")));
        // Matching ignores case, but a name that is only the suffix is rejected, and directories
        // are accepted.
        assertFalse(text.accept(new File(".spectra.txt")));
        assertFalse(text.accept(new File("run.txt")));
        assertTrue(text.accept(tmp.getRoot()));
        Report.ExcelFilter excel = new Report.ExcelFilter();
        assertTrue(excel.accept(new File("REPORT.XLSX")));
        assertTrue(excel.accept(new File("a.xlsm")));
        assertFalse(excel.accept(new File("a.xls")));
        assertFalse(excel.accept(new File("report.")));

        File sub = tmp.newFolder("a", "b");
        File found = new File(sub, "x.spectra.txt");
        found.createNewFile();
        new File(sub, "y.txt").createNewFile();
        ArrayList<String> list = new ArrayList<>();
        Report.getSpectraFiles(tmp.getRoot(), list);
        assertEquals(Arrays.asList(found.getPath()), list);
    }

    private static ArrayList<String> row(String rank, String peptide, String score) {
        // Fifteen empty columns with rank at 9, peptide at 2 and score at 14, the positions the
        // comparator is expected to read.
        ArrayList<String> r = new ArrayList<>(Collections.nCopies(15, ""));
        r.set(9, rank);
        r.set(2, peptide);
        r.set(14, score);
        return r;
    }

    @Test public void ordersSpectraByRankPeptideThenScore() {
        ArrayList<ArrayList<String>> rows = new ArrayList<>(Arrays.asList(row("2", "AAK", "9"),
                row("1", "BBK", "1"), row("1", "AAK", "1.5"), row("1", "AAK", "3")));
        // Rank ascending, then peptide ascending, then score descending: AAK with 3 comes before
        // AAK with 1.5, and rank 2 goes last despite its score 9.
        rows.sort(new Report.SpectraRankComparator());
        assertEquals(Arrays.asList(row("1", "AAK", "3"), row("1", "AAK", "1.5"), row("1", "BBK", "1"),
                row("2", "AAK", "9")), rows);
    }
}
