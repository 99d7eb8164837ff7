/*
 * Maps a serial number, the primary key, to its CBS code string for the ekcbs_code table, filled
 * from JSON keys ID and CBS. Sql.formatFindSql builds the lookup of the code for one serial
 * number.
 */
package com.brivono.fs.ekey.framework.data.models;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable(tableName = EKCbsCode.TABLE_NAME)
public class EKCbsCode implements UUDataModel, UUJsonConvertible
{
    static final String TABLE_NAME = "ekcbs_code";

    // unpacked CBS length is 7
    public static final int UNPACKED_CBS_LENGTH = 7;
    // packed CBS length is 4
    public static final int PACKED_CBS_LENGTH = 4;

    @UUSqlColumn(name = CODE_COLUMN)
    private String code;

    @UUSqlColumn(name = SERIAL_NUMBER_COLUMN, primaryKey = true)
    private long serialNumber;

    /**
     * A missing ID or CBS key leaves whatever default UUJson returns, with no check of the code's
     * length.
     */
    @Override
    public void fillFromJson(@NonNull final JSONObject jsonObject)
    {
        this.serialNumber = UUJson.safeGetLong(jsonObject, CbsJsonKeys.ID);
        this.code = UUJson.safeGetString(jsonObject, CbsJsonKeys.CBS);
    }

    private static final String SERIAL_NUMBER_COLUMN = "serial_number";
    private static final String CODE_COLUMN = "code";

    public static class Sql
    {
        /**
         * The serial number is a long formatted straight into the SQL with %d, so no bind argument
         * is needed.
         */
        public static String formatFindSql(final long serialNumber)
        {
            return String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d;",
                    CODE_COLUMN, TABLE_NAME,
                    SERIAL_NUMBER_COLUMN, serialNumber);
        }
    }

    private enum CbsJsonKeys
    {
        ID,
        CBS
    }
}
