/*
 * Installs and initializes the Magic database, both from the command line and as a service: it can
 * empty the current database, export DDL gathered from configured schema actions, and load initial
 * data files listed in an XML descriptor while reporting progress. dropDatabase, genSchema and
 * initData each first set hibernate.hbm2ddl.auto to none, start the Groovy loader and open the EJB
 * database before touching data. The collaborating services are fetched from MagicFactory when an
 * instance is built. It also keeps a fixed list of database templates that selectDbDef copies into
 * a chosen DbDef, a connection test, and persistence of the chosen definition through JdbcService.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.db.ddl.MySchemaExport;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.kernel.InitDataDef;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.progress.ProgressService;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 提供对Magic系统安装初始化相关的功能。
 * 
 */
public class SetupService {

    static Logger logger = Logger.getLogger(SetupService.class);

    /**
     * The first argument selects the mode: "genSchema" and "dropDB" run alone and return;
     * "dropAndInitDB" drops, recreates the schema, then loads data from the second argument; any
     * other first argument is taken as the init file path, and with no arguments initData falls
     * back to its default file.
     */
    public static void main(String[] args) throws Exception {
        SetupService service = MagicFactory.getProxy(SetupService.class);

        if (args.length > 0 && args[0].equals("genSchema")) {
            service.genSchema();
            return;
        }

        if (args.length > 0 && args[0].equals("dropDB")) {
            service.dropDatabase();
            return;
        }

        if (args.length > 0 && args[0].equals("dropAndInitDB")) {
            service.dropAndCreate();
            service.initData(args.length > 1 ? args[1] : null);
        } else {
            service.initData(args.length > 0 ? args[0] : null);
        }
    }

    JdbcService jdbcService = MagicFactory.getService(JdbcService.class);

    EjbService ejbService = MagicFactory.getService(EjbService.class);

    ProgressService progressService = MagicFactory
            .getService(ProgressService.class);

    GroovyService groovyService = MagicFactory.getService(GroovyService.class);

    SAXReader saxReader = new SAXReader();

    /**
     * Filled on the first call to getSupportedDb and reused afterwards.
     */
    List supportedDb = new ArrayList();

    public DbDef currentDbDef() {
        return jdbcService.getCurrentDb();
    }

    /**
     * The database is emptied first, then the exporter built from the schema actions is run.
     */
    public void dropAndCreate() throws Exception {
        dropDatabase();

        MySchemaExport se = getSchemaExporter();
        se.execute(true, true, false, true);
    }

    /**
     * 清空数据库。
     */
    public void dropDatabase() throws Exception {
        // Set before openDb so opening the database performs no automatic Hibernate schema action.
        System.setProperty("hibernate.hbm2ddl.auto", "none");

        groovyService.startLoader();
        ejbService.openDb();

        DbDef dbDef = jdbcService.getCurrentDb();

        String DB_TYPE = dbDef.getDialect();
        Connection conn = ejbService.currentConnection();
        ResultSet rest = null;
        Statement stat = null;

        try {
            stat = conn.createStatement();

            // The dialect is matched by exact class name; any other dialect string falls through
            // to the warning branch and nothing is dropped.
            if (DB_TYPE.equals("org.hibernate.dialect.MySQLDialect")) {
                // 数据库名为URL路径的最后一段，去掉参数部分
                String dbName = dbDef.getUrl();
                int paramStart = dbName.indexOf('?');
                if (paramStart >= 0) {
                    dbName = dbName.substring(0, paramStart);
                }
                dbName = dbName.substring(dbName.lastIndexOf('/') + 1);

                logger.debug("Start dropping " + dbName);
                stat.execute("DROP DATABASE " + dbName);

                logger.debug("Start re-creating  " + dbName);
                stat.execute("CREATE DATABASE " + dbName);
                // Switches the connection to the freshly created database so later work on it does
                // not target the dropped one.
                stat.execute("USE " + dbName);
            } else if (DB_TYPE.equals("org.hibernate.dialect.OracleDialect")) {
                DatabaseMetaData dm = conn.getMetaData();
                String[] arg = new String[] {"TABLE"};
                String schemaPattern = dbDef.getUsername();
                // The owning schema is taken as the login user in upper case.
                rest = dm.getTables(null, schemaPattern.toUpperCase(), null, arg);

                while (rest.next()) {
                    String table = rest.getString("TABLE_NAME").trim().toUpperCase();

                    // Only tables prefixed DICT_ or TBL_ are dropped; CASCADE CONSTRAINTS also
                    // removes foreign keys pointing at them, so the order tables come back in does
                    // not matter.
                    if (!table.startsWith("DICT_") && !table.startsWith("TBL_")) {
                        continue;
                    }

                    logger.debug("DROP TABLE " + table + " CASCADE CONSTRAINTS");
                    stat.execute("DROP TABLE " + table + " CASCADE CONSTRAINTS");
                }

                rest.close();
                // The same type array is reused to list sequences; every sequence of the schema is
                // dropped, with no prefix filter.
                arg[0] = "SEQUENCE";
                rest = dm.getTables(null, schemaPattern.toUpperCase(), null, arg);

                while (rest.next()) {
                    String sequence = rest.getString("TABLE_NAME").trim().toUpperCase();
                    logger.debug("DROP SEQUENCE " + sequence);
                    stat.execute("DROP SEQUENCE " + sequence);
                }
            } else if (DB_TYPE.equals("org.hibernate.dialect.DB2Dialect")) {
                DatabaseMetaData dm = conn.getMetaData();
                String[] arg = new String[] {"TABLE"};
                String schemaPattern = dbDef.getUsername();
                rest = dm.getTables(null, schemaPattern.toUpperCase(), null, arg);

                while (rest.next()) {
                    String table = rest.getString("TABLE_NAME").trim().toUpperCase();

                    if (!table.startsWith("DICT_") && !table.startsWith("TBL_")) {
                        continue;
                    }

                    logger.debug("DROP TABLE " + table + " CASCADE CONSTRAINTS");
                    // Here matching tables get a plain DROP TABLE and sequences are left in place.
                    stat.execute("DROP TABLE " + table);
                }

            } else {
                logger.warn("Unknown Database...aborting.");
            }

            logger.debug("Finish clearing Database.");
        } catch (SQLException se) {
            // Only SQLException is wrapped; the finally block closes the statement and then the
            // result set, ignoring close failures.
            throw new MagicException(se);
        } finally {
            if (stat != null) {
                try {
                    stat.close();
                } catch (Exception e) {}
            }

            if (rest != null) {
                try {
                    rest.close();
                } catch (Exception e) {}
            }
        }

    }

    /**
     * Each name in the helper's schema list is resolved to a MethodDef and invoked without
     * arguments on its service proxy; the result is read as a map whose optional "drops" and
     * "creates" collections are concatenated in list order. The output file is named after the
     * current database, e.g. "schema_hsql.sql" for a definition named "hsql".
     */
    private MySchemaExport getSchemaExporter() throws Exception {
        groovyService.startLoader();
        ejbService.openDb();

        List<String> drops = new ArrayList<String>();
        List<String> creates = new ArrayList<String>();
        for (String action : MagicFactory.getHelper().getSchemas()) {
            ServiceHelper serviceHelper = MagicFactory
                    .getService(ServiceHelper.class);
            MethodDef md = serviceHelper.getMethodDef(action);

            Object service = MagicFactory.getProxy(md.getServiceDef().getService());
            Map<String, Collection<String>> schema = (Map<String, Collection<String>>) md
                    .getMethod().invoke(service, null);

            if (schema.get("drops") != null) {
                drops.addAll(schema.get("drops"));
            }

            if (schema.get("creates") != null) {
                creates.addAll(schema.get("creates"));
            }
        }


        MySchemaExport se = new MySchemaExport(drops, creates, ejbService.getConfiguration());
        se.setOutputFile("schema_" + currentDbDef().getName() + ".sql");
        return se;

    }

    public void genSchema() throws Exception {
        System.setProperty("hibernate.hbm2ddl.auto", "none");

        MySchemaExport se = getSchemaExporter();


        se.execute(true, false, false, true);
    }

    public List getSupportedDb() {

        // The three templates are built once; callers get the shared list itself, so any change
        // they make to it persists.
        if (supportedDb.isEmpty()) {
            DbDef oracleDef = new DbDef();
            oracleDef.setName("Oracle");
            oracleDef.setDialect("org.hibernate.dialect.OracleDialect");
            oracleDef.setDriver("oracle.jdbc.driver.OracleDriver");
            oracleDef.setUrl("jdbc:oracle:thin:@localhost:1521:orcl");
            oracleDef.setUsername("sa");

            DbDef mssqlDef = new DbDef();
            mssqlDef.setName("SQLServer");
            mssqlDef.setDialect("org.hibernate.dialect.SybaseDialect");
            mssqlDef.setDriver("weblogic.jdbc20.mssqlserver4.Driver");
            mssqlDef.setUrl("jdbc20:weblogic:mssqlserver4:localhost:1433?db=smice;weblogic.codeset=gb2312");
            mssqlDef.setUsername("sa");

            DbDef hsqlDef = new DbDef();
            hsqlDef.setName("hsql");
            hsqlDef.setDialect("org.hibernate.dialect.HSQLDialect");
            hsqlDef.setDriver("org.hsqldb.jdbcDriver");
            hsqlDef.setUrl("jdbc:hsqldb:hsqldb");
            hsqlDef.setUsername("sa");

            supportedDb.add(oracleDef);
            supportedDb.add(mssqlDef);
            supportedDb.add(hsqlDef);
        }

        return supportedDb;
    }

    /**
     * 初始化数据。
     */
    public void initData(String fName) throws Exception {
        System.setProperty("hibernate.hbm2ddl.auto", "none");

        groovyService.startLoader();
        ejbService.openDb();

        // A null name selects the bundled default descriptor.
        if (fName == null) {
            fName = "init/test/init.xml";
        }

        logger.debug("初始化数据，数据文件:" + fName);

        InputStream is = MagicFactory.getDeployFileStream(fName);

        if (is == null) {
            throw new MagicException("初始化文件" + fName + "不存在");
        }

        // Directory prefix used to resolve each listed file, trailing slash included:
        // "init/test/init.xml" gives "init/test/", and a name with no '/' gives "" because
        // lastIndexOf returns -1.
        String path = fName.substring(0, fName.lastIndexOf("/") + 1);

        Document document = saxReader.read(is);
        Element root = document.getRootElement();

        // Parsed before any progress is reported or data is touched, so a descriptor with a
        // missing attribute fails early.
        List<InitDataDef> initData = parseInitData(root);

        groovyService.startLoader();

        Long progress = progressService.init(logger, "清除旧的Magic环境");

        GeneralImporter generalImporter = MagicFactory
                .getService(GeneralImporter.class);

        progressService.update(logger, progress, 5, "检查数据库连接");


        long begin = System.currentTimeMillis();

        // Every init action runs, in the helper's order, before any data file is imported.
        for (String action : MagicFactory.getHelper().getInitDbs()) {
            logger.debug("execute " + action + "......");
            ServiceHelper serviceHelper = MagicFactory
                    .getService(ServiceHelper.class);
            MethodDef md = serviceHelper.getMethodDef(action);

            Object service = MagicFactory.getProxy(md.getServiceDef().getService());
            md.getMethod().invoke(service, null);
        }

        // The imports share 70 percent after a base of 25 using integer division: with 3 files
        // step is 23, giving 48, 71 and 94 before the final 100. An empty list divides by 1 and
        // skips the loop.
        int step = 70 / (initData.isEmpty() ? 1 : initData.size());
        int currentStep = 25;
        ImportResult result = null;

        for (InitDataDef initDataDef : initData) {
            currentStep += step;
            result = generalImporter.importDataFile(path + initDataDef.getFile());

            // The first import that reports an error stops the run; files imported before it stay
            // imported.
            if (result.getError() != null) {
                throw result.toException();
            }

            progressService.update(logger, progress, currentStep, "初始化["
                    + initDataDef.getText() + "]成功");
        }

        long end = System.currentTimeMillis();
        progressService.update(logger, progress, 100, "初始化数据完成，耗时" + (end - begin) + "毫秒");

    }

    /**
     * The current definition is captured before the server shuts down and written back through
     * persistDbDef after restart; the method always returns an empty string.
     */
    public String initSystem() throws Exception {
        DbDef dbDef = currentDbDef();
        // 关闭服务器
        MagicFactory.shutdownServer();
        // 重新初始化数据库
        initData(null);
        // 重新启动服务器
        MagicFactory.startServer();

        // 保存数据库的连接
        jdbcService.persistDbDef(dbDef);

        return "";
    }

    private List parseInitData(Element root) {
        // Only direct children named initData are selected, and their document order is kept.
        List<Element> dataNodes = root.selectNodes("initData");

        List initData = new ArrayList(dataNodes.size());

        for (Element dataNode : dataNodes) {
            InitDataDef dataDef = new InitDataDef();

            dataDef.setText(dataNode.attributeValue("text"));
            dataDef.setFile(dataNode.attributeValue("file"));

            // Both the text and the file attribute are required on each entry.
            if (dataDef.getText() == null || dataDef.getFile() == null) {
                throw new MagicException("initData的text和file都不能为空");
            }

            initData.add(dataDef);
        }

        return initData;
    }

    /**
     * 选择新的数据库，为其设置默认相关参数。
     */
    public void selectDbDef(DbDef dbDef) {
        // The name must equal a template name exactly; dialect, driver and URL are always
        // overwritten from that template, while the username is filled only when it is null and
        // the password is left as given.
        if (dbDef == null || dbDef.getName() == null) {
            throw new MagicException("数据库名称不能为空");
        }

        DbDef sample = null;
        boolean found = false;

        for (int i = 0; i < getSupportedDb().size(); i++) {
            sample = (DbDef) getSupportedDb().get(i);

            if (sample.getName().equals(dbDef.getName())) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new MagicException("目前不支持数据库" + dbDef.getName());
        }

        dbDef.setDialect(sample.getDialect());
        dbDef.setDriver(sample.getDriver());
        dbDef.setUrl(sample.getUrl());

        if (dbDef.getUsername() == null) {
            dbDef.setUsername(sample.getUsername());
        }
    }

    public void setupDbDef(DbDef dbDef) {
        if (dbDef == null || dbDef.getName() == null) {
            throw new MagicException("数据库名称不能为空");
        }

        jdbcService.persistDbDef(dbDef);
    }

    public void testConnection(DbDef dbDef) {
        Connection conn = null;

        try {
            // The driver class is loaded by name and the connection opened through DriverManager
            // with the definition's credentials.
            Class.forName(dbDef.getDriver());
            conn = DriverManager
                    .getConnection(dbDef.getUrl(), dbDef.getUsername(), dbDef.getPassword());

            Statement st = conn.createStatement();

            try {
                // A failing drop, for example when the table does not yet exist, is ignored so the
                // create that follows decides the outcome.
                st.execute("drop table test");
            } catch (Exception e) {}

            // Succeeds only if the account may create tables; any failure along the way is wrapped
            // in MagicException, and the connection is closed in the finally block.
            st.execute("create table test (t1 int)");
        } catch (Exception e) {
            throw new MagicException("测试数据库连接时发生错误", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {}
            }
        }
    }
}
