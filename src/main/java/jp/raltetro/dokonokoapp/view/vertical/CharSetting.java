package jp.raltetro.dokonokoapp.view.vertical;

import java.util.HashMap;
import java.util.Map;

/**
 * How a character is drawn in vertical text: rotated by angle degrees about the pen position and
 * moved by (x, y) cells. Characters without a setting are drawn upright where they stand.
 */
public class CharSetting {
    public final float angle;
    public final float x;
    public final float y;

    private static final Map<String, CharSetting> SETTINGS = new HashMap<>();

    static {
        // Marks that run along the line turn a quarter so that they follow the column.
        for (String s : new String[]{"ー", "－", "—", "―", "～", "〜", "…", "‥", "（", "）", "「", "」", "『", "』", "【", "】", "［", "］", "｛", "｝", "〈", "〉", "《", "》", "＜", "＞", "＝", "→", "←",
                "(", ")", "[", "]", "{", "}", "<", ">", "-", "=", "~", ":", ";"}) {
            put(s, 90, -0.85f, -0.2f);
        }
        // Commas and full stops sit in the upper right of their cell.
        for (String s : new String[]{"、", "。", "，", "．", ",", "."}) {
            put(s, 0, 0.6f, -0.6f);
        }
        // Small kana move a little up and right.
        for (String s : new String[]{"ぁ", "ぃ", "ぅ", "ぇ", "ぉ", "っ", "ゃ", "ゅ", "ょ", "ゎ", "ァ", "ィ", "ゥ", "ェ", "ォ", "ッ", "ャ", "ュ", "ョ", "ヮ", "ヵ", "ヶ"}) {
            put(s, 0, 0.1f, -0.1f);
        }
    }

    private CharSetting(float angle, float x, float y) {
        this.angle = angle;
        this.x = x;
        this.y = y;
    }

    private static void put(String s, float angle, float x, float y) {
        SETTINGS.put(s, new CharSetting(angle, x, y));
    }

    /** The setting of a one-character string, or null when it is drawn as it is. */
    public static CharSetting getSetting(String s) {
        return SETTINGS.get(s);
    }
}
