package com.soltetix.contour.editview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.it.R;

import app.chart.DateUtils2;
import model.CarbEntry;
import model.ExerciseRecord;
import model.GlucoseReading;
import model.LocationRecord;
import model.LogbookEntry;
import model.NoteRecord;
import model.PhotoRecord;
import model.PlaneRecord;
import model.InsulinDose;

/**
 * The edit view: a dialog with one field for one entry of a record, and the screen figures of the
 * rows. Entry kinds by action: 1 reading, 4 and 8 note, 5 exercise minutes, 6 carb grams,
 * 7 insulin units, 9 photo file, 13 address; 11 adds a manual reading now.
 */
public class EditViewHelper {
    private static EditViewHelper instance;
    private final Context context;

    private EditViewHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EditViewHelper getInstance(Context context) {
        if (instance == null)
            instance = new EditViewHelper(context);
        return instance;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static int titleFor(int type) {
        switch (type) {
            case 1:
            case 11:
                return R.string.edit_reading;
            case 5:
                return R.string.edit_exercise;
            case 6:
                return R.string.edit_carbs;
            case 7:
                return R.string.edit_insulin;
            case 9:
                return R.string.edit_photo;
            case 13:
                return R.string.edit_location;
            default:
                return R.string.edit_note;
        }
    }

    /** The field's current text: the value of the record's entry of that kind, or empty. */
    private static String currentText(PlaneRecord record, int type) {
        AppContext data = AppContext.getInstance();
        // The entry type behind each action: add more is a note, carbs are the meal's (its total shows).
        int entryType = type == 8 ? 4 : type == 9 ? 16 : type == 13 ? 8 : type == 6 ? 3 : type;
        LogbookEntry entry = record == null ? null : record.getEvent(entryType, 0);
        if (entry instanceof GlucoseReading)
            return DateUtils2.formatReading((float) ((GlucoseReading) entry).getValue(), data.getIntSetting("bgunits"));
        if (entry instanceof NoteRecord)
            return ((NoteRecord) entry).getText();
        if (entry instanceof ExerciseRecord)
            return String.valueOf(((ExerciseRecord) entry).getValue());
        if (entry instanceof CarbEntry)
            return DateUtils2.formatDecimal(record.getCarbAmount(), 2);
        if (entry instanceof InsulinDose)
            return ((InsulinDose) entry).getLabel();
        if (entry instanceof PhotoRecord)
            return ((PhotoRecord) entry).getFileName();
        if (entry instanceof LocationRecord)
            return ((LocationRecord) entry).getAddress();
        return "";
    }

    /**
     * Shows the edit dialog on the activity. Save stores the entry (an empty field, or a field
     * that is not a number where one is needed, is refused with a message and the dialog stays)
     * and runs onSaved with the time of the record; Cancel leaves everything as it was.
     */
    public void showEditDialog(final Context activity, final int position, final int type, final SaveListener onSaved) {
        final AppContext data = AppContext.getInstance();
        final PlaneRecord record = type == 11 ? null : data.getPlaneRecord(position);
        if (type != 11 && record == null)
            return;
        final boolean numeric = type == 1 || type == 5 || type == 6 || type == 7 || type == 11;
        final EditText field = new EditText(activity);
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
        field.setText(currentText(record, type));
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleFor(type))
                .setView(field)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String text = field.getText().toString().trim();
                    float number = 0;
                    int refusal = text.isEmpty() ? R.string.edit_empty : 0;
                    if (refusal == 0 && numeric) {
                        try {
                            number = Float.parseFloat(text);
                        } catch (NumberFormatException e) {
                            refusal = R.string.edit_not_number;
                        }
                    }
                    if (refusal != 0) {
                        field.setError(context.getString(refusal));
                        Toast.makeText(activity, refusal, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    long time = save(record, position, type, text, number);
                    dialog.dismiss();
                    if (onSaved != null)
                        onSaved.onSaved(type, time);
                });
            }
        });
        dialog.show();
    }

    private static long save(PlaneRecord record, int position, int type, String text, float number) {
        AppContext data = AppContext.getInstance();
        float mgdl = data.getIntSetting("bgunits") == 1 ? number * 18 : number;
        if (type == 11) {
            long now = System.currentTimeMillis();
            data.addRecord(now, 1, "", false, new GlucoseReading(mgdl, ""));
            return now;
        }
        LogbookEntry entry;
        switch (type) {
            case 1:
                entry = new GlucoseReading(mgdl, ((GlucoseReading) record.getEvent(1, 0)).getSource());
                break;
            case 5:
                ExerciseRecord ex = (ExerciseRecord) record.getEvent(5, 0);
                entry = new ExerciseRecord(ex == null ? 0 : ex.getKind(), ex == null ? "" : ex.getName(), (int) number, "min");
                break;
            case 6:
                CarbEntry meal = (CarbEntry) record.getEvent(3, 0);
                // The field is the record's carb total: the meal takes what its food items leave.
                number -= record.getCarbAmount() - (meal == null ? 0 : meal.getAmount());
                entry = meal == null ? new CarbEntry(data.getMealCode(record.getTimestamp()), 0, 0, number)
                        : new CarbEntry(meal.getMealCode(), meal.getMealTiming(), meal.getChartType(), number);
                break;
            case 7:
                InsulinDose dose = (InsulinDose) record.getEvent(7, 0);
                entry = new InsulinDose(dose == null ? "Fast-acting Insulin" : dose.getName(), number, dose == null ? "U" : dose.getUnit(), false);
                break;
            case 9:
                entry = new PhotoRecord(text);
                break;
            case 13:
                entry = new LocationRecord(text, true);
                break;
            default:
                entry = new NoteRecord(text);
        }
        data.saveEntry(position, entry);
        return record.getTimestamp();
    }

    /** Told after the dialog saved, with the action and the time of the record it changed. */
    public interface SaveListener {
        void onSaved(int type, long time);
    }
}
