/*
 * Hooks into Hibernate to encrypt entity fields before they are written and decrypt them after
 * they are loaded or written, using an encryptor built from the session factory properties. The
 * integrate step creates the encryptor and registers this same object for five entity events, but
 * only when an app secret is configured. Pre-insert and pre-update encrypt the entity and copy its
 * values into the event state. Post-load, post-insert and post-update decrypt the entity in place
 * and, in most cases, sync Hibernate's loaded state so the plaintext is not flushed as a change.
 */
package com.welrevik.cipherdb.hibernate;

import com.welrevik.ciphercore.config.WelrevikConfiguration;
import com.welrevik.ciphercore.config.MigrationPolicy;
import com.welrevik.ciphercore.crypto.EncryptorResult;
import com.welrevik.ciphercore.crypto.ObjectEncryptor;
import com.welrevik.ciphercore.errorhandling.CipherCoreException;
import com.welrevik.commons.WelrevikMessages;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.PersistenceContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.AbstractEvent;
import org.hibernate.event.spi.AbstractPreDatabaseOperationEvent;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hibernate Integrator implementation for CipherDB
 */
@SuppressWarnings("Duplicates")
public class CipherDbHibernate5Ext implements Integrator,
        PostLoadEventListener,
        PreUpdateEventListener, PreInsertEventListener,
        PostUpdateEventListener, PostInsertEventListener, WelrevikMessages {
    private static final long serialVersionUID = 4571315026046850438L;

    private static final Logger LOG = LoggerFactory.getLogger(CipherDbHibernate5Ext.class);
    /**
     * Empty until integrate finds an app secret; both helper methods below depend on it being set.
     */
    private transient Optional<ObjectEncryptor> encryptor = Optional.empty();
    /**
     * Counts read-migrated loads left dirty for rewrite, shared by every session this instance
     * listens to.
     */
    private final AtomicInteger migrationCount = new AtomicInteger();

    /**
     * Passed to the encryptor constructor together with the factory properties.
     */
    private static final String PRODUCT_NAME = "CipherDB";

    @Override
    public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
        // Without a secret no listeners are registered, so entities are read and written
        // unchanged.
        if (!WelrevikConfiguration.getAppSecret(sessionFactory.getProperties()).isPresent()) {
            LOG.warn("starting insecure db session");
            return;
        }

        encryptor = Optional.of(new ObjectEncryptor(sessionFactory.getProperties(), PRODUCT_NAME));
        final EventListenerRegistry eventListenerRegistry = serviceRegistry.getService(EventListenerRegistry.class);
        // Prepending puts these callbacks ahead of any listeners already registered for the same
        // event types.
        eventListenerRegistry.prependListeners(EventType.POST_LOAD, this);
        eventListenerRegistry.prependListeners(EventType.PRE_UPDATE, this);
        eventListenerRegistry.prependListeners(EventType.PRE_INSERT, this);
        eventListenerRegistry.prependListeners(EventType.POST_UPDATE, this);
        eventListenerRegistry.prependListeners(EventType.POST_INSERT, this);
    }

    @Override
    public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
        // Closes only an encryptor that integrate actually created.
        encryptor.ifPresent(ObjectEncryptor::close);
    }

    private void encryptEntity(Object entity) {
        // Listeners are registered only after the encryptor is set, so this exception only covers
        // calls that bypass integrate.
        encryptor.orElseThrow(() -> new CipherCoreException("Encryptor is missing. Please contact support@vendor.example")).encryptObject(entity);
    }

    private EncryptorResult<Object, Collection<EncryptorResult<Object, Object>>> decryptEntity(Object entity) {
        return encryptor.orElseThrow(() -> new CipherCoreException("Encryptor is missing. Please contact support@vendor.example")).decryptObject(entity);
    }

    private void resetDirty(Object entity, AbstractEvent event) {
        final EventSource session = event.getSession();
        PersistenceContext persistenceContext = session.getPersistenceContext();
        // The entity must already be tracked by this session's persistence context, because its
        // entry supplies the persister and loaded state.
        EntityEntry entry = persistenceContext.getEntry(entity);
        final EntityPersister persister = entry.getPersister();
        final Object[] currentValues = persister.getPropertyValues(entity);
        final Object[] loadedState = entry.getLoadedState();
        // With no loaded state there is no snapshot for the dirty check to compare, so nothing is
        // copied.
        if (loadedState != null) {
            // Overwriting the snapshot with the current values makes the next dirty check treat
            // every property as unchanged.
            System.arraycopy(currentValues, 0, loadedState, 0, currentValues.length);
        }
    }

    @Override
    public void onPostLoad(PostLoadEvent event) {
        LOG.trace("onPostLoad: {}", event);
        final Object entity = event.getEntity();
        // The returned result reports whether the stored value needed read migration.
        final EncryptorResult<Object, Collection<EncryptorResult<Object, Object>>> decryptResult = decryptEntity(entity);
        // A read-migrated entity is left dirty only under MigrateOnWrite and below the migration
        // limit, so the next flush writes it back re-encrypted. Every other load takes the reset
        // branch.
        // The counter is checked and incremented in one atomic step, so concurrent loads cannot pass the limit.
        final int migrationLimit = WelrevikConfiguration.getMigrationLimit();
        // Example with a limit of 2: the first two migrated loads see 0 and 1 and stay dirty,
        // while the third sees 2, the counter stays at 2, and that entity is reset.
        if (decryptResult.isReadMigrated() && WelrevikConfiguration.getMigrationPolicy() == MigrationPolicy.MigrateOnWrite && migrationCount.getAndUpdate(count -> count < migrationLimit ? count + 1 : count) < migrationLimit) {
            // counted by getAndUpdate; the entity stays dirty
        } else {
            // Reset dirty tracking so the decrypted values are not seen as changes to be written back
            resetDirty(event.getEntity(), event);
        }
    }

    @Override
    public boolean onPreInsert(PreInsertEvent event) {
        LOG.trace("onPreInsert: {}", event);
        final Object[] state = event.getState();
        // Insert and update share one path because both pass the outgoing column values as a state
        // array.
        return encryptOutgoingValues(event, state);
    }

    @Override
    public boolean onPreUpdate(PreUpdateEvent event) {
        LOG.trace("onPreUpdate: {}", event);
        final Object[] state = event.getState();
        return encryptOutgoingValues(event, state);
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        LOG.trace("onPostInsert: {}", event);
        final Object entity = event.getEntity();
        // Everything that DB needed to just be overwritten with decrypted values
        // When hibernate sees the dirty entity, it'll do another write (back to encrypted values)
        decryptEntity(entity);
        // Post-insert and post-update are followed by a reset, so the entity holds plaintext
        // without being seen as modified.
        resetDirty(entity, event);
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        LOG.trace("onPostUpdate: {}", event);
        final Object entity = event.getEntity();
        // Everything that DB needed to just be overwritten with decrypted values
        // When hibernate sees the dirty entity, it'll do another write (back to encrypted values)
        decryptEntity(entity);
        resetDirty(entity, event);
    }

    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        // These listeners need no callback after the transaction commits.
        return false;
    }

    private boolean encryptOutgoingValues(AbstractPreDatabaseOperationEvent event, Object[] state) {
        final Object entity = event.getEntity();
        final EntityPersister persister = event.getPersister();
        // Encrypting the entity itself, and not only the state, lets the persister read back the
        // ciphertext values.
        encryptEntity(entity);
        final Object[] encryptedValues = persister.getPropertyValues(entity);
        // The state array holds the values that Hibernate writes, so changes made only to the
        // entity would not reach the database.
        System.arraycopy(encryptedValues, 0, state, 0, encryptedValues.length);
        // Returning true would cancel the insert or update.
        return false; // do not veto the operation
    }
}
