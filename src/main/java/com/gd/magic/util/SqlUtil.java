/*
 * Maps a SQLException whose SQLSTATE class code is in a fixed set to DupDataException or
 * DelDataException. The choice between them depends on whether the SQL text is a delete. Any other
 * exception comes back unchanged.
 */
package com.gd.magic.util;

import com.gd.magic.ejb3.DelDataException;
import com.gd.magic.ejb3.DupDataException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.exception.JDBCExceptionHelper;

/**
 * <p>标题: SQL相关方法集</p>
 * <p>描述: 数据库操作相关方法集 </p>
 */
public abstract class SqlUtil {
	private final static Set INTEGRITY_VIOLATION_CATEGORIES = new HashSet();
	static {
		INTEGRITY_VIOLATION_CATEGORIES.add("23");
		INTEGRITY_VIOLATION_CATEGORIES.add("27");
		INTEGRITY_VIOLATION_CATEGORIES.add("44");
	}

	/** 根据SQL状态将SQLException转换成底层(索引重复或引用错误)异常 */
	public static Exception translateSQLException(Exception exception, String sql) {
		if (!(exception instanceof SQLException)) {
			return exception;
		}
		SQLException sqlException = (SQLException) exception;
		// A null state, or a class code outside the set, falls through to the original exception.
		String sqlState = JDBCExceptionHelper.extractSqlState(sqlException);
		if (sqlState != null) {
			String sqlStateClassCode = JDBCExceptionHelper.determineSqlStateClassCode(sqlState);
			if (SqlUtil.INTEGRITY_VIOLATION_CATEGORIES.contains(sqlStateClassCode)) {
				sql = sql.toLowerCase();
				// A case-insensitive substring test for "delete " with a trailing space; any
				// statement text without it maps to DupDataException.
				if (sql.indexOf("delete ") < 0) {
					return new DupDataException(sqlException);
				} else {
					return new DelDataException(sqlException);
				}
			}
		}
		return sqlException;
	}
}
