/*
 * Builds a Hibernate SessionFactory over an in-memory H2 database with the Customer entity, then
 * checks each result twice: through Hibernate sessions, and through plain JDBC on the same URL,
 * which shows the stored column values. The helpers factory, save and load drive Hibernate, while
 * jdbc and raw bypass it so that ciphertext and plaintext columns can be told apart. Each test
 * builds its own factory, and tearDown closes it. The migration settings are system properties
 * that are read at each call, so a test can change them after the factory exists.
 */
package com.welrevik.cipherdb.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welrevik.ciphercore.crypto.ObjectEncryptor;
import com.welrevik.ciphercore.errorhandling.CipherCoreException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.integrator.spi.IntegratorService;
import org.junit.After;
import org.junit.Test;

/**
 * Runs in 001_hibernate against Hibernate 4.3, and in 002_hibernate, whose pom points its test
 * sources here, against Hibernate 5: each time through the integrator that the module registers.
 */
public class CipherDbHibernateExtTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
     * separate JDBC connections see the tables that the factory created.
     */
    private static final String URL = "jdbc:h2:mem:cipherdb;DB_CLOSE_DELAY=-1";

    private SessionFactory factory;

    @After
    public void tearDown() {
        // System properties are JVM-wide, so clearing them keeps one test's migration settings
        // from leaking into the next test.
        System.clearProperty("welrevik.migrationPolicy");
        System.clearProperty("welrevik.migrationLimit");
        factory.close();
    }

    private void factory(String appSecret) {
        Configuration configuration = new Configuration().addAnnotatedClass(Customer.class)
                .setProperty("hibernate.connection.url", URL)
                .setProperty("hibernate.hbm2ddl.auto", "create-drop");
        // A null secret leaves the property unset, which is one of the two no-secret cases that
        // withoutAppSecretStoresAsIs checks.
        if (appSecret != null) {
            configuration.setProperty("welrevik.appSecret", appSecret);
        }
        factory = configuration.buildSessionFactory();
    }

    private Long save(Customer customer) {
        Session session = factory.openSession();
        session.beginTransaction();
        session.save(customer);
        session.getTransaction().commit();
        session.close();
        // The id is filled in by @GeneratedValue during save, so it can be read from the entity
        // once the commit is done.
        return customer.id;
    }

    private Customer load(Long id, String newName) {
        Session session = factory.openSession();
        session.beginTransaction();
        Customer customer = (Customer) session.get(Customer.class, id);
        // Changing the name inside the transaction makes the entity dirty, so the commit flushes
        // an update for it.
        if (newName != null) {
            customer.name = newName;
        }
        session.getTransaction().commit();
        session.close();
        return customer;
    }

    /** Runs the SQL with JDBC; for a query, returns the first row's first three columns. */
    private static String[] jdbc(String sql, Object... parameters) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL);
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            // execute returns false for an update, and the helper then returns null instead of
            // reading a result.
            if (!statement.execute()) {
                return null;
            }
            ResultSet row = statement.getResultSet();
            // The result of next is not checked, so the select must match an existing row.
            row.next();
            return new String[] {row.getString(1), row.getString(2), row.getString(3)};
        }
    }

    private static String[] raw(Long id) throws SQLException {
        return jdbc("select name, email, city from Customer where id = ?", id);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void encryptsOnWriteDecryptsOnLoadAndClosesWithTheFactory() throws Exception {
        factory("app secret");
        Customer ann = new Customer("Ann", "ann@example.org", "Oslo");
        Long first = save(ann);
        Long second = save(new Customer("Bob", "bob@example.org", "Bergen"));
        // The caller's entity still holds plaintext after the insert, even though the row holds
        // ciphertext.
        assertEquals("Ann", ann.name);
        String[] stored = raw(first);
        assertTrue(stored[0].startsWith("CipherDB:") && stored[1].startsWith("CipherDB:"));
        // city has no @Encrypted annotation, so it is stored exactly as given.
        assertEquals("Oslo", stored[2]);

        assertEquals("ann@example.org", load(first, null).email);
        assertEquals("Bob", load(second, null).name);
        // Loading alone leaves the row byte-for-byte unchanged, so decrypting on load does not
        // make the entity dirty.
        assertArrayEquals(stored, raw(first));

        Session session = factory.openSession();
        session.beginTransaction();
        ((Customer) session.get(Customer.class, first)).name = "Anne";
        session.getTransaction().commit();
        String updated = raw(first)[0];
        // A changed name is re-encrypted with a fresh random IV, so the stored value differs from
        // the old one.
        assertTrue(updated.startsWith("CipherDB:") && !updated.equals(stored[0]));
        session.beginTransaction();
        session.getTransaction().commit(); // a later flush finds nothing to write
        session.close();
        assertEquals(updated, raw(first)[0]);
        assertEquals("Anne", load(first, null).name);

        // Reflection reads the private field named encryptor, which holds an Optional of
        // ObjectEncryptor, from each integrator whose class is in the com.welrevik package.
        List<ObjectEncryptor> encryptors = new ArrayList<>();
        for (Integrator integrator : ((SessionFactoryImplementor) factory).getServiceRegistry()
                .getService(IntegratorService.class).getIntegrators()) {
            if (integrator.getClass().getName().startsWith("com.welrevik")) {
                Field field = integrator.getClass().getDeclaredField("encryptor");
                field.setAccessible(true);
                encryptors.add(((Optional<ObjectEncryptor>) field.get(integrator)).get());
            }
        }
        factory.close();
        // Closing the factory is expected to close its encryptor as well; the wiped key then makes
        // any later encryption throw.
        assertThrows(CipherCoreException.class, () -> encryptors.get(0).encryptObject(ann));
    }

    @Test
    public void withoutAppSecretStoresAsIs() throws SQLException {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger("com.welrevik.cipherdb");
        logger.addHandler(handler);
        // A missing secret and a blank one both count as absent, because getAppSecret trims the
        // value before it checks for emptiness.
        for (String appSecret : new String[] {null, " "}) {
            factory(appSecret);
            // StreamHandler buffers its output, so it has to be flushed before the captured log
            // can be read.
            handler.flush();
            assertTrue(log.toString().contains("starting insecure db session"));
            // Resetting the buffer makes the second pass check for its own log message rather than
            // the first pass's.
            log.reset();
            Long id = save(new Customer("Ann", "ann@example.org", "Oslo"));
            assertArrayEquals(new String[] {"Ann", "ann@example.org", "Oslo"}, raw(id));
            assertEquals("ann@example.org", load(id, null).email);
            factory.close();
        }
        logger.removeHandler(handler);
    }

    @Test
    public void migratesPlaintextColumnsUpToTheLimit() throws SQLException {
        factory("app secret");
        // Each of these rows keeps an encrypted name, but JDBC overwrites its email with
        // plaintext, so one row mixes both forms.
        Long[] mixed = new Long[3];
        for (int i = 0; i < mixed.length; i++) {
            mixed[i] = save(new Customer("Ann", "ann@example.org", "Oslo"));
            jdbc("update Customer set email = ? where id = ?", "ann@example.org", mixed[i]);
        }
        Long plain = save(new Customer("Bob", "bob@example.org", "Bergen"));
        // This row has plaintext in both annotated columns.
        jdbc("update Customer set name = ?, email = ? where id = ?", "Bob", "bob@example.org", plain);

        // Under None, a read returns the plaintext and the commit leaves the column unwritten.
        System.setProperty("welrevik.migrationPolicy", "None");
        assertEquals("ann@example.org", load(mixed[0], null).email);
        assertEquals("ann@example.org", raw(mixed[0])[1]);
        assertEquals("Bob", load(plain, null).name);

        System.clearProperty("welrevik.migrationPolicy");
        // With a limit of 1, the test expects one read-migrated row to be written back encrypted,
        // while the next row read keeps its plaintext email.
        System.setProperty("welrevik.migrationLimit", "1");
        assertEquals("ann@example.org", load(mixed[1], null).email);
        assertTrue(raw(mixed[1])[1].startsWith("CipherDB:"));
        assertEquals("Ann", load(mixed[2], null).name);
        assertEquals("ann@example.org", raw(mixed[2])[1]);
    }
}
