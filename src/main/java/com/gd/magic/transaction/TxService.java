/*
 * Service holding a single MagicTransactionManager created with it and exposing it, along with its
 * count of open transactions.
 */
package com.gd.magic.transaction;

import com.gd.magic.Service;

import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

public class TxService implements Service
{
	static Logger logger = Logger.getLogger(TxService.class);

	MagicTransactionManager txManager = new MagicTransactionManager();

	public TxService()
	{
	}

	public TransactionManager getTransactionManager()
	{
		return txManager;
	}

	public long getTransactions()
	{
		return txManager.getTransactions();
	}
}
