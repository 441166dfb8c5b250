/*
 * Checks that a Doodle survives saveFile and loadFile, and that loadFile refuses foreign content.
 * One line built with startLine, addPoint and endLine is saved to a temp file and read into a new
 * Doodle, which must hold that one line with its colour, point count and last point. The file is
 * then overwritten with an unrelated object, and loading it must leave a fresh Doodle empty.
 */
package com.norlaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoodleFileTest {
    @Test
    public void savedDoodleReadsBackAndOtherClassesAreRefused() throws Exception {
        Doodle doodle = new Doodle();
        doodle.startLine(1, 2, 0xffff0000, 8);
        doodle.addPoint(5, 6);
        doodle.endLine(9, 10);
        File file = File.createTempFile("doodle", ".dat");
        doodle.saveFile(file);

        Doodle read = new Doodle();
        read.loadFile(file);
        assertEquals(1, read.mLineList.size());
        DoodleLine line = read.mLineList.get(0);
        assertEquals(0xffff0000, line.getPenColor());
        // Three points: startLine's (1, 2), the added (5, 6) and endLine's (9, 10).
        assertEquals(3, line.getCount());
        assertEquals(9f, line.getLastPoint().x, 0f);
        assertEquals(10f, line.getLastPoint().y, 0f);

        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
        // Four zero ints and then a HashMap, so the object the loader reaches is not a doodle's,
        // and the doodle must stay empty.
        for (int i = 0; i < 4; i++) oos.writeInt(0);
        oos.writeObject(new HashMap<String, String>());
        oos.close();
        Doodle other = new Doodle();
        other.loadFile(file);
        assertTrue(other.isEmpty());
    }
}
