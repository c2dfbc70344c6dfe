/*
 * Drives MainActivity under Robolectric by clicking its views by id, then reading back view text
 * and visibility, shared preferences, the CSV file in external storage, toasts and started
 * intents. Most tests launch with setup(), which brings the activity to the resumed state, then
 * press start and end. Before end, the start stamp is set back in time so the real clock yields a
 * fixed day length. The expected figures follow one scheme: a 9h20 day shows 1h35 of overtime, so
 * the threshold is 7h45, and the break checkbox takes 45 minutes off. Each test relies on starting
 * with empty preferences and storage.
 */
package ixdaria.jtutksimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by launch() or taken from a controller; every helper below finds views through it, so it
     * must be set first.
     */
    private MainActivity activity;

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void set(int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private SharedPreferences prefs() {
        // Every preference assertion reads this file; the keys checked are kms, kme, ws and ow.
        return RuntimeEnvironment.getApplication().getSharedPreferences("tkmyprefs", Context.MODE_PRIVATE);
    }

    private File csv() {
        // The end button is expected to append to this path; one test puts a directory here to
        // force the failure toast.
        return new File(Environment.getExternalStorageDirectory(), "jtutksimple.csv");
    }

    /**
     * Builds the label format start is expected to show: one is added to the month because
     * Calendar months start at zero, and fields are not zero-padded, so nine o'clock sharp reads
     * 9:0.
     */
    private static String tokyoNow() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH)
                + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    /** The real clock runs: the start stamp is set back by the day's length before End is pressed. */
    private void endDayOf(int minutes) {
        set(R.id.WStextView, String.valueOf(System.currentTimeMillis() - minutes * 60000L));
        // End measures the day from the stamp in WStextView, so the stamp must be written before
        // this click.
        click(R.id.kmEbutton);
    }

    private void launchAndWorkADayOf(int minutes) {
        launch();
        // Start writes a fresh stamp, which endDayOf then overwrites with a back-dated one.
        click(R.id.kmSbutton);
        endDayOf(minutes);
    }

    @Test
    public void launchShowsTheActionBarAndRestoresSavedLabels() {
        prefs().edit().putString("kms", "2026/12/1 9:0").putString("kme", "2026/12/1 18:0").putString("ws", "123").commit();
        launch();
        assertNotNull(activity.getSupportActionBar());
        assertEquals("2026/12/1 9:0", text(R.id.kmStextView));
        assertEquals("2026/12/1 18:0", text(R.id.kmEtextView));
        assertEquals("123", text(R.id.WStextView));
    }

    @Test
    public void startShowsTokyoTimeAndSavesTheStamp() {
        String before = tokyoNow();
        long from = System.currentTimeMillis();
        launch();
        click(R.id.kmSbutton);
        long stamp = Long.parseLong(text(R.id.WStextView));
        assertTrue(stamp >= from && stamp <= System.currentTimeMillis());
        // Start may fall on either side of a minute boundary, so the label may match the time read
        // before launch or the time read after it.
        assertTrue(Arrays.asList(before, tokyoNow()).contains(text(R.id.kmStextView)));
        assertEquals(text(R.id.kmStextView), prefs().getString("kms", null));
        assertEquals(text(R.id.WStextView), prefs().getString("ws", null));
    }

    @Test
    public void endShowsHoursAndOvertimeAndAppendsOneLinePerDay() throws Exception {
        // 560 minutes less the 465-minute threshold leaves 95, which shows as 1h35 and as +1:35.
        launchAndWorkADayOf(9 * 60 + 20);
        assertEquals("労働時間は、9時間20分です", text(R.id.textViewC));
        assertEquals("1時間35分の超過勤務です", text(R.id.textViewOW));
        assertEquals("＋1:35", text(R.id.MDtextView));
        assertEquals("jtutksimple.csvで保存しました", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, visibility(R.id.kmSbutton));
        assertEquals(View.INVISIBLE, visibility(R.id.kmEbutton));
        assertEquals(text(R.id.kmEtextView), prefs().getString("kme", null));

        // Tapping the title makes the buttons visible again so a second day can be ended; 6h10 is
        // under the threshold, so the overtime text and the last CSV column are empty.
        click(R.id.textView1);
        endDayOf(6 * 60 + 10);
        assertEquals("労働時間は、6時間10分です", text(R.id.textViewC));
        assertEquals("", text(R.id.textViewOW));
        // Start was not pressed again, so both lines share the same labels; each end appends one
        // line, with the overtime mark in the last column.
        String record = text(R.id.kmStextView) + "," + text(R.id.kmEtextView) + ",";
        assertEquals(Arrays.asList(record + "＋1:35", record), Files.readAllLines(csv().toPath()));
    }

    @Test
    public void endOnFirstLaunchKeepsPlaceholdersAndStillWritesTheRecord() throws Exception {
        launch();
        // With no start press and nothing saved, the labels keep their placeholders and the record
        // is built from them.
        click(R.id.kmEbutton);
        assertEquals("出　勤", text(R.id.kmStextView));
        assertEquals("退　勤", text(R.id.kmEtextView));
        assertEquals("今日の労働時間は", text(R.id.textViewC));
        assertEquals(View.INVISIBLE, visibility(R.id.kmEbutton));
        assertEquals(Arrays.asList("出　勤,退　勤,"), Files.readAllLines(csv().toPath()));
    }

    @Test
    public void endShowsTheToastWhenTheFileCannotBeOpened() {
        // A directory at the file's path makes opening it for writing fail.
        csv().mkdirs();
        launch();
        click(R.id.kmEbutton);
        assertEquals("SDカードが見つかりません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkboxRecomputesHoursFromTheStamps() {
        launch();
        set(R.id.WStextView, "0");
        set(R.id.WEtextView, String.valueOf((9 * 60 + 20) * 60000L));
        // The first click checks the box: 560 minutes less 45 is 515, or 8h35, which is 50 minutes
        // over 7h45.
        click(R.id.checkbox);
        assertEquals("true", text(R.id.checkboxYN));
        assertEquals("今日の労働時間は、8時間35分です", text(R.id.textViewC));
        assertEquals("0時間50分の超過勤務です", text(R.id.textViewOW));

        set(R.id.WEtextView, String.valueOf(7 * 3600000L));
        // The second click clears the box, so no break is taken: 420 minutes is 7h0, under the
        // threshold, so the overtime text is empty.
        click(R.id.checkbox);
        assertEquals("false", text(R.id.checkboxYN));
        assertEquals("今日の労働時間は、7時間0分です", text(R.id.textViewC));
        assertEquals("", text(R.id.textViewOW));
    }

    @Test
    public void checkboxWithoutStampsChangesNothingButEndTakesTheBreakAfterARecreate() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // With both stamp views empty, the summary keeps its placeholder even though the checked
        // state flips.
        click(R.id.checkbox);
        assertEquals("true", text(R.id.checkboxYN));
        assertEquals("今日の労働時間は", text(R.id.textViewC));

        // The checked state must survive recreation, because End below is expected to deduct the
        // break: 9h20 becomes 8h35 and +0:50.
        activity = controller.recreate().get();

        click(R.id.kmSbutton);
        endDayOf(9 * 60 + 20);
        assertEquals("労働時間は、8時間35分です", text(R.id.textViewC));
        assertEquals("＋0:50", text(R.id.MDtextView));
    }

    @Test
    public void tapOnTitleShowsTheButtonsAgain() {
        launch();
        click(R.id.kmEbutton);
        click(R.id.textView1);
        assertEquals(View.VISIBLE, visibility(R.id.kmSbutton));
        assertEquals(View.VISIBLE, visibility(R.id.kmEbutton));
    }

    @Test
    public void resetSavesTheLabelsThenShowsPlaceholders() {
        launchAndWorkADayOf(9 * 60 + 20);
        String start = text(R.id.kmStextView);
        // Reset stores the current labels and results in preferences before clearing the views;
        // undo reads those values back.
        click(R.id.resetKey);
        assertEquals("出　勤", text(R.id.kmStextView));
        assertEquals("退　勤", text(R.id.kmEtextView));
        assertEquals("今日の労働時間は", text(R.id.textViewC));
        assertEquals("", text(R.id.textViewOW));
        assertEquals(start, prefs().getString("kms", null));
        assertEquals("1時間35分の超過勤務です", prefs().getString("ow", null));
    }

    @Test
    public void undoBringsBackTheSavedValues() {
        launchAndWorkADayOf(9 * 60 + 20);
        String start = text(R.id.kmStextView);
        String stamp = text(R.id.WStextView);
        click(R.id.resetKey);
        click(R.id.undoKey);
        assertEquals(start, text(R.id.kmStextView));
        assertEquals(start, text(R.id.kmEtextView));
        assertEquals(stamp, text(R.id.WStextView));
        assertEquals("労働時間は、9時間20分です", text(R.id.textViewC));
        assertEquals("1時間35分の超過勤務です", text(R.id.textViewOW));
    }

    @Test
    public void labourInformationStartsAViewIntent() {
        launch();
        // Only the action and the data string of the next started intent are checked; no other
        // activity is launched.
        click(R.id.jtubutton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://labor-info.example/", intent.getDataString());
    }

    @Test
    public void closingSavesTheLabelsForTheNextStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(R.id.kmSbutton);
        click(R.id.resetKey);
        // The activity is run through its closing callbacks before the next launch, which is
        // expected to show the placeholders that were on screen after reset.
        controller.pause().stop().destroy();
        launch();
        assertEquals("出　勤", text(R.id.kmStextView));
        assertEquals("退　勤", text(R.id.kmEtextView));
    }
}
