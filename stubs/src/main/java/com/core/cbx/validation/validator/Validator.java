/* Stand-in for the platform library: the type every validation rule class implements; the generator only checks that a
 * rule's class is one. */
package com.core.cbx.validation.validator;

public interface Validator {
}
