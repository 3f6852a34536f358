package app.epsilon;

/**
 * One of the kinds of Shape6; nothing reads a component of it, so it carries none.
 */
public record BannerEntry() implements Shape6 {}
