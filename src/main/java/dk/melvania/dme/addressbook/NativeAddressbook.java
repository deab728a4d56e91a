/*
 * Marks the Addressbook binding Guice should inject where it appears on a field, parameter or
 * method; runtime retention lets Guice read it.
 */
package dk.melvania.dme.addressbook;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD }) @Retention(RetentionPolicy.RUNTIME)
public @interface NativeAddressbook {

}
