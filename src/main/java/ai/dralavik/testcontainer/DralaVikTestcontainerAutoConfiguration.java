/*
 * Registers the post-processor that builds test DataSource beans, as a static bean method.
 */
package ai.dralavik.testcontainer;

import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * DralaVik Testcontainer 自動配置。
 *
 * <p>透過 {@link TestcontainerDataSourceRegistrar} 註冊 DataSource Bean Definition。</p>
 */
@Configuration
public class DralaVikTestcontainerAutoConfiguration {

    /**
     * Static, so Spring can create the post-processor without first instantiating this
     * configuration class.
     */
    @Bean
    static BeanDefinitionRegistryPostProcessor testcontainerDataSourceRegistrar() {
        return new TestcontainerDataSourceRegistrar();
    }
}
