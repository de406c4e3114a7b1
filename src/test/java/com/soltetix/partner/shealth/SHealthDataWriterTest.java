/*
 * Drives SHealthDataWriter against the in-memory Samsung Health store and checks the JSON it hands
 * to its callback. It then drives MainActivity under Robolectric to check the popup that offers to
 * send the diary's readings. Each test gets a fresh store with glucose read and write granted.
 * write() and the delete calls collect every callback answer in answers, so a test can assert both
 * the text and how many answers came. storedGlucose() reads the store back directly, bypassing the
 * writer, so assertions see what actually landed there.
 */
package com.soltetix.partner.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import model.GlucoseReading;
import model.NoteRecord;

@RunWith(RobolectricTestRunner.class)
public class SHealthDataWriterTest {
    /**
     * The data type name under which the store keeps glucose records. The permission grants and
     * storedGlucose() only see the writer's records because the writer stores under this same
     * string.
     */
    private static final String GLUCOSE = "com.samsung.health.blood_glucose";
    private final Context app = RuntimeEnvironment.getApplication();
    private HealthDataStore store;
    private SHealthDataWriter writer;
    /**
     * Every JSON answer in arrival order. No test idles a looper between a writer call and its
     * assertion, so everything found here was answered synchronously.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // A new store per test, so records never carry over. grantPermission's boolean means
        // write, so these two lines grant glucose write and then read. Nutrition stays ungranted,
        // which is why the Carbohydrates write in errorsAreAnsweredAtOnceAsJson is refused.
        store = new HealthDataStore(app);
        store.grantPermission(GLUCOSE, true);
        store.grantPermission(GLUCOSE, false);
        writer = new SHealthDataWriter(app, store);
    }

    /**
     * The metadata id is the record's key. Writing again with an id already stored replaces that
     * record, and the delete requests name records by the same id.
     */
    private static ADCHealthData reading(double mmol, String id) {
        return new ADCHealthData(mmol, new ADCHealthData.Metadata(id));
    }

    /**
     * The callback is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
     */
    private void write(String type, List<ADCHealthData> data) {
        writer.writeDataListWithPartner(type, data, json -> {
            answers.add(json);
            return Unit.INSTANCE;
        });
    }

    private List<Double> storedGlucose() {
        // No local time range is set, so the stub's read returns every glucose record in insertion
        // order. The null handler is ignored by the stub.
        HealthDataResolver.ReadRequest all = new HealthDataResolver.ReadRequest.Builder().setDataType(GLUCOSE).build();
        List<Double> values = new ArrayList<>();
        // getDouble gives 0 for a record without a glucose value, so such a record would still be
        // counted, as 0.0.
        for (HealthData data : new HealthDataResolver(store, null).read(all).await())
            values.add(data.getDouble("glucose"));
        return values;
    }

    @Test
    public void writtenReadingsAreStoredAndTheSameIdIsReplaced() {
        // A two-item write must produce exactly one success answer with an empty errormessage, and
        // the values must be stored in the order written.
        write("Glucose", Arrays.asList(reading(5.5, "a_2026-03-01 08:00:00"), reading(7.2, "b_2026-03-01 12:30:00")));
        assertEquals(Collections.singletonList("{\"status\":true,\"errorcode\":0,\"errormessage\":\"\"}"), answers);
        assertEquals(Arrays.asList(5.5, 7.2), storedGlucose());

        // Rewriting the first id with 6.1 must leave two records, so the 5.5 record is replaced
        // rather than joined by a third. Only membership is checked, since the replacement may sit
        // at the end of the list.
        write("Glucose", Collections.singletonList(reading(6.1, "a_2026-03-01 08:00:00")));
        assertEquals(2, storedGlucose().size());
        assertTrue(storedGlucose().contains(6.1));
        assertTrue(!storedGlucose().contains(5.5));
    }

    @Test
    public void errorsAreAnsweredAtOnceAsJson() {
        // Each bad call below must answer before it returns, so answers.get(i) belongs to the i-th
        // call. The calls are a null list, an unsupported type, a type without write permission, a
        // reading with null metadata and a null delete request.
        write("Glucose", null);
        write("Steps", Collections.singletonList(reading(1, "a_2026-03-01 08:00:00")));
        write("Carbohydrates", Collections.singletonList(reading(30, "a_2026-03-01 08:00:00")));
        write("Glucose", Collections.singletonList(new ADCHealthData(5, null)));
        writer.deleteDataListWithPartner(null, json -> {
            answers.add(json);
            return Unit.INSTANCE;
        });

        assertEquals(5, answers.size());
        assertTrue(answers.get(0).contains("\"errormessage\": \"Write Request list is empty\""));
        // The error answers are spaced as "key": value, unlike the compact success JSON, so these
        // substring checks depend on that spacing.
        assertTrue(answers.get(1).contains("\"errorcode\": -1") && answers.get(1).contains("datatype Steps is not supported"));
        assertTrue(answers.get(2).contains("Write Permission is not acquired for datatype: Carbohydrates"));
        // The null-metadata reading is only required to fail; no message is checked.
        assertTrue(answers.get(3).contains("\"status\":false"));
        assertTrue(answers.get(4).contains("Delete Request list is empty"));
        // None of the failing calls may leave a record behind, not even part of a write.
        assertEquals(0, storedGlucose().size());
    }

    @Test
    public void deletingBothListsAnswersOnceAfterTheLastDelete() {
        // Nutrition write is granted here, unlike in setUp, so both id lists of the delete below
        // are on permitted types.
        store.grantPermission("com.samsung.health.nutrition", true);
        write("Glucose", Arrays.asList(reading(5.5, "a_2026-03-01 08:00:00"), reading(7.2, "b_2026-03-01 12:30:00")));
        // Drops the write's success answer, so only the delete's answers are counted.
        answers.clear();
        // Three deletes run: the first id matches, while the missing id and the never-written c id
        // match nothing, and the stub's delete reports STATUS_FAILED for those. A single combined
        // answer is expected, with status false but errorcode 0 and no message.
        writer.deleteDataListWithPartner(new DeleteRequest(Arrays.asList("a_2026-03-01 08:00:00", "missing_2026-03-02 08:00:00"),
                Collections.singletonList("c_2026-03-01 08:00:00")), json -> {
            answers.add(json);
            return Unit.INSTANCE;
        });
        assertEquals(Collections.singletonList("{\"status\":false,\"errorcode\":0,\"errormessage\":\"\"}"), answers);
        // Only 7.2 is left, so the matching delete took effect despite the misses around it.
        assertEquals(Collections.singletonList(7.2), storedGlucose());

        answers.clear();
        // A null second list is not an error: it gives one answer, and the store ends empty.
        writer.deleteDataListWithPartner(new DeleteRequest(Collections.singletonList("b_2026-03-01 12:30:00"), null), json -> {
            answers.add(json);
            return Unit.INSTANCE;
        });
        assertEquals(1, answers.size());
        assertEquals(0, storedGlucose().size());
    }

    @Test
    public void thePopupsYesSendsTheAppsReadings() {
        AppContext data = AppContext.getInstance();
        // AppContext is a singleton, so it is initialised with the test application before records
        // are added.
        data.init(app);
        data.addRecord(System.currentTimeMillis() - 7200000, 0, "", false, new GlucoseReading(90, ""));
        data.addRecord(System.currentTimeMillis() - 3600000, 1, "", false, new GlucoseReading(180, ""));
        // This record has glucose 0 and a note. The expected count of 2 below shows that it is not
        // sent as a reading.
        data.addRecord(System.currentTimeMillis() - 1800000, 22, "", false, new GlucoseReading(0, ""), new NoteRecord("n"));
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs the tasks posted meanwhile, so the question dialog expected below is showing.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send your readings to Samsung Health?", shadowOf(ask).getMessage().toString());
        // Clicking Yes and idling again lets the send finish. The result then appears in a second
        // dialog, which is now the latest.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2 readings sent to Samsung Health", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anEmptyDiaryIsNotAskedAndTheFirstReadingBringsTheQuestion() {
        AppContext.getInstance().init(app);
        // commit() writes synchronously, so the flag is stored before the activity is built below.
        app.getSharedPreferences("settings", 0).edit().putBoolean("introTourShown", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With no records, no dialog of any kind may have appeared.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The add button opens an editing dialog whose whole view is an EditText. Entering 142 and
        // confirming adds one reading, after which the send question is expected.
        activity.findViewById(com.soltetix.contour.it.R.id.ic_add).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(edit).getView()).setText("142");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send your readings to Samsung Health?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The count covers only the reading just entered; the message keeps the word readings even
        // for one.
        assertEquals("1 readings sent to Samsung Health", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
