/*
 * Holds one formatted statement and its optional header comment, filled by DDLFormatter.
 */
package com.gd.magic.db.ddl;

public class FormatSql{
	String comment;
	String sql;
}
