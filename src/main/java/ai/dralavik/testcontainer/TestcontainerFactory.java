/*
 * Sets up databases for tests. It either starts a JDBC Testcontainer for a named database type, or
 * builds an H2 in-memory pool when no container is needed. It then creates databases, per-database
 * users and HikariCP pools, each wrapped by TrackingDataSource. Container classes are loaded by
 * reflection, so a database's Testcontainers module is only needed on the classpath when that type
 * is requested. The usual order is createAndStartContainer, then createDatabase, then one of the
 * createDataSource or createIsolatedDataSource variants; every SQL dialect decision after startup
 * is taken from the container's JDBC URL prefix.
 */
package ai.dralavik.testcontainer;

import ai.dralavik.spring.TrackingDataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.testcontainers.containers.JdbcDatabaseContainer;

/**
 * 統一處理各種資料庫容器的建立。
 *
 * <p>職責：</p>
 * <ul>
 *   <li>根據資料庫類型建立 testcontainer（使用反射以支援可選依賴）</li>
 *   <li>產生可重複使用的容器（withReuse）</li>
 * </ul>
 *
 * <p>支援的資料庫類型：</p>
 * <ul>
 *   <li>postgresql - PostgreSQL（需要 org.testcontainers:postgresql）</li>
 *   <li>mssql / sqlserver - MS SQL Server（需要 org.testcontainers:mssqlserver）</li>
 *   <li>mysql - MySQL（需要 org.testcontainers:mysql）</li>
 *   <li>mariadb - MariaDB（需要 org.testcontainers:mariadb）</li>
 *   <li>h2 - H2 in-memory（需要 com.h2database:h2）</li>
 * </ul>
 */
public class TestcontainerFactory {

    /**
     * Uses JDK platform logging, so messages use MessageFormat placeholders such as {0} rather
     * than string concatenation.
     */
    private static final System.Logger LOG =
            System.getLogger(TestcontainerFactory.class.getName());

    /**
     * DataSource 與其認證資訊。
     */
    public record DataSourceInfo(DataSource dataSource, String username, String password) {
    }

    /**
     * 建立並啟動指定類型的容器。
     *
     * @param dbType 資料庫類型（postgresql, mssql, mysql, mariadb）
     * @return 已啟動的 JdbcDatabaseContainer
     * @throws IllegalArgumentException 如果 dbType 不支援
     * @throws IllegalStateException 如果容器建立失敗
     */
    public static JdbcDatabaseContainer<?> createAndStartContainer(String dbType) {
        // Delegates with reuse off, so the user's Testcontainers properties file is never read or
        // written on this path.
        return createAndStartContainer(dbType, false);
    }

    /**
     * 建立並啟動指定類型的容器。
     *
     * @param dbType 資料庫類型（postgresql, mssql, mysql, mariadb）
     * @param reuse 是否啟用容器重用
     * @return 已啟動的 JdbcDatabaseContainer
     * @throws IllegalArgumentException 如果 dbType 不支援
     * @throws IllegalStateException 如果容器建立失敗
     */
    public static JdbcDatabaseContainer<?> createAndStartContainer(String dbType, boolean reuse) {
        // Testcontainers only honours withReuse(true) when the global reuse flag is on, so the
        // file is patched before the container is even constructed.
        if (reuse) {
            ensureReuseEnabled();
        }

        // Throws IllegalArgumentException for unknown types, including "h2", so H2 callers must go
        // through createH2DataSource; a null dbType fails on toLowerCase inside createContainer.
        var container = createContainer(dbType, reuse);

        LOG.log(System.Logger.Level.INFO, "[Testcontainer] 啟動 {0} 容器 (reuse={1})...", dbType, reuse);
        // start() blocks until the database accepts connections; getJdbcUrl is only meaningful
        // afterwards because the mapped host port is assigned at start.
        container.start();
        LOG.log(System.Logger.Level.INFO, "[Testcontainer] {0} 容器已啟動。JDBC URL: {1}", dbType, container.getJdbcUrl());

        return container;
    }

    /**
     * 建立 H2 in-memory DataSource。
     *
     * <p>注意：H2 不使用權限隔離，使用 in-memory 模式來隔離資料。</p>
     *
     * @param name 資料庫名稱
     * @return HikariCP DataSource
     */
    public static DataSource createH2DataSource(String name) {
        try {
            // Loading the driver up front turns a missing H2 jar into a clear
            // IllegalStateException instead of a later pool construction failure.
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(
                    "H2 database driver not found. Please add com.h2database:h2 dependency.", e);
        }

        var config = new HikariConfig();
        config.setPoolName("HikariPool-h2-" + name);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
        // two calls with the same name, e.g. "orders" giving jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1,
        // share one database.
        config.setJdbcUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        config.setDriverClassName("org.h2.Driver");
        config.setUsername("sa");
        config.setPassword("");
        // Minimum idle equal to the maximum makes a fixed pool of five connections that Hikari
        // keeps filled.
        config.setMaximumPoolSize(5);
        config.setMinimumIdle(5);

        LOG.log(System.Logger.Level.INFO, "[Testcontainer] 建立 H2 in-memory DataSource (HikariCP): {0}", name);
        // The Hikari pool is built here and then handed to TrackingDataSource.wrap, whose result
        // is what callers get.
        return TrackingDataSource.wrap(new HikariDataSource(config));
    }

    /**
     * 建立資料庫（已存在則跳過）。
     *
     * @param container 已啟動的容器（使用 root/admin 連線）
     * @param databaseName 要建立的資料庫名稱
     */
    public static void createDatabase(JdbcDatabaseContainer<?> container, String databaseName) {
        var jdbcUrl = container.getJdbcUrl();
        // The quote style is chosen from the URL prefix, so the database name keeps its exact
        // case, e.g. "TestDb" in PostgreSQL stays case-sensitive.
        var quoted = quoteIdentifier(jdbcUrl, databaseName);

        // Determine admin credentials
        var adminUser = container.getUsername();
        var adminPass = container.getPassword();

        // For MySQL/MariaDB, use root: the container's own user has rights on its own database only
        if (jdbcUrl.startsWith("jdbc:mysql") || jdbcUrl.startsWith("jdbc:mariadb")) {
            // MySQL and MariaDB switch to the root account for CREATE DATABASE and GRANT, because
            // the container's own user has rights on its own database only.
            adminUser = "root";
            adminPass = "test";
        }
        // For PostgreSQL/MSSQL, container user is already admin-level

        try (var conn = DriverManager.getConnection(jdbcUrl, adminUser, adminPass);
             var stmt = conn.createStatement()) {

            // Check if database exists
            if (databaseExists(stmt, jdbcUrl, databaseName)) {
                // Returning early makes the call idempotent, which matters when a reused container
                // already holds the database; for URL prefixes databaseExists does not know it
                // reports false, so CREATE always runs.
                LOG.log(System.Logger.Level.INFO, "[Testcontainer] 資料庫已存在，跳過建立: {0}", databaseName);
                return;
            }

            // Runs on the admin connection opened above, against the server rather than the new
            // database.
            stmt.execute("CREATE DATABASE " + quoted);

            // For MySQL/MariaDB, ensure the container user has permission
            if (jdbcUrl.startsWith("jdbc:mysql") || jdbcUrl.startsWith("jdbc:mariadb")) {
                var defaultUser = container.getUsername();
                // The %% produces a literal % host wildcard; for database "orders" and user "app"
                // this runs GRANT ALL PRIVILEGES ON `orders`.* TO 'app'@'%'.
                stmt.execute(String.format("GRANT ALL PRIVILEGES ON `%s`.* TO '%s'@'%%'", databaseName, defaultUser));
                stmt.execute("FLUSH PRIVILEGES");
            }

            LOG.log(System.Logger.Level.INFO, "[Testcontainer] 已建立資料庫: {0}", databaseName);
        } catch (SQLException e) {
            // The connection and statement are already closed by try-with-resources when the
            // SQLException is wrapped.
            throw new IllegalStateException("[Testcontainer] 建立資料庫失敗: " + databaseName, e);
        }
    }

    /**
     * 檢查資料庫是否已存在。
     */
    private static boolean databaseExists(Statement stmt, String jdbcUrl, String databaseName) throws SQLException {
        // The name is compared as a literal string in the dialect's catalog; any returned row
        // means the database exists.
        String sql;
        if (jdbcUrl.startsWith("jdbc:postgresql")) {
            sql = String.format("SELECT 1 FROM pg_database WHERE datname = '%s'", databaseName);
        } else if (jdbcUrl.startsWith("jdbc:mysql") || jdbcUrl.startsWith("jdbc:mariadb")) {
            sql = String.format("SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = '%s'", databaseName);
        } else if (jdbcUrl.startsWith("jdbc:sqlserver")) {
            sql = String.format("SELECT 1 FROM sys.databases WHERE name = '%s'", databaseName);
        } else {
            // Unsupported dialects report "not found", leaving the decision to the CREATE
            // statement.
            return false;
        }
        try (var rs = stmt.executeQuery(sql)) {
            return rs.next();
        }
    }

    /**
     * 根據資料庫類型引用識別碼。
     */
    private static String quoteIdentifier(String jdbcUrl, String identifier) {
        // The prefixes checked here match the ones in databaseExists and createUserWithPermission;
        // any other dialect falls back to ANSI double quotes.
        if (jdbcUrl.startsWith("jdbc:postgresql")) {
            return "\"" + identifier + "\"";
        } else if (jdbcUrl.startsWith("jdbc:mysql") || jdbcUrl.startsWith("jdbc:mariadb")) {
            return "`" + identifier + "`";
        } else if (jdbcUrl.startsWith("jdbc:sqlserver")) {
            return "[" + identifier + "]";
        }
        return "\"" + identifier + "\"";
    }

    /**
     * 為指定資料庫建立 DataSource（使用容器預設帳號連線）。
     *
     * @param container 已啟動的容器
     * @param databaseName 資料庫名稱
     * @return HikariCP DataSource
     */
    public static DataSource createDataSource(JdbcDatabaseContainer<?> container, String databaseName) {
        // Discards the credentials and keeps only the pool, which logs in as the container's
        // default account.
        return createDataSourceWithInfo(container, databaseName).dataSource();
    }

    /**
     * 為指定資料庫建立 DataSource，指定 schema（使用容器預設帳號連線）。
     *
     * @param container 已啟動的容器
     * @param databaseName 資料庫名稱
     * @param schema Schema 名稱
     * @return HikariCP DataSource
     */
    public static DataSource createDataSource(JdbcDatabaseContainer<?> container, String databaseName, String schema) {
        return createDataSourceWithInfo(container, databaseName, schema).dataSource();
    }

    /**
     * 為指定資料庫建立 DataSource 及其認證資訊。
     *
     * @param container 已啟動的容器
     * @param databaseName 資料庫名稱
     * @return DataSourceInfo（包含 DataSource 和認證資訊）
     */
    public static DataSourceInfo createDataSourceWithInfo(JdbcDatabaseContainer<?> container, String databaseName) {
        // A null schema means createDataSourceWithCredentials sets no default schema at all.
        return createDataSourceWithInfo(container, databaseName, null);
    }

    /**
     * 為指定資料庫建立 DataSource 及其認證資訊，指定 schema。
     *
     * @param container 已啟動的容器
     * @param databaseName 資料庫名稱
     * @param schema Schema 名稱
     * @return DataSourceInfo（包含 DataSource 和認證資訊）
     */
    public static DataSourceInfo createDataSourceWithInfo(JdbcDatabaseContainer<?> container, String databaseName, String schema) {
        var username = container.getUsername();
        var password = container.getPassword();
        // The same credentials go both into the pool and into the returned record, so callers can
        // open their own connections that match the pool's.
        var ds = createDataSourceWithCredentials(container, databaseName, username, password, schema);
        return new DataSourceInfo(ds, username, password);
    }

    /**
     * 建立具有隔離權限的 DataSource。
     *
     * @param container 已啟動的容器（使用 root/admin 連線）
     * @param databaseName 資料庫名稱
     * @return HikariCP DataSource（使用隔離使用者）
     */
    public static DataSource createIsolatedDataSource(JdbcDatabaseContainer<?> container, String databaseName) {
        return createIsolatedDataSourceWithInfo(container, databaseName, false).dataSource();
    }

    /**
     * 建立具有隔離權限的 DataSource 及其認證資訊。
     *
     * @param container 已啟動的容器（使用 root/admin 連線）
     * @param databaseName 資料庫名稱
     * @param reuse 是否重用使用者
     * @return DataSourceInfo（包含 DataSource 和認證資訊）
     */
    public static DataSourceInfo createIsolatedDataSourceWithInfo(JdbcDatabaseContainer<?> container, String databaseName, boolean reuse) {
        return createIsolatedDataSourceWithInfo(container, databaseName, reuse, null);
    }

    /**
     * 建立具有隔離權限的 DataSource 及其認證資訊，指定 schema。
     *
     * @param container 已啟動的容器（使用 root/admin 連線）
     * @param databaseName 資料庫名稱
     * @param reuse 是否重用使用者
     * @param schema Schema 名稱
     * @return DataSourceInfo（包含 DataSource 和認證資訊）
     */
    public static DataSourceInfo createIsolatedDataSourceWithInfo(JdbcDatabaseContainer<?> container, String databaseName, boolean reuse, String schema) {
        // The user name derives only from the database name, so each database gets exactly one
        // isolated user, e.g. "orders" gives "user_orders".
        var username = "user_" + databaseName;
        // With reuse the password is stable, e.g. "Pass_orders!0", because a reused user keeps its
        // first password and the pool must log in with it; otherwise a millisecond timestamp is
        // embedded, as in "Pass_orders_<millis>!0".
        var password = reuse ? "Pass_" + databaseName + "!0" : "Pass_" + databaseName + "_" + System.currentTimeMillis() + "!0";

        // Create user with permissions on the database
        createUserWithPermission(container, databaseName, username, password, reuse, schema);

        LOG.log(System.Logger.Level.INFO, "[Testcontainer] 已建立隔離 DataSource: {0} (user={1}, reuse={2}, schema={3})", databaseName, username, reuse, schema);

        // The pool logs in as the isolated user, not the admin, so it only sees what the grants
        // above allow.
        var ds = createDataSourceWithCredentials(container, databaseName, username, password, schema);
        return new DataSourceInfo(ds, username, password);
    }

    /**
     * 建立使用者並授予特定資料庫的存取權。
     */
    private static void createUserWithPermission(JdbcDatabaseContainer<?> container, String databaseName, String username, String password, boolean reuse, String schema) {
        var jdbcUrl = container.getJdbcUrl();

        // Determine admin credentials
        var adminUser = container.getUsername();
        var adminPass = container.getPassword();

        // For MySQL/MariaDB, use root: the container's own user has rights on its own database only
        if (jdbcUrl.startsWith("jdbc:mysql") || jdbcUrl.startsWith("jdbc:mariadb")) {
            // Same root switch as createDatabase, needed here for CREATE USER and GRANT.
            adminUser = "root";
            adminPass = "test";
        }

        try (var conn = DriverManager.getConnection(jdbcUrl, adminUser, adminPass);
             var stmt = conn.createStatement()) {

            // Check if user already exists (when reusing)
            if (reuse && userExists(stmt, jdbcUrl, username)) {
                // Skipping also skips every grant and schema step, so a reused user keeps what it
                // was given the first time, and a newly requested schema is not created.
                LOG.log(System.Logger.Level.INFO, "[Testcontainer] 使用者已存在，跳過建立: {0}", username);
                return;
            }

            if (jdbcUrl.startsWith("jdbc:postgresql")) {
                // PostgreSQL: 建立使用者並限制只能存取指定資料庫
                stmt.execute(String.format("CREATE USER \"%s\" WITH PASSWORD '%s'", username, password));
                // PostgreSQL grants CONNECT to PUBLIC by default; revoking it keeps other isolated
                // users out of this database, so only roles granted below can connect.
                stmt.execute(String.format("REVOKE CONNECT ON DATABASE \"%s\" FROM PUBLIC", databaseName));
                stmt.execute(String.format("GRANT CONNECT ON DATABASE \"%s\" TO \"%s\"", databaseName, username));
                // Database-level ALL covers CONNECT, CREATE and TEMP but not objects inside
                // schemas; schema privileges live per database, which is why a second connection
                // into the target database follows.
                stmt.execute(String.format("GRANT ALL PRIVILEGES ON DATABASE \"%s\" TO \"%s\"", databaseName, username));

                // 連入目標資料庫授予 schema 權限
                try (var dbConn = DriverManager.getConnection(
                        buildJdbcUrl(container, databaseName), container.getUsername(), container.getPassword());
                     var dbStmt = dbConn.createStatement()) {
                    // 授予 public schema 權限
                    dbStmt.execute(String.format("GRANT ALL ON SCHEMA public TO \"%s\"", username));
                    // Default privileges apply to tables later created by the role running this
                    // statement, the container user, so tables it creates during setup are
                    // accessible to the isolated user.
                    dbStmt.execute(String.format("ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT ALL ON TABLES TO \"%s\"", username));

                    // 如果指定了自訂 schema，也建立並授予權限
                    if (schema != null && !schema.isBlank()) {
                        // IF NOT EXISTS tolerates a schema left over in a reused database; the
                        // schema is owned by the container user, hence the explicit grants that
                        // follow.
                        dbStmt.execute(String.format("CREATE SCHEMA IF NOT EXISTS \"%s\"", schema));
                        dbStmt.execute(String.format("GRANT ALL ON SCHEMA \"%s\" TO \"%s\"", schema, username));
                        dbStmt.execute(String.format("ALTER DEFAULT PRIVILEGES IN SCHEMA \"%s\" GRANT ALL ON TABLES TO \"%s\"", schema, username));
                    }
                }

            } else if (jdbcUrl.startsWith("jdbc:mysql") || jdbcUrl.startsWith("jdbc:mariadb")) {
                // MySQL/MariaDB: 建立使用者並只授予指定資料庫的權限
                stmt.execute(String.format("CREATE USER '%s'@'%%' IDENTIFIED BY '%s'", username, password));
                // Privileges are scoped to databaseName.*, so the user cannot touch other
                // databases on the same server.
                stmt.execute(String.format("GRANT ALL PRIVILEGES ON `%s`.* TO '%s'@'%%'", databaseName, username));
                // Makes the privilege changes effective immediately for new connections.
                stmt.execute("FLUSH PRIVILEGES");
            } else if (jdbcUrl.startsWith("jdbc:sqlserver")) {
                // MSSQL: 建立登入、使用者並設定權限
                // 步驟 1: 建立登入
                stmt.execute(String.format("CREATE LOGIN [%s] WITH PASSWORD = '%s'", username, password));

                // 步驟 2: 連入目標資料庫建立使用者並映射到登入
                try (var dbConn = DriverManager.getConnection(
                        buildJdbcUrl(container, databaseName), container.getUsername(), container.getPassword());
                     var dbStmt = dbConn.createStatement()) {
                    // A login is server-level and a user is database-level, so the user has to be
                    // created from inside the target database, reached through buildJdbcUrl.
                    dbStmt.execute(String.format("CREATE USER [%s] FOR LOGIN [%s]", username, username));
                    // db_owner gives full rights within this one database only.
                    dbStmt.execute(String.format("ALTER ROLE db_owner ADD MEMBER [%s]", username));

                    // 如果指定了自訂 schema，也建立它
                    if (schema != null && !schema.isBlank()) {
                        // No IF NOT EXISTS here, so the schema must not exist yet; the new user
                        // owns it.
                        dbStmt.execute(String.format("CREATE SCHEMA [%s] AUTHORIZATION [%s]", schema, username));
                        // Unqualified object names for this user then resolve to the schema
                        // instead of dbo.
                        dbStmt.execute(String.format("ALTER USER [%s] WITH DEFAULT_SCHEMA = [%s]", username, schema));
                    }
                }
            } else {
                // H2 and any other URL land here; IllegalArgumentException is not a SQLException,
                // so it propagates unwrapped.
                throw new IllegalArgumentException("Unsupported database type for permission isolation: " + jdbcUrl);
            }

            LOG.log(System.Logger.Level.INFO, "[Testcontainer] 已建立使用者 {0}，授權存取資料庫 {1}", username, databaseName);
        } catch (SQLException e) {
            // Covers failures on both the admin connection and the nested database connection.
            throw new IllegalStateException("[Testcontainer] 建立使用者失敗: " + username, e);
        }
    }

    /**
     * 檢查使用者是否已存在。
     */
    private static boolean userExists(Statement stmt, String jdbcUrl, String username) throws SQLException {
        String sql;
        if (jdbcUrl.startsWith("jdbc:postgresql")) {
            sql = String.format("SELECT 1 FROM pg_roles WHERE rolname = '%s'", username);
        } else if (jdbcUrl.startsWith("jdbc:mysql") || jdbcUrl.startsWith("jdbc:mariadb")) {
            // Matches on the User column only, so an account with that name on any host counts as
            // existing.
            sql = String.format("SELECT 1 FROM mysql.user WHERE User = '%s'", username);
        } else if (jdbcUrl.startsWith("jdbc:sqlserver")) {
            sql = String.format("SELECT 1 FROM sys.server_principals WHERE name = '%s'", username);
        } else {
            return false;
        }
        try (var rs = stmt.executeQuery(sql)) {
            return rs.next();
        }
    }

    /**
     * 使用特定憑證為指定資料庫建立 DataSource。
     */
    private static DataSource createDataSourceWithCredentials(JdbcDatabaseContainer<?> container,
                                                              String databaseName,
                                                              String username,
                                                              String password,
                                                              String schema) {
        // The URL targets databaseName, which must already exist, e.g. through createDatabase.
        var url = buildJdbcUrl(container, databaseName);

        var config = new HikariConfig();
        // Pools for the same database name get the same pool name; the name only labels the pool.
        config.setPoolName("HikariPool-" + databaseName);
        config.setJdbcUrl(url);
        config.setDriverClassName(container.getDriverClassName());
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(5);
        config.setMinimumIdle(5);
        // A borrow that waits 10000 ms, that is ten seconds, without a free connection fails
        // instead of hanging.
        config.setConnectionTimeout(10000);

        // 如果指定了 schema，設定預設 schema
        if (schema != null && !schema.isBlank()) {
            // Hikari runs the init SQL on every new physical connection; the search_path tries the
            // schema first, then public for unqualified names. For SQL Server the pool's schema
            // setting is used instead.
            if (url.startsWith("jdbc:postgresql")) {
                // PostgreSQL: 設定 search_path
                config.setConnectionInitSql(String.format("SET search_path TO \"%s\", public", schema));
                LOG.log(System.Logger.Level.INFO, "[Testcontainer] 設定 PostgreSQL search_path: {0}", schema);
            } else if (url.startsWith("jdbc:sqlserver")) {
                // MSSQL: 設定預設 schema
                config.setSchema(schema);
                LOG.log(System.Logger.Level.INFO, "[Testcontainer] 設定 MSSQL default schema: {0}", schema);
            }
            // MySQL/MariaDB 沒有預設 schema 的概念
        }

        // The pool opens its connections on construction, so bad credentials or URLs fail here
        // rather than on first use.
        return TrackingDataSource.wrap(new HikariDataSource(config));
    }

    /**
     * 從容器建構 JDBC URL。
     */
    public static String buildJdbcUrl(JdbcDatabaseContainer<?> container, String databaseName) {
        // Other dialects put the database after the last '/'; SQL Server uses semicolon properties
        // instead.
        var baseUrl = container.getJdbcUrl();

        // Handle SQL Server's semicolon-separated parameters
        if (baseUrl.startsWith("jdbc:sqlserver")) {
            var separator = baseUrl.endsWith(";") ? "" : ";";
            return baseUrl + separator + "databaseName=" + databaseName;
        }

        // For other databases, replace the database name after the last '/', keeping any query parameters
        var lastSlash = baseUrl.lastIndexOf('/');

        // 在最後一個 '/' 之後處理查詢參數
        var queryStart = baseUrl.indexOf('?', lastSlash);
        if (queryStart >= 0) {
            // URL 包含查詢參數
            return baseUrl.substring(0, lastSlash + 1) + databaseName + baseUrl.substring(queryStart);
        }

        return baseUrl.substring(0, lastSlash + 1) + databaseName;
    }

    /**
     * 判斷指定的 db_type 是否為 H2。
     */
    public static boolean isH2(String dbType) {
        // Case-insensitive and null-tolerant: a null dbType gives false.
        return "h2".equalsIgnoreCase(dbType);
    }

    /**
     * 判斷指定的 db_type 是否需要 Testcontainer（即非 H2）。
     */
    public static boolean needsContainer(String dbType) {
        // A null dbType answers false here and also false from isH2, so callers must handle it
        // separately.
        return dbType != null && !isH2(dbType);
    }

    /**
     * 使用指定的資料庫類型建立容器 via reflection。
     */
    private static JdbcDatabaseContainer<?> createContainer(String dbType, boolean reuse) {
        // "postgres" and "sqlserver" are aliases; "h2" deliberately falls through to default
        // because it needs no container.
        return switch (dbType.toLowerCase()) {
            case "postgresql", "postgres" ->
                createByReflection("org.testcontainers.containers.PostgreSQLContainer",
                        "postgres:16-alpine",
                        "org.testcontainers:postgresql",
                        reuse);
            case "mssql", "sqlserver" ->
                createByReflection("org.testcontainers.containers.MSSQLServerContainer",
                        "mcr.microsoft.com/mssql/server:2022-latest",
                        "org.testcontainers:mssqlserver",
                        reuse);
            case "mysql" ->
                createByReflection("org.testcontainers.containers.MySQLContainer",
                        "mysql:8.0",
                        "org.testcontainers:mysql",
                        reuse);
            case "mariadb" ->
                createByReflection("org.testcontainers.containers.MariaDBContainer",
                        "mariadb:11",
                        "org.testcontainers:mariadb",
                        reuse);
            // The message lists h2 as supported even though it throws here, pointing callers
            // toward the H2 path.
            default -> throw new IllegalArgumentException(
                    "[Testcontainer] 不支援的 db_type: " + dbType + "。支援的類型: postgresql, mssql, mysql, mariadb, h2");
        };
    }

    /**
     * 使用 reflection 建立容器以避免編譯時需要可選依賴。
     */
    private static JdbcDatabaseContainer<?> createByReflection(String className, String dockerImage, String moduleName, boolean reuse) {
        try {
            // Each container class must expose a public constructor taking the image name as a
            // String.
            var clazz = Class.forName(className);
            var constructor = clazz.getConstructor(String.class);
            var container = (JdbcDatabaseContainer<?>) constructor.newInstance(dockerImage);

            // Accept license for MSSQL Server
            if (className.contains("MSSQLServerContainer")) {
                // The SQL Server container refuses to start unless acceptLicense is invoked before
                // start.
                var acceptLicenseMethod = clazz.getMethod("acceptLicense");
                acceptLicenseMethod.invoke(container);
            }

            if (reuse) {
                // Only marks the container; the global flag set by ensureReuseEnabled decides
                // whether reuse really happens.
                container.withReuse(true);
            }

            return container;
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException must be caught before its parent
            // ReflectiveOperationException; the simple class name is cut after the last dot, e.g.
            // "MySQLContainer not found. Please add org.testcontainers:mysql dependency."
            throw new IllegalStateException(
                    className.substring(className.lastIndexOf('.') + 1) + " not found. Please add " + moduleName + " dependency.", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create container: " + className, e);
        }
    }

    /**
     * 確保 ~/.testcontainers.properties 中啟用了 TestContainer reuse。
     *
     * <p>此方法會在實際建立容器之前被呼叫。</p>
     *
     * <p>若 testcontainers.reuse.enable=true 已存在則跳過，不做任何動作。</p>
     */
    private static void ensureReuseEnabled() {
        // The path is resolved from the user.home system property, so it follows whatever home the
        // JVM reports.
        var propsFile = Path.of(System.getProperty("user.home"), ".testcontainers.properties");

        var props = new Properties();
        // Existing keys are loaded first so that rewriting the file keeps them.
        if (Files.exists(propsFile)) {
            try (var reader = Files.newBufferedReader(propsFile)) {
                props.load(reader);
            } catch (IOException e) {
                // If we can't read the file, we'll attempt to write a new one
                LOG.log(System.Logger.Level.WARNING,
                        "[Testcontainer] 無法讀取 {0}，將嘗試建立新檔案。", propsFile);
            }
        }

        // Only the exact string "true" counts; a value like "TRUE" leads to the file being
        // rewritten with "true".
        if ("true".equals(props.getProperty("testcontainers.reuse.enable"))) {
            return;
        }

        props.setProperty("testcontainers.reuse.enable", "true");
        // store rewrites the whole file, so comments and key order from the old file are not kept;
        // a write failure only logs a warning and the container is still created.
        try (var writer = Files.newBufferedWriter(propsFile)) {
            props.store(writer, "Auto-configured by DralaVik testcontainer reuse");
            LOG.log(System.Logger.Level.INFO,
                    "[Testcontainer] 已寫入 testcontainers.reuse.enable=true 至 {0}", propsFile);
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "[Testcontainer] 無法寫入 {0}，reuse 可能無法生效。"
                    + "請手動建立此檔案並加入 testcontainers.reuse.enable=true", propsFile);
        }
    }
}
