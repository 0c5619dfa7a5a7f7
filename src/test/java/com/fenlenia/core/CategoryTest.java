/*
 * Checks that Category lists only its own bloki's categories, each as a value and label pair that
 * are both the category name. For example, tcat gives {"news", "news"} and tcat2's row is left
 * out.
 */
package com.fenlenia.core;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

public class CategoryTest {

	@Test
	public void listsTheBlokisCategories() throws Exception {
		Connection c=Db.connect();
		Db.clear(c, "tcat", "tcat2", "o'cat");
		Db.sql(c, "insert into category (bloki_name, name) values (?, ?), (?, ?)", "tcat", "news", "tcat2", "recipes");
		Object[][] oo=new Category(c, "tcat").getEnum();
		assertEquals(1, oo.length);
		assertArrayEquals(new Object[] {"news", "news"}, oo[0]);

		Db.sql(c, "insert into category (bloki_name, name) values (?, ?)", "o'cat", "news");
		assertEquals(1, new Category(c, "o'cat").getEnum().length);
	}
}
