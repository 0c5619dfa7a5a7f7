/*
 * Wraps an EnumProducer over the category names of one bloki, and rethrows a failed lookup as a
 * DbException that names that bloki.
 */
package com.fenlenia.core;

import com.zapatec.db.DbException;
import com.zapatec.tools.EnumProducer;

import java.sql.Connection;

public class Category {
	EnumProducer enum_;
	String category,blokiName;
	
	String hostBloki;
	
	public Object[][] getEnum() throws DbException {
		Object[][] oo=null;
		try {
			oo=enum_.getEnum();
		} catch (DbException dbe) {
			throw new DbException("could not get category values for bloki " + hostBloki);
		}
		return oo;
	}
	public Category(Connection connection, String blokiname) {
		hostBloki=blokiname;
		// The query returns each name twice per row, under the aliases name1 and name.
		enum_=new EnumProducer(connection, "select name as name1,name from category where bloki_name = ?", hostBloki);
	}
}
