/*
 * Abstract database that exposes a message DAO, a shared instance slot and a companion object.
 */
package ru.solsato.graphit.database;

import unnamed.BaseDatabase;
import unnamed.MessageDao;
import unnamed.SharedCompanion;

public abstract class AppDatabase extends BaseDatabase {

    /**
     * Volatile, so a write from one thread is visible to reads on other threads.
     */
    public static volatile AppDatabase instance;
    public static final SharedCompanion companion = new SharedCompanion(17);

    public abstract MessageDao getMessageDao();
}
