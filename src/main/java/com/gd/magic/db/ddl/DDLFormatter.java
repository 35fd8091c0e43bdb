/*
 * Rewrites lowercase DDL statements into a readable form with keywords in upper case and a dashed
 * header comment, and returns both in a FormatSql. format picks a handler from the statement's
 * leading text. The create-table, create-index, create-sequence and add-foreign-key handlers
 * tokenize the text, uppercase keywords and keep names as written. The index and foreign-key
 * handlers also rebuild index and constraint names from the table and column, capped at 30
 * characters. Two instance fields remember the last table seen, so a header is written only when
 * the table changes, and one formatter should handle a whole batch in order.
 */
package com.gd.magic.db.ddl;

import com.gd.magic.MagicFactory;
import com.gd.magic.db.JdbcService;
import com.gd.magic.util.StringUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class DDLFormatter {
	/**
	 * Entries are matched against whole trimmed tokens between punctuation, so multi-word entries
	 * like "not null" can match. Matching is case-sensitive, so the input must be lowercase.
	 */
	static Set createTableKeywords = new HashSet();
	static Set createIndexKeywords = new HashSet();
	static Set createFKKeywords = new HashSet();
	static {
		createTableKeywords.add("primary key");
		createTableKeywords.add("null");
		createTableKeywords.add("not null");
		createTableKeywords.add("unique");
		
		// Space-separated words of a create-index statement that get uppercased. "unique" also
		// appears in the table set.
		createIndexKeywords.add("create");
		createIndexKeywords.add("unique");
		createIndexKeywords.add("index");
		createIndexKeywords.add("on");
		
		// Space-separated words of an add-foreign-key statement that get uppercased. Tokens
		// starting with "fk" are handled separately.
		createFKKeywords.add("alter");
		createFKKeywords.add("table");
		createFKKeywords.add("add");
		createFKKeywords.add("index");
		createFKKeywords.add("constraint");
		createFKKeywords.add("foreign");
		createFKKeywords.add("key");
		createFKKeywords.add("references");
	}
	/**
	 * Last table that got an index header. A new header is written only when this value changes,
	 * and it is never reset.
	 */
	String indexTable = null;
	/**
	 * Last table that got a foreign-key header. It works the same way as indexTable.
	 */
	String fkTable = null;
	/**
	 * Looked up once when the formatter is built. The dialect is read from it on each table or
	 * sequence call.
	 */
	JdbcService jdbcService = MagicFactory.getService(JdbcService.class);

	/**
	 * The dispatch tests are case-sensitive, and the foreign-key test needs "add constraint fk"
	 * somewhere after position 0. Anything unmatched gets only a trailing semicolon and no header
	 * comment.
	 */
	public FormatSql format(String sql) {
		if(sql.startsWith("create table")){
			return formatCreateTable(sql);
		}else if(sql.startsWith("create index")){
			return formatCreateIndex(sql);
		}else if(sql.startsWith("create sequence")){
			return formatCreateSequence(sql);
		}else if(sql.indexOf("add constraint fk")>0){
			return formatAddFK(sql);
		}else{
			FormatSql fsql = new FormatSql();
			fsql.sql = sql + ";";
			return fsql;
		}
	}

	private FormatSql formatCreateSequence(String sql) {
		FormatSql fsql = new FormatSql();
		StringBuffer result = new StringBuffer();
		// The name starts 9 characters after "sequence " and must be followed by a space. For
		// example, "create sequence seq_a start with 1" becomes "CREATE SEQUENCE seq_a START WITH
		// 1;".
		int i = sql.indexOf("sequence ") + 9;
		int j = sql.indexOf(" ",i);

		String sequenceName = sql.substring(i,j);
		
		String DB_TYPE = jdbcService.getCurrentDb().getDialect();
		// Under the DB2 dialect only, the text "000 incr" is shortened to " incr" before output.
		if(DB_TYPE.equals("org.hibernate.dialect.DB2Dialect")){
			sql = sql.replace("000 incr"," incr");
		}

		result.append("--------------------------------------------------------\n");
		result.append("--  DDL for Sequence " + sequenceName+ "\n");
		result.append("--------------------------------------------------------\n");
		fsql.comment = result.toString();
		
		result = new StringBuffer();
		result.append(sql.substring(0, i).toUpperCase());
		result.append(sequenceName);
		result.append(sql.substring(j).toUpperCase());
		result.append(';');

		fsql.sql = result.toString();
		return fsql;
	}

	private FormatSql formatAddFK(String sql) {
		FormatSql fsql = new FormatSql();
		StringBuffer result = new StringBuffer();
		
		// The table name is the word after the first "table ". The column is the text inside the
		// first pair of parentheses.
		int i = sql.indexOf("table ") + 6;
		String tableName = sql.substring(i,sql.indexOf(" ",i));
		
		if(!tableName.equals(fkTable)){
			fkTable = tableName;
			result.append("--------------------------------------------------------\n");
			result.append("--  Ref Constraints for Table " + tableName+ "\n");
			result.append("--------------------------------------------------------\n");
			fsql.comment = result.toString();
			
			result = new StringBuffer();
		}
		tableName = removeTablePrefix(tableName);
		
		String columnName = sql.substring(sql.indexOf("(")+1,sql.indexOf(")"));
		columnName = removeColumnSuffix(columnName);
		if(tableName.length()>15) {
			tableName = tableName.substring(0,15);
		}
		// Example: table tbl_order and column customer_id give fk_order_customer. A name over 30
		// characters keeps its first 24 characters, then "_", then its hashCode passed to
		// StringUtil.lengthFix with width 5 and pad '0'.
		String fkName = "fk_"+tableName+"_"+columnName;
		if(fkName.length()>30) {
			fkName = fkName.substring(0,24) + "_"+StringUtil.lengthFix(String.valueOf(fkName.hashCode()),5,'0', false);
		}
		// Spaces come back as tokens, so the original spacing is copied. Each token starting with
		// "fk" becomes the new name, and "references" moves to a new line indented by two spaces.
		StringTokenizer tokens = new StringTokenizer(sql, " ", true);
		String token = null;
		while(tokens.hasMoreTokens()){
			token = tokens.nextToken();
			if(token.startsWith("fk")) {
				result.append(fkName);
			}else if(!token.equals(" ") && createFKKeywords.contains(token)){
				if(token.equals("references")) {
					result.append("\n  ");
				}
				result.append(token.toUpperCase());
			}else{
				result.append(token);
			}
		}
		result.append(';');
		
		fsql.sql = result.toString();
		return fsql;
	}

	/**
	 * Strips one leading "tbl_" or "dict_", which shortens the generated index and constraint
	 * names.
	 */
	private String removeTablePrefix(String tableName) {
		if(tableName.startsWith("tbl_")){
			tableName = tableName.substring(4);
		}else if(tableName.startsWith("dict_")) {
			tableName = tableName.substring(5);
		}
		return tableName;
	}
	private String removeColumnSuffix(String columnName) {
		if(columnName.endsWith("_id")){
			columnName = columnName.substring(0, columnName.length()-3);
		}
		return columnName;
	}

	private FormatSql formatCreateIndex(String sql) {
		FormatSql fsql = new FormatSql();
		StringBuffer result = new StringBuffer();
		
		// The table is the word after " on ", and it must be followed by a space.
		int i = sql.indexOf(" on ") + 4;
		String tableName = sql.substring(i,sql.indexOf(" ",i));

		//Indexes for Table
		if(!tableName.equals(indexTable)){
			indexTable = tableName;
			result.append("--------------------------------------------------------\n");
			result.append("--  Indexes for Table " + tableName+ "\n");
			result.append("--------------------------------------------------------\n");
			fsql.comment = result.toString();
			
			result = new StringBuffer();
		}
		tableName = removeTablePrefix(tableName);

		if(tableName.length()>15) {
			tableName = tableName.substring(0,15);
		}
		
		StringTokenizer tokens = new StringTokenizer(sql, " ", true);
		String token = null;
		while(tokens.hasMoreTokens()){
			token = tokens.nextToken();
			if(!token.equals(" ") && createIndexKeywords.contains(token)){
				result.append(token.toUpperCase());
			}else{
				// Example: "ind_user_dept_id" on table tbl_user takes the text after the first '_'
				// found from position 4 on, which is "dept_id". It then drops "_id" and becomes
				// "ind_user_dept".
				if(token.startsWith("ind_")) {
					String columnName = token.substring(token.indexOf('_', 4)+1);
					columnName = removeColumnSuffix(columnName);
					token = "ind_"+tableName+"_"+columnName;
					if(token.length()>30) {
						token = token.substring(0,24) + "_"+StringUtil.lengthFix(String.valueOf(token.hashCode()),5,'0', false);
					}
				}
				result.append(token);
			}
		}
		result.append(';');
		
		fsql.sql = result.toString();
		return fsql;
	}

	private FormatSql formatCreateTable(String sql) {
		String DB_TYPE = jdbcService.getCurrentDb().getDialect();
		if(DB_TYPE.equals("org.hibernate.dialect.DB2Dialect")){
			// Under DB2 only, an id first column of these three types gets an explicit not null.
			sql = sql.replace("(id integer","(id integer not null");
			sql = sql.replace("(id bigint","(id bigint not null");
			sql = sql.replace("(id varchar(32)","(id varchar(32) not null");
		}
		
		FormatSql fsql = new FormatSql();
		StringBuffer result = new StringBuffer();
		// Punctuation and quote characters are returned as their own tokens, so each token is
		// either one delimiter or the trimmed text between two delimiters.
		StringTokenizer tokens = new StringTokenizer(
			sql,
			"(,)'[]\"",
			true
		);
		int depth = 0;
		boolean quoted = false;
		int i = -1;
		int cIndex = 0;
		while (tokens.hasMoreTokens()) {
			i++;
			String token = tokens.nextToken().trim();
			
			// Token 0 is everything before the first '(', such as "create table tbl_user". Its
			// last word is taken as the table name.
			if(i == 0) {
				String tableName = token.substring(token.lastIndexOf(" ")+1);
				result.append("--------------------------------------------------------\n");
				result.append("--  DDL for Table " + tableName + "\n");
				result.append("--------------------------------------------------------\n");
				fsql.comment = result.toString();
				
				result = new StringBuffer();
				result.append("CREATE TABLE ");
				result.append(tableName);
				continue;
			}
			if ( isQuote(token) ) {
				quoted = !quoted;
				result.append(token);
			}
			else if ( quoted ) {
				result.append(token);
			}
			else {
				if ( ")".equals(token) ) {
					depth--;
					if ( depth==0 ) {
						result.append("\n");
					}
				}
				// Example: "name varchar(255) not null," splits into "name varchar", "(", "255",
				// ")", "not null" and ",". Trimming drops the space before "not null", so a space
				// is restored after ')', giving "name VARCHAR(255) NOT NULL,".
				if ( createTableKeywords.contains( token ) ) {
					if(result.charAt(result.length()-1) == ')') {
						result.append(' ');
					}
					result.append( token.toUpperCase() );
				}
				else {
					// Multi-word text keeps its first word, the column name, and uppercases the
					// rest. For example, "id bigint" becomes "id BIGINT".
					if (token.length()>1) {
						cIndex = token.indexOf(" ");
						if(cIndex > 0) {
							result.append(token.substring(0, cIndex));
							result.append(token.substring(cIndex).toUpperCase());
						}else {
							result.append(token);
						}
					}else {
						result.append(token);
					}
				}
				// Reaching depth 0 after ')' ends the body, with a newline before it and "  ;"
				// after it. Commas at depth 1 separate columns and start new indented lines, while
				// commas inside type arguments stay inline.
				if ( ")".equals(token)&&depth==0 ) {
					result.append("  ;");
				}
				if ( ",".equals(token) && depth==1 ) {
					result.append("\n    ");
				}
				if ( "(".equals(token) ) {
					depth++;
					if(depth==1){
						result.append("\n    ");	
					}
				}
			}
		}
		
		fsql.sql = result.toString();
		return fsql;
	}

	/**
	 * Each of these tokens toggles the quoted flag. While it is set, text is copied unchanged and
	 * depth is not tracked.
	 */
	private static boolean isQuote(String tok) {
		return "\"".equals(tok) ||
				"`".equals(tok) ||
				"]".equals(tok) ||
				"[".equals(tok) ||
				"'".equals(tok);
	}

}
