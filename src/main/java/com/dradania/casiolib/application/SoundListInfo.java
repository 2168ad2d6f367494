package com.dradania.casiolib.application;

/**
 * 音楽データ情報
 */
public final class SoundListInfo {
  private final String mTitle;
  private final String mFileName;
  /**
   * Selection is the only mutable state. Title and file name are fixed at construction, and an
   * entry starts unchecked.
   */
  private boolean mChecked = false;

  /**
   * デフォルトの選択位置
   */
  public static final int DEFAULT_SOUND_POSITION = 0;

  /**
   * コンストラクタ
   *
   * @param aTitle    曲名
   * @param aFileName ファイル名
   */
  public SoundListInfo(final String aTitle, final String aFileName) {
    mTitle = aTitle;
    mFileName = aFileName;
  }

  /**
   * ファイル名を取得する
   *
   * @return ファイル名
   */
  public String getFileName() {
    return mFileName;
  }

  /**
   * 表示曲名を取得する
   *
   * @return 曲名
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * チェック状態かどうかを取得する
   *
   * @return true ならチェック状態
   */
  public boolean isChecked() {
    return mChecked;
  }

  /**
   * チェック状態を設定する
   *
   * @param aChecked チェック状態
   */
  public void setChecked(final boolean aChecked) {
    mChecked = aChecked;
  }
}
