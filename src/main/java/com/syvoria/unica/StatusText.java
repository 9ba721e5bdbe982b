package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

class StatusText implements java.io.Serializable {
	String name;
	String type;
    Set<String> values;

    public StatusText() {
        name = type = "";
        // Collections.emptySet() cannot be modified; assign a new set before adding values.
        values = Collections.emptySet();
    }
}
