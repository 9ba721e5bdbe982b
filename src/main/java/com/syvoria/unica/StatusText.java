package com.syvoria.unica;

import java.util.Collections;
import java.util.Set;

class StatusText {
	String title;
	String body;
    Set<String> details;

    public StatusText() {
        title = body = "";
        // Collections.emptySet() cannot be modified; assign a new set before adding details.
        details = Collections.emptySet();
    }
}
