/*
 * Test helper that boots a minimal non-web Spring Boot app with a test resource folder on the
 * context class loader, and reads label columns. System properties and the loader exist only while
 * run executes; both are undone in finally. Beans must therefore read them during startup, not
 * afterwards.
 */
package ai.dralavik.testcontainer;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 以測試資料夾（含 isa.yml 與 SQL 腳本）作為 classpath 根目錄，啟動一個 Spring Boot 應用程式。
 *
 * <p>測試 classpath 根目錄的資源優先於該資料夾中同名的資源。</p>
 */
final class IsaContext {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    private IsaContext() {
    }

    /**
     * @param folder 測試資源下的資料夾
     * @param properties {@code key=value} 形式的 system property，啟動後清除
     */
    static ConfigurableApplicationContext start(String folder, String... properties) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        for (String property : properties) {
            // Splits at the first '=', so a value may itself contain '='. Each entry must contain
            // one.
            System.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        try {
            URL root = IsaContext.class.getResource("/" + folder + "/");
            // Installed before run so that lookups through the context loader, as IsaSpecReader
            // does, see this folder's isa.yml and scripts.
            thread.setContextClassLoader(new URLClassLoader(new URL[]{root}, previous));
            return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run();
        } finally {
            // Restored even when startup throws, so a failed test leaves no stale loader or
            // properties for the next one.
            thread.setContextClassLoader(previous);
            for (String property : properties) {
                System.clearProperty(property.substring(0, property.indexOf('=')));
            }
        }
    }

    static List<String> labels(Object dataSource, String table) {
        // The table name is pasted into the SQL text, so schema-qualified names such as sales.item
        // also work.
        return new JdbcTemplate((DataSource) dataSource).queryForList("SELECT label FROM " + table, String.class);
    }
}
