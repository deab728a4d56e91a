/*
 * Guice bindings for out-of-office: the schema name "outOfOffice" and the string "/oof" as
 * qualified constants, and the SAX handler. The handler has no scope, so each injection gets a new
 * instance.
 */
package dk.melvania.dme.module;

import com.google.inject.AbstractModule;

import dk.melvania.dme.android.outofoffice.OOF;
import dk.melvania.dme.android.outofoffice.OOFSchema;
import dk.melvania.dme.android.outofoffice.xml.OutOfOfficeSaxHandler;
import dk.melvania.dme.data.DmeSaxHandler;

public class OutOfOfficeModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(String.class).annotatedWith(OOFSchema.class).toInstance("outOfOffice");
        bind(String.class).annotatedWith(OOF.class).toInstance("/oof");
        bind(DmeSaxHandler.class).annotatedWith(OOF.class).to(OutOfOfficeSaxHandler.class);
    }
}
