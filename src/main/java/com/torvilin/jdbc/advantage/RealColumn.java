/*
 * Behaves exactly like the binary column, except that getType reports 7 instead of 6.
 */
package com.torvilin.jdbc.advantage;

import java.sql.SQLException;

class RealColumn extends BinaryColumn {
    RealColumn(String column, short type) throws SQLException {
        super (column, type);
    }

	/* (non-Javadoc)
	 * @see com.torvilin.jdbc.advantage.ColumnCache#getType()
	 */
	@Override
	int getType() {
		return 7;
	}
}
