/*
 * Models a stored cookie row keyed by number, holding its type, serial number, system code,
 * encryption key bytes and key number, payload bytes and a programming flag. Equality compares
 * every one of these columns, with byte arrays compared by content. The nested Sql class only
 * builds UUSqlArgs filters and orderings over this table for callers to run. Those filters either
 * select cookies that can open a given lock, or separate programming cookies from the rest.
 */
package com.brivono.fs.ekey.framework.data.models;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.core.EKCookieType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable
public class EKCookie implements UUDataModel {

    /**
     * Primary key of the row, and the value canProcessUpdateCodeSql matches against.
     */
    @UUSqlColumn(primaryKey = true) private int number;
    @UUSqlColumn private int type;
    @UUSqlColumn private long serialNumber;
    @UUSqlColumn private long systemCode;
    @UUSqlColumn private byte[] encryptionKey;
    @UUSqlColumn private int encryptionKeyNumber;
    @UUSqlColumn private byte[] data;
    @UUSqlColumn private boolean isProgrammingCookie;

    @Override
    public boolean equals(Object iObject) {
        if (this == iObject) {
            return true;
        }

        if (iObject == null) {
            return false;
        }

        if (getClass() != iObject.getClass()) {
            return false;
        }

        final EKCookie cookie = (EKCookie) iObject;

        // Byte arrays go through Arrays.equals, so two cookies whose key and data hold the same
        // bytes match even when they are distinct arrays. Ints, longs and the boolean are boxed by
        // Objects.equals and compared by value.
        return
                Objects.equals(this.number, cookie.number) &&
                Objects.equals(this.type, cookie.type) &&
                Objects.equals(this.serialNumber, cookie.serialNumber) &&
                Objects.equals(this.systemCode, cookie.systemCode) &&
                Arrays.equals(this.encryptionKey, cookie.encryptionKey) &&
                Objects.equals(this.encryptionKeyNumber, cookie.encryptionKeyNumber) &&
                Arrays.equals(this.data, cookie.data) &&
                Objects.equals(this.isProgrammingCookie, cookie.isProgrammingCookie);
    }

    public byte[] getData() {
        return this.data;
    }

    public byte[] getEncryptionKey() {
        return this.encryptionKey;
    }

    public int getEncryptionKeyNumber() {
        return this.encryptionKeyNumber;
    }

    public int getNumber() {
        return this.number;
    }

    public long getSerialNumber() {
        return this.serialNumber;
    }

    public long getSystemCode() {
        return this.systemCode;
    }

    public int getType() {
        return this.type;
    }

    public boolean isProgrammingCookie() {
        return this.isProgrammingCookie;
    }

    /**
     * Sets the flag that isProgrammingCookie returns and that the Sql queries match as
     * is_programming_cookie.
     */
    public void setAe3ProgrammingCookie(boolean isProgrammingCookie) {
        this.isProgrammingCookie = isProgrammingCookie;
    }

    public void setData(byte[] iData) {
        this.data = iData;
    }

    public void setEncryptionKey(byte[] iEncryptionKey) {
        this.encryptionKey = iEncryptionKey;
    }

    public void setEncryptionKeyNumber(int iEncryptionKeyNumber) {
        this.encryptionKeyNumber = iEncryptionKeyNumber;
    }

    public void setNumber(int iNumber) {
        this.number = iNumber;
    }

    public void setSerialNumber(long iSerialNumber) {
        this.serialNumber = iSerialNumber;
    }

    public void setSystemCode(long iSystemCode) {
        this.systemCode = iSystemCode;
    }

    public void setType(int iType) {
        this.type = iType;
    }

    @NonNull
    @Override
    public String toString() {
        try {
            // Type and system code print in hex and the other numbers in decimal, so type 10 and
            // system code 255 print as "type: A" and "systemCode: FF". Key and data bytes print as
            // hex through UUString.byteToHex.
            return String.format(Locale.US, "type: %X, number: %d, serialNumber: %d, systemCode: %X, encryptionKeyNumber: %d, encryptionKey: %s, data: %s", this.type, this.number, this.serialNumber, this.systemCode, this.encryptionKeyNumber, UUString.byteToHex(this.encryptionKey), UUString.byteToHex(this.data));
        } catch (Exception ignored) {
        }

        // Any formatting failure falls back to Object's identity string instead of throwing from
        // toString.
        return super.toString();
    }

    public static class Sql {

        @NonNull
        public static UUSqlArgs canProcessUpdateCodeSql(int iNumber) {
            UUSqlArgs sql = new UUSqlArgs();
            // Matches the cookie with this number only when its type is Configuration or
            // SystemCode, so a cookie of any other type at that number yields no row.
            sql.where = "number = ? AND type IN (?,?)";
            sql.whereArgs = new String[] { String.valueOf(iNumber), String.valueOf(EKCookieType.Configuration.integerValue()), String.valueOf(EKCookieType.SystemCode.integerValue()) };

            return sql;
        }

        @NonNull
        public static UUSqlArgs query03ProgrammingCookieBySerialNumber(long iSerialNumber) {
            UUSqlArgs sql = new UUSqlArgs();

            // The type value is concatenated into the clause rather than bound, so the serial
            // number is the only ? parameter. That is why whereArgs holds a single entry even
            // though the clause keeps growing after it is set.
            sql.where  = "type = " + EKCookieType.RemoteProgrammingDeprecated.stringValue();
            sql.where += " AND serial_number = ?";
            sql.whereArgs = new String[] { String.valueOf(iSerialNumber) };
            sql.where += " AND is_programming_cookie = 1";

            return sql;
        }

        @NonNull
        public static UUSqlArgs queryAuthCookiesSql(long iSerialNumber, long iSystemCode, int iLockEncryptionKeyNumber, int iLockIncrementalEncryptionKeyNumber) {
            // Each non-zero identifier adds one AND group, and the groups are joined with OR. A
            // cookie matches if it fits either the system-code group or the serial-number group.
            ArrayList<UUSqlArgs> sqlList = new ArrayList<>();

            // System-code cookies must also carry one of the lock's two encryption key numbers,
            // the lock's own key number or its incremental one.
            if (iSystemCode != 0) {
                UUSqlArgs systemCodeSql = new UUSqlArgs();
                systemCodeSql.where = "system_code = ?";
                systemCodeSql.whereArgs = new String[] { String.valueOf(iSystemCode) };

                UUSqlArgs typeSql = new UUSqlArgs();
                typeSql.where = "type IN (?,?,?)";
                typeSql.whereArgs = new String[] { String.valueOf(EKCookieType.SystemCode.integerValue()), String.valueOf(EKCookieType.SystemCodePermission.integerValue()), String.valueOf(EKCookieType.SystemCodeWithCodePerBox.integerValue()) };

                UUSqlArgs keyNumberSql = new UUSqlArgs();
                keyNumberSql.where = "encryption_key_number IN (?, ?)";
                keyNumberSql.whereArgs = new String[] { String.valueOf(iLockEncryptionKeyNumber), String.valueOf(iLockIncrementalEncryptionKeyNumber) };

                ArrayList<UUSqlArgs> innerSqlList = new ArrayList<>();
                innerSqlList.add(systemCodeSql);
                innerSqlList.add(typeSql);
                innerSqlList.add(keyNumberSql);

                sqlList.add(UUSql.combineWithAnd(innerSqlList));
            }

            // Serial-number cookies are matched by serial and type alone, with no check on the key
            // number.
            if (iSerialNumber != 0) {
                UUSqlArgs serialNumberSql = new UUSqlArgs();
                serialNumberSql.where = "serial_number = ?";
                serialNumberSql.whereArgs = new String[] { String.valueOf(iSerialNumber) };

                UUSqlArgs typeSql = new UUSqlArgs();
                typeSql.where = "type IN (?,?)";
                typeSql.whereArgs = new String[] { String.valueOf(EKCookieType.SingleLock.integerValue()), String.valueOf(EKCookieType.TrustedVendorAccess.integerValue()) };

                ArrayList<UUSqlArgs> innerSqlList = new ArrayList<>();
                innerSqlList.add(serialNumberSql);
                innerSqlList.add(typeSql);

                sqlList.add(UUSql.combineWithAnd(innerSqlList));
            }

            // Among system-code rows, those with the lock's own key number come first. With lock 7
            // and incremental 6 the order is DESC, so key 7 precedes key 6. With lock 6 and
            // incremental 7 it is ASC, so key 6 still comes first.
            String keyNumberOrder = iLockEncryptionKeyNumber > iLockIncrementalEncryptionKeyNumber ? "DESC" : "ASC";

            UUSqlArgs sql = UUSql.combineWithOr(sqlList);
            sql.orderBy = "encryption_key_number " + keyNumberOrder;
            // Clears any limit, so every matching cookie is returned.
            sql.limit = null;

            return sql;
        }

        @NonNull
        public static UUSqlArgs queryByTypeAndSerialNumberSql(@NonNull EKCookieType iType, long iSerialNumber) {
            UUSqlArgs sql = new UUSqlArgs();
            sql.where = "type = ? AND serial_number = ?";
            // Programming cookies are excluded here, unlike queryByTypeSql, which returns every
            // cookie of the type.
            sql.where += " AND is_programming_cookie = 0";
            sql.whereArgs = new String[] { iType.stringValue(), String.valueOf(iSerialNumber) };
            // Rows come back in ascending cookie number.
            sql.orderBy = "number";

            return sql;
        }

        @NonNull
        public static UUSqlArgs queryByTypeSql(@NonNull EKCookieType iType) {
            UUSqlArgs sql = new UUSqlArgs();
            sql.where = "type = ?";
            sql.whereArgs = new String[]{ iType.stringValue() };
            sql.orderBy = "number";

            return sql;
        }

        @NonNull
        public static UUSqlArgs queryProgrammingCookieBySerialNumbers(String[] iSerialNumbers) {
            UUSqlArgs sql = new UUSqlArgs();

            if (iSerialNumbers != null) {
                // One ? is added per serial number. Three serials give "serial_number IN (?,?,?)"
                // once the trailing comma is cut. The array itself becomes the bound arguments, in
                // the same order.
                sql.where = "serial_number IN (";

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < iSerialNumbers.length; i++) {
                    sb.append("?,");
                }

                sql.where += sb.toString();

                if (sql.where.endsWith(",")) {
                    sql.where = sql.where.substring(0, sql.where.length() - 1);
                }

                sql.where += ")";
                sql.whereArgs = iSerialNumbers;
            }

            sql.where += " AND is_programming_cookie = 1";

            return sql;
        }

        @NonNull
        public static UUSqlArgs queryProgrammingCookieBySerialOrSystemCode(long iSerialNumber, long iSystemCode) {
            UUSqlArgs sql = new UUSqlArgs();

            // Serial number takes priority, and the system code is used only when the serial
            // number is 0.
            if (iSerialNumber != 0) {
                sql.where = "serial_number = ?";
                sql.whereArgs = new String[] { String.valueOf(iSerialNumber) };
            } else if (iSystemCode != 0) {
                sql.where = "system_code = ?";
                sql.whereArgs = new String[] { String.valueOf(iSystemCode) };
            }

            // Appended after either branch so that only programming cookies match.
            sql.where += " AND is_programming_cookie = 1";

            return sql;
        }

        @NonNull
        public static UUSqlArgs queryAuthCookiesSql() {
            // Filters for every cookie whose type is neither KeyId nor Configuration. Unlike the
            // four-argument overload, it ignores serial number, system code and key numbers.
            ArrayList<String> types = new ArrayList<>();
            types.add(EKCookieType.KeyId.stringValue());
            types.add(EKCookieType.Configuration.stringValue());

            return UUSql.formatWhereNotInClause("type", types);
        }

    }

}
