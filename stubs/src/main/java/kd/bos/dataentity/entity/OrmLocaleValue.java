package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Locale;

/**
 * Stand-in for the hosting platform's multilingual text: the texts by locale name, e.g. zh_CN.
 */
public class OrmLocaleValue extends HashMap<String, String> {
    public String getLocaleValue() {
        return get(Locale.getDefault().toString());
    }
}
