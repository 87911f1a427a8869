/*
 * The start: does the Android host's part under Robolectric. It registers the Pipe stand-in,
 * inserts the rows of the file named by -Drows (one row a line, tab-separated: type, dir, status,
 * from_who, to_who, to_device, content) as Pipe does when its server sends them, starts
 * MainActivity as the launcher does, and prints its title and each row its list shows.
 * Run with: mvn -q test -Dtest=Start -Drows=stubs/example-rows.tsv
 */
package net.velvatec.pipenotify;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import net.velvatec.pipe.PipeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        PipeProvider pipe = Robolectric.setupContentProvider(PipeProvider.class, "net.velvatec.pipe");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("rows")), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", 7);
            if (f.length < 7) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("type", f[0]);
            values.put("dir", Integer.parseInt(f[1]));
            values.put("status", Integer.parseInt(f[2]));
            values.put("from_who", f[3]);
            values.put("to_who", f[4]);
            values.put("to_device", f[5]);
            values.put("content", f[6]);
            pipe.getContext().getContentResolver().insert(Uri.parse("content://net.velvatec.pipe/pipe"), values);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int i = 0; i < 100 && main.getListAdapter().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println("title: " + main.getTitle());
        ListAdapter list = main.getListAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getView(i, null, main.getListView());
            System.out.println(text(row, R.id.who) + "\t" + text(row, R.id.info) + "\t"
                    + text(row, R.id.status) + "\t" + text(row, R.id.content));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
