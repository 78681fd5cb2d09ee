package com.melsatro.bo.webconnect.core.support;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.Oracle10gDialect;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.orm.hibernate3.annotation.AnnotationSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

import com.melsatro.bo.webconnect.core.action.config.ActionConfiguration;
import com.melsatro.bo.webconnect.core.platform.AppModule;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextItem;

/**
 * An application module as a user writes one: app name, the "dataSource" and "sessionFactory"
 * over a test database, a transaction manager and annotated transactions. Subclasses add their
 * own bindings in configureTest.
 */
public class TestAppModule extends AppModule {
    public final DataSource dataSource;

    public TestAppModule(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    protected final void configureApplication() {
        appName("test");
        bind(DataSource.class).withName("dataSource").toInstance(dataSource);
        SessionFactory sessionFactory = sessionFactory(dataSource);
        bind(SessionFactory.class).withName("sessionFactory").toInstance(sessionFactory);
        bind(PlatformTransactionManager.class).toInstance(new HibernateTransactionManager(sessionFactory));
        annotatedDBTransaction();
        configureTest();
    }

    protected void configureTest() {
    }

    static SessionFactory sessionFactory(DataSource dataSource) {
        AnnotationSessionFactoryBean factory = new AnnotationSessionFactoryBean();
        factory.setDataSource(dataSource);
        factory.setAnnotatedClasses(new Class<?>[]{ActionLog.class, ActionLogContextItem.class, ActionConfiguration.class});
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", Oracle10gDialect.class.getName());
        factory.setHibernateProperties(properties);
        try {
            factory.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return factory.getObject();
    }
}
