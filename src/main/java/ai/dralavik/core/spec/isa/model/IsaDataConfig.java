/*
 * The config.data section: DataSource entries, a permission mode and a reuse flag. Getters return
 * null for absent keys, and isReuse defaults to false.
 */
package ai.dralavik.core.spec.isa.model;

import java.util.List;

/**
 * {@code config.data} 區段：DataSource 定義、權限模式與容器重用。
 */
public class IsaDataConfig {

    private List<IsaDataSourceConfig> source;

    private String permission;

    private boolean reuse;

    public List<IsaDataSourceConfig> getSource() {
        return source;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isReuse() {
        return reuse;
    }
}
