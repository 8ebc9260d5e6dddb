package ai.dralavik.core.spec.isa.model;

/**
 * {@code isa.yml} 的 {@code config} 區段。
 */
public class IsaConfig {

    /**
     * This is null when isa.yml has no config section, so callers must check it.
     */
    private IsaDataConfig data;

    public IsaDataConfig getData() {
        return data;
    }
}
