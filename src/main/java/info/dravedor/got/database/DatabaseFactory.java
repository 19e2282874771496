/*
 * Builds a Database object for a JDBC source and picks the dialect implementation from the URL
 * that a live connection reports. A caller can pass a URL with credentials, an open Connection,
 * any DataSource, or a data-area code. For a code, an XML file under the container directory
 * supplies the connection properties. The URL path and the data-area path build a Druid pool
 * through one shared settings routine. Both close that pool when creating the Database throws. The
 * table-skip regexes are wrapped in a DatabaseConfigImpl, which the chosen implementation
 * receives.
 */
package info.dravedor.got.database;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.jdbc.JDBCExecuterImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class DatabaseFactory {
    /**
     * The driver class is derived from the URL prefix before any pool exists, so an unrecognised
     * prefix throws here and nothing needs closing. An Oracle URL gets a driver class, but the
     * dialect check has no Oracle branch, so it ends in the wrapped exception with the pool
     * closed.
     */
    public static Database createDatabase(String url, String username, String password, Collection<String> ignoreReaderRegexs) {
        DruidDataSource dataSource = null;
        String driverClass = getDriverClass(url);
        dataSource = createDataSource(url, username, password, driverClass);
        Database database = null;
        try {
            database = createDatabase(dataSource, new DatabaseConfigImpl(ignoreReaderRegexs));
        } catch (Exception ex) {
            // Errors from closing are swallowed, so the caller sees the original failure, wrapped
            // with the URL.
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (Exception ex1) {
                    
                }
            }
            throw new RuntimeException("创建Database对象错误：" + url, ex);
        }
        return database;
    }
    
    public static Database createDatabase(Connection connection, Collection<String> ignoreReaderRegexs) {
        // The wrapper is created with suppressClose set to true, so closing the connections it
        // hands out leaves the caller's Connection open. The caller keeps ownership of it.
        return createDatabase(new SingleConnectionDataSource(connection, true), new DatabaseConfigImpl(ignoreReaderRegexs));
    }
    
    public static Database createDatabase(DataSource dataSource, DatabaseConfig databaseConfig) {
        Database database = null;
        // A null config falls back to one with no regexes, so no table is skipped.
        if (databaseConfig == null) {
            databaseConfig = new DatabaseConfigImpl();
        }
        try {
            // The connection is borrowed only to read the reported URL and is closed by
            // try-with-resources. The chosen implementation receives the DataSource through
            // JDBCExecuterImpl, not this connection.
            try (Connection connection = dataSource.getConnection()) {
                String url = connection.getMetaData().getURL();
                if (url.startsWith("jdbc:mysql")) {
                    database = new MySQLDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfig);
                } else if (url.startsWith("jdbc:sqlserver")) {
                    database = new SQLServerDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfig);
                } else if (url.startsWith("jdbc:dm://")) {
                    database = new DMDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfig);
                } else {
                    // This is not a SQLException, so it passes the catch below unwrapped.
                    throw new RuntimeException(String.format("暂不支持的数据库连接【%s】", url));
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("数据库连接异常!", ex);
        }
        return database;
    }
    
    public static Database createDatabaseByDevDataArea(Collection<String> ignoreReaderRegexs) {
        File dataAreaFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/DataArea.xml");
        Configuration dataAreaConfig = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(dataAreaFile);
        ConfigurationSection dataAreaConfigSection = dataAreaConfig.getSection("general-configuration");
        // A blank dev code falls back to the default code. Whatever the default property holds
        // goes on without a further blank check.
        String dataArea = dataAreaConfigSection.getProperty("dravedor.framework.data.dev_data_area");
        if (StringUtils.isBlank(dataArea)) {
            dataArea = dataAreaConfigSection.getProperty("dravedor.framework.data.default_data_area");
        }
        return DatabaseFactory.createDatabaseFromDataArea(dataArea, ignoreReaderRegexs);
    }
    
    /**
     * 根据账套编码生成Database对象。
     * 
     * @param dataArea 账套编码。
     * @param ignoreReaderRegexs 忽略读取的表名正则。
     * @return Database对象。
     */
    public static Database createDatabaseFromDataArea(String dataArea, Collection<String> ignoreReaderRegexs) {
        return createDatabaseFromDataArea(dataArea, new DatabaseConfigImpl(ignoreReaderRegexs));
    }
    
    /**
     * 根据账套编码获取对应数据库元数据操作对象。
     * 
     * @param dataArea|String 账套编码。
     * @param databaseConfig|DatabaseConfig 配置信息。
     * @return 数据库元数据操作对象。
     */
    public static Database createDatabaseFromDataArea(String dataArea, DatabaseConfig databaseConfig) {
        Objects.requireNonNull(dataArea, "dataArea账套不允许null。");
        // The code is spliced into the file name, so code X maps to
        // WEB-INF/config/dataArea/dataArea.X.xml under the container directory.
        File dataAreaFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/dataArea/dataArea." + dataArea + ".xml");
        if (!dataAreaFile.exists()) {
            throw new RuntimeException(String.format("账套【%s】配置文件不存在。", dataArea));
        }
        DruidDataSource dataSource;
        try {
            Document document = FileUtils.readFileToDocument(dataAreaFile);
            // Expects root, then hibernate-configuration, then session-factory, holding property
            // elements named hibernate.connection.url, username, password and driver_class. In
            // dom4j a missing node comes back as null, so calling getTextTrim on it throws a
            // NullPointerException. The catch below wraps that with the code and the file path.
            Element hibernateConfigurationEle = document.getRootElement().element("hibernate-configuration");
            Element sessionFactoryEle = hibernateConfigurationEle.element("session-factory");
            Element urlEle = (Element) sessionFactoryEle.selectSingleNode("property[@name='hibernate.connection.url']");
            Element usernameEle = (Element) sessionFactoryEle.selectSingleNode("property[@name='hibernate.connection.username']");
            Element passwordEle = (Element) sessionFactoryEle.selectSingleNode("property[@name='hibernate.connection.password']");
            Element driverClassEle = (Element) sessionFactoryEle.selectSingleNode("property[@name='hibernate.connection.driver_class']");
            // Unlike the URL path, the driver class is read from the file rather than derived from
            // the URL prefix.
            dataSource = DatabaseFactory.createDataSource(urlEle.getTextTrim(), usernameEle.getTextTrim(), passwordEle.getTextTrim(), driverClassEle.getTextTrim());
        } catch (Exception ex) {
            throw new RuntimeException(String.format("解析账套【%s】配置文件异常【%s】", dataArea, dataAreaFile.getAbsolutePath()), ex);
        }
        try {
            return createDatabase(dataSource, databaseConfig);
        } catch (RuntimeException ex) {
            // Closes the pool built above, so a rejected URL or a failed connection leaves no pool
            // open. The same exception is then rethrown unchanged.
            dataSource.close();
            throw ex;
        }
    }
    
    /**
     * Idle connections are checked every 10 s and evicted after 60 s to 600 s idle. Each borrow
     * and each idle check runs select 1 with a 5 s timeout. The pool opens 3 connections at start
     * and allows at most twice the processor count to be active, for example 16 on 8 processors. A
     * borrow waits up to 60 s.
     */
    private static DruidDataSource createDataSource(String url, String username, String password, String driverClass) {
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setName("DataSource-GotDatabase");
        dataSource.setUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        dataSource.setDriverClassName(driverClass);
        dataSource.setTimeBetweenEvictionRunsMillis(10000L);
        dataSource.setMinEvictableIdleTimeMillis(60000L);
        dataSource.setMaxEvictableIdleTimeMillis(600000L);
        dataSource.setValidationQuery("select 1");
        dataSource.setValidationQueryTimeout(5);
        dataSource.setTestOnBorrow(true);
        dataSource.setTestWhileIdle(true);
        dataSource.setRemoveAbandoned(false);
        dataSource.setRemoveAbandonedTimeoutMillis(1800000L);
        dataSource.setLogAbandoned(true);
        dataSource.setInitialSize(3);
        dataSource.setMaxActive(2 * Runtime.getRuntime().availableProcessors());
        dataSource.setMaxWait(60000L);
        return dataSource;
    }

    /**
     * Maps a URL prefix to a driver class name. Any other prefix throws, so callers never get
     * null.
     */
    private static String getDriverClass(String url) {
        String driverClass;
        if (url.startsWith("jdbc:mysql")) {
            driverClass = "com.mysql.cj.jdbc.Driver";
        } else if (url.startsWith("jdbc:sqlserver")) {
            driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (url.startsWith("jdbc:oracle")) {
            driverClass = "oracle.jdbc.driver.OracleDriver";
        } else if (url.startsWith("jdbc:dm://")) {
            driverClass = "dm.jdbc.driver.DmDriver";
        } else {
            throw new RuntimeException(String.format("无法识别的数据库类型【%s】", url));
        }
        return driverClass;
    }

}
