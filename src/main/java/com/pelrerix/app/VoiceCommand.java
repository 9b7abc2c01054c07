package com.pelrerix.app;

public final class VoiceCommand {
  public final String name;
  public final String label;
  public final String description;
  public final String[] keywords;
  /**
   * The keywords array is kept as passed, not copied, so later changes by the caller show through.
   */
  public VoiceCommand(String name, String label, String description, String... keywords) {
    this.name = name;
    this.label = label;
    this.description = description;
    this.keywords = keywords;
  }
}
