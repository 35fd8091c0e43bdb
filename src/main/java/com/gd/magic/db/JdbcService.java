/*
 * Resolves database definitions from a JdbcConfig and hands out JDBC connections and data sources
 * for them, creating one ConnectionProvider per definition name on first use and caching it for
 * later calls. A null database name always means the config's current database. onCreate must run
 * before use: it loads the config and decides, from the current database's dialect, whether
 * setCharValue binds strings as CHAR.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.ServiceLifecyle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 数据库连接服务，提供数据库数据源和连接。
 * 
 */
public class JdbcService implements ServiceLifecyle {

    private JdbcConfig config = new JdbcConfig();

    /**
     * Keyed by DbDef name; a concurrent map so getProvider can read it without holding the lock.
     */
    private Map<String, ConnectionProvider> providers = new ConcurrentHashMap<String, ConnectionProvider>();

    /**
     * Set only in onCreate; stays false when no current database is defined.
     */
    private boolean isOracle = false;

    public JdbcService() {
    }

    /**
     * 返回系统当前被引用的jdbc的数据库连接。
     */
    public Connection getConnection() throws SQLException {
        return getConnection(null);
    }

    /**
     * 返回指定数据库的jdbc连接。
     * 
     */
    public Connection getConnection(String dbName) throws SQLException {
        // A null name resolves to the current database; an unknown name, or no current database,
        // yields null and the message then shows the name or "null".
        DbDef dbDef = getDbDef(dbName);

        if (dbDef == null) {
            throw new MagicException("database " + dbName + " not defined");
        }

        return getProvider(dbDef).getConnection();
    }

    /**
     * 返回系统当前引用的数据库定义。
     * 
     */
    public DbDef getCurrentDb() {
        return getDbDef(null);
    }

    /**
     * 返回系统当前被引用的数据源。
     */
    public DataSource getDataSource() {
        return getDataSource(null);
    }

    /**
     * 返回指定数据库的数据源。
     * 
     */
    public DataSource getDataSource(String dbName) {
        DbDef dbDef = getDbDef(dbName);

        if (dbDef == null) {
            throw new MagicException("database " + dbName + " not defined");
        }

        return getProvider(dbDef).getDataSource();
    }

    /**
     * 返回数据库定义以给定名称引用。
     * 
     */
    public DbDef getDbDef(String name) {
        return name == null ? config.getCurrentDb() : config.getDsDefs().get(name);
    }

    /**
     * Double-checked creation: the first lookup skips the lock when a provider already exists, and
     * the repeated lookup inside the lock means two threads asking for the same name create only
     * one provider. The class named by the config's pool provider is loaded through the thread
     * context class loader and needs a public no-argument constructor; any load or instantiation
     * failure is wrapped in MagicException.
     */
    protected ConnectionProvider getProvider(DbDef dbDef) {
        ConnectionProvider provider = providers.get(dbDef.getName());

        if (provider == null) {
            synchronized (providers) {
                provider = providers.get(dbDef.getName());

                if (provider == null) {
                    try {
                        Class c = Thread.currentThread().getContextClassLoader().loadClass(
                                config.getPoolProvider());
                        provider = (ConnectionProvider) c.newInstance();
                    } catch (Exception e) {
                        throw new MagicException(e);
                    }
                    // Configured before it is put, so a thread taking the unlocked path never gets
                    // a provider that has not been configured.
                    provider.configure(dbDef);
                    providers.put(dbDef.getName(), provider);
                }
            }
        }

        return provider;
    }

    public void onCreate() {
        config.loadConf();

        DbDef dbDef = getCurrentDb();

        if (dbDef != null) {
            // This is a case-insensitive substring match on the dialect. It is decided once, from
            // the config just loaded.
            isOracle = dbDef.getDialect().toLowerCase().contains("oracle");
        }
    }

    public void onShutdown() {}

    public void persistDbDef(DbDef dbDef) {
        config.persistDbDef(dbDef);
    }

    /**
     * When isOracle is set the value is bound with setObject as Types.CHAR; otherwise it goes
     * through plain setString.
     */
    public void setCharValue(PreparedStatement pst, int index, String value) throws SQLException {
        if (isOracle) {
            pst.setObject(index, value, Types.CHAR);
        } else {
            pst.setString(index, value);
        }
    }
}
