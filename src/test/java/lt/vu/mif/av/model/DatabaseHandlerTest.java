/*
 * Saves two SelectedSettings rows through DatabaseHandler on a Robolectric application context,
 * reads them back in insertion order and exports them to a file. The exported file's path is
 * recovered from the latest toast by cutting off the exportStatisticsToast text, so the export
 * must show that toast with the path appended. Each exported row is expected as
 * semicolon-separated fields with a trailing semicolon.
 */
package lt.vu.mif.av.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import lt.vu.mif.av.R;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedRowsReadBackAndExportInOrder() throws Exception {
        DatabaseHandler database = new DatabaseHandler(context);
        database.save(new SelectedSettings("00:11:22:33:44:55", "2026-12-01 10:00:00",
                new double[] {0.1, 0.2, 0.3, 0.4}, 12.5, 7.25, 2.0, 3000, 0.01, 0.25));
        database.save(new SelectedSettings("66:77:88:99:AA:BB", "2026-12-02 11:00:00",
                new double[] {0.5, 0.6, 0.7, 0.8}, 20.0, null, 0.0, 6500, -0.02, 0.75));

        List<SelectedSettings> rows = database.getAllSelections();
        assertEquals(2, rows.size());
        SelectedSettings first = rows.get(0);
        assertEquals("00:11:22:33:44:55", first.getDeviceAddress());
        assertEquals("2026-12-01 10:00:00", first.getDateValue());
        assertArrayEquals(new double[] {0.1, 0.2, 0.3, 0.4}, first.getInts(), 0);
        assertEquals(12.5, first.getLuminance(), 0);
        assertEquals(7.25, first.getDamage(), 0);
        assertEquals(2.0, first.getArea(), 0);
        assertEquals(3000, first.getCct());
        assertEquals(0.01, first.getUvShift(), 0);
        assertEquals(0.25, first.getWeight(), 0);
        // a damage saved as null reads back as null
        assertNull(rows.get(1).getDamage());

        database.exportToFile();
        String prefix = context.getString(R.string.exportStatisticsToast);
        // Whatever follows the toast prefix is treated as the file path.
        List<String> lines = Files.readAllLines(
                new File(ShadowToast.getTextOfLatestToast().substring(prefix.length())).toPath(), StandardCharsets.UTF_8);
        // The file holds the two data rows plus one line before them, which is not checked.
        assertEquals(3, lines.size());
        assertEquals("00:11:22:33:44:55;2026-12-01 10:00:00;0.1;0.2;0.3;0.4;12.5;7.25;2.0;3000;0.01;0.25;", lines.get(1));
        // The null damage is written as an empty field, hence the two adjacent semicolons after
        // 20.0.
        assertEquals("66:77:88:99:AA:BB;2026-12-02 11:00:00;0.5;0.6;0.7;0.8;20.0;;0.0;6500;-0.02;0.75;", lines.get(2));
    }
}
