package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

public class SettingsHolder {

    String value;
    String label;
    Set<String> keys;

    /**
     * A fresh instance has empty strings and an empty, immutable key set, never null.
     */
    SettingsHolder() {
        value = "";
        label = "";
        keys = Collections.emptySet();
    }
}
