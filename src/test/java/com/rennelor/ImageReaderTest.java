/*
 * Checks that ImageReader.read_mz_intensity_from_csv fills the given lists from a headerless
 * mz,intensity CSV, writes a step-count file beside it with the suffix _out1.csv, and returns
 * false when the first line is a header.
 */
package com.rennelor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void writesMzStepsByCount() throws Exception {
        File csv = tmp.newFile("peaks.csv");
        Files.write(csv.toPath(), "100.0,10\n100.25,20\n100.5,10\n100.75,0\n101.0,30\n".getBytes(StandardCharsets.UTF_8));
        ArrayList<Double> mzs = new ArrayList<>();
        ArrayList<Integer> intensity = new ArrayList<>();
        HashMap<Integer, Integer> hmap = new HashMap<>();
        ArrayList<Integer> h_vals = new ArrayList<>();
        assertTrue(new ImageReader().read_mz_intensity_from_csv(csv.getPath(), mzs, intensity, hmap, h_vals));
        assertEquals(Arrays.asList(100.0, 100.25, 101.0), mzs);
        assertEquals(Arrays.asList(10, 20, 30), h_vals);
        // These counts hold only if the zero-intensity row at 100.75 is skipped: 100.0 to 100.25
        // and 100.25 to 100.5 give the 0.25 step twice, and 100.5 to 101.0 gives 0.5 once.
        assertEquals(Arrays.asList("0.25,2,0", "0.5,1,1"), Files.readAllLines(new File(csv.getPath() + "_out1.csv").toPath()));

        Files.write(csv.toPath(), "mz,intensity\n100.0,10\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(new ImageReader().read_mz_intensity_from_csv(csv.getPath(), mzs, intensity, hmap, h_vals));
    }
}
