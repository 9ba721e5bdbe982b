package com.syvoria.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the message classes and the relay connection.
 */
public class Constants {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
