/*
 * A Guice binding annotation, kept at runtime and allowed on fields, parameters and methods, used
 * to select a specific injected binding.
 */
package dk.melvania.dme.addressbook;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD}) @Retention(RetentionPolicy.RUNTIME)
public @interface DmeAddressbook {

}
