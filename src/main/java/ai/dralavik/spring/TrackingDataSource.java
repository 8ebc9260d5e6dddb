/*
 * A Spring DelegatingDataSource that forwards each call to the wrapped pool. The constructor is
 * private, so instances come only from wrap.
 */
package ai.dralavik.spring;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * 包裝連線池的 DataSource，所有呼叫都交給被包裝的 DataSource。
 */
public class TrackingDataSource extends DelegatingDataSource {

    private TrackingDataSource(DataSource target) {
        super(target);
    }

    /** 包裝指定的 DataSource。 */
    public static DataSource wrap(DataSource dataSource) {
        return new TrackingDataSource(dataSource);
    }
}
