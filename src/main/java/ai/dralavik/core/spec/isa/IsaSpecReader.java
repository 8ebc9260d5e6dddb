/*
 * Loads the YAML spec from the context class loader's classpath root into the IsaSpec model tree.
 * A single shared mapper serves every call. A missing file yields an empty spec whose config is
 * null. Read or parse errors are rethrown as IllegalStateException.
 */
package ai.dralavik.core.spec.isa;

import ai.dralavik.core.spec.isa.model.IsaSpec;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 從 classpath 根目錄讀取 {@code isa.yml}。
 *
 * <p>鍵名為 snake_case；其他用途的鍵會被忽略。</p>
 */
public class IsaSpecReader {

    private static final String FILE_NAME = "isa.yml";

    /**
     * Snake_case maps keys such as resource_path and db_type onto resourcePath and dbType. Unknown
     * keys are skipped instead of failing the parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper(new YAMLFactory())
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * 透過 thread context class loader 讀取 {@code isa.yml}；檔案不存在時回傳空的 {@link IsaSpec}。
     *
     * @throws IllegalStateException 如果檔案無法解析
     */
    public IsaSpec read() {
        // Uses the context class loader, so a loader the caller installs first decides which
        // isa.yml is found.
        URL url = Thread.currentThread().getContextClassLoader().getResource(FILE_NAME);
        if (url == null) {
            return new IsaSpec();
        }
        try (InputStream in = url.openStream()) {
            return MAPPER.readValue(in, IsaSpec.class);
        } catch (IOException e) {
            throw new IllegalStateException("無法解析 " + FILE_NAME + ": " + url, e);
        }
    }
}
