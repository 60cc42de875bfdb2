package com.alrazo.app;

import java.util.Locale;

/** Page orientation and margin for a print request. */
final class PrintLayoutPolicy {
  enum Orientation { PORTRAIT, LANDSCAPE }

  private static final int SAFE_MARGIN_MILS = 500;

  private final Orientation orientation;

  private PrintLayoutPolicy(Orientation orientation) {
    this.orientation = orientation;
  }

  /** Anything other than "landscape" (case-insensitive, trimmed) yields portrait. */
  static PrintLayoutPolicy from(String rawOrientation) {
    // Null becomes empty and falls to portrait like any unrecognized value; Locale.ROOT keeps
    // lowercasing the same under every device locale.
    final String normalized = rawOrientation == null
      ? ""
      : rawOrientation.trim().toLowerCase(Locale.ROOT);
    return new PrintLayoutPolicy("landscape".equals(normalized)
      ? Orientation.LANDSCAPE
      : Orientation.PORTRAIT);
  }

  Orientation orientation() {
    return orientation;
  }

  int marginMils() {
    return SAFE_MARGIN_MILS;
  }
}
