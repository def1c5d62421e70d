package kd.bos.dataentity.resource;

/**
 * Stand-in for the hosting platform's resource manager: it holds no translations, so the given
 * text is the text of every locale.
 */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
