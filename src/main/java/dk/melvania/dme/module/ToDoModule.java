/*
 * Guice bindings for to-do items: the provider, the schema name "pim_sync", the suffix "/pim", the
 * sync settings, the SAX handler and the database adapter, most of them marked with the DmeToDo
 * qualifier.
 */
package dk.melvania.dme.module;

import com.google.inject.Binder;
import com.google.inject.Singleton;

import dk.melvania.dme.android.core.data.provider.database.DatabaseAdapter;
import dk.melvania.dme.android.todo.DmeToDo;
import dk.melvania.dme.android.todo.DmeToDoSchema;
import dk.melvania.dme.android.todo.ToDoProvider;
import dk.melvania.dme.android.todo.ToDoProviderImpl;
import dk.melvania.dme.android.todo.ToDoSaxHandler;
import dk.melvania.dme.android.todo.provider.database.ToDoDatabaseAdapter;
import dk.melvania.dme.android.todo.sync.DmeToDoUrlSuffix;
import dk.melvania.dme.android.todo.sync.ToDoSyncSettings;
import dk.melvania.dme.data.DmeSaxHandler;
import dk.melvania.dme.data.DmeSyncSettings;

public class ToDoModule implements com.google.inject.Module {
    @Override
    public void configure(Binder binder) {
        // The provider and the sync settings are singletons, so every injection shares one
        // instance.
        binder.bind(ToDoProvider.class).to(ToDoProviderImpl.class).in(Singleton.class);
        binder.bind(String.class).annotatedWith(DmeToDoSchema.class).toInstance("pim_sync");
        binder.bind(String.class).annotatedWith(DmeToDoUrlSuffix.class).toInstance("/pim");
        binder.bind(DmeSyncSettings.class).annotatedWith(DmeToDo.class).to(ToDoSyncSettings.class).in(Singleton.class);
        // The SAX handler and the database adapter have no scope, so each injection creates a new
        // instance.
        binder.bind(DmeSaxHandler.class).annotatedWith(DmeToDo.class).to(ToDoSaxHandler.class);
        binder.bind(DatabaseAdapter.class).annotatedWith(DmeToDo.class).to(ToDoDatabaseAdapter.class);
    }
}
