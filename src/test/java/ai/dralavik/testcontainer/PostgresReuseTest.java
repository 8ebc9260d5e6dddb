/*
 * Starts the pg-reuse folder twice in one JVM and checks that the second start gets the same
 * PostgreSQL container. The first start must write testcontainers.reuse.enable=true into the
 * user's properties file and keep any other keys there. The second start must skip the SQL
 * scripts, yet keep the rows and users created earlier.
 */
package ai.dralavik.testcontainer;

import static ai.dralavik.testcontainer.IsaContext.labels;
import static ai.dralavik.testcontainer.IsaContext.start;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testcontainers.containers.JdbcDatabaseContainer;

/** 在新的 JVM 中執行（見 pom.xml 的 reuseForks）：Testcontainers 每個 JVM 只讀一次 reuse 設定。 */
class PostgresReuseTest {

    @Test
    void secondStartReusesContainerUsersAndTables() throws Exception {
        Path props = Path.of(System.getProperty("user.home"), ".testcontainers.properties");
        Files.createDirectories(props.getParent());
        // Replaces the file with one unrelated key, so the later check can prove existing entries
        // are preserved.
        Files.writeString(props, "other.key=kept\n");

        String containerId;
        try (ConfigurableApplicationContext ctx = start("pg-reuse")) {
            containerId = TestcontainerDataSourceRegistrar.getActiveContainers().get("postgresql").getContainerId();
            // A row added after the scripts ran; it must still be there on the second start.
            new JdbcTemplate(ctx.getBean("shop", DataSource.class)).update("INSERT INTO item VALUES ('added')");
        }
        assertThat(Files.readString(props)).contains("testcontainers.reuse.enable=true", "other.key=kept");

        try (ConfigurableApplicationContext ctx = start("pg-reuse")) {
            JdbcDatabaseContainer<?> container = TestcontainerDataSourceRegistrar.getActiveContainers().get("postgresql");
            // Same container ID means the container was reused rather than recreated.
            assertThat(container.getContainerId()).isEqualTo(containerId);
            // 腳本被略過：第一次啟動的資料仍在，且沒有重複
            assertThat(labels(ctx.getBean("shop"), "item")).containsExactly("shop", "added");
            // The isolated user from the first start still exists and can log in.
            assertThat(new JdbcTemplate(ctx.getBean("crm", DataSource.class)).queryForObject("SELECT current_user", String.class))
                    .isEqualTo("user_crm");
        }
    }
}
