/*
 * Checks file-handling rules on real files under external storage: FileManagerHelper listing in
 * the sort stored by Authentication, FileFormatHelper mapping extensions to icons and MIME types,
 * rename and recursive delete, and FilesViewModel copy and move of a folder. write() creates a
 * file of a given size and modification time, so each test sets exactly the values a sort
 * compares. Copy and move go through the view model's subjects and finish later, so their results
 * are polled with waitFor.
 */
package com.galvivik.pro.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import com.galvivik.pro.AppTest;
import com.galvivik.pro.R;
import com.galvivik.pro.arch.files.FilesViewModel;
import com.galvivik.pro.auth.Authentication;
import com.galvivik.pro.model.CopyFile;
import com.galvivik.pro.model.FileManagerItem;
import com.galvivik.pro.model.RenameFile;
import com.galvivik.pro.model.SortType;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;

/** The rules the file screens rest on: sort orders, type by extension, rename, delete, copy and move. */
public class FileRulesTest extends AppTest {
    private final File root = Environment.getExternalStorageDirectory();

    private File write(String path, int bytes, long modified) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[bytes]);
        f.setLastModified(modified);
        return f;
    }

    private static List<String> names(List<FileManagerItem> items) {
        return items.stream().map(i -> i.name).collect(Collectors.toList());
    }

    private static FileManagerItem item(File f, String extension) {
        return new FileManagerItem(f.getName(), f.lastModified(), f.getPath(), extension, f.length(), 0L, null);
    }

    @Test
    public void listsFollowTheStoredSort() throws Exception {
        // Times give b newest, then C and song.flac, then a; sizes give a 50, b 5, C 1.
        write("Box/b.txt", 5, 3_000_000_000_000L);
        write("Box/a.txt", 50, 1_000_000_000_000L);
        write("Box/C.txt", 1, 2_000_000_000_000L);
        write("Box/song.flac", 1, 2_000_000_000_000L);
        FileManagerHelper helper = inject(FileManagerHelper.class);
        Authentication auth = inject(Authentication.class);
        String box = new File(root, "Box").getPath();

        // The default order is newest first, b, C, a; song.flac appears in none of the three
        // lists.
        assertEquals(List.of("b.txt", "C.txt", "a.txt"), names(helper.getFiles(box)));
        auth.setSort(SortType.SIZE);
        // SIZE orders smallest first: C (1 byte), b (5), a (50).
        assertEquals(List.of("C.txt", "b.txt", "a.txt"), names(helper.getFiles(box)));
        auth.setSort(SortType.NAME);
        // NAME puts "C.txt" before "a.txt", so upper case sorts ahead of lower case ('C' is 0x43,
        // 'a' is 0x61).
        assertEquals(List.of("C.txt", "a.txt", "b.txt"), names(helper.getFiles(box)));
    }

    @Test
    public void typeAndViewerFollowTheExtension() {
        assertEquals(FileFormatHelper.VIDEO, FileFormatHelper.INSTANCE.getIcon("MP4"));
        assertEquals(FileFormatHelper.IMAGE, FileFormatHelper.INSTANCE.getIcon("jpeg"));
        assertEquals(R.drawable.ic_pdf, FileFormatHelper.INSTANCE.getIcon("pdf"));
        String[] types = {"docx", "zip", "txt", "mp3", "pdf", "xyz"};
        String[] expected = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/zip", "text/plain", "audio/*", "application/pdf", "application/*"};
        String[] actual = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            actual[i] = FileFormatHelper.INSTANCE.getType(new FileManagerItem("f", 0L, "/f", types[i], 0L, 0L, null));
        }
        assertArrayEquals(expected, actual);
        assertTrue(FileFormatHelper.INSTANCE.isAudio(new FileManagerItem("f", 0L, "/f", "M4A", 0L, 0L, null)));
        assertFalse(FileFormatHelper.INSTANCE.isPdf(new FileManagerItem("f", 0L, "/f", "txt", 0L, 0L, null)));
    }

    @Test
    public void renameKeepsTheFolderAndDeleteIsRecursive() throws Exception {
        FileManagerHelper helper = inject(FileManagerHelper.class);
        File clip = write("Trip/clip.mp4", 3, 0);
        FileManagerItem item = item(clip, "mp4");
        // The new name is applied inside the same folder, and the item's path is updated to the
        // renamed file.
        helper.rename(new RenameFile("beach.mp4", 0, item));
        assertTrue(new File(root, "Trip/beach.mp4").exists());
        assertFalse(clip.exists());
        assertEquals(new File(root, "Trip/beach.mp4").getPath(), item.path);
        // Trip/gone.mp4 was never written, so the rename fails and the item must keep its old
        // path.
        FileManagerItem gone = item(new File(root, "Trip/gone.mp4"), "mp4");
        helper.rename(new RenameFile("kept.mp4", 0, gone));
        assertEquals("a refused rename keeps the item", new File(root, "Trip/gone.mp4").getPath(), gone.path);

        write("Trip/deep/er/x.jpg", 1, 0);
        // Trip holds nested folders down to Trip/deep/er, so the delete must descend through them.
        helper.deleteFile(new File(root, "Trip").getPath());
        assertFalse(new File(root, "Trip").exists());
    }

    @Test
    public void copyAndMoveOfAFolderTakeItsContent() throws Exception {
        write("Src/sub/a.txt", 7, 0);
        write("Src/b.txt", 2, 0);
        write("Dst/keep.txt", 1, 0);
        FilesViewModel files = new FilesViewModel(inject(FileManagerHelper.class));
        // The folder last listed through getGetFiles is where copies and moves land: Src below
        // goes into Dst.
        files.getGetFiles().onNext(new File(root, "Dst").getPath());
        assertTrue(waitFor(() -> files.getFiles().getValue() != null, 3000));

        FileManagerItem src = item(new File(root, "Src"), "folder");
        // A copy (move false) keeps the source, so Src/b.txt must still exist afterwards.
        files.getMoveOrCopy().onNext(new CopyFile("Copy", false, src));
        assertTrue(waitFor(() -> new File(root, "Dst/Copy/sub/a.txt").length() == 7, 3000));
        assertTrue(new File(root, "Src/b.txt").exists());

        // a file moved into its own folder under its own name stays as it is
        files.getMoveOrCopy().onNext(new CopyFile("keep.txt", true, item(new File(root, "Dst/keep.txt"), "txt")));
        // Once the move finishes Src is gone, and keep.txt still holds its 1 byte after the move
        // into its own place.
        files.getMoveOrCopy().onNext(new CopyFile("Moved", true, src));
        assertTrue(waitFor(() -> !new File(root, "Src").exists(), 3000));
        assertEquals(1, new File(root, "Dst/keep.txt").length());
        assertEquals(2, new File(root, "Dst/Moved/b.txt").length());
        assertTrue(new File(root, "Dst/Moved/sub/a.txt").exists());
    }
}
