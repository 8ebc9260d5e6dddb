/*
 * Runs the my and my-isolated folders once per type picked by the global dralavik.db_type
 * property. It checks, via CURRENT_USER and DATABASE, which account and database each source uses.
 * It checks that each source reads its own item rows and that the URL builder swaps only the
 * database name. It also checks that isolated users cannot read another source's database.
 */
package ai.dralavik.testcontainer;

import static ai.dralavik.testcontainer.IsaContext.labels;
import static ai.dralavik.testcontainer.IsaContext.start;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import javax.sql.DataSource;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testcontainers.containers.JdbcDatabaseContainer;

/** MariaDB 與 MySQL（在沒有 Docker 的機器上，mysql 映像由 MariaDB 提供）。 */
class MariaDbContainerTest {

    /**
     * Yields user@host, a space, then the current database, e.g. user_shop@% shop.
     */
    private static final String WHO = "SELECT CONCAT(CURRENT_USER(), ' ', DATABASE())";

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "mysql"})
    void oneContainerServesADatabasePerSource(String dbType) {
        try (ConfigurableApplicationContext ctx = start("my", "dralavik.db_type=" + dbType)) {
            // Active containers are keyed by the requested db type, so each run looks up its own
            // parameter value.
            JdbcDatabaseContainer<?> container = TestcontainerDataSourceRegistrar.getActiveContainers().get(dbType);
            JdbcTemplate shop = new JdbcTemplate(ctx.getBean("shop", DataSource.class));
            // Shared mode: shop logs in as the container's own user but lands in its own database.
            assertThat(shop.queryForObject(WHO, String.class)).isEqualTo(container.getUsername() + "@% shop");
            assertThat(labels(shop.getDataSource(), "item")).containsExactly("shop");
            assertThat(labels(ctx.getBean("crm"), "item")).containsExactly("crm");
            // The built URL keeps the container URL and only replaces the default /test database
            // path with the source name.
            assertThat(TestcontainerFactory.buildJdbcUrl(container, "crm"))
                    .isEqualTo(container.getJdbcUrl().replace("/test", "/crm"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "mysql"})
    void isolatedSourcesConnectAsTheirOwnUser(String dbType) {
        try (ConfigurableApplicationContext ctx = start("my-isolated", "dralavik.db_type=" + dbType)) {
            JdbcTemplate shop = new JdbcTemplate(ctx.getBean("shop", DataSource.class));
            assertThat(shop.queryForObject(WHO, String.class)).isEqualTo("user_shop@% shop");
            assertThat(labels(shop.getDataSource(), "item")).containsExactly("shop");
            assertThat(new JdbcTemplate(ctx.getBean("crm", DataSource.class)).queryForObject(WHO, String.class))
                    .isEqualTo("user_crm@% crm");
            // crm.item names the other source's database, which the shop user is denied.
            assertThatThrownBy(() -> labels(shop.getDataSource(), "crm.item"))
                    .isInstanceOf(DataAccessException.class)
                    .rootCause().hasMessageContaining("denied");
        }
    }
}
