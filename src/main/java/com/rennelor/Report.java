/*
 * Turns tables read from an SQLite export into a styled .xlsx workbook with Apache POI, and also
 * provides JFreeChart helpers that render chart images. main picks the data folder and output path
 * and reads six tables. It replaces nulls in the pivot table with empty strings, deletes any
 * existing output file and calls createExcelSpreadsheet. That method first derives one cell style
 * per distinct (type, precision) pair of the peptide columns. It then loads the plot images and
 * fills the Summary, Peptides, Protein Coverage, chromatogram and pivot sheets in that order,
 * writing the file only at the very end. The file filters, the recursive spectra-file walk, the
 * row comparator, the watermark and the chart builders are self-contained, and main does not call
 * them.
 */
package com.rennelor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.filechooser.FileFilter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.examples.AddDimensionedImage;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/**
 * Holds only static members, so the class is used without instances. The one piece of shared
 * mutable state is data_dir, which the spreadsheet builder reads for every image path.
 */
public class Report {
    
    /**
     * orders spectra rows by rank, then by peptide, then by descending score
     */
    public static class SpectraRankComparator implements Comparator<ArrayList<String>> {
        @Override
        public int compare(ArrayList<String> g1, ArrayList<String> g2) {
            // Rows are lists of strings, and the rank is parsed from index 9 on every comparison.
            // A row whose rank, or whose tie-breaking score at index 14, is not a number makes
            // Integer.valueOf or Double.valueOf throw NumberFormatException, which aborts the
            // sort. Rows need at least 15 entries for a full tie-break.
            int rank1 = Integer.valueOf(g1.get(9));
            int rank2 = Integer.valueOf(g2.get(9));
            if( rank1==rank2 ){
                String peptide1 = g1.get(2);
                String peptide2 = g2.get(2);
                // String.compareTo orders peptides by UTF-16 code unit, so upper-case letters sort
                // before lower-case ones. For example, "PEPK" comes before "pepk".
                int compare = peptide1.compareTo(peptide2);
                if( compare==0 ){
                    double score1 = Double.valueOf(g1.get(14));
                    double score2 = Double.valueOf(g2.get(14));
                    // The score comparison is reversed so that the highest score sorts first. For
                    // example, scores 12.5 and 9.0 under the same rank and peptide give -1,
                    // placing the 12.5 row ahead.
                    if( score1==score2 )
                        return( 0 );
                    if( score1>score2 )
                        return( -1 );
                    return( 1 );
                }
                return( compare );
            }
            // Ranks are compared with explicit branches rather than subtraction, so no overflow
            // can occur. For example, rank 1 against rank 2 returns -1, and the smaller rank sorts
            // first.
            if( rank1<rank2 )
                return( -1 );
            return( 1 );
        }
    }
    
    /**
     * Base folder for the image and database paths. Paths are joined with "/", which Java also
     * accepts on Windows. main sets it before the spreadsheet is built.
     */
    public static String data_dir = "";    

    /**
     * A plain record with public mutable fields and no behaviour. Whoever fills it sets each field
     * directly, and nothing in it checks ranges or consistency.
     */
    public static class ProteinRecord{
        public int rank;
        public int protein_number;
        public String description;
        public double logProbability, bestLogProbability;
        public double bestScore;
        public long numToIntensity;
        public int numSpectra, numUnique, numModifiers;
        public double coverage;
        public int numAminoAcids;
    }
    
    /**
     * Builds the whole workbook: Summary, Peptides, Protein Coverage, Extracted Ion Chromatograms,
     * and the pivot sheet. Returns false if plot images cannot be loaded, an image cannot be
     * added or the file cannot be written; otherwise returns true.
     */
    public static boolean createExcelSpreadsheet( 
            String outputFile,  
            SQLite.TableInfo ti_peptide, 
            SQLite.TableInfo ti_pivots,
            SQLite.TableInfo ti_colInfo, 
            SQLite.TableInfo ti_msfileInfo,
            SQLite.TableInfo ti_docInfo,
            SQLite.TableInfo ti_proteins ){
        // All four tables are fetched up front. The peptide table must have at least one row,
        // because the length of row 0 later sizes the width array and bounds every column loop for
        // both the Peptides and the pivot sheets.
        ArrayList<ArrayList<Object>> peptides = ti_peptide.getTable();
        ArrayList<ArrayList<Object>> col_info = ti_colInfo.getTable();
        ArrayList<String> col_name = ti_peptide.getColName();
        ArrayList<ArrayList<Object>> pivots = ti_pivots.getTable();
        
        System.out.print("creating output spreadsheet file...");
        XSSFWorkbook out_wb = new XSSFWorkbook();
        
        // map each column to a distinct (type, precision) format index
        System.out.println("\ncreating precision hmap..");
        // user_hmap maps a peptide column index to a position in h_vals. h_vals keeps each
        // distinct packed (type, precision) key once, in order of first appearance, so columns
        // sharing a key also share one cell style.
        HashMap<Integer,Integer>user_hmap = new HashMap<>();
        ArrayList<Integer> h_vals = new ArrayList<>();
        ArrayList<Integer> col_index = new ArrayList<>();
        
        for( int ii=1; ii<col_name.size(); ii++ ){ // skip the 'id' column
            String pep_col_name = col_name.get(ii);
            int jj;
            boolean found = false;
            // The search starts at 1, so ColumnInfo row 0 is never matched. Column names are
            // matched by exact, case-sensitive comparison against entry 1 of each ColumnInfo row.
            // On a miss the loop ends with jj equal to the list size, which is the index the
            // appended row then takes.
            for( jj=1; jj<col_info.size(); jj++ ){
                String colname = (String)col_info.get(jj).get(1);
                if( pep_col_name.compareTo(colname)==0 ){
                    found = true;
                    col_index.add(jj);
                    break;
                }
            }
            if( !found ){
                System.out.println( "column name='" + pep_col_name + "' not found in table");
                // An unmatched name gets a ColumnInfo row of its own at jj, headed by the name and
                // typed "unknown", so the column is written as text.
                col_info.add(new ArrayList<Object>(Arrays.asList(jj, pep_col_name, pep_col_name, "", "unknown", 0)));
                col_index.add(jj);
            }
            
            ArrayList<Object> coli_info = col_info.get(jj);
            String data_type = (String)coli_info.get(4);
            // Type codes come from the prefix of the ColumnInfo type string: 0 is text or unknown,
            // 1 is integer, 2 is decimal, 3 is scientific and 4 is anything else. Because
            // startsWith is used, a type such as "decimal(10)" still counts as decimal.
            int index=-1;
            if( data_type.startsWith("unknown") || data_type.startsWith("text") )
                index=0;
            else if( data_type.startsWith("integer") ){
                index=1;
            }
            else if( data_type.startsWith("decimal") ){
                index=2;
            }
            else if( data_type.startsWith("scientific") ){
                index=3;
            }
            else{
                index=4;
                System.out.println("unrecognized data type=" + data_type);
            }
            int significant_figures = (int)coli_info.get(5);
            // The type code goes in the bits above 8 and the precision in the low 7 bits. For
            // example, a decimal column with 3 significant figures packs to (2<<8)|3 = 515. A
            // precision of 130 keeps only 130&0x7F = 2.
            index = (index<<8) | (significant_figures&0x7F);
            int count;
            // contains and indexOf scan the list linearly. This is cheap because only a handful of
            // distinct keys are expected, and it keeps each key's position stable, which the style
            // array relies on.
            if( !h_vals.contains(index) ){
                count = h_vals.size();
                h_vals.add(index);
                System.out.println("  add ["+(h_vals.size()-1)+"] type=" +data_type + ", sig_digits=" + significant_figures );
            }
            else
                count = h_vals.indexOf(index);
            user_hmap.put(ii, count);
        }
        
        // create the xls formmaters
        XSSFDataFormat format = out_wb.createDataFormat();
        // Exactly one style is created per h_vals entry, in the same order, because every branch
        // advances scnt once. That keeps styles[k] matched to h_vals.get(k), and user_hmap values
        // index both arrays.
        XSSFCellStyle[] styles = new XSSFCellStyle[h_vals.size()+20];
        int scnt = 0;
        for( int ii=0; ii<h_vals.size(); ii++ ){
            int val = h_vals.get(ii);
            int significant_digits = (val&0x7F);
            int type = val>>8;
            // Scientific columns always take the first three characters of the zero string, giving
            // the format "0.000E+00" whatever the stored precision is. For example, 12345.678
            // displays as 1.235E+04.
            if( type==3 ){
                String format_str = "00000000000";
                styles[scnt] = out_wb.createCellStyle();
                styles[scnt].setAlignment(CellStyle.ALIGN_LEFT);
                styles[scnt].setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
                styles[scnt++].setDataFormat( format.getFormat("0." + (format_str.substring(0,3)) + "E+00") );
            }
            else if( type==0 ){ // string
                styles[scnt]= out_wb.createCellStyle();
                styles[scnt].setAlignment(CellStyle.ALIGN_LEFT);
                styles[scnt++].setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            }
            else if( type==1 ){ // integer
                styles[scnt]= out_wb.createCellStyle();
                styles[scnt].setAlignment(CellStyle.ALIGN_RIGHT);
                styles[scnt++].setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            }
            else{
                // Decimal columns, and the unrecognised type 4 as well, get "#0." followed by as
                // many zeros as the precision. For example, 2 gives "#0.00", so 3.14159 shows as
                // 3.14. The substring allows at most 11 zeros, since a larger count is longer than
                // the zero string.
                String format_str = "#0.";
                styles[scnt]= out_wb.createCellStyle();
                styles[scnt].setAlignment(CellStyle.ALIGN_RIGHT);
                styles[scnt].setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
                styles[scnt++].setDataFormat( format.getFormat( format_str + "00000000000".substring(0,significant_digits) ));
            }
        }

        
        // load in all the RawData images into an array for
        // use by different sheets
        int[] widths = new int[3];
        int[] heights = new int[3];
        ArrayList<String> plot_names = new ArrayList<>();
        ImageReader imr = new ImageReader();        
        // Images are loaded before any sheet is filled, and the loader fills the three-slot widths
        // and heights arrays and the plot_names list. If it fails, the method returns false before
        // anything has been written to disk.
        if( !imr.loadImagePlots( data_dir, out_wb, widths, heights, plot_names) )
            return false;
        
        
        // formatters
        XSSFCellStyle white_left = out_wb.createCellStyle();
        white_left.setAlignment(CellStyle.ALIGN_LEFT);
        white_left.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        
        XSSFCellStyle white_right = out_wb.createCellStyle();
        white_right.setAlignment(CellStyle.ALIGN_RIGHT);
        white_right.setVerticalAlignment( CellStyle.VERTICAL_BOTTOM);

        XSSFCellStyle white_wrap = out_wb.createCellStyle();
        white_wrap.setWrapText(true);

        XSSFCellStyle white_wrap_RB = out_wb.createCellStyle();
        white_wrap_RB.setWrapText(true);
        white_wrap_RB.setBorderRight( CellStyle.BORDER_THICK);
        
        XSSFCellStyle white_wrap_TB = out_wb.createCellStyle();
        white_wrap_TB.setWrapText(true);
        white_wrap_TB.setBorderTop( CellStyle.BORDER_THICK);
        
        XSSFCellStyle white_wrap_BB = out_wb.createCellStyle();
        white_wrap_BB.setWrapText(true);
        white_wrap_BB.setBorderBottom( CellStyle.BORDER_THICK);
        
        XSSFCellStyle white_wrap_thin_LB = out_wb.createCellStyle();
        white_wrap_thin_LB.setWrapText(true);
        white_wrap_thin_LB.setBorderLeft( CellStyle.BORDER_THIN);
        white_wrap_thin_LB.setBorderBottom( CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_wrap_thin_BB = out_wb.createCellStyle();
        white_wrap_thin_BB.setWrapText(true);
        white_wrap_thin_BB.setBorderBottom( CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_wrap_thin_CBB = out_wb.createCellStyle();
        white_wrap_thin_CBB.setWrapText(true);
        white_wrap_thin_CBB.setAlignment(CellStyle.ALIGN_CENTER);
        white_wrap_thin_CBB.setBorderBottom( CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_wrap_thin_CBB_YH = out_wb.createCellStyle();
        white_wrap_thin_CBB_YH.setWrapText(true);
        white_wrap_thin_CBB_YH.setAlignment(CellStyle.ALIGN_CENTER);
        white_wrap_thin_CBB_YH.setBorderBottom( CellStyle.BORDER_THIN);
        // In POI a fill colour only shows once a fill pattern is set. For that reason every
        // colour-filled style here also sets SOLID_FOREGROUND.
        white_wrap_thin_CBB_YH.setFillForegroundColor( new XSSFColor(new Color(255,255,128)));
        white_wrap_thin_CBB_YH.setFillPattern( CellStyle.SOLID_FOREGROUND);
        
        XSSFCellStyle white_wrap_thin_CBB_YH2 = out_wb.createCellStyle();
        white_wrap_thin_CBB_YH2.setWrapText(true);
        white_wrap_thin_CBB_YH2.setAlignment(CellStyle.ALIGN_CENTER);
        white_wrap_thin_CBB_YH2.setBorderBottom( CellStyle.BORDER_THIN);
        white_wrap_thin_CBB_YH2.setFillForegroundColor( new XSSFColor(new Color(255,255,192)));
        white_wrap_thin_CBB_YH2.setFillPattern( CellStyle.SOLID_FOREGROUND);
        
        XSSFCellStyle white_wrap_RBB = out_wb.createCellStyle();
        white_wrap_RBB.setWrapText(true);
        white_wrap_RBB.setBorderRight(CellStyle.BORDER_THICK);
        white_wrap_RBB.setBorderBottom(CellStyle.BORDER_THICK);
        
        XSSFCellStyle white_wrap_LBB = out_wb.createCellStyle();
        white_wrap_LBB.setWrapText(true);
        white_wrap_LBB.setBorderLeft(CellStyle.BORDER_THICK);
        white_wrap_LBB.setBorderBottom(CellStyle.BORDER_THICK);

        XSSFCellStyle white_wrap_RBBC = out_wb.createCellStyle();
        white_wrap_RBBC.setWrapText(true);
        white_wrap_RBBC.setAlignment(CellStyle.ALIGN_CENTER);
        white_wrap_RBBC.setBorderRight(CellStyle.BORDER_THICK);
        white_wrap_RBBC.setBorderBottom(CellStyle.BORDER_THICK);

        XSSFCellStyle white_wrap_RTBB = out_wb.createCellStyle();
        white_wrap_RTBB.setWrapText(true);
        white_wrap_RTBB.setBorderRight(CellStyle.BORDER_THICK);
        white_wrap_RTBB.setBorderTop(CellStyle.BORDER_THICK);
        white_wrap_RTBB.setBorderBottom(CellStyle.BORDER_THICK);
        
        XSSFCellStyle white_wrap_LTBB = out_wb.createCellStyle();
        white_wrap_LTBB.setWrapText(true);
        white_wrap_LTBB.setBorderLeft(CellStyle.BORDER_THICK);
        white_wrap_LTBB.setBorderTop(CellStyle.BORDER_THICK);
        white_wrap_LTBB.setBorderBottom(CellStyle.BORDER_THICK);

        XSSFCellStyle white_style = out_wb.createCellStyle();
        white_style.setAlignment(CellStyle.ALIGN_CENTER);
        white_style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        
        XSSFCellStyle light_green_fill = out_wb.createCellStyle();
        light_green_fill.setAlignment(CellStyle.ALIGN_CENTER);
        light_green_fill.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        light_green_fill.setFillForegroundColor(new XSSFColor(new Color(200,255,200)));
        light_green_fill.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle light_cyan_fill = out_wb.createCellStyle();
        light_cyan_fill.setAlignment(CellStyle.ALIGN_CENTER);
        light_cyan_fill.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        light_cyan_fill.setFillForegroundColor(new XSSFColor(new Color(200,255,255)));
        light_cyan_fill.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle light_grey_fill = out_wb.createCellStyle();
        light_grey_fill.setAlignment(CellStyle.ALIGN_LEFT);
        light_grey_fill.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        light_grey_fill.setFillForegroundColor(new XSSFColor(new Color(244,244,244)));
        light_grey_fill.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle light_grey_fill_center = out_wb.createCellStyle();
        light_grey_fill_center.setAlignment(CellStyle.ALIGN_CENTER);
        light_grey_fill_center.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        light_grey_fill_center.setFillForegroundColor(new XSSFColor(new Color(244,244,244)));
        light_grey_fill_center.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle light_cyan_fill_bbbb = out_wb.createCellStyle();
        light_cyan_fill_bbbb.setAlignment(CellStyle.ALIGN_CENTER);
        light_cyan_fill_bbbb.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        light_cyan_fill_bbbb.setBorderLeft(CellStyle.BORDER_THIN);
        light_cyan_fill_bbbb.setBorderRight(CellStyle.BORDER_THIN);
        light_cyan_fill_bbbb.setBorderTop(CellStyle.BORDER_THIN);
        light_cyan_fill_bbbb.setBorderBottom(CellStyle.BORDER_THIN);
        light_cyan_fill_bbbb.setFillForegroundColor(new XSSFColor(new Color(200,255,255)));
        light_cyan_fill_bbbb.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle light_cyan_fill_bbbb_light = out_wb.createCellStyle();
        light_cyan_fill_bbbb_light.setAlignment(CellStyle.ALIGN_CENTER);
        light_cyan_fill_bbbb_light.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        light_cyan_fill_bbbb_light.setBorderLeft(CellStyle.BORDER_THIN);
        light_cyan_fill_bbbb_light.setBorderRight(CellStyle.BORDER_THIN);
        light_cyan_fill_bbbb_light.setBorderTop(CellStyle.BORDER_THIN);
        light_cyan_fill_bbbb_light.setBorderBottom(CellStyle.BORDER_THIN);
        light_cyan_fill_bbbb_light.setFillForegroundColor(new XSSFColor(new Color(255,255,200)));
        light_cyan_fill_bbbb_light.setFillPattern(CellStyle.SOLID_FOREGROUND);
        
        XSSFCellStyle white_bbbb = out_wb.createCellStyle();
        white_bbbb.setAlignment(CellStyle.ALIGN_CENTER);
        white_bbbb.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_bbbb.setBorderLeft(CellStyle.BORDER_THIN);
        white_bbbb.setBorderRight(CellStyle.BORDER_THIN);
        white_bbbb.setBorderTop(CellStyle.BORDER_THIN);
        white_bbbb.setBorderBottom(CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_center_BB = out_wb.createCellStyle();
        white_center_BB.setAlignment(CellStyle.ALIGN_CENTER);
        white_center_BB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_center_BB.setBorderBottom(CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_left_yellow = out_wb.createCellStyle();
        white_left_yellow.setAlignment(CellStyle.ALIGN_LEFT);
        white_left_yellow.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_left_yellow.setFillForegroundColor(new XSSFColor(new Color(255,255,128)));
        white_left_yellow.setFillPattern(CellStyle.SOLID_FOREGROUND);
        
        XSSFCellStyle white_left_yellow_thin_BB = out_wb.createCellStyle();
        white_left_yellow_thin_BB.setAlignment(CellStyle.ALIGN_LEFT);
        white_left_yellow_thin_BB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_left_yellow_thin_BB.setFillForegroundColor(new XSSFColor(new Color(255,255,128)));
        white_left_yellow_thin_BB.setFillPattern(CellStyle.SOLID_FOREGROUND);
        white_left_yellow_thin_BB.setBorderBottom(CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_left_green = out_wb.createCellStyle();
        white_left_green.setAlignment(CellStyle.ALIGN_LEFT);
        white_left_green.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_left_green.setFillForegroundColor(new XSSFColor(new Color(128,255,128)));
        white_left_green.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle white_left_thin_BB = out_wb.createCellStyle();
        white_left_thin_BB.setAlignment(CellStyle.ALIGN_LEFT);
        white_left_thin_BB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_left_thin_BB.setBorderBottom(CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_right1 = out_wb.createCellStyle();
        white_right1.setAlignment(CellStyle.ALIGN_RIGHT);
        white_right1.setVerticalAlignment( CellStyle.VERTICAL_BOTTOM);
        white_right1.setDataFormat(format.getFormat("0.0"));

        XSSFCellStyle white_right2 = out_wb.createCellStyle();
        white_right2.setAlignment(CellStyle.ALIGN_RIGHT);
        white_right2.setVerticalAlignment( CellStyle.VERTICAL_BOTTOM);
        white_right2.setDataFormat(format.getFormat("0.00"));
        
        XSSFCellStyle white_right3 = out_wb.createCellStyle();
        white_right3.setAlignment(CellStyle.ALIGN_RIGHT);
        white_right3.setVerticalAlignment( CellStyle.VERTICAL_BOTTOM);
        white_right3.setDataFormat(format.getFormat("0.000"));

        XSSFCellStyle white_right_thin_BB = out_wb.createCellStyle();
        white_right_thin_BB.setAlignment(CellStyle.ALIGN_RIGHT);
        white_right_thin_BB.setVerticalAlignment( CellStyle.VERTICAL_BOTTOM);
        white_right_thin_BB.setBorderBottom(CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_right_thin_LB = out_wb.createCellStyle();
        white_right_thin_LB.setAlignment(CellStyle.ALIGN_RIGHT);
        white_right_thin_LB.setVerticalAlignment( CellStyle.VERTICAL_BOTTOM);
        white_right_thin_LB.setBorderLeft(CellStyle.BORDER_THIN);
        white_right_thin_LB.setBorderBottom(CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_right_thin_LL = out_wb.createCellStyle();
        white_right_thin_LL.setAlignment(CellStyle.ALIGN_RIGHT);
        white_right_thin_LL.setVerticalAlignment( CellStyle.VERTICAL_BOTTOM);
        white_right_thin_LL.setBorderLeft(CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_LB = out_wb.createCellStyle();
        white_LB.setAlignment(CellStyle.ALIGN_CENTER);
        white_LB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_LB.setBorderLeft(CellStyle.BORDER_THICK);

        XSSFCellStyle white_RB = out_wb.createCellStyle();
        white_RB.setAlignment(CellStyle.ALIGN_CENTER);
        white_RB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_RB.setBorderRight(CellStyle.BORDER_THICK);

        XSSFCellStyle white_TB = out_wb.createCellStyle();
        white_TB.setAlignment(CellStyle.ALIGN_CENTER);
        white_TB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_TB.setBorderTop(CellStyle.BORDER_THICK);

        XSSFCellStyle white_BB = out_wb.createCellStyle();
        white_BB.setAlignment(CellStyle.ALIGN_CENTER);
        white_BB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_BB.setBorderBottom(CellStyle.BORDER_THICK);

        XSSFCellStyle heading_BB = out_wb.createCellStyle();
        heading_BB.setWrapText(true);
        heading_BB.setAlignment(CellStyle.ALIGN_CENTER);
        heading_BB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        heading_BB.setBorderLeft(CellStyle.BORDER_THIN);
        heading_BB.setBorderRight(CellStyle.BORDER_THIN);
        heading_BB.setBorderBottom(CellStyle.BORDER_THICK);
        heading_BB.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        heading_BB.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle white_thin_BB = out_wb.createCellStyle();
        white_thin_BB.setAlignment(CellStyle.ALIGN_CENTER);
        white_thin_BB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_thin_BB.setBorderBottom(CellStyle.BORDER_THIN);
        
        XSSFCellStyle white_BTB = out_wb.createCellStyle();
        white_BTB.setAlignment(CellStyle.ALIGN_CENTER);
        white_BTB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_BTB.setBorderTop(CellStyle.BORDER_THICK);
        white_BTB.setBorderBottom(CellStyle.BORDER_THICK);
        
        XSSFCellStyle white_LBB = out_wb.createCellStyle();
        white_LBB.setAlignment(CellStyle.ALIGN_CENTER);
        white_LBB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_LBB.setBorderLeft(CellStyle.BORDER_THICK);
        white_LBB.setBorderBottom(CellStyle.BORDER_THICK);
        
        XSSFCellStyle white_RBB = out_wb.createCellStyle();
        white_RBB.setAlignment(CellStyle.ALIGN_CENTER);
        white_RBB.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_RBB.setBorderRight(CellStyle.BORDER_THICK);
        white_RBB.setBorderBottom(CellStyle.BORDER_THICK);
        
        XSSFCellStyle yellow_fill_style = out_wb.createCellStyle();
        yellow_fill_style.setFillForegroundColor(new XSSFColor(new Color( 255,255,64)));
        yellow_fill_style.setFillPattern( CellStyle.SOLID_FOREGROUND);
        yellow_fill_style.setAlignment(CellStyle.ALIGN_CENTER);
        yellow_fill_style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        // Fonts are workbook objects too. This red font is attached to a single style, and the
        // blue bold fonts below are likewise created once and reused.
        XSSFFont font = out_wb.createFont();        
        font.setColor(new XSSFColor(Color.red));
        yellow_fill_style.setFont( font );
        
        XSSFCellStyle blue_style = out_wb.createCellStyle();
        blue_style.setFillForegroundColor(new XSSFColor(new Color( 128,255,255)));
        blue_style.setFillPattern( CellStyle.SOLID_FOREGROUND);
        blue_style.setAlignment(CellStyle.ALIGN_CENTER);
        blue_style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);

        XSSFCellStyle white_left_glow = out_wb.createCellStyle();
        white_left_glow.setAlignment(CellStyle.ALIGN_LEFT);
        white_left_glow.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_left_glow.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        white_left_glow.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle white_right_glow = out_wb.createCellStyle();
        white_right_glow.setAlignment(CellStyle.ALIGN_RIGHT);
        white_right_glow.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_right_glow.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        white_right_glow.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle white_wrap_glow = out_wb.createCellStyle();
        white_wrap_glow.setWrapText(true);
        white_wrap_glow.setAlignment(CellStyle.ALIGN_CENTER);
        white_wrap_glow.setBorderBottom(CellStyle.BORDER_THIN);
        white_wrap_glow.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        white_wrap_glow.setFillPattern(CellStyle.SOLID_FOREGROUND);

        XSSFCellStyle white_left_glow_bold = out_wb.createCellStyle();
        white_left_glow_bold.setAlignment(CellStyle.ALIGN_LEFT);
        white_left_glow_bold.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        white_left_glow_bold.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        white_left_glow_bold.setFillPattern(CellStyle.SOLID_FOREGROUND);
        XSSFFont bold_font = out_wb.createFont();
        bold_font.setBold(true);
        bold_font.setColor(new XSSFColor(Color.blue));
        white_left_glow_bold.setFont(bold_font);

        XSSFCellStyle white_left_top = out_wb.createCellStyle();
        white_left_top.setAlignment(CellStyle.ALIGN_LEFT);
        white_left_top.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        
        XSSFCellStyle white_left_bold16 = out_wb.createCellStyle();
        white_left_bold16.setAlignment(CellStyle.ALIGN_LEFT);
        white_left_bold16.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        XSSFFont bold16_font = out_wb.createFont();
        bold16_font.setFontHeightInPoints((short) 16);
        bold16_font.setBold(true);
        bold16_font.setColor(new XSSFColor(Color.blue));
        white_left_bold16.setFont(bold16_font);

        XSSFCellStyle light_grey_fill_bold16 = out_wb.createCellStyle();
        light_grey_fill_bold16.setAlignment(CellStyle.ALIGN_CENTER);
        light_grey_fill_bold16.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        light_grey_fill_bold16.setFillForegroundColor(new XSSFColor(new Color(210,210,210)));
        light_grey_fill_bold16.setFillPattern(CellStyle.SOLID_FOREGROUND);
        light_grey_fill_bold16.setFont(bold16_font);
        
        // create the summary sheet
        XSSFSheet summary_sheet = out_wb.createSheet("Summary");
        String export_of = "Feature not yet available";
        String creation_time = "NA";
        String analyst_name = "NA";
        String org_name = "NA";
        String mod_filter = "NA";
        // The key/value map is built from the Key and Value columns before the five lookups. Each
        // lookup passes the current placeholder as its first argument, alongside the key to find.
        ti_docInfo.makeKeyValueMap("Key", "Value" );
        export_of = ti_docInfo.keyValue(export_of, "DocumentFilePath");
        creation_time = ti_docInfo.keyValue(creation_time, "ExportCreationTime");
        analyst_name = ti_docInfo.keyValue(analyst_name, "User");
        org_name = ti_docInfo.keyValue(org_name, "Organization");
        mod_filter = ti_docInfo.keyValue(mod_filter, "Filters:Modifications");
        
        ArrayList<String> data_files = new ArrayList<String>();
        ArrayList<String> protein_sequences = new ArrayList<String>();
        ArrayList<String> protein_accession = new ArrayList<String>();
        ArrayList<String> ms2_search = new ArrayList<String>();
        ArrayList<String> modification_filters = new ArrayList<String>();
        modification_filters.add(mod_filter);
        
        // Accessions and sequences are added in the same loop, so the two lists stay parallel and
        // index ii refers to the same protein in both.
        for( int i=0; i<ti_proteins.row_size(); i++ ){
            protein_accession.add((String)ti_proteins.get(i, "AccessionName"));
            protein_sequences.add((String)ti_proteins.get(i, "Sequence"));
        }
        
        for( int i=0; i<ti_msfileInfo.row_size(); i++ ){
            String filepath = (String)ti_msfileInfo.get(i, "Path");
            String filetype = (String)ti_msfileInfo.get(i, "Type");
            // String.matches with a pattern that has no special characters tests for the whole
            // string equal to "MS". Any other type, including "MS2", goes to the MS2 search list.
            if( filetype.matches("MS") )
                data_files.add(filepath);
            else
                ms2_search.add(filepath);
        }
 
        // format summary sheet
        int irow = 4;
        // Row budget: 4 leading rows, 16 for labels and spacers, one per data file and MS2 search,
        // and two per protein. For example, 2 data files, 1 search and 1 protein give 4+16+2+1+2 =
        // 25 rows.
        int num_lines = irow + 16 + data_files.size() + ms2_search.size() + (protein_sequences.size()*2);
        summary_sheet.setColumnWidth( 0, 1000 );
        summary_sheet.setColumnWidth( 3, 1000 );
        summary_sheet.setColumnWidth( 2, 30000);
        // Every row up to the budget is pre-created with grey cells in columns 0 to 3. This lets
        // the code below use getRow and simply overwrite cells with createCell.
        for( int ii=0; ii<num_lines; ii++ ){
            XSSFRow outRow= summary_sheet.createRow(ii);
            for( int jj=0; jj<4; jj++ ){
                // Row 3, column 2 is left without a cell while the rest of the grid is filled.
                if( ii==3 && jj==2 )
                    continue;
                XSSFCell outCell = outRow.createCell(jj);
                outCell.setCellType(Cell.CELL_TYPE_STRING);
                outCell.setCellStyle(light_grey_fill);
                outCell.setCellValue("");
            }
        }
        
        // irow advances after each use. An extra irow++ with no row written leaves a grey spacer
        // row between sections.
        irow = 4;
        XSSFRow outRow = summary_sheet.getRow( irow++ );
        XSSFCell outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Export of:");
        outCell = outRow.createCell(2);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( export_of );
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Creation time:");
        outCell = outRow.createCell(2);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( creation_time );
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Created by:");
        outCell = outRow.createCell(2);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( analyst_name + ", " + org_name );
        irow++;
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Data_files:");
        // The first data file shares the label row, and each further file gets its own row below
        // it in column 2. With no data files, the label row has no column-2 value written.
        if( data_files.size() > 0 ){
            outCell = outRow.createCell(2);
            outCell.setCellStyle( white_left );
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellValue( data_files.get(0) );
        }
        for( int ii=1; ii<data_files.size(); ii++ ){
            outRow = summary_sheet.getRow( irow++ );
            outCell = outRow.createCell(2);
            outCell.setCellStyle( white_left );
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellValue( data_files.get(ii) );
        }
        irow++;
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "The protein sequence(s):");
        for( int ii=0; ii<protein_sequences.size(); ii++ ){
            outRow = summary_sheet.getRow( irow++ );
            outCell = outRow.createCell(1);
            outCell.setCellStyle( white_left_top );
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellValue( "     " + protein_accession.get(ii) + ":" );
            outCell = outRow.createCell(2);
            outCell.setCellStyle( white_wrap );
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellValue( protein_sequences.get(ii));
        }
        irow++;
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "MS2 search:");
        if( ms2_search.size() > 0 ){
            outCell = outRow.createCell(2);
            outCell.setCellStyle( white_left );
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellValue( ms2_search.get(0));
        }
        for( int ii=1; ii<ms2_search.size(); ii++ ){
            outRow = summary_sheet.getRow( irow++ );
            outCell = outRow.createCell(2);
            outCell.setCellStyle( white_left );
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellValue( ms2_search.get(ii));
        }
        irow++;
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Modification filters:");
        // mods_str is declared outside this block because the Protein Coverage sheet reuses it.
        // modification_filters always holds exactly the one DocumentInfo value, so the joining
        // loop adds nothing.
        String mods_str = "";
         if( modification_filters.size() > 0 ){
             mods_str = modification_filters.get(0);
             for( int ii=1; ii<modification_filters.size(); ii++ )
                 mods_str += ("; " + modification_filters.get(ii));
            outCell = outRow.createCell(2);
            outCell.setCellStyle( white_left );
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellValue(mods_str);
       }
        irow++;
         
        // tabs
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "TABS");
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Summary");
        outCell = outRow.createCell(2);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Overview of source files and analysis");
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Peptides");
        outCell = outRow.createCell(2);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Table of Peptides along with identified mass and modification type");
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Protein Coverage");
        outCell = outRow.createCell(2);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Protein coverage modfication type, showing peptides identified (green) and modification site (red)");
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Chromatograms");
        outCell = outRow.createCell(2);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Thumbnail XIC plots showing integrations of modified forms (top) relative to wildtop (bottom)");
        
        outRow = summary_sheet.getRow( irow++ );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Pivot report");
        outCell = outRow.createCell(2);
        outCell.setCellStyle( white_left );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Summary table comparing modified peptides across samples");
        // Column 1 is auto-sized after all labels are written but before the 16-point title goes
        // into row 3. As a result the title's width does not widen the label column.
        summary_sheet.autoSizeColumn(1);

        outRow = summary_sheet.getRow( 3 );
        outCell = outRow.createCell(1);
        outCell.setCellStyle( white_left_bold16 );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellValue( "Protein coverage export by Protein Metrics Inc.");
        
        AddDimensionedImage adi = new AddDimensionedImage();
        try{
            // The banner is anchored at column 2, row 1, sized at one fifth of the first loaded
            // width and height. Any exception here makes the whole method return false, and no
            // file is written.
            adi.addImageToSheet( 2, 1, summary_sheet, summary_sheet.createDrawingPatriarch(), (new File( data_dir + "/others/pmi-banner.png" )).toURI().toURL(), widths[0]/5, heights[0]/5, 3);
        } catch (Exception e) {System.out.println("can't add dimentioned image"); return (false);}
 
        
        // create the peptide sheet
        XSSFSheet outSheet = out_wb.createSheet("Peptides");
        outSheet.setZoom( 85, 100 );
        // col_widths records, per column, the longest text written, or 88888 for scientific
        // columns that received a number. The arrays stay zero for columns that only ever received
        // empty or unusable values, and this drives the hiding below.
        int[] col_widths = new int[peptides.get(0).size()];
        
        for( int ii=0; ii<peptides.size(); ii++ ){
            ArrayList<Object> peptide_i = peptides.get(ii);
            // Data starts on row 1 because row 0 is reserved for the heading, which is written
            // after the columns are sized.
            outRow = outSheet.createRow( ii+1 );
            outCell = outRow.createCell(0);
            outCell.setCellType( Cell.CELL_TYPE_NUMERIC);
            outCell.setCellStyle(white_right);
            // The id in column 0 must be an Integer, since the cast unboxes it and any other type
            // throws ClassCastException.
            outCell.setCellValue( (int)peptide_i.get(0) ); // write ID
            for( int jj=1; jj<peptides.get(0).size(); jj++ ){
                outCell = outRow.createCell(jj);
                Object obj = peptide_i.get(jj);
                // Null becomes an empty string, so the String checks below treat a null like an
                // empty value. In numeric columns both are written as 0.0.
                if( obj==null )
                    obj = "";
                // user_hmap has keys only for 1 up to the column-name count minus one, so a row
                // longer than the column list would unbox a null here and throw.
                int hval = user_hmap.get(jj);
                int val = h_vals.get(hval);
                int type = val>>8;
                outCell.setCellStyle(styles[hval]);

                // A non-empty string in a numeric column leaves the cell numeric but without a
                // value. Only an empty string becomes 0.0.
                if( type==3 ){ // scientific notation number
                    outCell.setCellType( Cell.CELL_TYPE_NUMERIC); // check if is an empty cell
                    if( obj instanceof String ){
                        if( ((String)obj).length()==0 )
                            outCell.setCellValue( 0.0 );
                    }
                    else {
                        try{
                            outCell.setCellValue( (double)obj );
                        }catch(ClassCastException e){}
                        // 88888 only marks the column as holding scientific numbers. It is later
                        // read as a request for a minimum width of 2800 units.
                        if( col_widths[jj]<8 ) col_widths[jj] = 88888;
                    }
                }
                
                else if( type==4 ){ // unknown type
                    outCell.setCellType( Cell.CELL_TYPE_STRING);
                    outCell.setCellValue("");
                }
                
                else if( type==0 ){ // STRING type
                    outCell.setCellType( Cell.CELL_TYPE_STRING);
                    try{
                        String str = obj.toString();
                        outCell.setCellValue(str);
                        // Width is tracked by character count of the text, and it is used only to
                        // decide hiding and that minimum width. The real width comes from
                        // autoSizeColumn.
                        if( col_widths[jj]<str.length() ) col_widths[jj] = str.length();
                    }catch(ClassCastException e){}
                }
                else if( type==1 ){ // integer data
                    outCell.setCellType( Cell.CELL_TYPE_NUMERIC);
                    if( obj instanceof String ){
                        if( ((String)obj).length()==0 )
                            outCell.setCellValue( 0.0 );
                    }
                    else try{
                        String str = "";
                        // The cast to int unboxes an Integer, so a Long or Double stored in an
                        // integer column throws ClassCastException. The catch then leaves the cell
                        // without a value and skips the width update.
                        outCell.setCellValue( (int)obj );
                        str = obj.toString();
                        if( col_widths[jj]<str.length() ) col_widths[jj] = str.length();
                    }catch(ClassCastException e){}
                }
                else if( type==2 ){ // decimal numbers
                    outCell.setCellType( Cell.CELL_TYPE_NUMERIC);
                    if( obj instanceof String ){
                        if( ((String)obj).length()==0 )
                            outCell.setCellValue( 0.0 );
                    }
                    else try{
                        String str = "";
                        // The cast to double unboxes only a Double here, so an Integer in a
                        // decimal column leaves the cell without a value. The pivot loop below
                        // converts Integer explicitly instead.
                        outCell.setCellValue( (double)obj );
                        str = obj.toString();
                        if( col_widths[jj]<str.length() ) col_widths[jj] = str.length();
                    }catch(ClassCastException e){}
                }
            }
        }
        outSheet.autoSizeColumn(0);
        for( int ii=1; ii<=peptides.get(0).size(); ii++ ){
            // Columns 1 to size-2 whose recorded width is still 0 are hidden. The last data column
            // and the one after it are always auto-sized instead. Because ii < size-1 is tested
            // before col_widths[ii], the array is never read at index size.
            if(  ii>0 && ii<(peptides.get(0).size()-1) && col_widths[ii]==0 )
                outSheet.setColumnHidden(ii, true);
            else    
                outSheet.autoSizeColumn(ii);
        }
        // POI widths are in 1/256ths of a character, so 1000 is about 4 characters and 2800 about
        // 11. Every column is raised to at least 1000, and marked scientific columns to at least
        // 2800.
        for( int ii=0; ii<=peptides.get(0).size(); ii++ ){
            if(  outSheet.getColumnWidth(ii)<1000 )
                outSheet.setColumnWidth(ii, 1000 );
            if(  ii>0 && ii<(peptides.get(0).size()-1) && col_widths[ii]==88888 && outSheet.getColumnWidth(ii)<2800 )
                outSheet.setColumnWidth(ii, 2800 );
        }
        // The heading row is created last, so autoSizeColumn above measured only the data.
        // heading_BB wraps text, so long headings wrap instead of widening columns.
        outRow = outSheet.createRow(0);
        outCell = outRow.createCell(0);
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellStyle(heading_BB);
        outCell.setCellValue( "id" );
        for( int ii=1; ii<peptides.get(0).size(); ii++ ){
            // Heading text comes from column 2 of the matching ColumnInfo row. col_index holds one
            // entry per peptide column, so positions line up with peptide columns.
            int val = col_index.get(ii-1);
            Object coli_info = col_info.get(val).get(2);
            outCell = outRow.createCell(ii);
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellStyle(heading_BB);
            outCell.setCellValue( (String)coli_info );
        }
        // Freezing one column and one row keeps the id column and the heading row in view while
        // scrolling.
        outSheet.createFreezePane(1, 1, 1, 1 );
        
        
        // create the Protein Coverage sheet
        XSSFSheet coverage_sheet = out_wb.createSheet("Protein Coverage");
        coverage_sheet.setColumnWidth( 0, 1000 );
        coverage_sheet.setColumnWidth( 2, 1000 );
        for( int ii=0; ii<7; ii++ ){
            outRow = coverage_sheet.createRow( ii );
            for( int jj=0; jj<3; jj++ ){
                outCell = outRow.createCell(jj);
                outCell.setCellType( Cell.CELL_TYPE_STRING);
                if( ii==1 && jj==1 )
                    outCell.setCellStyle( light_grey_fill );
                else if( ii==3 && jj==1 )
                    outCell.setCellStyle( white_bbbb ); // box border under header
                else
                    outCell.setCellStyle( light_grey_fill );
                outCell.setCellValue( "" );
             }
        }
        
        // re-fill cell with modification information
        outCell = coverage_sheet.getRow(3).getCell(1);
        outCell.setCellStyle( white_wrap );
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        // For example, one protein P1 with sequence MKV gives three lines: the filter line, the
        // sequence heading, and "   P1:     MKV". A line break goes between proteins but not after
        // the last one.
        String title_mod_str = "  Modification filters:       " + mods_str  + "\n";
        title_mod_str += "  The protein sequence(s):" + "\n";
        for( int ii=0; ii<protein_sequences.size(); ii++ ){
            title_mod_str += "   " + protein_accession.get(ii) + ":";
            title_mod_str += ("     " + protein_sequences.get(ii));
            if( ii<(protein_sequences.size()-1) )
                title_mod_str += "\n";
        }
        outCell.setCellValue( title_mod_str );
        
        // banner image
        adi = new AddDimensionedImage();
        try{
            // The banner and the coverage image are both added to the sheet's drawing. In XSSF,
            // createDrawingPatriarch returns the existing drawing once one exists, so repeated
            // calls add to the same drawing.
            adi.addImageToSheet( 1, 1, coverage_sheet, coverage_sheet.createDrawingPatriarch(), (new File( data_dir + "/others/pmi-banner.png" )).toURI().toURL(), widths[0]/5, heights[0]/5, 3);
        } catch (Exception e) {System.out.println("can't add dimentioned image"); return (false);}
 

        // Protein coverage
        try{
            // The coverage image goes in column 1, row 5, at one fifth of the second loaded size.
            // The doubles 5.0 keep the fraction, where the banner's integer division drops it.
            adi.addImageToSheet( 1, 5, coverage_sheet, coverage_sheet.createDrawingPatriarch(), (new File( data_dir + "/protein_coverage/prot_coverage.png" )).toURI().toURL(), widths[1]/5.0, heights[1]/5.0, 3);
        } catch (Exception e) {System.out.println("can't add dimentioned image"); return (false);}
 
        // Graph sheet created
        XSSFSheet chromatogram_sheet = out_wb.createSheet("Extracted Ion Chromatograms");
        // This is a ceiling division. For example, 7 plots give 7/3 = 2, and since 2*3 < 7 the
        // count becomes 3 rows.
        int max_row = plot_names.size()/3; // three plots per row
        if( max_row*3<plot_names.size() )
            max_row++;
        // Even columns 0, 2, 4 and 6 are narrow gutters, and the odd columns 1, 3 and 5 hold the
        // three plots of each row.
        chromatogram_sheet.setColumnWidth( 0, 1000 );
        chromatogram_sheet.setColumnWidth( 2, 1000 );
        chromatogram_sheet.setColumnWidth( 4, 1000 );
        chromatogram_sheet.setColumnWidth( 6, 1000 );
        int cnt=0;
        for( int ii=0; ii<3; ii++ ){ // add empty rows at the top
            outRow = chromatogram_sheet.createRow( ii );
            for( int jj=0; jj<7; jj++ ){
                outCell = outRow.createCell(jj);
                outCell.setCellType( Cell.CELL_TYPE_STRING);
                outCell.setCellStyle( light_grey_fill );
                outCell.setCellValue( "" );
             }
        }
        for( int ii=0; ii<max_row; ii++ ){
            // Each plot row uses two sheet rows. Row 2*ii+3 holds the image and row 2*ii+4 holds
            // the names. The first three rows form the header band.
            outRow = chromatogram_sheet.createRow( 2*ii+3 );
            // add plot row box
            for( int jj=0; jj<7; jj++ ){
                outCell = outRow.createCell(jj);
                outCell.setCellType( Cell.CELL_TYPE_STRING);
                // Odd columns get the bordered box on every plot row except the last one, which
                // keeps the grey style.
                if( (jj%2)==1 && ii<max_row-1 )// use border box
                    outCell.setCellStyle( white_bbbb );
                else
                    outCell.setCellStyle( light_grey_fill );
                outCell.setCellValue( "" );
             }
            outRow = chromatogram_sheet.createRow( 2*ii+4 );
            // add plot name row
            for( int jj=0; jj<7; jj++ ){
                outCell = outRow.createCell(jj);
                outCell.setCellType( Cell.CELL_TYPE_STRING);
                outCell.setCellStyle( light_grey_fill_center );
                // Names are handed out in order to columns 1, 3 and 5 until the list runs out.
                // Plot k therefore lands on row 2*(k/3)+4, in column 2*(k%3)+1.
                if( (jj%2)==1 && cnt<plot_names.size() )
                    outCell.setCellValue( plot_names.get(cnt++));
                else
                    outCell.setCellValue( "" );
             }
        }
        // reset the header cwll
        outCell = chromatogram_sheet.getRow(1).getCell(3);
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellStyle(light_grey_fill_bold16);
        outCell.setCellValue( "Extracted Ion Chromatograms" );
                
        // banner image
        try{
            adi.addImageToSheet( 1, 1, chromatogram_sheet, chromatogram_sheet.createDrawingPatriarch(), (new File( data_dir + "/others/pmi-banner.png" )).toURI().toURL(), widths[0]/5, heights[0]/5, 3);
        } catch (Exception e) {System.out.println("can't add dimentioned image"); return (false);}
 
        // Images line up with their names. For example, plot 4 has col 1 and row 2, so it is
        // anchored at column 3, row 5, directly above its name at row 6. A single failed image
        // aborts the whole export with false.
        for( int ii=0; ii<plot_names.size(); ii++ ){
            int col = ii%3;
            int row = (ii/3)+1;
            try{
                // Each plot image is read from data_dir/plots/<name>/plotView.png. The name must
                // therefore also be a folder name.
                adi.addImageToSheet( 2*col+1, 2*row+1, chromatogram_sheet, chromatogram_sheet.createDrawingPatriarch(), (new File( data_dir + "/plots/" + plot_names.get(ii) + "/plotView.png" )).toURI().toURL(), widths[2]/5, heights[2]/5, 3);
            } catch (Exception e) {System.out.println("can't add dimentioned image"); return (false);}
        }
        
        // Create a sheet that holds the pivot data
        XSSFSheet pivot_data_sheet = out_wb.createSheet("(hidden) pivot_data");
        pivot_data_sheet.setZoom( 85, 100 );
        
         // formatter style
        XSSFCellStyle style_fp = out_wb.createCellStyle();
        style_fp.setAlignment(CellStyle.ALIGN_RIGHT);
        style_fp.setVerticalAlignment( CellStyle.VERTICAL_BOTTOM);
        
        // col_widths is not reset here, so widths recorded on the Peptides sheet carry over. A
        // pivot column is hidden only when it was also empty in the peptide data.
        for( int ii=0; ii<pivots.size(); ii++ ){
            ArrayList<Object> pivot_i = pivots.get(ii);
            outRow = pivot_data_sheet.createRow( ii+1 );
            outCell = outRow.createCell(0);
            outCell.setCellType( Cell.CELL_TYPE_NUMERIC);
            outCell.setCellStyle(white_right);
            outCell.setCellValue( (int)pivot_i.get(0) ); // write ID
            
            // The loop is bounded by the peptide row length, so each pivot row needs at least that
            // many entries.
            for( int jj=1; jj<peptides.get(0).size(); jj++ ){
                outCell = outRow.createCell(jj);
                Object obj = pivot_i.get(jj);
                 if( obj==null )
                    obj = "";
               int hval = user_hmap.get(jj);
                int val = h_vals.get(hval);
                int type = val>>8;
                outCell.setCellStyle(styles[hval]);

                if( type==3 ){ // scientific notation number
                    outCell.setCellType( Cell.CELL_TYPE_NUMERIC); // check if is an empty cell
                    if( obj instanceof String ){
                        if( ((String)obj).length()==0 )
                            outCell.setCellValue( 0.0 );
                    }
                    else try{
                        outCell.setCellValue( (double)obj );
                        if( col_widths[jj]<8 ) col_widths[jj] = 88888;
                    }catch(ClassCastException e){}
                }
                else if( type==4 ){ // unknown type
                    outCell.setCellType( Cell.CELL_TYPE_STRING);
                    outCell.setCellValue("");
                }
                
                else if( type==0 ){ // STRING type
                    try{
                        outCell.setCellType( Cell.CELL_TYPE_STRING);
                        String str = "";
                        if( obj!=null )
                            str = obj.toString();
                        outCell.setCellValue(str);
                        if( col_widths[jj]<str.length() ) col_widths[jj] = str.length();
                    }catch(ClassCastException e){}
                }
                else try{
                // Integer and decimal cells share one try. A ClassCastException leaves the cell
                // numeric with no value, and the width update for that cell is skipped.
                if( type==1 ){ // integer data
                    String str = "";
                    outCell.setCellType( Cell.CELL_TYPE_NUMERIC);
                    if( obj instanceof String ){
                        if( ((String)obj).length()==0 )
                            outCell.setCellValue( 0.0 );
                    }
                    else {
                        outCell.setCellValue( (int)obj );
                        str = obj.toString();
                    }
                    if( col_widths[jj]<str.length() ) col_widths[jj] = str.length();
                }
                else if( type==2 ){ // decimal numbers
                    String str = "";
                    outCell.setCellType( Cell.CELL_TYPE_NUMERIC);
                     if( obj instanceof String ){
                        if( ((String)obj).length()==0 )
                            outCell.setCellValue( 0.0 );
                    }
                   else {
                        // An Integer in a decimal column is unboxed and widened, so the cell gets
                        // its numeric value. For example, 5 is written as 5.0.
                        if( obj instanceof Integer ){
                            outCell.setCellValue( (double)(int)obj );
                        }
                        else
                            outCell.setCellValue( (double)obj );
                        str = obj.toString();
                    }
                    if( col_widths[jj]<str.length() ) col_widths[jj] = str.length();
                }
                }catch(ClassCastException e){}

            }
       }
        pivot_data_sheet.autoSizeColumn(0);
        // Hiding and minimum widths follow the same rules as on the Peptides sheet, but they use
        // the combined widths of both tables.
        for( int ii=1; ii<=peptides.get(0).size(); ii++ ){
            if(  ii>0 && ii<(peptides.get(0).size()-1) && col_widths[ii]==0 )
                pivot_data_sheet.setColumnHidden(ii, true);
            else    
                pivot_data_sheet.autoSizeColumn(ii);
        }
        for( int ii=0; ii<=peptides.get(0).size(); ii++ ){
            if(  pivot_data_sheet.getColumnWidth(ii)<1000 )
                pivot_data_sheet.setColumnWidth(ii, 1000 );
            if(  ii>0 && ii<(peptides.get(0).size()-1) && col_widths[ii]==88888 && pivot_data_sheet.getColumnWidth(ii)<2800 )
                pivot_data_sheet.setColumnWidth(ii, 2800 );
        }
        
        outRow = pivot_data_sheet.createRow(0);
        outCell = outRow.createCell(0);
        outCell.setCellType( Cell.CELL_TYPE_STRING);
        outCell.setCellStyle(heading_BB);
        outCell.setCellValue( "id" );
        // The heading uses the same ColumnInfo display names as the Peptides sheet, looked up
        // through col_index.
        for( int ii=1; ii<peptides.get(0).size(); ii++ ){
            int val = col_index.get(ii-1);
            Object coli_info = col_info.get(val).get(2);
            outCell = outRow.createCell(ii);
            outCell.setCellType( Cell.CELL_TYPE_STRING);
            outCell.setCellStyle(heading_BB);
            outCell.setCellValue( (String)coli_info );
        }
        
        pivot_data_sheet.createFreezePane(1, 1, 1, 1 );

        
        // try to open and create output file
        try (FileOutputStream fout = new FileOutputStream(outputFile)) {
            // Written only after every sheet is complete. If the stream cannot be opened or
            // written, the error is printed, the stream closed, and the method returns false.
            out_wb.write(fout);
            // try-with-resources closes the stream whether or not the write succeeds.
            fout.flush();
        } catch (Exception e) {
            System.out.println( "Exception in writing output file = \""+outputFile+"\", is it open in Excel?");
            return (false);
        }
       
        System.out.println("done");
        return (true);
    }
    
    /**
     * Renders the text rotated into a transparent ARGB image sized to fit it. height is used both
     * as the font size and as the vertical offset of the drawing origin.
     */
    public static BufferedImage createWatermark(String text, int height, float transparency) {
        BufferedImage bufferedImage;
        Graphics2D gr2D;

        Font font = new Font("Arial", Font.BOLD, height); // bold Arial at the given height
        FontRenderContext frc = new FontRenderContext(null, true, true);
        Rectangle2D bounds = font.getStringBounds(text, frc); // returns an instance of Rectangle2D (java.awt.geom)
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        float angle = 0.2616667F; // about 15 degrees in radians
        // This is the bounding box of a w by h rectangle rotated by angle, rounded by adding 0.5
        // and truncating. For example, w=200 and h=40 give ww = 193.2+10.4+0.5, which truncates to
        // 204, and hh = 51.8+38.6+0.5, which truncates to 90.
        int ww = (int)(w * Math.cos(angle) + h * Math.sin(angle) + 0.5);
        int hh = (int)(w * Math.sin(angle) + h * Math.cos(angle) + 0.5);
        
        bufferedImage = new BufferedImage(ww, hh, BufferedImage.TYPE_INT_ARGB);
        gr2D = bufferedImage.createGraphics();
        // Despite its name, this background colour has alpha 1 out of 255, so the image is almost
        // fully transparent except for the text.
        Color white = new Color(0x01,0x01,0x01, 1);
        // The float Color constructor requires every component in 0.0 to 1.0, so a transparency
        // outside that range throws IllegalArgumentException.
        Color red = new Color( 1.0f, 0.0f, 0.0f, transparency );
        
        gr2D.setColor(white); // background color
        gr2D.fillRect(0, 0, ww, hh); // fills the whole background
        gr2D.setColor(red); // text color
                
        gr2D.setFont(font);
        
        AffineTransform xform = gr2D.getTransform();
        // The origin is moved down to hh-height and rotated by -angle. With the y axis pointing
        // down, this makes the text rise from left to right.
        gr2D.translate(0, hh-height);
        gr2D.rotate( -angle );
        // bounds.getY() is the negative ascent, so drawing at -getY puts the baseline one ascent
        // below the rotated origin, and the top of the glyphs starts at that origin.
        gr2D.drawString(text, (float)bounds.getX(), (float)(-bounds.getY()) );
        // The saved transform is restored before the context is released.
        gr2D.setTransform(xform);
        
        gr2D.dispose(); // releases the graphics context
        return bufferedImage;

    }
    
    /**
     * a filter to only include .spectra.txt files
     */
    public static class TextFilter extends FileFilter {
        @Override
        public boolean accept(File f) {
            // Directories are accepted so that a file chooser using this filter can still navigate
            // into folders.
            if( f.isDirectory() )
                return (true);
            String name = f.getName();
            // The name must be longer than the 12-character suffix, so a file named only
            // ".spectra.txt" is rejected. The comparison ignores case, so "Run1.SPECTRA.TXT" is
            // accepted.
            if( name.length()>12 ){
                String ending = name.substring(name.length()-12, name.length());
                if( ending.compareToIgnoreCase(".spectra.txt")==0 )
                    return( true );
            }
            return( false );
       }

        @Override
        public String getDescription() {
            return( "spectra.txt file" );
        }
    }
    
    /**
     * replace null values with empty strings.
     * 
     * @param pivots the data with null entries
     * @param pivot_col_type the SQLiteType for the columns
     * @return a copy of the data with null replaced with ''
     */
    public static ArrayList<ArrayList<Object>> numeric_fill_zeros( ArrayList<ArrayList<Object>> pivots, ArrayList<SQLite.SQLiteType> pivot_col_type ){
        // Builds new row lists rather than changing the input. Row 0's length sets the column
        // count, so the input needs at least one row, every row needs that many entries, and the
        // type list needs at least that many entries too.
        ArrayList<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>( pivots.size() );
        for( int ii=0; ii<pivots.size(); ii++ )
            result.add( new ArrayList<Object>() );
        // The table is filled column by column. Each pass appends one value to every result row,
        // so the result rows keep their original column order.
        for( int jj=0; jj<pivots.get(0).size(); jj++ ){
            SQLite.SQLiteType type = pivot_col_type.get(jj);
            for( int ii=0; ii<pivots.size(); ii++ ){
                Object obj = pivots.get(ii).get(jj);
                if( obj==null )
                    obj = "";
                result.get(ii).add( obj );
            }
        }
       return( result );
    }
    
    
    /**
     * Retrieve all the spectra text file (.spectra.txt) in the given directory
     * returns a list of these file with their full path names
     * 
     * @param dir the directory file object 
     * @param list the list that receives the file paths
     */
    public static void getSpectraFiles( File dir, ArrayList<String> list ){
        // Walks the tree depth-first and appends matching paths to the caller's list in the order
        // dir.list returns them.
        try{
           if( dir.isDirectory() ){
               String[] children = dir.list();
               // Each child is handled by a recursive call, whether it is a file or a
               // subdirectory.
               for( int i=0; i<children.length; i++)
                   getSpectraFiles( new File(dir, children[i]), list );
               return;
            }
            // is this the desired file?
            String entry = dir.getPath();
            // This tests the full path rather than the bare name, so a file named exactly
            // ".spectra.txt" inside any folder is accepted here, unlike in TextFilter. The match
            // ignores case.
            if( entry.length()>12 ){
                String str = entry.substring(entry.length()-12, entry.length());
                if( str.compareToIgnoreCase(".spectra.txt")==0 )
                   // add this file entry to list
                   list.add(entry);
            }
            return;
            
        } catch ( Exception e ){
            list = null;
            // Each recursive call has its own catch. An unreadable directory, where list returns
            // null, ends only that call, the caller's loop goes on with its next child, and
            // entries already added stay in the caller's list.
            System.out.println( "Exception in get files " + e.getMessage());
            return;
        }
    }
    

    /**
     * Uses built-in default paths unless exactly two arguments are given. Any other argument count
     * keeps both defaults.
     */
    public static void main( String[] argv ){
        System.out.println("Running export 04 25");
        data_dir  = "c:\\data\\export_byologic_v5\\structured_export_folder";
        String output_file = "c:\\data\\report.xlsx";
        System.out.println("argv length=" +argv.length );
        for( int i=0; i<argv.length; i++)
            System.out.println(i+"="+argv[i]);
        if( argv.length==2 ){
            data_dir = argv[0];
            output_file = argv[1];
        }
        
        // The database path is built from data_dir after the arguments are applied, so it follows
        // the folder chosen on the command line.
        String db_filename = data_dir + "/tables/peptides.sqlite";
        
        // read the tables from the sqlite database
        SQLite sql = new SQLite();
        sql.setDBFilename(db_filename);
        // A failed open is only reported, and the table reads below still run. The peptides check
        // is what stops the run if nothing could be read.
        if( !sql.openDatabase() )
            System.out.println("can't open sqlite database file = " + db_filename );
        SQLite.TableInfo col_info = sql.readTableContent("ColumnInfo");
        SQLite.TableInfo pivots = sql.readTableContent("RowNodePivotInput");
        SQLite.TableInfo peptides = sql.readTableContent("RowNodeUser");
        SQLite.TableInfo fileInfo = sql.readTableContent("FilesInfo");
        SQLite.TableInfo docInfo = sql.readTableContent("DocumentInfo");
        SQLite.TableInfo proteins = sql.readTableContent("Proteins");
        sql.closeDatabase();
        if( peptides==null || peptides.getTable()==null ){
            System.out.println("can't read peptides from sqlite file");
            return;
        }
        // The pivot table's nulls are swapped for empty strings before export, keeping the table's
        // column types unchanged.
        pivots.setTable(numeric_fill_zeros( pivots.getTable(), pivots.getColType() ));
            
        // check if output Microsoft Excel file exists 
        File excel_fp = new File( output_file );
        // Any existing output file is deleted first, and the result of delete is not checked.
        if( excel_fp.exists() )
            excel_fp.delete();
        
        // The boolean result is not used, so "All Done!" is printed whether or not the workbook
        // was written.
        createExcelSpreadsheet( output_file, peptides, pivots, col_info, fileInfo, docInfo, proteins );
  
        System.out.println("All Done!");
    }

    
    /**
     * Creates an XY line chart image.
     * 
     * @param dataset the chart data
     * @param title the chart title
     * @param x_label null if none
     * @param y_label null if none
     * @param width the image width (default used if not positive)
     * @param height the image height (default used if not positive)
     * @return the chart image
     */
    public static BufferedImage createChart( XYSeriesCollection dataset, String title, String x_label, String y_label, int width, int height ){
       // Builds a line chart with a legend and tooltips. A null axis label becomes "X" or "Y", so
       // an axis label is always shown.
       JFreeChart chart = ChartFactory.createXYLineChart(
            title,                    // chart title
            x_label!=null?x_label:"X",                      // x axis label
            y_label!=null?y_label:"Y",                      // y axis label
            dataset,                  // data
            PlotOrientation.VERTICAL, // orientation
            true,                     // include legend
            true,                     // tooltips
            false                     // urls
        );   
        chart.setBackgroundPaint(Color.white);
        
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        // Series 1 is drawn black and series 2 to 5 blue, all with 1-pixel strokes. Series 0 and
        // any series above 5 keep the renderer's default paint.
        renderer.setSeriesPaint(1, Color.black );
        renderer.setSeriesStroke(1, new BasicStroke(1.0f));
        renderer.setSeriesPaint(2, Color.blue );
        renderer.setSeriesStroke(2, new BasicStroke(1.0f));
        renderer.setSeriesPaint(3, Color.blue );
        renderer.setSeriesStroke(3, new BasicStroke(1.0f));
        renderer.setSeriesPaint(4, Color.blue );
        renderer.setSeriesStroke(4, new BasicStroke(1.0f));
        renderer.setSeriesPaint(5, Color.blue );
        renderer.setSeriesStroke(5, new BasicStroke(1.0f));
        // Series 0 is drawn as points only and series 1 as a line only. The other series show both
        // lines and points.
        renderer.setSeriesLinesVisible(0, false);
        renderer.setSeriesShapesVisible(1, false);
        plot.setRenderer(renderer);
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        // Integer tick units make the range axis label only whole numbers.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
        int chart_width = 1000;
        int chart_height = 750;
        // A width or height of zero or less falls back to 1000 by 750.
        if( width>0 )
            chart_width = width;
        if( height>0)
            chart_height = height;
        return (chart.createBufferedImage(chart_width,chart_height));
    }
    
    /**
     * input should have a dataset with series 0 holding the chromatogram plot, series 1 holding the line specifying retention time,
     * series 2 holding vertical lines specifying start/stop times.
     * 
     * @param dataset the chart dataa
     * @param title the chart title
     * @param x_label the x axis label (null if no show)
     * @param y_label the y axis label (null if no show)
     * @param width the width of the non-stretched chart
     * @param height the height of the non-stretched chart
     * @return the buffered image
     */
    public static BufferedImage createChartXYLineAndShape( XYDataset dataset, String title, String x_label, String y_label, int width, int height ){
        // The chart is created without a legend, because a custom legend that omits series 0 is
        // attached further down.
        JFreeChart chart = ChartFactory.createXYLineChart(
            title,                    // chart title
            x_label!=null?x_label:"X",                      // x axis label
            y_label!=null?y_label:"Y",                      // y axis label
            dataset,                  // data
            PlotOrientation.VERTICAL, // orientation
            false,                     // whether to include legend or not
            false,                     // tooltips
            false                     // urls
        );   
        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        renderer.setSeriesLinesVisible(0, true);   // display lines for the series data
        renderer.setSeriesShapesVisible(0, false); // don't display the data points
        renderer.setSeriesLinesVisible(1, false);   // no lines for the series data
        renderer.setSeriesShapesVisible(1, true);  // display the data points
        renderer.setSeriesLinesVisible(2, false);   // no lines for the series data
        renderer.setSeriesShapesVisible(2, true);  // display the data points
        plot.setRenderer(renderer);
        
        // Legend items are captured once, at this point, from the renderer set above. The
        // anonymous source copies every item except index 0, so a dataset with a single series
        // gets an empty legend.
        final LegendItemCollection legendItemsOld = plot.getLegendItems();
        LegendItemSource source = new LegendItemSource() {
            @Override
            public LegendItemCollection getLegendItems() {
                // legend without the first series
                LegendItemCollection lic = new LegendItemCollection();
                int itemCount = legendItemsOld.getItemCount();
                for(int i=1; i<itemCount; i++){
                    lic.add(legendItemsOld.get(i));
                }
                return (lic);
            }
        };
   
        // The default legend is removed before the filtered one is added at the top, so only one
        // legend is drawn.
        chart.removeLegend();
        chart.addLegend(new LegendTitle(source));
        chart.getLegend().setPosition(RectangleEdge.TOP);
        chart.getLegend().getItemContainer().getBlocks();
        
        // A 1-pixel blue border is drawn around the whole chart image.
        chart.setBorderPaint(java.awt.Color.blue);
        chart.setBorderStroke(new BasicStroke(1.0f));
        chart.setBorderVisible(true);
        
        int chart_width = 1000;
        int chart_height = 750;
        if( width>0 )
            chart_width = width;
        if( height>0)
            chart_height = height;
        return (chart.createBufferedImage(chart_width,chart_height));
    }
    
    /**
     * 
     * @param dataset XYSeriesCollection 
     * @param title string label
     * @param x_label string label
     * @param y_label string label
     * @param width target numer of horiontal pixels
     * @param height target number of vertical pixels
     * @return the chart image
     */
    public static BufferedImage createScatterChart( XYSeriesCollection dataset, String title, String x_label, String y_label, int width, int height ){
        
        // Uses the scatter plot's own default renderer, so all series are drawn as points with
        // default colours. A null axis label becomes "X" or "Y".
        JFreeChart chart = ChartFactory.createScatterPlot(
            title,                    // chart title
            x_label!=null?x_label:"X",                      // x axis label
            y_label!=null?y_label:"Y",                      // y axis label
            dataset,                  // data
            PlotOrientation.VERTICAL, // orientation
            true,                     // include legend
            true,                     // tooltips
            false                     // urls
        );   
        chart.setBackgroundPaint(Color.white);
        
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);
        
        // Integer tick units keep the range labels whole, and the size fallback matches the other
        // chart builders.
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
        int chart_width = 1000;
        int chart_height = 750;
        if( width>0 )
            chart_width = width;
        if( height>0)
            chart_height = height;
        return (chart.createBufferedImage(chart_width,chart_height));
    }

    
    /**
     * a filter to only include .xlsx and .xlsm extentions
     */
    public static class ExcelFilter extends FileFilter {
        @Override
        public boolean accept(File f) {
            if( f.isDirectory() )
                return (true);
            
            // Directories pass so the chooser can browse. A file passes only if its lower-cased
            // extension is xlsx or xlsm, so "REPORT.XLSX" is accepted.
            String extension = getExtension(f);
            if( extension != null ){
                if( extension.equals("xlsx") || extension.equals("xlsm") )
                        return( true );
                return( false );
            }
            
            return( false );
       }

        /**
         * gets the extension of a file
         * @param f the file
         * @return the lower case extension, or null if none
         */
        public static String getExtension(File f) {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            // The dot must not be the first or last character. So ".xlsx" and "report." both
            // return null, while "a.b.XLSM" gives "xlsm".
            if (i > 0 &&  i < s.length() - 1)
                ext = s.substring(i+1).toLowerCase();
            return (ext);
        }

        
        @Override
        public String getDescription() {
            return( "xlsx or xlsm file" );
        }
    }
    
}
