/*
 * Checks that PostgreSQL sources in pg and pg-isolated share one container, each with its own
 * database. In shared mode every source logs in as the container user, a table may live in a
 * configured schema, and built URLs carry loggerLevel=OFF. In isolated mode each source has its
 * own login, and schema ownership stays with the container user. One source's credentials are also
 * refused on another's database.
 */
package ai.dralavik.testcontainer;

import static ai.dralavik.testcontainer.IsaContext.labels;
import static ai.dralavik.testcontainer.IsaContext.start;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testcontainers.containers.JdbcDatabaseContainer;

class PostgresContainerTest {

    @Test
    void oneContainerServesADatabasePerSource() {
        try (ConfigurableApplicationContext ctx = start("pg")) {
            JdbcDatabaseContainer<?> container = TestcontainerDataSourceRegistrar.getActiveContainers().get("postgresql");
            // Two sources, yet a single container entry.
            assertThat(TestcontainerDataSourceRegistrar.getActiveContainers()).containsOnlyKeys("postgresql");
            JdbcTemplate shop = new JdbcTemplate(ctx.getBean("shop", DataSource.class));
            assertThat(shop.queryForObject("SELECT current_user || '@' || current_database()", String.class))
                    .isEqualTo(container.getUsername() + "@shop");
            // queryForObject demands exactly one row, so item exists only in sales. The
            // unqualified read below still finds it, so the shop connection resolves names in
            // sales.
            assertThat(shop.queryForObject("SELECT table_schema FROM information_schema.tables WHERE table_name = 'item'",
                    String.class)).isEqualTo("sales");
            assertThat(labels(shop.getDataSource(), "item")).containsExactly("shop");
            assertThat(labels(ctx.getBean("crm"), "item")).containsExactly("crm");
            assertThat(TestcontainerFactory.buildJdbcUrl(container, "crm")).isEqualTo(
                    "jdbc:postgresql://" + container.getHost() + ":" + container.getFirstMappedPort() + "/crm?loggerLevel=OFF");
        }
    }

    @Test
    void isolatedSourcesConnectAsTheirOwnUser() throws Exception {
        try (ConfigurableApplicationContext ctx = start("pg-isolated")) {
            JdbcDatabaseContainer<?> container = TestcontainerDataSourceRegistrar.getActiveContainers().get("postgresql");
            // unwrap reaches the Hikari pool behind the bean to obtain its username and password.
            HikariDataSource shop = ctx.getBean("shop", DataSource.class).unwrap(HikariDataSource.class);
            assertThat(new JdbcTemplate(shop).queryForObject("SELECT current_user", String.class)).isEqualTo("user_shop");
            assertThat(new JdbcTemplate(shop).queryForObject(
                    "SELECT schema_owner FROM information_schema.schemata WHERE schema_name = 'sales'", String.class))
                    .isEqualTo(container.getUsername());
            assertThat(labels(shop, "sales.item")).containsExactly("shop");
            assertThat(new JdbcTemplate(ctx.getBean("crm", DataSource.class)).queryForObject("SELECT current_user", String.class))
                    .isEqualTo("user_crm");
            // Connecting directly with shop's credentials to crm's URL must fail at the
            // database-permission level.
            assertThatThrownBy(() -> DriverManager.getConnection(
                    TestcontainerFactory.buildJdbcUrl(container, "crm"), shop.getUsername(), shop.getPassword()))
                    .isInstanceOf(SQLException.class)
                    .hasMessageContaining("permission denied for database");
        }
    }
}
