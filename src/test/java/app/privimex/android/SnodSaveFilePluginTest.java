/*
 * Robolectric tests of SnodSaveFile.saveAs, which copies a named file from the app's cache to a
 * document the user picks in the system save sheet. saveExport puts known calendar bytes into the
 * cache and starts the call, which stays open while the sheet waits. Each test then answers the
 * sheet through the activity shadow and awaits the call, or shows which paths are refused before
 * any sheet opens.
 */
package app.privimex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SnodSaveFilePluginTest {
    /**
     * Stands for the place the user picks; JUnit removes it after each test.
     */
    @Rule public final TemporaryFolder chosen = new TemporaryFolder();
    private final Page page = Page.open();
    private final byte[] bytes = "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.UTF_8);

    private Page.Answer saveExport() throws Exception {
        // The call's path is resolved against the cache dir, so the file is written there under
        // the same name.
        Files.write(new File(page.activity.getCacheDir(), "export.ics").toPath(), bytes);
        Page.Answer answer = page.start("SnodSaveFile", "saveAs",
            "{\"name\":\"My calendar.ics\",\"type\":\"text/calendar\",\"path\":\"export.ics\"}");
        // The call must still be open, because it answers only after the sheet returns.
        assertFalse(Page.answered(answer));
        return answer;
    }

    @Test
    public void theCopyLandsWhereTheSaveSheetPointed() throws Exception {
        Page.Answer answer = saveExport();
        ShadowActivity.IntentForResult sheet = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, sheet.intent.getAction());
        assertEquals("text/calendar", sheet.intent.getType());
        assertEquals("My calendar.ics", sheet.intent.getStringExtra(Intent.EXTRA_TITLE));

        File target = new File(chosen.getRoot(), "My calendar.ics");
        // The sheet returns a file Uri inside the temporary folder as its pick.
        shadowOf(page.activity).receiveResult(sheet.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(target)));
        assertTrue(Page.await(answer).data.getBoolean("saved"));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aCancelledSheetSavesNothing() throws Exception {
        Page.Answer answer = saveExport();
        ShadowActivity.IntentForResult sheet = shadowOf(page.activity).getNextStartedActivityForResult();
        // A cancelled sheet still resolves, with saved false, rather than rejecting.
        shadowOf(page.activity).receiveResult(sheet.intent, Activity.RESULT_CANCELED, null);
        assertFalse(Page.await(answer).data.getBoolean("saved"));
    }

    @Test
    public void onlyAPlainNameInTheCacheIsSaved() {
        // Parent traversal, a hidden name, a subfolder and the empty name are all refused with the
        // same message.
        for (String path : new String[] {"../shared_prefs/snod_widgets.xml", ".hidden", "a/b", ""}) {
            Page.Answer answer = page.call("SnodSaveFile", "saveAs",
                "{\"name\":\"x\",\"path\":\"" + path + "\"}");
            assertEquals("Not a file Snod can save", answer.message);
        }
        Page.Answer gone = page.call("SnodSaveFile", "saveAs", "{\"name\":\"x\",\"path\":\"gone.pdf\"}");
        assertEquals("The file to save isn't there any more", gone.message);
        // None of the refused calls opened a sheet.
        assertEquals(null, shadowOf(page.activity).getNextStartedActivityForResult());
    }
}
