/*
 * Behaves as the double column in every respect except that it reports type code 17.
 */
package com.torvilin.jdbc.advantage;

import java.sql.SQLException;

class ObjectColumn extends DoubleColumn {
    ObjectColumn( String colName, short byteType )
        throws SQLException
    {
        super( colName, byteType );
    }

    @Override
    int getType() {
        return 17;
    }
}
