/*
 * Sets up the example application for the injector. It names the application, loads
 * example.properties, then builds an in-memory H2 database filled by two SQL scripts, a Hibernate
 * session factory over that database, and a transaction manager. Each of these is bound as an
 * instance. The order inside configureApplication matters: the session factory is built on the
 * data source, and the transaction manager is built on the session factory.
 */
package example;

import com.melsatro.bo.webconnect.core.action.config.ActionConfiguration;
import com.melsatro.bo.webconnect.core.platform.AppModule;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextItem;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;

import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Oracle10gDialect;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

public class ExampleAppModule extends AppModule {
    /** The same database as java:comp/env/jdbc/ehi in WEB-INF/jetty-env.xml. */
    static final String DB_URL = "jdbc:h2:mem:ehi;MODE=Oracle;DB_CLOSE_DELAY=-1";

    @Override
    protected void configureApplication() {
        appName("example");
        loadProperties(new ClasspathResource("example.properties"));

        DataSource dataSource = createDataSource();
        bind(DataSource.class).withName("dataSource").toInstance(dataSource);
        SessionFactory sessionFactory = createSessionFactory(dataSource);
        bind(SessionFactory.class).withName("sessionFactory").toInstance(sessionFactory);
        bind(PlatformTransactionManager.class).toInstance(new HibernateTransactionManager(sessionFactory));
        annotatedDBTransaction();
    }

    /** H2 in Oracle mode, filled with the library's schema and the example's table. */
    private DataSource createDataSource() {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(DB_URL);
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        populator.addScript(new ClassPathResource("schema.sql"));
        populator.addScript(new ClassPathResource("example.sql"));
        // Runs the scripts at once, in the order they were added, so example.sql can use tables
        // created by schema.sql. A failing statement throws here and stops configuration.
        DatabasePopulatorUtils.execute(populator, dataSource);
        return dataSource;
    }

    private SessionFactory createSessionFactory(DataSource dataSource) {
        AnnotationSessionFactoryBean factory = new AnnotationSessionFactoryBean();
        factory.setDataSource(dataSource);
        // Only these three entity classes are mapped; any other entity is unknown to this session
        // factory.
        factory.setAnnotatedClasses(new Class<?>[] {ActionLog.class, ActionLogContextItem.class, ActionConfiguration.class});
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", Oracle10gDialect.class.getName());
        factory.setHibernateProperties(properties);
        try {
            // No Spring container manages this bean, so its build step has to be called by hand
            // before getObject can return the factory.
            factory.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalStateException("failed to build the session factory", e);
        }
        return factory.getObject();
    }
}
