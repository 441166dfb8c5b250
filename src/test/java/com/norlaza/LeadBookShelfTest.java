/*
 * Runs a Lead21 book through the shelf. A hand-written key file, empty thumb and spine files and
 * the URL "lead21" make an LD book that is not yet on disk. Once the mobile-network prompt is
 * accepted, downloadBook must fetch it, and openNorlaza must then start Lead21's
 * BookReaderActivity with the key's FILE_ID as the folder name.
 */
package com.norlaza;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.impl.activity.BookReaderActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The shelf side of a Lead21 book: an "LD" book downloads through Lead21 and opens in its reader. */
@RunWith(RobolectricTestRunner.class)
public class LeadBookShelfTest {
    final Start host = new Start();

    @Test
    public void leadBookDownloadsThroughLead21AndOpens() throws Exception {
        // Clearing the static instance field makes Lead21 set itself up again.
        ReflectionHelpers.setStaticField(Lead21.class, "instance", null); // a new app process
        host.shelf();
        String id = "LD0001F0001";
        try (FileWriter w = new FileWriter(BookCatalog.getKeyFile(id))) { // the key file, made by hand
            w.write("{\"ID\":1,\"FILE_ID\":\"F0001\",\"BOOK_TITLE\":\"The Red Hen\",\"BOOK_TITLE_CN\":\"小红母鸡\"}");
        }
        BookCatalog c = BookCatalog.getRoot().createBook(id);
        c.setUrl("lead21"); // the book info and its covers came with the key
        c.getThumbFile().createNewFile();
        c.getSpineFile().createNewFile();
        assertFalse(c.isBookExisted());
        // Goes straight to the download list instead of tapping the shelf.
        BookCatalog.mDownloadList.downloadBook(c);
        host.run(5000, () -> ShadowDialog.getLatestDialog() != null); // on a mobile network the shelf asks
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the host until the book is loaded, with 20000 as the limit.
        host.run(20000, c::loaded);
        assertTrue(c.loaded());
        assertTrue(c.isBookExisted());
        ((NorlazaShelfActivity) host.top()).openNorlaza(c);
        host.run(5000, () -> host.top() instanceof BookReaderActivity);
        // FILE_ID from the key file becomes the reader's book_folder_name extra.
        assertEquals("F0001", host.top().getIntent().getStringExtra("book_folder_name"));
        // Deletes the files made by hand so later tests do not find them.
        for (File f : new File[]{BookCatalog.getKeyFile(id), c.getThumbFile(), c.getSpineFile()})
            f.delete();
    }
}
