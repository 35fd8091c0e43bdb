/*
 * Hibernate id generator that names the sequence after the entity's table when no sequence name
 * parameter is given.
 */
package com.gd.magic.sequence;

import java.util.Properties;

import org.hibernate.id.PersistentIdentifierGenerator;

/**
 * 实体的缺省主键生成器：没有指定sequence_name时每个表用自己的序列"表名_seq"；
 * 数据库不支持序列时（如MySQL）用同名的单行表模拟
 */
public class SequenceStyleGenerator extends org.hibernate.id.enhanced.SequenceStyleGenerator {

	protected String determineSequenceName(Properties params) {
		String table = params.getProperty(PersistentIdentifierGenerator.TABLE);
		// For example, table "orders" without SEQUENCE_PARAM gives "orders_seq"; an explicit name,
		// or no table, falls back to Hibernate's own naming.
		if (params.getProperty(SEQUENCE_PARAM) == null && table != null) {
			return table + "_seq";
		}
		return super.determineSequenceName(params);
	}
}
