/*
 * Checks under Robolectric that the app's resource ids, layouts, strings, drawables and bundled
 * book assets resolve and decode. All three tests read through the application's Resources or
 * AssetManager, held in the two shared fields.
 */
package com.norlaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;

import com.norlaza.Shelf.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    Application app = RuntimeEnvironment.getApplication();
    Resources res = app.getResources();

    @Test
    public void everyResourceHasItsRJavaId() throws Exception {
        int n = 0;
        // Reflects over every nested R class and each of its public fields, looking the name up
        // under the class's simple name; a lookup that returns 0 is skipped, so only names the
        // resource table knows are compared.
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field f : type.getFields()) {
                int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.norlaza.Shelf");
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                    n++;
                }
            }
        // Stops the loop from passing with nothing checked, for example when the package name
        // given to getIdentifier matches nothing and every lookup returns 0.
        assertTrue(n > 150);
    }

    @Test
    public void resourcesLoad() {
        View scan = LayoutInflater.from(app).inflate(R.layout.scan, null);
        assertTrue(scan.findViewById(R.id.preview_view) instanceof SurfaceView);
        assertNotNull(scan.findViewById(R.id.viewfinder_view));
        assertEquals("正在下载：书", app.getString(R.string.download_book_name, "书"));
        assertTrue(res.getDrawable(R.drawable.star) instanceof BitmapDrawable);
        assertEquals(3, ((AnimationDrawable) res.getDrawable(R.anim.btn_auto_playing)).getNumberOfFrames());
        for (int i = 0; i < 12; i++) {
            // Assumes eraser01 to eraser12 have consecutive ids: i = 0 must name eraser01, i = 11
            // eraser12, and each must decode to a bitmap.
            assertEquals(String.format("eraser%02d", i + 1), res.getResourceEntryName(R.drawable.eraser01 + i));
            assertNotNull(BitmapFactory.decodeResource(res, R.drawable.eraser01 + i));
        }
    }

    @Test
    public void prebookAssetsNameTheirThumbnails() throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(app.getAssets().open("books/url.txt")));
        for (String line; (line = br.readLine()) != null; ) {
            // The second '&' field of each line, with its first three characters dropped, names
            // both thumbnails, so a field "ID=Li000000001" gives "Li000000001".
            String id = line.split("&")[1].substring(3);
            assertNotNull(BitmapFactory.decodeStream(app.getAssets().open("books/thumb/cover/" + id + ".jpg")));
            assertNotNull(BitmapFactory.decodeStream(app.getAssets().open("books/thumb/spine/" + id + ".jpg")));
        }
        // open throws when the asset is absent, so opening and closing it at once is enough to
        // prove it exists.
        app.getAssets().open("video.html").close();
    }
}
