/*
 * Jpn texts in the same slots as the Eng table, with the same null gaps at 5 to 9 and 12 to 19.
 */
package kr.co.elnerix.sdk.strings;

/**
 * Jpn texts, indexed by StringUtils.Resources.nativeInt.
 */
public class Jpn {
    public static final String[] STRING = {
        "確認", "キャンセル", "はい", "いいえ", "お知らせ", null, null, null, null, null,
        "不明なエラーが発生しました。", "ネットワーク接続を確認してください。", null, null, null, null, null, null, null, null,
        "ログインしました。", "ログインに失敗しました。", "ゲストとしてログインしました。"
    };
}
