/*
 * A serializable holder of a name, a type and a set of strings. The constructor starts these
 * empty, using the immutable Collections.emptySet, so adding to values fails until the set is
 * replaced.
 */
package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

public class SettingsHolder implements java.io.Serializable {

    String name;
    String type;
    Set<String> values;

    SettingsHolder() {
        name = "";
        type = "";
        values = Collections.emptySet();
    }
}
