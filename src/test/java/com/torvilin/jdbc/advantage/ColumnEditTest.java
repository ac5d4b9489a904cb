/*
 * Checks the driver's column classes directly. Each one is given an edit buffer (startInsert, or
 * resetRows(1) for StringColumn), takes a value through a setter, and row 0 is read back.
 */
package com.torvilin.jdbc.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Values staged in the column classes' edit buffers, as parameters and updatable result sets stage them. */
public class ColumnEditTest {

    @Test
    public void stagedValuesReadBackAsStaged() throws Exception {
        CurrencyColumn money = new CurrencyColumn("m", (short) 6);
        money.startInsert();
        money.setBoolean(true);
        // A currency column shows four decimal places, so true becomes 1.0000 and 1.13 becomes
        // 1.1300.
        assertEquals("1.0000", money.getString(0));
        money.setDouble(1.13);
        assertEquals("1.1300", money.getString(0));

        BinaryColumn2 var = new BinaryColumn2("v", (short) 6, (short) 10, true);
        var.startInsert();
        var.setBytes(new byte[] {1, 2, 3});
        assertEquals("010203", var.getString(0));
        assertEquals(3, var.getBytes(0)[2]);

        // A fixed binary column of length 4 keeps the three bytes set last, replacing the two set
        // first, and pads with zero: 01020300 in hex.
        BinaryColumn2 fixed = new BinaryColumn2("f", (short) 6, (short) 4);
        fixed.startInsert();
        fixed.setBinary(new byte[] {1, 2});
        fixed.setBytes(new byte[] {1, 2, 3});
        assertEquals("01020300", fixed.getString(0));

        StringColumn memo = new StringColumn("s", (short) 6, new ColumnContext());
        memo.resetRows(1);
        memo.setString("abc");
        assertFalse(memo.isNull(0));
    }
}
