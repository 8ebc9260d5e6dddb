/*
 * Tests H2 sources started through IsaContext. Each configured source becomes its own bean, and
 * the first is primary and also answers to the name dataSource. It checks that Boot's own Hikari
 * DataSource is left alone when no sources are defined. It checks that hiding org.h2 yields an
 * error naming the Maven dependency, and that a failing script aborts startup. It also checks that
 * system properties override db_type and resource_path.
 */
package ai.dralavik.testcontainer;

import static ai.dralavik.testcontainer.IsaContext.labels;
import static ai.dralavik.testcontainer.IsaContext.start;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class H2DataSourceTest {

    @Test
    void registersOneH2BeanPerSourceAndTheFirstIsPrimary() {
        try (ConfigurableApplicationContext ctx = start("h2")) {
            Object first = ctx.getBean("default");
            assertThat(ctx.getBean(DataSource.class)).isSameAs(first);
            // The first source takes Boot's usual bean name, so code asking for dataSource gets
            // it.
            assertThat(ctx.getBean("dataSource")).isSameAs(first);
            assertThat(ctx.getBeanFactory().getBeanDefinition("default").isPrimary()).isTrue();
            // 每個 .sql 都執行；各 source 讀到自己的資料
            assertThat(labels(first, "item")).containsExactly("first");
            // item and tag both come from the first source's scripts, while second sees only its
            // own item row.
            assertThat(labels(first, "tag")).containsExactly("first-tag");
            assertThat(labels(ctx.getBean("second"), "item")).containsExactly("second");
            // resource_path 不存在時略過
            assertThat(ctx.getBean("third")).isInstanceOf(DataSource.class);
        }
    }

    @Test
    void leavesBootsDataSourceWhenNothingIsDefined() {
        // bad/db 沒有 isa.yml；nosource 的 isa.yml 沒有 config.data.source
        for (String folder : new String[]{"bad/db", "nosource"}) {
            try (ConfigurableApplicationContext ctx = start(folder)) {
                // A single DataSource bean, Boot's HikariDataSource, shows nothing was registered
                // or wrapped.
                assertThat(ctx.getBeanNamesForType(DataSource.class)).containsExactly("dataSource");
                assertThat(ctx.getBean(DataSource.class)).isInstanceOf(com.zaxxer.hikari.HikariDataSource.class);
            }
        }
    }

    @Test
    void missingH2DriverNamesTheDependency() throws Exception {
        // Location of the compiled project classes, given to a loader with a null parent so that
        // org.h2 cannot arrive through delegation.
        URL classes = TestcontainerFactory.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader app = getClass().getClassLoader();
        // 載入本專案的類別，但看不到 org.h2
        try (URLClassLoader withoutH2 = new URLClassLoader(new URL[]{classes}, null) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("org.h2.")) {
                    throw new ClassNotFoundException(name);
                }
                // Project classes are defined afresh by this loader, so their references to org.h2
                // pass through the rejection above. Every other class comes from the test's own
                // loader.
                return name.startsWith("ai.dralavik.") ? super.loadClass(name, resolve) : app.loadClass(name);
            }
        }) {
            Method create = withoutH2.loadClass(TestcontainerFactory.class.getName())
                    .getMethod("createH2DataSource", String.class);
            // Method.invoke wraps the thrown exception in InvocationTargetException, hence cause()
            // before checking type and message.
            assertThatThrownBy(() -> create.invoke(null, "noh2"))
                    .cause()
                    .isInstanceOf(IllegalStateException.class)
                    .hasMessageContaining("com.h2database:h2");
        }
    }

    @Test
    void failingScriptStopsStartup() {
        // The message must name the failing script's folder.
        assertThatThrownBy(() -> start("bad"))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("db/bad/");
    }

    @Test
    void systemPropertiesOverrideDbTypeAndResourcePath() {
        // Per-source keys follow dralavik.testcontainer.<source>.<key>. p3 gets its own h2 type
        // here because the global mssql value would otherwise apply to it.
        try (ConfigurableApplicationContext ctx = start("props",
                "dralavik.testcontainer.p1.db_type=h2",
                "dralavik.testcontainer.p1.resource_path=h2/db/second",
                "dralavik.testcontainer.p3.db_type=h2",
                "dralavik.db_type=mssql")) {
            // p1 returns the rows from h2/db/second rather than its own folder's, which proves the
            // resource_path override.
            assertThat(labels(ctx.getBean("p1"), "item")).containsExactly("second");
            assertThat(ctx.getBean("p2")).isInstanceOf(DataSource.class);
        }
        // 全域 property 只套用於未設定 db_type 的 p3；其模組不在 classpath 上
        assertThatThrownBy(() -> start("props", "dralavik.testcontainer.p1.db_type=h2", "dralavik.db_type=mssql"))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("MSSQLServerContainer not found. Please add org.testcontainers:mssqlserver dependency.");
        // Without overrides, the unsupported type nosuch fails startup, and the message lists the
        // accepted types.
        assertThatThrownBy(() -> start("props"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("nosuch")
                .hasMessageContaining("postgresql, mssql, mysql, mariadb, h2");
    }
}
