package com.welrevik.ciphercore.config;

import java.util.Map;
import java.util.Optional;

/**
 * Reads the settings: the app secret from the Hibernate properties, the migration settings from
 * the JVM system properties, at each call.
 */
public final class WelrevikConfiguration {
    private static final String APP_SECRET = "welrevik.appSecret";
    private static final String MIGRATION_POLICY = "welrevik.migrationPolicy";
    private static final String MIGRATION_LIMIT = "welrevik.migrationLimit";

    private WelrevikConfiguration() {
    }

    /** The app secret, empty when it is absent or blank. */
    public static Optional<String> getAppSecret(Map<?, ?> properties) {
        Object secret = properties.get(APP_SECRET);
        return secret == null || secret.toString().trim().isEmpty() ? Optional.empty() : Optional.of(secret.toString());
    }

    public static MigrationPolicy getMigrationPolicy() {
        return MigrationPolicy.valueOf(System.getProperty(MIGRATION_POLICY, MigrationPolicy.MigrateOnWrite.name()));
    }

    public static int getMigrationLimit() {
        return Integer.getInteger(MIGRATION_LIMIT, 100);
    }
}
