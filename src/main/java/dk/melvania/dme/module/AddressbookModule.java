/*
 * Guice bindings for the address book: the router, the DmeAddressbook provider and its content
 * observer, and a platform contact accessor. The NativeAddressbook provider is chosen from the
 * type of accessor injected, so both choices follow the same SDK level check.
 */
package dk.melvania.dme.module;

import android.database.ContentObserver;
import android.os.Build;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import dk.melvania.dme.addressbook.AddressbookProvider;
import dk.melvania.dme.addressbook.AddressbookRouter;
import dk.melvania.dme.addressbook.DmeAddressbook;
import dk.melvania.dme.addressbook.NativeAddressbook;
import dk.melvania.dme.addressbook.impl.AddressbookRouterImpl;
import dk.melvania.dme.android.addressbook20.AddressbookProviderAndroid;
import dk.melvania.dme.android.contacts.ContactAccessor;
import dk.melvania.dme.android.contacts.ContactAccessorNewApi;
import dk.melvania.dme.android.contacts.ContactAccessorOldApi;
import dk.melvania.dme.android.provider.SecureContactsProvider;
import dk.melvania.dme.android.provider.database.DmeContactsObserver;

public class AddressbookModule implements com.google.inject.Module {
    @Override
    public void configure(Binder binder) {
        // This binding has no scope, so each injection gets a new router.
        binder.bind(AddressbookRouter.class).to(AddressbookRouterImpl.class);

        binder.bind(AddressbookProvider.class).annotatedWith(DmeAddressbook.class).to(SecureContactsProvider.class).in(Singleton.class);
        // This binding has no scope, so each injection creates a new observer, unlike the
        // singleton provider above.
        binder.bind(ContentObserver.class).annotatedWith(DmeAddressbook.class).to(DmeContactsObserver.class);
    }

    @Provides
    @Singleton
    ContactAccessor provideContactAccessor() {
        // ECLAIR is API level 5; devices at or above it get the accessor for the newer contacts
        // API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            return new ContactAccessorNewApi();
        return new ContactAccessorOldApi();
    }

    @Provides
    @Singleton
    @NativeAddressbook
    AddressbookProvider provideAddressbookProvider(ContactAccessor accessor) {
        // A new-API accessor pairs with the addressbook20 provider, and any other accessor with
        // the addressbook15 one.
        if (accessor instanceof ContactAccessorNewApi)
            return new AddressbookProviderAndroid();
        return new dk.melvania.dme.android.addressbook15.AddressbookProviderAndroid();
    }
}
