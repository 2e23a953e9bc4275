/*
 * Drives video recording end to end: the record button picks record mode, the shutter starts and
 * stops, and the saved MP4 is checked by its length, its media-store state, the REC counter and
 * the toast. The record helpers expect count to equal the number of recordings saved so far in the
 * test, because the toast count and the file list both grow across calls. One test lowers SDK_INT
 * to Android 9 to take the by-path save. Another drives AVWriter directly and closes it before any
 * frame.
 */
package com.gallalio.android.urgazeaoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.gallalio.android.Encoder.AVWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * One 720x1280 NV21 frame: 720 * 1280 * 3 / 2 = 1,382,400 bytes, the size of each whole video
     * sample in the file.
     */
    private static final int VIDEO_SAMPLE = 720 * 1280 * 3 / 2;
    /**
     * One audio block: 1024 16-bit samples, which is 2048 bytes.
     */
    private static final int AUDIO_SAMPLE = 1024 * 2;

    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.finish();
    }

    private File record(int count) throws InterruptedException {
        return record(count, "UV_.*\\.mp4");
    }

    /**
     * savedName is a regular expression for the name inside the toast's quotes, so callers can
     * allow a path prefix.
     */
    private File record(int count, String savedName) throws InterruptedException {
        phone.tap(R.id.floating_action_snapshot);
        TextView counter = phone.activity.findViewById(R.id.textViewRecording);
        assertEquals(View.VISIBLE, counter.getVisibility());
        // waitUntil idles the main looper and sleeps between polls, so the recording runs for
        // about two real seconds before the counter reads 00:00:02.
        Phone.waitUntil(() -> counter.getText().toString().startsWith("00:00:02"));
        assertEquals("00:00:02 REC", counter.getText().toString());
        phone.tap(R.id.floating_action_snapshot);
        assertEquals(View.GONE, counter.getVisibility());
        // The nth toast announces the nth saved video. Waiting on the count instead of the file
        // keeps the check in step with the save finishing.
        Phone.waitUntil(() -> ShadowToast.shownToastCount() == count);
        // The toast text is passed as the assertion message, so a mismatch shows what was actually
        // announced.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Saved \"" + savedName + "\""));
        assertEquals(count, phone.saved(".mp4").size());
        return phone.saved(".mp4").get(count - 1);
    }

    @Test
    public void shutterRecordsVideoWithSound() throws Exception {
        phone = Phone.start();
        phone.plugIn("5.10");
        phone.tap(R.id.floating_action_record);

        File video = record(1);
        // The host's muxer writes the samples raw: whole video frames and audio blocks.
        long length = video.length();
        // The length must hold at least ten whole frames, and the rest must be a non-zero number
        // of whole 2048-byte audio blocks. For example, 12 frames and 3 blocks give 16,588,800 +
        // 6,144 bytes. That is a quotient of 12 and a remainder of 6,144, which is 3 × 2048.
        assertTrue(length + " bytes", length / VIDEO_SAMPLE >= 10 && length % VIDEO_SAMPLE > 0 && length % VIDEO_SAMPLE % AUDIO_SAMPLE == 0);
        try (Cursor cursor = phone.activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            // Reading the first row checks that the video has a media-store entry. IS_PENDING 0
            // means the entry was released after writing finished.
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
        }

        // A second full recording checks that the recorder starts again after a stop. It expects
        // the second toast and the second file.
        record(2);
    }

    @Test
    public void withoutScopedStorageTheVideoStillHoldsTheTurnedFrames() throws Exception {
        // Android 9: the file is written by path, not through the media store.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the JVM, so the finally block restores
        // the saved value even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            phone = Phone.start();
            phone.plugIn("5.10");
            phone.tap(R.id.floating_action_record);
            // Without scoped storage, the toast names a full path, so the pattern allows any
            // prefix ending in a slash.
            long length = record(1, ".*/UV_.*\\.mp4").length();
            assertTrue(length + " bytes", length / VIDEO_SAMPLE >= 10);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void closingBeforeAnyFrameStillCallsBackOnce() throws Exception {
        phone = Phone.start();
        AVWriter writer = new AVWriter(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.mp4");
        // The file goes in the app cache, which keeps it out of the saved(".mp4") lists the other
        // tests count.
        assertTrue(writer.open(file.getAbsolutePath(), 720, 1280));
        AtomicInteger calls = new AtomicInteger();
        // close takes a callback; counting its calls shows whether it runs once, not at all, or
        // twice.
        writer.close(calls::incrementAndGet);
        assertTrue(!writer.isOpened() && !writer.isVideoEncoderOpened());
        Phone.waitUntil(() -> calls.get() == 1);
        // After the first callback, the extra sleep gives a late second call time to show up
        // before the count is checked again.
        Thread.sleep(200);
        assertEquals(1, calls.get());
    }
}
