/*
 * Turns each data source listed in the spec's data config into a live DataSource and registers it
 * as a singleton bean before other beans are created. For each source, system properties may first
 * rewrite its db type and script path; the type is then normalized, and H2 sources get an
 * in-process DataSource while other types get a started container shared by every source of the
 * same type. SQL scripts from the source's classpath directory run against the new DataSource,
 * unless reuse mode finds tables already there. The first source is then made primary and, when a
 * "dataSource" bean already exists, replaces it. Started containers stay reachable through a
 * static map keyed by normalized db type.
 */
package ai.dralavik.testcontainer;

import ai.dralavik.core.spec.isa.IsaSpecReader;
import ai.dralavik.core.spec.isa.model.IsaConfig;
import ai.dralavik.core.spec.isa.model.IsaDataConfig;
import ai.dralavik.core.spec.isa.model.IsaDataSourceConfig;
import ai.dralavik.core.spec.isa.model.IsaSpec;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.datasource.init.ScriptException;
import org.springframework.lang.NonNull;
import org.testcontainers.containers.JdbcDatabaseContainer;

/**
 * 根據 {@code isa.yml} 的 {@code config.data.source} 定義
 * 自動建立 Testcontainer DataSource，並註冊為 Spring Bean。
 *
 * <p>執行時機為 {@code BeanDefinitionRegistryPostProcessor}。</p>
 *
 * <p>H2 透過 {@link TestcontainerFactory#createH2DataSource}，其他 DB 透過 Testcontainer 容器建立。</p>
 */
public class TestcontainerDataSourceRegistrar implements BeanDefinitionRegistryPostProcessor {

    private static final System.Logger LOG = System.getLogger(TestcontainerDataSourceRegistrar.class.getName());

    // 以 db_type 為 key 儲存已啟動的容器引用
    private static final Map<String, JdbcDatabaseContainer<?>> activeContainers = new LinkedHashMap<>();

    /** 取得目前啟動的容器。 */
    public static Map<String, JdbcDatabaseContainer<?>> getActiveContainers() {
        // Returns the live static map, not a copy; this class only adds to it, so it can outlast
        // one application context.
        return activeContainers;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) throws BeansException {
        IsaDataConfig dataConfig = readDataConfig();
        if (dataConfig == null || dataConfig.getSource() == null || dataConfig.getSource().isEmpty()) {
            LOG.log(System.Logger.Level.INFO, "[Testcontainer] isa.yml 未定義 data.source，跳過 Testcontainer 配置。");
            return;
        }

        List<IsaDataSourceConfig> sources = dataConfig.getSource();
        String permission = dataConfig.getPermission();
        // Only the exact lowercase value "isolated" selects isolated DataSources; null or any
        // other value uses the shared kind.
        boolean isolated = "isolated".equals(permission);
        boolean reuse = dataConfig.isReuse();

        LOG.log(System.Logger.Level.INFO,
                "[Testcontainer] 讀取到 {0} 個 DataSource 定義，permission={1}，reuse={2}，開始建立容器...",
                sources.size(), permission, reuse);

        // 追蹤第一個建立的 DataSource，供覆蓋 "dataSource" bean 與設為 Primary 使用
        DataSource firstDataSource = null;
        // The first source in spec order becomes the primary bean and the replacement for an
        // existing "dataSource" bean.
        String firstSourceName = null;

        // 以 db_type 為 key 的容器映射（同一 DB type 共用一個容器）
        Map<String, JdbcDatabaseContainer<?>> containersByDbType = new LinkedHashMap<>();

        for (IsaDataSourceConfig source : sources) {
            // Must run before the name, type and path are read below, because it mutates the
            // source config in place.
            applySystemPropertyOverrides(source); // 透過 system property 動態覆蓋
            String name = source.getName();
            // Example: db_type "Postgres" becomes "postgresql", so it shares a container with
            // sources that say "postgresql".
            String dbType = resolveDbType(source.getDbType());
            String resourcePath = source.getResourcePath();

            if (name == null || name.isBlank()) {
                // Same fallback name as applySystemPropertyOverrides uses for property lookup, so
                // overrides for "default" reach unnamed sources.
                name = "default";
            }

            LOG.log(System.Logger.Level.INFO,
                    "[Testcontainer] 處理 DataSource ''{0}'': db_type={1}, resource_path={2}", name, dbType, resourcePath);

            final String schema = source.getSchema(); // 可為 null

            DataSource ds;
            if (TestcontainerFactory.isH2(dbType)) {
                // H2 不需 Testcontainer
                ds = TestcontainerFactory.createH2DataSource(name);
            } else {
                // 取得或建立容器
                JdbcDatabaseContainer<?> container = containersByDbType.get(dbType);
                // The cache is local to this run, so two sources of one type start only one
                // container; createDatabase is still called with each source's own name.
                if (container == null) {
                    container = TestcontainerFactory.createAndStartContainer(dbType, reuse);
                    containersByDbType.put(dbType, container);
                    activeContainers.put(dbType, container);
                }

                // 在容器內建立 Database
                TestcontainerFactory.createDatabase(container, name);

                // 建立 DataSource
                if (isolated) {
                    ds = TestcontainerFactory.createIsolatedDataSourceWithInfo(container, name, reuse, schema)
                            .dataSource();
                } else {
                    ds = TestcontainerFactory.createDataSource(container, name, schema);
                }
            }
            // Fails startup at once rather than registering a null bean.
            Objects.requireNonNull(ds, "DataSource must not be null for source: " + name);

            // 執行 SQL 腳本（建表、初始資料）
            executeSchema(ds, resourcePath, reuse);

            // 註冊為 Spring Bean
            registerDataSourceBean(registry, name, ds);

            // Only the first iteration sets these, so later sources never displace the first.
            if (firstDataSource == null) {
                firstDataSource = ds;
                firstSourceName = name;
            }
        }

        // 若 "dataSource" Bean 已存在且不是第一個 source 本身，覆蓋它
        if (firstDataSource != null && registry.containsBeanDefinition("dataSource")
                && !"dataSource".equals(firstSourceName)) {
            // 先移除舊 Bean Definition，再以相同名稱重新註冊
            registry.removeBeanDefinition("dataSource");
            // The new definition supplies the first source's instance, so "dataSource" and the
            // first source's bean name resolve to the same object.
            registerDataSourceBean(registry, "dataSource", firstDataSource);
            LOG.log(System.Logger.Level.INFO, "[Testcontainer] 已覆蓋 auto-configured DataSource bean。");
        }

        // 將第一個 DataSource 設為 Primary
        if (firstSourceName != null && registry.containsBeanDefinition(firstSourceName)) {
            // With several DataSource beans registered, marking one primary lets by-type injection
            // pick the first source instead of failing as ambiguous.
            registry.getBeanDefinition(firstSourceName).setPrimary(true);
            LOG.log(System.Logger.Level.INFO, "[Testcontainer] 已將 DataSource ''{0}'' 設為 Primary。", firstSourceName);
        }

        LOG.log(System.Logger.Level.INFO, "[Testcontainer] 已建立 {0} 個 DataSource bean(s)。", sources.size());
    }

    /**
     * Nothing to do here because all registration happens in the registry phase above.
     */
    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // No-op: bean definition 修改在 postProcessBeanDefinitionRegistry 中完成
    }

    /**
     * 從 IsaSpec 讀取 data 設定。
     */
    private IsaDataConfig readDataConfig() {
        IsaSpecReader reader = new IsaSpecReader();
        IsaSpec spec = reader.read();
        IsaConfig config = spec.getConfig();
        // A spec with no config section yields null, which the caller treats as "no data sources"
        // and skips setup.
        if (config == null) return null;
        return config.getData();
    }

    /**
     * 透過 system property 動態覆蓋 db_type 與 resource_path。
     * 全域預設：{@code -Ddralavik.db_type=mariadb}（僅套用於未設定 db_type 的 source）。
     * 逐 source 覆蓋：{@code -Ddralavik.testcontainer.<sourceName>.db_type=mariadb}
     *                 {@code -Ddralavik.testcontainer.<sourceName>.resource_path=db/schema}
     *
     * <p>db_type 優先順序：per-source property > isa.yml > 全域 property</p>
     */
    private void applySystemPropertyOverrides(IsaDataSourceConfig source) {
        // Blank or null names map to "default", matching the name given to the source later in the
        // loop.
        String name = source.getName() != null && !source.getName().isBlank() ? source.getName() : "default";
        // per-source override（優先）
        String perSourceDbType = System.getProperty("dralavik.testcontainer." + name + ".db_type");
        // 全域 fallback
        String globalDbType = System.getProperty("dralavik.db_type");
        // Precedence example: with db_type postgres in the spec and only
        // -Ddralavik.db_type=mariadb set, the source stays postgres; adding
        // -Ddralavik.testcontainer.<name>.db_type=mssql makes it mssql.
        if (perSourceDbType != null && !perSourceDbType.isBlank()) {
            source.setDbType(perSourceDbType);
        } else if ((source.getDbType() == null || source.getDbType().isBlank())
                && globalDbType != null && !globalDbType.isBlank()) {
            source.setDbType(globalDbType);
        }
        // resource_path per-source override
        String perSourcePath = System.getProperty("dralavik.testcontainer." + name + ".resource_path");
        // Script path has only a per-source override, with no global fallback.
        if (perSourcePath != null && !perSourcePath.isBlank()) {
            source.setResourcePath(perSourcePath);
        }
    }

    /**
     * 將 dbType 字串轉為小寫（別名轉為同一名稱），未設定時預設為 h2。
     */
    private String resolveDbType(String dbType) {
        // An unset type means H2, so a spec with no db_type needs no container.
        if (dbType == null || dbType.isBlank()) return "h2";
        // Aliases resolve to one name, so "postgres" and "postgresql" share one container too.
        return switch (dbType.toLowerCase()) {
            case "postgres" -> "postgresql";
            case "sqlserver" -> "mssql";
            default -> dbType.toLowerCase();
        };
    }

    /**
     * 執行 resource_path 目錄下所有 .sql 檔案。
     *
     * <p>當 reuse=true 時，先檢查 DB 是否已有 table；若已存在則跳過，否則執行 SQL 腳本。</p>
     */
    private void executeSchema(@NonNull DataSource dataSource, String resourcePath, boolean reuse) {
        // No path means the DataSource is left empty; no scripts run.
        if (resourcePath == null || resourcePath.isBlank()) return;

        // reuse 模式：若 schema 已存在則跳過
        if (reuse && hasExistingTables(dataSource)) {
            LOG.log(System.Logger.Level.INFO, "[Testcontainer] Reuse 模式偵測到 schema 已存在，跳過 SQL 腳本執行。");
            return;
        }

        // 確保路徑以 / 結尾
        String dirPath = resourcePath.endsWith("/") ? resourcePath : resourcePath + "/";

        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // A missing directory is only logged at DEBUG and skipped, so a wrong path does not
            // stop startup.
            URL dirUrl = cl.getResource(dirPath);
            if (dirUrl == null) {
                LOG.log(System.Logger.Level.DEBUG, "[Testcontainer] 資源目錄不存在: {0}，跳過。", dirPath);
                return;
            }

            // 列舉目錄下所有 .sql 檔案
            Path dir = Path.of(dirUrl.toURI());
            // A path that resolves to a file rather than a directory is skipped silently.
            if (!Files.isDirectory(dir)) return;

            ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
            // Statements within each script are split on semicolons.
            populator.setSeparator(";");
            boolean hasScripts = false;

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.sql")) {
                for (Path file : stream) {
                    // Rebuilds a classpath location from the directory and file name, e.g.
                    // "db/schema" plus "init.sql" gives "db/schema/init.sql".
                    String classpathLocation = dirPath + file.getFileName().toString();
                    populator.addScript(new ClassPathResource(classpathLocation));
                    hasScripts = true;
                    LOG.log(System.Logger.Level.DEBUG, "[Testcontainer] 加入 SQL 腳本: {0}", classpathLocation);
                }
            }

            // A directory with no .sql files runs nothing and logs nothing at INFO.
            if (hasScripts) {
                populator.execute(dataSource);
                LOG.log(System.Logger.Level.INFO, "[Testcontainer] 已執行 {0} 下所有 SQL 腳本。", dirPath);
            }
        } catch (IOException | URISyntaxException | ScriptException e) {
            // Wraps the failure in an unchecked exception, which aborts bean registration and so
            // startup.
            throw new IllegalStateException("[Testcontainer] 執行 SQL 腳本失敗: " + dirPath, e);
        }
    }

    /**
     * 檢查 DataSource 指向的 DB 是否已有 table（用於 reuse 模式判斷是否需要執行 SQL 腳本）。
     */
    private boolean hasExistingTables(@NonNull DataSource dataSource) {
        // The connection is closed by try-with-resources whether or not tables are found.
        try (Connection conn = dataSource.getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            // Limits the lookup to the connection's current database (catalog) and schema, so tables
            // in other databases or schemas do not count. MySQL/MariaDB report no schema, only a
            // catalog.
            String schema = conn.getSchema();
            try (ResultSet rs = meta.getTables(conn.getCatalog(), schema, "%", new String[]{"TABLE"})) {
                // One row is enough: the method only needs to know whether at least one table
                // exists.
                return rs.next();
            }
        } catch (SQLException e) {
            LOG.log(System.Logger.Level.WARNING, "[Testcontainer] 檢查 schema 是否存在時發生錯誤，將執行 SQL 腳本。", e);
            // On a metadata error it reports "no tables", so scripts run rather than being
            // skipped.
            return false;
        }
    }

    /**
     * 將 DataSource 以指定 beanName 註冊為 Spring singleton Bean。
     */
    private void registerDataSourceBean(@NonNull BeanDefinitionRegistry registry, @NonNull String beanName, DataSource dataSource) {
        // The instance supplier hands back the already built DataSource, so Spring creates no new
        // one and every lookup of this bean yields the same object.
        AbstractBeanDefinition beanDef = BeanDefinitionBuilder
                .genericBeanDefinition(DataSource.class, () -> dataSource)
                .getBeanDefinition();
        registry.registerBeanDefinition(beanName, beanDef);
        LOG.log(System.Logger.Level.INFO, "[Testcontainer] 已註冊 DataSource bean: ''{0}''", beanName);
    }
}
