/*
 * Scans the default folder for .jpg and .mp4 files and sorts them newest first. It shows them in a
 * ListView whose adapter is backed by the same files list. Photos get a downsampled thumbnail;
 * videos get a fixed icon. A tap maps the file to its media store row by absolute path and sends
 * an ACTION_VIEW intent with a read grant on the content URI.
 */
package com.gallalio.android.urgazeaoa;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the photos and videos saved in MainActivity.getDefaultFolder(), newest first, and opens
 * the one tapped in a viewer through its media store content URI.
 */
public class GalleryActivity extends AppCompatActivity {
    /**
     * Requested thumbnail width and height in pixels, passed to calculateInSampleSize for the
     * second decode pass.
     */
    private static final int THUMB_SIZE = 144;

    /**
     * The adapter uses this list directly, so after sorting, a list position is also an index into
     * it.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // listFiles returns null when the folder is missing or unreadable; the list then stays
        // empty and the gallery_empty view shows.
        File[] found = new File(MainActivity.getDefaultFolder(this)).listFiles();
        if (found != null) {
            for (File file : found) {
                // Matching by lowercased extension, so "CLIP.MP4" counts as a video.
                if (isPhoto(file) || isVideo(file)) files.add(file);
            }
        }
        // Newest first; names carry the time to the millisecond for files saved within the same
        // modification time.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b is compared to a so that later times come first; on equal times, names also
                // sort descending, so "x_2.jpg" comes before "x_1.jpg".
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });

        ListView list = findViewById(R.id.gallery_list);
        list.setEmptyView(findViewById(R.id.gallery_empty));
        list.setAdapter(new ArrayAdapter<File>(this, R.layout.item_gallery, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, so every field is set again below to clear what the
                // previous file left in it.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_gallery, parent, false);
                File file = getItem(position);
                ((TextView) row.findViewById(R.id.gallery_name)).setText(file.getName());
                ImageView thumb = row.findViewById(R.id.gallery_thumb);
                if (isPhoto(file)) {
                    // The thumbnail is decoded again each time the row is bound, with no cache; if
                    // decodeFile returns null, the image is cleared.
                    thumb.setImageBitmap(decodeThumbnail(file));
                } else {
                    thumb.setImageResource(R.drawable.ic_action_record);
                }
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match files because the adapter is backed by the same list and has no
                // headers.
                openFile(files.get(position));
            }
        });
    }

    private static boolean isPhoto(File file) {
        return file.getName().toLowerCase().endsWith(".jpg");
    }

    private static boolean isVideo(File file) {
        return file.getName().toLowerCase().endsWith(".mp4");
    }

    private static android.graphics.Bitmap decodeThumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // The second pass decodes at the reduced scale this factor sets.
        options.inSampleSize = MainActivity.calculateInSampleSize(options, THUMB_SIZE, THUMB_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Android 7 and later refuse file:// URIs in intents, so the file's media store entry is
     * looked up by its path.
     */
    private void openFile(File file) {
        Uri collection = isPhoto(file) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // Looks up the row whose DATA column equals the absolute path; try-with-resources closes
        // the cursor.
        try (Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        }
        // A file the media store has not indexed yields no row, and the tap does nothing.
        if (uri == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, isPhoto(file) ? "image/jpeg" : "video/mp4");
        // Lets the viewer read the content URI without holding a storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity throws ActivityNotFoundException if no app handles the type.
        startActivity(intent);
    }
}
