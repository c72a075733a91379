package com.welrevik.cipherdb.hibernate;

import com.welrevik.ciphercore.config.WelrevikConfiguration;
import com.welrevik.ciphercore.config.MigrationPolicy;
import com.welrevik.ciphercore.crypto.EncryptorResult;
import com.welrevik.ciphercore.crypto.ObjectEncryptor;
import com.welrevik.ciphercore.errorhandling.CipherCoreException;
import com.welrevik.commons.WelrevikMessages;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.PersistenceContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.AbstractEvent;
import org.hibernate.event.spi.AbstractPreDatabaseOperationEvent;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.metamodel.source.MetadataImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherDbHibernate4Ext implements Integrator,
		PostLoadEventListener,
		PreUpdateEventListener,
		PreInsertEventListener,
		PostUpdateEventListener,
		WelrevikMessages {

	private static final long serialVersionUID = 675071188036589789L;

	private static final Logger LOG = LoggerFactory.getLogger(CipherDbHibernate4Ext.class);

	private transient Optional<ObjectEncryptor> encryptor = Optional.empty();
	private final AtomicInteger migrationCount = new AtomicInteger();	
	private static final String PRODUCT_NAME = "CipherDB";
	
	@Override
	public void integrate(Configuration configuration, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		// Without an app secret no listeners are registered and the encryptor stays empty, so
		// entities are stored as they are.
		if (!WelrevikConfiguration.getAppSecret(configuration.getProperties()).isPresent()) {
			LOG.warn("starting insecure db session");
			return; // allow db session without an app secret
		}
			
		encryptor = Optional.of(new ObjectEncryptor(configuration.getProperties(), PRODUCT_NAME));
		EventListenerRegistry eventListenerRegistry = serviceRegistry.getService(EventListenerRegistry.class);
		// Prepending runs these listeners before others of the same event type.
		eventListenerRegistry.prependListeners(EventType.POST_LOAD, this);
		eventListenerRegistry.prependListeners(EventType.PRE_UPDATE, this);
		eventListenerRegistry.prependListeners(EventType.PRE_INSERT, this);
		eventListenerRegistry.prependListeners(EventType.POST_UPDATE, this);
	}


	@Override
	public void integrate(MetadataImplementor metadata,
			SessionFactoryImplementor sessionFactory,
			SessionFactoryServiceRegistry serviceRegistry) {
		throw new UnsupportedOperationException("Please report this use-case to Examplecorp. Please contact support@examplecorp.example");
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactory,
			SessionFactoryServiceRegistry serviceRegistry) {
		this.encryptor.ifPresent(encryptor -> {
			encryptor.close();
		});
		
	}
	
	private void encryptEntity(Object entity) {
		this.encryptor.orElseThrow(()-> new CipherCoreException("Encryptor is missing. Please contact support@examplecorp.example")).encryptObject(entity);
	}
	
	private EncryptorResult<Object, Collection<EncryptorResult<Object, Object>>> decryptEntity(Object entity) {
		return this.encryptor.orElseThrow(()-> new CipherCoreException("Encryptor is missing. Please contact support@examplecorp.example")).decryptObject(entity);
	}
	

	/**
	 * Replaces the entry's private loaded snapshot with the entity's current property values, so
	 * Hibernate's dirty check sees no change and issues no UPDATE for values that only changed
	 * through decryption or re-decryption.
	 */
	@SuppressWarnings("unchecked")
	private void resetDirty(Object entity, AbstractEvent event) {
		EventSource session = event.getSession();
        PersistenceContext persistenceContext = session.getPersistenceContext();
        EntityEntry entry = persistenceContext.getEntry(entity);
		try {
			EntityPersister persister = entry.getPersister();
			Object[] currentValues = persister.getPropertyValues(entity);
			// overwrite the private loaded state so Hibernate sees the current values as unchanged
	        Field loadedStateField = EntityEntry.class.getDeclaredField("loadedState");
	        // The field is private, so access must be forced. Reflection failures are rethrown as
	        // CipherCoreException.
	        loadedStateField.setAccessible(true);
	        loadedStateField.set(entry, currentValues);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			throw new CipherCoreException("error resetting dirty state", e); // rethrow exception
		}
	}
    
    
    /**
     * If a field is unencrypted, this is where we can 'migrate' it to encrypted state
     */
    public void onPostLoad(PostLoadEvent event) {
    	LOG.trace("onPostLoad: {}", event);
    	Object entity = event.getEntity();
    	EncryptorResult<Object, Collection<EncryptorResult<Object, Object>>> decryptResult = decryptEntity(entity);
    	// A read-migrated entity is left dirty, so the next flush writes it back encrypted, but
    	// only under MigrateOnWrite and while the counter is under the limit. With a limit of 100,
    	// the first 100 such loads for this integrator are left dirty and later ones are reset.
    	// The counter is checked and incremented in one atomic step, so concurrent loads cannot pass the limit.
    	int migrationLimit = WelrevikConfiguration.getMigrationLimit();
    	if(decryptResult.isReadMigrated() &&
    			WelrevikConfiguration.getMigrationPolicy() == MigrationPolicy.MigrateOnWrite &&
    			migrationCount.getAndUpdate(count -> count < migrationLimit ? count + 1 : count) < migrationLimit) {
    		// counted by getAndUpdate; the entity stays dirty
    	} else {
    		resetDirty(event.getEntity(), event);
    	}
    	
    }
    
    

    /**
     * Perform operations required for pre-INSERT handling.
     *
     * @param event The event
     *
     * @return {@code true} to veto the INSERT; {@code false} otherwise.
     */
    public boolean onPreInsert(PreInsertEvent event) {
    	LOG.trace("onPreInsert: {}", event);
    	Object[] state = event.getState();
        return encryptOutgoingValues(event, state);
    }

    /**
     * Perform operations required for pre-UPDATE handling.
     *
     * @param event The event
     *
     * @return {@code true} to veto the UPDATE; {@code false} otherwise.
     */
    public boolean onPreUpdate(PreUpdateEvent event) {
    	LOG.trace("onPreUpdate: {}", event);
    	Object[] state = event.getState();
    	return encryptOutgoingValues(event, state);
    }

    /**
     * Hibernate stores the written, encrypted state as the entry's snapshot after the UPDATE, so the
     * snapshot is reset to the decrypted entity here, or every later flush would write it again.
     */
    public void onPostUpdate(PostUpdateEvent event) {
    	LOG.trace("onPostUpdate: {}", event);
    	resetDirty(event.getEntity(), event);
    }

    public boolean requiresPostCommitHanding(EntityPersister persister) {
    	return false;
    }

	private boolean encryptOutgoingValues(AbstractPreDatabaseOperationEvent event, Object[] state) {
		Object entity = event.getEntity();
    	EntityPersister persister = event.getPersister();
		// The entity is encrypted in place and its values are then copied into the event state,
		// because Hibernate writes the state array rather than reading the entity again.
		encryptEntity(entity);
    	Object[] currentValues = persister.getPropertyValues(entity);
    	// This copies into the existing array instead of replacing it, since Hibernate keeps its
    	// own reference to the state array.
    	System.arraycopy(currentValues, 0, state, 0, currentValues.length);
    	// now restore the entity in memory to its decrypted state
    	decryptEntity(entity);
    	resetDirty(entity, event);
		// The write is never vetoed.
		return false;
	}
}
