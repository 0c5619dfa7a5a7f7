// Stand-in for the zapatec framework's timestamp class, which no registry serves.
package com.zapatec.db;

import java.sql.Timestamp;

/** a timestamp read from the database */
public class DBTimeStamp extends Timestamp {

	public DBTimeStamp(Timestamp ts) {
		super(ts.getTime());
		setNanos(ts.getNanos());
	}
}
