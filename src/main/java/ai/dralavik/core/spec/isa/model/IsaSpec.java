/*
 * Root of the parsed spec; config stays null when that section is absent.
 */
package ai.dralavik.core.spec.isa.model;

/**
 * {@code isa.yml} 的根節點。
 */
public class IsaSpec {

    private IsaConfig config;

    public IsaConfig getConfig() {
        return config;
    }
}
