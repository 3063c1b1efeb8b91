/*
 * STAND-IN for Android's media provider (MediaStore, authority "media"), which Robolectric does not have.
 * It answers the MediaStore queries the app makes (helper/FileManagerHelper getVideos/getAudios/getImages,
 * arch/players/AudioPlayerActivity album-art lookup, DISPLAY_NAME lookups on media item URIs) from the files
 * found under Environment.getExternalStorageDirectory(), walked afresh on every query, classified as
 * video/audio/image by MIME type (MimeTypeMap, else URLConnection.guessContentTypeFromName).
 * Register it with: org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, "media")
 *
 * Tables: content://media/<volume>/{video,audio,images}/media[/<_id>]
 * Columns: _id, _data, _display_name, _size, mime_type, date_modified (seconds); audio also artist, album,
 * album_id, is_music. Tags are not read: artist is "<unknown>", album is the parent folder name.
 * Selection: terms "column = ?" / "column = literal" joined by AND; sort order: "column [ASC|DESC], ...".
 */
package com.galvivik.pro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COMMON = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED};
    private static final String[] AUDIO = {
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.IS_MUSIC};
    private static final Pattern TERM =
            Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|'((?:[^']|'')*)'|(-?\\d+))\\s*");

    /** Stable ids for the provider's lifetime: file path -> _id, album key -> album_id. */
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<String, Long> albumIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** "video", "audio" or "image" for content://media/<volume>/{video,audio,images}/media[/id]. */
    private static String kind(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3 || seg.size() > 4 || !"media".equals(seg.get(2))) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        switch (seg.get(1)) {
            case "video": return "video";
            case "audio": return "audio";
            case "images": return "image";
            default: throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    private static String[] columns(String kind) {
        if (!kind.equals("audio")) return COMMON;
        String[] all = Arrays.copyOf(COMMON, COMMON.length + AUDIO.length);
        System.arraycopy(AUDIO, 0, all, COMMON.length, AUDIO.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = kind(uri);
        String[] all = columns(kind);
        String[] cols = projection == null ? all : projection;
        for (String c : cols) {
            if (!Arrays.asList(all).contains(c)) throw new IllegalArgumentException("Invalid column " + c);
        }
        List<Map<String, Object>> rows = rows(kind);
        if (uri.getPathSegments().size() == 4) {
            String id = uri.getLastPathSegment();
            rows.removeIf(r -> !String.valueOf(r.get(MediaStore.MediaColumns._ID)).equals(id));
        }
        if (selection != null && !selection.trim().isEmpty()) {
            filter(rows, selection, selectionArgs);
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            rows.sort(order(sortOrder));
        }
        MatrixCursor cursor = new MatrixCursor(cols, rows.size());
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) values[i] = r.get(cols[i]);
            cursor.addRow(values);
        }
        if (getContext() != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Every file of the kind under external storage, one row each. */
    private synchronized List<Map<String, Object>> rows(String kind) {
        List<Map<String, Object>> rows = new ArrayList<>();
        walk(Environment.getExternalStorageDirectory(), kind, rows);
        return rows;
    }

    private void walk(File dir, String kind, List<Map<String, Object>> rows) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                walk(f, kind, rows);
                continue;
            }
            String mime = mimeOf(f.getName());
            if (mime == null || !mime.startsWith(kind + "/")) continue;
            String path = f.getAbsolutePath();
            Long id = ids.get(path);
            if (id == null) {
                id = (long) ids.size() + 1;
                ids.put(path, id);
            }
            Map<String, Object> r = new HashMap<>();
            r.put(MediaStore.MediaColumns._ID, id);
            r.put(MediaStore.MediaColumns.DATA, path);
            r.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            r.put(MediaStore.MediaColumns.SIZE, f.length());
            r.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            r.put(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000L);
            if (kind.equals("audio")) {
                String album = f.getParentFile() == null ? MediaStore.UNKNOWN_STRING : f.getParentFile().getName();
                String albumKey = f.getParent();
                Long albumId = albumIds.get(albumKey);
                if (albumId == null) {
                    albumId = (long) albumIds.size() + 1;
                    albumIds.put(albumKey, albumId);
                }
                r.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
                r.put(MediaStore.Audio.Media.ALBUM, album);
                r.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
                r.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            }
            rows.add(r);
        }
    }

    private static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        String mime = null;
        if (dot >= 0) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        if (mime == null) mime = URLConnection.guessContentTypeFromName(name);
        return mime;
    }

    /** Keeps the rows matching "a = ? AND b = 'x' AND c = 1"; other selections are refused. */
    private static void filter(List<Map<String, Object>> rows, String selection, String[] args) {
        int next = 0;
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) throw new IllegalArgumentException("Unsupported selection: " + selection);
            String column = m.group(1);
            String value;
            if (m.group(2).equals("?")) {
                if (args == null || next >= args.length) throw new IllegalArgumentException("Missing selection argument");
                value = args[next++];
            } else if (m.group(3) != null) {
                value = m.group(3).replace("''", "'");
            } else {
                value = m.group(4);
            }
            rows.removeIf(r -> !value.equals(String.valueOf(r.get(column))));
        }
    }

    /** "col [ASC|DESC], col2 ..." */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Map<String, Object>> order(String sortOrder) {
        Comparator<Map<String, Object>> result = null;
        for (String part : sortOrder.split(",")) {
            String[] words = part.trim().split("\\s+");
            String column = words[0];
            Comparator<Map<String, Object>> c = Comparator.comparing(r -> (Comparable) r.get(column),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && words[words.length - 1].equalsIgnoreCase("DESC")) c = c.reversed();
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String kind = kind(uri);
        if (uri.getPathSegments().size() == 3) return "vnd.android.cursor.dir/" + kind;
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media stand-in indexes files on disk; it takes no inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in indexes files on disk; it takes no deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in indexes files on disk; it takes no updates");
    }
}
