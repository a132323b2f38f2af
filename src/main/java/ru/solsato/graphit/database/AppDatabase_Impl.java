/*
 * Concrete database over the single "messages" table. It supplies a fresh open delegate and a
 * table tracker when asked. It declares no auto-migrations or migration specs. It gets the message
 * DAO from a lazy value that wraps a lambda over this database.
 */
package ru.solsato.graphit.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.ClassRefs;
import unnamed.DatabaseLambda;
import unnamed.DatabaseOpenDelegate;
import unnamed.EmptyListValue;
import unnamed.LazyValue;
import unnamed.MessageDao;
import unnamed.OpenDelegate;
import unnamed.TableTracker;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Lazily created DAO for the "messages" table
  public final LazyValue _messageDao = new LazyValue(new DatabaseLambda(0, this));

  @Override
  public final OpenDelegate createOpenDelegate() {
    // A new delegate is created on each call, bound to this database instance.
    return new DatabaseOpenDelegate(this);
  }

  @Override
  public final TableTracker createTableTracker() {
    // Both maps stay empty, so no shadow or view tables are registered and "messages" is the only
    // table passed to the tracker.
    final LinkedHashMap _shadowTables = new LinkedHashMap();
    final LinkedHashMap _viewTables = new LinkedHashMap();
    return new TableTracker(this, _shadowTables, _viewTables, "messages");
  }

  @Override
  public final List createAutoMigrations(final LinkedHashMap p0) {
    // The given map is not read, so the result is always empty.
    return new ArrayList();
  }

  @Override
  public final Set getAutoMigrationSpecs() {
    final LinkedHashSet _hashSet = new LinkedHashSet();
    return _hashSet;
  }

  @Override
  public final LinkedHashMap getRequiredConverters() {
    final LinkedHashMap _map = new LinkedHashMap();
    // MessageDao's class reference is the only key in the map.
    _map.put(ClassRefs.toKClass(MessageDao.class), EmptyListValue.INSTANCE);
    return _map;
  }

  @Override
  public final MessageDao getMessageDao() {
    return (MessageDao) _messageDao.getValue();
  }
}
