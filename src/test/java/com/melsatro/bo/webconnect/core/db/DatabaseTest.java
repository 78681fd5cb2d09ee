/*
 * Tests the data access classes against a fresh test database for each test. The database is
 * wrapped in EHIOracleDataSource and an injector built from TestAppModule. Setup registers static
 * methods of this class as H2 aliases. The two dbms_application_info procedures record into TAGS
 * what the data source sends for each connection it hands out, and add_tax and row_count serve as
 * stored functions. The tests cover JDBC queries and batches, stored function calls, Hibernate
 * criteria, explicit DBTransaction use and Transactional methods. Results are checked through a
 * separate JdbcTemplate on the raw database.
 */
package com.melsatro.bo.webconnect.core.db;

import static org.junit.jupiter.api.Assertions.*;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.util.NetworkUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.transaction.IllegalTransactionStateException;

public class DatabaseTest {
    /**
     * Filled by the alias methods whenever the database runs them; cleared as the last step of
     * setUp.
     */
    static final List<String> TAGS = new CopyOnWriteArrayList<>();

    public static void setClientInfo(String info) {
        TAGS.add("client:" + info);
    }

    /**
     * Only the module name is recorded; the action argument is ignored.
     */
    public static void setModule(String module, String action) {
        TAGS.add("module:" + module);
    }

    /**
     * Amount plus amount times rate: 100 and 0.1 give 110.0.
     */
    public static BigDecimal addTax(BigDecimal amount, BigDecimal rate) {
        return amount.add(amount.multiply(rate));
    }

    public static int rowCount(Object[] rows) {
        return rows.length;
    }

    public static class LogService {
        HibernateAccess hibernateAccess;
        JDBCAccess jdbcAccess;

        @Inject
        public void setHibernateAccess(HibernateAccess hibernateAccess) {
            this.hibernateAccess = hibernateAccess;
        }

        @Inject
        public void setJdbcAccess(JDBCAccess jdbcAccess) {
            this.jdbcAccess = jdbcAccess;
        }

        /**
         * Writes a log row through Hibernate and a config row through JDBC in one transaction,
         * then throws the given failure, so both writes are undone together.
         */
        @Transactional
        public void save(String actionId, RuntimeException failure) {
            hibernateAccess.persist(log(actionId));
            jdbcAccess.executeSQL("insert into int_action_config values ('test', ?, 1)", actionId);
            if (failure != null)
                throw failure;
        }

        @Transactional
        public void persist(ActionLog log) {
            hibernateAccess.persist(log);
        }
    }

    /**
     * Builds a log with a fixed app name and result and both dates set to now; only the action id
     * changes between calls.
     */
    static ActionLog log(String actionId) {
        ActionLog log = new ActionLog();
        log.setAppName("test");
        log.setActionId(actionId);
        log.setResult("started");
        log.setReceivedDate(new Date());
        log.setExecutedDate(new Date());
        return log;
    }

    DataSource raw;
    JdbcTemplate jdbc;
    Injector injector;

    @BeforeEach
    void setUp() {
        // A new database for every test, so row counts start at zero.
        raw = TestDatabase.create();
        jdbc = new JdbcTemplate(raw);
        // The schema takes the Oracle package name, so calls to
        // dbms_application_info.set_client_info and set_module resolve to the aliases in H2.
        jdbc.execute("create schema dbms_application_info");
        jdbc.execute("create alias dbms_application_info.set_client_info for \"" + DatabaseTest.class.getName() + ".setClientInfo\"");
        jdbc.execute("create alias dbms_application_info.set_module for \"" + DatabaseTest.class.getName() + ".setModule\"");
        jdbc.execute("create alias add_tax for \"" + DatabaseTest.class.getName() + ".addTax\"");
        jdbc.execute("create alias row_count for \"" + DatabaseTest.class.getName() + ".rowCount\"");
        EHIOracleDataSource dataSource = new EHIOracleDataSource();
        dataSource.setDataSource(raw);
        // The injector gets the wrapper, not the raw source, so every connection it hands out is
        // tagged.
        injector = InjectorBuilder.createInjector(new TestAppModule(dataSource));
        TAGS.clear();
    }

    int count(String table) {
        return jdbc.queryForObject("select count(*) from " + table, Integer.class);
    }

    @Test
    void jdbcAccessQueriesUpdatesAndBatchesOnTaggedConnections() throws Exception {
        JDBCAccess access = injector.getInstance(JDBCAccess.class);
        String insert = "insert into int_service_status (int_service_status_id, application_name, service_name, service_type,"
                + " url_pattern, enabled) values (seq_int_service_status_id.nextval, 'test', ?, 'REST', ?, ?)";
        assertEquals(1, access.executeSQL(insert, "orders", "/orders", "Y"));
        // The first connection is tagged with client hostname/IP and module EHI_APP.
        assertEquals(List.of("client:" + NetworkUtils.localHostName() + "/" + NetworkUtils.localIP(), "module:EHI_APP"), TAGS);
        // One update count per parameter row.
        assertArrayEquals(new int[]{1, 1}, access.batchExecute(insert,
                List.of(new Object[]{"users", "/users", "N"}, new Object[]{"items", "/items", "Y"})));

        List<Map<String, Object>> rows = access.findBySQL("select service_name from int_service_status where enabled = ? order by 1", "Y");
        // Column keys in the row maps come back in upper case.
        assertEquals(List.of("items", "orders"), rows.stream().map(row -> row.get("SERVICE_NAME")).toList());
        assertEquals(List.of("/items", "/orders", "/users"),
                access.findBySQL("select url_pattern from int_service_status order by 1", (rs, i) -> rs.getString(1)));
        assertEquals("users", access.findStringBySQL("select service_name from int_service_status where enabled = 'N'"));
        assertEquals(3, access.findIntegerBySQL("select count(*) from int_service_status"));
        // No row gives null rather than an exception.
        assertNull(access.findIntegerBySQL("select 1 from int_service_status where service_name = ?", "none"));
        assertNull(access.findUniqueResultBySQL("select * from int_service_status where 1 = 0", (rs, i) -> "row"));
        // Two matching rows make a single-value query throw.
        assertThrows(IncorrectResultSizeDataAccessException.class,
                () -> access.findStringBySQL("select service_name from int_service_status where enabled = 'Y'"));
        // items and orders are the two enabled rows.
        assertEquals(2, access.executeSQL("update int_service_status set enabled = 'N' where enabled = ?", "Y"));

        // Each query adds two tags, so each call takes a freshly tagged connection.
        int tagged = TAGS.size();
        access.findIntegerBySQL("select 1 from dual");
        assertEquals(tagged + 2, TAGS.size());

        // A new pool over a database without the aliases, so the tagging calls fail inside
        // getConnection.
        JdbcConnectionPool pool = JdbcConnectionPool.create((ConnectionPoolDataSource) TestDatabase.create());
        EHIOracleDataSource untagged = new EHIOracleDataSource();
        untagged.setDataSource(pool);
        assertThrows(SQLException.class, untagged::getConnection);
        assertEquals(0, pool.getActiveConnections(), "a connection whose setup failed goes back to the pool");
    }

    @Test
    void jdbcCallAccessCallsAStoredFunctionWithScalarAndTableParameters() {
        JDBCCallAccess access = injector.getInstance(JDBCCallAccess.class);
        access.jdbcTemplate.setSkipResultsProcessing(true); // H2 also returns a function value as a result set
        BigDecimal taxed = access.execute(call -> call.withFunctionName("ADD_TAX")
                .withoutProcedureColumnMetaDataAccess()
                .declareParameters(new SqlOutParameter("RESULT", Types.DECIMAL), new SqlParameter("AMOUNT", Types.DECIMAL),
                        new SqlParameter("RATE", Types.DECIMAL))
                .executeFunction(BigDecimal.class, new BigDecimal("100"), new BigDecimal("0.1")));
        // compareTo ignores scale, so 110 and 110.0 count as equal.
        assertEquals(0, new BigDecimal("110").compareTo(taxed));

        Integer rows = access.execute(call -> call.withFunctionName("ROW_COUNT")
                .withoutProcedureColumnMetaDataAccess()
                .declareParameters(new SqlOutParameter("RESULT", Types.INTEGER), new SqlParameter("ROWS", Types.ARRAY, "ROWS_T"))
                .executeFunction(Integer.class, new TableSQLParam("ROWS_T", "ROW_T")));
        assertEquals(0, rows);
    }

    @Test
    void hibernateAccessStoresFindsUpdatesAndDeletes() {
        HibernateAccess access = injector.getInstance(HibernateAccess.class);
        // One log for a and three for b.
        for (String id : List.of("a", "b", "b", "b"))
            access.persist(log(id));
        DetachedCriteria byB = DetachedCriteria.forClass(ActionLog.class).add(Restrictions.eq("actionId", "b"));
        // Ordered by id and starting at offset 1 with at most one result, so the page holds the
        // second b row.
        List<ActionLog> page = access.find(byB.addOrder(Order.asc("id")), 1, 1);
        assertEquals(1, page.size());
        ActionLog second = page.get(0);
        // A new criteria is used because addOrder changed byB.
        assertEquals(3, access.<ActionLog>find(DetachedCriteria.forClass(ActionLog.class).add(Restrictions.eq("actionId", "b"))).size());

        second.setResult("success");
        access.update(second);
        // The update is visible through raw JDBC right away.
        assertEquals("success", jdbc.queryForObject("select action_result from int_action_log where int_action_log_id = ?",
                String.class, second.getId()));
        assertEquals("success", access.<ActionLog>get(ActionLog.class, second.getId()).getResult());
        // The rowCount projection gives a Long: 4 rows in total.
        assertEquals(4L, (Long) access.findUniqueResult(DetachedCriteria.forClass(ActionLog.class).setProjection(Projections.rowCount())));
        access.delete(second);
        assertNull(access.get(ActionLog.class, second.getId()));
        // 4 rows minus the deleted one.
        assertEquals(3, count("int_action_log"));
    }

    @Test
    void dbTransactionCommitsOrRollsBack() {
        HibernateAccess access = injector.getInstance(HibernateAccess.class);
        DBTransaction rolledBack = injector.getInstance(DBTransaction.class);
        rolledBack.begin();
        access.persist(log("x"));
        // The uncommitted persist is undone, so no row remains.
        rolledBack.rollback();
        assertEquals(0, count("int_action_log"));

        DBTransaction committed = injector.getInstance(DBTransaction.class);
        committed.begin();
        access.persist(log("y"));
        access.persist(log("z"));
        committed.commit();
        assertEquals(2, count("int_action_log"));
        // begin on a transaction that was already committed throws.
        assertThrows(IllegalTransactionStateException.class, committed::begin);
    }

    @Test
    void transactionalMethodsCommitOnReturnAndRollBackOnFailure() {
        LogService service = injector.getInstance(LogService.class);
        // A normal return commits one row to each table.
        service.save("kept", null);
        assertEquals(1, count("int_action_log"));
        assertEquals(1, count("int_action_config"));
        IllegalStateException failure = new IllegalStateException("undo");
        // The writes are rolled back, and the caller gets the very same exception object.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> service.save("dropped", failure)));
        assertEquals(1, count("int_action_log"));
        assertEquals(1, count("int_action_config"));
        // the insert runs at commit: its failure is what the caller sees
        assertThrows(DataAccessException.class, () -> service.persist(log("x".repeat(51))));
        // The failed commit leaves only the row kept earlier.
        assertEquals(1, count("int_action_log"));
    }
}
