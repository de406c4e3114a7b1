package app.chart;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row is a JSONObject keyed by its column number as a string ("1", "2", …). headers serves
 * only as the column count for toCsv.
 */
public class CsvCreator {

    private Vector<String> headers;
    private JSONArray rows;
    private JSONObject curRow;

    public CsvCreator() {
        reset();
    }

    /*
     * Reset the records.
     */
    private void reset() {
        headers = new Vector<String>();
        rows = new JSONArray();
        curRow = new JSONObject();
    }

    /**
     * Resets all records and adds the given values as a row of fields in CSV
     * output. The number of values sets the column count.
     *
     * @param values values to add to row
     */
    public void addRow(String... values) {
        // After this call, toCsv returns just this row. For example, addRow("a","b") gives "a","b"
        // with each value in quotes, followed by a newline.
        reset();
        for (int i = 0; i < values.length; i += 1) {
            headers.add(values[i]);
            putValue(i + 1, values[i]);
        }
        finishRow();
    }

    /**
     * Finish entering record.
     */
    public void finishRow() {
        rows.put(curRow);
        curRow = new JSONObject();
    }

    /**
     * Adds a value to the current record being entered.
     *
     * @param col   column number to add (starting with 1)
     * @param value value
     */
    public void putValue(int col, String value) {
        try {
            curRow.put(Integer.toString(col), value);
        } catch (JSONException e) {
            AppLogger.error("CsvCreator", "addValue value: " + value);
        }
    }

    /**
     * Return the CSV-formatted string representing all finished rows.
     *
     * @return CSV string
     */
    public String toCsv() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rows.length(); i += 1) {
            try {
                JSONObject row = rows.getJSONObject(i);
                for (int j = 1; j <= headers.size(); j += 1) {
                    // A missing column leaves an empty field but still gets its comma. With 3
                    // columns and only column 2 set, the output is ,"x",
                    // A quote inside a value is doubled.
                    if (row.has(Integer.toString(j)))
                        sb.append("\"" + String.valueOf(row.get(Integer.toString(j))).replace("\"", "\"\"") + "\"");
                    if (j != headers.size()) sb.append(",");
                }
                sb.append("\n");
            } catch (JSONException e) {
                AppLogger.error("CsvCreator", "Error in getCsvData ");
            }
        }
        return sb.toString();
    }
}
