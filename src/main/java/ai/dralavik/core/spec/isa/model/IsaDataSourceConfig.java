/*
 * One named DataSource entry with type, script path and schema. Only dbType and resourcePath have
 * setters, so they can be replaced after loading.
 */
package ai.dralavik.core.spec.isa.model;

/**
 * {@code config.data.source} 的單一 DataSource 定義。
 */
public class IsaDataSourceConfig {

    private String name;

    private String dbType;

    private String resourcePath;

    private String schema;

    public String getName() {
        return name;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getSchema() {
        return schema;
    }
}
