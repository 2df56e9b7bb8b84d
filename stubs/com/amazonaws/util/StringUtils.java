// Stand-in for the AWS SDK's com.amazonaws.util.StringUtils (the UTF8 charset the code uses).
package com.amazonaws.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtils {
    public static final Charset UTF8 = StandardCharsets.UTF_8;
}
