/*
 * Gathers data for a spreadsheet report and profiles an m/z,intensity CSV. loadImagePlots reads
 * image sizes from a data directory into the caller's width and height arrays, adds the banner and
 * protein-coverage PNG bytes to an Apache POI workbook, and returns plot folder names sorted by
 * their row number. read_mz_intensity_from_csv fills the caller's lists with each distinct
 * positive intensity and the m/z where it first appears. It also counts the m/z steps between kept
 * lines and writes them, most frequent first, to a second CSV. MzIntens and MzDistance hold the
 * per-value counts that get sorted.
 */
package com.rennelor;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public  class ImageReader {
	
	/**
	 * Pairs a distinct intensity with its first-seen position and how many lines carried it.
	 */
	public  class  MzIntens {
		 public int intensity = 0;
		 public int index = 0;
		 public int cnt = 0;
		 public   MzIntens( int intensity_value, int index_value, int count_value) {
			 intensity = intensity_value;
			 index = index_value;
			 cnt = count_value; 
		 }
	}
	
	/**
	 * Holds one m/z step size, in thousandths, with its first-seen position and occurrence count.
	 */
	public  class  MzDistance {
		 public double dist = 0.0d;
		 public int index = 0;
		 public int cnt = 0;
		 public   MzDistance( double dist_value, int index_value, int count_value) {
			 dist = dist_value;
			 index = index_value;
			 cnt = count_value; 
		 }
	}

	/**
	 * Returns false on the first image it cannot read. Otherwise it fills slots 0, 1 and 2 of
	 * widths and heights with the banner, coverage and first plot sizes, so both arrays need at
	 * least three entries.
	 */
	public   boolean  loadImagePlots (String  data_dir, XSSFWorkbook  out_wb, int  widths[], int  heights[],
			                   ArrayList<String>  plot_names) {
	
		plot_names.clear();
		File plot_dir = new File (data_dir + "//plots");
		
		// A missing folder is only reported here; listFiles then returns null below and the method
		// returns false.
		if(!plot_dir.exists()){
			System.out.println("can't find plor directory =" + data_dir + "//plots");
		}
	
		String image_path = data_dir + "/others/pmi-banner.png";
		BufferedImage  image = null;
	    byte[] img_bytes = null;
		
	    try {
	     image = ImageIO.read(new File(image_path));
	     widths[0]  =  image.getWidth();
	     heights[0] =  image.getHeight();
	     image  = null;
	     img_bytes = null;
	   } catch (Exception e) {
		  System.out.println("can't find logo image = " + image_path);
		  return  false;
	   }
	    
	   // The file is read again as raw bytes because ImageIO only gave a decoded image. The
	   // workbook receives the banner first, then the coverage picture.
	   try {
		   InputStream  stream = new  FileInputStream (image_path);
		   img_bytes = IOUtils.toByteArray(stream);
		   stream.close();
		   out_wb.addPicture(img_bytes, Workbook.PICTURE_TYPE_PNG);
	   } catch (Exception  e) {
		   System.out.println("can't find plot view image = " + image_path);
		   return  false;
	   }
	   
	   
	    image_path = data_dir  + "/protein_coverage/prot_coverage.png";
	    
		try {
		     image = ImageIO.read(new File(image_path));
		     widths[1]  =  image.getWidth();
		     heights[1] =  image.getHeight();
		     image  = null;
		     img_bytes = null;
		   } catch (Exception e) {
			  System.out.println("can't find logo image = " + image_path);
			  return  false;
		   }
		    
		   try {
			   InputStream  stream = new  FileInputStream (image_path);
			   img_bytes = IOUtils.toByteArray(stream);
			   stream.close();
			   out_wb.addPicture(img_bytes, Workbook.PICTURE_TYPE_PNG);
		   } catch (Exception  e) {
			   System.out.println("can't find protein coverage image = " + image_path);
			   return  false;
		   }
	   
	    // Only the plot folders' sizes are measured; their pictures are not added to the workbook.
	    File[] plot_folders = plot_dir.listFiles();
	    if (plot_folders == null)
	    	return  false;
	    ArrayList<String>  plot_filenames = new  ArrayList<String> ();
	    int  i;
	    
	    for (i = 0; i < plot_folders.length; i++)  {
		    plot_filenames.add(plot_folders[i].getAbsolutePath());	
	    }
	    
	    // order plot folders by the row number following "Row_" in their names
	    Collections.sort(plot_filenames, new Comparator<String>() {
			@Override public int compare(final String s1, final String s2) {
			
				// Takes the text between the last "Row_" and the next "_", so ".../Row_12_x"
				// yields 12. Text that does not parse sorts as row 0.
				String t1 = s1.substring(s1.lastIndexOf("Row_") + 4, s1.length());
				String t2 = s2.substring(s2.lastIndexOf("Row_") + 4, s2.length());
				t1 = t1.substring(0, t1.indexOf("_"));
				t2 = t2.substring(0, t2.indexOf("_"));
				int n1 = 0, n2 = 0;
				try {
					n1 = Integer.valueOf(t1);
				} catch (NumberFormatException e) {
				}
				try {
					n2 = Integer.valueOf(t2);
				} catch (NumberFormatException e) {
				}
				if (n1 < n2)
					return -1;
				else if(n1 > n2)
					return 1;
				else 
					return 0;
			}
	    });
	    
	  // The lowest-numbered plot folder supplies the size stored in slot 2.
	  image_path = plot_filenames.get(0) + "/plotView.png";
		
	    try {
		     image = ImageIO.read(new File(image_path));
		     widths[2]  =  image.getWidth();
		     heights[2] =  image.getHeight();
		     image  = null;  
	    } catch (Exception e) {
		  System.out.println("can't find logo image = " + image_path);
		  return  false;
	    }
		
	    for (i = 0; i < plot_filenames.size(); i++)  {
	     String name = plot_filenames.get(i);
	     // Keeps only the last path element, in the sorted row order.
	     String plot_name = name.substring(name.lastIndexOf(File.separatorChar) + 1, name.length()); 
	     plot_names.add(plot_name);
	    }
	    
	   img_bytes = null;
	   return  true;
	}
	
	/**
	 * Returns false on an unreadable input, an unwritable output or an unparsable number. The
	 * caller's mzs, intensity and h_vals always stay parallel, indexed by the positions stored in
	 * hmap.
	 */
	public  boolean  read_mz_intensity_from_csv (String input_filename, ArrayList <Double> mzs,
		          ArrayList <Integer>  intensity, HashMap<Integer, Integer>  hmap, ArrayList <Integer> h_vals) {

		mzs.clear();
		intensity.clear(); hmap.clear(); h_vals.clear();
		ArrayList<MzIntens>  values = new ArrayList<MzIntens>();
		 ArrayList<Integer>  h_cnts  = new ArrayList<Integer>();
		 ArrayList<MzDistance>  sorted  = new  ArrayList<MzDistance> ();
		 HashMap<Integer, Integer>  hmz  = new HashMap<Integer, Integer> ();
		 ArrayList <Integer> h_mz_vals = new ArrayList<Integer> ();
		 ArrayList <Integer> h_mz_cnts = new ArrayList<Integer> ();
		 
		BufferedReader  br = null;
		try {
			FileInputStream  fis =  new FileInputStream(input_filename);
			br = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
			String  line = null;
			double  prev  = 0.0d;
			boolean first = true;
			
			while ((line = br.readLine()) != null) {
		     int pos = line.indexOf(",");
		     String mz_text = line.substring(0, pos);
		     line = line.substring(pos + 1, line.length());
		     double mz; int intens_value = -1;			    
			 // A parse failure returns before the step file is opened, so no output is written.
			 try {
				mz=Double.valueOf(mz_text);
				intens_value=Integer.valueOf(line);
			 } catch (NumberFormatException e) {
				System.out.println("number format exception while reading csv file");
				br.close(); br = null; fis = null;
				return  false;
			 }
					  
			  // Lines with intensity zero or below are skipped before prev is updated, so each
			  // step is measured from the previous kept line.
			  if(intens_value <= 0)  
			     continue;
			  
			  // A new intensity gets the next index, hmap.size(), and keeps the m/z of its first
			  // line. Repeats only raise that index's count.
			  if(!hmap.containsKey(intens_value))  {
				  int newidx = hmap.size();
				  hmap.put(intens_value, newidx++);
				  h_vals.add(intens_value);
				  h_cnts.add(1);
				  intensity.add(intens_value);			  
				  mzs.add(mz);
			  }  else {
				  int newidx = hmap.get(intens_value);
				  h_cnts.set(newidx, h_cnts.get(newidx)+1);
			  }		  
			
			   // m/z step to the previous line, in thousandths
			   int delta =  (int)((mz - prev) *1000);
			   prev = mz;
			   // The first kept line only sets prev, so n kept lines yield n-1 steps.
			   if(first)   
				   first = false;
			   else  {
				   if(!hmz.containsKey(delta))  {
					   int newidx = hmz.size();
					   hmz.put(delta, newidx++);
					   h_mz_vals.add(delta);
					   h_mz_cnts.add(1);
				   }  else {
					   int newidx = hmz.get(delta);
					   h_mz_cnts.set(newidx, h_mz_cnts.get(newidx)+1);  
				   }		   
			   }
		  } //  end of while      
		  
		 br.close(); 
		 br = null;
		 fis = null;
		 
		 // hmap.size() equals the length of intensity and h_cnts, one entry per distinct value.
		 for (int it = 0; it < hmap.size(); it++)  {
			 values.add(new MzIntens(intensity.get(it), it, h_cnts.get(it)));
		 }   
		 
		 // Sorts by count, highest first. Collections.sort is stable, so ties keep first-seen
		 // order.
		 Collections.sort(values, new Comparator<MzIntens>() {
				@Override public int compare(final  MzIntens  s1, final MzIntens s2) {
					if(s1.cnt < s2.cnt)  
						return 1;
					else if(s1.cnt > s2.cnt)  
						return -1;
					else
						return 0;				
				}
		 });
		 
		 for (int it = 0; it < hmz.size(); it++)  {
			 // The step is stored in thousandths, truncated toward zero: a 0.0025 difference
			 // becomes 2.
			 sorted.add( new  MzDistance(h_mz_vals.get(it), it, h_mz_cnts.get(it)));
		 }	 
		 
		Collections.sort(sorted, new Comparator<MzDistance>() {
				@Override public int compare(final  MzDistance s1, final MzDistance s2) {
					if(s1.cnt < s2.cnt)  
						return 1;
					else if(s1.cnt > s2.cnt)  
						return -1;
					else
						return 0;				
				}
		}); 
		
		double  avg = 0;
		int  sum_cnt = 0;
		for (int it = 0; it < sorted.size(); it++)  {
			 MzDistance mzi = sorted.get(it);
			 avg += mzi.dist;
			 sum_cnt += mzi.cnt;
		} 
		
		// Divides the sum of the distinct step values by the total step count. With no steps,
		// 0.0/0 gives NaN rather than an exception.
		avg /= sum_cnt;
		// The suffix is appended to the full input name, so "a.csv" produces "a.csv_out1.csv".
		FileOutputStream  fos = new FileOutputStream(input_filename + "_out1.csv");
		BufferedWriter  bw = new BufferedWriter(new OutputStreamWriter(fos, Charset.forName("UTF-8")));
		
		for (int it = 0; it < sorted.size(); it++)  {
			 MzDistance mzi = sorted.get(it);
			 // Each row is step size, count and first-seen index; step 2 seen five times, first at
			 // index 0, prints "0.002,5,0".
			 bw.write(String.valueOf((float)(mzi.dist/1000.0d)) + "," + String.valueOf(mzi.cnt) + "," + String.valueOf(mzi.index) + "\n");  
		}
		
		bw.close();
		bw=null; fos=null;
		 
		} catch (FileNotFoundException e) {
			// Reached when either the input or the output file cannot be opened.
			return  false;
		}  catch (IOException e) {
			return  false;
		} finally {
			// closes the input that a read error or a line without a comma left open
			try { if (br != null) br.close(); } catch (IOException e) {}
		}
		
		return  true;
	}
	
}
