package com.gd.magic.db.ddl;

import com.gd.magic.MagicException;

import java.io.FileWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

/**
 * Exports the schema of the mapped entities plus the extra statements of the schema actions. Each
 * statement is formatted with DDLFormatter for the script (console and output file); the
 * database gets the statement as generated.
 */
public class MySchemaExport {
	static Logger logger = Logger.getLogger(MySchemaExport.class);

	private List<String> dropSQL = new ArrayList<String>();
	private List<String> createSQL = new ArrayList<String>();
	private String outputFile;
	private ConnectionHelper connectionHelper = new EjbConnectionHelper();

	/**
	 * The extra drops run before the entities' drops, the extra creates after the entities'
	 * creates, so they may refer to the tables.
	 */
	public MySchemaExport(Collection<String> drops, Collection<String> creates, Configuration cfg) {
		Dialect dialect = Dialect.getDialect(cfg.getProperties());
		dropSQL.addAll(drops);
		dropSQL.addAll(Arrays.asList(cfg.generateDropSchemaScript(dialect)));
		createSQL.addAll(Arrays.asList(cfg.generateSchemaCreationScript(dialect)));
		createSQL.addAll(creates);
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * @param script print the formatted statements to the console
	 * @param export run the statements on the database
	 * @param justDrop only drop
	 * @param justCreate only create
	 */
	public void execute(boolean script, boolean export, boolean justDrop, boolean justCreate) {
		DDLFormatter formatter = new DDLFormatter();
		Writer writer = null;
		Statement statement = null;
		try {
			if (outputFile != null) {
				logger.info("writing generated schema to file: " + outputFile);
				writer = new FileWriter(outputFile);
			}
			if (export) {
				connectionHelper.prepare(true);
				statement = connectionHelper.getConnection().createStatement();
			}
			if (!justCreate) {
				// A failed drop, such as of a table not there yet, is logged and the rest go on.
				for (String sql : dropSQL) {
					try {
						execute(formatter, script, writer, statement, sql);
					} catch (SQLException e) {
						logger.debug("unsuccessful: " + sql + " : " + e.getMessage());
					}
				}
			}
			if (!justDrop) {
				for (String sql : createSQL) {
					execute(formatter, script, writer, statement, sql);
				}
			}
			logger.info("schema export complete");
		} catch (Exception e) {
			throw new MagicException("导出数据库结构失败", e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (export) {
					connectionHelper.release();
				}
			} catch (Exception e) {
				logger.error("could not release connection", e);
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				logger.error("could not close output file", e);
			}
		}
	}

	private void execute(DDLFormatter formatter, boolean script, Writer writer, Statement statement,
			String sql) throws Exception {
		FormatSql fsql = formatter.format(sql);
		String formatted = (fsql.comment == null ? "" : fsql.comment) + fsql.sql;
		if (script) {
			System.out.println(formatted);
		}
		logger.debug(formatted);
		if (writer != null) {
			writer.write(formatted + "\n");
		}
		if (statement != null) {
			statement.executeUpdate(sql);
		}
	}
}
